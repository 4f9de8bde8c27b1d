package com.fentanix.deployment.common;

import java.io.File;
import java.util.Date;

/**
 * This class provides a quick and easy interface to summary information
 * about a Principal DataMap.
 * 
 * <p>It can either take Strings containing summary information, or can
 * set it itself if it is constructed with a reference to a migration 
 * pair XML config file.
 */
public class PrincipalDataMapFileSummary extends DataMapFileSummary
{    
    /**
     * Initialize with the three pieces of summary information.
     */
    public PrincipalDataMapFileSummary(final String entriesString, final String unmappedString, final String timeStampString)
    {
    	super(entriesString, unmappedString, timeStampString);
    }
    
    /**
     * Constructor just sets fields.
     * @param entries
     * @param unmapped
     * @param date
     */
    protected PrincipalDataMapFileSummary(final int entries, final int unmapped, final Date date)
    {
    	super(entries, unmapped, date);
    }
    
    /**
     * Construct from a file reference to a DataMap file.
     * @param pairConfigPath The path to the migration pair's config file.
     */
    public PrincipalDataMapFileSummary(final String pairConfigPath)
    {
    	//Extract migration pair info from pair config file
    	final File file = new File(pairConfigPath);
    	final String pairFolder = file.getParent();
    	// The principal map is always DataMap_Principal.xml, in the same folder as the pair config
    	// file.
    	final String mapFilePath = pairFolder + File.separator + "DataMap_Principal.xml";
    	filename = mapFilePath;
    	
    	//First, attempt to retrieve the summary info from the migration
    	//pair config file rather than load another data map from disk
    	final PairConfig pairConfig = new PairConfig(pairConfigPath);
    	// Any failure while reading the pair config is ignored. The check below then rebuilds the
    	// summary from the map on disk.
    	try
    	{
    		pairConfig.load(false);
    		pairConfig.getMapFileSummary(this);
    	}
    	catch (final Exception e)
    	{
    		//Intentionally do nothing
    	}
    	
    	//If the above failed, or the data has changed since it last saved,
    	//create a data map object and grab the data from it
    	if(!isPresent() || hasChanged())
    	{
    		//Grab the current data from the data map on disk
    		final DataMapFileSummary current = getDataFromDataMap(pairFolder);
    		if(current != null)
    		{
    			setSummary(current);
    		}
    	}
    }
    
    /**
	 * Extract all of the data from a DataMap file on disk.
	 * 
	 * @param mapFilePath the folder containing the DataMap to pull data from
	 * 		  in the case of Principal DataMapFileSummary objects.
	 * @return a DataMapFileSummary containing all of the data, or null if loading failed.
	 */
	@Override
	protected DataMapFileSummary getDataFromDataMap(final String mapFilePath)
	{
		//Create a temporary map for reading in data
    	PrincipalDataMapFileSummary mapFileSummary = null;
		PrincipalDataMap dataMap = null;
		
		//Create a generic principal map first
		dataMap = new PrincipalDataMap(mapFilePath);

		//Load its data from disk
		try
		{
			// Any exception while loading makes this method return null.
			dataMap.loadEnvData();
		}
		catch(final Exception e)
		{
			return mapFileSummary;
		}
		
		final File file = new File(dataMap.getDataFilePath());
		// File.lastModified returns 0 for a missing or unreadable file, which gives a Date at the
		// epoch.
		final long modifiedTime = file.lastModified();
		Date date = new Date(modifiedTime);
		
		//Finally, store this data inside the summary object
		mapFileSummary = new PrincipalDataMapFileSummary(dataMap.getNumPairs(), dataMap.getNumUnmapped(), date);
		return mapFileSummary;
	}
	
	/**
	 * Retrieve the type of DataMap being represented.
	 * 
	 * @return "Principal"
	 */
	@Override
	public String getMapType()
	{
		return "Principal";
	}

	/**
     * Set this object's fields from another DataMapFileSummary object.
     * @param anotherSummary The other DataMapFileSummary object to set from.
     */
    @Override
    protected void setSummary(final DataMapFileSummary anotherSummary)
    {
    	// readFromFile is copied directly as a field, while the other values come through getters.
    	readFromFile = anotherSummary.readFromFile;
    	entries = anotherSummary.getEntries();
    	unmapped = anotherSummary.getUnmapped();
    	timeStamp = anotherSummary.getTimeStamp();
    }
}
