package com.fentanix.deployment.modules;

import com.PureEdge.DTK;
import com.PureEdge.IFSSingleton;
import com.PureEdge.error.UWIException;
import com.PureEdge.xfdl.FormNodeP;
import com.PureEdge.xfdl.XFDL;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOpConvert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A module that extracts the submission resource settings of IBM Forms
 * templates and replaces them with mapped values during conversion.
 */
class IBMFormsModule {
	// The XFDL interface and the builder are created once and reused.
	private static XFDL theXFDL;
	private static DocumentBuilderFactory domFactory;
	private static DocumentBuilder builder;
	
	/**
	 * Create an instance of the XFDL and a DocumentBuilder in order to load and
	 * and unpack a templates IBM Forms xml.
	 * 
	 * @throws UWIException
	 *             if the XFDL library's methods return an exception or the
	 *             interface cannot be found.
	 * @throws ParserConfigurationException
	 *             if the builder cannot be built.
	 */
	private static void initForm() throws UWIException,
			ParserConfigurationException {
		// Setup runs only while theXFDL is null. If no interface is found, the exception leaves it
		// null, so the next call tries again.
		if (theXFDL == null) {
			DTK.initialize("StreamingAPI", "1.0.0", "8.0.0");
			theXFDL = IFSSingleton.getXFDL();
			if (theXFDL != null) {
				domFactory = DocumentBuilderFactory.newInstance();
				// These settings make parse throw on any document carrying a DOCTYPE, and keep it
				// from loading external DTDs, following XInclude or expanding entity references,
				// so instance data is read as plain elements and text.
				domFactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
				domFactory
						.setFeature(
								"http://apache.org/xml/features/nonvalidating/load-external-dtd",
								false);
				domFactory.setXIncludeAware(false);
				domFactory.setExpandEntityReferences(false);
				builder = domFactory.newDocumentBuilder();
			} else {
				throw new UWIException("Could not find interface");
			}
		}
	}
	
	/**
	 * Unpack the template in order to get interesting deployment information
	 * such as resource element values.
	 * 
	 * @param inStream
	 *            contains the contents of the IBM Forms file.
	 * @param iData
	 *            is supplied in order to access the deployment objects logger
	 *            and the current object name.
	 * @return some deployment IBM Forms attributes are obtained. The return map
	 *         consists of a name for each submission resource and the
	 *         current value of that resource.
	 * @throws Exception
	 *             if the form cannot be loaded or a method called throws
	 */
	protected static Map<String, String> extraction(InputStream inStream,
			FormTemplateModule.InstanceData iData) throws Exception {

		Map<String, String> res = null;
		FormNodeP theForm = null;
		FormNodeP theSubmissionElement = null;
		FormNodeP theModelElement = null;
		FormNodeP theSubmissionResourceElement = null;
		int modelIndex;
		String modelId;
		String submissionId;
		String apiPath;
		String resourceAttr;

		initForm();

		try {
			// Attempt to unpack XML stream
			theForm = theXFDL.readForm(inStream, 209886216);
			if (theForm != null) {
				/*
				 * Retrieve the global model element in order to obtain the
				 * modelid, if present.
				 */
				theModelElement = theForm.dereferenceEx(null,
						"global.global.xformsmodels[xforms:model]", 0,
						589824, null);
				modelId = theModelElement == null ? null : theModelElement
						.getAttribute(null, "id");
				res = new HashMap<String, String>();
				/*
				 * Repeat for each child of the global model node. Those that
				 * are submission nodes are further probed as described below.
				 */
				for (modelIndex = 0;;) {
					apiPath = "global.global.xformsmodels[xforms:model]"
							+ "[" + modelIndex + "]";

					theSubmissionElement = theForm.dereferenceEx(null,
							apiPath, 0, 589824, null);
					if (theSubmissionElement == null)
						break;
					if (theSubmissionElement.getLocalName().equals("submission")) {

						submissionId = theSubmissionElement.getAttribute(null,
								"id");
						iData.op.getLogger().info(
								Messages.IBMFormModule_1,
								new String[] { modelId, submissionId });

						// Check for local resource attribute.
						resourceAttr = theSubmissionElement.getAttribute(null,
								"resource");
						// A non-blank resource attribute takes precedence; the child resource
						// element is only examined when the attribute is missing or blank.
						if (resourceAttr != null && resourceAttr.trim().length() > 0) {
							// The key for "Form1", model "m1" and submission "s1" is
							// "Form1.model[m1].submission[s1].resourceAttr". It must match the key
							// built in conversion for the mapped value to be found.
							String name = String.format(
									"%s.model[%s].submission[%s].resourceAttr",
									iData.currentObjectName, modelId,
									submissionId);
							res.put(name, resourceAttr);
							iData.op.getLogger().info(
									"{0}={1}",
									new String[] { name, resourceAttr });

						}
						/*
						 * Retrieve the first child of the submission, its
						 * resource element.
						 */
						else {

							// The trailing [0] addresses the first child of the submission at this
							// index.
							apiPath = "global.global.xformsmodels[xforms:model]"
									+ "["
									+ modelIndex
									+ "][0]";

							theSubmissionResourceElement = theForm
									.dereferenceEx(null, apiPath, 0,
											589824, null);

							if (theSubmissionResourceElement == null) {
								// not necessarily an unexpected event.
							} else {
								// Check for the local resource value
								// attribute.
								String resourceValue = theSubmissionResourceElement
										.getAttribute(null, "value");
								iData.op.getLogger().info(
										"Model[id={0}/Submission[id={1}]/resource={2}",
										new String[] { modelId, submissionId,
												resourceValue });
								/*
								 * If the resource value is a concat or instance
								 * XPath function, then parse the resourcevalue
								 * attribute.
								 */
								ParseXPathFunctions parser = new ParseXPathFunctions(
										resourceValue);
								String[] args = parser.getArgs();
								// args is null when the value is null or starts with neither
								// concat nor instance; such submissions add nothing.
								if (args != null) {
									String theResourceElementValue = args[0];
									if (theResourceElementValue
											.startsWith("instance")) {
										byte[] instanceBytes = theForm
												.extractXFormsInstance(modelId,
														theResourceElementValue,
														false, true, null, null);
										iData.op.getLogger().info(
												"{0}={1}",
												new String[] {
														new String(instanceBytes),
														theResourceElementValue });
										// A DOCTYPE in the instance makes this throw, ending the
										// whole extraction.
										Document instanceDoc = builder
												.parse(new ByteArrayInputStream(
														instanceBytes));
										Node root = instanceDoc
												.getDocumentElement();
										// getTextContent joins the text of all descendants of the
										// instance root.
										String theInstanceValue = root
												.getTextContent();
										String name = String.format(
												"%s.model[%s].%s",
												iData.currentObjectName,
												modelId,
												theResourceElementValue);
										iData.op.getLogger().info(
												"{0}={1}",
												new String[] { name,
														theInstanceValue });
										res.put(name, theInstanceValue);
									} else {
										theResourceElementValue = theResourceElementValue
												.trim();

										// Drops the first and last characters, taken to be the
										// literal's quotes. The length must exceed 2 so that
										// something remains: "'abc'" becomes "abc". Shorter values
										// record nothing.
										if (theResourceElementValue.length() > 2) {
											theResourceElementValue = theResourceElementValue
													.substring(
															1,
															theResourceElementValue
																	.length() - 1)
													.trim();
											final String name = String
													.format("%s.model[%s].submission[%s].resourceElementValue",
															iData.currentObjectName,
															modelId, submissionId);
											res.put(name,
													theResourceElementValue);
											iData.op.getLogger()
													.info("{0}={1}",
															new String[] {
																	name,
																	theResourceElementValue });
										}
									}
								}

							}
						}
					}
					modelIndex++;
				}
			} else {
				throw new UWIException("Could not load form.");
			}
		} finally {
			// The form is destroyed even when processing throws part way.
			if (theForm != null)
				theForm.destroy();
		}

		// res is non-null whenever this returns normally, and empty if no submission yields a
		// value.
		return res;
	}

	/**
	 * Look in the contents of an IBM Forms file for submission resources and
	 * replace them with the values supplied by the data map processor.
	 * 
	 * @param inStream
	 *            ibm forms input
	 * @param outStream
	 *            ibm forms after processing
	 */
	protected static void conversion(InputStream inStream,
			OutputStream outStream, FormTemplateModule.InstanceData iData) throws Exception {
		FormNodeP theForm = null;
		FormNodeP theSubmissionElement = null;
		FormNodeP theModelElement = null;
		FormNodeP theSubmissionResourceElement = null;
		int modelIndex;
		String modelId;
		String submissionId;
		String apiPath;
		String resourceAttr;

		initForm();
		// iData.op must implement IDeploymentOpConvert; the cast happens before the form is read.
		IDataMapProcessor dmp = ((IDeploymentOpConvert) iData.op)
				.getDataMapProcessor();
		try {
			// Attempt to unpack XML stream
			theForm = theXFDL.readForm(inStream, 209886216);
			if (theForm != null) {
				/*
				 * Retrieve the global model element in order to obtain the
				 * modelid, if present.
				 */
				theModelElement = theForm.dereferenceEx(null,
						"global.global.xformsmodels[xforms:model]", 0,
						589824, null);
				modelId = theModelElement == null ? null : theModelElement
						.getAttribute(null, "id");

				/*
				 * Repeat for each child of the global model node. Those that
				 * are submission nodes are further probed as described below.
				 */
				for (modelIndex = 0;;) {
					apiPath = "global.global.xformsmodels[xforms:model]"
							+ "[" + modelIndex + "]";

					theSubmissionElement = theForm.dereferenceEx(null,
							apiPath, 0, 589824, null);
					if (theSubmissionElement == null)
						break;
					if (theSubmissionElement.getLocalName().equals("submission")) {

						submissionId = theSubmissionElement.getAttribute(null,
								"id");
						iData.op.getLogger().info(
								Messages.IBMFormModule_1,
								new String[] { modelId, submissionId });
						String name, newValue;
						// Check for local resource attribute.
						resourceAttr = theSubmissionElement.getAttribute(null,
								"resource");
						if (resourceAttr != null
								&& resourceAttr.trim().length() > 0) {
							resourceAttr = resourceAttr.trim();
							name = String.format(
									"%s.model[%s].submission[%s].resourceAttr",
									iData.currentObjectName, modelId,
									submissionId);
							newValue = dmp
									.getReplacementValueIndirect(
											"Service:IBMForms", "Name", name,
											"Value");
							// A missing or blank mapped value leaves the form unchanged and is
							// only warned about.
							if (newValue != null && newValue.trim().length() > 0) {
								newValue = newValue.trim();
								// An unchanged value is logged and not written back.
								if (newValue.equals(resourceAttr))
									iData.op.getLogger().info(
											Messages.IBMFormModule_4,
											new String[] { name, resourceAttr });
								else {
									theSubmissionElement.setAttribute(null,
											"resource", newValue);
									iData.op.getLogger().info(
											Messages.IBMFormModule_2,
											new String[] { name, resourceAttr,
													newValue });
								}
							} else {
								iData.op.getLogger().warn(
										Messages.IBMFormModule_3,
										new String[] { name, resourceAttr });
							}

						}
						/*
						 * Retrieve the first child of the submission, its
						 * resource element.
						 */
						else {

							apiPath = "global.global.xformsmodels[xforms:model]"
									+ "[" + modelIndex + "][0]";

							theSubmissionResourceElement = theForm
									.dereferenceEx(null, apiPath, 0,
											589824, null);

							if (theSubmissionResourceElement == null) {
								// not necessarily an unexpected event.
							} else {
								// Check for the local resource value
								// attribute.
								String resourceValue = theSubmissionResourceElement
										.getAttribute(null, "value");
								/*
								 * If the resource value is a concat or instance
								 * XPath function, then parse the resourcevalue
								 * attribute.
								 */
								ParseXPathFunctions parser = new ParseXPathFunctions(
										resourceValue);
								String[] args = parser.getArgs();
								if (args != null) {
									String theResourceElementValue = args[0];
									if (theResourceElementValue
											.startsWith("instance")) {
										byte[] instanceBytes = theForm
												.extractXFormsInstance(modelId,
														theResourceElementValue,
														false, true, null, null);
										String instanceValue = new String(
												instanceBytes);
										iData.op.getLogger().info(
												"{0}={1}",
												new String[] {
														theResourceElementValue,
														instanceValue });
										Document instanceDoc = builder
												.parse(new ByteArrayInputStream(
														instanceBytes));
										Node root = instanceDoc
												.getDocumentElement();
										String oldValue = root.getTextContent();
										name = String.format(
												"%s.model[%s].%s",
												iData.currentObjectName,
												modelId,
												theResourceElementValue);
										newValue = dmp
												.getReplacementValueIndirect(
														"Service:IBMForms",
														"Name", name, "Value");

										if (newValue != null
												&& newValue.trim().length() > 0) {
											newValue = newValue.trim();
											if (newValue.equals(oldValue))
												iData.op.getLogger().info(
														Messages.IBMFormModule_4,
														new String[] { name,
																oldValue });
											else {
												// Sets the root's text in the parsed instance and
												// serializes it before the whole instance is
												// written back.
												root.setTextContent(newValue);
												Transformer transformer = TransformerFactory
														.newInstance()
														.newTransformer();
												transformer.setOutputProperty(
														OutputKeys.OMIT_XML_DECLARATION,
														"yes");
												StringWriter writer = new StringWriter();
												transformer.transform(
														new DOMSource(instanceDoc),
														new StreamResult(writer));
												instanceValue = writer.toString();
												iData.op.getLogger().info(
														Messages.IBMFormModule_2,
														new String[] { name,
																oldValue,
																newValue });
												theForm.updateXFormsInstance(
														modelId,
														theResourceElementValue,
														null, new StringReader(
																instanceValue),
														1);

											}
										} else {
											iData.op.getLogger()
													.warn(Messages.IBMFormModule_3,
															new String[] {
																	name,
																	oldValue });
										}
									} else {
										theResourceElementValue = theResourceElementValue
												.trim();

										if (theResourceElementValue.length() > 2) {
											theResourceElementValue = theResourceElementValue
													.substring(
															1,
															theResourceElementValue
																	.length() - 1)
													.trim();
											name = String
													.format("%s.model[%s].submission[%s].resourceElementValue",
															iData.currentObjectName,
															modelId, submissionId);
											newValue = dmp
													.getReplacementValueIndirect(
															"Service:IBMForms",
															"Name", name,
															"Value");

											if (newValue != null
													&& newValue.trim().length() > 0) {
												newValue = newValue.trim();
												if (newValue
														.equals(theResourceElementValue))
													iData.op.getLogger()
															.info(Messages.IBMFormModule_4,
																	new String[] {
																			name,
																			theResourceElementValue });
												else {

													iData.op.getLogger()
															.info(Messages.IBMFormModule_2,
																	new String[] {
																			name,
																			theResourceElementValue,
																			newValue });
													// Rebuilds the concat with the new value as a
													// single-quoted first argument and the remaining
													// arguments unchanged. For "concat('a', b)" and the
													// replacement x this gives "concat('x', b)".
													newValue = "concat('"
															+ newValue + "'";
													for (int i = 1; i < args.length; i++) {
														newValue = newValue
																+ ","
																+ args[i];
													}
													newValue = newValue + ")";
													theSubmissionResourceElement
															.setAttribute(null,
																	"value",
																	newValue);
												}
											} else {
												iData.op.getLogger()
														.warn(Messages.IBMFormModule_3,
																new String[] {
																		name,
																		theResourceElementValue });
											}
										}
									}
								}

							}
						}
					}
					modelIndex++;
				} // model loop
				// The form is written only after every submission has been processed, and only if
				// it was loaded.
				theForm.writeForm(outStream, null, 0);
			} else {
				throw new UWIException("Could not load form.");
			}
		} finally {
			// Destroyed even when reading, updating or writing throws.
			if (theForm != null)
				theForm.destroy();
		}
	} // conversion

	/**
	 * Parses the concat and instance XPath functions. Return all of the parsed
	 * args.
	 */
	private static class ParseXPathFunctions {

		private String[] args;

		/**
		 * args stays null for a null expression or one starting with neither concat nor instance.
		 */
		protected ParseXPathFunctions(String expr) {
			if (expr == null)
				return;
			else if (expr.startsWith("concat")) {
				int startParenX = expr.indexOf('(');
				int endParenX = expr.lastIndexOf(')');

				// Takes the text between the first '(' and the last ')' and splits it on every
				// comma, so a comma inside a quoted literal or a nested call also splits. For
				// "concat('a', b)" the args are "'a'" and " b".
				expr = expr.substring(startParenX + 1, endParenX);
				args = expr.split(",");
			} else if (expr.startsWith("instance")) {
				// An instance expression is kept whole as the single argument.
				args = new String[1];
				args[0] = expr;
			}

		}

		/**
		 * Callers must check for null before using the result.
		 */
		protected String[] getArgs() {
			// Return the args, the code using this class will have to determine if the args
			// are parsed.
			return args;
		}
	}
}
