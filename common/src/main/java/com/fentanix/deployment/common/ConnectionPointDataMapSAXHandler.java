/*
 * Reads a data map file with SAX and turns each Source and Destination element into a row of
 * strings. Child elements of Source or Destination become fields: startElement records each field
 * name in order with an empty value, and endElement builds the row when the section closes. The
 * first Source also fixes the column headers in fieldNames. MapItem ends are counted as items, and
 * a destination holding any "###" field counts as unmapped. The inSource and inDest flags and the
 * temporary maps carry state between the two callbacks.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConnectionPointDataMapSAXHandler extends DataMapSAXHandler
{
    private static BaseLogger logger = BaseLogger
            .getBaseLogger(ConnectionPointDataMapSAXHandler.class, SubSystem.FDM);

    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException
    {

        // The attribute dump is built only when debug logging is enabled, so normal parsing skips
        // the cost.
        if (logger.isDebugEnabled())
        {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String numStr = new StringBuilder("\n\t").append(new Integer(i + 1).toString()).append(". ").toString();//$NON-NLS-1$
                buf.append(numStr);

                buf.append("URI="); //$NON-NLS-1$
                buf.append(attributes.getURI(i));
                buf.append(numStr);

                buf.append("LocalName="); //$NON-NLS-1$
                buf.append(attributes.getLocalName(i));
                buf.append(numStr);

                buf.append("QName="); //$NON-NLS-1$
                buf.append(attributes.getQName(i));
                buf.append(numStr);

                buf.append("Type="); //$NON-NLS-1$
                buf.append(attributes.getType(i));
                buf.append(numStr);

                buf.append("Value="); //$NON-NLS-1$
                buf.append(attributes.getValue(i));
            }
            logger.debug(new StringBuilder("startElement\n\turi=").append(uri) //$NON-NLS-1$
                    .append("\n\tlocalName=").append(localName) //$NON-NLS-1$
                    .append("\n\tqName=").append(qName) //$NON-NLS-1$
                    .append("\n\tattributes=").append(buf.toString()).toString()); //$NON-NLS-1$
        }

        if ("DataMap".equals(qName)) //$NON-NLS-1$
        {
            // The root's type attribute is kept and later written back by saveEnvData as the
            // DataMap type.
            type = (attributes.getValue("type")); //$NON-NLS-1$
        }
        else if ("List".equals(qName) || "MapItem".equals(qName)) //$NON-NLS-1$ //$NON-NLS-2$
        {
        }
        else if ("Source".equals(qName)) //$NON-NLS-1$
        {
            sourceLabel = attributes.getValue("label"); //$NON-NLS-1$
            // Each Source starts fresh per-item maps and a new field list, which the following
            // Destination reuses after the Source end clears it.
            tempSourceDataMap = new HashMap <String, String>();
            tempFieldList = new ArrayList <String>();
            inSource = true;
        }
        else if ("Destination".equals(qName)) //$NON-NLS-1$
        {
            destLabel = attributes.getValue("label"); //$NON-NLS-1$
            tempDestDataMap = new HashMap <String, String>();
            inDest = true;
        }
        else // Source or Destination Item Tags are encountered over here
        {
            // Any other element is a field of the open section; its value starts as "" so a field
            // with no text still gets a column.
            if (inSource)
            {
                inSourceQName = qName;
                tempFieldList.add(qName);
                tempSourceDataMap.put(qName, ""); //$NON-NLS-1$
            }
            else if (inDest)
            {
                inDestQName = qName;
                tempFieldList.add(qName);
                tempDestDataMap.put(qName, ""); //$NON-NLS-1$
            }
        }

    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        logger.debug(new StringBuilder("endElement\n\turi=").append(uri) //$NON-NLS-1$
                .append("\n\tlocalName=").append(localName) //$NON-NLS-1$
                .append("\n\tqName=").append(qName).toString()); //$NON-NLS-1$

        if ("DataMap".equals(qName) || "List".equals(qName)) //$NON-NLS-1$ //$NON-NLS-2$
        {
        }
        else if ("MapItem".equals(qName)) //$NON-NLS-1$
        {
            // Counted at MapItem end, so numItems counts complete items rather than Source or
            // Destination elements.
            numItems++;
        }
        else if ("Source".equals(qName)) //$NON-NLS-1$
        {
            inSource = false;
            
            //check for fields already exists
            if (fieldNames.size() == 0)
            {
                fieldNames.add("Type"); //$NON-NLS-1$

                // add the field names collected inside the Source tag
                for (Iterator <String> itTempFieldList = tempFieldList.iterator(); itTempFieldList
                        .hasNext();)
                {
                    String text = itTempFieldList.next();
                    fieldNames.add(text);
                }
                fieldNames.add("Label"); //$NON-NLS-1$
            }

            // Row layout matches the headers: "Source", each field value unescaped in document
            // order, then the label. convertStringsToXML relies on that order for indexes 1 to 4.
            ArrayList <String> itemData = new ArrayList <String>();
            itemData.add("Source"); //$NON-NLS-1$
            for (Iterator < String > fieldIterator = tempFieldList.iterator(); fieldIterator
                    .hasNext();)
            {
                String field = fieldIterator.next();
                String data = tempSourceDataMap.get(field);
                itemData.add(XPathUtil.unescapeXMLText(data));
            }
            itemData.add(XPathUtil.unescapeXMLText(sourceLabel));
            sourceData.add(itemData);
            // Reset here so a later Source with no label attribute does not reuse this one.
            sourceLabel = ""; //$NON-NLS-1$
            tempSourceDataMap.clear();
            tempFieldList.clear();
        }
        else if ("Destination".equals(qName)) //$NON-NLS-1$
        {
            boolean foundUnmappedField = false;
            inDest = false;

            ArrayList <String> itemData = new ArrayList <String>();
            itemData.add("Destination"); //$NON-NLS-1$
            for (Iterator<String> fieldIterator = tempFieldList.iterator(); fieldIterator
                    .hasNext();)
            {
                String field = fieldIterator.next();
                String data = tempDestDataMap.get(field);
                itemData.add(XPathUtil.unescapeXMLText(data));
                // One "###" field is enough; the flag makes the destination count once, however
                // many fields hold the marker.
                if (data.equals("###")) //$NON-NLS-1$
                    foundUnmappedField = true;
            }
            itemData.add(XPathUtil.unescapeXMLText(destLabel));
            destData.add(itemData);

            if (foundUnmappedField)
                numUnMappedItems++;
            destLabel = ""; //$NON-NLS-1$
            tempDestDataMap.clear();
            tempFieldList.clear();

        }
        else // end element for one of the Source or Destination child item nodes
        {
            // Closing a field clears the current field name, checking the source map first, so
            // text after the element is not added to it.
            if (tempSourceDataMap.containsKey(qName))
                inSourceQName = ""; //$NON-NLS-1$
            else if (tempDestDataMap.containsKey(qName))
                inDestQName = ""; //$NON-NLS-1$
        }
    }
}
