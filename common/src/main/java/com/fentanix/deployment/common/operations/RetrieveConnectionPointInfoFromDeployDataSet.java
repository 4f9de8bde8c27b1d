/*
 * Builds a connection-point half map from an exported deployment data set folder. Either
 * constructor sets the folder and mode. performOperation sends the folder's deployDataSet1.xml
 * catalog, when present, to the IPO processor and each deployDataSetPE xml file to the XML
 * processor, passing this operation to both, then writes the half map file. performOperation2 runs
 * the same scan, can refresh the registry's connection point map against a live Connection, and
 * writes to the map file named in the options. createDeployOpFile writes operation XML with the
 * mode attribute and DeployDataSet element that the Node constructor reads.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.ConnectionPointHashMap;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.Executor;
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

public class RetrieveConnectionPointInfoFromDeployDataSet extends DeploymentOpCreateHalfMapIPOXML {
	
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveConnectionPointInfoFromDeployDataSet.class, SubSystem.FDM);
	/**
	 * Also used as the element name in createDeployOpFile, so the generated XML element always
	 * matches this class's simple name.
	 */
	public static String OPERATION_NAME = RetrieveConnectionPointInfoFromDeployDataSet.class.getSimpleName();
	
	/**
	 * Set only by the RetrieveOptions constructor, so performOperation2, which reads the map file
	 * name from it, needs an instance built that way.
	 */
	private RetrieveOptions options = null;

	/**
	 * The data set folder, not a single file; it is both the parent of the catalog XML and the
	 * folder scanned for deployDataSetPE files.
	 */
	private String deployDataSet;
	public String getDeployDataSetCatalogFileName() {
		return deployDataSet;
	}
	
	/**
	 * Appends the fixed catalog name to the folder, e.g. a folder of data/set gives data/set plus
	 * the platform separator plus deployDataSet1.xml.
	 */
	public String getDeployDataSetXMLFile() {
		return deployDataSet + File.separator + "deployDataSet1.xml";
	}
	
	public String getContentFolderName() {
		// Derived by Util.useSamePathAsFirstFile from the catalog XML path and the name Content;
		// the value depends only on deployDataSet.
		String contentFolder = Util.useSamePathAsFirstFile(getDeployDataSetXMLFile(), "Content");
		return contentFolder;
	}
	
	public RetrieveConnectionPointInfoFromDeployDataSet(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.CONNECTION_POINT, node);
 		// Reads the mode attribute and the DeployDataSet child, the same names that
 		// createDeployOpFile writes.
 		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
 		mode = valueOf(nodeMode);
 		Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(node, "DeployDataSet");
 		this.deployDataSet = valueOf(nodeDeployDataSet);
	}
	
	public RetrieveConnectionPointInfoFromDeployDataSet(RetrieveOptions options) {
		super(DeploymentConstants.MapType.CONNECTION_POINT);
		this.options = options;
		this.deployDataSet = options.getDeployDataSet();
		this.mode = options.getMode();
	}
	
	/**
	 * Creates a file for this operation.
	 * @param deploymentOperationFilename the full path and filename of the deployment operation file to create
	 * @param deploymentTreeLocation the root of the deployment tree
	 * @param mode the mode of the operation
	 * @param environment the environment of the domain to be accessed
	 * @param deployDataSet the folder of the deployment data set
	 */
	public static void createDeployOpFile(
	    String deploymentOperationFilename,
	    String deploymentTreeLocation,
	    String mode,
	    String environment,
	    String deployDataSet
	    ) throws AbortOperationException
    {
	    // Uses the platform line separator, so the written file's line endings depend on the
	    // machine that creates it.
	    String newLine = System.getProperty("line.separator");
	    StringBuffer sb = new StringBuffer();
	    
	    // create the header of the operation
	    sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
	    
	    // create the details of the operation 
	    sb.append("\t<" + OPERATION_NAME + " mode=\"")
	    .append(XPathUtil.addCleanXMLText(mode)).append("\">")
	    .append(newLine);

	    // Every user value goes through XPathUtil.addCleanXMLText before being placed inside an
	    // element or attribute.
	    sb.append("\t\t<Environment>")
		.append(XPathUtil.addCleanXMLText(environment))
		.append("</Environment>")
	    .append(newLine);
	    
	  
	    sb.append("\t\t<DeployDataSet>")
	    	.append(XPathUtil.addCleanXMLText(deployDataSet))
	    	.append("</DeployDataSet>")
	    	.append(newLine);


	    
	    // create the footer of the operation details
	    sb.append("\t</" + OPERATION_NAME + ">")
	    .append(newLine);
	    
	    // create the footer of the operation
	    sb.append(DeploymentOp.getOperationXmlFooter());
	    String xmlContent = sb.toString();
	    // The whole document is built in memory first and written in one call at the end.
	    writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
    }

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		// The superclass call runs before any scanning.
		super.performOperation(executor, shell, display, monitor, passwords);
		String connectionPointHalfMap = getConnectionPointHalfMapFileName();
		
		String deployDataSetXMLFileName = getDeployDataSetXMLFile();

		logger.info("Connection Point Half Map Data File creation started.  Scanning export data...");
		try {
			// A missing catalog is not an error; only the deployDataSetPE files are then scanned,
			// and if neither exists the half map is still written.
			if(Util.fileExists(deployDataSetXMLFileName))
			{
				ExportDataProcessorIPO dataProcessorIPO = new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessorIPO.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}
			
			// process single data xml files.
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE",
					"xml");
			// The XML processor is created only when at least one deployDataSetPE file exists.
			// Each file is passed by its full path.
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
		
		// write our hashmap to the connection point half map file
		writeConnectionPointHalfMapFile(connectionPointHalfMap);
		logger.info("Successfully created Connection Point Half Map Data File: " + connectionPointHalfMap);
		// Records the connection point map type in the environment config; performOperation2 has
		// no such step.
		getEnvironmentXMLConfig().updateInfo(DeploymentConstants.MapType.CONNECTION_POINT);
	}
	
	public void performOperation2(Executor executor, Connection connection) throws AbortOperationException {
		super.performOperation(executor);
		// The output path comes from the options here, unlike performOperation, which uses
		// getConnectionPointHalfMapFileName.
		String connectionPointHalfMap = options.getMapFile();
		
		String deployDataSetXMLFileName = getDeployDataSetXMLFile();

		logger.info("Connection Point Half Map Data File creation started.  Scanning export data...");
		try {
			if(Util.fileExists(deployDataSetXMLFileName))
			{
				ExportDataProcessorIPO dataProcessorIPO = new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessorIPO.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}
			
			// process single data xml files.
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE",
					"xml");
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
		
		// With a null connection the map is written exactly as the scans left it.
		if(connection != null) {
			ConnectionPointHashMap connectionPointMap = getRegistry().getConnectionPointHashMap();
			// updateFromDomain returns the points it could not resolve, or null, which is treated
			// as none to report.
			Vector<ConnectionPoint> connectionPointList = connectionPointMap.updateFromDomain(connection); // connection points that could not be retrieved from the domain
			if(connectionPointList != null)
				for(ConnectionPoint connectionPoint : connectionPointList) {
					// The isolated region takes precedence over the name in the warning; a point
					// with both empty or null is skipped without a warning.
					if(connectionPoint.getIsolatedRegion() != null && !connectionPoint.getIsolatedRegion().isEmpty())
						logger.warn("Unable to retrieve connection point with isolated region: " + "\"" + connectionPoint.getIsolatedRegion() + "\"");
					else if(connectionPoint.getName() != null && !connectionPoint.getName().isEmpty())
						logger.warn("Unable to retrieve connection point with name: " + "\"" + connectionPoint.getName() + "\"");
				}		
		}
		// write our hashmap to the connection point half map file
		writeConnectionPointHalfMapFile(connectionPointHalfMap);
		logger.info("Successfully created Connection Point Half Map Data File: " + connectionPointHalfMap);
	}
	
	@Override
	public void processContentElements(IDeploymentModuleIPO module)
	throws MappingException, AbortOperationException {
		
		IndependentlyPersistableObject ipo = getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		// With no IPO, or no ContentElements property, the module receives no content transfers.
		if (ipo != null) {
			Properties props = ipo.getProperties();
			boolean hasContentElements = props
					.isPropertyPresent("ContentElements");
						
			if (hasContentElements) {
				DependentObjectList dol = props
						.getDependentObjectListValue("ContentElements");
				// An empty list gives zero iterations; each entry is cast to ContentTransfer, so
				// the list is expected to hold only those.
				int numItems = dol.size();
				for (int i = 0; i < numItems; i++) {
					ContentTransfer ct = (ContentTransfer) dol.get(i);
					
					// Each transfer is paired with the content folder derived from deployDataSet
					// and an empty string, then handed to the module one at a time in list order.
					ContentTransferData contentXfr = new ContentTransferData(
							this, module, getContentFolderName(), "",
							ct);
					module.processContentTransfer(contentXfr);
				}
			}
		}
	}
}
