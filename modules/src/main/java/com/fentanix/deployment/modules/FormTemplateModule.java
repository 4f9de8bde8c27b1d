/*
 * Deploys form template objects by reading their XML content: it warns when the template's
 * declared version range falls outside what is supported, and it records or rewrites the HTTP,
 * JDBC and ODBC connection settings found under lookups, auto-increments and data submissions.
 * convertData and createHalfMap first call prepareForProcessing, which stores per-object
 * InstanceData on the operation and in a thread-local. The adaptors from getContentAdaptors and
 * processContentTransfer both read that InstanceData later. In SERVICE half-map runs, connection
 * values are registered with the registry as services. In conversion runs they are replaced
 * through the data map processor. Content whose MIME type is XFDL is not passed to
 * contentXfr.processContent; it goes to IBMFormsModule when the probed class loads.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentCipher;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentLogger;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.engine.XMLContentAdaptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class FormTemplateModule extends ModuleBase_ObjectStore implements
                IDeploymentCipher
{
	/**
	 * Set once at class load: it is true only if the probed class loads without any Throwable,
	 * including linkage errors. processContentTransfer checks it before handing isIBMFormTemplate
	 * content to IBMFormsModule.
	 */
	static boolean ibmFormsStreamAPIJarExists = false;
	static
	{
		try
		{
			// Dealing with IBM Form requires IBM StreamAPI jar.
			// If the StreamAPI can be loaded, we know we can deal with
			// IBM forms.
			// Otherwise, we know the system doesn't have the jar in its
			// classpath.
			Class.forName("com.PureEdge.DTK");
			ibmFormsStreamAPIJarExists = true;
		}
		catch (Throwable t)
		{
			// Ignore all throwables.
		}

	} // end static

	/**
	 * Holds the InstanceData for the object this thread is processing. prepareForProcessing sets
	 * it, and processContentTransfer and isIBMFormTemplate read it. Nothing here clears it, so a
	 * thread keeps the last object's data until the next prepareForProcessing.
	 */
	private static ThreadLocal<InstanceData> tInstanceData = new ThreadLocal<InstanceData>();

	/**
	 * Per-object state shared by the adaptors. Each ServiceDetail copies the name, ID and version
	 * numbers from it. The empty-string and 0 defaults remain when the object lacks those
	 * properties.
	 */
	class InstanceData
	{
		protected String currentObjectName = "";
		protected String currentObjectID = "";
		protected int currentMajorVersion = 0;
		protected int currentMinorVersion = 0;

		protected boolean isIBMFormTemplate = false;

		protected IDeploymentOp op = null;

		InstanceData(IDeploymentOp op)
		{
			this.op = op;
		}

		@Override
		public String toString()
		{
			// For example, object ID "X" named "Order" with isIBMFormTemplate set yields
			// "X.Order.IBM".
			return (currentObjectID + "." + currentObjectName + "." + ((isIBMFormTemplate) ? "IBM" : "FileNet"));
		}
	}

	/**
	 * These are compiled in initialize and stay null until then, so getContentAdaptors must run
	 * after initialize.
	 */
	private XPathExpression expTemplateVersion;

	private XPathExpression expHTTPLookup;
	private XPathExpression expHTTPAutoInc;
	private XPathExpression expHTTPSubmit;

	private XPathExpression expODBCSubmit;
	private XPathExpression expJDBCSubmit;

	private XPathExpression expODBCLookup;
	private XPathExpression expJDBCLookup;

	private XPathExpression expODBCAutoInc;
	private XPathExpression expJDBCAutoInc;

	/**
	 * Each service type is paired with the child element names read from its connection node.
	 * httpInvalidElements lists children whose presence makes an HTTP node be skipped entirely.
	 */
	private static final String httpType = "EFormHTTP";
	private static final String[] httpProperties = new String[] { "URL" };
	private static final String[] httpInvalidElements = new String[] { "connection" };

	private static final String jdbcType = "EFormJDBC";
	private static final String[] jdbcProperties = new String[] { "Server", "UserID", "Password", "Driver" };

	private static final String odbcType = "EFormODBC";
	private static final String[] odbcProperties = new String[] { "Server" };

	/**
	 * Conversion looks services up under servicePrefix plus the type, e.g. "Service:EFormJDBC",
	 * matching the Name property against ServiceDetail.getServiceName().
	 */
	private static final String servicePrefix = "Service:";
	private static final String nameProperty = "Name";

	@Override
	public void initialize(IXPathHelper xpathHelper)
	                throws AbortOperationException
	{
		super.initialize(xpathHelper);

		// This matches the template root, whose readVersion and version attributes feed the
		// version check.
		expTemplateVersion = xpathHelper.compileExpression("/template");
		expHTTPAutoInc = xpathHelper.compileExpression("/template/dataModel/dataField/autoIncrement/httpAutoInc");
		expHTTPLookup = xpathHelper.compileExpression("/template/dataModel/dataField/lookup/httpLookup");
		expHTTPSubmit = xpathHelper.compileExpression("/template/dataSubmission/httpSubmit");

		expJDBCAutoInc = xpathHelper.compileExpression("/template/dataModel/dataField/autoIncrement/jdbcAutoInc/SQLConnect");
		expJDBCLookup = xpathHelper.compileExpression("/template/dataModel/dataField/lookup/jdbcLookup/SQLConnect");
		expJDBCSubmit = xpathHelper.compileExpression("/template/dataSubmission/jdbcSubmit/SQLConnect");

		// Microsoft Windows only.
		expODBCAutoInc = xpathHelper.compileExpression("/template/dataModel/dataField/autoIncrement[@platform='Windows' or not(@platform)]/odbcAutoInc/SQLConnect");
		expODBCLookup = xpathHelper.compileExpression("/template/dataModel/dataField/lookup[@platform='Windows' or not(@platform)]/odbcLookup/SQLConnect");
		expODBCSubmit = xpathHelper.compileExpression("/template/dataSubmission[@platform='Windows' or not(@platform)]/odbcSubmit/SQLConnect");

	}

	@Override
	public Vector<ContentAdaptor> getContentAdaptors()
	                throws AbortOperationException
	{
		// One instance per XPath expression; each matched node is an http* or SQLConnect element.
		// Conversion rewrites the node's property texts through the data map, and a SERVICE
		// half-map gathers them into a registered service. Validation and dependency search do
		// nothing here.
		class ConnectionContentAdaptor extends XMLContentAdaptor
		{
			private String serviceType;
			private String[] properties;
			private String[] invalidElements;

			public ConnectionContentAdaptor(XPathExpression exp, String serviceType, String[] properties, String[] invalidElements)
			{
				super(new XPathExpression[] { exp });

				this.serviceType = serviceType;
				this.properties = properties;
				this.invalidElements = invalidElements;
			}

			public void convertContent(IDeploymentOpConvertIPO op, Node node)
			                throws MappingException, AbortOperationException
			{
				IDataMapProcessor dmp = op.getDataMapProcessor();

				// The service name built from the thread's InstanceData and the node's ancestors
				// is the key that links conversion to the service registered in the half-map step.
				final ServiceDetail serviceDetail = new ServiceDetail((InstanceData) op.getInstanceData(), node);

				// On ingestion, convert nodes to reference given service.
				if (op.getOperationType() == DeploymentConstants.OperationType.CONVERT_DATA)
				{
					// Only CONVERT_DATA operations touch the node; any other operation type leaves
					// it unchanged.
					new ChildNodeProcessor(op)
					{
						@Override
						protected void processChild(Node childNode, String property) throws MappingException, AbortOperationException
						{
							// childNode is the property element's single text node, so the mapping
							// works on the text value itself.
							dmp.convertValueIndirect(childNode, servicePrefix + serviceType, nameProperty, serviceDetail.getServiceName(), property);
						}// end processChild

						@Override
						protected void processMissingChild(Node parentNode, String property) throws MappingException, AbortOperationException
						{
							// For a property with no element, a nonempty mapped value causes a new
							// child to be appended, named exactly as in the properties array. For
							// example, a JDBC node lacking Driver gains <Driver>value</Driver> at
							// its end. A null or empty value leaves the node unchanged.
							String destinationValue = dmp.getReplacementValueIndirect(servicePrefix + serviceType, nameProperty, serviceDetail.getServiceName(), property);

							if (destinationValue != null && destinationValue.length() > 0)
							{
								// Add node with missing child.
								Document document = parentNode.getOwnerDocument();

								// Create the node.
								Element element = document.createElement(property);
								Text text = document.createTextNode(destinationValue);
								element.appendChild(text);

								// Insert the node.
								parentNode.appendChild(element);
							}
						}// end processMissingChild
					}.execute(node, serviceDetail);
				}
			}// end convertContent

			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
			{
				IRegistry reg = op.getRegistry();

				try
				{
					final ServiceDetail serviceDetail = new ServiceDetail((InstanceData) op.getInstanceData(), node);

					// Only SERVICE maps collect values; other map types build the ServiceDetail
					// and stop.
					if (op.getMapType() == DeploymentConstants.MapType.SERVICE)
					{
						final HashMap<String, String> propertyMap = new HashMap<String, String>();

						new ChildNodeProcessor(op)
						{
							@Override
							protected void processChild(Node childNode, String property) throws MappingException, AbortOperationException
							{
								propertyMap.put(property, childNode.getNodeValue());
							}// end processChild

							@Override
							protected void processMissingChild(Node parentNode, String property) throws MappingException, AbortOperationException
							{
								// Intentionally left blank.
							}// end processMissingChild
						}.execute(node, serviceDetail);

						// The map stays empty when no property held a lone text value or an
						// invalid child was found, and then nothing is registered. For example, a
						// JDBC node with Server and UserID texts registers {Server, UserID, Name}
						// as "EFormJDBC".
						if (propertyMap.size() > 0)
						{
							propertyMap.put(nameProperty, serviceDetail.getServiceName());
							reg.registerService(serviceType, propertyMap);
						}
					}// end if

				}
				catch (MappingException mappingException)
				{
					// Mapping failures while building or registering the service abort the whole
					// operation.
					throw new AbortOperationException(mappingException);
				}
			}// end createHalfMap

			public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
			{
				// Nothing to do here.
			}// end validateImport

			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
			{
				// Nothing to do here.
			}// end findMissingDependencies

			// Utility class providing a generic framework for enumerating child nodes.
			abstract class ChildNodeProcessor
			{
				/**
				 * Used only to reach the logger for warnings.
				 */
				IDeploymentOp op;

				ChildNodeProcessor(IDeploymentOp op)
				{
					this.op = op;
				}// end ctor

				/**
				 * The invalid-child check runs first. When it finds one, a warning is logged and
				 * neither present nor missing properties are processed.
				 */
				public void execute(Node node, ServiceDetail serviceDetail) throws MappingException, AbortOperationException
				{
					if (!findInvalidChild(node, serviceDetail))
					{
						processChildren(node, serviceDetail);
					}// end if
				}// end execute

				/**
				 * Only direct children are checked, with case-sensitive exact names. A null
				 * invalidElements array, as passed for JDBC and ODBC, never reports an invalid
				 * child.
				 */
				private boolean findInvalidChild(Node node, ServiceDetail serviceDetail)
				{
					if (invalidElements != null)
					{
						for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
						{
							String childNodeName = childNode.getNodeName();

							for (String invalidElement : invalidElements)
							{
								if (childNodeName.equals(invalidElement))
								{
									op.getLogger().warn(serviceDetail.getInvalidConnectionMessage(), new String[] {});
									return true;
								}
							}// end for
						}// end for
						return false;
					}// end if

					// No invalid elements are defined.
					return false;
				}// end findInvalidChild

				// Iterate over known children.
				private void processChildren(Node node, ServiceDetail serviceDetail) throws MappingException, AbortOperationException
				{
					// One flag per property. Child names are matched case-insensitively and only
					// the first matching property counts. A property element whose content is not
					// exactly one text node is warned about but still flagged, so
					// processMissingChild is not called for it. Repeated elements for one property
					// are each processed.
					boolean[] processedProperties = new boolean[properties.length];

					for (Node childNode = node.getFirstChild(); childNode != null; childNode = childNode.getNextSibling())
					{
						String nodeName = childNode.getNodeName();

						for (int i = 0; i < properties.length; ++i)
						{
							if (nodeName.equalsIgnoreCase(properties[i]))
							{
								NodeList nodes = childNode.getChildNodes();

								if (nodes.getLength() == 1 && nodes.item(0).getNodeType() == Node.TEXT_NODE)
								{
									processChild(nodes.item(0), properties[i]);
								}
								else
								{
									op.getLogger().warn(serviceDetail.getUnsupportedServiceMessage(), new String[] {});
								}

								// Mark child as present.
								processedProperties[i] = true;
								break;
							}// end if
						}// end for
					}// end for

					// Process missing children.
					for (int i = 0; i < processedProperties.length; ++i)
					{
						// After the scan, each unflagged property is passed to processMissingChild
						// in array order.
						if (!processedProperties[i])
						{
							processMissingChild(node, properties[i]);
						}// end if
					}// end for
				}// end processChildren

				protected abstract void processChild(Node childNode, String property) throws MappingException, AbortOperationException;

				protected abstract void processMissingChild(Node parentNode, String property) throws MappingException, AbortOperationException;

			}// end class ChildNodeProcessor

			/**
			 * Snapshot of the object's identity plus the cell and operation context found among
			 * the node's ancestors; used for service names and warning texts.
			 */
			class ServiceDetail
			{
				private String objectName;
				private String objectId;
				private int majorVersionNumber;
				private int minorVersionNumber;

				public ServiceDetail(InstanceData instanceData, Node node)
				{
					objectName = instanceData.currentObjectName;
					objectId = instanceData.currentObjectID;
					majorVersionNumber = instanceData.currentMajorVersion;
					minorVersionNumber = instanceData.currentMinorVersion;

					// Walks up from the node. For dataField/autoIncrement/jdbcAutoInc/SQLConnect,
					// autoIncrement sets the operation names and the walk continues to dataField,
					// which supplies cellName from symbolicName and stops. Under dataSubmission,
					// cellName stays null.
					for (Node tempNode = node.getParentNode(); tempNode != null; tempNode = tempNode.getParentNode())
					{
						String nodeName = tempNode.getNodeName();

						if (nodeName.equals("dataField"))
						{
							NamedNodeMap attr = tempNode.getAttributes();
							Node cellNameNode = attr.getNamedItem("symbolicName");
							cellName = cellNameNode.getNodeValue();
							break;
						}
						else if (nodeName.equals("dataSubmission"))
						{
							operationShortName = Messages.FormTemplateModule_8;
							operationFullName = Messages.FormTemplateModule_9;
							break;
						}
						else if (nodeName.equals("autoIncrement"))
						{
							operationShortName = Messages.FormTemplateModule_10;
							operationFullName = Messages.FormTemplateModule_11;
						}
						else if (nodeName.equals("lookup"))
						{
							operationShortName = Messages.FormTemplateModule_12;
							operationFullName = Messages.FormTemplateModule_13;
						}// end if
					}// end for
				}// end ctor

				public String getServiceName()
				{
					// Example: name "A:B", version 2.1, cell "Total", short name S and ID X give
					// "A_B:2.1:Total:S:X". Colons in the name become underscores so the fields
					// stay separable. MessageFormat applies locale number formatting, so major
					// version 1000 may render as "1,000".
					return (MessageFormat.format("{0}:{1}.{2}:{3}:{4}:{5}", objectName.replace(":", "_"), majorVersionNumber, minorVersionNumber, ((cellName != null) ? cellName : ""), operationShortName, objectId));
				}// end getServiceName

				public String getUnsupportedServiceMessage()
				{
					return (getMessage(Messages.FormTemplateModule_4, Messages.FormTemplateModule_5));
				}// end getUnsupportedServiceMessage

				public String getInvalidConnectionMessage()
				{
					return (getMessage(Messages.FormTemplateModule_6, Messages.FormTemplateModule_7));
				}// end getInvalidConnectionMessage

				/**
				 * Without a cell, the form-level message is used with three arguments. Otherwise
				 * the cell-level message gets cellName as a fourth argument.
				 */
				private String getMessage(String formOperationMessage, String cellOperationMessage)
				{
					if (cellName == null)
					{
						return (NLS.bind(formOperationMessage, new Object[] { objectName, objectId, operationFullName }));
					}
					else
					{
						return (NLS.bind(cellOperationMessage, new Object[] { objectName, objectId, operationFullName, cellName }));
					}// end if
				}// end getMessage

				/**
				 * Field initializers run before the constructor body, so the values the
				 * constructor assigns are not reset by these declarations.
				 */
				private String cellName = null;
				private String operationShortName = null;
				private String operationFullName = null;
			}// end class ServiceDetail
		}

		// The adaptor list is built once and cached in contentMappers; later calls return the same
		// Vector.
		if (contentMappers != null)
			return contentMappers;

		contentMappers = new Vector<ContentAdaptor>();

		/**
		 * Reading the template version to see if it is in current version
		 * range.
		 */

		class TemplateVersionContentAdaptor extends XMLContentAdaptor
		{

			public TemplateVersionContentAdaptor(XPathExpression exp)
			{
				super(new XPathExpression[] { exp });
			}

			public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
			{
				InstanceData instanceData = (InstanceData) op.getInstanceData();

				// The template claims it can be read by versions readVersion through version. A
				// warning is logged only when that range misses 3..7. For example, readVersion 4
				// and version 9 overlap and pass, while version "2" warns. A template without
				// either attribute reads as 1..1 and warns.
				int supportedMinVersion = 3;
				int supportedMaxVersion = 7;

				/**
				 * A missing or unparsable attribute is read as 1.
				 */

				int minVersion = parseIntegerAttribute(node, "readVersion");

				int maxVersion = parseIntegerAttribute(node, "version");

				if (maxVersion < supportedMinVersion || minVersion > supportedMaxVersion)
				{
					op.getLogger().warn(Messages.FormTemplateModule_3, new String[] { instanceData.currentObjectName, instanceData.currentObjectID });
				}

			}

			/**
			 * Same version check, performed only for SERVICE half-maps.
			 */
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
			{
				InstanceData instanceData = (InstanceData) op.getInstanceData();

				if (op.getMapType() == DeploymentConstants.MapType.SERVICE)
				{
					int supportedMinVersion = 3;
					int supportedMaxVersion = 7;

					/**
					 * A missing or unparsable attribute is read as 1.
					 */

					int minVersion = parseIntegerAttribute(node, "readVersion");
					int maxVersion = parseIntegerAttribute(node, "version");

					if (maxVersion < supportedMinVersion || minVersion > supportedMaxVersion)
					{
						op.getLogger().warn(Messages.FormTemplateModule_3, new String[] { instanceData.currentObjectName, instanceData.currentObjectID });
					}

				}

			}

			public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
			{
			}

			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
			{

			}

			private int parseIntegerAttribute(Node node, String attributeName)
			{
				// The cast relies on the /template match being an element.
				String attributeValue = ((Element) node).getAttribute(attributeName);

				if (attributeValue == null || attributeValue.length() == 0)
				{
					return 1;
				}

				try
				{

					// "5" gives 5. "5.0", " 5" or overflowing values throw and fall back to 1.
					return Integer.parseInt(attributeValue);

				}
				catch (Throwable err)
				{
					// Fall back to the default version.
				}

				return 1;
			}

		}

		// Adaptors are added in this order: the version check, then HTTP, JDBC and ODBC, each for
		// auto-increment, lookup and submission.
		contentMappers.add(new TemplateVersionContentAdaptor(expTemplateVersion));

		// HTTP Connections.
		class HTTPConnectionContentAdaptor extends ConnectionContentAdaptor
		{
			public HTTPConnectionContentAdaptor(XPathExpression exp)
			{
				// HTTP nodes carry only URL, and they are skipped when they contain a connection
				// child.
				super(exp, httpType, httpProperties, httpInvalidElements);
			}// end ctor
		}
		contentMappers.add(new HTTPConnectionContentAdaptor(expHTTPAutoInc));
		contentMappers.add(new HTTPConnectionContentAdaptor(expHTTPLookup));
		contentMappers.add(new HTTPConnectionContentAdaptor(expHTTPSubmit));

		// JDBC Connections.
		class JDBCConnectionContentAdaptor extends ConnectionContentAdaptor
		{
			public JDBCConnectionContentAdaptor(XPathExpression exp)
			{
				// JDBC nodes carry four properties and have no invalid children.
				super(exp, jdbcType, jdbcProperties, null);
			}// end ctor
		}
		contentMappers.add(new JDBCConnectionContentAdaptor(expJDBCAutoInc));
		contentMappers.add(new JDBCConnectionContentAdaptor(expJDBCLookup));
		contentMappers.add(new JDBCConnectionContentAdaptor(expJDBCSubmit));

		// ODBC Connections - Microsoft Windows Only.
		class ODBCConnectionContentAdaptor extends ConnectionContentAdaptor
		{
			public ODBCConnectionContentAdaptor(XPathExpression exp)
			{
				// ODBC nodes carry only Server.
				super(exp, odbcType, odbcProperties, null);
			}// end ctor
		}
		contentMappers.add(new ODBCConnectionContentAdaptor(expODBCAutoInc));
		contentMappers.add(new ODBCConnectionContentAdaptor(expODBCLookup));
		contentMappers.add(new ODBCConnectionContentAdaptor(expODBCSubmit));

		return contentMappers;
	}

	@Override
	public void processContentTransfer(IContentTransferData contentXfr) throws MappingException, AbortOperationException
	{

		// This requires that convertData or createHalfMap already ran prepareForProcessing on this
		// thread.
		InstanceData instanceData = tInstanceData.get();
		if (instanceData == null)
			throw new AbortOperationException("NO OPERATION???");

		if (instanceData.isIBMFormTemplate)
		{

			if (ibmFormsStreamAPIJarExists)
			{
				processIBMFormContents(contentXfr, instanceData);
			}
			else
			{
				// Without the probed class, the content is left untouched and only an info message
				// naming the needed jar is logged. A null logger makes it silent.
				IDeploymentLogger logger = instanceData.op.getLogger();
				if (logger != null)
				{
					logger.info(Messages.FormTemplateModule_14, new String[] { "com.ibm.forms.StreamingAPI.jar", //$NON-NLS-N$
					instanceData.currentObjectName });
				}
			}
		}
		else
		{
			// Content that is not XFDL goes through the transfer object's own processing.
			contentXfr.processContent();
		}

	}

	public String getDescriptiveName()
	{
		return "FormTemplate";
	}

	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();
		names.add("WebFormTemplate");
		return names;
	}

	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		return getObjectNamesForRetrievalAndConversion();
	}

	public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException
	{
		// Each call makes fresh InstanceData. prepareForProcessing then stores it in the
		// thread-local before the content elements are processed.
		op.setInstanceData(new InstanceData(op));

		prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData) op.getInstanceData(), op.getLogger());
		op.processContentElements(this);
	}

	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException, AbortOperationException
	{
		// Other map types skip preparation, so the thread-local is not updated for them.
		if (op.getMapType() == DeploymentConstants.MapType.SERVICE)
		{
			op.setInstanceData(new InstanceData(op));

			prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData) op.getInstanceData(), op.getLogger());
			op.processContentElements(this);
		}
	}// end createHalfMap

	public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException, AbortOperationException
	{

	}

	private static final class FormTemplatePropertyNames
	{
		private static final String DOCUMENT_TITLE = "DocumentTitle";
	}

	private void prepareForProcessing(IDeploymentDataIPO op, InstanceData instanceData, IDeploymentLogger logger) throws MappingException, AbortOperationException
	{

		tInstanceData.set(instanceData);

		IndependentlyPersistableObject ipo = op.getIndependentlyPersistableObject();
		// Always get the object's ID.
		instanceData.currentObjectID = ipo.getObjectReference().getObjectIdentity();
		// This message text is the fallback name when neither Name nor DocumentTitle is present.
		instanceData.currentObjectName = Messages.PublishTemplateModule_0;

		Properties props = ipo.getProperties();

		if (props != null)
		{
			// Name takes precedence over DocumentTitle.
			if (props.isPropertyPresent(nameProperty))
			{
				instanceData.currentObjectName = props.getStringValue(nameProperty);
			}
			else if (props.isPropertyPresent(FormTemplatePropertyNames.DOCUMENT_TITLE))
				instanceData.currentObjectName = props.getStringValue(FormTemplatePropertyNames.DOCUMENT_TITLE);

			if (props.isPropertyPresent("MajorVersionNumber"))
				instanceData.currentMajorVersion = props.getInteger32Value("MajorVersionNumber");
			if (props.isPropertyPresent("MinorVersionNumber"))
				instanceData.currentMinorVersion = props.getInteger32Value("MinorVersionNumber");

			// CONTENT TYPE
			Property propMimeType = ipo.getProperties().get("MimeType");
			String mimeType = propMimeType.getStringValue();
			// The MIME comparison ignores case and accepts both the design and plain XFDL types.
			// When props is null this stays false.
			instanceData.isIBMFormTemplate = mimeType.equalsIgnoreCase("application/vnd.xfdl.design") || mimeType.equalsIgnoreCase("application/vnd.xfdl");
		}// end if

		logger.info(Messages.FormTemplateModule_2, new String[] { instanceData.currentObjectName, instanceData.currentObjectID });

	}// end prepareForProcessing

	public String encryptText(String plainText) throws AbortOperationException
	{
		try
		{
			// Failures in the charset lookup are rethrown as AbortOperationException.
			return (EFormsCipher.encryptText(plainText));
		}
		catch (UnsupportedEncodingException unsupportedEncodingException)
		{
			throw new AbortOperationException(unsupportedEncodingException);
		}
	}// end encryptText

	// eForms password encryption: XOR with a repeating key, then Base64.
	private static class EFormsCipher
	{
		public static String encryptText(String password) throws UnsupportedEncodingException
		{
			// A runtime without the MacRoman charset throws UnsupportedEncodingException here.
			byte[] inBytes = password.getBytes("MacRoman");
			byte[] outBytes = runCipher(inBytes);
			return (B64.encodeToString(outBytes));
		}// end encryptText

		private static byte[] runCipher(byte[] inBytes)
		{
			// Output is capped at 63 bytes. A 70-byte password yields 63 bytes, which are 84
			// Base64 characters. Byte i is combined with key byte i % key.length, so the key
			// repeats along the input.
			final int maxBytes = Math.min(inBytes.length, 63);
			byte[] outBytes = new byte[maxBytes];

			for (int i = 0; i < maxBytes; ++i)
			{
				outBytes[i] = (byte) (inBytes[i] ^ key[i % key.length]);
			}// end for

			return (outBytes);
		}// end runCipher

		// Placeholder key bytes.
		private final static byte key[] =
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}// end class EFormsCipher

	public boolean isIBMFormTemplate()
	{
		// Returns false on a thread where prepareForProcessing has not run.
		InstanceData instanceData = tInstanceData.get();
		if (instanceData != null)
		{
			return instanceData.isIBMFormTemplate;
		}
		return false;

	}// end isIBMFormTemplate

	private void processIBMFormContents(IContentTransferData contentXfr, InstanceData instanceData) throws AbortOperationException
	{

		IDeploymentOp op = instanceData.op;
		DeploymentConstants.OperationType opType = op.getOperationType();
		// Other operation types return without opening any stream.
		if (opType != DeploymentConstants.OperationType.CREATE_HALFMAP && opType != DeploymentConstants.OperationType.CONVERT_DATA)
		{

			return;
		}

		// Only deal with ibm forms for create_halfmap or convert_data
		// operations.

		InputStream inStream = null;
		try
		{
			inStream = contentXfr.getContentInputStream();

			if (opType == DeploymentConstants.OperationType.CREATE_HALFMAP)
			{
				createHalfmap4IBMForm(inStream, instanceData);
			}
			else if (opType == DeploymentConstants.OperationType.CONVERT_DATA)
			{
				OutputStream outStream = null;
				try
				{
					outStream = contentXfr.getContentOutputStream();
					// A null output stream means no conversion is written.
					if (outStream != null)
					{
						convertPages4IBMForms(inStream, outStream, instanceData);
					}
				}
				finally
				{
					// Close failures are swallowed so they don't replace the outcome of the
					// conversion.
					try
					{
						if (outStream != null)
						{
							outStream.close();
						}
					}
					catch (Exception ex)
					{
					}
				}
			}

		}
		catch (Exception ex)
		{
			// Any exception from reading, extraction or conversion aborts the operation. The input
			// stream is still closed in the finally block.
			throw new AbortOperationException(ex);
		}
		finally
		{
			try
			{
				if (inStream != null)
				{
					inStream.close();
				}
			}
			catch (Exception ex)
			{
			}
		}// end try finally

	}// end processIBMFormContents

	private void createHalfmap4IBMForm(InputStream inStream, InstanceData data) throws Exception
	{

		data.op.getLogger().info(Messages.IBMFormModule_0, new String[] { data.currentObjectID, data.currentObjectName });

		// A null or empty result registers nothing.
		Map<String, String> m = IBMFormsModule.extraction(inStream, data);
		if (m == null || m.size() <= 0)
		{
			return;
		}

		// The cast holds because processIBMFormContents only calls this for CREATE_HALFMAP
		// operations.
		IRegistry reg = ((IDeploymentOpCreateHalfMap) data.op).getRegistry();
		for (String k : m.keySet())
		{

			HashMap<String, String> properties = new HashMap<String, String>();
			// Each extracted entry becomes a separate "IBMForms" service whose Name is the key and
			// whose Value is the mapped value.
			properties.put("Name", k);
			properties.put("Value", m.get(k));
			reg.registerService("IBMForms", properties);

		}// end for

	}// end createHalfmap4IBMForm

	private void convertPages4IBMForms(InputStream iStream, OutputStream oStream, InstanceData data) throws Exception
	{

		data.op.getLogger().info(Messages.IBMFormModule_0, new String[] { data.currentObjectID, data.currentObjectName });

		// The conversion reads iStream and writes to oStream. Both streams are closed by
		// processIBMFormContents, not here.
		IBMFormsModule.conversion(iStream, oStream, data);
	}// end convertPages4IBMForms
}
