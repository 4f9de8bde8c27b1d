package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.StoragePolicyInfo;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.Iterator;

/**
 * This class represents an ORDERED list of pairs of StoragePolicyInfos. The first element in a pair is a StoragePolicyInfo
 * from the source system, and the second item in the pair is a StoragePolicyInfo from the destination system.
 */
public class StoragePolicyPairs extends Pairs<StoragePolicyInfo> {

	/**
	 * Read by appendMappedItems; getXML declares a local of the same name holding the same
	 * platform line separator.
	 */
	protected String newLine = System.getProperty("line.separator");	// common variable named newLine

	

	public static void main(String[] args) throws AbortOperationException {
		StoragePolicyInfo source = new StoragePolicyInfo("id", "displayName", "label");
		StoragePolicyInfo dest = new StoragePolicyInfo("id", "displayName", "label");
		StoragePolicyPairs pairs = new StoragePolicyPairs();
		pairs.add(source,dest);
		String xml = pairs.getXML(1);
		System.out.println(xml);
	}

	
	
	//*******************************************************************************************************
	//	generate the XML string to represent the items mapped between the source and destination systems
	//*******************************************************************************************************
		public String getXML(int numTabsForMainTag) {
			
			// Shadows the field; both hold the platform line separator, so output lines end the
			// same either way.
			String newLine = System.getProperty("line.separator");

			// generate indent based on number of tabs needed for tag to which these will be appended
			String tabs = "";
			for (int i=0; i<numTabsForMainTag; i++) {
				tabs+="\t";
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(tabs);	sb.append("<StoragePolicyList>"); sb.append(newLine);
			// Items are indented one tab deeper than the list tag and their Source/Destination
			// children one deeper again. With getXML(1), that is list 1 tab, item 2, children 3.
			appendMappedItems(sb, numTabsForMainTag+1);
			sb.append(tabs); sb.append("</StoragePolicyList>");sb.append(newLine);
			String xmlString = sb.toString();
			return xmlString;
		}

		
		
		
		//*******************************************************************************************************
		//	generate the XML string to represent the items mapped between the source and destination systems
		//*******************************************************************************************************
		protected void appendMappedItems(StringBuffer sb, int numTabs) {
			
			// generate indent based on number of tabs needed for tag to which these will be appended
			String tabs = "";
			for (int i=0; i<numTabs; i++) {
				tabs+="\t";
			}
			
			// iterate through pairs adding the XML...
			Iterator<Pair> itPair = pairs.iterator();
			// Items follow the iteration order of pairs; with no pairs only the open and close
			// list tags are written.
			while (itPair.hasNext()) {
				Pair pair = itPair.next();
				// Each pair must hold StoragePolicyInfo objects. Source is always written before
				// Destination inside an item.
				String xmlSource = pair.source.getAsXML("Source",numTabs + 1);
				String xmlDestination = pair.dest.getAsXML("Destination",numTabs + 1);
				sb.append(tabs); sb.append("<StoragePolicyItem>"); sb.append(newLine);
				sb.append(xmlSource);
				sb.append(xmlDestination);
				sb.append(tabs); sb.append("</StoragePolicyItem>"); sb.append(newLine);
			}
		}	
	
	
}
