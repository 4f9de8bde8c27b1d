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
 * SAX2 handler for OS half-maps
 */
public class ObjectStoreHalfMapSAXHandler extends DefaultHandler implements
        LexicalHandler
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(ObjectStoreHalfMapSAXHandler.class, SubSystem.FDM);

    //current type
    private String type = "";
    //current label
    private String label = "";
    /**
     * Shared by StorageAreaItem and StoragePolicyItem, so it is only valid while one of them is
     * open.
     */
    private String storageLabel = "";
    //current XML element name
    private String inQName = "";
    //are we in StorageAreaList/StoragePolicyList or not
    private boolean inStorageAreaList = false;
    /**
     * These flags decide whether an unmatched element is a field of an Item or of a storage entry.
     */
    private boolean inStoragePolicyList = false;
    //number of Items seen so far
    private int numItems = 0;
    //number of labeled items seen so far
    private int numLabeledEntries = 0;
    //number of StoragePolicyItems seen so far
    private int numStoragePolicies = 0;
    //number of labeled StoragePolicyItems seen so far
    private int numLabeledStoragePolicies = 0;
    //number of StorageAreaItems seen so far
    private int numStorageAreas = 0;
    //number of labeled StorageAreaItems seen so far
    private int numLabeledStorageAreas = 0;
    //array of field names
    private ArrayList<String> fieldNames = new ArrayList<String>();
    //array of data arrays
    private ArrayList<ArrayList<String>> envData = new ArrayList<ArrayList<String>>();
    //arrays of the field names of the Storage Policies
    private ArrayList<String> storagePolicyFieldNames = new ArrayList<String>();
    //arrays of arrays of the storage policy data entries
    private ArrayList<ArrayList<ArrayList<String>>> storagePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();
    //array of the field names of the Storage Areas
    private ArrayList<String> storageAreaFieldNames = new ArrayList<String>();
    //arrays of arrays of storage area data entries
    private ArrayList<ArrayList<ArrayList<String>>> storageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();
    //raw data
    private HashMap<String,String> tempDataMap = new HashMap<String,String>();
    /**
     * Stays null until the first Item starts.
     */
    private ArrayList<String> tempFieldList = null;
    
    //raw storage policy data
    private HashMap<String,String> tempStorageDataMap = new HashMap<String,String>();
    /**
     * Storage entries collected while an Item is open; they are handed to storagePolicyData and
     * storageAreaData when that Item closes. Entries after the last Item end are never handed
     * over.
     */
    private ArrayList<ArrayList<String>> tempStoragePolicyData = new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<String>> tempStorageAreaData = new ArrayList<ArrayList<String>>();
    private ArrayList<String> tempStorageFieldList = null;

    /**
     * Create an instance
     */
    public ObjectStoreHalfMapSAXHandler()
    {
    }

    /**
     * Get the HalfMap type
     * 
     * @return value of type attribute of HalfMap element
     */
    public String getType()
    {
        return type;
    }

    /**
     * Get the number of Item elements
     * 
     * @return number of Items seen
     */
    public int getNumItems()
    {
        return numItems;
    }

    /**
     * Get the number of non-empty Item element Label attributes
     * 
     * @return number of labeled Items seen
     */
    public int getNumLabeledItems()
    {
        return numLabeledEntries;
    }

    /**
     * Get the number of StoragePolicyItem elements
     * 
     * @return number of StoragePolicyItems seen
     */
    public int getNumStoragePolicies()
    {
        return numStoragePolicies;
    }
    
    /**
     * Get the number of non empty labeled StoragePolicyItem elements in the
     * XML document.
     * 
     * @return Number of Storage Policy Items with their labels set.
     */
    public int getNumLabeledStoragePolicies() 
    {
        return numLabeledStoragePolicies;
    }
    
    /**
     * Get the number of StorageAreaItem elements in the XML document.
     * 
     * @return number of StorageAreaItems seen
     */
    public int getNumStorageAreas()
    {
        return numStorageAreas;
    }
    
    /**
     * Get the number of non empty labelled StorageAreaItem elements in the
     * XML document.
     * 
     * @return number of labelled StorageAreaItems seen
     */
    public int getNumLabeledStorageAreas() 
    {
        return numLabeledStorageAreas;
    }

    /**
     * Get the list of data arrays for the Item elements
     */
    public ArrayList<ArrayList<String>> getEnvData()
    {
        // The handler's own list is returned, so any change a caller makes is seen by this
        // handler.
        return envData;
    }

    /**
     * Get the list of Item field names
     * 
     * @return list of field names
     */
    public ArrayList<String> getFieldNames()
    {
        return fieldNames;
    }
    
    /**
     * Get the list of Storage Policy data arrays for the StoragePolicyItem
     * elements.
     */
    public ArrayList<ArrayList<ArrayList<String>>> getStoragePolicyData() 
    {
        // Outer index matches envData; each inner list holds that Item's policy rows, with the
        // label first in each row.
        return storagePolicyData;
    }
    
    /**
     * Get the list of StoragePolicyItem field names
     * 
     * @return list of field names
     */
    public ArrayList<String> getStoragePolicyFieldNames() {
        return storagePolicyFieldNames;
    }
    
    /**
     * Get the list of Storage Area data arrays for the StorageAreaItem elements
     * @return storage area data, one list per Item
     */
    public ArrayList<ArrayList<ArrayList<String>>> getStorageAreaData() {
        return storageAreaData;
    }
    
    /**
     * Get the list of StorageAreaItem field names
     * @return list of field names
     */
    public ArrayList<String> getStorageAreaFieldNames() {
        return storageAreaFieldNames;
    }

    /**
     * Receiver notification of the beginning of an element.
     */
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException
    {
        // The attribute dump is built only when debug logging is on, since it loops over every
        // attribute on every element.
        if (logger.isDebugEnabled())
        {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < atts.getLength(); i++)
            {
                String numStr = new StringBuilder("\n\t").append(new Integer(i + 1).toString())
                        .append(". ").toString();
                buf.append(numStr);
                buf.append("URI=");
                buf.append(atts.getURI(i));

                buf.append(numStr);
                buf.append("LocalName=");
                buf.append(atts.getLocalName(i));

                buf.append(numStr);
                buf.append("QName=");
                buf.append(atts.getQName(i));

                buf.append(numStr);
                buf.append("Type=");
                buf.append(atts.getType(i));

                buf.append(numStr);
                buf.append("Value=");
                buf.append(atts.getValue(i));
            }
            logger.debug(new StringBuilder("startElement\n\turi=").append(uri)
                    .append("\n\tlocalName=").append(localName).append("\n\tqName=").append(qName)
                    .append("\n\tattributes=").append(buf.toString()).toString());
        }
        // The order of these tests matters: every named structural element must be matched before
        // the two generic branches at the end, or it is recorded as a field.
        if ("HalfMap".equals(qName))
        {
            // Left null if the HalfMap element has no type attribute.
            type = atts.getValue("type");
        }
        else if ("List".equals(qName))
        {
        }
        else if ("Item".equals(qName))
        {
            // getValue returns null when the attribute is absent; endElement counts both null and
            // "" as unlabeled.
            label = atts.getValue("label");

            // Set up temp arrays
            tempDataMap = new HashMap<String,String>();
            tempFieldList = new ArrayList<String>();
        }
        else if ("StorageAreaItem".equals(qName))
        {
            // Name of the storage area.
            storageLabel = atts.getValue("label");

            // Set up temp arrays
            tempStorageDataMap = new HashMap<String,String>();
            tempStorageFieldList = new ArrayList<String>();
            
        }
        else if ("StoragePolicyItem".equals(qName)) {
        	// Name of the storage policy.
        	storageLabel = atts.getValue("label");
        	
            // Set up temp arrays
            tempStorageDataMap = new HashMap<String,String>();
            tempStorageFieldList = new ArrayList<String>();
        }
        else if ("StorageAreaList".equals(qName)) {
            // We are now listing the storage areas.
            inStorageAreaList = true;
        }
        else if ("StoragePolicyList".equals(qName)) {
            // We are now listing the storage policies.
            inStoragePolicyList = true;
        }
        else if ((!inStorageAreaList) && (!inStoragePolicyList))
        {
            // indicate saving off encountered Item fields in a list
            inQName = qName;
            // Any element not matched above is taken as a field of the open Item, so it must come
            // after an Item start; tempFieldList is null before the first one. A field repeated in
            // one Item is listed twice, but the map keeps one value. For example, two Note
            // elements give two columns, both holding the second Note's text.
            tempFieldList.add(qName);
            tempDataMap.put(qName, "");
        }
        else
        {
        	// Adding the field data for the storage policy or storage area
            inQName = qName;
            // Storage fields go to the shared storage temps whether the enclosing list holds areas
            // or policies, because the two item kinds use the same map, list and label.
            tempStorageFieldList.add(qName);
            tempStorageDataMap.put(qName, "");
        }
    }

    /**
     * Receiver notification of the end of an element.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        logger.debug(new StringBuilder("endElement\n\turi=").append(uri).append("\n\tlocalName=")
                .append(localName).append("\n\tqName=").append(qName).toString());

        // List ends are checked first so their names are never taken for field names.
        if ("StorageAreaList".equals(qName)) {
            // Finished listing storage areas
            inStorageAreaList = false;
        } 
        else if ("StoragePolicyList".equals(qName)) {
            inStoragePolicyList = false;
        }
        else if (("HalfMap".equals(qName)) || ("List".equals(qName)))
        {
        }
        else if ("Item".equals(qName))
        {
            // Items are counted on their end tag, so an Item still open when parsing fails is not
            // counted.
            numItems++;
            // the label is optional and default value is ""
            if ((label != null) && (label.length() > 0))
            {
                numLabeledEntries++;
            }

            // save off the field names if they aren't saved already
            if (fieldNames.size() == 0)
            {
                // first make sure that "Label" is there
                fieldNames.add("Label");
                // Column names come from the first Item only. Later Items add values in their own
                // element order, so every Item must list the same fields in the same order for the
                // rows to line up with these names.
                Iterator<String> itTempFieldList = tempFieldList.iterator();
                while (itTempFieldList.hasNext())
                {
                    String text = itTempFieldList.next();
                    fieldNames.add(text);
                }
            }

            // Row layout matches fieldNames: index 0 is the label, then one value per field. For
            // example, an Item with three fields gives a 4-entry row against 4 names.
            ArrayList<String> itemData = new ArrayList<String>();

            // first, add the label
            itemData.add(XPathUtil.unescapeXMLText(label));
            // add the list of fields
            Iterator<String> fieldIterator = tempFieldList.iterator();
            while (fieldIterator.hasNext())
            {
                String field = fieldIterator.next();
                String data = tempDataMap.get(field);
                itemData.add(XPathUtil.unescapeXMLText(data));
            }

            // add to list of entry data items
            envData.add(itemData);
            // Move the storage policy list over.
            storagePolicyData.add(tempStoragePolicyData);
            // Move the tempStorage list into the storage area list
            storageAreaData.add(tempStorageAreaData);
            // Set up new arrays
            tempStoragePolicyData= new ArrayList<ArrayList<String>>();
            // Both lists now belong to the per-Item results, so new lists are made instead of
            // clearing them; clearing would empty the entries just saved. storagePolicyData.get(i)
            // and storageAreaData.get(i) belong to envData.get(i); an Item with no storage entries
            // gets empty lists.
            tempStorageAreaData = new ArrayList<ArrayList<String>>();

            // reset the temp arrays
            label = "";
            // Clearing is safe here because the values were already copied into itemData and the
            // names into fieldNames.
            tempDataMap.clear();
            tempFieldList.clear();
        }
        else if ("StoragePolicyItem".equals(qName)) 
        {
            // Storage counts run across the whole document, not per Item.
            numStoragePolicies++;
            
            if ((storageLabel != null) && (storageLabel.length() > 0))
            {
                numLabeledStoragePolicies++;
            }
            
            // Save off the fields if they don't already exist...
            if (storagePolicyFieldNames.size() == 0)
            {
                // first make sure that "Label" is there
                storagePolicyFieldNames.add("Label");
                // Policy column names come from the first StoragePolicyItem in the document,
                // whichever Item holds it.
                Iterator<String> itTempFieldList = tempStorageFieldList.iterator();
                while (itTempFieldList.hasNext())
                {
                    String text = itTempFieldList.next();
                    storagePolicyFieldNames.add(text);
                }
            }
            ArrayList<String> spData = new ArrayList<String>();

            // first, add the label
            spData.add(XPathUtil.unescapeXMLText(storageLabel));
            // add the list of fields
            Iterator<String> fieldIterator = tempStorageFieldList.iterator();
            while (fieldIterator.hasNext())
            {
                String field = fieldIterator.next();
                String data = tempStorageDataMap.get(field);
                spData.add(XPathUtil.unescapeXMLText(data));
            }
            // Add the storage policy entry to the temp storage policy list.
            tempStoragePolicyData.add(spData);
            
            // Reset the temp values
            storageLabel = "";
            tempStorageDataMap.clear();
            tempStorageFieldList.clear();
 
        }
        else if ("StorageAreaItem".equals(qName)) {
            numStorageAreas++;
            
            if ((storageLabel != null) && (storageLabel.length() > 0))
            {
                numLabeledStorageAreas++;
            }
            
            // Add to list of fields names.
            if (storageAreaFieldNames.size() == 0)
            {
                // Area column names come from the first StorageAreaItem in the document; later
                // areas must use the same fields in the same order.
                storageAreaFieldNames.add("Label");
                Iterator<String> itTempFieldList = tempStorageFieldList.iterator();
                while (itTempFieldList.hasNext())
                {
                    String text = itTempFieldList.next();
                    storageAreaFieldNames.add(text);
                }
            }
            ArrayList<String> saData = new ArrayList<String>();
            
            // first, add the label
            saData.add(XPathUtil.unescapeXMLText(storageLabel));
            // add the list of fields
            Iterator<String> fieldIterator = tempStorageFieldList.iterator();
            while (fieldIterator.hasNext())
            {
                String field = fieldIterator.next();
                String data = tempStorageDataMap.get(field);
                saData.add(XPathUtil.unescapeXMLText(data));
            }
            // Add the storage area entry to the temp storage area list.
            tempStorageAreaData.add(saData);
            
            // Reset the arrays.
            storageLabel = "";
            tempStorageDataMap.clear();
            tempStorageFieldList.clear();
            
        }
        else if ((!inStoragePolicyList) && (!inStorageAreaList))
        {
            // inQName is cleared only when a known field closes, so text between elements is not
            // appended to the last field.
            if (tempDataMap.containsKey(qName))
            {
                inQName = "";
            }
        }
        else
        {
            if (tempStorageDataMap.containsKey(qName))
            {
                inQName = "";
            }
        }

    }

    /**
     * Receive notification of character data inside an element.
     */
    public void characters(char ch[], int start, int length)
    {
        String data = new String(ch, start, length);
        logger.debug(new StringBuilder("characters\n\tch='").append(data).append("'\n\tstart=")
                .append(new Integer(start).toString()).append("\n\tlength=")
                .append(new Integer(length).toString()).toString());
        String text;

        // Text is kept only while a field element is open; whitespace between structural elements
        // is dropped.
        if (inQName.length() > 0)
        {
            if ((!inStoragePolicyList) && (!inStorageAreaList))
            {
                text = tempDataMap.get(inQName);
                // A parser may deliver one element's text in several calls, so pieces are appended
                // to the value started as "" in startElement. For example, "a&amp;b" may arrive as
                // "a", "&", "b" and end as "a&b".
                text += data;
                tempDataMap.put(inQName, text);
            }
            else
            {
                text = tempStorageDataMap.get(inQName);
                text += data;
                tempStorageDataMap.put(inQName, text);
            }
        }
    }

    /**
     * Receive notification of the end of the document.
     */
    public void endDocument() throws SAXException
    {
        logger.debug("endDocument");
    }

    /**
     * End the scope of a prefix-URI mapping.
     */
    public void endPrefixMapping(String prefix)
    {
        logger.debug(new StringBuilder("endPrefixMapping\n\tprefix=").append(prefix).toString());
    }

    /**
     * Receive notification of a parser warning.
     */
    public void warning(SAXParseException e)
    {
        // Warnings are logged only and parsing goes on.
        logger.warn(new StringBuilder("Recoverable parser warning\n")
                .append(Util.staticStackToString(e)).toString());
    }

    /**
     * Receive notification of a recoverable parser error.
     */
    public void error(SAXParseException e) throws SAXException
    {
        // Recoverable errors are raised like fatal ones, so any validation error stops the parse.
        throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
    }

    /**
     * Receive notification of a fatal parser error.
     */
    public void fatalError(SAXParseException e) throws SAXException
    {
        throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     */
    public void ignorableWhitespace(char ch[], int start, int length)
    {
        logger.debug(new StringBuilder("whitespace\n\tch='").append(new String(ch, start, length))
                .append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=")
                .append(new Integer(length).toString()).toString());
    }

    /**
     * Receive notification of a notation declaration.
     */
    public void notationDecl(String name, String publicId, String systemId)
    {
        logger.debug(new StringBuilder("notationDecl\n\tname=").append(name)
                .append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId)
                .toString());
    }

    /**
     * Receive notification of a processing instruction.
     */
    public void processingInstruction(String target, String data)
    {
        logger.debug(new StringBuilder("processingInstruction"
                + "\n\ttarget=").append(target).append("\n\tdata=").append(data).toString());
    }

    /**
     * Resolve an external entity.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
            IOException
    {
        logger.debug(new StringBuilder("resolveEntity\n\tpublicId=").append(publicId)
                .append("\n\tsystemId=").append(systemId).toString());

        InputSource entity = null;
        // DefaultHandler returns null here, which leaves entity resolution to the parser.
        entity = super.resolveEntity(publicId, systemId);
        return entity;
    }

    /**
     * Receive an object for locating the origin of SAX document events.
     */
    public void setDocumentLocator(Locator locator)
    {
        logger.debug(new StringBuilder("setDocumentLocator\n\tColumnNumber=")
                .append(new Integer(locator.getColumnNumber()).toString()).append("\n\tLineNumber=")
                .append(new Integer(locator.getLineNumber()).toString()).append("\n\tPublicId=")
                .append(locator.getPublicId()).append("\n\tSystemId=")
                .append(locator.getSystemId()).toString());
    }

    /**
     * Receive notification of a skipped entity.
     */
    public void skippedEntity(String name)
    {
        logger.debug(new StringBuilder("skippedEntity\n\tname=").append(name).toString());
    }

    /**
     * Receive notification of the beginning of the document.
     */
    public void startDocument()
    {
        logger.debug("startDocument");
    }

    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     */
    public void startPrefixMapping(String prefix, String uri)
    {
        logger.debug(new StringBuilder("startPrefixMapping\n\tprefix=").append(prefix)
                .append("\n\turi=").append(uri).toString());
    }

    /**
     * Receive notification of an unparsed entity declaration.
     */
    public void unparsedEntityDecl(String name, String publicId, String systemId,
            String notationName)
    {
        logger.debug(new StringBuilder("unparsedEntityDecl\n\tname=").append(name)
                .append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId)
                .append("\n\tnotationName=").append(notationName).toString());
    }

    /**
     * Report an XML comment anywhere in the document. This callback will be used for comments
     * inside or outside the document element, including comments in the external DTD subset (if
     * read).
     * 
     * @param ch
     *            An array holding the characters in the comment.
     * @param start
     *            The starting position in the array.
     * @param length
     *            The number of characters to use from the array.
     * @see org.xml.sax.ext.LexicalHandler#comment
     */
    public void comment(char ch[], int start, int length)
    {
        logger.debug(new StringBuilder("comment\n\tch='").append(new String(ch, start, length))
                .append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=")
                .append(new Integer(length).toString()).toString());
    }

    /**
     * Report the end of a CDATA section.
     * 
     * @exception org.xml.sax.SAXException
     *                The application may raise an exception.
     * @see org.xml.sax.ext.LexicalHandler#endCDATA
     */
    public void endCDATA() throws SAXException
    {
    }

    /**
     * Report the end of DTD declarations.
     * 
     * @exception org.xml.sax.SAXException
     *                The application may raise an exception.
     * @see org.xml.sax.ext.LexicalHandler#endDTD
     */
    public void endDTD() throws SAXException
    {
    }

    /**
     * Report the end of an entity.
     * 
     * @param name
     *            The name of the entity that is ending.
     * @see org.xml.sax.ext.LexicalHandler#endEntity
     */
    public void endEntity(String name)
    {
        logger.debug(new StringBuilder("endEntity\n\tname=").append(name).toString());
    }

    /**
     * Report the start of CDATA section.
     * 
     * @exception org.xml.sax.SAXException
     *                The application may raise an exception.
     * @see org.xml.sax.ext.LexicalHandler#startCDATA
     */
    public void startCDATA() throws SAXException
    {
    }

    /**
     * Report the start of DTD declarations, if any.
     * 
     * @param name
     *            The document type name.
     * @param publicId
     *            The declared public identifier for the external DTD subset, or null if none was
     *            declared.
     * @param systemId
     *            The declared system identifier for the external DTD subset, or null if none was
     *            declared.
     * @exception org.xml.sax.SAXException
     *                The application may raise an exception.
     * @see org.xml.sax.ext.LexicalHandler#startDTD
     */
    public void startDTD(String name, String publicId, String systemId) throws SAXException
    {
    }

    /**
     * Report the beginning of some internal and external XML entities.
     * 
     * @param name
     *            The name of the entity. If it is a parameter entity, the name will begin with '%'
     *            .
     * @see org.xml.sax.ext.LexicalHandler#startEntity
     */
    public void startEntity(String name)
    {
        logger.debug(new StringBuilder("startEntity\n\tname=").append(name).toString());
    }
}
