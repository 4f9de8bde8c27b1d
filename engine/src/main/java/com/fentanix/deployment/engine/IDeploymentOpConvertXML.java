package com.fentanix.deployment.engine;

/** 
 * Conversion operation file based/legacy technology interface.
 * 
 */
public interface IDeploymentOpConvertXML extends IDeploymentOpConvert, IDeploymentOpXML {}
