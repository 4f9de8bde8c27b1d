package com.fentanix.deployment.common;

/**
 * Listener that notifies when changes in the deployment tree are detected
 */
public interface IDeploymentTreeListener
{

    /**
     * Method is invoked when a message directs the recipient to notify all tree listeners add
     * remove a deployment package
     * 
     * @param deploymentTree
     *            the tree that changed
     */
    public void deploymentTreeChanged(DeploymentTree deploymentTree);

}
