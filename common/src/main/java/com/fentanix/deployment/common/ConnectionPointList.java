package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stores the PE connection points of a domain, obtained from domain data.
 */
public class ConnectionPointList
{
	private String appServer = null;
	private String username = null;
	private String password = null;
	private String uri = null;
	private IProgressMonitor monitor = null;
	private Vector<ConnectionPoint> connectionPoints = new Vector<ConnectionPoint>();
	private static BaseLogger logger = BaseLogger.getBaseLogger(ConnectionPointList.class, SubSystem.FDM);

	public ConnectionPointList(String environmentPath, String appServer, String username, String password, String uri, IProgressMonitor monitor)
	{
		this.appServer = appServer;
		this.username = username;
		this.password = password;
		this.uri = uri;
		this.monitor = monitor;
	}

	/**
	 * Logs in, replaces the list with the domain's connection points and logs out again, also
	 * after a failure. A failed login becomes an AbortOperationException.
	 */
	public void populateConnectionPointList() throws AbortOperationException
	{
		ECMDomain ecmdom = new ECMDomain(appServer, username, password, uri, monitor);
		logger.info("Logging in to system: " + uri + " as " + username);

		try
		{
			if (!ecmdom.login())
			{
				throw new AbortOperationException(Messages.ObjectStoreList_6);
			}
			ecmdom.getConnectionPoints(connectionPoints);
			logger.info("Successfully retrieved data for " + connectionPoints.size() + " connection points.");
		}
		finally
		{
			ecmdom.logout();
		}
	}

	/**
	 * The points are handed to registerConnectionPoint in list order, keyed on their name.
	 */
	public ConnectionPointHashMap getConnectionPointMapBasedOnDisplayName()
	{
		ConnectionPointHashMap cpMap = new ConnectionPointHashMap();

		Iterator<ConnectionPoint> it = connectionPoints.iterator();
		while (it.hasNext())
		{
			cpMap.registerConnectionPoint(it.next());
		}
		return cpMap;
	}
}
