package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

/**
 *IRemoveable interface defines method for objects that can be removed from a deployment
 */
public interface IRemoveable
{
    /**
     * @return the object's type (for example, SecurityPrincipal)
     */
    public abstract String getDataType();

    /**
     * Tests to see if object is removeable
     * @return boolean representing is removeable
     */
    public abstract boolean isRemoveable();

    /**
     * Remove the item
     * @throws AbortOperationException
     */
    public abstract void remove()
        throws AbortOperationException;
}
