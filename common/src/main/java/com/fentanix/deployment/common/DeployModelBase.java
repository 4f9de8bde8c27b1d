package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * The base class for all of the Deployment Data Models.
 * 
 */
public class DeployModelBase {
	private String dataFolderPath = null;
	private String dataFilePath = null;
	private String schemaResourcePackage = null;
	private String schemaResourcePath = null;
	
	private boolean dataLoaded = false;
	/**
	 * Set only through setDataLoaded; loading the file does not set it, so derived classes must
	 * mark the data loaded themselves.
	 */
	public boolean isDataLoaded()
	{
		return dataLoaded;
	}
	public void setDataLoaded(boolean dataLoaded)
	{
		this.dataLoaded = dataLoaded;
	}
	private java.util.Date lastModified = null;

	// only the derived classes can set these properties
	protected void initFileInfo( String dataFolderPath, String dataFileName, String schemaLocation, String xsdFileName )
	{
		this.dataFolderPath       = dataFolderPath;
		// Joins with the platform separator, e.g. folder "/tree/Pairs/P1" and file
		// "PairConfig.xml" give "/tree/Pairs/P1/PairConfig.xml".
		this.dataFilePath         = dataFolderPath+File.separator+dataFileName;
		this.schemaResourcePackage= schemaLocation;
		this.schemaResourcePath   = xsdFileName;
	}

	public String getDataFolderPath(){ return dataFolderPath; }
	public String getDataFilePath() { return dataFilePath; }
	public String getSchemaResourcePackage(){ return schemaResourcePackage; }
	public String getSchemaResourcePath(){ return schemaResourcePath; }

	/**
	 * Null until a load, save or updateFileLastModifiedTime has run.
	 */
	public Date getFileLastModified() { return lastModified; }
	
	/**
	 * Load data from the file referred to by this data model
	 * @return XML Doc loaded from an XML file
	 * @throws AbortOperationException
	 */
	protected Document loadDataFromXMLFile() throws AbortOperationException {
		Document doc;

		{
			// load data from the file
			Util.checkFileExists(dataFilePath, "", Messages.DeployModelBase_1); //$NON-NLS-1$

			doc = XPathUtil.loadXMLDocFromFile(dataFilePath, schemaResourcePackage, schemaResourcePath);
			
			// Taken after the load so isDataCurrent compares against the file time the loaded
			// document matches.
			lastModified = readFileLastModifiedTime();
		}
		return doc;
	}
	
	/**
	 * Save a modified in-memory XML document to the File associated with this data model
	 * @param doc a pointer to XML Document
	 * @throws AbortOperationException
	 */
	protected void saveDataToXMLFile(Document doc) throws AbortOperationException
	{
		// save the file
		XPathUtil.writeXMLDocumentToFile(doc, dataFilePath, true);
		
		// keep a copy of the last modified time of the file for change detection
		lastModified = readFileLastModifiedTime();
	}
	
	protected void updateFileLastModifiedTime()
	{
		lastModified = readFileLastModifiedTime();
	}
	
	private Date readFileLastModifiedTime()
	{
		File file = new File(dataFilePath);
		
		// lastModified() returns 0 for a missing or unreadable file, which gives a Date at the
		// epoch.
		long modifiedTime = file.lastModified();
		
		Date lastModified = new java.util.Date(modifiedTime);
		
		return lastModified;
	}

	/**
	 * The data loaded into the in-memory XML document created
	 * by this data model is current w.r.t. to the file on disk.
	 * @return {@code true} if the loaded data is current, otherwise {@code false}
	 */
	protected boolean isDataCurrent() 
	{
		if ( dataLoaded == false) {
			return false;
		}
		
		// Only a newer time marks the data stale; an equal or older one counts as current.
		// lastModified must have been set by a load, save or update first, or after() throws
		// NullPointerException.
		Date newLastModified = readFileLastModifiedTime();
		
		// if there is any change in the last modified time, file in memory is not current
		if ( newLastModified.after(lastModified) ) {
			return false;
		}
		else {
			return true;
		}
	}
}
