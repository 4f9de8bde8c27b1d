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
 * Derives a list of principals found in Export.XML data feed files.
 *
 */
public class RetrievePrincipalInfoFromPEExportXML extends
        DeploymentOpCreateHalfMapXML {
	private static BaseLogger logger = BaseLogger.getBaseLogger(
			RetrievePrincipalInfoFromPEExportXML.class, SubSystem.FDM);
	
	public static String OPERATION_NAME = RetrievePrincipalInfoFromPEExportXML.class
			.getSimpleName();

	private String peConfigXMLFileName;

	/**
	 * The constructor reads this element name and createDeployOpFile writes it, so the two stay in
	 * step.
	 */
	private static final String FILENAME_NODENAME = "PEConfigXMLFileName";

    public String getPEConfigXMLFileName() { return peConfigXMLFileName; }

    public RetrievePrincipalInfoFromPEExportXML(Node node)
            throws XPathExpressionException
    {

        super(DeploymentConstants.MapType.PRINCIPAL, node);

        Node cNode = XPathUtil.getNodeUsingXPath(node, "@mode");
        // Any mode other than the overwrite value, including a missing attribute, is passed as is
        // to writeHalfMapFile.
        mode = valueOf(cNode);

        // This is read relative to the operation node, as a direct child element.
        cNode = XPathUtil.getNodeUsingXPath(node, FILENAME_NODENAME);
        peConfigXMLFileName = valueOf(cNode);

    }

	/**
	 * Create an XML document containing the deployment operation steps
	 * 
     * @param deploymentOperationFilename
     *            name of the deploy operation to save
     * @param deploymentTreeLocation
     *            directory where deploymentOperationFilename will reside
	 * @param mode
	 * @param environment
	 * @param peConfigXMLName
	 * @throws AbortOperationException
	 */
    public static void createDeployOpFile(String deploymentOperationFilename,
            String deploymentTreeLocation, String mode, String environment,
            String peConfigXMLName) throws AbortOperationException
    {

		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

		StringBuffer sb = new StringBuffer();
        sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		sb.append("\t<" + OPERATION_NAME).toString();
		sb.append(" mode=\"" + XPathUtil.addCleanXMLText(mode) + "\">")
				.append(newLine);
		// Environment is written to the file, but this class's constructor does not read it back.
		sb.append("\t\t<Environment>"
				+ XPathUtil.addCleanXMLText(environment) + "</Environment>")
				.append(newLine);
		sb.append("\t\t<" + FILENAME_NODENAME + ">"
                + XPathUtil.addCleanXMLText(peConfigXMLName) + "</"
                + FILENAME_NODENAME + ">").append(newLine);
		sb.append("\t</" + OPERATION_NAME + ">").append(newLine);
        sb.append(DeploymentOp.getOperationXmlFooter());

		String xmlContent = sb.toString();

        DeploymentOp.writeDeploymentOperationFile(deploymentOperationFilename,
                xmlContent);
	}

    /**
     *Harvest Principal data from the Export XML feed files as specified in the
     *PE Config XML file.
     */
    @Override
    public void performOperation(Executor executor, Shell shell,
            Display display, IProgressMonitor progressMonitor,
            String... passwords) throws AbortOperationException
    {

        super.performOperation(executor, shell, display, progressMonitor,
                passwords);

        // Lets log this big event
        logger.info("Processing using configuration file :"
                + executor.getCommandFile());
        logger.info("------------------------------------------");

        String peConfigFileName = this.getPEConfigXMLFileName();

        logger.info("Principal Half Map Data File creation started.  Scanning Workflow System config file...");

        try
        {
            // An AbortOperationException from processing goes to the catch below, so no half map
            // is written after a failed read.
            ExportDataProcessorXML dataLoader = new ExportDataProcessorXML(
                    executor, progressMonitor, passwords);

            dataLoader.processSingleImportDataFile(this, peConfigFileName);

            // Save the content to the Principal Deployment Half Map XML
            writeHalfMapFile(mode, this.getRegistry().getPrincipalHashMap(),
                    getPrincipalHalfMapFileName());

            logger.info("Successfully created Principal Half Map Data File: "
                    + getPrincipalHalfMapFileName());

            // And update the principal information in the XML config file
            EnvironmentXmlConfig environmentConfig = getEnvironmentXMLConfig();
            // This line is reached only if the write above did not throw.
            environmentConfig.updateInfo(DeploymentConstants.MapType.PRINCIPAL);
        }
        catch (AbortOperationException re)
        {

            // This outer catch covers the read, the half map write and the config update. The error is
            // logged and the same exception is rethrown.
            logger.error(Messages.ExportDataProcessor_ProcessEngine_1);

            throw re;

        }
    }

    /**
     * Content elements add nothing to the principal half map, so this method leaves them
     * untouched.
     */
    public void processContentElements(IDeploymentModuleIPO iop) throws MappingException,
            AbortOperationException
    {
        //do nothing
    }
}
