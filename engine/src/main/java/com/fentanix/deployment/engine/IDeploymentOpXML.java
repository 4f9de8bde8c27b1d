package com.fentanix.deployment.engine;

/** 
 * Operation interface implemented for file based/legacy systems.
 * 
 */
public interface IDeploymentOpXML {

    /** The typed deployment data of the operation object. **/
    public IDeploymentDataXML getDeploymentDataXML();
}
