/*
 * Collects the object stores, source principals, services and connection points reported for a
 * deployment in four maps, and passes each register call to the matching map. Principals that
 * isPrincipalImmutable accepts are dropped before they reach the principal map. Storage areas and
 * storage policies are attached to an object store already registered under the given id, so
 * registerObjectStore must run first for that id. The getters return the maps this registry holds
 * and updates, not copies.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IRegistry;

import java.util.HashMap;

/**
 * 
 * Holds the object store, principal, service and connection point information
 * registered for a deployment.
 * 
 */
public class Registry implements IRegistry
{

    private ObjectStoreHashMap objectStoreHashMap = new ObjectStoreHashMap();
    private PrincipalHashMap principalHashMap = new PrincipalHashMap();
    private ServiceHashMap serviceHashMap = new ServiceHashMap();
    private ConnectionPointHashMap connectionPointHashMap = new ConnectionPointHashMap();

    public ObjectStoreHashMap getObjectStoreHashMap()
    {
        return objectStoreHashMap;
    }

    public PrincipalHashMap getPrincipalHashMap()
    {
        return principalHashMap;
    }

    public ServiceHashMap getServiceHashMap()
    {
        return serviceHashMap;
    }

    public ConnectionPointHashMap getConnectionPointHashMap()
    {
        return connectionPointHashMap;
    }

    public void registerObjectStore(String label, String id, String displayName, String symbolicName)
            throws AbortOperationException
    {
        objectStoreHashMap.registerObjectStore(label, id, displayName, symbolicName);
    }

    @Override
    public void registerSourcePrincipal(String sid, String name, String shortName, String displayName, String principalType)
            throws AbortOperationException
    {
        // Well-known principals return early without error, so callers cannot tell a skipped
        // principal from a registered one.
        if (isPrincipalImmutable(sid))
        {
            return;
        }

        principalHashMap.registerPrincipal(sid, name, shortName, displayName, principalType);
    }

    public void registerService(String itemType, HashMap<String, String> properties) throws AbortOperationException
    {
        serviceHashMap.registerService(itemType, properties);
    }

    public void registerConnectionPoint(String name, String os, String isolatedRegion, String label)
            throws AbortOperationException
    {
        connectionPointHashMap.registerConnectionPoint(name, os, isolatedRegion, label);
    }

    /**
     * True for two fixed SIDs, two names starting with "#", and any sid beginning "#EXTENDED";
     * null gives false. The non-short-circuit | evaluates every comparison but yields the same
     * result as ||.
     */
    public boolean isPrincipalImmutable(String sid)
    {
        // well-known principals are never registered
        return (sid != null) ?
        sid.equals("S-1-5-11")
                | sid.equals("S-1-3-0")
                | sid.equals("#AUTHENTICATED-USERS")
                | sid.equals("#CREATOR-OWNER")
                | sid.startsWith("#EXTENDED") :
                false;
    }

    public void registerStorageArea(String osId, String label, String id, String name)
    {

        ObjectStoreInfo objectStoreInfo = objectStoreHashMap.getObjectStoreBasedOnId(osId);
        // A null lookup means no object store has this id yet, so the storage area is dropped
        // without an exception.
        if (objectStoreInfo != null)
        {
            objectStoreInfo.addStorageArea(new StorageAreaInfo(id, name, label));
        }
    }

    public void registerStoragePolicy(String osId, String label, String id, String name)
    {
        ObjectStoreInfo objectStoreInfo = objectStoreHashMap.getObjectStoreBasedOnId(osId);
        // As with storage areas, a policy for an unregistered object store id is silently
        // discarded.
        if (objectStoreInfo != null)
        {
            objectStoreInfo.addStoragePolicy(new StoragePolicyInfo(id, name, label));
        }
    }
}
