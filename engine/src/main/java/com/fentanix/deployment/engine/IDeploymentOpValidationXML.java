package com.fentanix.deployment.engine;

/** 
 * Validation operation file based/legacy technology interface.
 * 
 */
public interface IDeploymentOpValidationXML extends IDeploymentOpValidation, IDeploymentOpXML {}
