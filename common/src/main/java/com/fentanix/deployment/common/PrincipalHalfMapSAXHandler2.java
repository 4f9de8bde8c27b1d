/*
 * Counts the Item elements of a half map XML document and how many of them carry a non-empty label
 * attribute, without keeping any field text. An Item start records the label, and an Item end
 * bumps the counters and resets per-item state. Characters are ignored, and most other callbacks
 * only log. PrincipalHalfMapFileSummary.getDataFromHalfMap creates a fresh handler for each parse
 * and reads getNumItems and getNumLabeledItems afterward; if the parse throws, those getters are
 * not read and the summary keeps counts of 0.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides SAX parsing functionality for the half map XML file,
 * counting its items and labeled items.
 */
public class PrincipalHalfMapSAXHandler2 extends DefaultHandler implements LexicalHandler
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalHalfMapSAXHandler2.class, SubSystem.FDM);
	/**
	 * Label of the current Item; null when the Item has no label attribute, and reset to "" when
	 * the Item ends.
	 */
	private String label = "";
	/**
	 * The counters only grow and nothing resets them, so a handler reused for a second document
	 * would add both documents' counts together.
	 */
	private int numItems = 0;
	private int numLabeledEntries = 0;
	/**
	 * Per-item state is created at each Item start and cleared at its end, but this handler never
	 * fills it with field data.
	 */
	private HashMap<String,String> tempDataMap = new HashMap<String,String>();
	private ArrayList<String> tempFieldList	= null;
	
	public PrincipalHalfMapSAXHandler2()
	{
	}

	public int getNumItems()
	{
		return numItems;
	}
	
	public int getNumLabeledItems()
	{
		return numLabeledEntries;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, 
			Attributes attributes) throws SAXException
	{
		// Builds the attribute dump only when debug logging is on, so the per-attribute string
		// work is skipped otherwise.
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < attributes.getLength(); i++) {
				String numStr = "\n\t" + new Integer (i+1).toString() + ". ";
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

			logger.debug("startElement\n\turi=" + uri +
					"\n\tlocalName=" + localName +
					"\n\tqName=" + qName + 
					"\n\tattributes=" + buf.toString());
		}
		
		if ("HalfMap".equals(qName)) 
		{	
		}
		else if ("List".equals(qName)) 
		{
		}
		else if ("Item".equals(qName))
		{
			// The label is counted at the Item end only when it is non-null and non-empty.
			label = attributes.getValue("label");
			tempDataMap = new HashMap<String,String>();
			tempFieldList = new ArrayList<String>();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) 
			throws SAXException
	{
		// Null or empty names become "" so the debug message never prints null; an empty qName
		// then matches none of the element names below.
		uri = (uri != null && uri.length() > 0) ? uri : "";
		localName = (localName != null && localName.length() > 0) ? localName : "";
		qName = (qName != null && qName.length() > 0) ? qName : "";
		
		String s = "endElement\n\turi=" + uri +
							"\n\tlocalName=" + localName + 
							"\n\tqName=" + qName;
		logger.debug(s);
			
		// The trailing semicolons make the HalfMap and List branches empty, so only the end of an
		// Item changes state.
		if ("HalfMap".equals(qName));
		else if ("List".equals(qName));
		else if ("Item".equals(qName))
		{
			// Example: three Items whose labels are "a", "" and absent give numItems 3 and
			// numLabeledEntries 1.
			++numItems;
			if (label != null && label.length() > 0)
			{
				++numLabeledEntries;
			}

			label = "";
			tempDataMap.clear();
			// tempFieldList is assigned at each Item start, so it is non-null whenever an Item end
			// follows its start.
			tempFieldList.clear();
		}
	}

    /**
     * Text content is not needed for counting, so it is dropped.
     */
    @Override
	public void characters(char[] ch, int start, int length)
	{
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
		// Throwing ends the parse; getDataFromHalfMap catches the SAXException, logs it and builds
		// its summary with counts of 0.
		throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
	}

	@Override
	public void fatalError(SAXParseException ex) throws SAXException 
	{
		throw new SAXException(SchemaErrorHandler.buildInfo(ex), ex);
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
		logger.debug("whitespace\n\tch='" + new String(ch, start, length) +
			"'\n\tstart=" + new Integer(start).toString() +
			"\n\tlength=" + new Integer(length).toString());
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
	public InputSource resolveEntity(String publicId, String systemId) 
			throws SAXException, IOException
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
		logger.debug("setDocumentLocator\n\tColumnNumber=" + new Integer(locator.getColumnNumber()).toString() +
			"\n\tLineNumber=" + new Integer(locator.getLineNumber()).toString() +
			"\n\tPublicId=" + locator.getPublicId() +
			"\n\tSystemId=" + locator.getSystemId());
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
	public void unparsedEntityDecl(String name, String publicId,
			String systemId, String notationName)
	{
		logger.debug("unparsedEntityDecl\n\tname=" + name +
			"\n\tpublicId=" + publicId +
			"\n\tsystemId=" + systemId +
			"\n\tnotationName=" + notationName);
	}

	/* LexicalHandler implementation */

	@Override
	public void comment(char[] ch, int start, int length)
	{
		logger.debug("comment\n\tch='" + new String(ch, start, length) + "'\n\tstart=" + 
			new Integer(start).toString() + "\n\tlength=" + 
			new Integer(length).toString());
	}


	@Override
	public void endCDATA() throws SAXException {
	}

	@Override
	public void endDTD() throws SAXException {
		// No-op
	}

	@Override
	public void endEntity(String name) {
		logger.debug("endEntity\n\tname=" + name);
	}

	@Override
	public void startCDATA() throws SAXException {
	}

	@Override
	public void startDTD(String name, String publicId, String systemId)
			throws SAXException {
		// No-op
	}

	@Override
	public void startEntity(String name) 
	{
		logger.debug("startEntity\n\tname=" + name);
	}
	
}
