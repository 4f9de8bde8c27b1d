package com.fentanix.deployment.engine;

/** 
 * Conversion operation IPO technology interface.
 * 
 */
public interface IDeploymentOpConvertIPO extends IDeploymentOpConvert, IDeploymentOpIPO {

	/**
	 * Convenience method to get the name of the converted data set file.
	 **/
	public String getConvertedDeployDataSetName();
}
