package com.fentanix.deployment.engine;

/** 
 * Half map creation IPO technology interface.
 * 
 */
public interface IDeploymentOpCreateHalfMapIPO extends IDeploymentOpCreateHalfMap,
        IDeploymentOpIPO {}
