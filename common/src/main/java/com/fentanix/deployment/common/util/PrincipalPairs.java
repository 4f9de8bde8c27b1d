/*
 * Holds mapped source and destination user and group principals and renders them as a DataMap XML
 * document whose type is the principal map type. getXML writes the XML declaration, the DataMap
 * element and its List wrapper, and delegates each pair to appendMappedItems, which asks each
 * principal for its own Source or Destination element. main builds two sample pairs and loads the
 * generated text through MapFile.
 */
package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.util.Iterator;

/**
 * Contains mapped source/destination User/Group pairs.
 */

public class PrincipalPairs extends Pairs<Principal> {

	/**
	 * Separator used by appendMappedItems; getXML shadows it with an identical local.
	 */
	protected String newLine = System.getProperty("line.separator");

	public static void main(String args[]) throws AbortOperationException {
		Principal pSource = new Principal("sid", "name", "shortName",
				"displayName", "principaltype", "label");
		Principal pDest = new Principal("sid", "name", "shortName",
				"displayName", "principaltype", "label");
		
		Principal p2Source = new Principal("sid", "name", "shortName",
				"displayName", "principaltype", "label");
		Principal p2Dest = new Principal("sid", "name", "shortName",
				"displayName", "principaltype", "label");
		
		PrincipalPairs pPairs = new PrincipalPairs();
		pPairs.add(pSource, pDest);
		pPairs.add(p2Source, p2Dest);
		
		
		String pXML = pPairs.getXML();
		MapFile pMapFile = new MapFile(DeploymentConstants.MapType.PRINCIPAL, "yes", pXML);
		pMapFile.loadMappingDoc();
	
	}


	// method to generate XML for PrincipalPairs DataMap.
	public String getXML() {

		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\""
				+ DeploymentConstants.MapType.PRINCIPAL + "\">" + newLine);
		sb.append("\t<List>" + newLine);

		// Nesting depth handed to Principal.getAsXML so principal elements sit inside the two-tab
		// MapItem.
		final int mapItemTabCount = 3;

		// add User/Group Pairs as MapItems.
		appendMappedItems(sb, mapItemTabCount);

		sb.append("\t</List>" + newLine);

		sb.append("</DataMap>" + newLine);

		String xmlString = sb.toString();
		return xmlString;
	}

	/**
	 * Emits one MapItem per pair in the order they were added, placing the source element before
	 * the destination element.
	 */
	protected void appendMappedItems(StringBuffer sb, int tabs) {
		String xmlSource;
		String xmlDestination;
		Iterator<Pairs<Principal>.Pair> itPair = pairs.iterator();
		while (itPair.hasNext()) {
			// <MapItem>
			Pairs<Principal>.Pair pair = itPair.next();
			xmlSource = pair.source.getAsXML(
					"Source", tabs);
			xmlDestination = pair.dest.getAsXML(
					"Destination", tabs);
			sb.append("\t\t<MapItem>" + newLine + xmlSource + xmlDestination
					+ "\t\t</MapItem>" + newLine);
		}

	}
}
