package com.fentanix.deployment.common;

import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import filenet.vw.api.VWSession;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * the CPEDomain class extends ECMDomain adding VWSession management and functionality.
 * VWSession objects are kept in a map indexed by connection point name so they can be
 * reused by separate calls.
 *
 */
public class CPEDomain extends ECMDomain {

    /**
     * This stays null when the Connection constructor is given a null VWSession.
     */
    private PEDomain peDomain = null;
    
    /**
     * Holds one session per connection point name, so repeated lookups reuse it instead of logging
     * in again.
     */
    private HashMap<String, VWSession>vwSessionMap = new HashMap<String, VWSession>();
    
    public static final String OIID_TAG = "OIID";  //$NON-NLS-1$
    
    // Logger declaration
    private static BaseLogger logger = BaseLogger.getBaseLogger(CPEDomain.class, SubSystem.FDM);
    
    public CPEDomain(String appServer, String userName, String password, String uri) {
        super(appServer, userName, password, uri);
        this.peDomain = new PEDomain(userName, password, uri);
    }

    public CPEDomain(String appServer, String userName, String password, String uri, IProgressMonitor monitor) {
        super(appServer, userName, password, uri, monitor);
        this.peDomain = new PEDomain(userName, password, uri);
    }
    /**
     * Constructor for CPEDomain, the VWSession is added to the map if it is not null.
     * @param connection -- A Valid connection object
     * @param vwSession -- The VWSession for the connection point
     */
    public CPEDomain(Connection connection, VWSession vwSession) {
        super(connection);
        if (vwSession != null) {
            this.peDomain = new PEDomain(vwSession); // PEDomain will be associated with vwSession.
            addVWSessionToMap(vwSession);
        }
    }
    
    /**
     * Adds the VWSession to the map indexed by CP name if it is not already in the map.
     * @param vwSession -- the VWSession object to add
     */
    public void addVWSessionToMap(VWSession vwSession) {
        String connectionPointName = vwSession.getConnectionPointName();
        // The first session stored for a name wins. A later one with the same name is not stored,
        // so logout does not log it off.
        if (!vwSessionMap.containsKey(connectionPointName)) {
            vwSessionMap.put(connectionPointName, vwSession);
        }
    }
    
    /**
     * logs out CPE and all VWSession objects associated with this CPEDomain.
     * @return boolean -- true if logout succeeds, false otherwise
     */
    @Override
    public boolean logout() {
        boolean retVal = super.logout();
        // Sessions are logged off and the map is cleared only when the CPE logout succeeds. On
        // failure the cached sessions stay usable.
        if (retVal) {
            Set<String> cpSet = vwSessionMap.keySet();
            Iterator<String>cpKeys = cpSet.iterator();
            while (cpKeys.hasNext()){
                String cpName = cpKeys.next();
                VWSession vwSession = vwSessionMap.get(cpName);
                if (vwSession != null) {
                    // Only sessions still logged on are logged off.
                    if (vwSession.isLoggedOn()) {
                        vwSession.logoff();
                    }
                }
            }
            // Clearing the map makes later lookups log in again instead of returning logged-off
            // sessions.
            vwSessionMap.clear();
            return retVal;
        }
        else {
            return retVal;
        }
    }
    
    /**
     * Extracts the connection point name from a VW version string.
     * @param version -- the Version String from the element
     * @return -- The connection point name, an empty string for older version strings,
     *            or null if version is null or empty
     */
    public String getConnectionPointNameFromVWVersionString(String version) {
        String cpName = null;
        if (version != null && !version.isEmpty()) {
            // The first two characters are dropped. For "AB3\tCP1", "3\tCP1" splits into ["3",
            // "CP1"] and the result is "CP1". For "AB2\tX" the result is "".
            version = version.substring(2); // our version strings also contain version indicator
            String [] subStrings = version.split("\t"); //Note: \t is designed as the divider //$NON-NLS-1$
            // Throws NumberFormatException when the text before the first tab is not an integer. A
            // version of 3 or more with no tab makes subStrings[1] throw
            // ArrayIndexOutOfBoundsException.
            int ver = Integer.parseInt(subStrings[0]);
            if (ver >= 3) { // It must contain a connection point
                cpName = subStrings[1];
            }
            else {
                cpName = ""; // Older version strings carry no connection point. // $NON-NLS-1$
            }
        }
        return cpName;
    }
    
    /**
     * This method returns a VWSession object for a given connection point. This can be either a stored
     * VWSession or a newly constructed one.
     * @param connectionPointName -- the name of the connection point to get the VWSession for
     * @return A VWSession object for the connection point or null if one does not exist.
     * @throws AbortOperationException if the operation is aborted
     */
    public VWSession getVWSessionForConnectionPointName(String connectionPointName) throws AbortOperationException {
        VWSession vwSession = null;
        if (this.vwSessionMap.containsKey(connectionPointName)) {
            vwSession = this.vwSessionMap.get(connectionPointName);
        }
        else {
            ConnectionPoint cp = fetchConnectionPoint(connectionPointName);
            vwSession = (peDomain != null) ? peDomain.login(cp) : null;
            // A failed login is not cached, so the next call for the same name tries to log in
            // again.
            if (vwSession != null) {
                // Now put into our map of known connection points and sessions
                this.vwSessionMap.put(connectionPointName, vwSession);
            }
            else {
                logger.warn("Unable to get VWSession for connection point: " + connectionPointName);
            }
        }
        return vwSession;
    }
}
