package com.fentanix.deployment.engine;

import java.util.HashMap;

/**
 * Registry Interface.
 *
 */
public interface IRegistry {

    /**
     * Each register call records one source-to-target pairing for the half map. A failure is
     * reported as AbortOperationException.
     */
    public void registerObjectStore(String sourceGUID, String targetGUID, String displayName, String symName) 
    	throws AbortOperationException;

    public void registerSourcePrincipal(String sourceSID, String targetSID, String targetName, String symName, String pType) 
    	throws AbortOperationException;

    public void registerService(String serviceKey, HashMap<String, String> mapValues)
    	throws AbortOperationException;

    public void registerConnectionPoint(String sourceSID, String targetSID, String targetName, String symName)
    	throws AbortOperationException;

    public boolean isPrincipalImmutable(String name);
}
