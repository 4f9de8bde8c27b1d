package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler for principal data map files. It collects the field names
 * and the source and destination item data of each map item.
 */
public class PrincipalDataMapSAXHandler extends DataMapSAXHandler {
	//The Debug Logger.
	private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalDataMapSAXHandler.class, SubSystem.FDM);

	/***************************************************************************
	 * 
	 * Save the element information and construct the hash maps of content data.
	 * The fields are saved in the order in which they are found while the map
	 * is only organized by name - value pairs.
	 *
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no
	 *            namespace URI.
	 * @param localName
	 *            The local name (without prefix), or the empty string if
	 *            Namespace processing is not being performed.
	 * @param qName
	 *            The qualified name (with prefix), or the empty string if
	 *            qualified names are not available.
	 * @param attributes
	 *            The attributes attached to the element. If there are no
	 *            attributes, it shall be an empty Attributes object.
	 * @throws org.xml.sax.SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 * 
	 ***************************************************************************
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The attribute dump is built only when debug output will actually be written.
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < attributes.getLength(); i++) {
			    String numStr = "\n\t"  + new Integer(i+1).toString() + ". ";
				buf.append(numStr);
				buf.append("URI="); buf.append(attributes.getURI(i)); buf.append(numStr);				
				buf.append("LocalName="); buf.append(attributes.getLocalName(i)); buf.append(numStr);
				buf.append("QName="); buf.append(attributes.getQName(i)); buf.append(numStr);
				buf.append("Type="); buf.append(attributes.getType(i)); buf.append(numStr);
				buf.append("Value="); buf.append(attributes.getValue(i));
			}
			logger.debug("startElement\n\turi=" 
					  + uri 
					  + "\n\tlocalName=" 
					  + localName 
					  + "\n\tqName=" 
					  + qName
					  + "\n\tattributes=" 
					  + buf.toString()); 			
		}
		// Matching uses qName, so a prefixed element name does not match these branches.
		if ("DataMap".equals(qName)) {
			type = attributes.getValue("type");
			

		} else if ("List".equals(qName)) {
			//do nothing

		} else if ("MapItem".equals(qName)) {
			//do nothing

		} else if ("Source".equals(qName)) {
			// Only Source creates a new field list. Destination reuses it, so each MapItem needs
			// its Source before its Destination.
			sourceLabel = attributes.getValue("label");
			tempSourceDataMap = new HashMap<String, String>();
			tempFieldList = new ArrayList<String>();
			inSource = true;

		} else if ("Destination".equals(qName)) {
			destLabel = attributes.getValue("label");
			tempDestDataMap = new HashMap<String, String>();
			inDest = true;

		} else {
			// A field starts with an empty value. A name repeated within one section keeps one map
			// entry but appears twice in the field list.
			if (inSource) {
				inSourceQName = qName;
				tempFieldList.add(qName);
				tempSourceDataMap.put(qName, "");

			} else if (inDest) {
				inDestQName = qName;
				tempFieldList.add(qName);
				tempDestDataMap.put(qName, "");		
			}
		}		
	}

	/***************************************************************************
	 * 
	 * This is called when the end of a data item that we care about is found.
	 * It adds the item to its collection.
	 * 
	 * @param uri
	 *     The Namespace URI, or the empty string if the element has no namespace 
	 *     URI.
	 * @param localName
	 *     The local name (without prefix), or the empty string if Namespace
	 *     processing is not being performed.
	 * @param qName
	 *     The qualified name (with prefix), or the empty string if qualified 
	 *     names are not available.
	 * @throws org.xml.sax.SAXException
	 *     Any SAX exception, possibly wrapping another exception.
	 * 
	 ***************************************************************************
	 */
	@Override
	public void endElement(String uri, String localName, String qName) 
	        throws SAXException {
		 
		logger.debug("endElement\n\turi=" 
				  + uri 
				  + "\n\tlocalName=" 
				  + localName 
				  + "\n\tqName=" 
				  + qName); 		
		if ("DataMap".equals(qName)) {
			
		} else if ("List".equals(qName)) {

		} else if ("MapItem".equals(qName)) {
			numItems++;

		} else if ("Source".equals(qName)) {
			inSource = false;
			Iterator<String> itTempFieldList;
			// Column names come from the first Source only: "Type", its fields in order, then
			// "Label". Later items are assumed to share that order. A row looks like ["Source",
			// field values..., label].
			if (fieldNames.size() == 0) { 
				// first time through
				fieldNames.add("Type");
				itTempFieldList = tempFieldList.iterator();
				while (itTempFieldList.hasNext()) {
					String text = itTempFieldList.next();
					fieldNames.add(text);
				}
				fieldNames.add("Label");
			}
			ArrayList<String> itemData = new ArrayList<String>();
			itemData.add("Source");
			Iterator<String> fieldIterator = tempFieldList.iterator();
			while (fieldIterator.hasNext()) {
				String field = fieldIterator.next();
				String data = tempSourceDataMap.get(field);
				itemData.add(XPathUtil.unescapeXMLText(data));				
			}
			itemData.add(XPathUtil.unescapeXMLText(sourceLabel));
			sourceData.add(itemData);
			sourceLabel = "";
			tempSourceDataMap.clear();
			tempFieldList.clear();
			return;

		} else if ("Destination".equals(qName)) {
			boolean foundUnmappedField = false;
			inDest = false;
			ArrayList<String> itemData = new ArrayList<String>();
			itemData.add("Destination");
			Iterator<String> fieldIterator = tempFieldList.iterator();
			while (fieldIterator.hasNext()) {
				String field = fieldIterator.next();
				String data = tempDestDataMap.get(field);
				itemData.add(XPathUtil.unescapeXMLText(data));
				// Any field holding "###" counts the item as unmapped once, however many such
				// fields it has.
				if (data.equals("###")) {
					foundUnmappedField = true;
				}
			}
			itemData.add(XPathUtil.unescapeXMLText(destLabel));
			destData.add(itemData);
			if (foundUnmappedField) {
				numUnMappedItems++;
			}
			destLabel = "";
			tempDestDataMap.clear();
			// Clearing here leaves the list empty for the next Source.
			tempFieldList.clear();
			return;

		} else if (tempSourceDataMap.containsKey(qName)) {
			
			inSourceQName = ""; 
			
		} else if (tempDestDataMap.containsKey(qName)) {
			
			inDestQName = ""; 
			
		}
	}
	
}
