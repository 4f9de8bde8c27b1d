/*
 * Builds an object store mapping as a DataMap XML string, with one MapItem per source and
 * destination object store pair. getXML writes the XML declaration, the DataMap element and its
 * List wrapper, then hands the list body to appendMappedItems. For each pair, appendMappedItems
 * adds the source and destination XML and any storage policy or storage area mapping lists found
 * in the pair's two extra slots. main builds one sample pair with such lists and loads the
 * generated XML through MapFile.loadMappingDoc.
 */
package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.StorageAreaInfo;
import com.fentanix.deployment.common.StoragePolicyInfo;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.util.Iterator;

/**
 * Contains mapped source/destination Object Store pairs.
 */


public class ObjectStorePairs extends Pairs<ObjectStoreInfo> {

	/**
	 * appendMappedItems reads this field; getXML uses its own local copy of the same property.
	 */
	protected String newLine = System.getProperty("line.separator");

	/**
	 * Runs one object store pair, carrying a policy and an area mapping, through getXML and then
	 * MapFile.loadMappingDoc.
	 */
	public static void main(String args[]) throws AbortOperationException {
		ObjectStoreInfo osSource = new ObjectStoreInfo("id", "displayName",
				"symbolicName", "label");
		ObjectStoreInfo osDest = new ObjectStoreInfo("id", "displayName",
				"symbolicName", "label");
		StoragePolicyInfo spSource = new StoragePolicyInfo("id", "displayName", "label");
		StoragePolicyInfo spDest = new StoragePolicyInfo("id", "displayName", "label");
		StoragePolicyPairs spPairs = new StoragePolicyPairs();
		spPairs.add(spSource, spDest);
		
		StorageAreaInfo saSource = new StorageAreaInfo("id", "displayName", "label"); 
		StorageAreaInfo saDest = new StorageAreaInfo("id", "displayName", "label"); 
		StorageAreaPairs saPairs = new StorageAreaPairs();
		saPairs.add(saSource, saDest);

		ObjectStorePairs pairs = new ObjectStorePairs();		
		// The policy and area pairs go into the extra1 and extra2 slots of the pair.
		pairs.add(osSource, osDest, spPairs, saPairs);
		
		String pXML = pairs.getXML();
		MapFile pMapFile = new MapFile(DeploymentConstants.MapType.OBJECT_STORE, "yes", pXML);
		pMapFile.loadMappingDoc();
	}
	
	
	// method to generate XML for ObjectStorePairs DataMap.
	public String getXML() {

		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\""
				+ DeploymentConstants.MapType.OBJECT_STORE + "\">" + newLine);
		sb.append("\t<List>" + newLine);

		// Depth 3 places Source and Destination one level inside the MapItem, which sits at two
		// tabs.
		final int mapItemTabCount = 3;

		// add ObjectStore Pairs as MapItems.
		appendMappedItems(sb, mapItemTabCount);

		sb.append("\t</List>" + newLine);

		sb.append("</DataMap>" + newLine);

		String xmlString = sb.toString();
		return xmlString;
	}

	protected void appendMappedItems(StringBuffer sb, int tabs) {
		String xmlSource;
		String xmlDestination;
		String xmlStoragePolicyList;
		String xmlStorageAreaList;		
		Iterator<Pairs<ObjectStoreInfo>.Pair> itPair = pairs.iterator();
		// The loop adds one MapItem per element of the pairs collection; with no pairs the List
		// element stays empty.
		while (itPair.hasNext()) {
			// <MapItem>
			Pairs<ObjectStoreInfo>.Pair pair = itPair.next();
			xmlSource = pair.source.getAsXML(
					"Source", tabs);
			xmlDestination = pair.dest.getAsXML(
					"Destination", tabs);
			
			// These are reset for each pair so that one pair's lists never carry into the next.
			xmlStoragePolicyList = "";
			xmlStorageAreaList = "";
			// Storage Policy and Storage Area Pairs
			if (pair.extra1 != null) {
				// The nested lists are also built at depth 3. Any other type in a slot is ignored.
				if (pair.extra1 instanceof StoragePolicyPairs)
					xmlStoragePolicyList = ((StoragePolicyPairs) pair.extra1).getXML(3);
				else if (pair.extra1 instanceof StorageAreaPairs)
					xmlStorageAreaList = ((StorageAreaPairs) pair.extra1).getXML(3);
			}
			// extra2 is checked after extra1, so if both slots hold the same type, the list from
			// extra2 replaces the one from extra1.
			if (pair.extra2 != null) {
				if (pair.extra2 instanceof StoragePolicyPairs)
					xmlStoragePolicyList = ((StoragePolicyPairs) pair.extra2).getXML(3);
				else if (pair.extra2 instanceof StorageAreaPairs)
					xmlStorageAreaList = ((StorageAreaPairs) pair.extra2).getXML(3);
			}
			
			
			// Storage policies are always written before storage areas, whatever slot each came
			// from.
			sb.append("\t\t<MapItem>" + newLine + xmlSource + xmlDestination
						+ xmlStoragePolicyList + xmlStorageAreaList + "\t\t</MapItem>" + newLine);
		}

	}
}
