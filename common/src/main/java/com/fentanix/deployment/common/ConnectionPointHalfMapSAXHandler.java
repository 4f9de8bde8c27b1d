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
 * Defines a SAX handler used to process the domain level connection point
 * information from the XML files for this domain. For each connection point
 * information it finds within the file, it presents that data to the user of
 * this class using either a java.util.TreeSet or a java.util.HashMap object.
 * 
 * @see org.xml.sax.helpers.DefaultHandler
 */
public class ConnectionPointHalfMapSAXHandler extends DefaultHandler implements
		LexicalHandler {

	private static BaseLogger logger = BaseLogger.getBaseLogger(
			ConnectionPointHalfMapSAXHandler.class, SubSystem.FDM);

	// These string values represent the values of the various
	// fields of the ConnectionPoint currently being parsed.
	private String label = ""; //$NON-NLS-1$

	/**
	 * Field text is accumulated across characters() calls and reset to "" after each Item. A field
	 * missing from an Item therefore becomes "" rather than keeping the previous Item's value.
	 */
	private String name = ""; //$NON-NLS-1$ 

	private String objectStore = ""; //$NON-NLS-1$
	
	private String isolatedRegion = ""; //$NON-NLS-1$

	/**
	 * These flags mark which field element is open. Only one is honoured at a time, checked in the
	 * order Name, ObjectStore, IsolatedRegion.
	 */
	private boolean inName = false;
	private boolean inIsolatedRegion = false;	
	private boolean inObjectStore = false;
	
	/**
	 * Every Item is counted, including ones the TreeSet or map does not end up holding as separate
	 * entries.
	 */
	private int numConnectionPoints = 0;

	/**
	 * Counts only Items whose label attribute is present and non-empty. Example: three Items
	 * labelled 'a', '' and 'b' give 3 items and 2 labelled ones.
	 */
	private int numLabeledConnectionPoints = 0;

	

	public int getNumConnectionPoints() {
		return numConnectionPoints;
	}

	public int getNumLabeledConnectionPoints() {
		return numLabeledConnectionPoints;
	}

	//
	// "tree" is the data structure we will use to save all the
	// ConnectionPoint object instances as they are parsed
	// from the XML file.
	//
	private TreeSet<ConnectionPoint> tree = null;

	//
	// "map" is an alternative object instance that could be used
	// instead of the TreeSet defined above.
	//
	// The ConnectionPoint name is used as the key for any
	// particular ConnectionPoint instance.
	private HashMap<String, ConnectionPoint> map = null;

	/**
	 * Constructor for this class. Stores the parsed data in the given
	 * TreeSet.
	 * 
	 * @param inTree
	 *            tree set This must have been instantiated by the creator
	 */
	public ConnectionPointHalfMapSAXHandler(TreeSet<ConnectionPoint> inTree) {
		super();

		map = null;
		// Each constructor sets exactly one of tree and map. Passing null leaves both null, and
		// the first closing Item tag then throws a SAXException.
		tree = inTree;
	}

	/**
	 * Constructor for this class. Stores the parsed data in the given
	 * HashMap.
	 * 
	 * @param inMap
	 *            map This must have been instantiated by the creator
	 */
	public ConnectionPointHalfMapSAXHandler(HashMap<String, ConnectionPoint> inMap) {
		super();

		tree = null;
		map = inMap;
	}

	/**
	 * Handler for start element events.
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @param attributes
	 *            The attributes attached to the element. If there are no
	 *            attributes, it shall be an empty Attributes object.
	 * @throws SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 * @see DefaultHandler
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// If logging is available and configured to perform debugging,
		// we will spill many of the elements of information we have
		// stored from the attributes list into our log file.
		if (logger.isDebugEnabled()) {
			// Generate in memory the content we wish to log.
			StringBuilder buf = new StringBuilder();
			String numStr;
			for (int i = 0; i < attributes.getLength(); ++i) {
				// Attributes are numbered from 1 in the debug text, so the first one prints lines
				// starting "1. URI=".
				numStr = "\n\t" + new Integer(i + 1).toString() + ". "; //$NON-NLS-1$ //$NON-NLS-2$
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
			// Log all the data about the attributes so that it can be checked
			// for correctness.
			logger.debug("startElement\n\turi=" + uri + "\n\tlocalName=" //$NON-NLS-1$ //$NON-NLS-2$
					+ localName + "\n\tqName=" + qName + "\n\tattributes=" //$NON-NLS-1$ //$NON-NLS-2$
					+ buf.toString());
		}

		// Matching is on qName, so a namespace prefix on these elements keeps them from being
		// recognised. Any element not listed here is ignored.
		if ("List".equals(qName)) //$NON-NLS-1$
		{
			// Nothing is captured for the enclosing list element.
		} else if ("Item".equals(qName)) //$NON-NLS-1$
		{
			// The label is carried as an attribute of the item.
			label = attributes.getValue("label"); //$NON-NLS-1$
		}
		else if ("Name".equals(qName)) //$NON-NLS-1$
		{
			inName = true;
		}
		else if ("ObjectStore".equals(qName)) //$NON-NLS-1$
		{ 
			inObjectStore = true;
		}
		else if ("IsolatedRegion".equals(qName)) //$NON-NLS-1$
		{ 
			inIsolatedRegion = true;
		}


	}

	/**
	 * Handler for end element events.
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            Namespace URI or if Namespace processing is not being
	 *            performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 * @see DefaultHandler
	 */
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// We store in the log file each time we encounter an end element
		// to see the elements of the file that are being parsed.
		logger.debug("endElement\n\turi=" + uri + "\n\tlocalName=" //$NON-NLS-1$ //$NON-NLS-2$
				+ localName + "\n\tqName=" + qName); //$NON-NLS-1$

		// Perform the appropriate tasks depending on what end of the
		// element tag we have found.
		// When we have found an end to the Item indicator, it means
		// that we have finished capturing the data for this one line.
		if ("List".equals(qName)) //$NON-NLS-1$
		{
			// Nothing is captured for the enclosing list element.
		} else if ("Item".equals(qName)) //$NON-NLS-1$
		{
			// Keep track of the items we find in the file.
			numConnectionPoints++;

			// Logic to count the number of labels we encounter.
			if (label != null && label.length() > 0) {
				numLabeledConnectionPoints++;
			}

			// Create a new ConnectionPoint entry for these field values
			// (the entry gets stored in the TreeSet or Map based
			// upon the creator of this object).
			ConnectionPoint connectionPoint = new ConnectionPoint(
					XPathUtil.unescapeXMLText(name),
					XPathUtil.unescapeXMLText(objectStore),
					XPathUtil.unescapeXMLText(isolatedRegion),					
					XPathUtil.unescapeXMLText(label));

			// Keep the data we collected here in our TreeSet or Map.
			// If neither is available, we throw an exception.
			if (tree != null) {
				// TreeSet.add leaves the set unchanged when it already holds an element comparing
				// equal, yet both counters above still include this Item.
				tree.add(connectionPoint);
			} else if (map != null) {

				// Derive the index to use from the Item itself.
				String index = connectionPoint.getName();

				// A later Item with the same name replaces the earlier one in the map, while the
				// counters still include both.
				map.put(index, connectionPoint);
			} else {
				String msg = Messages.SAXHandler_30;
				// Reached only when neither collection was supplied, so parsing stops at the first
				// closing Item tag.
				throw new SAXException(msg);
			}

			// Reset the variables we are watching for..
			label = ""; //$NON-NLS-1$

			name = ""; //$NON-NLS-1$

			objectStore = ""; //$NON-NLS-1$

			isolatedRegion = "";			 //$NON-NLS-1$	
		}
		else if ("Name".equals(qName)) //$NON-NLS-1$
		{
			// Clearing the flag on the closing tag stops text between elements from being appended
			// to the field.
			inName = false;
		}
		else if ("ObjectStore".equals(qName)) //$NON-NLS-1$
		{
			inObjectStore = false;
		}
		else if ("IsolatedRegion".equals(qName)) //$NON-NLS-1$
		{
			inIsolatedRegion = false;
		}

	}

	/**
	 * Handler for character data.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 */
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one text node in several calls, which is why the fields are
		// appended to rather than assigned. Text outside the three field elements, such as
		// indentation, is dropped.
		String data = new String(ch, start, length);

		Integer intStart = new Integer(start);
		Integer intLength = new Integer(length);
		logger.debug("characters\n\tch='" + data + "'\n\tstart=" //$NON-NLS-1$ //$NON-NLS-2$
				+ intStart.toString() + "\n\tlength=" + intLength.toString()); //$NON-NLS-1$

		// Append the text to whichever field is currently open.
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
	 * Handler for end document events.
	 * 
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void endDocument() throws SAXException {
		logger.debug("endDocument"); //$NON-NLS-1$
	}

	/**
	 * Handler for end prefix mapping events.
	 * 
	 * @param prefix
	 *            The Namespace prefix being declared.
	 */
	public void endPrefixMapping(String prefix) {
		logger.debug("endPrefixMapping\n\tprefix=" + prefix); //$NON-NLS-1$
	}

	/**
	 * Receive notification of a warning.
	 * 
	 * @param e
	 *            The warning.
	 */
	public void warning(SAXParseException e) {
		// Warnings are only logged, and parsing continues.
		logger.warn("Recoverable parser warning\n" + Util.staticStackToString(e)); //$NON-NLS-1$
	}

	/**
	 * Receive notification of an error.
	 * 
	 * @param e
	 *            The error.
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void error(SAXParseException e) throws SAXException {
		// Validity errors end the parse just as fatal errors do, instead of being ignored as the
		// DefaultHandler default would do.
		throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
	}

	/**
	 * Report a fatal XML parsing error.
	 * 
	 * @param e
	 *            The error information encoded as an exception.
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void fatalError(SAXParseException e) throws SAXException {
		throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
	}

	/**
	 * Receive notification of ignorable whitespace in element content.
	 * <p>
	 * <strong>PLEASE NOTE:</strong> Validating parsers are required only to
	 * report whitespace in element content; non-validating parsers are allowed
	 * to report additional whitespace.
	 * </p>
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) {
		Integer intStart = new Integer(start);
		Integer intLength = new Integer(length);
		logger.debug("whitespace\n\tch='" + new String(ch, start, length) //$NON-NLS-1$
				+ "'\n\tstart=" + intStart.toString() + "\n\tlength=" //$NON-NLS-1$ //$NON-NLS-2$
				+ intLength.toString());
	}

	/**
	 * Receive notification of a notation declaration.
	 * 
	 * @param name
	 *            The notation name.
	 * @param publicId
	 *            The notation public identifier, or null if not available.
	 * @param systemId
	 *            The notation system identifier, or null if not available.
	 */
	public void notationDecl(String name, String publicId, String systemId) {
		logger.debug("notationDecl\n\tname=" + name + "\n\tpublicId=" //$NON-NLS-1$ //$NON-NLS-2$
				+ publicId + "\n\tsystemId=" + systemId); //$NON-NLS-1$
	}

	/**
	 * Receive notification of a processing instruction.
	 * 
	 * @param target
	 *            The processing instruction target.
	 * @param data
	 *            The processing instruction data, or null if none was supplied.
	 */
	public void processingInstruction(String target, String data) {
		logger.debug("processingInstruction\n\ttarget=" + target //$NON-NLS-1$
				+ "\n\tdata=" + data); //$NON-NLS-1$
	}

	/**
	 * Allows the application to resolve external entities.
	 * 
	 * @param publicId
	 *            The public identifier (as a string) for the entity which is
	 *            being resolved, or null if none was supplied.
	 * @param systemId
	 *            The system identifier (as a string) for the entity which is
	 *            being resolved.
	 * @return An <code>InputSource</code> describing the external entity;
	 *         <code>null</code> requests that the parser open a regular URI
	 *         connection to the system identifier.
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 * @throws IOException
	 *             any I/O error (usually wrapped in a SAXException)
	 */
	public InputSource resolveEntity(String publicId, String systemId)
			throws SAXException, IOException {
		logger.debug("resolveEntity\n\tpublicId=" + publicId //$NON-NLS-1$
				+ "\n\tsystemId=" + systemId); //$NON-NLS-1$
		InputSource entity = null;
		// Delegate the resolution to the parent implementation.
		entity = super.resolveEntity(publicId, systemId);
		return entity;
	}

	/**
	 * Receive a Locator object for document events.
	 * 
	 * @param locator
	 *            A locator for all SAX document events.
	 */
	public void setDocumentLocator(Locator locator) {
		// Either number may be -1 when the parser cannot supply it.
		logger.debug("setDocumentLocator\n\tColumnNumber=" //$NON-NLS-1$
				+ (new Integer(locator.getColumnNumber())).toString()
				+ "\n\tLineNumber=" //$NON-NLS-1$
				+ (new Integer(locator.getLineNumber())).toString()
				+ "\n\tPublicId=" //$NON-NLS-1$
				+ locator.getPublicId() + "\n\tSystemId=" //$NON-NLS-1$
				+ locator.getSystemId());
	}

	/**
	 * Receive notification of a skipped entity.
	 * 
	 * @param name
	 *            The name of the skipped entity. If it is a parameter entity,
	 *            the name will begin with '%', and if it is the external DTD
	 *            subset, it will be the string "[dtd]".
	 */
	public void skippedEntity(String name) {
		logger.debug("skippedEntity\n\tname=" + name); //$NON-NLS-1$
	}

	/**
	 * Receive notification of the beginning of the document.
	 */
	public void startDocument() {
		logger.debug("startDocument"); //$NON-NLS-1$
	}

	/**
	 * Begin the scope of a prefix-URI Namespace mapping.
	 * 
	 * @param prefix
	 *            The Namespace prefix being declared.
	 * @param uri
	 *            The Namespace URI the prefix is mapped to.
	 */
	public void startPrefixMapping(String prefix, String uri) {
		logger.debug("startPrefixMapping\n\tprefix=" + prefix + "\n\turi=" //$NON-NLS-1$ //$NON-NLS-2$
				+ uri);
	}

	/**
	 * Receive notification of an unparsed entity declaration.
	 * 
	 * @param name
	 *            The entity name.
	 * @param publicId
	 *            The entity public identifier, or null if not available.
	 * @param systemId
	 *            The entity system identifier.
	 * @param notationName
	 *            The name of the associated notation.
	 */
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName) {
		logger.debug("unparsedEntityDecl\n\tname=" + name + "\n\tpublicId=" //$NON-NLS-1$ //$NON-NLS-2$
				+ publicId + "\n\tsystemId=" + systemId //$NON-NLS-1$
				+ "\n\tnotationName=" + notationName); //$NON-NLS-1$
	}

	/**
	 * Handler for comments.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 */
	public void comment(char[] ch, int start, int length) {
		logger.debug("comment\n\tch='" + new String(ch, start, length) //$NON-NLS-1$
				+ "'\n\tstart=" + new Integer(start).toString() + "\n\tlength=" //$NON-NLS-1$ //$NON-NLS-2$
				+ new Integer(length).toString());
	}

	/**
	 * Report the end of a CDATA section.
	 * 
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void endCDATA() throws SAXException {
	}

	/**
	 * Report the end of DTD declarations.
	 * 
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void endDTD() throws SAXException {
	}

	/**
	 * Handler for end entity events.
	 * 
	 * @param name
	 *            The name of the entity.
	 */
	public void endEntity(String name) {
		logger.debug("endEntity\n\tname=" + name); //$NON-NLS-1$
	}

	/**
	 * Report the start of DTD declarations, if any.
	 * 
	 * @param name
	 *            document type name
	 * @param publicId
	 *            entity public identifier
	 * @param systemId
	 *            entity system identifier
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
	}

	/**
	 * Report the beginning of a CDATA section.
	 * 
	 * @throws SAXException
	 *             any SAX exception, possibly wrapping another exception
	 */
	public void startCDATA() throws SAXException {
	}

	/**
	 * Handler for start entity events.
	 * 
	 * @param name
	 *            The name of the entity.
	 */
	public void startEntity(String name) {
		logger.debug("startEntity\n\tname=" + name); //$NON-NLS-1$
	}

}
