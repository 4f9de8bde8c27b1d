package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.xml.sax.SAXException;

/**
 * Summarizes a HalfMap_Service.xml file
 * 
 */
public class ServiceHalfMapFileSummary extends HalfMapFileSummary 
{	
	public ServiceHalfMapFileSummary(String entriesString, String labelsString, String timeStampString) 
	{
		super(entriesString, labelsString, timeStampString);
	}

	protected ServiceHalfMapFileSummary(int entries, int labels, Date date) 
	{
		super(entries, labels, date);
	}
    
	/**
	 * Create a new ServiceHalfMapFileSummary object for a Service HalfMap data file
	 * @param environmentConfigPath
	 */
	public ServiceHalfMapFileSummary(String environmentConfigPath) {

		File file = new File(environmentConfigPath);
		String environmentFolder = file.getParent();

		// The service half map file is expected beside the environment config file.
		String mapFilePath = (environmentFolder == null ? "" : environmentFolder + File.separator) + "HalfMap_Service.xml";
		filename = mapFilePath;
		
		// Check if we have summary information for this Service HalfMap in the environment config
		EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(environmentConfigPath); 
		
		// The summary stored in the config is only a shortcut. Any failure here is ignored and the
		// file is parsed directly below.
		try
		{
			envConfig.load(false);
			envConfig.getMapFileSummary(this);
		}
		catch (Exception e)
		{
			// we don't want to throw any exceptions, if it fails then load directly
		}

		// Load directly if no summary is present or the file has changed
		if (!isPresent() || hasChanged())
		{
			// Also taken when the config load failed, because no summary is then present.
			setSummary(getDataFromHalfMap(mapFilePath));
		}
	}

	@Override
	protected HalfMapFileSummary getDataFromHalfMap(String serviceHalfMap) 
	{
		ServiceHalfMapFileSummary mapFileSummary = null;
		int numServices = 0;
		int numLabels = 0;

    	// Parse the actual file 
    	try
		{
			Util.checkFileExists(serviceHalfMap, "", "HalfMap_Service.xml Data File not found: ");

			try
			{
				ServiceHalfMapSAXHandler saxHandler = new ServiceHalfMapSAXHandler(null);

				SimpleXMLParser.createReaderAndParseXML(saxHandler,serviceHalfMap);

				numServices = saxHandler.getNumServices();
				numLabels = saxHandler.getNumLabeledServices();
			}
			catch (SAXException e) 
			{
				// On a parse failure the counts stay 0, since they are read only after a
				// successful parse. A summary with the file's timestamp is still returned.
				logger.error(Util.staticStackToString(e));
			}
			catch (FileNotFoundException e) 
			{
				logger.error(Util.staticStackToString(e));
			}
			catch (IOException e) 
			{
				logger.error(Util.staticStackToString(e));
			}		

			// Use the file's last modified time as the time stamp
			File file = new File(serviceHalfMap);
			long modifiedTime = file.lastModified(); 
			Date date = new Date(modifiedTime);   
			
			mapFileSummary = new ServiceHalfMapFileSummary(numServices, numLabels, date);
			// Marks this summary as computed from the file, not taken from the config.
			mapFileSummary.readFromFile = true;/* we just read to figure it out */
		}
    	catch (AbortOperationException e) 
		{
    		logger.error(Util.staticStackToString(e));
    		// Entries and labels of -1 with no date mean the file was not found.
    		mapFileSummary = new ServiceHalfMapFileSummary(-1, -1, null);			
		}

    	return mapFileSummary;
	}

	@Override
	public String getMapType()
	{
		return "Service";
	}

	@Override
	protected void setSummary(HalfMapFileSummary summary)
	{
		// Copies the fields into this object, because the constructor cannot replace itself with
		// the summary it computed.
		this.readFromFile = summary.readFromFile;
		this.entries = summary.getEntries();
		this.labels = summary.getLabels();
		this.timeStamp = summary.getTimeStamp();		
	}

}
