package com.fentanix.deployment.engine;

/**
 * Base content reference interface. 
 *
 */
public interface IContentReferenceData {
    /** Returns the content external retrieval name (good for export). **/
    public String getRetrievalName();
}
