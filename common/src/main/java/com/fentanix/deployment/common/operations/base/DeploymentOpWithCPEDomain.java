/*
 * Base for deployment operations that log in to a CPEDomain and get process engine sessions from
 * it. The node constructor parses import options. getEnvironmentConfig uses them to load the
 * environment XML once, and connectToCEServer builds the domain from that config and logs in. The
 * session lookups and the version-string helper all dereference cpedom. So connectToCEServer, or
 * connectToServers, must run first; until then they throw NullPointerException.
 * disconnectFromServers logs the domain out.
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentLogger;

import filenet.vw.api.VWSession;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

public abstract class DeploymentOpWithCPEDomain extends
		DeploymentOp {
	private static BaseLogger log = BaseLogger.getBaseLogger(
			DeploymentOpWithCPEDomain.class,
			SubSystem.FDM);

	/**
	 * Set only by the node constructor; an operation built with the opType-only constructor leaves
	 * it null, and getEnvironmentConfig then fails on options.getEnvironment().
	 */
	protected ImportOptionSet options;
	/**
	 * Created on the first connectToCEServer call and kept, so later calls log in again with the
	 * same domain object and the server, user and URI it was built with.
	 */
	protected CPEDomain cpedom = null;
	/**
	 * Cached after the first successful load so the XML file is read once per operation.
	 */
	protected EnvironmentXmlConfig environmentConfig = null;
	/**
	 * Wraps the static class logger so getLogger can hand out the IDeploymentLogger interface.
	 */
	private Log logger=new Log(log);

	protected DeploymentOpWithCPEDomain(IEnums.InternalOpType opType) {
		super(opType);
	}

	protected DeploymentOpWithCPEDomain(IEnums.InternalOpType opType, Node node)
			throws XPathExpressionException, AbortOperationException {
		super(opType, node);
		// Runs after the base constructor, so getTreeLocation inside parseImportOptions reads
		// whatever the base has set from the same node.
		options = parseImportOptions(node);
	}

	/**
	 * parse the specified node for import options
	 *
	 * @param cmdDoc
	 *            - node of a DeploymentOperation document
	 * @return an ImportOptionSet object with import options filled
	 * @throws XPathExpressionException
	 */
	private ImportOptionSet parseImportOptions(Node cmdDoc)
			throws XPathExpressionException, AbortOperationException {
		ImportOptionSet importOptions = new ImportOptionSet();
		// The absolute path is evaluated against the document that holds cmdDoc, selecting the
		// element under the DeploymentOperation root.
		Node nodeImport = XPathUtil.getNodeUsingXPath(cmdDoc,
				"/DeploymentOperation/*");
		importOptions.loadOptions(nodeImport, getTreeLocation());
		return importOptions;

	}

	
	@Override
	public IDeploymentLogger getLogger() {
		return logger;
	}


	/**
	 * log out of the CE domain if connected
	 */
	protected void disconnectFromServers() {
		// Makes the call a no-op when no connection was ever made.
		if (this.cpedom != null) {
			this.cpedom.logout();
		}
	}


	protected void connectToCEServer() throws AbortOperationException { 
		 
		EnvironmentXmlConfig envConfig = getEnvironmentConfig();
		String appServer = envConfig.getApplicationServer();
		
		String uri = envConfig.getURL();
		String username = envConfig.getUsername();
		String password = getPassword(envConfig);
		
		if (cpedom == null) {
			cpedom = new CPEDomain(appServer, username, password, uri,
					monitor);
		}
		logger.info(
				"Logging in to system: "
						+ uri + " as "
						+ username);

		// A failed login aborts with a message bound to the URI and user name only; the password
		// never goes into the message or the log line above.
		if (!cpedom.login()) {
			String msg = NLS.bind(Messages.ExportDataProcessor_73, uri, username);
			throw new AbortOperationException(msg);
		}
		
		logger.debug("Successfully logged in");
		checkCancelButton();
	}

	
	protected void connectToServers(String cpName) throws AbortOperationException { 
		connectToCEServer();
		// Order matters: the CE login creates cpedom, which the PE lookup then uses.
		connectToPEServer(cpName);
		checkCancelButton();
	}


	public String getConnectionPointNameFromVWVersionString(String version) {
		return this.cpedom.getConnectionPointNameFromVWVersionString( version );
	}


	/**
	 * connect to PE server
	 * 
	 * @throws AbortOperationException
	 */
	protected VWSession connectToPEServer(String cpName)
			throws AbortOperationException {
		return this.cpedom.getVWSessionForConnectionPointName(cpName);
	}

	
	/**
	 * get the PE session for the given connection point
	 * 
	 * @throws AbortOperationException
	 */
	public VWSession getVWSession(String connectionPoint) throws AbortOperationException {
		return this.cpedom.getVWSessionForConnectionPointName(connectionPoint);
	}

	public EnvironmentXmlConfig getEnvironmentConfig() throws AbortOperationException {
		if (environmentConfig == null) {
			// Example: tree location "/deploy" and environment "Test" give
			// "/deploy/Environments/Test/EnvironmentConfig.xml" with "/" as the separator.
			String environmentConfigFilename = deploymentTreeLocation + File.separator + "Environments" + File.separator + options.getEnvironment() + File.separator + "EnvironmentConfig.xml";
			
			environmentConfig = new EnvironmentXmlConfig(environmentConfigFilename);
			environmentConfig.load();
		}
		return environmentConfig;
	}

}
