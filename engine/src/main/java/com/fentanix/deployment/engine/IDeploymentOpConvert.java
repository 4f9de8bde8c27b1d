package com.fentanix.deployment.engine;

/**
 * Shared by IPO and XML conversion. The typed deployment data comes from the technology
 * subinterface.
 */
public interface IDeploymentOpConvert extends IDeploymentOp {

	/** Whether Storage Area Maps should be applied in the conversion process. **/
	public boolean getUsesStorageAreaMap();

	/** Whether Storage Policy Maps should be applied in the conversion process. **/
	public boolean getUsesStoragePolicyMap();

	/** Returns the data map processor used in the conversion process. **/
	public IDataMapProcessor getDataMapProcessor();
}
