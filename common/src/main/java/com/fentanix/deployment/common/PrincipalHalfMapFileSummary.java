package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.xml.sax.SAXException;

/**
 * This class is used to store an object&#39;s status and populate it with data
 * from the Principal Half Map file.
 */
public class PrincipalHalfMapFileSummary extends HalfMapFileSummary
{

    public PrincipalHalfMapFileSummary(String entriesAsString, String labelsAsString,
        String timeStamp)
    {
        super(entriesAsString, labelsAsString, timeStamp);
    }
    
    protected PrincipalHalfMapFileSummary(int entriesInt, int labelsInt, Date timeStampFromDate)
    {
        super(entriesInt, labelsInt, timeStampFromDate);
    }

    public PrincipalHalfMapFileSummary(String envIniFullPath)
    {
        super();
        File envIniFile = new File(envIniFullPath);
        String dirname = envIniFile.getParent();
        // The map file sits beside the environment file. For example, "/cfg/env.ini" gives "/cfg"
        // + File.separator + "HalfMap_Principal.xml".
        String xmlFileName = (dirname == null ? "" : dirname + File.separator) + "HalfMap_Principal.xml";
        filename = xmlFileName;
        
        EnvironmentXmlConfig xmlConfig = new EnvironmentXmlConfig(envIniFullPath);
        
        try
        {

            xmlConfig.load(false);
            xmlConfig.getMapFileSummary(this);

        }
        catch (Exception e)
        {

            // Ignored; the summary is recomputed below when it is missing or has changed.
        }

        // Otherwise the summary found by the load above is kept. If that load failed, this object
        // stays as super() built it.
        if (!isPresent() || hasChanged())
        {
            HalfMapFileSummary updatedSummary = getDataFromHalfMap(xmlFileName);
            setSummary(updatedSummary);
        }
    }

    /*
     * Given a path and HalfMap filename, open and parse the file to determine counts of Items
     * 
     * @return HalfMapFileSummary object; counts of -1 and no time stamp if the file is not found
     */
    @Override
    protected HalfMapFileSummary getDataFromHalfMap(String securityPrincipalHalfMap)
    {
        PrincipalHalfMapFileSummary pCurObj = null;
        int entries = 0;
        int labels = 0;

        try
        {
            Util.checkFileExists(securityPrincipalHalfMap, "", "HalfMap_Principal.xml Data File not found: ");

            try
            {
                // Parse the XML data to count items and labeled items
                PrincipalHalfMapSAXHandler2 handler = new PrincipalHalfMapSAXHandler2();

                SimpleXMLParser.createReaderAndParseXML(handler, securityPrincipalHalfMap);

                // The counts are read only after a complete parse, so a parse error leaves both at
                // 0 rather than at a partial count. The summary is still built with the file's
                // time stamp and marked as read from the file.
                entries = handler.getNumItems();
                labels = handler.getNumLabeledItems();
            }
            catch (SAXException e)
            {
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

            // Load up HalfMap root File object
            File halfMapXml = new File(securityPrincipalHalfMap);
            long lastModTime = halfMapXml.lastModified();
            Date lastModDate = new Date(lastModTime);

            pCurObj = new PrincipalHalfMapFileSummary(entries, labels, lastModDate);
            pCurObj.readFromFile = true;
        }
        catch (AbortOperationException aoe)
        {
            logger.error(Util.staticStackToString(aoe));
            // A missing file yields counts of -1 and no time stamp, and readFromFile is not set on
            // that result.
            pCurObj = new PrincipalHalfMapFileSummary(-1, -1, null);
        }
        return pCurObj;
    }

    @Override
    public String getMapType()
    {
        return "Principal";
    }
    
    @Override
    protected void setSummary(HalfMapFileSummary fromMap)
    {
        // Copies every field except filename, so this object keeps its own path.
        this.readFromFile = fromMap.readFromFile;
        this.entries = fromMap.getEntries();
        this.labels = fromMap.getLabels();
        this.timeStamp = fromMap.getTimeStamp();
    }
}
