package com.fentanix.deployment.engine;

/**
 * Operation types extend this one. Because it extends DeploymentConstants, OperationType and
 * MapType are in scope for every implementation and module.
 */
public interface IDeploymentOp extends DeploymentConstants {

    /**
     * Returns the entire instance data node. These data can be used to to send
     * data to subsequent executions of the worker object and is saved in
     * persistence. If your module needs to send data between operations (such
     * as conversion to validation), use the setInstanceData methods. When the
     * worker object calls a given module, it invokes the getInstanceData method
     * and marshals the stored data back to that module during instance
     * construction.
     * 
     * @return the instance data.
     */
    public Object getInstanceData();

    /** Sets the entire instance data node. **/
    public void setInstanceData(Object data);

    /** Returns the operation type. **/
    public OperationType getOperationType();

    /** Returns the operation logger. **/
    public IDeploymentLogger getLogger();
}
