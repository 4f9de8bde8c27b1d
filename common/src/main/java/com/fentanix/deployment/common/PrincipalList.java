/*
 * Fetches principals from a domain for the selected realms and label entries and holds them for
 * callers. The constructor only stores connection details, so populatePrincipalList must run
 * first. It logs in, fetches and logs out, and the two getters then return the result as a vector
 * or as a map keyed on short name.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stores a vector of principal objects, obtained from domain data.
 */

public class PrincipalList
{
    private String appServer = null;
    private String username = null;
    private String password = null;
    private IProgressMonitor monitor = null;
    private String uri = null;
    private Vector<Principal> principals = new Vector<Principal>();
    private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalList.class, SubSystem.FDM);

    /**
     * Constructor.
     * 
     * @param appServer
     * @param username
     * @param password
     * @param uri
     * @param monitor
     */
    public PrincipalList(String appServer, String username, String password, String uri, IProgressMonitor monitor)
    {
	super();
	this.appServer = appServer;
	this.username = username;
	this.password = password;
	this.uri = uri;
	this.monitor = monitor;
    }

    /**
     * Populate the principal list from the selected realms and principal entries
     * 
     * @param selectedRealms
     * @param principalList
     * @throws AbortOperationException
     */
    public void populatePrincipalList(Vector<String> selectedRealms, Vector<LabelEntry> principalList) throws AbortOperationException
    {	
	// Cleared first so a failed login, or a fetch that throws, leaves an empty list instead of
	// earlier results.
	principals.clear();

	ECMDomain ecmdom = new ECMDomain(appServer, username, password, uri, monitor);
	logger.info("Logging in to system: " + uri + " as " + username);
	
	if (ecmdom.login()) {
	    
	    try {
		// The vector returned by the domain replaces the field.
		principals = ecmdom.getPrincipals(selectedRealms, principalList);
	    } finally {
		// Logout sits in finally so the session is closed even when the fetch throws.
		ecmdom.logout();
	    }
	
	    logger.info("Successfully retrieved data for " + principals.size() + " principals.");
	    
	} else {
	    
	    String msg = Messages.PrincipalList_4;
	    throw new AbortOperationException(msg);
	}
    }
    
    /**
     * Returns the field itself; a later populatePrincipalList call clears this same vector before
     * replacing it.
     */
    public Vector<Principal> getPrincipalsInList(){
    	return principals;
    }
    
    public HashMap<String, Principal> getPrincipalsInHashMap(){
    	HashMap<String, Principal> map = new HashMap<String, Principal>();
    	
    	Iterator<Principal> it = principals.iterator();
    	while(it.hasNext()){
    		Principal principal = it.next();
    		
    		// Short names are used as returned, not lower-cased; a later principal with the same
    		// short name replaces an earlier one.
    		String shortName = principal.getShortName();
    		map.put(shortName, principal);
    	}
    	
    	return map;
    }
}
