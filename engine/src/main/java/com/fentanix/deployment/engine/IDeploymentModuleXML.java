package com.fentanix.deployment.engine;

/** 
 * Module interface for file based/legacy deployment modules.
 * 
 */
public interface IDeploymentModuleXML extends IDeploymentModule {

    /**
     * Converts the deploy data. The full map is supplied. Core is required;
     * Content is required; Packages are required.
     **/
    public void convertData(IDeploymentOpConvertXML cmOp) throws MappingException, AbortOperationException;

    /**
     * Converts half map to full map. The half map is supplied. Used by all Core
     * modules.
     **/
    public void createHalfMap(IDeploymentOpCreateHalfMapXML cmOp) throws MappingException, AbortOperationException;

    /**
     * Validates data set prior to deployment on target system. Used by Core,
     * Content, and Package.
     **/
    public void validateImport(IDeploymentOpValidationXML cmOp) throws ValidationException, AbortOperationException;
}
