/*
 * Builds the service half map from a deploy data set folder. The IPO catalog deployDataSet1.xml,
 * if present, is fed to ExportDataProcessorIPO, and every file that SequentialFilesIterator finds
 * with prefix deployDataSetPE and extension xml is fed to ExportDataProcessorXML; each processor
 * is given this operation. processContentElements overrides the base hook and passes each content
 * element of the current object to the module. The operation is set up from an operation XML node,
 * which createDeployOpFile can generate, or from RetrieveOptions. performOperation serves the node
 * path; performOperation2 uses the options and writes the map to the options' map file.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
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

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class RetrieveServiceInfoFromDeployDataSet extends DeploymentOpCreateHalfMapIPOXML {

	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveServiceInfoFromDeployDataSet.class, SubSystem.FDM);
	/**
	 * Also the element name in the generated operation XML, so renaming the class changes the XML
	 * this operation writes.
	 */
	public static String OPERATION_NAME = RetrieveServiceInfoFromDeployDataSet.class.getSimpleName();
	private String deployDataSet;
	/**
	 * Only the RetrieveOptions constructor sets this; it stays null when the operation is built
	 * from a node.
	 */
	private RetrieveOptions options = null;

	public String getDeployDataSet() {
		return deployDataSet;
	}

	public String getDeployDataSetXMLFile() {
		// For a deployDataSet of /data/set1 on a Unix system this yields
		// /data/set1/deployDataSet1.xml.
		return deployDataSet + File.separator + "deployDataSet1.xml";
	}

	public RetrieveServiceInfoFromDeployDataSet(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.SERVICE, node);
		// Both XPaths are relative to node, so node must be this operation's own element.
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
		this.mode = valueOf(nodeMode);

		Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(node, "DeployDataSet");
		this.deployDataSet = valueOf(nodeDeployDataSet);

	}

	public RetrieveServiceInfoFromDeployDataSet(RetrieveOptions options) {
		super(DeploymentConstants.MapType.SERVICE);
		this.options = options;
		this.deployDataSet = options.getDeployDataSet();
		this.mode = options.getMode();
	}

	public String getContentFolderName() {
		// Asks Util for a Content path based on where the catalog file sits.
		String srcContentFolder = Util.useSamePathAsFirstFile(getDeployDataSetXMLFile(), "Content");
		return srcContentFolder;
	}

	public static void createDeployOpFile(String deploymentOperationFilename,
			String deploymentTreeLocation, String environment,
			String deployDataSet, String mode) throws AbortOperationException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		// The mode attribute and DeployDataSet child written here are what the node constructor
		// reads back; every value is passed through addCleanXMLText first.
		sb.append("\t<" + OPERATION_NAME + " mode=\"" + XPathUtil.addCleanXMLText(mode) + "\">" + newLine);
		sb.append("\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine);
		sb.append("\t\t<DeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSet) + "</DeployDataSet>" + newLine);
		sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();

		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell,
			Display display, IProgressMonitor monitor, String... passwords)
			throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);
		
		String serviceHalfMap = getServiceHalfMapFileName();
		String deployDataSetXMLFileName = getDeployDataSetXMLFile();

		logger.info("Service Half Map Data File creation started.  Scanning export data...");

		try {
			// The IPO catalog is optional; without it only PE files are scanned, and the half map
			// is still written if neither source exists.
			if (Util.fileExists(deployDataSetXMLFileName)) {
				ExportDataProcessorIPO dataProcessorIPO =
					new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessorIPO.processDataSetXMLFile(this, getDeploymentDataIPO(),
					deployDataSetXMLFileName);
			}

			// Also iterate over PE export data if any
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE", "xml");

			// One XML processor is created only when at least one PE file exists, and it is reused
			// for every file.
			if (peExportConfigFilesIterator.hasNext()) {
				ExportDataProcessorXML dataProcessorXML =
					new ExportDataProcessorXML(executor, monitor, passwords);

				while (peExportConfigFilesIterator.hasNext()) {
					File peConfigFile = peExportConfigFilesIterator.next();
					String peConfigFileName = peConfigFile.getAbsolutePath();
					dataProcessorXML.processSingleImportDataFile(this, peConfigFileName);
				}
			}
		}
		catch (Exception e) {
			// Any failure, including an AbortOperationException, is wrapped here, so neither the
			// half map nor the environment info is written.
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

		writeServiceHalfMapFile(serviceHalfMap);

		logger.info("Successfully created Service Half Map Data File: " + serviceHalfMap);
		// The environment record is updated only after the half map file has been written.
		getEnvironmentXMLConfig().updateInfo(DeploymentConstants.MapType.SERVICE);
	}
	
	public void performOperation2(Executor executor)
			throws AbortOperationException {
		super.performOperation(executor);
		
		// The map file name comes from the RetrieveOptions given to the second constructor, not
		// from the inherited half map name.
		String serviceHalfMap = options.getMapFile();
		String deployDataSetCatalogFileName = getDeployDataSetXMLFile();

		logger.info("Service Half Map Data File creation started.  Scanning export data...");

		try {

			// Unlike performOperation, this path does not check that the catalog exists and never
			// scans PE files.
			ExportDataProcessorIPO dataProcessor =
				new ExportDataProcessorIPO(executor, monitor, passwords);
			dataProcessor.processDataSetXMLFile(this, getDeploymentDataIPO(),
				deployDataSetCatalogFileName);
		}
		catch (Exception e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

		writeServiceHalfMapFile(serviceHalfMap);

		logger.info("Successfully created Service Half Map Data File: " + serviceHalfMap);
	}
	

	@Override
	public void processContentElements(IDeploymentModuleIPO module) throws MappingException, AbortOperationException
	{
		// get at the properties
		boolean hasContentElements;
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
		// A null object, or one without a ContentElements property, is skipped with no work done.
		if (ipo != null) {
			Properties props = ipo.getProperties();
			hasContentElements = props.isPropertyPresent("ContentElements");
			if (hasContentElements) {
				// get the ContentElements property
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
				int numItems = dol.size();
				for (int i = 0; i < numItems; i++) {
					// The cast assumes every list entry is a ContentTransfer; any other type
					// throws ClassCastException.
					ContentTransfer ct = (ContentTransfer) dol.get(i);
					// The content folder path is recomputed for each element; the empty string is
					// passed through unchanged.
					ContentTransferData contentXfr = new ContentTransferData(this, module, getContentFolderName(), "", ct);
					module.processContentTransfer(contentXfr);
				}
			}
		}
	}

}
