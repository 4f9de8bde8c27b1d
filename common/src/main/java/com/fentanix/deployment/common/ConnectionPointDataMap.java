/*
 * Loads and saves the connection-point data map, an XML file of source and destination rows.
 * loadEnvData creates the file from a template if needed, parses it with
 * ConnectionPointDataMapSAXHandler and copies the handler's rows and counts into the inherited
 * fields. saveEnvData writes those rows back as a DataMap document and then refreshes lastModified
 * and the parent environment. convertStringsToXML turns one parsed row back into ConnectionPoint
 * XML.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class ConnectionPointDataMap extends DataMap
{
    private static BaseLogger logger = BaseLogger
            .getBaseLogger(ConnectionPointDataMap.class, SubSystem.FDM);

    public ConnectionPointDataMap(SourceDestPair parent)
    {
        super(parent, "Label_ConnectionPointMap", //$NON-NLS-1$
                "datamap_icon"); //$NON-NLS-1$
    }

    public ConnectionPointDataMap()
    {
        super(null, "ConnectionPoint"); //$NON-NLS-1$
    }

    public ConnectionPointDataMap(String mapFilePath)
    {
        super(mapFilePath, "ConnectionPoint"); //$NON-NLS-1$
    }
 
    public ConnectionPointDataMap(MapFile mapFile)
    {
        super(mapFile.getMapFile(), "ConnectionPoint"); //$NON-NLS-1$
        mapFile.getMapFile();
    }

    /**
     * Index 0 holds the row type ("Source" or "Destination", as the SAX handler builds rows);
     * indexes 1 to 4 go to name, object store, isolated region and label. A row with fewer than
     * five entries throws IndexOutOfBoundsException.
     */
    protected String convertStringsToXML(String type, ArrayList <String> strings, int tabs)
    {
        ConnectionPoint info = new ConnectionPoint(
                strings.get(1), strings.get(2), strings.get(3), strings.get(4));
        return info.getAsXML(type, tabs);
    }

    public int getTypeNumber()
    {
        return 3;
    }

    public void loadEnvData() throws AbortOperationException
    {
        // used to read and parse the data map file
        DataMapSAXHandler saxHandler = new ConnectionPointDataMapSAXHandler();

        // reset data
        sourceData.clear();
        destData.clear();

        // If we haven't yet generated a data map file from the template,
        // do so
        if (! Util.fileExists(dataFilePath))
        {
            Util.extractResourceFile(this, templateFilePath, dataFilePath);
        }

        try
        {
            SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFilePath);
            dataLoaded = true;
        }
        catch (SAXException e)
        {
            String message = e.getMessage();
            // Each parse or I/O failure is rethrown with its own message and the original
            // exception as cause.
            throw new AbortOperationException(message, e);
        }
        catch (FileNotFoundException e)
        {
            String message = e.getMessage();
            throw new AbortOperationException(message, e);
        }
        catch (IOException e)
        {
            String message = e.getMessage();
            throw new AbortOperationException(message, e);
        }
        mapTypeName = saxHandler.getType();
        fieldNames = saxHandler.getFieldNames();
        sourceData = saxHandler.getSourceData();
        destData = saxHandler.getDestData();
        numUnmapped = saxHandler.getNumUnmappedItems();
        numPairs = saxHandler.getNumItems();

        // Recorded after a successful load so later checks can tell whether the file changed on
        // disk.
        lastModified = readFileLastModifiedTime();
    }

    /**
     * Fails before building anything if the target cannot be used for output. A write error is
     * logged and thrown; lastModified and the parent environment are then left unchanged.
     */
    public void saveEnvData() throws AbortOperationException
    {
        if (!Util.isOutputFileUsable(dataFilePath))
        {
            throw new AbortOperationException(NLS.bind(
                    Messages.EnvironmentDataBase_2, dataFilePath));
       }
       
        // The whole document is built in memory first, so nothing is opened for writing until the
        // content is ready.
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        StringBuffer sb = new StringBuffer();
        sb.append(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(newLine); //$NON-NLS-1$
        sb.append("<DataMap version=\"1\" type=\"") //$NON-NLS-1$
                .append(mapTypeName).append("\">").append(newLine); //$NON-NLS-1$
        sb.append("\t<List>").append(newLine); //$NON-NLS-1$
        appendMappedItems(sb, 3);
        sb.append("\t</List>").append(newLine); //$NON-NLS-1$
        sb.append("</DataMap>").append(newLine); //$NON-NLS-1$
        String osmFileContents = sb.toString();

        BufferedWriter out = null;
        String msg = NLS.bind(Messages.OSMFileCreator2_43, dataFilePath);
        try
        {
            Writer writer = new OutputStreamWriter(new FileOutputStream(
                    dataFilePath), "UTF-8"); //$NON-NLS-1$
            out = new BufferedWriter(writer);
            out.write(osmFileContents);
            // Closing inside the try lets a failed flush surface as an IOException; the
            // closeQuietly call in finally covers the path where write throws first.
            out.close();
            // Read only after close so the timestamp matches the content just written.
            lastModified = readFileLastModifiedTime();
        }
        catch (UnsupportedEncodingException e)
        {
            logger.error(msg);
            throw new AbortOperationException(msg, e);
        }
        catch (FileNotFoundException e)
        {
            logger.error(msg);
            throw new AbortOperationException(msg, e);
        }
        catch (IOException e)
        {
            logger.error(msg);
            throw new AbortOperationException(msg, e);
        }
        finally
        {
            Util.closeQuietly(out);
        }

        // Reached only after a successful write, because each failure path throws first.
        updateParentEnvironment();
    }
}
