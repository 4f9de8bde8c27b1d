package com.fentanix.deployment.engine;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * Base deployment data interface for use with IPO technology object
 * based systems.
 *
 */
public interface IDeploymentDataIPO {

    /** Sets the Independently Persistable Object. **/
	public void setIndependentlyPersistableObject(IndependentlyPersistableObject ipo);

	/** Gets the Independently Persistable Object. **/
	public IndependentlyPersistableObject getIndependentlyPersistableObject();

    /**
     * This method sets the permissions. This allows the development of custom
     * Principal handler modules.
     * 
     * @param cmOp -
     *                the worker class operation.
     * @param oProp - the object properties (filled by sub-classes).
     * @throws MappingException -
     *                 the mapping exception.
     * @throws AbortOperationException -
     *                 aborts operation if an error is thrown.
     **/
    public void processPermissions(IDeploymentOp cmOp, EngineObject oProp) throws MappingException, AbortOperationException;
}
