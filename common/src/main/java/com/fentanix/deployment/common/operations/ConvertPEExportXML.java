package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpConvertXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implements a Deployment Operation to convert DeployDataSetPE.xml file
 * 
 */
public class ConvertPEExportXML extends DeploymentOpConvertXML
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(ConvertPEExportXML.class,
			SubSystem.FDM);
	private Document doc = null;

	/**
	 * Used as the written element name; it must stay "ConvertPEExportXML" to match the absolute
	 * XPaths in the constructor.
	 */
	public static String OPERATION_NAME = ConvertPEExportXML.class.getSimpleName();
	private String exportDescriptorFileName;

	public String getExportDescriptorFileName()
	{
		return exportDescriptorFileName;
	}

	/**
	 * Constructor
	 * 
	 * @param node
	 * @throws XPathExpressionException
	 */
	public ConvertPEExportXML(Node node) throws XPathExpressionException
	{
		super(IEnums.InternalOpType.CONVERT_DATA, node);

		Node nodePair = XPathUtil.getNodeUsingXPath(node, "Pair");
		// Pair is looked up relative to node.
		this.pairName = valueOf(nodePair);

		// These paths are absolute, so they are evaluated from the document root and need a
		// DeploymentOperation root containing a ConvertPEExportXML element.
		Node nodeExportDescriptorFileName = XPathUtil.getNodeUsingXPath(node,
				"/DeploymentOperation/ConvertPEExportXML/PEExportXML/ExportDescriptorFileName");

		Node nodeDestinationDirectory = XPathUtil.getNodeUsingXPath(node,
				"/DeploymentOperation/ConvertPEExportXML/PEConvertDestination/DestinationDirectory");

		this.exportDescriptorFileName = valueOf(nodeExportDescriptorFileName);
		this.destinationDirectory = valueOf(nodeDestinationDirectory);

	}

	/**
	 * Creates the deployment operation XML file for the command line mode.
	 * 
	 * @param deploymentOperationFilename The output deployment operation XML file name.
	 * @param deploymentTreeLocation The source folder name of the deployment tree. Needed for
	 *            backward traversing created folders.
	 * @param pairName The pair configuration name (must only contain the file name and not the
	 *            parent folder name).
	 * @param exportDescriptorFileName The name of the export Descriptor file.
	 * @param destinationFile The name of the destination DeployDataSetPE directory.
	 * @param deleteDestinationFilesOnError If 'true' then the destination directory will be deleted
	 *            if any errors are encountered.
	 * @throws AbortOperationException On fatal errors.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename,
			String deploymentTreeLocation, String pairName, String exportDescriptorFileName,
			String destinationFile, boolean deleteDestinationFilesOnError)
			throws AbortOperationException
	{
		final String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		// The element names written below must match the constructor's absolute paths. This
		// class's constructor does not read deleteDestinationFilesOnError.
		sb.append("\t\t<"
				+ OPERATION_NAME
				+ " deleteDestinationFilesOnError=\""
				+ (deleteDestinationFilesOnError ? "true" : "false") + "\"" + ">"
				+ newLine);
		sb.append("\t\t" + "<Pair>" + XPathUtil.addCleanXMLText(pairName) + "</Pair>" + newLine);
		sb.append("\t\t\t" + "<PEExportXML>" + newLine);
		sb.append("\t\t\t\t" + "<ExportDescriptorFileName>"
				+ XPathUtil.addCleanXMLText(exportDescriptorFileName) + "</ExportDescriptorFileName>"
				+ newLine);
		sb.append("\t\t\t" + "</PEExportXML>" + newLine);
		sb.append("\t\t\t" + "<PEConvertDestination>"
				+ newLine);
		sb.append("\t\t\t\t" + "<DestinationDirectory>"
				+ XPathUtil.addCleanXMLText(destinationFile)
				+ "</DestinationDirectory>" + newLine);
		sb.append("\t\t\t" + "</PEConvertDestination>"
				+ newLine);
		sb.append("\t\t" + "</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display,
			IProgressMonitor monitor, String... passwords) throws AbortOperationException
	{
		super.performOperation(executor, shell, display, monitor, passwords);
		// The conversion runs only after the base operation returns without throwing.
		processPEConfigFile();
	}

	/**
	 * Converts the Workflow System config file named by the export descriptor.
	 * @throws AbortOperationException On fatal errors.
	 */
	private void processPEConfigFile() throws AbortOperationException
	{

		logger.info("Processing using configuration file :" + executor.getCommandFile());
		logger.info("------------------------------------------");
		try
		{
			logger.info("Converting the Workflow System config file...");
			// The descriptor name is passed exactly as stored, not joined to any directory.
			String peConfigFileName = getExportDescriptorFileName();
			ExportDataProcessorXML edp = new ExportDataProcessorXML(executor, monitor);
			edp.processSingleImportDataFile(this, peConfigFileName);
		}
		catch (AbortOperationException e)
		{
			Throwable ex = e.getCause();
			while (ex != null)
			{
				if (ex instanceof SAXException)
				{
					ex = ((SAXException) ex).getException();
				}
				else
				{
					ex = ex.getCause();
				}
			}
			// Only AbortOperationException is logged and rethrown unchanged; other exceptions
			// propagate without this log line.
			logger.error("Exception!");
			throw e;
		}
	}

	/**
	 * This returns null until setTargetXMLDocument is called.
	 */
	public Document getXMLDocument()
	{
		return this.doc;
	}

	public void setTargetXMLDocument(Document doc)
	{
		this.doc = doc;
	}

}
