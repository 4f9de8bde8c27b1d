/*
 * Read-only result recording whether many-to-one and one-to-many mappings were found, each with
 * its report text.
 */
package com.fentanix.deployment.common;

public class Duplicates 
{
	private boolean manyToOneMappingsFound;
	private boolean oneToManyMappingsFound;
	
	private String manyToOneReport;
	private String oneToManyReport;
	
	/**
	 * Means no duplicates of either kind, with empty reports rather than null.
	 */
	Duplicates()
	{
		this(false, false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	/**
	 * Package-private, so only this package builds results; flags and reports are stored
	 * unchecked.
	 */
	Duplicates(boolean manyToOneMappingsFound, boolean oneToManyMappingsFound,	String manyToOneReport, String oneToManyReport)
	{
		this.manyToOneMappingsFound = manyToOneMappingsFound;
		this.oneToManyMappingsFound = oneToManyMappingsFound;
		this.manyToOneReport = manyToOneReport;
		this.oneToManyReport = oneToManyReport;
	}
	
	public boolean manyToOneMappingsExist()
	{
		return manyToOneMappingsFound;
	}
	
	public boolean oneToManyMappingsExist()
	{
		return oneToManyMappingsFound;
	}
	
	public String getManyToOneReport()
	{
		return manyToOneReport;
	}
	
	public String getOneToManyReport()
	{
		return oneToManyReport;
	}
	
}
