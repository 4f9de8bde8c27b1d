/*
 * Parses a data map XML document with SAX and collects, for each map item, a pair of source and
 * destination services grouped by item type. Inside the root List, each MapItem sets the current
 * type from its type attribute. Source and Destination then record a label and build a fresh set
 * of property slots from the names Service knows for that type. Child elements whose names match a
 * slot have their text gathered by characters, and the end tags turn the gathered state into
 * Service objects and then a ServicePair. The fields below carry this state between callbacks, so
 * the handler expects the nesting MapItem > Source/Destination > property element.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parser errors and fatal errors abort the parse with a SAXException built from the parse info,
 * while warnings are only logged.
 */
public class ServiceDataMapSAXHandler extends DataMapSAXHandler
{
	// ----------------------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------------------
	/**
	 * create a new handler
	 */
	public ServiceDataMapSAXHandler(HashMap<String,Vector<ServicePair>> typeMap)
	{
		// A null map gets a private empty map; otherwise the caller's map is filled in place and
		// is where the parsed pairs end up.
		if (typeMap != null)
		{
			this.typeMap = typeMap;
		}
		else
		{
			this.typeMap = new HashMap<String, Vector<ServicePair>>();
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// Private Methods
	// ----------------------------------------------------------------------------------------
	/**
	 * look up a type and return an empty property entry for each
	 * of its service properties
	 * @param type string name of the type
	 * @return HashMap of mapped properties for the type
	 */
	private HashMap<String,Property> getPropertySetForType(String type)
	{
		// Only the key names of the type's service properties are used; each gets a new empty
		// Property, so the slots from a Source never carry text into the following Destination.
		HashMap<String,Property> properties = new HashMap<String,Property>();
		
		// When the type has no known properties the map stays empty, and no child elements of this
		// Source or Destination have their text collected.
		HashMap<String,String> props = Service.getServiceProperties(type);
		
		if (props != null)
		{
			Set<String> propertySet = props.keySet();
			Iterator<String> itProperty = propertySet.iterator();
			while(itProperty.hasNext())
			{
				String propertyName = itProperty.next();
				properties.put(propertyName, new Property());
			}
			return properties;
		}
		return properties; // empty property set
	}

	// ----------------------------------------------------------------------------------
	// ContentHandler interface methods
	// ----------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		// The attribute dump is built only when debug logging is on; attribute index 0 is prefixed
		// "\n\t1. ", index 1 "\n\t2. ", and so on.
		if(logger.isDebugEnabled())
		{
			StringBuilder buf = new StringBuilder();
			for (int i=0; i<attributes.getLength(); i++)
			{
				String numStr = new StringBuilder("\n\t").append(new Integer(i+1).toString()).append(". ").toString();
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
			logger.debug(new StringBuilder("startElement").append("\n\turi=").append(uri).append("\n\tlocalName=").append(localName).append("\n\tqName=").append(qName).append("\n\tattributes=").append(buf.toString()).toString());
		}
		
		// The root element is skipped both here and in endElement, so only its children change
		// state.
		if(!"List".equals(qName)) 			// Not the root element
		{
			// The type must be read before Source and Destination, because their property sets and
			// Service objects are built from it.
			if("MapItem".equals(qName))
				type = attributes.getValue("type");
			else if("Source".equals(qName))
			{
				inSource = true;
				label = attributes.getValue("label");
				// The slot map is replaced at each Source or Destination start, so properties
				// always refers to the element now open.
				properties = getPropertySetForType(type);
			}
			else if("Destination".equals(qName))
			{
				inDest = true;
				label = attributes.getValue("label");
				properties = getPropertySetForType(type);
			}
			else if(properties != null)
			{
				//  if it's one of the special properties specified in the property set
				//  then we know to keep collecting characters
				Property property = properties.get(qName);
				// Element names that are not keys in the property set are ignored, and their text
				// is never collected.
				if(property != null)
				{
					property.inProperty = true;
					// Setting currentProperty is what makes characters append text; endElement
					// clears it again on every end tag.
					currentProperty = qName;
				}
			}
		}
	}
	

	/*
	 * merge properties from property set into a regular properties object for serialization
	 */
	private HashMap<String,String> getProperties(HashMap<String,Property> propertyMap)
	{
		// A null propertyMap gives an empty result, and a slot that received no text maps to the
		// unescaped empty string.
		HashMap<String,String> props = new HashMap<String,String>();
		if (propertyMap != null)
		{
			Set<String> keys = propertyMap.keySet();
			Iterator<String> itKeys = keys.iterator();
			while(itKeys.hasNext())
			{
				String key = itKeys.next();
				Property property = propertyMap.get(key);
				// Text is stored still escaped while collecting and is unescaped only once here,
				// after all chunks have been joined.
				props.put(key, XPathUtil.unescapeXMLText(property.value));
			}
			return props;
		}
		return props;
	}
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		logger.debug(new StringBuilder("endElement").append("\n\turi=").append(uri).append("\n\tlocalName=").append(localName).append("\n\tqName=").append(qName).toString());
		
		if(!"List".equals(qName)) 			// Not the root element
		{

			if("MapItem".equals(qName))
			{
				// The count rises before the pair is built, so an item whose ServicePair
				// constructor throws is still counted.
				numItems++;					// Increment total number of data map items seen (both mapped and unmapped)
				// Items of the same type share one Vector, appended in document order; the first
				// item of a type creates it.
				Vector<ServicePair> tree = typeMap.get(type);
				if(tree == null)
				{
					tree = new Vector<ServicePair>();
					typeMap.put(type,tree);
				}

				try
				{
					// If a Source or Destination element was missing, the matching service is
					// still null here; any exception from the constructor is logged and that item
					// is dropped.
					tree.add(new ServicePair(sourceService,destinationService));
				} catch(Exception e) {
					String msg = e.getMessage();
					logger.error(msg);
				}
				// Resetting the item state keeps a later MapItem from reusing this item's type or
				// services.
				type = "";
				sourceService = null;
				destinationService = null;
			}
			else if("Source".equals(qName))
			{
				// type and label are unescaped here before building the Service; clearing
				// properties afterwards stops later elements from collecting into this set.
				sourceService = new Service(XPathUtil.unescapeXMLText(type),XPathUtil.unescapeXMLText(label),getProperties(properties));
				label = "";
				properties = null;
				inSource = false;
			}
			else if("Destination".equals(qName))
			{
				destinationService = new Service(XPathUtil.unescapeXMLText(type),XPathUtil.unescapeXMLText(label),getProperties(properties));
				// A destination whose name equals the literal "###" is counted in
				// numUnMappedItems, while the pair is still stored like any other.
				if("###".equals(destinationService.getName()))
				{
					numUnMappedItems++;
				}
				label = "";
				properties = null;
				inDest = false;
			}
			else if(properties != null)
			{
				//  if it's one of the properties in the property set then stop collecting characters
				Property property = properties.get(qName);
				if(property != null)
				{
					// Closing a property element clears its flag, but the collected value stays in
					// the slot until the Source or Destination end tag reads it.
					property.inProperty = false;
				}
			}
		}
		// currentProperty is cleared on every end tag, so text after a property closes, such as
		// whitespace before the next sibling, is not appended to it.
		currentProperty = null;
	}
	

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one element's text in several calls, so each chunk is appended: "ab"
		// followed by "c" yields "abc".
		String data = new String(ch,start,length);
		logger.debug(new StringBuilder("characters").append("\n\tch='").append(data).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());

		if(currentProperty != null)
		{
			// currentProperty is set only while properties is non-null and is cleared at the end
			// of each element, so the lookup here finds the slot set up in startElement.
			Property property= properties.get(currentProperty);
			String value = property.value;
			value += data;
			property.value = value;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException
	{
		logger.debug("endDocument");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(String prefix)
	{
		logger.debug(new StringBuilder("endPrefixMapping").append("\n\tprefix=").append(prefix).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public void warning(SAXParseException e)
	{
		// Warnings do not stop parsing; only the stack trace is logged.
		logger.warn(new StringBuilder("Recoverable parser warning\n").append(Util.staticStackToString(e)).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		// Recoverable errors are made fatal by rethrowing, which ends the parse and reaches the
		// caller of the parser.
		throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		throw new SAXException(SchemaErrorHandler.buildInfo(e), e);
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
	{
		logger.debug(new StringBuilder("whitespace").append("\n\tch='").append(new String(ch,start,length)).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.DTDHandler#notationDecl(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void notationDecl(String name, String publicId, String systemId)
	{
		logger.debug(new StringBuilder("notationDecl").append("\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data)
	{
		logger.debug(new StringBuilder("processingInstruction").append("\n\ttarget=").append(target).append("\n\tdata=").append(data).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		logger.debug(new StringBuilder("resolveEntity").append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());

		InputSource entity = null;
		// Entity resolution is left to the superclass; the override only adds the debug log.
		entity = super.resolveEntity(publicId, systemId);
		return entity;
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(Locator locator)
	{
		// The locator's position at this callback is logged, not kept, so later errors cannot use
		// it.
		logger.debug(new StringBuilder("setDocumentLocator").append("\n\tColumnNumber=").append(new Integer(locator.getColumnNumber()).toString()).append("\n\tLineNumber=").append(new Integer(locator.getLineNumber()).toString()).append("\n\tPublicId=").append(locator.getPublicId()).append("\n\tSystemId=").append(locator.getSystemId()).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public void skippedEntity(String name)
	{
		logger.debug(new StringBuilder("skippedEntity").append("\n\tname=").append(name).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument()
	{
		logger.debug("startDocument");
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
	{
		logger.debug(new StringBuilder("startPrefixMapping").append("\n\tprefix=").append(prefix).append("\n\turi=").append(uri).toString());
	}

	// ----------------------------------------------------------------------------------
	// LexicalHandler interface methods
	// ----------------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.DefaultHandler2#endCDATA()
	 */
	@Override
	public void endCDATA() throws SAXException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.DefaultHandler2#endDTD()
	 */
	@Override
	public void endDTD() throws SAXException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.DTDHandler#unparsedEntityDecl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
	{
		logger.debug(new StringBuilder("unparsedEntityDecl").append("\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).append("\n\tnotationName=").append(notationName).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.DefaultHandler2#startCDATA()
	 */
	@Override
	public void startCDATA() throws SAXException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.DefaultHandler2#startDTD(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	@Override
	public void comment(char[] ch, int start, int length)
	{
		logger.debug(new StringBuilder("comment").append("\n\tch='").append(new String(ch,start,length)).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	@Override
	public void endEntity(String name)
	{
		logger.debug(new StringBuilder("endEntity").append("\n\tname=").append(name).toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	@Override
	public void startEntity(String name)
	{
		logger.debug(new StringBuilder("startEntity").append("\n\tname=").append(name).toString());
	}

	/**
	 * value starts as "" so appending text chunks never produces the text "null".
	 */
	class Property
	{
		String value = "";
		boolean inProperty = false;
	}
	
	// ----------------------------------------------------------------------------------
	// Private Fields
	// ----------------------------------------------------------------------------------
	private static BaseLogger logger = BaseLogger.getBaseLogger(ServiceDataMapSAXHandler.class,SubSystem.FDM);
	/**
	 * label and type go back to "" after each element that uses them, so a missing attribute on
	 * the next element is not filled from this one.
	 */
	private		String							label = "";
	private		String							type = "";
	/**
	 * properties is non-null only between a Source or Destination start tag and its end tag.
	 */
	private		HashMap<String,Property> 		properties = null;
	private		Service							sourceService = null;
	private		Service							destinationService = null;
	private		String							currentProperty = null;
	/**
	 * Keyed by the MapItem type attribute, each Vector holds that type's pairs in document order.
	 */
	private HashMap<String,Vector<ServicePair>>	typeMap = null;
}
