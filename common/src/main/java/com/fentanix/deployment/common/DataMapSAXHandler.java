package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base SAX handler for data map files. It gathers element text into per-object name/value maps and
 * logs every other event. Nothing in this class sets the qName fields or fills the lists; that is
 * left to subclasses.
 */
public abstract class DataMapSAXHandler extends DefaultHandler implements LexicalHandler
{

	/**
	 * One logger shared by all handler instances; every callback below logs at debug level.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(DataMapSAXHandler.class, SubSystem.FDM);

	protected String type = ""; //$NON-NLS-1$

	/**
	 * Returns the live list, not a copy, so changes made by callers change the handler's state.
	 * The same holds for the other list getters.
	 */
	public ArrayList<ArrayList<String>> getDestData()
	{
		return destData;
	}

	public ArrayList<ArrayList<String>> getSourceData()
	{
		return sourceData;
	}

	public ArrayList<String> getFieldNames()
	{
		return fieldNames;
	}

	public String getType()
	{
		return type;
	}

	protected String sourceLabel = ""; //$NON-NLS-1$

	protected String destLabel = ""; //$NON-NLS-1$

	/**
	 * Name of the source field whose text is being read, or empty when not inside one.
	 * characters() appends text only while this is non-empty.
	 */
	protected String inSourceQName = ""; //$NON-NLS-1$

	/**
	 * Same role for destination fields. It is checked only when no source field is open, so a
	 * source field wins if both are set.
	 */
	protected String inDestQName = ""; //$NON-NLS-1$

	protected boolean inSource = false;

	protected boolean inDest = false;

	protected ArrayList<String> fieldNames = new ArrayList<String>();
	/** List of the sourceData. */

	protected ArrayList<java.util.ArrayList<String>> sourceData = new ArrayList<java.util.ArrayList<String>>();
	/** List of the destData. */

	protected ArrayList<java.util.ArrayList<String>> destData = new ArrayList<java.util.ArrayList<String>>();

	protected int numItems = 0;

	protected int numUnMappedItems = 0;

	protected ArrayList<String> tempFieldList = null;
	// Name/value Map for each destination Object.

	protected HashMap<String, String> tempDestDataMap = new HashMap<String, String>();
	// Name/value Map for each source Object.

	protected HashMap<String, String> tempSourceDataMap = new HashMap<String, String>();
	/**
	 * Default DataMapSAXHandler constructor
	 */

	public DataMapSAXHandler()
	{
	}

	public int getNumItems()
	{
		return numItems;
	}

	public int getNumUnmappedItems()
	{
		return numUnMappedItems;
	}

	/**
	 * Receive notification of character data.
	 * <p>
	 * The Parser will call this method to report each chunk of character data. SAX parsers may return all contiguous character data in a
	 * single chunk, or they may split it into several chunks; however, all of the characters in any single event must come from the same
	 * external entity so that the Locator provides useful information.
	 * </p>
	 * <p>
	 * The application must not attempt to read from the array outside of the specified range.
	 * </p>
	 * <p>
	 * Individual characters may consist of more than one Java char value. There are two important cases where this happens, because
	 * characters can't be represented in just sixteen bits. In one case, characters are represented in a <em>Surrogate Pair</em>, using two
	 * special Java chars. Such characters are called "supplementary characters." The other case is when an entity reference refers to a
	 * multicharacter string.
	 * </p>
	 * <p>
	 * Some SAX parsers may not return the whole content of a large chunk in one call. XML processors are not required to provide any
	 * particular chunking, except that supplementary characters are always delivered in the same call.
	 * </p>
	 * 
	 * @param ch
	 *            The characters from the XML document.
	 * @param start
	 *            The start position in the array.
	 * @param length
	 *            The number of characters to read from the array.
	 * @see org.xml.sax.ContentHandler#characters
	 * @see java.io.Reader
	 */

	@Override
	public void characters(char[] ch, int start, int length)
	{
		String value = new String(ch, start, length);
		// ch is valid only during this call, so the chunk is copied into a String before it is
		// logged or stored.
		logger.debug("characters\n\tch='" + value + "'\n\tstart=" + (new Integer(start)).toString() + "\n\tlength=" + (new Integer(length)).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A single text node may arrive as several calls, so each chunk is appended to the stored
		// value rather than replacing it.
		if (inSourceQName.length() > 0)
		{
			// Add value to the map.
			String currentValue = tempSourceDataMap.get(inSourceQName);
			// The key must already hold a value when text arrives. A missing key returns null, and
			// null += "abc" yields "nullabc".
			tempSourceDataMap.put(inSourceQName, (currentValue += value));
		}
		else if (inDestQName.length() > 0)
		{
			// Add value to the map.
			String currentValue = tempDestDataMap.get(inDestQName);
			tempDestDataMap.put(inDestQName, (currentValue += value));
		}
	}

	/**
	 * Receive notification of the end of a document
	 * 
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 */

	@Override
	public void endDocument() throws SAXException
	{
		logger.debug("endDocument"); //$NON-NLS-1$
	}

	/**
	 * Receive notification of the end of a Namespace mapping. The Parser will call this method to report the end of each Namespace mapping.
	 * <p>
	 * There is not a guaranteed one-to-one correspondence between startPrefixMapping and endPrefixMapping events; however, if endPrefixMapping
	 * is reported, it will follow the corresponding endElement event and precede any startPrefixMapping event for the same prefix. In
	 * particular, a nested element can re-map a prefix in its startElement and that prefixes new mapping will always precede its end in the
	 * corresponding endElement.
	 * </p>
	 * 
	 * @param prefix
	 *            The Namespace prefix being declared. An empty string indicates the default Namespace.
	 * @see org.xml.sax.ContentHandler#startPrefixMapping
	 */

	@Override
	public void endPrefixMapping(String prefix)
	{
		logger.debug("endPrefixMapping\n\tprefix=" + prefix); //$NON-NLS-1$
	}

	/**
	 * Receive notification of a recoverable parser error.
	 * 
	 * @param exception
	 *            The warning information encapsulated in a SAX parse exception.
	 * @see org.xml.sax.ErrorHandler#warning
	 */

	@Override
	public void warning(SAXParseException exception)
	{
		// Warnings are logged with their stack trace, and parsing continues.
		logger.warn("Recoverable parser warning\n" + Util.staticStackToString(exception)); //$NON-NLS-1$
	}

	/**
	 * Receive notification of a recoverable parser error.
	 * 
	 * @param exception
	 *            The error information encapsulated in a SAX parse exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#error
	 */

	@Override
	public void error(SAXParseException exception) throws SAXException
	{
		// Recoverable errors are rethrown, so any error stops the parse just like a fatal one. The
		// original exception stays attached as the cause.
		throw new SAXException(SchemaErrorHandler.buildInfo(exception), exception);
	}

	/**
	 * Receive notification of a non-recoverable parser error.
	 * 
	 * @param exception
	 *            The error information encapsulated in a SAX parse exception.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ErrorHandler#fatalError
	 */

	@Override
	public void fatalError(SAXParseException exception) throws SAXException
	{
		throw new SAXException(SchemaErrorHandler.buildInfo(exception), exception);
	}

	/**
	 * Receive notification of ignorable whitespace in element content.
	 * <p>
	 * Validating Parsers must use this method to report each chunk of ignorable whitespace (see the W3C XML 1.0 recommendation, section
	 * 2.10): non-validating parsers may also use this method if they are capable of parsing and using content models.
	 * </p>
	 * <p>
	 * SAX parsers may return all contiguous whitespace in a single chunk, or they may split it into several chunks; however, all of the
	 * characters in any single event must come from the same external entity, so that the Locator provides useful information.
	 * </p>
	 * <p>
	 * The application must not attempt to read from the array outside of the specified range.
	 * </p>
	 * 
	 * @param ch
	 *            The characters from the XML document.
	 * @param start
	 *            The start position in the array.
	 * @param length
	 *            The number of characters to read from the array.
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace
	 * @see org.xml.sax.Locator
	 */

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{

		String value = new String(ch, start, length);
		// Ignorable whitespace is only logged and is never added to the value maps.
		logger.debug("whitespace\n\tch='" + value + "'\n\tstart=" + (new Integer(start)).toString() + "\n\tlength=" + (new Integer(length)).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Receive notification of a notation declaration event.
	 * <p>
	 * It is up to the application to record the notation for later reference, if necessary.
	 * </p>
	 * <p>
	 * At least one of publicId and systemId must be non-null. If a system identifier is present, and it is a URL, the SAX parser must resolve
	 * it fully before passing it to the application.
	 * </p>
	 * 
	 * @param name
	 *            The notation name.
	 * @param publicId
	 *            The notation's public identifier, or null if none was given.
	 * @param systemId
	 *            The notation's system identifier, or null if none was given.
	 * @see org.xml.sax.DTDHandler#notationDecl
	 * @see #unparsedEntityDecl
	 */

	@Override
	public void notationDecl(String name, String publicId, String systemId)
	{
		logger.debug("notationDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Receive notification of a processing instruction.
	 * <p>
	 * The Parser will invoke this method once for each processing instruction found: note that processing instructions may occur before or
	 * after the main document element.
	 * </p>
	 * <p>
	 * A SAX parser should never report an XML declaration (XML 1.0, section 2.8) or a text declaration (XML 1.0, section 4.3.1) using this
	 * method.
	 * </p>
	 * 
	 * @param target
	 *            The processing instruction target.
	 * @param data
	 *            The processing instruction data, or null if none was supplied.
	 * @see org.xml.sax.ContentHandler#processingInstruction
	 */

	@Override
	public void processingInstruction(String target, String data)
	{
		logger.debug("processingInstruction\n\ttarget=" + target + "\n\tdata=" + data); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Resolve an external entity.
	 * 
	 * The Parser will call this method before opening any external entity except the top-level document entity. Such entities include the
	 * external DTD subset and external parameter entities referenced within the DTD.
	 * 
	 * The application may request that the Parser resolve the entity itself, that it use an alternative URI, or that it use an entirely
	 * different input source.
	 * 
	 * If the system identifier is a URL, the Parser must resolve it fully before reading the entity.
	 * 
	 * 
	 * @param publicId
	 *            The public identifier of the external entity being referenced, or null if none was supplied.
	 * @param systemId
	 *            The system identifier of the external entity being referenced.
	 * @return An InputSource object describing the new input source, or null to request that the parser open a regular URI connection to
	 *         resolve the system identifier
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @exception java.io.IOException
	 *                A Java-specific IO exception, including none of those specified by SAX.
	 * @see org.xml.sax.EntityResolver#resolveEntity
	 * @see org.xml.sax.InputSource
	 */

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
	{

		logger.debug("resolveEntity\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId); //$NON-NLS-1$ //$NON-NLS-2$
		InputSource entity = null;
		// DefaultHandler returns null here, so the parser resolves the entity by its own default
		// means.
		entity = super.resolveEntity(publicId, systemId);
		return entity;
	}

	/**
	 * Receive an object for locating the origin of SAX document events.
	 * 
	 * <p>
	 * Note that the object is <em>only</em> valid during the invocation of callback methods implemented by the application. The object's
	 * values between events are up to the Parser.
	 * </p>
	 * 
	 * 
	 * @param locator
	 *            An object that can return the location of any SAX document event.
	 * @see org.xml.sax.Locator
	 */

	@Override
	public void setDocumentLocator(Locator locator)
	{
		// The locator is read at once because it is valid only during callbacks. A null locator
		// would throw here.
		logger.debug("setDocumentLocator\n\tColumnNumber=" + (new Integer(locator.getColumnNumber())).toString() + "\n\tLineNumber=" + (new Integer(locator.getLineNumber())).toString() + "\n\tPublicId=" + locator.getPublicId() + "\n\tSystemId=" + locator.getSystemId()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Receive notification of a skipped entity.
	 * <p>
	 * The Parser will call this method once for each entity skipped. Non-validating processors may skip entities if they have not seen the
	 * declarations (because, for example, the entity was declared in an external DTD subset). All processors may skip external entities,
	 * depending on the values of the http://xml.org/sax/features/external-general-entities and the
	 * http://xml.org/sax/features/external-parameter-entities properties.
	 * </p>
	 * 
	 * @param name
	 *            The name of the skipped entity. If it is a parameter entity, the name will begin with '%', and if it is the external DTD
	 *            subset, it will be "[dtd]".
	 * @see org.xml.sax.ContentHandler#skippedEntity
	 */

	@Override
	public void skippedEntity(String name)
	{
		logger.debug("skippedEntity\n\tname=" + name); //$NON-NLS-1$
	}

	/**
	 * Receive notification of the beginning of a document
	 */

	@Override
	public void startDocument()
	{
		logger.debug("startDocument"); //$NON-NLS-1$
	}

	/**
	 * Receive notification of the beginning of a Namespace mapping. The Parser will call this method to report each Namespace mapping's scope.
	 * <p>
	 * The information from this event is not necessary for normal Namespace processing: the SAX XML reader will automatically replace prefixes
	 * for element and attribute names when it performs.
	 * </p>
	 * <p>
	 * There are cases, however, when applications need to use prefixes in character data or in attribute values, where they cannot safely be
	 * expanded automatically; the start / endPrefixMapping event supplies the information to the application to expand prefixes in those
	 * contexts itself, if necessary.
	 * </p>
	 * <p>
	 * SAX parsers are not required to report prefixes declared on an element before the startElement event for that element. If the event is
	 * delayed until after the startElement event, the Parser must report all prefixes currently declared (even those declared on the starting
	 * element itself) before the startElement event.
	 * </p>
	 * 
	 * 
	 * @param prefix
	 *            The Namespace prefix being declared. An empty string indicates the default Namespace.
	 * @param uri
	 *            The Namespace URI the prefix is mapped to.
	 * @see org.xml.sax.ContentHandler#endPrefixMapping
	 * @see org.xml.sax.ContentHandler#startElement
	 */

	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
		logger.debug("startPrefixMapping\n\tprefix=" + prefix + "\n\turi=" + uri); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Receive notification of an unparsed entity declaration event.
	 * <p>
	 * Note that the notation name corresponds to a notation reported by the notationDecl event. It is up to the application to record the
	 * entity for later reference, if necessary.
	 * </p>
	 * <p>
	 * If the system identifier is a URL, the parser must resolve it fully before passing it to the application.
	 * </p>
	 * 
	 * @param name
	 *            The unparsed entity's name.
	 * @param publicId
	 *            The entity's public identifier, or null if none was given.
	 * @param systemId
	 *            The entity's system identifier.
	 * @param notationName
	 *            The name of the associated notation.
	 * @see org.xml.sax.DTDHandler#unparsedEntityDecl
	 * @see #notationDecl
	 */

	@Override
	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
	{
		logger.debug("unparsedEntityDecl\n\tname=" + name + "\n\tpublicId=" + publicId + "\n\tsystemId=" + systemId + "\n\tnotationName=" + notationName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Report an XML comment anywhere in the document.
	 * 
	 * This callback will be used for comments inside or outside the document, including comments in the external DTD subset (if read).
	 * 
	 * 
	 * @param ch
	 *            An array holding the characters in the comment.
	 * @param start
	 *            The starting position in the array.
	 * @param length
	 *            The number of characters to use from the array.
	 */

	@Override
	public void comment(char[] ch, int start, int length)
	{
		// Comments are only logged; they never reach the value maps.
		logger.debug("comment\n\tch='" + new String(ch, start, length) + "'\n\tstart=" + (new Integer(start)).toString() + "\n\tlength=" + (new Integer(length)).toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Report the end of an entity.
	 * 
	 * @param name
	 *            The name of the entity that is ending.
	 * @see #startEntity
	 */

	@Override
	public void endEntity(String name)
	{
		logger.debug("endEntity\n\tname=" + name); //$NON-NLS-1$
	}

	/**
	 * Report the start of an entity.
	 * 
	 * Note that skipped entities are reported through ContentHandler.skippedEntity.
	 * 
	 * @param name
	 *            The name of the entity. If it is a parameter entity, the name will begin with '%'.
	 * @see #endEntity
	 */

	@Override
	public void startEntity(String name)
	{
		logger.debug("startEntity\n\tname=" + name); //$NON-NLS-1$
	}

	/**
	 * Report the end of a CDATA section.
	 * 
	 * 
	 * @exception org.xml.sax.SAXException
	 *                The application may raise an exception.
	 * @see #startCDATA
	 */

	@Override
	public void endCDATA() throws SAXException
	{
	}

	/**
	 * Report the end of DTD declarations.
	 * 
	 * 
	 * @exception org.xml.sax.SAXException
	 *                The application may raise an exception.
	 * @see #startDTD
	 */

	@Override
	public void endDTD() throws SAXException
	{
	}

	/**
	 * Report the start of a CDATA section.
	 * 
	 * The contents of the CDATA section will be reported through the regular characters event.
	 * 
	 * 
	 * @exception org.xml.sax.SAXException
	 *                The application may raise an exception.
	 * @see #endCDATA
	 */

	@Override
	public void startCDATA() throws SAXException
	{
	}

	/**
	 * Report the start of DTD declarations, if any.
	 * 
	 * This method is intended to report the beginning of the DOCTYPE declaration; if the document has no DOCTYPE declaration, this method
	 * will not be invoked.
	 * 
	 * @param name
	 *            The document type name.
	 * @param publicId
	 *            The declared public identifier for the external DTD subset, or null if none was declared.
	 * @param systemId
	 *            The declared system identifier for the external DTD subset, or null if none was declared.
	 * @exception org.xml.sax.SAXException
	 *                Any SAX exception, possibly wrapping another exception.
	 * @see #endDTD
	 * @see org.xml.sax.DTDHandler
	 * @see org.xml.sax.ext.DeclHandler
	 */

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
	}
}
