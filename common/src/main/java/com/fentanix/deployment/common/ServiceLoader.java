/*
 * Loads service data from XML files by parsing them with SAX handlers that fill a map created
 * here. The half-map loader groups Service objects into a TreeSet per type, and the data-map
 * loader groups ServicePair objects into a Vector per type. Both loaders log a parse or I/O
 * failure and return null, so callers must test for null before using the result.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

import org.xml.sax.SAXException;

public class ServiceLoader
{

    private static BaseLogger logger = BaseLogger.getBaseLogger(
            ServiceLoader.class, SubSystem.FDM );

    //
    // Load the Service Data from a HalfMap
    //
    public static HashMap<String, TreeSet<Service>> loadServiceDataFromHalfMap(
            String halfMapFile )
    {
        // Bulkload halfmap!
        HashMap<String, TreeSet<Service>> typeMap = new HashMap<String, TreeSet<Service>>();
        // The handler writes straight into typeMap, so a parse that stops early would leave it
        // partly filled; each catch replaces it with null instead.
        try
        {
            // Have to use a SAX handler to get this into properties for
            // a service.
            ServiceHalfMapSAXHandler saxHandler = new ServiceHalfMapSAXHandler(
                    typeMap );
            SimpleXMLParser.createReaderAndParseXML( saxHandler, halfMapFile );
        }
        catch ( SAXException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        catch ( FileNotFoundException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        catch ( IOException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        return typeMap;
    }

    //
    // Load the Service Data from a DataMap (typepair)
    //
    public static HashMap<String, Vector<ServicePair>> loadServiceDataFromDataMap(
            String dataMapFile )
    {
        HashMap<String, Vector<ServicePair>> typeMap = new HashMap<String, Vector<ServicePair>>();
        try
        {
            // The data-map handler fills typeMap in place in the same way, with a Vector of pairs
            // for each key.
            ServiceDataMapSAXHandler saxHandler = new ServiceDataMapSAXHandler(
                    typeMap );
            SimpleXMLParser.createReaderAndParseXML( saxHandler, dataMapFile );
        }
        catch ( SAXException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        catch ( FileNotFoundException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        catch ( IOException e )
        {
            logger.error( Util.staticStackToString( e ) );
            typeMap = null;
        }
        return typeMap;
    }

}
