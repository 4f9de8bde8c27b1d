/*
 * Collects mapped source and destination connection points and writes them out as a DataMap XML
 * document whose type is the connection-point map type. Each pair becomes a MapItem that wraps the
 * Source and Destination elements rendered by the connection points themselves. main builds two
 * sample pairs, renders them and passes the result to MapFile to load it as a mapping document.
 */
package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.util.Iterator;

/**
 * Contains mapped source/destination Connection Point pairs.
 */

public class ConnectionPointPairs extends Pairs<ConnectionPoint> {

	/**
	 * Line separator used by appendMappedItems; getXML declares its own local with the same value.
	 */
	protected String newLine = System.getProperty("line.separator");

	public static void main(String args[]) throws AbortOperationException {
		ConnectionPoint cpSource = new ConnectionPoint("name", "osSymbolicName",
				"isolatedRegion", "label");
		ConnectionPoint cpDest = new ConnectionPoint("name", "osSymbolicName",
				"isolatedRegion", "label");
		
		ConnectionPoint cp2Source = new ConnectionPoint("name", "osSymbolicName",
				"isolatedRegion", "label");
		ConnectionPoint cp2Dest = new ConnectionPoint("name", "osSymbolicName",
				"isolatedRegion", "label");
		
		ConnectionPointPairs cpPairs = new ConnectionPointPairs();
		cpPairs.add(cpSource, cpDest);
		cpPairs.add(cp2Source, cp2Dest);
		
		
		String pXML = cpPairs.getXML();
		MapFile cpMapFile = new MapFile(DeploymentConstants.MapType.CONNECTION_POINT, "yes", pXML);
		cpMapFile.loadMappingDoc();
	}


	// method to generate XML for ConnectionPointPairs DataMap.
	public String getXML() {

		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\""
				+ DeploymentConstants.MapType.CONNECTION_POINT + "\">" + newLine);
		sb.append("\t<List>" + newLine);

		// Indent depth passed to each point's getAsXML, one level deeper than the two tabs used
		// for MapItem.
		final int mapItemTabCount = 3;

		// add Connection Point Pairs as MapItems.
		appendMappedItems(sb, mapItemTabCount);

		sb.append("\t</List>" + newLine);

		sb.append("</DataMap>" + newLine);

		String xmlString = sb.toString();
		return xmlString;
	}

	/**
	 * Walks the pairs in insertion order and concatenates each point's XML exactly as returned.
	 * When no pairs were added, the result is an empty List element.
	 */
	protected void appendMappedItems(StringBuffer sb, int tabs) {
		String xmlSource;
		String xmlDestination;
		Iterator<Pairs<ConnectionPoint>.Pair> itPair = pairs.iterator();
		while (itPair.hasNext()) {
			// <MapItem>
			Pairs<ConnectionPoint>.Pair pair = itPair.next();
			xmlSource = pair.source.getAsXML(
					"Source", tabs);
			xmlDestination = pair.dest.getAsXML(
					"Destination", tabs);
			sb.append("\t\t<MapItem>" + newLine + xmlSource + xmlDestination
					+ "\t\t</MapItem>" + newLine);
		}

	}
}
