/*
 * Records half-map registry entries for object stores, source principals, services and connection
 * points, any of which may abort the operation, and answers whether a principal is immutable.
 */
package com.fentanix.deployment.engine;

import java.util.HashMap;

/**
 * Registry Interface.
 *
 */
public interface IRegistry {

    public void registerObjectStore(String label, String id, String displayName, String symbolicName) 
    	throws AbortOperationException;

    public void registerSourcePrincipal(String sid, String name, String shortName, String displayName, String principalType) 
    	throws AbortOperationException;

    /**
     * Each service stores the given value map under its service key.
     */
    public void registerService(String serviceKey, HashMap<String, String> mapValues)
    	throws AbortOperationException;

    public void registerConnectionPoint(String name, String os, String isolatedRegion, String label)
    	throws AbortOperationException;

    public boolean isPrincipalImmutable(String name);
}
