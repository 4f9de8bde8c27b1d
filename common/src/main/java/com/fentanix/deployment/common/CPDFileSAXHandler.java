/*
 * Turns a SAX stream of Item elements into ConnectionPoint objects and stores them in a TreeSet or
 * a HashMap that the caller supplies. startElement records an Item's label attribute and marks
 * which of Name, ObjectStore or IsolatedRegion is open. characters appends text to the matching
 * buffer, and endElement for Item builds the ConnectionPoint, stores it, updates the counters and
 * clears the buffers for the next Item. Parser errors and fatal errors are rethrown as
 * SAXException with text from SchemaErrorHandler.buildInfo. Most other callbacks only write debug
 * log entries.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 *  This is the imp for the SAX handler of a cpd file.
 */
public class CPDFileSAXHandler extends DefaultHandler implements LexicalHandler {

    public enum MapType {
        SHORTNAME, SID
    };

    private static BaseLogger logger = BaseLogger.getBaseLogger(CPDFileSAXHandler.class, SubSystem.FDM);

    /**
     * Per-Item text buffers start as empty strings so that characters can concatenate onto them.
     * endElement resets them to empty after each Item.
     */
    private String label = "";
    private String name = "";
    private String objectStore = "";
    private String isolatedRegion = "";
    /**
     * At most one of these flags is set by startElement at a time, and endElement clears it. If
     * more than one were set, characters would favor name, then objectStore, then isolatedRegion.
     */
    private boolean inName = false;
    private boolean inObjectStore = false;
    private boolean inIsolatedRegion = false;
    /**
     * Counts every closed Item, including ones the TreeSet rejects as duplicates and ones that
     * replace an earlier map entry.
     */
    private int numConnectionPoints = 0; // The number of total connection points in the tree
    private int numLabeledConnectionPoints = 0; //The number of connection points with labels in the tree.
    /**
     * The two constructors set exactly one of nameTree and map. endElement checks nameTree first
     * and falls back to map.
     */
    private TreeSet<ConnectionPoint> nameTree = null; //The tree sorted by name.
    private HashMap<String,ConnectionPoint> map = null; //The map of short names applied to pe connection points

    /**
     * Get the number of total connection points
     * @return The number of total connection points
     */
    public int getNumConnectionPoints() {
        return this.numConnectionPoints;
    }
    
    /**
     * Get the number of labeled connection points
     * @return The number of labeled connection points
     */
    public int getNumLabeledConnectionPoints() {
        return this.numLabeledConnectionPoints;
    }
    
    /**
     * Constructor part of SAX, sets up other stuff too
     * @param nameTree -- The TreeSet -- sorted by name -- to store results in
     */
    public CPDFileSAXHandler(TreeSet<ConnectionPoint> nameTree) {
        // The map stays null, so endElement adds each ConnectionPoint to the TreeSet. TreeSet.add
        // ignores an element whose comparison equals an existing one.
        super();
        this.map = null;
        this.nameTree = nameTree;
    }
    
    /**
     * Constructor part of SAX, sets up other stuff too
     * @param map -- the Map keyed by the sid or shortName
     */
    public CPDFileSAXHandler(HashMap<String,ConnectionPoint> map) {
        // If map is passed as null, both targets are null and the first closed Item throws a
        // SAXException.
        super();
        this.nameTree = null;
        this.map = map;
    }
    
    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length){
        // A parser may deliver one element's text in several calls, so each chunk is appended
        // rather than assigned. For example, "Ob" followed by "j1" yields "Obj1".
        String data = new String(ch, start, length);
        logger.debug("characters\n\tch='" + data + "'\n\tstart=" + new Integer(start).toString()
                + "\n\tlength=" + new Integer(length).toString());
        // Text outside Name, ObjectStore and IsolatedRegion, such as whitespace between elements,
        // is dropped.
        if (inName) {
            name += data;
        }
        else if (inObjectStore) {
            objectStore += data;
        }
        else if (inIsolatedRegion) {
            isolatedRegion += data;
        }
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
     */
    public void comment(char[] ch, int start, int length) {
        logger.debug("comment\n\tch='" + new String(ch, start, length) + "'\n\tstart="
            + new Integer(start).toString() + "\n\tlength=" + new Integer(length).toString());
    }
    
    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    @Override
    public void endCDATA() throws SAXException {
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException {
        logger.debug("endDocument");
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#endDTD()
     */
    @Override
    public void endDTD() throws SAXException {
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
     */
    public void endEntity(String name) {
        logger.debug("endEntity\n\tname=" + name);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        logger.debug("endElement\n\turi=" + uri + "\n\tlocalName=" + localName + "\n\tqName=" + qName);
        
        // Matching uses the qualified name, so an element written with a namespace prefix does not
        // equal these literals.
        if ("List".equals(qName)) {
            // Do nothing;
        }
        else {
            if ("Item".equals(qName)) {
                // Increments once for each closing Item tag, whether or not its children held any
                // text.
                numConnectionPoints++;
                // label is null when startElement found no label attribute on the Item, so the
                // null check must come before length().
                if (this.label != null && label.length() > 0) {
                    numLabeledConnectionPoints++;
                }
                
                // The buffered strings are raw text, and each one passes through
                // XPathUtil.unescapeXMLText before it is stored.
                ConnectionPoint connectionPoint = new ConnectionPoint(XPathUtil.unescapeXMLText(this.name), XPathUtil.unescapeXMLText(this.objectStore), XPathUtil.unescapeXMLText(this.isolatedRegion), XPathUtil.unescapeXMLText(this.label));
                if (this.nameTree != null) {
                    this.nameTree.add(connectionPoint);
                }
                else {
                    if (this.map != null) {
                        // The map key is the name of the built ConnectionPoint. A second Item with
                        // the same name replaces the earlier entry.
                        String index = connectionPoint.getName();
                        this.map.put(index, connectionPoint);
                    }
                    else {
                        // No storage target exists, so parsing stops with the message from
                        // Messages.SAXHandler_30.
                        String msg = Messages.SAXHandler_30;
                        throw new SAXException(msg);
                    }
                }
                // The buffers are cleared so that the next Item's text is not appended to this
                // Item's values.
                this.label = "";
                this.name = "";
                this.objectStore = "";
                this.isolatedRegion = "";
            }
            else {
                // Closing a child element only clears its flag. Its text stays buffered until the
                // enclosing Item closes.
                if ("Name".equals(qName)) {
                    inName = false;
                }
                else if ("ObjectStore".equals(qName)) {
                    inObjectStore = false;
                }
                else if ("IsolatedRegion".equals(qName)) {
                    inIsolatedRegion = false;
                }
            }
        }
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String)
     */
    @Override
    public void endPrefixMapping(String prefix) {
        logger.debug("endPrefixMapping\n\tprefix=" + prefix);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        //Create an exception to throw out of here
        throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        //Create an exception to throw out of here
        throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int)
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
        logger.debug("whitespace\n\tch='" + new String(ch, start, length) + "'\n\tstart="
            + new Integer(start).toString() + "\n\tlength=" + new Integer(length).toString());
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#notationDecl(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void notationDecl(String name, String publicId, String systemId) {
        logger
            .debug("notationDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    @Override
    public void processingInstruction(String target, String data) {
        logger.debug("processingInstruction\n\ttarget=" + target + "\n\tdata=" + data);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
     */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException,
            IOException {
        logger.debug("resolveEntity\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId);
        InputSource entity = null;

        // DefaultHandler.resolveEntity returns null, which tells the parser to resolve the entity
        // by its own default means.
        entity = super.resolveEntity(publicId, systemId);
        return entity;
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        // The locator fields are read only once, when the parser hands the locator over, so the
        // values logged here are those at the start of the document.
        logger.debug("setDocumentLocator\n\tColumnNumber=" + new Integer(locator.getColumnNumber()).toString()
                + "\n\tLineNumber=" + new Integer(locator.getLineNumber()).toString() + "\n\tPublicId="
                + locator.getPublicId() + "\n\tSystemId=" + locator.getSystemId());
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#skippedEntity(java.lang.String)
     */
    @Override
    public void skippedEntity(String name) {
        logger.debug("skippedEntity\n\tname=" + name);
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    @Override
    public void startCDATA() throws SAXException {
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    @Override
    public void startDocument() {
        logger.debug("startDocument");
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void startDTD(String name, String publicId, String systemId) throws SAXException {
    }

    /**
     * 
     * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
     */
    public void startEntity(String name) {
        logger.debug("startEntity\n\tname=" + name);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The attribute dump is built only when debug logging is on, which avoids string work for
        // every element otherwise.
        if (logger.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < attributes.getLength(); i++) {
                // Each attribute's fields carry a one-based prefix. For example, attribute index 0
                // produces lines such as "\n\t1. URI=" and "\n\t1. Value=".
                String numStr = new StringBuilder().append("\n\t").append(new Integer(i + 1).toString()).append(". ").toString();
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

        if ("List".equals(qName)) {
            // Do nothing
        }
        else {
            if ("Item".equals(qName)) {
                // getValue returns null when the Item has no label attribute. endElement handles
                // that case when it counts labeled points.
                this.label = attributes.getValue("label");
            }
            else {
                // Setting a flag routes later characters calls into that field's buffer until
                // endElement clears the flag.
                if ("Name".equals(qName)) {
                    inName = true;
                }
                else if ("ObjectStore".equals(qName)) {
                    inObjectStore = true;
                }
                else if ("IsolatedRegion".equals(qName)) {
                    inIsolatedRegion = true;
                }
            }
        }
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) {
        logger.debug("startPrefixMapping\n\tprefix=" + prefix + "\n\turi=" + uri);
    }

    /**
     * 
     * @see org.xml.sax.helpers.DefaultHandler#unparsedEntityDecl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
        logger.debug("unparsedEntityDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId="
                + systemId + "\n\tnotationName=" + notationName);
    }
}
