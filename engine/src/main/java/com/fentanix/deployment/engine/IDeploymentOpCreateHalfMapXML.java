package com.fentanix.deployment.engine;

/** 
 * Half map creation file based/legacy technology interface.
 *
 */
public interface IDeploymentOpCreateHalfMapXML extends IDeploymentOpCreateHalfMap, IDeploymentOpXML {}
