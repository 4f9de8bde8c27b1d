package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *	DataMap specialized SAX parser for the XML in an Object Stores configuration file
 *<p> 
 *	the root tag is a DataMap with a type attribute.
 *<p>
 *	ObjectStores parsing is performed looking for Source and Destination tags.
 *	The storage policies and storage areas listed inside each MapItem are
 *	collected per item, apart from the item's own source and destination data.
 */
public class ObjectStoreDataMapSAXHandler extends DataMapSAXHandler {
	/**
	 * Logger
	 */
    private static BaseLogger logger = BaseLogger.getBaseLogger(DataMapSAXHandler.class, SubSystem.FDM);
	
	/**
	 * Labels of the Source and Destination open inside a StoragePolicyList or StorageAreaList.
	 * They are kept apart from sourceLabel and destLabel, which serve the item's own Source and
	 * Destination.
	 */
	private String storageSourceLabel = "";
	private String storageDestLabel = "";
	/**
	 * These are set between the start and end tags of the matching list. While either is set,
	 * Source, Destination and their fields go to the storage temporaries instead of the item ones.
	 */
	private boolean inStorageAreaList = false;
	private boolean inStoragePolicyList = false;

	/**
	 * This header row is built from the first storage policy Source seen: "Type", then its field
	 * names in document order, then "Label". Later items are assumed to have the same fields in
	 * the same order.
	 */
	private ArrayList<String> storagePolicyFieldNames = new ArrayList<String>();
	/**
	 * Indexed by MapItem, with one entry per item; each entry holds the rows for that item's
	 * storage policies. A row is ["Source" or "Destination", field values..., label].
	 */
	private ArrayList<ArrayList<ArrayList<String>>> sourceStoragePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();	
	private ArrayList<ArrayList<ArrayList<String>>> destStoragePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();

	private ArrayList<String> storageAreaFieldNames = new ArrayList<String>();
	private ArrayList<ArrayList<ArrayList<String>>> sourceStorageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();	
	private ArrayList<ArrayList<ArrayList<String>>> destStorageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();
	
	/**
	 * @return Returns the number of Storage Policies returned.
	 */
	public int getNumStoragePolicies() {
		return numStoragePolicies;
	}

	/**
	 * @return The number of non-matched Storage Policies returned
	 */
	public int getNumUnMappedStoragePolicies() {
		return numUnMappedStoragePolicies;
	}

	/**
	 * @return Returns the number of Storage Areas returned.
	 */
	public int getNumStorageAreas() {
		return numStorageAreas;
	}

	/**
	 * @return The number of non-matched Storage Areas returned
	 */
	public int getNumUnMappedStorageAreas() {
		return numUnMappedStorageAreas;
	}
	
	/**
	 * The number of ObjectStore storage policy items processed.
	 */
	private int numStoragePolicies = 0;

	/**
	 * The number of ObjectStore storage area items processed.
	 */
	private int numStorageAreas = 0;

	/**
	 * The number of ObjectStore storage policy items that have "###" for Destination values.
	 */
	private int numUnMappedStoragePolicies = 0;

	/**
	 * The number of ObjectStore storage area items that have "###" for Destination values.
	 */
	private int numUnMappedStorageAreas = 0;
	
    /**
	 * The storage actual field names for storage policy or storage area data
	 * for the current item.
	 */
	private ArrayList<String> tempStorageFieldList = null;

    /**
	 * The storage destination data values for the current item.
	 */
	private HashMap<String, String> tempStorageDestDataMap = new HashMap<String, String>();

    /**
	 * The storage source data values for the current item.
	 */
	private HashMap<String, String> tempStorageSourceDataMap = new HashMap<String, String>();

	/**
	 * Rows for the MapItem being parsed. They are handed to the outer lists when the MapItem ends.
	 */
	private ArrayList<ArrayList<String>> tempSourceStoragePolicyData = new ArrayList<ArrayList<String>>(); 	
	private ArrayList<ArrayList<String>> tempDestStoragePolicyData = new ArrayList<ArrayList<String>>(); 	
	private ArrayList<ArrayList<String>> tempSourceStorageAreaData = new ArrayList<ArrayList<String>>(); 	
	private ArrayList<ArrayList<String>> tempDestStorageAreaData = new ArrayList<ArrayList<String>>(); 	
	
	/**
	 * @return Returns the destStoragePolicyData.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> getDestStoragePolicyData() {
		return destStoragePolicyData;
	}

	/**
	 * @return Returns the sourceStoragePolicyData.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> getSourceStoragePolicyData() {
		return sourceStoragePolicyData;
	}

	/**
	 * @return Returns the storagePolicyFieldNames.
	 */
	public ArrayList<String> getStoragePolicyFieldNames() {
		return storagePolicyFieldNames;
	}

	/**
	 * @return Returns the destStorageAreaData.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> getDestStorageAreaData() {
		return destStorageAreaData;
	}

	/**
	 * @return Returns the sourceStorageAreaData.
	 */
	public ArrayList<ArrayList<ArrayList<String>>> getSourceStorageAreaData() {
		return sourceStorageAreaData;
	}

	/**
	 * @return Returns the storageAreaFieldNames.
	 */
	public ArrayList<String> getStorageAreaFieldNames() {
		return storageAreaFieldNames;
	}

	/**
	 * This subclass extends this method to allow for the
	 * parsing of the internal ObjectStore structures.
	 * 
	 * <pre>{@code 
	 * <StoragePolicyList>
	 * 	<?>
	 * </StoragePolicyList>
	 * <StorageAreaList>
	 * 	<?>
	 * </StorageAreaList>
	 * }</pre>
	 */
	@Override
	public void startElement(String uri, 
						String localName,
						String qName,
						Attributes  attributes)
			throws SAXException {
		
		//	Display/report all of the parsed elements and their values, so they can be seen in the LOG file
		if (logger.isDebugEnabled()) {
			StringBuilder buf = new StringBuilder();   
			
			//	Set up to parse all of the returned Attributes 
			for (int i=0; i<attributes.getLength(); i++) {
				String numStr = new StringBuilder("\n\t").append( new Integer(i + 1).toString() ).append(". ").toString();
				buf.append(numStr).append( "URI=" ).append( attributes.getURI(i) );
				buf.append(numStr).append( "LocalName=" ).append( attributes.getLocalName(i) );
				buf.append(numStr).append( "QName=" ).append( attributes.getQName(i) );
				buf.append(numStr).append( "Type=" ).append( attributes.getType(i) );
				buf.append(numStr).append( "Value=" ).append( attributes.getValue(i) );
			}
			logger.debug( new StringBuilder("startElement").append("\n\turi=").append(uri).append("\n\tlocalName=").append(localName)
				.append("\n\tqName=").append(qName).append("\n\tattributes=").append(buf.toString()).toString() );
		}
		
		/* 	Elements inside a StoragePolicyList or StorageAreaList are
		 * 	collected apart from the item's own source and destination fields.
		 */
		if ("DataMap".equals(qName)) {
			// Save the value in an attribute named "type"
			type = attributes.getValue("type");

		} else if ("List".equals(qName)) {
			//	<List>

		} else if ("MapItem".equals(qName)) {
			//	<MapItem label="...">

		} else if ("Source".equals(qName)) {
			//	<Source ...>
			if ( (inStoragePolicyList || inStorageAreaList) ) {
				// The storage field list is created only here. A Destination inside a list reuses
				// it, so such a Destination needs a Source before it in the same list.
				storageSourceLabel = attributes.getValue("label");
				tempStorageSourceDataMap = new HashMap<String, String>();
				tempStorageFieldList = new ArrayList<String>();
			} else {
				sourceLabel = attributes.getValue("label");
				tempSourceDataMap = new HashMap<String, String>();
				tempFieldList = new ArrayList<String>();
			}
			inSource = true;
			
		} else if ("Destination".equals(qName)) {
			//	<Destination ...>
			if ( (inStoragePolicyList || inStorageAreaList) ) {
				// No new field list is made here. The one created by the Source was cleared when
				// that Source ended, and it now collects the Destination's fields.
				storageDestLabel = attributes.getValue("label");
				tempStorageDestDataMap = new HashMap<String, String>();
			} else {
				destLabel = attributes.getValue("label");
				tempDestDataMap = new HashMap<String, String>();
			}
			inDest = true;
		
		} else if ("StoragePolicyList".equals(qName)) {
			//	<StoragePolicyList ...>
			inStoragePolicyList = true;
		
		} else if ("StorageAreaList".equals(qName)) {
			//	<StorageAreaList ...>
			inStorageAreaList = true;
		
		} else if (inSource) {
			//	<some field that is inside Source>
			inSourceQName = qName;

			// Each field starts as an empty string so characters() can append to it. SAX may
			// deliver one text value over several calls.
			if ( (inStoragePolicyList || inStorageAreaList) ) {
				tempStorageFieldList.add(qName);
				tempStorageSourceDataMap.put(qName, "");
			} else {
				tempFieldList.add(qName);
				tempSourceDataMap.put(qName, "");
			}
			
		} else if (inDest) {
			//	<some field that is inside Destination>
			inDestQName = qName;

			if ( (inStoragePolicyList || inStorageAreaList) ) {
				tempStorageFieldList.add(qName);
				tempStorageDestDataMap.put(qName, "");
			} else {
				tempFieldList.add(qName);
				tempDestDataMap.put(qName, "");
			}
		}
	}
	
	@Override
	public void endElement(String uri,
						String localName,
						String qName)
		throws SAXException {
		logger.debug( new StringBuilder("endElement").append("\n\turi=").append(uri).append("\n\tlocalName=").append(localName)
				.append("\n\tqName=").append(qName).toString() );

		//	When you get to the end of the storage policy or storage area list, set false
		if ("StoragePolicyList".equals(qName)) {
			// This is a separate if, so the end of a StoragePolicyList still falls through to the
			// chain below. None of those branches act on that tag.
			inStoragePolicyList = false;
		}
		
		if ("StorageAreaList".equals(qName)) {
			inStorageAreaList = false;
		
		} else if ("DataMap".equals(qName) ||
				("List".equals(qName) ) ) {
			//	Nothing to do

		} else if ("MapItem".equals(qName)) {
			numItems += 1;
			// Every MapItem adds exactly one entry to each of the four lists, empty if it had no
			// storage data. This keeps index i in each list matched to the i-th item.
			sourceStoragePolicyData.add(tempSourceStoragePolicyData); 	
			sourceStorageAreaData.add(tempSourceStorageAreaData); 	
			destStoragePolicyData.add(tempDestStoragePolicyData);
			destStorageAreaData.add(tempDestStorageAreaData);
			// Fresh lists are made rather than calling clear(). The outer lists keep references to
			// the lists just added, and clearing would empty them.
			tempSourceStoragePolicyData = new ArrayList<ArrayList<String>>(); 	
			tempSourceStorageAreaData = new ArrayList<ArrayList<String>>(); 	
			tempDestStoragePolicyData = new ArrayList<ArrayList<String>>(); 	
			tempDestStorageAreaData = new ArrayList<ArrayList<String>>(); 	
			
		} else if ("StoragePolicyItem".equals(qName)) {
			// This count runs over the whole file, not per MapItem.
			numStoragePolicies += 1;

		} else if ("StorageAreaItem".equals(qName)) {
			numStorageAreas += 1;
			
		} else if ("Source".equals(qName)) {
			inSource = false;
			if ( (inStoragePolicyList) ) {
				// The header comes from the first policy Source only. For example, fields Name and
				// Id give [Type, Name, Id, Label], and a row reads [Source, name value, id value,
				// label].
				if (storagePolicyFieldNames.size() == 0) {
					//	It's the first one and you have to set up for all of them
					storagePolicyFieldNames.add("Type");
					Iterator<String> itTempFieldList = tempStorageFieldList.iterator();
					while ( itTempFieldList.hasNext() ) {
						String text = itTempFieldList.next();
						storagePolicyFieldNames.add(text);
					}
					storagePolicyFieldNames.add("Label");
				}
				ArrayList<String> itemData = new ArrayList<String>();
				itemData.add("Source");
				for ( Iterator<String> fieldIterator = tempStorageFieldList.iterator(); fieldIterator.hasNext();) {
					String field = fieldIterator.next();
					String data = tempStorageSourceDataMap.get(field);
					itemData.add(XPathUtil.unescapeXMLText(data));
				}
				itemData.add(XPathUtil.unescapeXMLText(storageSourceLabel));
				tempSourceStoragePolicyData.add(itemData);

				//	Set this back for next item
				storageSourceLabel = "";
				tempStorageSourceDataMap.clear();
				tempStorageFieldList.clear();
				// Return here so the storage Source is not also added to the item's sourceData
				// below.
				return;
				
			} else if (inStorageAreaList) {
				if (storageAreaFieldNames.size() == 0) {
					//	It's the first one and you have to set up for all of them
					storageAreaFieldNames.add("Type");
					Iterator<String> itTempFieldList = tempStorageFieldList.iterator();
					while ( itTempFieldList.hasNext() ) {
						String text = itTempFieldList.next();
						storageAreaFieldNames.add(text);
					}
					storageAreaFieldNames.add("Label");
				}
				ArrayList<String> itemData = new ArrayList<String>();
				itemData.add("Source");
				for ( Iterator<String> fieldIterator = tempStorageFieldList.iterator(); fieldIterator.hasNext();) {
					String field = fieldIterator.next();
					String data = tempStorageSourceDataMap.get(field);
					itemData.add(XPathUtil.unescapeXMLText(data));
				}
				itemData.add(XPathUtil.unescapeXMLText(storageSourceLabel));
				tempSourceStorageAreaData.add(itemData);

				//	Set this back for next item
				storageSourceLabel = "";
				tempStorageSourceDataMap.clear();
				tempStorageFieldList.clear();
				return;

			} else if (fieldNames.size() == 0) {
				//	It's the first one and you have to set up for all of them
				fieldNames.add("Type");
				Iterator<String> itTempFieldList = tempFieldList.iterator();
				while ( itTempFieldList.hasNext() ) {
					String text = itTempFieldList.next();
					fieldNames.add(text);
				}
				fieldNames.add("Label");
			}
			// Reached only for the item's own Source; the row layout matches fieldNames.
			ArrayList<String> itemData = new ArrayList<String>();
			itemData.add("Source");
			for ( Iterator<String> fieldIterator = tempFieldList.iterator(); fieldIterator.hasNext();) {
				String field = fieldIterator.next();
				String data = tempSourceDataMap.get(field);
				itemData.add( XPathUtil.unescapeXMLText(data));
			}	
			itemData.add(XPathUtil.unescapeXMLText(sourceLabel));
			sourceData.add(itemData);

			//	Set this back for the next item
			sourceLabel = "";
			tempSourceDataMap.clear();
			tempFieldList.clear();

		} else if ("Destination".equals(qName)) {
			// One "###" in any field marks the whole entry unmapped. The entry is counted once,
			// however many fields carry it.
			boolean foundUnmappedField = false;
	        inDest = false;
		    	
			if ( (inStoragePolicyList) ) {
				ArrayList<String> itemData = new ArrayList<String>();
				itemData.add("Destination");
				// Columns follow the Destination's own field order. They line up with the header
				// only if that order matches the Source's.
				for ( Iterator<String> fieldIterator = tempStorageFieldList.iterator(); fieldIterator.hasNext();) {
				    String field = fieldIterator.next();
				    String data = tempStorageDestDataMap.get(field);
				    itemData.add(XPathUtil.unescapeXMLText(data));
					// The raw value is compared, before unescaping. It is never null here, because
					// each listed field was put into the map as an empty string when it started.
					if (data.equals("###")) {
						foundUnmappedField = true;
					}
				}
				itemData.add(XPathUtil.unescapeXMLText(storageDestLabel));
				tempDestStoragePolicyData.add(itemData);

				if (foundUnmappedField) numUnMappedStoragePolicies++;
				
				//	Set this back for next item 
				storageDestLabel = "";
				tempStorageDestDataMap.clear();
				// Clearing leaves the list ready for the next Source in the same list.
				tempStorageFieldList.clear();
				return;

			} else if (inStorageAreaList) {
				ArrayList<String> itemData = new ArrayList<String>();
				itemData.add("Destination");
				for ( Iterator<String> fieldIterator = tempStorageFieldList.iterator(); fieldIterator.hasNext();) {
				    String field = fieldIterator.next();
				    String data = tempStorageDestDataMap.get(field);
				    itemData.add(XPathUtil.unescapeXMLText(data));
					if (data.equals("###")) {
						foundUnmappedField = true;
					}
				}
				itemData.add(XPathUtil.unescapeXMLText(storageDestLabel));
				tempDestStorageAreaData.add(itemData);

				if (foundUnmappedField) numUnMappedStorageAreas++;
				
				//	Set this back for next item 
				storageDestLabel = "";
				tempStorageDestDataMap.clear();
				tempStorageFieldList.clear();
				return;

			} else {
				ArrayList<String> itemData = new ArrayList<String>();
				itemData.add("Destination");
				for ( Iterator<String> fieldIterator = tempFieldList.iterator(); fieldIterator.hasNext();) {
				    String field = fieldIterator.next();
				    String data = tempDestDataMap.get(field);
				    itemData.add(XPathUtil.unescapeXMLText(data));
					if (data.equals("###")) {
						foundUnmappedField = true;
					}
				}
				itemData.add(XPathUtil.unescapeXMLText(destLabel));
				destData.add(itemData);

				//	Increment the number with an Unmapped Match value.
				if (foundUnmappedField == true) {
					numUnMappedItems++;
				}
				
				//	Set this back for next item 
				destLabel = "";
				tempDestDataMap.clear();
				tempFieldList.clear();
				return;
			}
			
		} else if ( (inStoragePolicyList || inStorageAreaList) ) {
			// Closing a field stops text collection, so whitespace between elements is not
			// appended. Checking the Source map first works because that map is cleared when its
			// Source ends.
			if (tempStorageSourceDataMap.containsKey(qName)) {
				inSourceQName = "";
			} else if (tempStorageDestDataMap.containsKey(qName)) {
				inDestQName = "";
			}

		} else if (tempSourceDataMap.containsKey(qName)) {
			inSourceQName = "";
		} else if (tempDestDataMap.containsKey(qName)) {
			inDestQName = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Receive notification of character data.
		String data = new String(ch, start, length);
		logger.debug( new StringBuilder("characters").append("\n\tch='").append(data).append("'").append("\n\tstart=").append(new Integer(start).toString())
				.append("\n\tlength=").append(new Integer(length).toString()).toString() );
		// Text goes to whichever field is open; inSourceQName wins if both are set.
		if (inSourceQName.length() > 0) {
			if ( !(inStoragePolicyList || inStorageAreaList) ) {
				// Append rather than replace, since SAX may split one text value over several
				// calls.
				String text = tempSourceDataMap.get(inSourceQName) + data;
				tempSourceDataMap.put( inSourceQName, text);
			} else {
				String text = tempStorageSourceDataMap.get(inSourceQName) + data;
				tempStorageSourceDataMap.put( inSourceQName, text);
			}
		} else if (inDestQName.length() > 0) {
			if ( !(inStoragePolicyList || inStorageAreaList) ) {
				String text = tempDestDataMap.get(inDestQName) + data;
				tempDestDataMap.put( inDestQName, text);
			} else {
				String text = tempStorageDestDataMap.get(inDestQName) + data;
				tempStorageDestDataMap.put( inDestQName, text);
			}
		}
	}


}
