/*
 * Logs in to a domain with stored connection details and fetches its realm names into a vector.
 * populateRealmList must be called before getRealms returns anything but an empty list. A failed
 * login aborts the operation with an AbortOperationException.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.Vector;

/**
 * Stores a vector of realm names obtained from the domain.
 */

public class RealmList
{
    private String appServer = null;
    private String username = null;
    private String password = null;
    private String uri = null;
    private Vector<String> realms = new Vector<String>();
    private static BaseLogger logger = BaseLogger.getBaseLogger(RealmList.class, SubSystem.FDM);

    /**
     * Constructor.
     * 
     * @param appServer
     * @param username
     * @param password
     * @param uri
     */
    public RealmList(String appServer, String username, String password, String uri)
    {
	super();
	this.appServer = appServer;
	this.username = username;
	this.password = password;
	this.uri = uri;
    }

    /**
     * Populate the realm list from the domain
     * 
     * @throws AbortOperationException
     */
    public void populateRealmList() throws AbortOperationException
    {	
	// Cleared first so a failed login leaves no realms from an earlier call.
	realms.clear();

	// No progress monitor is passed for this login and fetch.
	ECMDomain ecmdom = new ECMDomain(appServer, username, password, uri, null);
	logger.info("Logging in to system: " + uri + " as " + username);
	if (ecmdom.login()) {
	    logger.info("Successfully logged in.");

	    
	    logger.info("Retrieving realm names.");
	    // The domain's vector replaces the field, so getRealms returns that same object.
	    realms = ecmdom.getRealms();
	    logger.info("Successfully retrieved " + Integer.toString(realms.size()) + " realms.");
	    
	} else {
	    String msg = Messages.RealmList_6;
	    throw new AbortOperationException(msg);
	}
    }

    public Vector<String> getRealms(){
    	return realms;
    }
}
