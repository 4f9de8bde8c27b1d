/*
 * Streams deployment XML through SAX, copying each element back as text into a shared buffer.
 * Whenever an element is registered as a deployment module for the current operation type, that
 * buffered fragment is parsed into a DOM document and handed to every matching module.
 * startElement writes start tags and marks where a mappable object begins. endElement closes tags
 * and, at the end of the object, calls processMappableObject, which dispatches by operation
 * interface to validation, conversion or half-map creation. The buffer, the inMappableObject flag
 * and currentMappableObject are shared state across these callbacks, and only one enclosing
 * mappable object is collected at a time.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpValidate;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentModuleXML;
import com.fentanix.deployment.engine.IDeploymentOpConvertXML;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapXML;
import com.fentanix.deployment.engine.IDeploymentOpValidationXML;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.modules.ProcessEngineModule;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

public class MapperSAXHandler extends BaseSAXHandler implements LexicalHandler,
		DeploymentConstants {
	HashMap<String, String> map = new HashMap<String, String>();

	private static BaseLogger logger = BaseLogger
			.getBaseLogger(MapperSAXHandler.class, SubSystem.FDM);

	public MapperSAXHandler(DeploymentOp op,
			Executor executor, OutputStreamWriter writer, IProgressMonitor monitor) {
		super(op, executor, writer, monitor);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 * java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Checking cancellation at each start tag lets a long parse be stopped; the SAXException
		// unwinds the parser.
		if (monitor != null && monitor.isCanceled())
		{
			SAXException e = new SAXException(Messages.MapperSAXHandler_1);
			throw e;
		}
		
		if (logger.isDebugEnabled()) {
			logStartElement(uri, localName, qName, attributes);
		}

		StringBuilder sbElement = new StringBuilder();
		sbElement.append("<" + qName);

		// Each attribute is rebuilt as name="value"; for example, id="7" adds ` id="7"`. The value
		// is passed through cleanCopyToBuffer rather than appended directly.
		for (int i = 0; i < attributes.getLength(); i++) {
			sbElement.append(" " + attributes.getQName(i) + "=\"");
			String val = attributes.getValue(i);
			cleanCopyToBuffer(sbElement, val.toCharArray(), 0, val.length(),
					true);
			sbElement.append("\"");
		}

		// processMappableObject looks modules up by currentMappableObject, so the value is saved
		// here and restored in the finally block. This keeps a bracketed match on this element
		// from disturbing an enclosing object that is still being collected.
		String tempCurrentMappableObject = currentMappableObject;

		try {
			// A module registered under the bracketed form "<qName>" is applied at once to this
			// single start tag. The tag is closed as self-closing, parsed and processed, and the
			// resulting root element replaces the text that goes into the buffer.
			if (executor.getModuleLoader().isDeploymentModuleXML(
					"<" + qName + ">", op.getOperationType())) {
				currentMappableObject = "<" + qName + ">";

				logger.info("Processing: " + currentMappableObject);
				sbElement.append(" />");
				Document doc = processMappableObject(sbElement);
				sbElement = convertElementToStringWithoutEndTag(doc
						.getDocumentElement());
			}
		} catch (AbortOperationException e) {
			String msg = "Error loading mapping modules."; 
			throw new SAXException(msg, e);
		} catch (ValidationException ve) {
			throw new SAXException(ve);
		} catch (MappingException e) {
			String msg = NLS.bind(Messages.MapperSAXHandler_32, qName);  
			msg += e.getMessage();
			throw new SAXException(msg, e);
		} finally {
			currentMappableObject = tempCurrentMappableObject;
		}

		sbElement.append(">");

		sb.append(sbElement);

		try {
			// A plain qName registration marks the start of a mappable object. The
			// !inMappableObject test keeps a registered element nested inside another object from
			// starting a second one, so the outer object is processed whole.
			if (!inMappableObject
					&& executor.getModuleLoader().isDeploymentModuleXML(qName,
							op.getOperationType())) {
				// ContentElements are only treated as a mappable object when there is a writer
				if (writer != null || !qName.equals("ContentElements")) {
					inMappableObject = true;
					currentMappableObject = qName;
				}
			}
		} catch (AbortOperationException e) {
			String msg = "Error loading mapping modules."; 
			throw new SAXException(msg, e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 * java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		logger.debug("endElement\n" + "\turi=" + uri + "\n\tlocalName="
				+ localName + "\n\tqName=" + qName);

		// Both forms are searched because the tag may carry attributes ("<Name ") or not
		// ("<Name>"). lastIndexOf finds the most recent, innermost open tag of this name, and -1
		// from both means it is no longer in the buffer.
		String sStartTag1 = "<" + qName + " ";
		String sStartTag2 = "<" + qName + ">";
		int indexOfStartTag1 = sb.lastIndexOf(sStartTag1);
		int indexOfStartTag2 = sb.lastIndexOf(sStartTag2);

		int indexOfStartTag = Math.max(indexOfStartTag1, indexOfStartTag2);

		if (indexOfStartTag >= 0) {
			int indexOfRightBracket = sb.indexOf(">", indexOfStartTag);
			int lenStartTag = indexOfRightBracket - indexOfStartTag + 1;
			int lenStringBuf = sb.length();

			// An element with no content becomes a self-closing tag
			if (lenStringBuf - lenStartTag == indexOfStartTag) {
				// Example: a buffer ending in "<Id>" with the tag at index 40 and length 44 gives
				// lenStartTag 4. Since 44 - 4 = 40, "/" is inserted at 43, giving "<Id/>".
				sb.insert(lenStringBuf - 1, "/");
			} else {
				sb.append("</" + qName + ">");
			}
		} else {
			sb.append("</" + qName + ">");
		}

		if (inMappableObject == true) {
			if (qName.equals(currentMappableObject)) {
				// flushBuffer is called with the object's start position before parsing. At index
				// 0 the object already starts the buffer, so the call is skipped.
				if (indexOfStartTag > 0) {
					flushBuffer(indexOfStartTag);
				}

				try {
					// The returned document is not needed here; each branch has already set it on
					// the operation through setTargetXMLDocument.
					processMappableObject(sb);
				} catch (ValidationException ve) {
					throw new SAXException(ve);
				} catch (MappingException e) {
					String msg = NLS.bind(Messages.MapperSAXHandler_32, qName); 
					msg += e.getMessage();

					throw new SAXException(msg, e);
				} catch (AbortOperationException e) {
					String msg = NLS.bind(Messages.MapperSAXHandler_33, qName);  
					msg += e.getMessage();

					throw new SAXException(msg, e);
				}

				// Clearing the flag lets the next registered element start a new object and lets
				// the buffer be flushed just below.
				inMappableObject = false;
				currentMappableObject = "";
			}
		}

		// Outside a mappable object nothing needs to be held back, so the buffer is flushed after
		// every end tag.
		if (inMappableObject == false) {
			flushBuffer();
		}
	}

	private Document processMappableObject(StringBuilder sb)
			throws MappingException, ValidationException,
			AbortOperationException {
		// Modules are chosen by currentMappableObject, so callers must set it first. The buffer is
		// parsed once, and the document is set on the operation before any module runs.
		Vector<IDeploymentModuleXML> modules = executor.getModuleLoader()
				.getDeploymentModulesXML(currentMappableObject,
						op.getOperationType());

		Document document = XPathUtil.createXMLDocumentFromString(sb);

		// Dispatch is by the first matching interface in this order; an operation implementing
		// none of them aborts.
		if (op instanceof IDeploymentOpValidationXML) {
			IDeploymentOpValidationXML valOp = (IDeploymentOpValidationXML) op;

			valOp.getDeploymentDataXML().setTargetXMLDocument(document);

			validateImportOnObject(valOp, modules);
		} else if (op instanceof IDeploymentOpConvertXML) {
			IDeploymentOpConvertXML convertOp = (IDeploymentOpConvertXML) op;

			convertOp.getDeploymentDataXML().setTargetXMLDocument(document);

			convertObject(convertOp, modules, sb);
		} else if (op instanceof IDeploymentOpCreateHalfMapXML) {
			IDeploymentOpCreateHalfMapXML createHalfMapOp = (IDeploymentOpCreateHalfMapXML) op;

			createHalfMapOp.getDeploymentDataXML().setTargetXMLDocument(
					document);

			createHalfMapFromObject(createHalfMapOp, modules);
		} else {
			throw new AbortOperationException(Messages.MapperSAXHandler_91);  
		}

		return document;
	}

	private void convertObject(IDeploymentOpConvertXML op,
			Vector<IDeploymentModuleXML> modules, StringBuilder sb)
			throws MappingException, AbortOperationException {
		IDeploymentModuleXML module;

		try {
			// Modules run in vector order on the same operation data. On a MappingException the
			// document as changed so far is still passed to writeModifiedObjectXML before the
			// exception is rethrown.
			for (int i = 0; i < modules.size(); ++i) {
				module = modules.get(i);

				module.convertData(op);
			}
		} catch (MappingException e1) {
			writeModifiedObjectXML(sb, op.getDeploymentDataXML()
					.getXMLDocument());

			throw e1;
		}

		writeModifiedObjectXML(sb, op.getDeploymentDataXML().getXMLDocument());
	}

	private void createHalfMapFromObject(IDeploymentOpCreateHalfMapXML op,
			Vector<IDeploymentModuleXML> modules) throws MappingException,
			AbortOperationException {
		IDeploymentModuleXML module;

		// Modules run in order, and the first exception stops the remaining ones.
		for (int i = 0; i < modules.size(); ++i) {
			module = modules.get(i);

			module.createHalfMap(op);
		}
	}

	private void validateImportOnObject(IDeploymentOpValidationXML op,
			Vector<IDeploymentModuleXML> modules) throws ValidationException,
			AbortOperationException {
		// This status is reset at the start of each pass of the loop, so the item of each module
		// carries only the status of that module.
		ValidationItem.VALIDATION_STATUS validationStatus = ValidationItem.VALIDATION_STATUS.SUCCESS;
		ValidationItem item = null;
		IDeploymentModuleXML module;
		Document document = op.getDeploymentDataXML().getXMLDocument();
		VALIDATION_TYPE validationType;

		for (int i = 0; i < modules.size(); ++i) {
			module = modules.get(i);
			validationStatus = ValidationItem.VALIDATION_STATUS.SUCCESS;
			// Only ProcessEngineModule instances are PE and every other module is CE. The type
			// decides how the item is built, whether Name is dropped from OTHER messages, and
			// whether the failures limit is checked.
			validationType = (module instanceof ProcessEngineModule) ? VALIDATION_TYPE.PE
					: VALIDATION_TYPE.CE;

			item = setupValidationItem(document, validationType);

			try {
				// With no item (no usable id, or a bracketed PE object), validateImport is skipped
				// for this module and nothing is recorded for it below.
				if (item != null) {
					module.validateImport(op);
				}
			} catch (ValidationException e) {
				StringBuilder msg = new StringBuilder();
				String objectDescription = getObjectDescription(e
						.getOffendingObjectName(), e.getOffendingObjectID(), e
						.getOffendingObjectType());
				ValidationException.ExceptionType exType = e.getExceptionType();

				// Not-newer and not-modified results become warnings, and only the first is also
				// logged. The listed error types become errors, and any unlisted type aborts the
				// operation.
				if ((exType == ValidationException.ExceptionType.OBJECT_NOT_NEWER)) {
					msg.append(NLS.bind(Messages.MapperSAXHandler_81,
							objectDescription));

					logger.warn(msg.toString());

					if (item != null) {
						item.addWarningMessage(msg.toString());
					}
					validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
				} else if (exType == ValidationException.ExceptionType.OBJECT_HAS_NOT_BEEN_MODIFIED) {
					msg.append(NLS.bind(Messages.MapperSAXHandler_83,
							objectDescription));

					if (item != null) {
						item.addWarningMessage(msg.toString());
					}
					validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
				} else {
					switch (exType) {
					case OBJECT_EXISTS_IN_TARGET:
						msg.append(NLS.bind(Messages.MapperSAXHandler_92,
								objectDescription));
						break;

					case OBJECT_HAS_NO_DATELASTMODIFIED_PROPERTY:
						msg.append(NLS.bind(Messages.MapperSAXHandler_80,
								objectDescription));
						break;

					case RELATED_OBJECT_NOT_IN_TARGET:
					case RELATED_OBJECT_NOT_IN_TARGET_OR_IMPORT_DATA_SET:
						String[] infos = new String[3];

						infos[0] = objectDescription;
						String relatedObjectDescription = getObjectDescription(
								e.getRelatedObjectName(), e
										.getRelatedObjectID(), e
										.getRelatedObjectType());
						infos[1] = relatedObjectDescription;
						infos[2] = Util.getString(e.getRelationship(),
								"(Unknown)");

						msg
								.append(NLS.bind(
										Messages.MapperSAXHandler_96, infos));
						break;

					// For PE objects the object description is left out of the message and only
					// the exception text is shown.
					case OTHER:
						msg.append(NLS.bind(Messages.MapperSAXHandler_97, Util
								.getString(e.getMessage(), ""),
								validationType == VALIDATION_TYPE.PE ? ""
										: objectDescription));
						break;

					default:
						// Internal error.  Should not happen
						throw new AbortOperationException(Messages.MapperSAXHandler_99);   
					}

					logger.warn(msg.toString());

					if (item != null) {
						item.addErrorMessage(msg.toString());
					}
					validationStatus = ValidationItem.VALIDATION_STATUS.ERROR;
				}
			}

			if (item != null) {
				DeploymentOpValidate valOp = (DeploymentOpValidate) op;

				item.setValidationStatus(validationStatus);
				item.setImportType(valOp.getValidationImportOpType());
				item.setEstimatedSize(computeEstimatedSize(document
						.getDocumentElement()));

				// Items of both CE and PE types are checked against and added to the PE validation
				// map.
				ValidationHashMap validationMap = valOp
						.getValidationHashMap(VALIDATION_TYPE.PE);

				// If this item was already reported, do not report it twice.
				if (!validationMap.containsItem(item.getID())) {
					if (validationStatus == ValidationItem.VALIDATION_STATUS.SUCCESS) {
						valOp.getStatus().incrementSuccessCount();
					} else {
						valOp.getStatus().incrementFailCount();
					}

					try {
						updateProgressStatus(NLS.bind(Messages.ExportDataProcessor_112, valOp.getStatus()
								.getSuccessCount(), valOp.getStatus()
								.getFailCount()));

						validationMap.addItem(item.getID(), null);
						validationMap.updateValidationInfo(item);

						// Counting, the progress update, map registration and writing happen only
						// for items not seen before, so a duplicate ID is neither counted nor
						// written twice.
						writer.write(item.toXML(null, 1));
					} catch (IOException e) {
						throw new AbortOperationException(e);
					}

					if ((validationStatus == ValidationItem.VALIDATION_STATUS.ERROR)
							&& (validationType == VALIDATION_TYPE.PE)) {
						int failCount = valOp.getStatus().getFailCount();

						// The test fires when a PE error leaves the fail count at or above the
						// limit, even if earlier CE failures raised it there. CE failures add to
						// the count but never trigger the check themselves. A count of 0, or a
						// limit of 0 or less, never triggers it.
						if ((failCount > 0)
								&& (valOp.getAnalysisFailuresLimit().longValue() > 0)
								&& (failCount >= valOp
										.getAnalysisFailuresLimit().longValue())) {
							validationMap.setFailuresLimit(failCount);

							throw new ValidationException(
									ValidationException.ExceptionType.FAILURES_LIMIT_REACHED);
						}
					}
				}
			}
		}
	}

	private ValidationItem setupValidationItem(Document document,
			VALIDATION_TYPE validationType) throws AbortOperationException {
		if (validationType == VALIDATION_TYPE.CE) {
			return setupCEValidationItem(document);
		} else if (validationType == VALIDATION_TYPE.PE) {
			return setupPEValidationItem(document);
		}

		return null;
	}

	private ValidationItem setupCEValidationItem(Document document)
			throws AbortOperationException {
		String name = null;
		String id = null;
		String className = null;
		ValidationItem item = null;

		try {
			String nodeName = document.getDocumentElement().getNodeName();

			XPathExpression expName = XPathUtil.compileExpStatic("/" + nodeName + "/Name");
			XPathExpression expId = XPathUtil.compileExpStatic("/" + nodeName + "/Id");
			name = expName.evaluate(document);
			id = expId.evaluate(document);

			// For a root such as "FolderProperties", the class name is the text before the last
			// "Properties", giving "Folder". An empty id, or a root without "Properties", yields
			// no item. XPath evaluate returns "" for a missing node, so the empty check covers an
			// absent Id.
			int index = nodeName.lastIndexOf("Properties");

			DeploymentOpValidate valOp = (DeploymentOpValidate) op;

			if ((id == null) || id.equalsIgnoreCase("") || (index == -1)) {
				valOp.setValidationItem(null);
			} else {
				className = nodeName.substring(0, index);

				item = new ValidationItem(id, name, className);

				valOp.setValidationItem(item);
			}
		} catch (XPathExpressionException e) {
			throw new AbortOperationException(e);
		}

		return item;
	}

	private ValidationItem setupPEValidationItem(Document document)
			throws AbortOperationException {
		ValidationItem item = null;
		DeploymentOpValidate valOp = (DeploymentOpValidate) op;

		try {
			String nodeName = document.getDocumentElement().getNodeName();

			// Only objects started by a plain qName get a PE item; those processed from the
			// bracketed form in startElement leave currentMappableObject starting with "<". The id
			// joins the root name and its Name attribute, so root "Queue" with Name="Inbox" gives
			// "Queue:Inbox".
			if (!currentMappableObject.startsWith("<")) {
				XPathExpression expName = XPathUtil.compileExpStatic("@Name");
				String name = expName.evaluate(document.getDocumentElement());

				item = new ValidationItem(nodeName + ":" + name, name, nodeName);
				item.setValidationType(VALIDATION_TYPE.PE);

				valOp.setValidationItem(item);

				return item;
			}
		} catch (Exception e) {
		}

		// Any exception while building the item, like a bracketed object, falls through to
		// clearing the operation's item and returning null.
		valOp.setValidationItem(null);

		return null;
	}

	protected void updateProgressStatus(String msg) {
		// Progress text is shown only when a monitor exists and has not been canceled.
		if (monitor != null && !monitor.isCanceled()) {
			monitor.subTask(msg);
		}
	}
}
