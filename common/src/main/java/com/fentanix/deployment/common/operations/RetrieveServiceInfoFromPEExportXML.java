/*
 * Builds the service half map from a single export descriptor XML file named in the operation's
 * XML. The node constructor reads the mode and file name, and createDeployOpFile writes XML of the
 * same shape. performOperation runs the base operation, passes the file to ExportDataProcessorXML,
 * then writes the registry's service map as the half map and updates the environment record for
 * the service map type. If an abort occurs before the write, no map is written and the abort is
 * logged and rethrown.
 */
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

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class RetrieveServiceInfoFromPEExportXML extends DeploymentOpCreateHalfMapXML {

	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveServiceInfoFromPEExportXML.class, SubSystem.FDM);
	public static String OPERATION_NAME = RetrieveServiceInfoFromPEExportXML.class.getSimpleName();
	private String exportDescriptorFileName;

	public String getExportDescriptorFileName() {
		return exportDescriptorFileName;
	}

	public RetrieveServiceInfoFromPEExportXML(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.SERVICE, node);
		// These XPaths are absolute, so they are resolved from the document root rather than
		// relative to node as in the deploy data set variant.
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/RetrieveServiceInfoFromPEExportXML/@mode");
		this.mode = valueOf(nodeMode);
		Node nodeExportDescriptorFileName = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/RetrieveServiceInfoFromPEExportXML/PEExportXML/ExportDescriptorFileName");
		this.exportDescriptorFileName = valueOf(nodeExportDescriptorFileName);
	}

	/**
	 * The argument order differs from the deploy data set variant: mode comes before environment.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, String mode, String environment, String exportDescriptorFileName) throws AbortOperationException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));

		// The element nesting here must keep matching the absolute XPaths in the node constructor,
		// or a regenerated file would not be read back.
		sb.append("\t\t<" + OPERATION_NAME + " mode=\"" + XPathUtil.addCleanXMLText(mode) + "\">" + newLine);
		sb.append("\t\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine);
		sb.append("\t\t\t<PEExportXML>" + newLine);
		sb.append("\t\t\t\t<ExportDescriptorFileName>" + XPathUtil.addCleanXMLText(exportDescriptorFileName) + "</ExportDescriptorFileName>" + newLine);
		sb.append("\t\t\t</PEExportXML>" + newLine);
		sb.append("\t\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();

		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);

		logger.info("Processing using configuration file :" + executor.getCommandFile());
		logger.info("------------------------------------------");

		String peConfigFileName = getExportDescriptorFileName();

		logger.info("Service Half Map Data File creation started.  Scanning Workflow System config file...");

		try {
			// An abort raised while processing the file goes to the catch below, so no half map is
			// written.
			ExportDataProcessorXML dataProcessor =
				new ExportDataProcessorXML(executor, monitor, passwords);
			dataProcessor.processSingleImportDataFile(this, peConfigFileName);
			// The map written is the registry's service hash map, tagged with this operation's
			// mode.
			writeHalfMapFile(getRegistry().getServiceHashMap(), getServiceHalfMapFileName(), mode);

			logger.info("Successfully created Service Half Map Data File: " + getServiceHalfMapFileName());
			// update environment info
			EnvironmentXmlConfig environmentConfig = getEnvironmentXMLConfig();
			// The environment record is updated only after the half map was written without error.
			environmentConfig.updateInfo(DeploymentConstants.MapType.SERVICE);
		}
		catch (AbortOperationException e) {
			logger.error(Messages.ExportDataProcessor_ProcessEngine_1);
			throw e;
		}
	}
}
