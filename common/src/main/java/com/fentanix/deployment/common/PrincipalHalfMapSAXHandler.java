/*
 * Turns a half map XML document into a header row and one row of strings per Item, while counting
 * the items and how many have a non-empty label. The parser calls startElement, characters and
 * endElement in document order. An Item start resets the per-item field list and text map, every
 * other non-structural element start opens a field, characters appends text to the open field, and
 * the Item end builds the row and clears per-item state. The type attribute of HalfMap is kept for
 * getType. Errors and fatal errors stop the parse by throwing, while most remaining callbacks only
 * log.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides SAX parsing functionality for the half map XML file.
 */
public class PrincipalHalfMapSAXHandler extends DefaultHandler implements LexicalHandler
{

    private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalHalfMapSAXHandler.class, SubSystem.FDM);
    /**
     * Holds the type attribute of the HalfMap element: null if that element lacks the attribute,
     * and "" if no HalfMap element is seen.
     */
    private String type = "";
    /**
     * Label of the current Item as given by its label attribute, reset to "" when the Item ends.
     */
    private String label = "";
    /**
     * Name of the field element whose text is being collected; while it is empty, characters are
     * ignored, which keeps whitespace between elements out of field values.
     */
    private String inQName = "";
    protected boolean inStorageAreaList = false;
    protected boolean inStoragePolicyList = false;
    private int numItems = 0;
    private int numLabeledEntries = 0;
    /**
     * Header row: "Label" followed by the field names of the first Item, filled once while the
     * list is still empty.
     */
    protected ArrayList<String> fieldNames = new ArrayList<String>();
    /**
     * One row per Item, shaped like fieldNames: the label first, then each field's text in the
     * order the fields appeared.
     */
    protected ArrayList<ArrayList<String>> envData = new ArrayList<ArrayList<String>>();
    protected ArrayList<ArrayList<String>> workingCopyOfEnvData;
    /**
     * Maps each field name of the current Item to its accumulated text; a new map is created at
     * each Item start.
     */
    HashMap<String, String> tempDataMap = new HashMap<String, String>();
    /**
     * Field names of the current Item in document order; null until the first Item starts.
     */
    ArrayList<String> tempFieldList = null;

    public PrincipalHalfMapSAXHandler()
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

    /**
     * Returns the handler's own list, so changes made by the caller show in later reads.
     */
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
        // Builds the attribute dump only when debug logging is on, so the per-attribute string
        // work is skipped otherwise.
        if (logger.isDebugEnabled())
        {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String numStr = "\n\t" + new Integer(i + 1).toString() + ". ";
                buf.append(numStr);
                buf.append("URI=");
                buf.append(attributes.getURI(i));
                buf.append(numStr);
                buf.append("LocalName=");
                buf.append(attributes.getLocalName(i));
                buf.append(numStr);
                buf.append("QName=");
                buf.append(attributes.getQName(i));
                buf.append(numStr);
                buf.append("Type=");
                buf.append(attributes.getType(i));
                buf.append(numStr);
                buf.append("Value=");
                buf.append(attributes.getValue(i));
            }

            logger.debug("startElement\n\turi=" + uri + "\n\tlocalName=" + localName + "\n\tqName=" + qName
                + "\n\tattributes=" + buf.toString());
        }

        if ("HalfMap".equals(qName))
        {
            type = attributes.getValue("type");
        }
        else if ("List".equals(qName))
        {
        }
        else if ("Item".equals(qName))
        {
            // getValue returns null when the Item has no label attribute; endElement counts a
            // label only when it is non-null and non-empty.
            label = attributes.getValue("label");
            tempDataMap = new HashMap<String, String>();
            tempFieldList = new ArrayList<String>();
        }
        else
        {
            // Any element other than HalfMap, List and Item is treated as a field of the current
            // Item; its value starts as "" so characters can append to it.
            inQName = qName;
            tempFieldList.add(qName);
            tempDataMap.put(qName, "");
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        logger.debug("endElement\n\turi=" + uri + "\n\tlocalName=" + localName + "\n\tqName=" + qName);

        if ("HalfMap".equals(qName))
        {
        }
        else if ("List".equals(qName))
        {
        }
        else if ("Item".equals(qName))
        {
            // Example: for <Item label="a"><Name>n1</Name><Id>5</Id></Item> followed by an Item
            // with no label, numItems ends at 2, numLabeledEntries at 1, fieldNames is [Label,
            // Name, Id], and each row holds the label and then the Name and Id texts.
            ++numItems;
            if (label != null && label.length() > 0)
            {
                ++numLabeledEntries;
            }
            // The header comes from the first Item only; later rows follow their own field order
            // and length, so they line up with the header only when every Item has the same fields
            // in the same order.
            if (fieldNames.size() == 0)
            {
                fieldNames.add("Label");
                for (Iterator<String> itTempFieldList = tempFieldList.iterator(); itTempFieldList.hasNext();)
                {
                    String text = itTempFieldList.next();
                    fieldNames.add(text);
                }
            }
            ArrayList<String> itemData = new ArrayList<String>();
            itemData.add(XPathUtil.unescapeXMLText(label));

            for (Iterator<String> itTempFieldList = tempFieldList.iterator(); itTempFieldList.hasNext();)
            {
                String field = itTempFieldList.next();
                String data = tempDataMap.get(field);
                itemData.add(XPathUtil.unescapeXMLText(data));
            }
            envData.add(itemData);
            // Clearing per-item state here keeps this Item's label and fields out of the next row.
            label = "";
            tempDataMap.clear();
            tempFieldList.clear();
        }
        else
        {
            // End of a field element: stop collecting its text.
            if (tempDataMap.containsKey(qName))
            {
                // Clearing inQName ends collection, so text after the closing tag, such as
                // indentation, is not appended to this field.
                inQName = "";
            }
        }
    }

    @Override
    public void characters(char ch[], int start, int length)
    {
        String data = new String(ch, start, length);
        logger.debug("characters\n\tch='" + data + "'\n\tstart=" + new Integer(start).toString() + "\n\tlength="
            + new Integer(length).toString());

        // A parser may deliver one text node in several characters calls, so each piece is
        // appended rather than replacing the stored value.
        if (inQName.length() > 0)
        {
            String text = tempDataMap.get(inQName);
            tempDataMap.put(inQName, text + data);
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        logger.debug("endDocument");
    }

    @Override
    public void endPrefixMapping(String prefix)
    {
        logger.debug("endPrefixMapping\n\tprefix=" + prefix);
    }

    @Override
    public void warning(SAXParseException ex)
    {
        logger.warn("Recoverable parser warning\n" + Util.staticStackToString(ex));
    }

    @Override
    public void error(SAXParseException ex) throws SAXException
    {
        // Throwing turns a recoverable parse error into a failure that ends the parse, unlike
        // warning, which only logs.
        throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
    }

    @Override
    public void fatalError(SAXParseException ex) throws SAXException
    {
        throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
    }

    @Override
    public void ignorableWhitespace(char ch[], int start, int length)
    {
        logger.debug("whitespace\n\tch='" + new String(ch, start, length) + "'\n\tstart=" + new Integer(start).toString()
            + "\n\tlength=" + new Integer(length).toString());
    }

    @Override
    public void notationDecl(String name, String publicId, String systemId)
    {
        logger.debug("notationDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId);
    }

    @Override
    public void processingInstruction(String target, String data)
    {
        logger.debug("processingInstruction\n\ttarget=" + target + "\n\tdata=" + data);
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
    {
        logger.debug("resolveEntity\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId);
        InputSource entity = null;
        // Defer to the default entity resolution.
        entity = super.resolveEntity(publicId, systemId);
        return entity;
    }

    @Override
    public void setDocumentLocator(Locator locator)
    {
        logger.debug("setDocumentLocator\n\tColumnNumber=" + new Integer(locator.getColumnNumber()).toString()
            + "\n\tLineNumber=" + new Integer(locator.getLineNumber()).toString() + "\n\tPublicId="
            + locator.getPublicId() + "\n\tSystemId=" + locator.getSystemId());
    }

    @Override
    public void skippedEntity(String name)
    {
        logger.debug("skippedEntity\n\tname=" + name);
    }

    @Override
    public void startDocument()
    {
        logger.debug("startDocument");
    }

    @Override
    public void startPrefixMapping(String prefix, String uri)
    {
        logger.debug("startPrefixMapping\n\tprefix=" + prefix + "\n\turi=" + uri);
    }

    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
    {
        logger.debug("unparsedEntityDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId="
            + systemId + "\n\tnotationName=" + notationName);
    }

    @Override
    public void startCDATA() throws SAXException
    {
    }

    @Override
    public void endCDATA() throws SAXException
    {
    }

    @Override
    public void comment(char ch[], int start, int length)
    {
        logger.debug("comment\n\tch='" + new String(ch, start, length) + "'\n\tstart=" + new Integer(start).toString()
            + "\n\tlength=" + new Integer(length).toString());
    }

    @Override
    public void endDTD() throws SAXException
    {
        // No-op
    }

    @Override
    public void endEntity(String name)
    {
        logger.debug("endEntity\n\tname=" + name);
    }

    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {
        // No-op
    }

    @Override
    public void startEntity(String name)
    {
        logger.debug("startEntity\n\tname=" + name);
    }
}
