/*
 * Creates a named environment in the deployment tree from the connection details in a
 * CreateEnvironment operation node, and can log in first to check those details. The static writer
 * produces that operation XML. The constructor reads its attributes, Name and Connection, and
 * performOperation then drives getEnvironment, the optional login test and saveEnvironment. When
 * the environment is not yet in the tree, getEnvironment builds a copy under a Temp folder so the
 * connection can be read back as an EnvironmentXmlConfig before the real tree is written. Both
 * copies go through createEnvironment and saveConnection, which store the shared password field.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class CreateEnvironment extends DeploymentOp {
	/**
	 * Only the ordinal of SOURCE is used here, as the slot argument to getPassword.
	 */
	public enum passwordType {
		SOURCE, DESTINATION
	};

	private static BaseLogger logger = BaseLogger.getBaseLogger(
			CreateEnvironment.class, SubSystem.FDM);

	/**
	 * When true, performOperation must log in successfully before the environment is written to
	 * the deployment tree.
	 */
	private boolean test = true;
	/**
	 * Root of the temporary environment copy; getEnvironment sets it on first need and reuses it
	 * on later calls on the same instance.
	 */
	private String envLocation = "";
	/**
	 * Set from the first performOperation argument and replaced by getPassword's result when
	 * testing. saveConnection stores whatever value it holds at that moment, including null.
	 */
	private String password;
	/**
	 * When true, performOperation requires a password argument, and the flag is also handed to
	 * setPasswordSettings.
	 */
	Boolean persistPassword = false;
	private ECMDomain domain;
	String propertiesFile = null;
	String logfilePath = null;
	private static String TESTCONNECTION = "testConnection";
	private static String STOREPASSWORD = "storePassword";

	public static String OPERATION_NAME = CreateEnvironment.class
			.getSimpleName();
	public static String PROP_OBJECTSTORE_SUCCESS = "ObjectStore_Success_";
	public static String PROP_OBJECTSTORE_IGNORE = "ObjectStore_Ignore_";
	public static String PROP_OBJECTSTORE_FAIL = "ObjectStore_Fail_";

	public static String[] validateStatus = { "Pass", "Info", "Warning", "",
	"Error" };

	public static String newLine = System.getProperty("line.separator");
	String deploymentTreePath = "";

	/**
	 * Environment name read by this instance's constructor.
	 */
	private String envName = "";

	/**
	 * Connection element of the operation node; getEnvironment aborts when it is null and no
	 * environment exists yet.
	 */
	Node nodeConnection = null;

	/**
	 * Writes a CreateEnvironment operation file. Element values are XML-escaped, and the Port
	 * element is left out when the port is null or empty.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename,
			String deploymentTreeLocation, String envName, String test,
			String storePassword, String use, String type,
			String appServer,String server, String port,
			String path, String url, String userName)
			throws AbortOperationException {
		StringBuffer sb = new StringBuffer();
		sb.append(getOperationXmlHeader(deploymentTreeLocation));

		// The testConnection and storePassword values go in as raw attribute text. The constructor
		// reads them back with Boolean.valueOf, so anything other than "true" in any case becomes
		// false.
		sb.append("\t<" + OPERATION_NAME + " " + TESTCONNECTION + "=\"" + test
				+ "\" " + STOREPASSWORD + "=\"" + storePassword + "\">"
				+ newLine);
		sb.append("\t\t<Name>" + XPathUtil.addCleanXMLText(envName) + "</Name>"
				+ newLine);
		sb.append("\t\t<Connection>" + newLine);
		sb.append("\t\t\t<Type>" + XPathUtil.addCleanXMLText(type)
				+ "</Type>" + newLine);
		sb.append("\t\t\t<ApplicationServer>"+XPathUtil.addCleanXMLText(appServer)+"</ApplicationServer>"
				+ newLine);
		sb.append("\t\t\t<Server>" + XPathUtil.addCleanXMLText(server)
				+ "</Server>" + newLine);
		if (port != null && !port.isEmpty()) {
		sb.append("\t\t\t<Port>" + XPathUtil.addCleanXMLText(port) + "</Port>" + newLine);
		}
		sb.append("\t\t\t<Path>" + XPathUtil.addCleanXMLText(path) + "</Path>" + newLine);
		sb.append("\t\t\t<UserName>" + XPathUtil.addCleanXMLText(userName) + "</UserName>" + newLine);

		sb.append("\t\t</Connection>" + newLine);
		sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(getOperationXmlFooter());

		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	public CreateEnvironment(Node nodeCreateEnvironment)
			throws XPathExpressionException {
		super(IEnums.InternalOpType.CREATE_ENVIRONMENT, nodeCreateEnvironment);
		// Every environment path built in this class starts from this tree location.
		deploymentTreePath = getTreeLocation();
		// These XPaths are relative to the given node. When an attribute yields an empty string the
		// field keeps its default: testConnection true, storePassword false.
		Node nodeTest = XPathUtil.getNodeUsingXPath(nodeCreateEnvironment,
				"@" + TESTCONNECTION);
		String strTest = valueOf(nodeTest);
		if (strTest.length() > 0) {
			test = Boolean.valueOf(strTest);
		}

		Node nodeStorePassword = XPathUtil.getNodeUsingXPath(nodeCreateEnvironment,
				"@" + STOREPASSWORD);
		String strPersist = valueOf(nodeStorePassword);
		if (strPersist.length() > 0) {
			persistPassword = Boolean.valueOf(strPersist);
		}

		Node nodeEnv = XPathUtil.getNodeUsingXPath(nodeCreateEnvironment,
				"Name");
		envName = valueOf(nodeEnv);

		nodeConnection = XPathUtil.getNodeUsingXPath(nodeCreateEnvironment,
				"Connection");

	}

	@Override
	public void performOperation(Executor executor, Shell shell,
			Display display, IProgressMonitor monitor, String... args)
			throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, args);
		logfilePath = executor.getLogFileName();

		// Persisting a password needs a password, so this combination aborts before any folder or
		// file is created.
		if (persistPassword == true && (args == null || args.length == 0)) {
			String msg = NLS.bind(Messages.ExportDataProcessor_49, "");
			throw new AbortOperationException(msg);
		}

		// Only args[0] is used; any further arguments are ignored.
		password = (args == null || args.length == 0) ? null : args[0];

		// getEnvironment returns null exactly when a config for envName already loads from the
		// deployment tree, which aborts here. Otherwise it returns a config loaded from the temp
		// copy.
		EnvironmentXmlConfig envConfig = getEnvironment(envName, nodeConnection);

		if (envConfig == null) {
			throw new AbortOperationException("Environment exists.  Operation Aborts");
		}
		if (test == true) {
			String url = envConfig.getURL();
			String userName = envConfig.getUsername();
			// Replaces the argument password with the one getPassword gives for this config; this
			// value, not args[0], is what saveConnection later stores.
			password = getPassword(envConfig,
					passwordType.SOURCE.ordinal());
			String appServer = envConfig.getApplicationServer();
			domain = new ECMDomain(appServer,userName, password,
					url, monitor);
			Vector<String> props = new Vector<String>();
			props.add("@osSchemaRevision");
			domain.setDomainProps(props);
			if (domain.login() == false) {
				// The status message is bound without the URL and user name, while the exception
				// message includes them. Nothing is written to the real tree on this path.
				domain = null;
				String msg = NLS.bind(Messages.ExportDataProcessor_73,
						new String[] { url, userName });
				getStatus().setOpMessage(
						NLS.bind(Messages.ExportDataProcessor_73,
								new String[0]));
				getStatus().setOpStatus(IEnums.OpStatus.FAILED);
				throw new AbortOperationException(msg);
			} else {
				logger.info("Successfully logged in to " + envName);
				// The real tree is written only after a successful login, so a failed test leaves
				// just the temp copy behind.
				saveEnvironment(envName, nodeConnection);
				updateProgressStatus(Messages.ReassignOSAuthenticate_Destination_Progress);
			}
		} else {
			saveEnvironment(envName, nodeConnection);
		}
		// Each run handles exactly one environment, so the count is set rather than incremented.
		getStatus().setSuccessCount(1);
	}

	/**
	 * Writes the environment into the deployment tree. If a config already loads there, its
	 * connection is rewritten only when the URL or user name is blank, so a complete existing
	 * connection is kept. If loading aborts, the whole environment folder is created and the
	 * connection is saved.
	 */
	private void saveEnvironment(String envName, Node nodeConnection)
			throws AbortOperationException {
		EnvironmentXmlConfig envConfig;
		try {
			envConfig = getEnvironmentConfig(deploymentTreePath, envName);
			if (envConfig.getURL().length() == 0
					|| envConfig.getUsername().length() == 0)
				saveConnection(deploymentTreePath, envName, nodeConnection);
		} catch (AbortOperationException e1) {
			createEnvironment(deploymentTreePath, envName, nodeConnection);
		}
	}

	/**
	 * Returns null when a config for envName loads from the deployment tree. Otherwise it needs
	 * the Connection node, creates the environment in the folder Util.getDateBasedTempFoldername
	 * gives for deploymentTreePath/Temp, and returns the config loaded back from there.
	 */
	private EnvironmentXmlConfig getEnvironment(String envName, Node nodeConnection)
			throws AbortOperationException {
		EnvironmentXmlConfig envConfig = null;
		try {
			envConfig = getEnvironmentConfig(deploymentTreePath, envName);
			return null;
		} catch (AbortOperationException e1) {
			if (nodeConnection == null) {
				throw new AbortOperationException("No Connection informatioin");
			} else {// create a temp environment

				if (envLocation.length() == 0) {
					String tempFolderPath = deploymentTreePath
							+ File.separator + "Temp";
					envLocation = Util.getDateBasedTempFoldername(tempFolderPath);
				}
				createEnvironment(envLocation, envName, nodeConnection);
				envConfig = getEnvironmentConfig(envLocation, envName);
			}
		}
		return envConfig;
	}

	/**
	 * Lays out location/Environments/envName with an Assets subfolder, copies in five template XML
	 * files and writes the connection. mkdirs also creates missing parent folders, and an existing
	 * Assets folder is accepted.
	 */
	private void createEnvironment(String location, String envName,
			Node nodeConnection) throws AbortOperationException {

		File assetFolder;

		String environmentPath = location + File.separator + "Environments"
				+ File.separator + envName;
		assetFolder = new File(environmentPath + File.separator + "Assets");
		if (!assetFolder.exists() && !assetFolder.mkdirs()) {
			String msg = NLS.bind(Messages.ExpandDeployPackage_11,
					environmentPath);
			throw new AbortOperationException(msg);
		}

		extractEnvironmentResourceFile(environmentPath, "EnvironmentConfig.xml");
		extractEnvironmentResourceFile(environmentPath,
				"HalfMap_ConnectionPoint.xml");
		extractEnvironmentResourceFile(environmentPath,
				"HalfMap_ObjectStore.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Principal.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Service.xml");

		saveConnection(location, envName, nodeConnection);

	}

	/**
	 * Existing files are left untouched, so running again on a populated folder keeps any template
	 * already there.
	 */
	private void extractEnvironmentResourceFile(String environmentPath,
			String resourceName) throws AbortOperationException {
		String filePath = environmentPath + File.separator + resourceName;
		File file = new File(filePath);
		if (!file.exists()) {
			Util.extractResourceFile2(this, resourceName, filePath);
		}
	}

	/**
	 * Loads the config at location for envName, fills it from the Connection node and saves it
	 * with the password settings. Target, use and connection point are fixed values, not read from
	 * the node.
	 */
	private void saveConnection(String location, String envName,
			Node nodeConnection) throws AbortOperationException {
		EnvironmentXmlConfig environmentConfigObj = new EnvironmentXmlConfig(
				location, envName);
		environmentConfigObj.load();
		String target = "P8";
		String use = "yes";
		String strType = "";
		String strAppServer="";
		String strServer = "";
		String strPort = "";
		String strPath = "";
		String strUrl = "";
		String strUserName = "";
		String connectionPoint = "";

		try {
			strType = XPathUtil.getNodeUsingXPath(nodeConnection, "Type")
					.getTextContent();
			// Type, ApplicationServer, Server, Path and UserName must exist. If one is missing the
			// lookup fails, the catch below aborts the operation, and none of the setters run.
			strAppServer= XPathUtil.getNodeUsingXPath(nodeConnection, "ApplicationServer").getTextContent();
			strServer = XPathUtil.getNodeUsingXPath(nodeConnection, "Server")
					.getTextContent();
			// Port is optional in the operation file
			Node nodePort = XPathUtil.getNodeUsingXPath(nodeConnection, "Port");
			strPort = nodePort != null ? nodePort.getTextContent() : "";
			strPath = XPathUtil.getNodeUsingXPath(nodeConnection, "Path")
					.getTextContent();

			strUrl=strType+"://"+strServer+(strPort.isEmpty()?"":(":"+strPort))+"/"+strPath;

			strUserName = XPathUtil.getNodeUsingXPath(nodeConnection, "UserName")
					.getTextContent();
			
			environmentConfigObj.setTarget(target);
			environmentConfigObj.setUse(use);
			environmentConfigObj.setType(strType);
			environmentConfigObj.setApplicationServer(strAppServer);
			environmentConfigObj.setServer(strServer);
			environmentConfigObj.setPort(strPort);
			environmentConfigObj.setPath(strPath);
			environmentConfigObj.setURL(strUrl);
			environmentConfigObj.setUsername(strUserName);
			environmentConfigObj.setPEConnectionPoint(connectionPoint);

		} catch (Exception e) {
			// Errors here are logged and abort the operation, so an incomplete config is not saved.
			logger.info("saveConnection exception " + e.toString());
			throw new AbortOperationException("saveConnection exception " + e.toString());
		}

		// cypto properties
		environmentConfigObj.setPasswordSettings(password,
				"AES256", persistPassword);
		environmentConfigObj.save();
		return;

	}

}
