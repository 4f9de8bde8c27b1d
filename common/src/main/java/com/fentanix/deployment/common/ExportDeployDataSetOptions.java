/*
 * Carries the settings for an export: the export manifest, deploy data set, temp folder and log
 * file paths, plus one flag. A caller fills them in through the setters before handing the object
 * on, and the readers get them back through the getters.
 */
package com.fentanix.deployment.common;

/**
 * Simple struct-like holder of options to the Export utility.
 */
public class ExportDeployDataSetOptions
{
	private String  exportManifest;
	private String  deployDataset;
	private boolean deleteDestinationFilesOnError;
	private String  tempFolder;
	private String	logFile;
	
	public ExportDeployDataSetOptions()
	{
		exportManifest = null;
		deployDataset = null;
		// The flag is the only setting with a non-empty default: it starts true, while every
		// string starts as null until its setter is called.
		deleteDestinationFilesOnError = true;
		tempFolder = null;
		logFile = null;
	}
	
	/**
	 * Pass false to switch the flag off; it stays true unless this is called.
	 */
	public void setDeleteDestinationFilesOnError(boolean deleteOnError)
	{
		deleteDestinationFilesOnError = deleteOnError;
	}
	public void setExportManifest(String exportManifest)
	{
		this.exportManifest = exportManifest;
	}

	public void setDeployDataSet(String deployDataset)
	{
		this.deployDataset = deployDataset;
	}

	public void setTempFolder(String tempFolder)
	{
		this.tempFolder = tempFolder;
	}

	public void setLogFile(String logFile)
	{
		this.logFile = logFile;
	}

	public String getExportManifest()
	{
		return exportManifest;
	}
	public String getDeployDataSet()
	{
		return deployDataset;
	}
	public boolean getDeleteDestinationFilesOnError()
	{
		return deleteDestinationFilesOnError;
	}

	public String getTempFolder()
	{
		return tempFolder;
	}
	
	public String getLogFile()
	{
		return logFile;
	}
}
