/*
 * Opens process engine sessions from credentials and a bootstrap CE URI. login creates a new
 * VWSession, sets the URI, logs on to the connection point by name and logs the outcome.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import filenet.vw.api.VWException;
import filenet.vw.api.VWSession;

import org.eclipse.osgi.util.NLS;

public class PEDomain {

	/** Logger */
	private static BaseLogger logger = BaseLogger.getBaseLogger(
			PEDomain.class, SubSystem.FDM);

	private String username = null;
	private String password = null;
	private String uri = null;
	private VWSession vwsession = null;

	/**
	 * Only stores the session; username, password and uri stay null, so login on an object built
	 * this way passes null values.
	 */
	public PEDomain(VWSession vwSession) {
		vwsession = vwSession;
	}
	
	public PEDomain(String username, String password, String uri) {
		this.username = username;
		this.password = password;
		this.uri = uri;
	}

	// Method to login to a PE connection point.
	public VWSession login(ConnectionPoint cpInfo) throws VWException {

		VWSession vwsession = null;

		try {

			// Make sure the FileNet Java API is reachable through the context
			// class loader so that VWSession can initialize.
			Thread.currentThread().getContextClassLoader()
					.loadClass("com.fentanix.api.core.EngineObject");

			vwsession = new VWSession();
			
			vwsession.setBootstrapCEURI(uri);
	
			vwsession.logon(username, password, cpInfo.getName());

			logger.info("Successfully logged on to " + cpInfo.getName() + " as "
					+ username);
		} catch (Throwable t) {
			// Every failure is logged with the server name, but only a VWException is rethrown.
			// Other throwables fall through, and vwsession is returned as it stood, which is null
			// if construction failed.
			logger.warn(NLS.bind(Messages.PEDomain_5,
					cpInfo.getPEServerName()), t);
			if (t instanceof VWException) {
				throw (VWException) t;
			}
		}
		
		return vwsession;
	}
}
