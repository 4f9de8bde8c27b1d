package com.fentanix.deployment.engine;

/** 
 * Operation interface implemented for IPO/Object technology systems.
 * 
 */
public interface IDeploymentOpIPO {

	/** The typed deployment data of the operation object. **/
	public IDeploymentDataIPO getDeploymentDataIPO();

    /**
     * Performs the ingestion of data from Content Engine and transforms objects
     * into Deployment Data (similar to a pure XML method). The m
     * reference is a module that supports content adaptors.
     * 
     * @param m
     *            the deployment module that supports content adaptors. This is
     *            an optional parameter that can be null
     */
    public void processContentElements(IDeploymentModuleIPO m) throws MappingException,
            AbortOperationException;
}
