/*
 * Streams an object store half-map XML file with StAX and hands each object store it finds, with
 * its storage areas and storage policies, to a callback. Through that callback the same parse
 * fills either a caller-supplied TreeSet or a new HashMap keyed by display name.
 * getObjectStoreData checks that the file exists and validates it against the schema resource when
 * that resource can be found. It then walks the events, and each nested reader method starts on a
 * start tag and returns once its element name is seen again, leaving the shared cursor for its
 * caller to continue. Failures to open or parse become AbortOperationException.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.HashMap;
import java.util.TreeSet;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

//*****************************************************************************************

public class ObjectStoreHalfMapLoader
{
    //*************************************************************************************

    public static class ObjectStoreTreeSet implements CallBack_AddObjectStore
    {
        /**
         * The set comes from the caller, so its ordering and duplicate rules decide which
         * ObjectStoreInfo objects are kept.
         */
        TreeSet<ObjectStoreInfo> tree = null;

        ObjectStoreTreeSet( TreeSet <ObjectStoreInfo> tree) { this.tree = tree; }

        public void addObjectStore(ObjectStoreInfo osi)
        {
            this.tree.add( osi );
        }
    }

    //*************************************************************************************

    public static class ObjectStoreMap implements CallBack_AddObjectStore
    {
        HashMap<String, ObjectStoreInfo> map = null;

        ObjectStoreMap(final HashMap<String, ObjectStoreInfo> map) { this.map = map; }

        public void addObjectStore(final ObjectStoreInfo osi)
        {
            // Keyed by display name, so a later object store with the same name replaces an
            // earlier one.
            this.map.put( osi.getDisplayName(), osi );
        }
    }

    //*****************************************************************************************

    public static TreeSet <ObjectStoreInfo> getObjectStoreDataAsTreeSet(
                                                    final String osdFilename,
                                                    final TreeSet <ObjectStoreInfo> treeSet)
            throws AbortOperationException
    {
        // Checked only when assertions are enabled; otherwise a null set raises
        // NullPointerException at the first add, and a file with no items simply returns null.
        assert treeSet != null : "TreeSet was passed in with a null value.";

        final ObjectStoreTreeSet osts = new ObjectStoreTreeSet(treeSet);
        getObjectStoreData(osdFilename, osts);

        // Returns the same instance that was passed in, now also holding the parsed object stores.
        return treeSet;                 // a populated TreeSet
    }

    //*****************************************************************************************

    public static HashMap<String, ObjectStoreInfo> getObjectStoreDataAsMap(final String osdFilename)
            throws AbortOperationException
    {
        // A new map per call; when display names repeat, only the last object store read under
        // that name is kept.
        final HashMap<String, ObjectStoreInfo> map = new HashMap<String, ObjectStoreInfo>();
        final ObjectStoreMap ost = new ObjectStoreMap(map);
        getObjectStoreData(osdFilename, ost);

        return map;                     // a populated HashMap
    }

    //*****************************************************************************************

    private static void getObjectStoreData(final String osdFilename,
                                           final CallBack_AddObjectStore collection)
            throws AbortOperationException
    {
        String version;
        String type;
        String nodeName;
        XMLStreamReader xmlReader = null;

        Util.checkFileExists(osdFilename, "", Messages.EnvironmentDataBase_0);

        final URL urlXSDFile = XPathUtil.getPluginFileURL(
                                         schemaResourcePackage,
                                         schemaResourcePath);
        // If the schema resource cannot be located, validation is skipped and the file is parsed
        // without it.
        if (urlXSDFile != null) {
            SchemaValidator.performSchemaValidation(osdFilename, urlXSDFile);
        }

        // An open failure is turned into AbortOperationException, so callers handle it like the
        // parse failures below.
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(osdFilename);
        } catch (final FileNotFoundException e) {
            // HalfMap_ObjectStore.xml Data File not found
            throw new AbortOperationException(e.getLocalizedMessage());
        }

        nodeName = "";
        type = "";
        version = "";

        try
        {
            final XMLInputFactory factory = XMLInputFactory.newInstance();
            // DTD support and external entities are switched off, so the reader resolves no DTDs
            // or outside entities while parsing.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
            xmlReader = factory.createXMLStreamReader(inputStream);
            // Only start elements are acted on at this level: the root HalfMap, and a List whose
            // whole subtree loadObjectStores consumes.
            while (xmlReader.hasNext())
            {
                final int parsingEvent = xmlReader.next();
                switch (parsingEvent)
                {
                    case XMLStreamReader.START_ELEMENT:
                    {
                        nodeName = xmlReader.getLocalName();

                        if (nodeName.equals("HalfMap"))
                        {
                            // The root's type and version attributes are read, and missing
                            // attributes become empty strings.
                            type = xmlReader.getAttributeValue(null, "type");
                            version = xmlReader.getAttributeValue(null, "version");

                            if (type == null) {
                                type = "";
                            }

                            if (version == null) {
                                version = "";
                            }
                        }
                        else
                        {
                            if (nodeName.equals("List"))
                            {
                                // for each node until we get the end of the List element

                                loadObjectStores(xmlReader, collection);
                            }
                            else
                            {
                                // Any other element reached at this level, outside a List subtree,
                                // aborts the load through the XMLStreamException handler below.
                                throw new XMLStreamException();
                            }
                        }
                    }

                    break;
                }
            }
        }
        catch (XMLStreamException e) {
            // error processing the document
            throw new AbortOperationException(e.getLocalizedMessage());
        }
        catch (FactoryConfigurationError e) {
            // XMLInputFactory object not created.
            throw new AbortOperationException(e.getLocalizedMessage());
        }
        finally {
            // Under the StAX contract, closing the reader does not close its input source, so the
            // stream is closed separately; both closes run on success and on every failure path.
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                } catch (final XMLStreamException e) {
                    // nothing more to do while closing
                }
            }
            Util.closeQuietly(inputStream);
        }
    }

    //*********************************************************************************************

    private static void loadObjectStores(final XMLStreamReader xmlReader,
                                         final CallBack_AddObjectStore collection)
            throws XMLStreamException
    {
        String elementName;
        String currentNode;
        int parsingEvent;

        // The cursor is on the List start tag when this is called, so elementName is "List", and
        // the loop ends at the next element event with that name, normally </List>.
        elementName = xmlReader.getLocalName();
        currentNode = "";

        while (!elementName.equals(currentNode))
        {
            parsingEvent = xmlReader.next();

            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    // Each Item is parsed by getObjectStoreInfo, which moves the cursor past
                    // </Item>, and is handed to the callback at once, so the collection fills in
                    // document order.
                    if (currentNode.equals("Item"))
                    {
                        final ObjectStoreInfo osi = getObjectStoreInfo(xmlReader);
                        collection.addObjectStore(osi);
                    }

                    break;

                // Text, comments and other events are ignored; end elements only update the name
                // that the loop condition checks.
                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    break;
            }
        }
    }

    //******************************************************************************************

    private static ObjectStoreInfo getObjectStoreInfo(final XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        final ObjectStoreInfo osi = new ObjectStoreInfo();
        // The label must be read now, while the cursor is still on the Item start tag, because
        // StAX gives attributes only on START_ELEMENT; an absent label yields null.
        osi.setLabel(xmlReader.getAttributeValue(null, "label"));

        // for each node until we get the end of the Item element
        String elementName = xmlReader.getLocalName();
        String currentNode = "";

        // getText and the list helpers consume their element's end tag, so after a child such as
        // ID the loop resumes with currentNode holding that child's name, and normally only
        // </Item> ends it.
        while (!elementName.equals(currentNode))
        {
            final int parsingEvent = xmlReader.next();

            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    // Children other than these five are skipped, and a repeated child overwrites
                    // the earlier value.
                    if ("ID".equals(currentNode)) {
                        osi.setId(getText(xmlReader)); }

                    else if ("Name".equals(currentNode)) {
                        osi.setDisplayName(getText(xmlReader)); }

                    else if ("SymbolicName".equals(currentNode)) {
                        osi.setSymbolicName(getText(xmlReader)); }

                    else if ("StorageAreaList".equals(currentNode)) {
                        osi.setStorageAreas( getStorageAreaList(xmlReader)); }

                    else if ("StoragePolicyList".equals(currentNode)) {
                        osi.setStoragePolicies(getStoragePolicyList(xmlReader)); }

                    break;

                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
            }
        }
        return osi;
    }

    //******************************************************************************************

    /**
     * Get a <tt>TreeSet<StorageAreaInfo></tt> containing the storage areas
     * @throws XMLStreamException
     */

    private static TreeSet<StorageAreaInfo> getStorageAreaList(final XMLStreamReader xmlReader)
        throws XMLStreamException
    {
        // The comparator sets both order and equality: of two storage areas it ranks as equal, the
        // TreeSet keeps only the first one added.
        final TreeSet<StorageAreaInfo> storageAreaTree = new TreeSet<StorageAreaInfo>( new StorageAreaInfoComparator());

        String elementName = xmlReader.getLocalName();
        String currentNode = "";

        while (!elementName.equals(currentNode))
        {
            final int parsingEvent = xmlReader.next();

            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    if ("StorageAreaItem".equals(currentNode)) {
                        storageAreaTree.add(getStorageArea(xmlReader)); }

                    break;

                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
            }
        }
        return storageAreaTree;
    }

    //******************************************************************************************

    private static StorageAreaInfo getStorageArea(final XMLStreamReader xmlReader)
        throws XMLStreamException
    {
        String id = "";
        String displayName = "";
        // label is null when the attribute is absent, while id and displayName stay empty unless
        // their child elements appear.
        final String label = xmlReader.getAttributeValue(null, "label");

        String elementName = xmlReader.getLocalName();
        String currentNode = "";

        while (!elementName.equals(currentNode))
        {
            final int parsingEvent = xmlReader.next();

            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    if ("ID".equals(currentNode)) {
                        id = getText(xmlReader); }

                    else if ("DisplayName".equals(currentNode)) {
                        displayName = getText(xmlReader); }

                    break;

                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
            }
        }
        return new StorageAreaInfo(id, displayName, label);
    }

    //******************************************************************************************

    /**
     * Get a <tt>TreeSet<StoragePolicyInfo></tt> containing the storage policies
     * @throws XMLStreamException
     */

    private static TreeSet<StoragePolicyInfo> getStoragePolicyList(final XMLStreamReader xmlReader)
        throws XMLStreamException
    {
        // Same structure as getStorageAreaList, ordered and deduplicated by
        // StoragePolicyInfoComparator.
        final TreeSet<StoragePolicyInfo> storagePolicyTree = new TreeSet<StoragePolicyInfo>( new StoragePolicyInfoComparator());

        String elementName = xmlReader.getLocalName();
        String currentNode = "";

        while (!elementName.equals(currentNode))
        {
            final int parsingEvent = xmlReader.next();

            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    if ("StoragePolicyItem".equals(currentNode)) {
                        storagePolicyTree.add(getStoragePolicy(xmlReader)); }

                    break;

                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
            }
        }

        return storagePolicyTree;
    }

    //******************************************************************************************

    private static StoragePolicyInfo getStoragePolicy(final XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        String id = "";
        String displayName = "";
        // As in getStorageArea, the label is taken from the start tag before the cursor moves on,
        // and a missing child leaves id or displayName empty.
        final String label = xmlReader.getAttributeValue(null, "label");

        String elementName = xmlReader.getLocalName();
        String currentNode = "";
        while (!elementName.equals(currentNode))
        {
            final int parsingEvent = xmlReader.next();
            switch (parsingEvent)
            {
                case XMLStreamReader.START_ELEMENT:
                    currentNode = xmlReader.getLocalName();

                    if ("ID".equals(currentNode)) {
                        id = getText(xmlReader); }

                    else if ("DisplayName".equals(currentNode)) {
                        displayName = getText(xmlReader); }

                    break;

                case XMLStreamReader.END_ELEMENT:
                    currentNode = xmlReader.getLocalName();
                    break;
            }
        }
        return new StoragePolicyInfo(id, displayName, label);
    }

    //******************************************************************************************

    /**
     * Gets the text data of the element where the event cursor is
     * currently located: all consecutive <tt>CHARACTERS</tt> events up to
     * the <tt>END_ELEMENT</tt> are joined and trimmed.
     *
     */

    private static String getText(final XMLStreamReader xmlReader)
            throws XMLStreamException
    {
        String text = "";

        // Called with the cursor on a start tag, so the first next() moves onto the element's
        // content.
        int parseEvent = xmlReader.next();

        // The factory is not set to coalesce, so text may arrive in several CHARACTERS events and
        // all of them are joined: "  ab" and "c " become "abc" after trimming.
        while (parseEvent == XMLStreamReader.CHARACTERS)
        {
            text = text + xmlReader.getText();
            parseEvent = xmlReader.next();
        }

        // Any other event before the end tag, such as a nested element or a comment, is rejected;
        // an empty element like <ID/> goes straight to END_ELEMENT and returns an empty string.
        if (parseEvent != XMLStreamReader.END_ELEMENT) { throw new XMLStreamException("Error parsing data"); }

        // On return the cursor is on this element's end tag, which the calling loop therefore
        // never sees.
        return text.trim();
    }

    //*****************************************************************************************

    private static final String schemaResourcePackage = "com.fentanix.deployment.common";
    /**
     * Package and path used to locate the schema for validation; the summary class loads a schema
     * under the same name.
     */
    private static final String schemaResourcePath = "res/HalfMap_ObjectStore.xsd";

    //*****************************************************************************************

    public interface CallBack_AddObjectStore
    {
        /**
         * Called once for each Item, in document order, with an ObjectStoreInfo whose children
         * have all been read.
         */
        void addObjectStore(ObjectStoreInfo osi);
    }

    //*****************************************************************************************
}
