package com.fentanix.deployment.engine;

/** 
 * Export operation IPO technology interface.
 * 
 */
public interface IDeploymentOpExportIPO extends IDeploymentOpExport, IDeploymentOpIPO {}
