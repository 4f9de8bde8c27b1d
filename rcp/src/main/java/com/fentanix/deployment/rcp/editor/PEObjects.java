/*
 * Answers whether a named process engine object exists on a connection point, caching the object
 * names read through each connection point's VWSession. doesObjectExist loads the cache for a
 * connection point on its first query, then checks the name against the list for the requested
 * category. The three Include categories only check that a session was obtained. mapCP records
 * each connection point already tried, true when a session was found and false otherwise, so a
 * failed lookup isn't repeated.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.mvc.ConnectionPointNode;
import com.fentanix.deployment.rcp.mvc.QueueNames;

import filenet.vw.api.VWSession;

import java.util.HashMap;
import java.util.Vector;

public class PEObjects
{
    private HashMap<String, VWSession> mapSessions;
    private CPEDomain cpedom;
    /**
     * Each of these maps holds, per connection point name, the names listed for one object
     * category.
     */
    private HashMap<String, Vector<String>> mapUserQueueNames = new HashMap<>();
    private HashMap<String, Vector<String>> mapComponentQueueNames = new HashMap<>();
    private HashMap<String, Vector<String>> mapWorkQueueNames = new HashMap<>();
    private HashMap<String, Vector<String>> mapAppSpaceNames = new HashMap<>();
    private HashMap<String, Vector<String>> mapEventLogNames = new HashMap<>();
    private HashMap<String, Vector<String>> mapRosterNames = new HashMap<>();
    /**
     * True when a session was obtained and the name lists were fetched, false when no session was
     * returned.
     */
    private HashMap<String, Boolean> mapCP = new HashMap<>();

    PEObjects(CPEDomain cpedom)
    {
        super();
        this.cpedom = cpedom;
        mapSessions = new HashMap<>();
    }

    private void loadObjectNamesIntoCache(String cp) throws AbortOperationException
    {
        if (!mapCP.containsKey(cp))
        {
            VWSession session = cpedom.getVWSessionForConnectionPointName(cp);
            if (session != null)
            {
                // Marked as loaded before the names are fetched, so if a fetch throws, the
                // connection point is not retried and later queries for its missing lists return
                // false.
                mapCP.put(cp, true);

                QueueNames queueNames = ConnectionPointNode.getQueueNames(session);

                Vector<String> appSpaceNames = ConnectionPointNode.getApplicationSpaceNames(session);
                Vector<String> eventLogNames = ConnectionPointNode.getEventLogNames(session);
                Vector<String> rosterNames = ConnectionPointNode.getRosterNames(session);

                mapUserQueueNames.put(cp, queueNames.getUserQueueNames());
                mapComponentQueueNames.put(cp, queueNames.getComponentQueueNames());
                mapWorkQueueNames.put(cp, queueNames.getWorkQueueNames());
                mapAppSpaceNames.put(cp, appSpaceNames);
                mapEventLogNames.put(cp, eventLogNames);
                mapRosterNames.put(cp, rosterNames);
            } else
            {
                mapCP.put(cp, false);
            }
        }
    }

    public boolean doesObjectExist(String cp, String name, String category) throws AbortOperationException
    {
        boolean objExists = false;

        loadObjectNamesIntoCache(cp);
        // Category matching is exact and case-sensitive, and an unknown category returns false.
        if ("WorkQueue".equals(category))
        {
            objExists = isNameFoundInList(mapWorkQueueNames, cp, name);
        } else if ("UserQueue".equals(category))
        {
            objExists = isNameFoundInList(mapUserQueueNames, cp, name);
        } else if ("ComponentQueue".equals(category))
        {
            objExists = isNameFoundInList(mapComponentQueueNames, cp, name);
        } else if ("Roster".equals(category))
        {
            objExists = isNameFoundInList(mapRosterNames, cp, name);
        } else if ("EventLog".equals(category))
        {
            objExists = isNameFoundInList(mapEventLogNames, cp, name);
        } else if ("ApplicationSpace".equals(category))
        {
            objExists = isNameFoundInList(mapAppSpaceNames, cp, name);
        } else if ("IncludeSystemAdministration".equals(category))
        {
            objExists = Boolean.TRUE.equals(mapCP.get(cp));
        } else if ("IncludeUserInformation".equals(category))
        {
            objExists = Boolean.TRUE.equals(mapCP.get(cp));
        } else if ("IncludeRegionProperties".equals(category))
        {
            objExists = Boolean.TRUE.equals(mapCP.get(cp));
        }

        return objExists;
    }

    /**
     * Returns false when the connection point has no cached list, as after a failed session
     * lookup; otherwise it needs an exact match by equals.
     */
    private boolean isNameFoundInList(HashMap<String, Vector<String>> map, String cp, String name)
    {
        boolean objExists = false;
        Vector<String> listQueueNames = map.get(cp);
        if (listQueueNames != null)
        {
            objExists = listQueueNames.contains(name);
        }
        return objExists;
    }
}
