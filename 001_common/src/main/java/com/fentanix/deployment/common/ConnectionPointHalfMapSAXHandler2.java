package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the connection point half map file into rows of strings for the half map table: a header
 * row of field names and one row per Item, counting the items and the labeled items.
 */
public class ConnectionPointHalfMapSAXHandler2 extends DefaultHandler
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(ConnectionPointHalfMapSAXHandler2.class, SubSystem.FDM);
    private String type = "";
    private String label = "";
    private String inQName = "";
    private int numItems = 0;
    private int numLabeledEntries = 0;
    /**
     * fieldNames is the header row: "Label", then the field elements of the first Item in order.
     * envData holds one row per Item: the label, then the field texts in document order.
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();
    private ArrayList<ArrayList<String>> envData = new ArrayList<ArrayList<String>>();
    private HashMap<String, String> tempDataMap = new HashMap<String, String>();
    private ArrayList<String> tempFieldList = new ArrayList<String>();

    public ConnectionPointHalfMapSAXHandler2()
    {
    }

    public String getType()
    {
        return type;
    }

    public int getNumItems()
    {
        return numItems;
    }

    public int getNumLabeledItems()
    {
        return numLabeledEntries;
    }

    public ArrayList<ArrayList<String>> getEnvData()
    {
        return envData;
    }

    public ArrayList<String> getFieldNames()
    {
        return fieldNames;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        logger.debug("startElement\n\tqName=" + qName);

        if ("HalfMap".equals(qName))
        {
            type = attributes.getValue("type");
        }
        else if ("Item".equals(qName))
        {
            label = attributes.getValue("label");
            label = (label != null) ? label : "";
            tempDataMap.clear();
            tempFieldList.clear();
        }
        else if (!"List".equals(qName))
        {
            // Any other element is a field of the current Item; its text is collected from empty.
            inQName = qName;
            tempFieldList.add(qName);
            tempDataMap.put(qName, "");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        if ("Item".equals(qName))
        {
            ++numItems;
            if (label.length() > 0)
            {
                ++numLabeledEntries;
            }
            if (fieldNames.size() == 0)
            {
                fieldNames.add("Label");
                fieldNames.addAll(tempFieldList);
            }
            ArrayList<String> itemData = new ArrayList<String>();
            itemData.add(XPathUtil.unescapeXMLText(label));
            for (String field : tempFieldList)
            {
                itemData.add(XPathUtil.unescapeXMLText(tempDataMap.get(field)));
            }
            envData.add(itemData);
            label = "";
        }
        else if (tempDataMap.containsKey(qName))
        {
            inQName = "";
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
        // A parser may split one text node over several calls, so the chunks are appended.
        if (inQName.length() > 0)
        {
            tempDataMap.put(inQName, tempDataMap.get(inQName) + new String(ch, start, length));
        }
    }

    @Override
    public void warning(SAXParseException ex)
    {
        logger.warn("Recoverable parser warning\n" + Util.staticStackToString(ex));
    }

    @Override
    public void error(SAXParseException ex) throws SAXException
    {
        throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException
    {
        throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
    }
}
