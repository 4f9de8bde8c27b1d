package com.fentanix.deployment.common;

import java.io.File;
import java.util.Date;

/**
 * Summary of an object store map file that also counts the storage policy and storage area pairs
 * and their unmapped entries.
 */
public class ObjectStoreDataMapFileSummary extends DataMapFileSummary
{
	protected int storagePolicyEntries;
	protected int storageAreaEntries;
	protected int unmappedStoragePolicies;
	protected int unmappedStorageAreas;
	
	public ObjectStoreDataMapFileSummary(String entriesString, String unmappedString,
			String timeStampString) 
	{
		super(entriesString, unmappedString, timeStampString);
	}
	
	protected ObjectStoreDataMapFileSummary(int entries, int unmapped, Date ts)
	{
		super(entries, unmapped, ts);
	}

	/**
	 * Use the pairConfigPath to set the filename field and read the summary 
	 * information from the pair configuration. If the map file is not present 
	 * or has changed, the summary is rebuilt from the DataMap XML file itself.
	 * @param pairConfigPath - the absolute path to a PairConfig describing the source-dest pair
	 */
	public ObjectStoreDataMapFileSummary(String pairConfigPath)
	{
		File file = new File(pairConfigPath);
		String pairFolder = file.getParent();
		// The map file sits next to the pair config. For example, /a/b/pair.xml gives
		// /a/b/DataMap_ObjectStore.xml.
		String mapFilePath = pairFolder+File.separator+"DataMap_ObjectStore.xml";
		filename = mapFilePath;
		PairConfig pairConfig = new PairConfig(pairConfigPath);
		
		try {
			// read in the initial summary data from the config
			pairConfig.load(false);
			pairConfig.getMapFileSummary(this);
		} catch (Exception e) {
			// just let the summary remain uninitialized
		}
		
		// The map file is reread only when the summary from the config is absent or out of date.
		if(!isPresent() || hasChanged())
		{
			// read in the data from the map file itself
			DataMapFileSummary dfs = getDataFromDataMap(pairFolder);
			if (dfs != null)
			{
				setSummary(dfs);
			}
		}
	}
	
	/**
	 * Each value is parsed on its own; null or non-numeric text gives -1. For example, "12" gives
	 * 12 and "abc" gives -1.
	 */
	void setStoragePolicySummary(String entriesString, String unmappedString)
	{		
		try
		{
			storagePolicyEntries = Integer.parseInt(entriesString);
		}
		catch (Exception e)
		{
			storagePolicyEntries = -1;
		}
		
		try
		{
			unmappedStoragePolicies = Integer.parseInt(unmappedString);
		}
		catch (Exception e)
		{
			unmappedStoragePolicies = -1;
		}
	}
	
	/**
	 * Same parsing rules as setStoragePolicySummary.
	 */
	void setStorageAreaSummary(String entriesString, String unmappedString)
	{		
		try
		{
			storageAreaEntries = Integer.parseInt(entriesString);
		}
		catch (Exception e)
		{
			storageAreaEntries = -1;
		}
		
		try
		{
			unmappedStorageAreas = Integer.parseInt(unmappedString);
		}
		catch (Exception e)
		{
			unmappedStorageAreas = -1;
		}
	}

	public int getStoragePolicyEntries() {
		return storagePolicyEntries;
	}

	public void setStoragePolicyEntries(int entries) {
		this.storagePolicyEntries = entries;
	}

	public int getUnmappedStoragePolicies() {
		return unmappedStoragePolicies;
	}

	public void setUnmappedStoragePolicies(int unmapped) {
		this.unmappedStoragePolicies = unmapped;
	}
	
	public int getStorageAreaEntries() {
		return storageAreaEntries;
	}

	public void setStorageAreaEntries(int entries) {
		this.storageAreaEntries = entries;
	}

	public int getUnmappedStorageAreas() {
		return unmappedStorageAreas;
	}

	public void setUnmappedStorageAreas(int unmapped) {
		this.unmappedStorageAreas = unmapped;
	}

	/**
	 * Loads the object store data map from the given location and returns an 
	 * ObjectStoreDataMapFileSummary built from it.
	 * 
	 * @param mapFilePath - the location passed to the ObjectStoreDataMap
	 * @return a new DataMapFileSummary, or null if the data map could not be loaded.
	 */
	protected DataMapFileSummary getDataFromDataMap(String mapFilePath)
	{
		ObjectStoreDataMapFileSummary mapFileSummary = null;
		ObjectStoreDataMap dataMap = null;

		// load the file from its XML data 
		dataMap = new ObjectStoreDataMap(mapFilePath);
		
		try
		{
			dataMap.loadEnvData();
		}
		catch (Exception e)
		{
			// Any load failure yields null.
			return mapFileSummary;
		}
		
		// convert the timestamp from long to date
		File file = new File(dataMap.getDataFilePath());
		// File.lastModified returns 0 for a missing file, which would give a timestamp at the
		// epoch.
		long modifiedTime = file.lastModified();
		Date ts = new Date(modifiedTime);
		
		// create a new summary
		mapFileSummary = new ObjectStoreDataMapFileSummary(dataMap.getNumPairs(), dataMap.getNumUnmapped(), ts);
		
		// add in the storage info
		mapFileSummary.setStoragePolicyEntries(dataMap.getNumStoragePolicyPairs());
		mapFileSummary.setUnmappedStoragePolicies(dataMap.getNumUnmappedStoragePolicies());
		mapFileSummary.setStorageAreaEntries(dataMap.getNumStorageAreaPairs());
		mapFileSummary.setUnmappedStorageAreas(dataMap.getNumUnmappedStorageAreas());
		
		return mapFileSummary;
	}
	
	public String getStoragePolicySummary()
	{
		return getDescription(getStoragePolicyEntries(), getUnmappedStoragePolicies());
	}
	
	public String getStorageAreaSummary()
	{
		return getDescription(getStorageAreaEntries(), getUnmappedStorageAreas());
	}
	
	public String getMapType()
	{
		return "ObjectStore";
	}
	
	/**
	 * dfs must be an ObjectStoreDataMapFileSummary, or the cast throws ClassCastException. Every
	 * field is overwritten, including readFromFile and the timestamp.
	 */
	protected void setSummary(DataMapFileSummary dfs)
	{
		ObjectStoreDataMapFileSummary summary = (ObjectStoreDataMapFileSummary)dfs;
		readFromFile=summary.readFromFile;
		entries=summary.getEntries();
		unmapped=summary.getUnmapped();
		storagePolicyEntries = summary.getStoragePolicyEntries();
		unmappedStoragePolicies = summary.getUnmappedStoragePolicies();
		storageAreaEntries = summary.getStorageAreaEntries();
		unmappedStorageAreas = summary.getUnmappedStorageAreas();
		timeStamp=summary.getTimeStamp();
	}
}
