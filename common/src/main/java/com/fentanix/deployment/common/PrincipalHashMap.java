package com.fentanix.deployment.common;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Holds a hashmap keyed on the short name of principals, and a hash map
 * keyed on the SID of principals. It allows registration of new principals
 * to add to the list, and when either the SID or the short name matches the
 * one on file it updates the rest of the properties.
 * 
 * duplicatesRemoved keeps track of duplicates in the two hashMaps.
 */

public class PrincipalHashMap
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalHashMap.class, SubSystem.FDM);

    /**
     * Both maps can hold the same Principal instance, because registering a principal by one key
     * also files it under the other key when that key is given.
     */
    private HashMap<String, Principal> principalListKeyedOnShortName = null;
    private HashMap<String, Principal> principalListKeyedOnSID = null;
    /**
     * Starts true because empty maps cannot overlap. Every registerPrincipal call sets it to
     * false. The constructor that takes prebuilt maps leaves it true, so getPrincipalTreeSet will
     * not merge those maps on its own.
     */
    private boolean duplicatesRemoved = true;

    public boolean duplicatesRemoved()
    {
	return duplicatesRemoved;
    }

    /**
     * Constructor that create empty principal collections.
     */
    public PrincipalHashMap()
    {
	principalListKeyedOnShortName = new HashMap<String, Principal>();
	principalListKeyedOnSID = new HashMap<String, Principal>();
    }

    /**
     * Constructor that creates principal collections and pre-populating them
     * with the Principals in a tree set
     */
    public PrincipalHashMap(TreeSet<Principal> tree)
    {
	// Must run first so both maps exist before registration starts.
	this();
	registerPrincipals(tree);
    }
    
    /**
     * Copies the Principals from a tree set into the HashMap objects.
     * 
     * @param tree
     */
    public void registerPrincipals(TreeSet<Principal> tree)
    {
	Principal principal;
	
	// A null tree is a no-op, so a failed load that returns null can be passed straight in.
	if (tree != null) {
	    
	    Iterator<Principal> itPrincipal = tree.iterator();
	    while (itPrincipal.hasNext()) {
		principal = itPrincipal.next();
		// Each entry goes through the merge rules of registerPrincipal. Two tree entries that
		// share a short name or a SID end up as one principal.
		registerPrincipal(principal);
	    }
	}
    }

    /**
     * Creates the collections from a set of pre-built hashmaps.
     * 
     * @param mapKeyedOnShortName
     * @param mapKeyedOnSID
     */
    public PrincipalHashMap(HashMap<String, Principal> mapKeyedOnShortName, HashMap<String, Principal> mapKeyedOnSID)
    {
	if (mapKeyedOnShortName != null) {
	    // The caller's maps are used as they are, not copied, so later changes show up on both
	    // sides.
	    this.principalListKeyedOnShortName = mapKeyedOnShortName;
	} else {
	    this.principalListKeyedOnShortName = new HashMap<String, Principal>();
	}

	if (mapKeyedOnSID != null) {
	    this.principalListKeyedOnSID = mapKeyedOnSID;
	} else {
	    this.principalListKeyedOnSID = new HashMap<String, Principal>();
	}
    }

    /**
     * Returns the hashmap list of principals keyed on ShortName.
     * 
     * @return HashMap<String, Principal>
     */
    public HashMap<String, Principal> getPrincipalsKeyedOnShortName()
    {
	// Returns the live map. Changes made through it affect this object.
	return principalListKeyedOnShortName;
    }

    /**
     * Returns the hashmap list of principals keyed on SID.
     * 
     * @return HashMap<String, Principal>
     */
    public HashMap<String, Principal> getPrincipalsKeyedOnSID()
    {
	return principalListKeyedOnSID;
    }

    /**
     * This goes through the contents of the principalListKeyedOnShortName and uses those
     * values to remove the same principals from principalListKeyedOnSID, merging the
     * SID entry into the short name entry first.
     */
    public void removeDuplicatePrincipalsKeyedOnSID()
    {
	Set<String> keySet;

	// Only the SID map is changed inside this loop, so iterating the short-name key set cannot be
	// disturbed.
	keySet = principalListKeyedOnShortName.keySet();
	for(Iterator<String> it = keySet.iterator(); it.hasNext();) {

	    // For each unique Principal given by shortname key...
	    String key = it.next();
	    Principal principal = principalListKeyedOnShortName.get(key);

	    String sid = principal.getSID();
	    
	    if((sid != null) && (sid.length() > 0)) {
		
		Principal principalKeyedOnSID = principalListKeyedOnSID.get(sid);
		
		if(principalKeyedOnSID != null) {
		    
		    // The SID entry is often the same instance as the short-name entry, in which case this
		    // merges the principal into itself.
		    principal.updatePrincipal(principalKeyedOnSID);
		    // After this, the SID map keeps only principals that no short-name entry shares a SID
		    // with. Later lookups by this SID will not find the principal.
		    principalListKeyedOnSID.remove(sid);
		}
	    }
	}
	
	duplicatesRemoved = true;
    }

    /**
     * This is a convenience call that just lets you not have to configure the
     * parameters passed to the primary registerPrincipal call. The primary call
     * requires a string to configure the label, but there are normally very few.
     * 
     * @param sid of principal
     * @param name of principal
     * @param shortName of principal
     * @param displayName of principal
     * @param principalType of principal: user/group
     */
    public void registerPrincipal(String sid, String name, String shortName, String displayName, String principalType)
    {
	// An empty label means an already complete principal is left unchanged by this call.
	registerPrincipal(sid, name, shortName, displayName, principalType, "");
    }

    /**
     * Registers a principal to this class's list of principals.
     * 
     * @param principal
     */
    public void registerPrincipal(Principal principal)
    {
	// The principal must not be null.
	registerPrincipal(principal.getSID(), principal.getName(), principal.getShortName(), principal.getDisplayName(),
		principal.getPrincipalType(), principal.getLabel());
    }
    
    /**
     * Copies contents of the principal hashmaps to a tree set
     * 
     * @return TreeSet<Principal> the new principals (or updates to them)
     */
    public TreeSet<Principal> getPrincipalTreeSet()
    {
        // PrincipalComparator decides both the order and which entries the set treats as the same.
        TreeSet<Principal> tree = new TreeSet<Principal>(new PrincipalComparator());
        
        // Merges first, so that SID entries matching a short-name entry are folded in and removed
        // before copying.
        if (!this.duplicatesRemoved) {
            this.removeDuplicatePrincipalsKeyedOnSID();
        }
        
        // Copy into a tree set
        Set<String> keySet = principalListKeyedOnShortName.keySet();
        for(Iterator<String> itKey = keySet.iterator(); itKey.hasNext();) {
            String key = itKey.next();
            Principal p = principalListKeyedOnShortName.get(key);
            tree.add(p);
        }
        
        // After the merge, these are principals that are reachable only by SID.
        keySet = principalListKeyedOnSID.keySet();
        for(Iterator<String> itKey = keySet.iterator(); itKey.hasNext();) {
            String key = itKey.next();
            Principal p = principalListKeyedOnSID.get(key);
            tree.add(p);
        }
        
        return tree;
    }

    /**
     * This method registers the principal to this class's list if principals. If the
     * principal exists in the lists, it updates the ancillary fields.
     * 
     * @param sid
     * @param name
     * @param shortName
     * @param displayName
     * @param principalType
     * @param label
     */
    public void registerPrincipal(String sid, String name, String shortName, String displayName,
	    String principalType, String label)
    {
	// Any registration may make the two maps overlap again.
	this.duplicatesRemoved = false;

	// Duplicates between the two maps are not detected here; they are
	// removed when the tree set is requested.
	Principal principalSN = null;
	Principal principalSID = null;
	
	// Convert short names to lower case
	shortName = shortName != null ? shortName.toLowerCase() : shortName;

	// Lookup principal via short name and via SID, where provided
	principalSN = shortName != null && shortName.length() > 0 ? principalListKeyedOnShortName.get(shortName
		.toLowerCase()) : null;

	// SIDs are matched exactly. Short names are matched after lower-casing, so "JDoe" and "jdoe"
	// are the same key.
	principalSID = sid != null && sid.length() > 0 ? principalListKeyedOnSID.get(sid) : null;

	// Both lookups can succeed and return different principals. In that case each one is updated
	// with the same values.
	if (principalSN != null) {
	    
	    // Update the Principal if it is incomplete or a label is given
	    if (!principalSN.isComplete() || (label!=null && !label.isEmpty())) {
		
		principalSN.updatePrincipal(sid, name, shortName, displayName, principalType, label);
	    }

	    // The SID may still need to be registered to avoid re-processing
	    // data for the same principal twice
	    if (principalSID == null && sid != null && sid.length() > 0) {

		// If the SID does not exist, then create SID entry for
		// it in principalListKeyedOnSID
		principalListKeyedOnSID.put(sid, principalSN);
	    }
	}

	if (principalSID != null) {
	    
	    // Update the Principal if it is incomplete or a label is given
	    if (!principalSID.isComplete() || (label!=null && !label.isEmpty())) {
		
		principalSID.updatePrincipal(sid, name, shortName, displayName, principalType, label);
	    }

	    // Even though the SID existed, the short name may not be
	    // registered yet, so save it in the short name hashmap.
	    if (principalSN == null && shortName != null && shortName.length() > 0) {

		// Create short name entry for principal in
		// principalListKeyedOnShortName
		principalListKeyedOnShortName.put(shortName.toLowerCase(), principalSID);
	    }
	}

	// If both the short name and the SID are empty, the new principal is stored in neither map and
	// is lost.
	if (principalSN == null && principalSID == null) {

	    // Construct new Principal
	    Principal principal = new Principal(sid, name, shortName, displayName, principalType, label);

	    // Create shortname entry for the principal, if present
	    if (shortName != null && shortName.length() > 0) {
		principalListKeyedOnShortName.put(shortName.toLowerCase(), principal);
	    }

	    // Create SID entry for the principal, if present
	    if (sid != null && sid.length() > 0) {

		principalListKeyedOnSID.put(sid, principal);
	    }
	}

    }

    /**
     * Loops through the registered principals and fetches each incomplete one
     * from the domain, retrieving its Id, Name, Display Name and ShortName.
     * The principal lists are then rebuilt from the results.
     * 
     * @return the principals that were not found in the domain, or null if
     *         there were none
     */
    public Vector<Principal> updateFromDomain(Connection connection)
    {	
	Vector<Principal> retList = null;

	// All constructors, and the swap at the end of this method, leave both fields non-null.
	if (this.principalListKeyedOnShortName != null || this.principalListKeyedOnSID != null) {

	    // Setup a list of properties that we will return in the User or
	    // Group objects
	    PropertyFilter filter = new PropertyFilter();
	    // Only these properties are requested from the server for each fetched principal.
	    filter.addIncludeProperty(0, null, false, "Id", null);
	    filter.addIncludeProperty(0, null, false, "ShortName", null);
	    filter.addIncludeProperty(0, null, false, "SymbolicName", null);
	    filter.addIncludeProperty(0, null, false, "DisplayName", null);
	    filter.addIncludeProperty(0, null, false, "Name", null);

	    HashMap<String, Principal> newNameMap = new HashMap<String, Principal>();
	    HashMap<String, Principal> newSidMap = new HashMap<String, Principal>();

	    // Both maps are walked. A principal held in both maps is visited once.
	    Collection<Principal> values = new LinkedHashSet<Principal>(principalListKeyedOnShortName.values());
	    values.addAll(principalListKeyedOnSID.values());
	    
	    Iterator<Principal> itValues = values.iterator();
	    while (itValues.hasNext()) {

		Principal principal = itValues.next();
		// Complete principals are kept as they are, with no server call.
		if (!principal.isComplete()) {
		    

		    // The search key is tried in this order: SID, then short name, then display name, then
		    // name.
		    String searchParam = principal.getSID();
		    if (searchParam == null || searchParam.isEmpty()) {

			searchParam = principal.getShortName();
			if (searchParam == null || searchParam.isEmpty()) {

			    searchParam = principal.getDisplayName();
			    if (searchParam == null || searchParam.isEmpty()) {

				searchParam = principal.getName();
			    }
			}
		    }

		    try {
			SecurityPrincipal sp = Factory.SecurityPrincipal.fetchInstance(connection, searchParam, filter);
		    
			if (sp instanceof User) {

			    User user = (User) sp;

			    String shortName = user.get_ShortName();
			    String displayName = user.get_DisplayName();
			    String sid = user.get_Id();
			    String name = user.get_Name();
			    String principalType = "0";

			    // Replaces the registered principal with a new object. Its label is kept,
			    // and other references still point to the old object.
			    principal = new Principal(sid, name, shortName, displayName, principalType, principal.getLabel());

			} else if (sp instanceof Group) {

			    Group group = (Group) sp;

			    String shortName = group.get_ShortName();
			    String displayName = group.get_DisplayName();
			    String sid = group.get_Id();
			    String name = group.get_Name();
			    String principalType = "1";

			    principal = new Principal(sid, name, shortName, displayName, principalType, principal.getLabel());
			}
			
		    } catch(EngineRuntimeException e) {

			// Only not-found principals are reported. Any other EngineRuntimeException is
			// logged, and the principal is kept unchanged.
			if (ExceptionCode.E_OBJECT_NOT_FOUND.equals(e.getExceptionCode())) {
			    if (retList == null) {
				retList = new Vector<Principal>();
			    }

			    retList.add(principal);
			} else {
			    logger.warn("Unable to retrieve principal: \"" + searchParam + "\": " + e.getMessage());
			}
		    }
		}

		// The new short name map is keyed on the lower-case short name, when present.
		String key = principal.getShortName();
		
		// A later principal with the same key replaces an earlier one.
		if (key != null && !key.isEmpty()) {
		    newNameMap.put(key.toLowerCase(), principal);
		}
		
		key = principal.getSID();
		if (key == null || key.isEmpty()) {
		    key = principal.getName();
		}

		if (key == null || key.isEmpty()) {
		    key = principal.getDisplayName();
		}
		
		newSidMap.put(key, principal);
	    }

	    // Switch over the original principal lists with the new ones
	    this.principalListKeyedOnShortName = newNameMap;
	    this.principalListKeyedOnSID = newSidMap;
	}

	// Null, rather than an empty vector, when every lookup found its principal.
	return retList;
    }
}
