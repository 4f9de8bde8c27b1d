package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class HalfMap implements ITreeNodeAdapter
{
	protected Environment parent = null;
	protected String labelId = null;
	protected String iconId = null;
	protected static final Object[] noChildren = new Object[] {};	

	protected String dataFileName = null;
	protected String schemaPackage = null;
	protected String schemaPath = null;
	protected ArrayList<String> fieldNames = new ArrayList<String>();
	protected ArrayList<ArrayList<String>> envData = new ArrayList<ArrayList<String>>();
	protected int numLabels = 0;
	protected boolean isLoaded = false; // Set to true when the data has been loaded.
	protected Date lastModified = null; // The HalfMap's file's last modified time

	protected HalfMap(Environment parent, String labelId, String iconId)
	{
		this.parent = parent;
		this.labelId = labelId;
		this.iconId = iconId;
	}
	
	public String getDataFileName()
	{
		return dataFileName;
	}

	public Label getLabel()
	{
		return new Label(LabelType.LABEL_RESOURCE_ID, labelId);
	}
	
	public String getIconId()
	{
		return iconId;
	}
	
	public Object getParent()
	{
		return parent;
	}
	
	public abstract int getTypeNumber();
	
	public Object[] getChildren()
	{
		return noChildren;
	}
	
	public int getNumLabels()
	{
		return numLabels;
	}

	protected void setFileInfo(String dataFileName, String schemaPackage, String schemaPath)
	{
		this.dataFileName = dataFileName;
		this.schemaPackage = schemaPackage;
		this.schemaPath = schemaPath;
	}

	/**
	 * Each call adds one row with the values in argument order; calling it with no arguments adds
	 * an empty row.
	 */
	public void addEnvData(String...field)
	{
		ArrayList<String> values = new ArrayList<String>();

		int numFields = field.length;
		for (int i = 0; i < numFields; ++i)
		{
			String data = field[i];
			values.add(data);	
		}
		envData.add(values);
	}	

	// empty the envdata array
	public void clearEnvData()
	{
		envData.clear();
	}	

	// return a working copy with a new array and new envdata arraylists
	// use this to make changes
	// call useWorkingCopyOfEnvData when done to use the working copy in the map
	public Object[] createWorkingCopyOfEnvData()
	{
		return createWorkingCopyOfEnvData2().toArray();
	}

	// return a working copy with a new array and new envdata arraylists
	// use this to make changes
	// call useWorkingCopyOfEnvData when done to use the working copy in the map
	public ArrayList<ArrayList<String>> createWorkingCopyOfEnvData2()
    {
          // Rows are new lists, but the strings in them are shared, which is harmless since
          // strings are immutable.
          return dataCopy(envData);
    }

	// replace envdata in this map with a copy of the passed-in array
	public void useWorkingCopyOfEnvData(ArrayList<ArrayList<String>> workingCopyOfEnvData)
	{
		// empty envdata array
		envData.clear();
		
		// fill envdata array
		envData = dataCopy(workingCopyOfEnvData);
	}

    // return a new copy of the passed in array, with new arraylists
    protected ArrayList<ArrayList<String>> dataCopy(ArrayList<ArrayList<String>> old)
    {
          ArrayList<ArrayList<String>> copy = new ArrayList<ArrayList<String>>();

          Iterator<ArrayList<String>> iter = old.iterator();
          while (iter.hasNext())
          {
				Iterator<String> iter2 = iter.next().iterator();
				ArrayList<String> values = new ArrayList<String>();
				while (iter2.hasNext())
				{			
					  values.add(iter2.next());
				}
				copy.add(values);
          }
          return copy;
    }

	// make sure data is not unloaded or out of date
	// loads data if necessary
	public void refreshData() throws AbortOperationException
	{
		// Data is reloaded only when it was never loaded or the file changed since the last load.
		if (isDataCurrent())
			return;

		loadEnvData();
	}

	public abstract void loadEnvData() throws AbortOperationException;
	public abstract void saveEnvData() throws AbortOperationException;
 

    /**
     * Errors from updateInfo are dropped, so this method never throws.
     */
    protected void updateParentEnvironment()
    {
    	try
    	{
    		((Environment)getParent()).updateInfo(this);
    	}
    	catch (AbortOperationException e)
    	{}
    }



	//  return the data arraylist of arraylists
	// this is the working copy of the map's data
	// this may not be the same as the data stored in the data file
	// caution!
    public ArrayList<ArrayList<String>> getEnvData()
    {
          // Returns the live list; changes made here affect the map without going through a
          // working copy.
          return envData;
    }

    public ArrayList<String> getFieldNames()
    {
          return fieldNames;
    }

    public Date getFileLastModified()
    {
    	return lastModified;
    }
    
    // get the last modified time from the map file itself
    protected Date readFileLastModifiedTime()
    {
    	// get the time from the file system
    	File file = new File(dataFileName);
    	// File.lastModified returns 0 for a missing file, giving a date in 1970.
    	long modifiedTime = file.lastModified();
    	return new Date(modifiedTime);
    }

    // check that the file has not been modified after lastModified
    // return false if file not loaded yet
    public boolean isDataCurrent()
    {
    	// if file not loaded yet, return false
    	if (!isLoaded)
    		return false;

    	// get the time from the file system
    	Date newLastModified = readFileLastModifiedTime();
    	
    	// return false if last modified time has been updated
    	return !newLastModified.after(lastModified);
    }
}
