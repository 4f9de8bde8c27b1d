/*
 * Carries two string settings, the deploy package and the deploy data set, from whoever calls the
 * setters to whoever reads the getters.
 */
package com.fentanix.deployment.common;

/**
 * Simple struct-like holder of options to the ExpandDeployPackage utility.
 */
public class ExpandDeployPackageOptions
{
	private String  deployPackage;
	private String  deployDataset;

	/**
	 * Both paths start as null, so either getter returns null until its setter has been called.
	 */
	public ExpandDeployPackageOptions()
	{
		deployPackage = null;
		deployDataset = null;
	}
	
	public void setDeployPackage(String deployPackage)
	{
		this.deployPackage = deployPackage;
	}

	public void setDeployDataSet(String deployDataset)
	{
		this.deployDataset = deployDataset;
	}
	
	
	public String getDeployPackage()
	{
		return deployPackage;
	}
	public String getDeployDataSet()
	{
		return deployDataset;
	}
}
