package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ConnectionPointHashMap;
import com.fentanix.deployment.common.ConnectionPointList;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMap;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * Work Object that will retrieve the Connection Point Info From a Domain
 *
 */
public class RetrieveConnectionPointInfoFromDomain extends DeploymentOpCreateHalfMapIPO {
	/**
	 * the name of the Work Object that this class will process
	 */
	public static String OPERATION_NAME = RetrieveConnectionPointInfoFromDomain.class.getSimpleName();
	
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveConnectionPointInfoFromDomain.class, SubSystem.FDM); //$NON-NLS-1$
	
	public RetrieveConnectionPointInfoFromDomain(Node node) throws XPathExpressionException {
		super(DeploymentConstants.MapType.CONNECTION_POINT, node);
 		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
 		mode = valueOf(nodeMode);
		logger.info("environment: " + getEnvironment() + "\n");
	}
	
	/**
	 * For subclasses; mode is not read on this path.
	 */
	protected RetrieveConnectionPointInfoFromDomain() {
		super(DeploymentConstants.MapType.CONNECTION_POINT);
	}
	
	/**
	 * Creates a file for this operation.
	 * @param deploymentOperationFilename the full path and filename of the deployment operation file to create
	 * @param deploymentTreeLocation the root of the deployment tree
	 * @param mode the mode of the operation
	 * @param environment the environment of the domain to be accessed
	 */
	public static void createDeployOpFile(
	    String deploymentOperationFilename,
	    String deploymentTreeLocation,
	    String mode,
	    String environment
	    ) throws AbortOperationException
    {
	    // Unlike the data set variant, only Environment is written, since the domain is reached
	    // through that environment's config.
	    String newLine = System.getProperty("line.separator");
	    StringBuffer sb = new StringBuffer();
	    
	    // create the header of the operation
	    sb.append(getOperationXmlHeader(deploymentTreeLocation));
	    
	    // create the details of the operation 
	    sb.append("\t<" + OPERATION_NAME + " mode=\"")
	    .append(XPathUtil.addCleanXMLText(mode)).append("\">")
	    .append(newLine);

	    sb.append("\t\t<Environment>")
		.append(XPathUtil.addCleanXMLText(environment))
		.append("</Environment>")
	    .append(newLine);
	    // create the footer of the operation details
	    sb.append("\t</" + OPERATION_NAME + ">")
	    .append(newLine);
	    
	    // create the footer of the operation
	    sb.append(getOperationXmlFooter());
	    String xmlContent = sb.toString();
	    writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
    }

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);
		logger.info("In performOperation\nenvironment: " + getEnvironment());
		buildConnectionPointHalfMap();
	}
	
	/**
	 * For tree "/dt" and environment "Dev" this reads
	 * "/dt/Environments/Dev/EnvironmentConfig.xml".
	 */
	public EnvironmentXmlConfig getEnvironmentConfig() throws AbortOperationException {
		String environmentConfigFilename = deploymentTreeLocation + File.separator + "Environments" + File.separator
				+  getEnvironment() + File.separator + "EnvironmentConfig.xml";
		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(environmentConfigFilename);
		environmentConfig.load();
		return environmentConfig;
	}
	
	/**
	 * Lists connection points from the domain using the server, URL and credentials in the
	 * environment config. It then writes HalfMap_ConnectionPoint.xml into the environment folder,
	 * and updateInfo runs only after listing and writing succeed.
	 */
	protected void buildConnectionPointHalfMap() throws AbortOperationException {
		EnvironmentXmlConfig environmentConfig = getEnvironmentConfig(deploymentTreeLocation, getEnvironment());
		String appServer = environmentConfig.getApplicationServer();
		String url = environmentConfig.getURL();
		String username = environmentConfig.getUsername();
		String password = getPassword(environmentConfig);
		
		String environmentPath = deploymentTreeLocation + File.separator + "Environments" + File.separator + getEnvironment();
		ConnectionPointList cpList = new ConnectionPointList(environmentPath, appServer, username, password, url, null);
		String connectionPointHalfMapFileName = environmentPath + File.separator + "HalfMap_ConnectionPoint.xml";
		try {
			cpList.populateConnectionPointList();
		} catch (AbortOperationException e) {
			// The listing error is rethrown with the ExportDataProcessor_25 text in front and the
			// original as cause.
			String message = Messages.ExportDataProcessor_25;
			message = message + e.getMessage();
			throw new AbortOperationException(message, e);
		}
		
		// write our hashmap to the connection point half map file
		ConnectionPointHashMap connectionPointMap = cpList.getConnectionPointMapBasedOnDisplayName();
		writeHalfMapFile(connectionPointMap, connectionPointHalfMapFileName);
		environmentConfig.updateInfo(DeploymentConstants.MapType.CONNECTION_POINT);
	}
	
	/**
	 * Writes with this operation's mode.
	 */
	protected void writeHalfMapFile(ConnectionPointHashMap connectionPointMap, String cpFileName)throws AbortOperationException {
		String mode = getMode();
		DeploymentOpCreateHalfMap.writeHalfMapFile(mode, connectionPointMap, cpFileName);
	}
}
