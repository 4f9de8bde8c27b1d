package com.fentanix.deployment.common;

import java.io.File;
import java.util.Date;

//  This class contains values for the connection point data map file of a particular
//  source destination pair. These values are either obtained from the data map file directly or from 
//  the pair config file.

public class ConnectionPointDataMapFileSummary extends DataMapFileSummary
{

    public ConnectionPointDataMapFileSummary(String entriesString,
            String unmappedString, String timeStampString)
    {
        super(entriesString, unmappedString, timeStampString);
    }

    protected ConnectionPointDataMapFileSummary(int entries, int unmapped,
            Date date)
    {
        super(entries, unmapped, date);
    }

    public ConnectionPointDataMapFileSummary(String pairConfigPath)
    {
        // This constructor accepts the path of the pair config file for a pair.
        // The data map file is located in the folder in which the pair config file is stored.
        // The summary values are first read from the pair config file. If they are not present
        // or the map file has changed, they are read from the data map instead.

        File file = new File(pairConfigPath);
        // The map file is looked for in the same folder as the pair config file, as
        // DataMap_ConnectionPoint.xml.
        String pairFolder = file.getParent();
        String mapFilePath = pairFolder + File.separator
                + "DataMap_ConnectionPoint.xml"; //$NON-NLS-1$
        filename = mapFilePath;

        PairConfig pairConfig = new PairConfig(pairConfigPath);

        // Attempt to get the data from the pair config
        try
        {
            // Any failure while loading the pair config is swallowed. The summary then stays
            // absent and is read from the map file below.
            pairConfig.load(false);
            pairConfig.getMapFileSummary(this);
        }
        catch (Exception e)
        {
        }

        // Now get the data from the map file, if necessary
        if (!isPresent() || hasChanged())
        {
           DataMapFileSummary mapSummary = getDataFromDataMap(pairFolder);
           if (mapSummary != null)
           {
               setSummary(mapSummary);
           }
        }
    }

    /**
     * Returns null when the map cannot be loaded. The timestamp is the map file's last-modified
     * time; File.lastModified gives 0 for a missing file, which becomes the epoch date.
     */
    protected DataMapFileSummary getDataFromDataMap(String mapFilePath)
    {
        ConnectionPointDataMapFileSummary mapFileSummary = null;
        ConnectionPointDataMap dataMap = null;

        dataMap = new ConnectionPointDataMap(mapFilePath);
        try
        {
            dataMap.loadEnvData();
        }
        catch (Exception e)
        {
            return mapFileSummary;
        }

        // use the map file's last modified time as the time stamp
        File file = new File(dataMap.getDataFilePath());
        long modifiedTime = file.lastModified();
        Date date = new Date(modifiedTime);
        mapFileSummary = new ConnectionPointDataMapFileSummary(
                dataMap.getNumPairs(), dataMap.getNumUnmapped(), date);
        return mapFileSummary;
    }

    public String getMapType()
    {
        return "ConnectionPoint"; //$NON-NLS-1$
    }

    /**
     * Copies every field, including readFromFile, so this object also records where its values
     * came from.
     */
    protected void setSummary(DataMapFileSummary summary)
    {
        this.readFromFile = summary.readFromFile;
        this.entries = summary.getEntries();
        this.unmapped = summary.getUnmapped();
        this.timeStamp = summary.getTimeStamp();
    }
        
}
