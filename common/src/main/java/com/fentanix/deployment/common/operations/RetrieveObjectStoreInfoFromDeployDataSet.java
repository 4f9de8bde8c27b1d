package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.ObjectStoreHashMap;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.RetrieveOptions;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.MappingException;

import java.io.File;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * This class has methods and variables for operations that retrieve data from
 * a deployment data set (catalog XML and referenced component XML files)
 *
 */
public class RetrieveObjectStoreInfoFromDeployDataSet extends RetrieveObjectStoreInfoFromDomain {
	
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveObjectStoreInfoFromDeployDataSet.class, SubSystem.FDM);
	public static String OPERATION_NAME = RetrieveObjectStoreInfoFromDeployDataSet.class.getSimpleName();
	
	/**
	 * The path to the deployment data set catalog XML file.
	 */
	private String deployDataSet;
	/**
	 * Set only by the RetrieveOptions constructor. performOperation2 reads the map file name from
	 * it, so that method needs an instance built from options.
	 */
	private RetrieveOptions options = null;
	/**
	 * Stays null unless a login succeeds or performOperation2 is given a connection. While it is
	 * null the domain update is skipped.
	 */
	private Connection connection = null;
	
	public String getDeployDataSetCatalogFileName(){
		return deployDataSet;
	}
	
	public String getDeployDataSetXMLFile() {
		// deployDataSet is treated as a directory, and the catalog is always deployDataSet1.xml
		// inside it.
		return this.deployDataSet + File.separator + "deployDataSet1.xml";
	}
	
	/**
	 * @return the Connection object to the configured environment
	 */
	public Connection getConnection() {
		return this.connection;
	}

	
	/**
	 * @return the path of the content folder next to the data set XML file
	 */
	public String getContentFolderName() {
		
		String contentFolder = Util.useSamePathAsFirstFile( getDeployDataSetXMLFile(), "Content");
		return contentFolder;
		
	}
	
	/**
	 * Constructor.
	 * @param node
	 * @throws XPathExpressionException
	 */
	public RetrieveObjectStoreInfoFromDeployDataSet(Node node) throws XPathExpressionException {
		
		super(node);
		
		// Relative XPath, so DeployDataSet is read as a child of this operation's element.
		Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(node, "DeployDataSet");
		this.deployDataSet = valueOf(nodeDeployDataSet);
		
	}
	
	/**
	 * Takes its settings from options instead of from XML.
	 */
	public RetrieveObjectStoreInfoFromDeployDataSet(RetrieveOptions options) {
		
		this.options = options;
		this.deployDataSet = options.getDeployDataSet();
		this.mode = options.getMode();
		this.includeStorageAreas = options.getIncludeStorageAreas();
		this.includeStoragePolicies = options.getIncludeStoragePolicies();
		
	}
	
	/**
	 * Creates the Deployment operation xml to retrieve ObjectStore information from a deployDataSet.
	 * @param deploymentOperationFilename - the name of the Deploy operation XML file
	 * @param deploymentTreeLocation - the name of the Deploy tree
	 * @param mode - the mode 
	 * @param includeStoragePolicies - indicator for including Storage Policies
	 * @param includeStorageAreas - indicator for including Storage Areas
	 * @param environment - Name of environment containing information for object store
	 * @param deployDataSet - the Deployment Data Set (catalog) XML file to get the object stores
	 * @throws AbortOperationException on error
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, String mode, boolean includeStoragePolicies, boolean includeStorageAreas, String environment, String deployDataSet) 
			throws AbortOperationException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		
		// Operation XML file header
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		
		// <{RetrieveObjectStoreInfoFromDeployDataSet} ....>
		sb.append("\t<" + OPERATION_NAME + " includeStoragePolicies=\"" + includeStoragePolicies + "\" includeStorageAreas=\"" + includeStorageAreas + "\" mode=\"" + XPathUtil.addCleanXMLText(mode) + "\">" + newLine);
		sb.append("\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine);
		sb.append("\t\t<DeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSet) + "</DeployDataSet>" + newLine);
		
		// </{RetrieveObjectStoreInfoFromDeployDataSet}>
		sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		
		sb.append(DeploymentOp.getOperationXmlFooter());
		
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename,xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		
		this.initializeOperation(executor, shell, display, monitor, passwords);
		String objectStoreHalfMapName = this.getObjectStoreHalfMapFileName();
		String deployDataSetCatalogFileName = this.getDeployDataSetXMLFile();
		logger.info("ObjectStore Half Map Data File creation started.  Scanning export data...");
		
		// Scan export data
		try {
			// Any failure while scanning, checked or unchecked, aborts with the original message
			// and cause.
			ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
			dataProcessor.processDataSetXMLFile(this, this.getDeploymentDataIPO(), deployDataSetCatalogFileName);
		} catch (Exception e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

		// The domain step is optional. Without a persisted password or a supplied one it is
		// skipped, and the half map is written from the export data alone.
		EnvironmentXmlConfig environmentConfig = getEnvironmentConfig(deploymentTreeLocation, environment);
		
		// Need the password to log in
		if (environmentConfig.getPasswordPersist() || (passwords != null && passwords.length > 0)) {
		
			String appServer = environmentConfig.getApplicationServer();
			String url = environmentConfig.getURL();
			String username = environmentConfig.getUsername();
			String password = getPassword(environmentConfig);

			ECMDomain ecmdom = new ECMDomain(appServer, username, password, url, null);

			// Login to ECM Domain
			try {
				// A failed login is swallowed. The connection stays null and the half map still
				// comes from export data only.
				ecmdom.login();
				this.connection = ecmdom.getConnection();
			} catch(Exception e) {
				// Ignore the exception and update objects from xml instead
				this.connection = null;
			}
			
			if (this.connection != null) {
				this.updateFromDomain();
			}
				
		}
		
		// write the output xml
		writeObjectStoreHalfMapFile(objectStoreHalfMapName);
		logger.info("Successfully created ObjectStore Half Map Data File: " + objectStoreHalfMapName);
		environmentConfig.updateInfo(DeploymentConstants.MapType.OBJECT_STORE);
	
	}

	public void performOperation2(Executor executor, Connection connection) throws AbortOperationException {
		
		// The base setup gets only the executor, and the connection comes from the caller instead
		// of a login.
		super.performOperation(executor);
		this.connection = connection;
		
		String objectStoreHalfMapFileName = this.options.getMapFile();
		String deployDataSetCatalogFileName = this.getDeployDataSetXMLFile();
		logger.info("ObjectStore Half Map Data File creation started.  Scanning export data...");
		
		// Scan export data
		try {
			ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
			dataProcessor.processDataSetXMLFile(this, this.getDeploymentDataIPO(), deployDataSetCatalogFileName);
		} catch (Exception e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

		if (connection != null) {
			this.updateFromDomain();
		}
	
		// write the output xml
		writeObjectStoreHalfMapFile(objectStoreHalfMapFileName);
		logger.info("Successfully created ObjectStore Half Map Data File: " + objectStoreHalfMapFileName);
	
	}

	/**
	 * Object stores the domain could not resolve are logged by the first identifier present, in
	 * the order ID, display name, symbolic name. An entry with none of the three is not logged.
	 */
	private void updateFromDomain() {

		ECMDomain ecmdom = new ECMDomain(this.connection);
		Domain domain = ecmdom.getDomain(false);
		ObjectStoreHashMap objectStoreMap = this.getRegistry().getObjectStoreHashMap();
		Vector<ObjectStoreInfo> osList = objectStoreMap.updateFromDomain(domain);

		// A null list means there is nothing to report.
		if (osList != null) {
			for(ObjectStoreInfo os : osList) {
				if (os.getID() != null && !os.getID().isEmpty()) {
					logger.warn("Unable to retrieve object store with Id: \"" + os.getID() + "\"");
				} else if (os.getDisplayName() != null && !os.getDisplayName().isEmpty()) {
					logger.warn("Unable to retrieve object store with display name: \"" + os.getDisplayName() + "\"");
				} else if (os.getSymbolicName() != null && !os.getSymbolicName().isEmpty()) {
					logger.warn("Unable to retrieve object store with symbolic name: \"" + os.getSymbolicName() + "\"");
				}
			}
		}

	}
	
	/**
	 * Passes each content element of the current object to the module.
	 */
	@Override
	public void processContentElements(IDeploymentModuleIPO module) throws MappingException, AbortOperationException {
		// Only objects that have a ContentElements property produce transfers. A null object or an
		// absent property does nothing.
		IndependentlyPersistableObject ipo = this.getDeploymentDataIPO().getIndependentlyPersistableObject();
		if (ipo != null) {
			Properties props = ipo.getProperties();
		    boolean hasContentElements = props.isPropertyPresent("ContentElements");
		    if (hasContentElements) {
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
		        int numItems = dol.size();
		        for(int i=0; i < numItems; i++) {
		            ContentTransfer ct = (ContentTransfer) dol.get(i);		            
		            // Each content element is handed to the module together with the Content
		            // folder resolved from the catalog path.
		            ContentTransferData contentXfr = new ContentTransferData(this, module, this.getContentFolderName(), "", ct);
		            module.processContentTransfer(contentXfr);
		        }
		    }
		}
	}

}
