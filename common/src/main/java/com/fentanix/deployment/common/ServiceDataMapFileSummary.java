package com.fentanix.deployment.common;

import java.io.File;
import java.util.Date;

/**
 * This class provides a quick and easy interface to summary information
 * about a Service DataMap.
 * 
 * <p>It can either take Strings containing summary information, or can
 * set it itself if it is constructed with a reference to a migration 
 * pair XML config file.
 */
public class ServiceDataMapFileSummary extends DataMapFileSummary
{
    /**
     * Initialize with the three pieces of summary information.
     */
    public ServiceDataMapFileSummary(final String entriesString, final String unmappedString, final String timeStampString)
    {
    	super(entriesString, unmappedString, timeStampString);
    }

    protected ServiceDataMapFileSummary(final int entries, final int unmapped, final Date date)
    {
    	super(entries, unmapped, date);
    }

    /**
     * Construct from a file reference to a DataMap file.
     * @param pairConfigPath The path to the migration pair's config file.
     */
    public ServiceDataMapFileSummary(final String pairConfigPath)
    {
    	final File file = new File(pairConfigPath);
    	final String pairFolder = file.getParent();
    	// The service map is always DataMap_Service.xml, in the same folder as the pair config file.
    	filename = pairFolder + File.separator + "DataMap_Service.xml"; //$NON-NLS-1$

    	// The summary recorded in the pair config is used unless it is missing or out of date.
    	final PairConfig pairConfig = new PairConfig(pairConfigPath);
    	try
    	{
    		pairConfig.load(false);
    		pairConfig.getMapFileSummary(this);
    	}
    	catch (final Exception e)
    	{
    		//Intentionally do nothing
    	}

    	if(!isPresent() || hasChanged())
    	{
    		final DataMapFileSummary summary = getDataFromDataMap(pairFolder);
    		if(summary != null)
    		{
    			setSummary(summary);
    		}
    	}
    }

    /**
	 * Extract all of the data from a DataMap file on disk.
	 * 
	 * @param mapFilePath the folder containing the DataMap to pull data from.
	 * @return a DataMapFileSummary containing all of the data, or null if loading failed.
	 */
	@Override
	protected DataMapFileSummary getDataFromDataMap(final String mapFilePath)
	{
		final ServiceDataMap dataMap = new ServiceDataMap(mapFilePath);
		try
		{
			dataMap.loadEnvData();
		}
		catch(final Exception e)
		{
			return null;
		}

		final File file = new File(dataMap.getDataFilePath());
		final Date date = new Date(file.lastModified());
		return new ServiceDataMapFileSummary(dataMap.getNumPairs(), dataMap.getNumUnmapped(), date);
	}

	/**
	 * @return "Service"
	 */
	@Override
	public String getMapType()
	{
		return "Service"; //$NON-NLS-1$
	}

	/**
     * Set this object's fields from another DataMapFileSummary object.
     */
    @Override
    protected void setSummary(final DataMapFileSummary anotherSummary)
    {
    	readFromFile = anotherSummary.readFromFile;
    	entries = anotherSummary.getEntries();
    	unmapped = anotherSummary.getUnmapped();
    	timeStamp = anotherSummary.getTimeStamp();
    }
}
