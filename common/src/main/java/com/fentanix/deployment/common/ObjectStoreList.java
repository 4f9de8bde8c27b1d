/*
 * Gathers the object stores of one system by logging in through ECMDomain with the connection
 * details given at construction and letting it fill the internal vector. populateObjectStoreList
 * has to run before getObjectStoreMapBasedOnDisplayName can return more than the stores added
 * through addObjectStore.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.Iterator;
import java.util.Vector;

public class ObjectStoreList
{
	private String appServer = null;
	private String username = null;
	private String password = null;

	private String osdFilename = null;
	private String uri = null;

	/**
	 * Appended to by addObjectStore and filled by getObjectStoreInfo during
	 * populateObjectStoreList; nothing here clears it.
	 */
	private Vector<ObjectStoreInfo> objectStores = new Vector<ObjectStoreInfo>();

	private static BaseLogger logger = BaseLogger.getBaseLogger(ObjectStoreList.class, SubSystem.FDM);

	public ObjectStoreList(String environmentPath, String appServer, String username, String password, String uri, String osdFilename)
	{
		this.appServer = appServer;
		this.username = username;
		this.password = password;

		this.uri = uri;
		this.osdFilename = osdFilename;
	}

	public void addObjectStore(ObjectStoreInfo obj) { objectStores.add(obj); }

	public void populateObjectStoreList(boolean includeStoragePolicies, boolean includeStorageAreas, Status status)
			throws AbortOperationException
	{
		ECMDomain ecmdom = new ECMDomain(appServer, username, password, uri, null);

		logger.info("Logging in to system: " + uri + " as " + username);

		// The finally block logs out after a failed login too, and after any exception from
		// getObjectStoreInfo, before the exception reaches the caller.
		try
		{
			if (ecmdom.login() == false)
			{
				String msg = Messages.ObjectStoreList_6;
				throw new AbortOperationException(msg);
			}
			else
			{
				logger.info("Successfully logged in.");
			}

			logger.info("Retrieving object store names and ids.");
			ecmdom.getObjectStoreInfo(objectStores, includeStoragePolicies, includeStorageAreas, status);

			// status is the caller's object and is not reset here, so warnings recorded before
			// this call also switch the message to warn level.
			if (status.getWarningCount() == 0)
				logger.info("Successfully retrieved data for " + objectStores.size() + " object stores.");
			else
				logger.warn("Successfully retrieved data for " + objectStores.size() + " object stores, with warnings.");
		}
		finally
		{
			ecmdom.logout();
		}
	}

	/**
	 * Feeds every collected store, in list order, to ObjectStoreHashMap.registerObjectStore and
	 * returns the new map.
	 */
	public ObjectStoreHashMap getObjectStoreMapBasedOnDisplayName()
	{
		ObjectStoreHashMap osMap = new ObjectStoreHashMap();

		Iterator<ObjectStoreInfo> it1 = objectStores.iterator();
		while (it1.hasNext())
		{
			ObjectStoreInfo os = it1.next();
			osMap.registerObjectStore(os);
		}
		return osMap;
	}
}
