/*
 * Retrieves object store information from the domain named by an environment's configuration and
 * writes it as an object store half map XML file in that environment's folder. The constructor
 * reads the operation XML: the mode and two flags that choose whether storage policies and storage
 * areas are fetched. createDeployOpFile writes XML that this constructor can read back.
 * performOperation runs the base setup, then buildObjectStoreHalfMap, which loads the environment
 * config, fills an ObjectStoreList and hands the resulting map to writeHalfMapFile. In merge mode,
 * writeHalfMapFile first folds in the entries already in the half map file before it overwrites
 * that file.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.ObjectStoreHalfMapLoader;
import com.fentanix.deployment.common.ObjectStoreHashMap;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.ObjectStoreInfoComparator;
import com.fentanix.deployment.common.ObjectStoreList;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class RetrieveObjectStoreInfoFromDomain extends DeploymentOpCreateHalfMapIPO {
	public static String OPERATION_NAME = RetrieveObjectStoreInfoFromDomain.class.getSimpleName(); 
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveObjectStoreInfoFromDomain.class,SubSystem.FDM);

	/**
	 * Both flags start as true and only the constructor that takes an operation node can clear
	 * them; buildObjectStoreHalfMap passes them to populateObjectStoreList.
	 */
	protected boolean includeStoragePolicies = true;
	public boolean getIncludeStoragePolicies() {return includeStoragePolicies;}
	protected boolean includeStorageAreas = true;
	public boolean getIncludeStorageAreas() {return includeStorageAreas;}
	
	protected RetrieveObjectStoreInfoFromDomain() {
		super(DeploymentConstants.MapType.OBJECT_STORE);
	}

	public RetrieveObjectStoreInfoFromDomain(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.OBJECT_STORE, node);	
		// The mode comes from the node's own mode attribute; writeHalfMapFile later checks it for
		// "merge".
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
		mode = valueOf(nodeMode);
		
		String opName = node.getNodeName();
		
		// This XPath is absolute from the document root, so the flags are read from the first
		// DeploymentOperation child with this element name, which may not be the node passed in.
		Node nodeRetrieveOSInfoOp = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/" + opName);
		
	      NamedNodeMap attr = nodeRetrieveOSInfoOp.getAttributes();
	      if (attr != null) {
	    	  // A missing attribute leaves the flag true, while any value other than "true" in any
	    	  // letter case clears it: "TRUE" keeps it, but "yes" or "" sets it false.
	    	  Node value = attr.getNamedItem("includeStoragePolicies");
	    	  if (value != null) {
	    		  String val = value.getNodeValue();
	    		  if (!"true".equalsIgnoreCase(val)) {
	    			  includeStoragePolicies = false;
	    		  }
	    	  }

	    	  value = attr.getNamedItem("includeStorageAreas");
	    	  if (value != null) {
	    		  String val = value.getNodeValue();
	    		  if (!"true".equalsIgnoreCase(val)) {
	    			  includeStorageAreas = false;
	    		  }
	    	  }
	      }

		
		logger.info("environment: " + getEnvironment() + "\n");
	}

	
	// This method creates the deployment operation file.
	public static void createDeployOpFile(
			String deploymentOperationFilename,
			String deploymentTreeLocation,
			String mode,
			boolean includeStoragePolicies,
			boolean includeStorageAreas,
			String environment

	    ) throws AbortOperationException
	{
	    // Booleans are concatenated as "true" or "false", which the constructor parses back
	    // unchanged, while mode and environment pass through addCleanXMLText before they go into
	    // the XML.
	    final String newLine = System.getProperty("line.separator");	
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append(getOperationXmlHeader(deploymentTreeLocation));
	    sb.append("\t<" + OPERATION_NAME +
	    		" includeStoragePolicies=\"" + includeStoragePolicies + "\"" +
	    		" includeStorageAreas=\"" + includeStorageAreas + "\"" +
	    		" mode=\"" + XPathUtil.addCleanXMLText(mode)+ "\"" +
	    		">" + newLine);
	    sb.append( "\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine );

	    sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(getOperationXmlFooter());
	    
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	// Runs the base class setup before the object store data is retrieved.
	protected void initializeOperation(Executor executor, Shell shell, Display display, IProgressMonitor progress, String... passwords)  
							throws AbortOperationException
	{
		// This is the base class's performOperation, called here as setup so that performOperation
		// can add the retrieval step after it.
		super.performOperation(executor, shell, display, progress, passwords);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor progress, String... passwords)  
	throws AbortOperationException
{
		// The base setup must run before the environment is logged and used, because
		// buildObjectStoreHalfMap reads the environment and the tree location.
		initializeOperation(executor, shell, display, progress, passwords);
		logger.info("In performOperation\nenvironment: " + getEnvironment());
		
		buildObjectStoreHalfMap();					
}

public EnvironmentXmlConfig getEnvironmentConfig() throws AbortOperationException
{
	// With tree location "/tree" and environment "Dev" on a system that uses "/", this gives
	// "/tree/Environments/Dev/EnvironmentConfig.xml"; load() runs before the config is returned.
	String environmentConfigFilename =	deploymentTreeLocation
										+ File.separator
										+ "Environments"
										+ File.separator
										+ getEnvironment()
										+ File.separator
										+ "EnvironmentConfig.xml";
	
	EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(environmentConfigFilename);
	environmentConfig.load();
	return environmentConfig;
}

protected void buildObjectStoreHalfMap() throws AbortOperationException
{
	EnvironmentXmlConfig environmentConfig = getEnvironmentConfig(deploymentTreeLocation, getEnvironment());
	String appServer = environmentConfig.getApplicationServer();
	String url = environmentConfig.getURL();
	String username = environmentConfig.getUsername();
	String password = getPassword(environmentConfig);

	// Both the ObjectStoreList and the half map file are placed in this environment folder, so the
	// output is <tree>/Environments/<env>/HalfMap_ObjectStore.xml.
	String environmentPath = deploymentTreeLocation + File.separator + "Environments" + File.separator + getEnvironment();

	ObjectStoreList osList = new ObjectStoreList(environmentPath, appServer, username, password, url, null);

	String objectStoreHalfMapFileName = environmentPath + File.separator + "HalfMap_ObjectStore.xml";

	try {
		osList.populateObjectStoreList(includeStoragePolicies, includeStorageAreas, status);
	} catch (AbortOperationException e) {
		String message = Messages.ExportDataProcessor_25;
		message += e.getMessage();
		// The failure is rethrown with the ExportDataProcessor_25 message as a prefix and the
		// original kept as the cause, so no half map is written and the config is not updated.
		throw new AbortOperationException(message, e);
	} 
	// The map is built from the display names of the object stores, and merged entries from the
	// existing file are registered into this same map.
	ObjectStoreHashMap objectStoreMap = osList.getObjectStoreMapBasedOnDisplayName();
	writeHalfMapFile(objectStoreMap, objectStoreHalfMapFileName);

	// The environment config is updated only after the file has been written, because a failed
	// write throws before this line.
	environmentConfig.updateInfo(DeploymentConstants.MapType.OBJECT_STORE);

}

protected void writeHalfMapFile(ObjectStoreHashMap objectStoreMap, String osFileName) throws AbortOperationException
{
	// Merge mode must read the existing file here, because the FileOutputStream below truncates it
	// before anything is written.
	if ("merge".equalsIgnoreCase(getMode())) {
		// Load any objects from the existing file
		TreeSet<ObjectStoreInfo> treeSortedOnName = new TreeSet<ObjectStoreInfo> (new ObjectStoreInfoComparator());
		ObjectStoreHalfMapLoader.getObjectStoreDataAsTreeSet(osFileName, treeSortedOnName);
		
		if (treeSortedOnName != null) {
			// Populate the Object Store into the main os hash map
			Iterator<ObjectStoreInfo> it = treeSortedOnName.iterator();

			while (it.hasNext()) {
				ObjectStoreInfo os = it.next();
				objectStoreMap.registerObjectStore(os);	
			}
		}	

	}

	// The document is <HalfMap version="1" type="ObjectStore"><List>…</List></HalfMap>, and each
	// store is written as an Item element at nesting level 2 inside List; an empty map gives an
	// empty List.
	final String newLine = System.getProperty("line.separator");	
	StringBuffer sb = new StringBuffer();
	sb.append(	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine );
	sb.append(	"<HalfMap" +
			" version=\"1\"" +
			" type=\"ObjectStore\">" + newLine );
	sb.append( "\t<List>" + newLine );
	
	Iterator<ObjectStoreInfo> itObjectStoreInfo = objectStoreMap.iterator();


	if (itObjectStoreInfo.hasNext()) {
		final int NESTING_LEVEL = 2;
		while (itObjectStoreInfo.hasNext()) {
			ObjectStoreInfo os = itObjectStoreInfo.next();
			String xmlItem = os.getAsXML("Item", NESTING_LEVEL);
			sb.append(xmlItem);
		}
	}
	
	sb.append( "\t</List>" + newLine );
	sb.append( "</HalfMap>" + newLine );

	String objectStoreHalfMapContents = sb.toString();
    
    try {
		// The bytes are encoded as UTF-8 to match the encoding in the XML declaration, and the
		// finally block closes the writer even when the write fails.
		Writer fileWriter = new OutputStreamWriter(new FileOutputStream(osFileName), "UTF-8");
	    BufferedWriter out = new BufferedWriter(fileWriter);
	    try {
	        out.write(objectStoreHalfMapContents);
	    } finally {
	        out.close();
	    }
	} catch (UnsupportedEncodingException e1) {
		String message = Messages.ExportDataProcessor_45;
		message += e1.getMessage();
		throw new AbortOperationException(message, e1);
	} catch (FileNotFoundException e1) {
		String message = Messages.ExportDataProcessor_46
						+ osFileName;
		throw new AbortOperationException(message, e1);
	} catch (IOException e) {
		String message = Messages.ExportDataProcessor_47
				+ osFileName;
		throw new AbortOperationException(message, e);
	}
}
}
