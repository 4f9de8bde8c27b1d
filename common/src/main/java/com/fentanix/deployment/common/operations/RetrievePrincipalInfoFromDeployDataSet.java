/*
 * Builds the principal half map from an exported deploy data set instead of from a live domain.
 * The data set folder is scanned in two passes: first the deployDataSet1.xml catalog, if it
 * exists, through the IPO processor, then each deployDataSetPE xml file through the XML processor.
 * Both processors receive this operation, which calls processContentElements back to forward
 * content transfers to the module. The node-driven performOperation writes the map and updates the
 * environment config. The options-driven performOperation2 writes to the options' map file and,
 * when given a connection, first checks the collected principals against the domain.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.common.PrincipalHashMap;
import com.fentanix.deployment.common.RetrieveOptions;
import com.fentanix.deployment.common.SequentialFilesIterator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMapIPOXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorIPO;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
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

public class RetrievePrincipalInfoFromDeployDataSet extends DeploymentOpCreateHalfMapIPOXML {
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrievePrincipalInfoFromDeployDataSet.class,SubSystem.FDM);
	public static String OPERATION_NAME = RetrievePrincipalInfoFromDeployDataSet.class.getSimpleName();
	/**
	 * This holds the data set folder path; the catalog file, the content folder and the
	 * deployDataSetPE files are all found relative to it.
	 */
	private String deployDataSet;
	public String getDeployDataSetCatalogFileName() {return deployDataSet;}
	public String getDeployDataSetXMLFile() {return deployDataSet + File.separator + "deployDataSet1.xml";}
	public String getContentFolderName() {
		// The content folder is derived from the catalog XML path and the name "Content", and
		// ContentTransferData uses it for every content element.
		String contentFolder = Util.useSamePathAsFirstFile(getDeployDataSetXMLFile(), "Content");
		return contentFolder;
	}
	
	/**
	 * This stays null unless the options constructor is used, and performOperation2 reads its map
	 * file from it, so that method needs an instance built from options.
	 */
	private RetrieveOptions options = null;
 
	public RetrievePrincipalInfoFromDeployDataSet(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.PRINCIPAL, node);
		
		// The mode is an attribute of the operation node, and DeployDataSet is a child element
		// read with a relative XPath.
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
		mode = valueOf(nodeMode);
		
		Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(node, "DeployDataSet");
		deployDataSet = valueOf(nodeDeployDataSet);
	}
	
	public RetrievePrincipalInfoFromDeployDataSet(RetrieveOptions options) {
		super (DeploymentConstants.MapType.PRINCIPAL);
		this.options = options;
		deployDataSet = options.getDeployDataSet();
		mode = options.getMode();
	}

	// This method creates the deployment operation file.
	public static void createDeployOpFile(
			String deploymentOperationFilename,
			String deploymentTreeLocation,
			String mode,
			String environment,
			String deployDataSet
	    ) throws AbortOperationException
	{
	    // This writes the same element layout the node constructor reads: a mode attribute plus
	    // Environment and DeployDataSet children, all escaped through addCleanXMLText.
	    final String newLine = System.getProperty("line.separator");	
	    StringBuffer sb = new StringBuffer();
	    
	    sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
	    sb.append("\t<" + OPERATION_NAME +
	    		" mode=\"" + XPathUtil.addCleanXMLText(mode)+ "\"" +
	    		">" + newLine);
	    sb.append( "\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine );
	    sb.append( "\t\t<DeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSet) + "</DeployDataSet>" + newLine );

	    sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
	    
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

    @Override
    public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor progress, String... passwords)  
	    throws AbortOperationException
	{
		super.performOperation(executor, shell, display, progress, passwords);
	    String principalHalfMap = getPrincipalHalfMapFileName();
	    String deployDataSetXMLFileName = getDeployDataSetXMLFile();
	    
	    logger.info("Principal Half Map Data File creation started.  Scanning export data...");
	    
		try {
			// A missing catalog file is not an error, and the scan then covers only the
			// deployDataSetPE files.
			if (Util.fileExists(deployDataSetXMLFileName)) {
				ExportDataProcessorIPO dataProcessorIPO = new ExportDataProcessorIPO(executor, progress, passwords);
				dataProcessorIPO.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}
			
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE", "xml");
			// The XML processor is created only when at least one deployDataSetPE file exists, and
			// the same instance then handles every file in turn.
			if (peExportConfigFilesIterator.hasNext()) {
				ExportDataProcessorXML dataProcessorXML = new ExportDataProcessorXML(executor, progress, passwords);
				while (peExportConfigFilesIterator.hasNext()) {
					File peConfigFile = peExportConfigFilesIterator.next();
				        
					String peConfigFileName = peConfigFile.getAbsolutePath();
					dataProcessorXML.processSingleImportDataFile(this, peConfigFileName);
				}
			}

		} catch (Exception e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		} 
    
		writePrincipalHalfMapFile(principalHalfMap);
		logger.info("Successfully created Principal Half Map Data File: " + principalHalfMap);
		// The environment config records the principal map only after the half map file has been
		// written successfully.
		getEnvironmentXMLConfig().updateInfo(DeploymentConstants.MapType.PRINCIPAL);
	}


    public void performOperation2(Executor executor, Connection connection)  
	    throws AbortOperationException
	{
		// This runs the same data set scan as performOperation, but it writes to
		// options.getMapFile() and does not update the environment config.
		super.performOperation(executor);
	    String principalHalfMap = options.getMapFile();
	    String deployDataSetXMLFileName = getDeployDataSetXMLFile();
	    
	    logger.info("Principal Half Map Data File creation started.  Scanning export data...");
	    
		try {
			if (Util.fileExists(deployDataSetXMLFileName)) {
				ExportDataProcessorIPO dataProcessorIPO = new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessorIPO.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}
			
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE", "xml");
			if (peExportConfigFilesIterator.hasNext()) {
				ExportDataProcessorXML dataProcessorXML = new ExportDataProcessorXML(executor, monitor, passwords);
				while (peExportConfigFilesIterator.hasNext()) {
					File peConfigFile = peExportConfigFilesIterator.next();
				        
					String peConfigFileName = peConfigFile.getAbsolutePath();
					dataProcessorXML.processSingleImportDataFile(this, peConfigFileName);
				}
			}

		} catch (Exception e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		} 
    
		// With a null connection the collected principals are written without being checked
		// against the domain.
		if (connection != null) {
			//Update principal from domain
			PrincipalHashMap principalMap = getRegistry().getPrincipalHashMap();
			Vector<Principal> principalList = principalMap.updateFromDomain(connection);
			if (principalList != null) {
				// Each principal returned by updateFromDomain is logged by its first non-empty
				// identifier, in the order SID, display name, short name. For example, an empty
				// SID with display name "Sales" logs "Sales", and a principal with all three empty
				// is not logged.
				for (Principal principal : principalList) {
					if (principal.getSID() != null && !principal.getSID().isEmpty()){
						logger.warn("Unable to retrieve security principal with security id: \"" + principal.getSID() + "\"");
					} else if (principal.getDisplayName() != null && !principal.getDisplayName().isEmpty()){
						logger.warn("Unable to retrieve security principal with display name: \"" + principal.getDisplayName() + "\"");
					} else if (principal.getShortName() != null && !principal.getShortName().isEmpty()){
						logger.warn("Unable to retrieve security principal with short name: \"" + principal.getShortName() + "\"");
					}
				}
			}

		}
		writePrincipalHalfMapFile(principalHalfMap);
		logger.info("Successfully created Principal Half Map Data File: " + principalHalfMap);
	}

	@Override
	public void processContentElements(IDeploymentModuleIPO module)
			throws MappingException, AbortOperationException {
		// Without an IPO, or without a ContentElements property, nothing is sent to the module.
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
		if (ipo != null) {
			Properties props = ipo.getProperties();
			boolean hasContentElements = props.isPropertyPresent("ContentElements");
			if (hasContentElements) {
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
				int numItems = dol.size();
				for (int i = 0; i < numItems; i++) {
					// Each list entry is cast to ContentTransfer, then wrapped with this
					// operation, the module and the content folder before the module processes it,
					// one element at a time in list order.
					ContentTransfer ct = (ContentTransfer)dol.get(i);
					ContentTransferData contentXfr = new ContentTransferData(this, module, getContentFolderName(), "", ct);
					module.processContentTransfer(contentXfr);
				}
			}
		}
	}
}
