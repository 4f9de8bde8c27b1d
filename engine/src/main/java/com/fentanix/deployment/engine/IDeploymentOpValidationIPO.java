package com.fentanix.deployment.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;

import java.util.Vector;

/** 
 * Validation operation IPO technology interface.
 * 
 */
public interface IDeploymentOpValidationIPO extends IDeploymentOpValidation, IDeploymentOpIPO, DeploymentConstants {

    /**
     * Reads the connection point property, used only by the VW validation
     * module, and can only be read after the map file is set, which happens
     * after calling for a half map.
     * 
     * @return the connection point
     */
    public String getConnectionPoint();

    /** Sets the connection point property. **/
    public void setConnectionPoint(String connectionPoint);

    /** Runs import validation on the current object with the given modules. **/
    public void validateImportOnObject(Vector<IDeploymentModuleIPO> modules) throws AbortOperationException;

    /** Sets explicit permission on objects and nulls out the instantiating scope if it does not exist in the target. Does not sent to source. **/
    public void validatePrincipal(IndependentlyPersistableObject ipo, String shortName, String sid) throws AbortOperationException;

    /** Overrides the base method. **/
    @Override
    public void verifyRelatedObjectExists(ObjectStore os, String type, String symName, String guid, String pType, String pSymName, String subPType, String ownerGuid) throws ValidationException;
}
