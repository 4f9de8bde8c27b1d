package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMapXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.MappingException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * Work object creation: Read User configured PE export xml to create connection point half map.
 * 
 */
public class RetrieveConnectionPointInfoFromPEExportXML extends DeploymentOpCreateHalfMapXML {
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveConnectionPointInfoFromPEExportXML.class,
			SubSystem.FDM);
	public static String OPERATION_NAME = RetrieveConnectionPointInfoFromPEExportXML.class.getSimpleName();

	private String peConfigXMLFileName;

	/**
	 * Get user configurable xml file name.
	 */
	public String getPEConfigXMLFileName() {
		return peConfigXMLFileName;
	}

	/**
	 * Shared by createDeployOpFile and the node constructor so the written and read element names
	 * stay the same.
	 */
	private static final String FILENAME_NODENAME = "PEConfigXMLFileName";

	public RetrieveConnectionPointInfoFromPEExportXML(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.CONNECTION_POINT, node);
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
		mode = valueOf(nodeMode);
		Node nodePEConfigXMLFileName = XPathUtil.getNodeUsingXPath(node, FILENAME_NODENAME);
		peConfigXMLFileName = valueOf(nodePEConfigXMLFileName);
	}

	/**
	 * Creates a file for this operation.
	 * 
	 * @param deploymentOperationFilename
	 *            the full path and filename of the deployment operation file to
	 *            create
	 * @param deploymentTreeLocation
	 *            the root of the deployment tree
	 * @param mode
	 *            the mode of the operation
	 * @param environment
	 *            the environment of the domain to be accessed
	 * @param peConfigXMLName
	 *            XML config file used by PE to export all information
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation,
			String mode, String environment, String peConfigXMLName) throws AbortOperationException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		// create the header of the operation
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));

		// create the details of the operation
		sb.append("\t<" + OPERATION_NAME).append(" mode=\"").append(XPathUtil.addCleanXMLText(mode)).append("\">")
				.append(newLine);

		sb.append("\t\t<Environment>").append(XPathUtil.addCleanXMLText(environment)).append("</Environment>")
				.append(newLine);
		// Produces <PEConfigXMLFileName>name</PEConfigXMLFileName>.
		sb.append("\t\t<").append(FILENAME_NODENAME).append(">").append(XPathUtil.addCleanXMLText(peConfigXMLName))
				.append("</").append(FILENAME_NODENAME).append(">").append(newLine);

		// create the footer of the operation details
		sb.append("\t</" + OPERATION_NAME + ">").append(newLine);

		// create the footer of the operation
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor,
			String... passwords) throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);
		logger.info("Processing using configuration file :" + executor.getCommandFile());
		logger.info("------------------------------------------");

		String peConfigFileName = getPEConfigXMLFileName();

		logger.info("Connection Point Half Map Data File creation started.  Scanning Workflow System config file...");
		try {

			// An abort while processing the file goes to the catch below and stops the operation
			// before the half map is written.
			ExportDataProcessorXML dataProcessor = new ExportDataProcessorXML(executor, monitor, passwords);
			dataProcessor.processSingleImportDataFile(this, peConfigFileName);

			// Written before the environment config is updated. If writing fails, the outer catch
			// logs and rethrows, and updateInfo is not reached.
			writeHalfMapFile(mode, getRegistry().getConnectionPointHashMap(), getConnectionPointHalfMapFileName());

			logger.info(
					"Successfully created Connection Point Half Map Data File: " + getConnectionPointHalfMapFileName());

			EnvironmentXmlConfig environmentConfig = getEnvironmentXMLConfig();
			environmentConfig.updateInfo(DeploymentConstants.MapType.CONNECTION_POINT);

		} catch (AbortOperationException e) {
			// The same exception is rethrown unchanged after logging.
			logger.error(Messages.ExportDataProcessor_ProcessEngine_1);
			throw e;
		}
	}

	/**
	 * Empty override, so no content is transferred for this source.
	 */
	public void processContentElements(IDeploymentModuleIPO module) throws MappingException, AbortOperationException {
		// no op for PE
	}

}
