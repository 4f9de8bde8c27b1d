package com.fentanix.deployment.engine;

import java.util.Vector;

/** 
 * Module interface for IPO technology deployment modules.
 * 
 */
public interface IDeploymentModuleIPO extends IDeploymentModule {

    /**
     * Converts the deploy data. The full map is supplied. Core is required;
     * Content is required; Packages are required.
     **/
    public void convertData(IDeploymentOpConvertIPO cmOp)
            throws MappingException, AbortOperationException;

    /**
     * Converts half map to full map. The half map is supplied. Used by all Core
     * modules.
     **/
    public void createHalfMap(IDeploymentOpCreateHalfMapIPO cmOp)
            throws MappingException, AbortOperationException;

    /**
     * Validates data set prior to deployment on target system. Used by Core,
     * Content, and Package.
     **/
    public void validateImport(IDeploymentOpValidationIPO cmOp)
            throws ValidationException, AbortOperationException;

    /**
     * Used by Core modules to find missing (orphaned) objects during export or
     * validation. Any missing object found is added to the hidden dependency
     * list, which may be loaded at the discretion of the user.
     **/
    public void findHiddenDependencies(IDeploymentOpExportIPO cmOp) throws AbortOperationException;

    /**
     * If desired by the module, this method will be invoked, installing an
     * instance of the module's content adaptors.
     * 
     * @return the content adaptors
     */
    public Vector<ContentAdaptor> getContentAdaptors() throws AbortOperationException;

    /**
     * Generates source content reference object which can later be consumed and
     * written.
     **/
    public void processContentReference(IContentReferenceData contentRef) throws MappingException,
            AbortOperationException;

    /**
     * This allows processing of content as it pertains to IPO technology. Used
     * by Content modules to swap out and filter content for a target system.
     **/
    public void processContentTransfer(IContentTransferData contentRef) throws MappingException,
            AbortOperationException;
}
