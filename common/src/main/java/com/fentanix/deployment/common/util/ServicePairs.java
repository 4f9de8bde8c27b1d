/*
 * Keeps mapped source and destination services in its own Vector of ServicePair rather than the
 * generic Pairs base, and renders them as a DataMap XML document whose type is the service map
 * type. add simply appends a pair. Rendering first copies the pairs into a TreeSet, so the output
 * order follows ServicePair's ordering rather than insertion order. Each MapItem also carries the
 * source service's type as an attribute.
 */
package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.ServicePair;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Contains mapped source/destination Service pairs.
 */

public class ServicePairs {

	/**
	 * Used for the MapItem lines; getXML builds its header with an identical local.
	 */
	protected String newLine = System.getProperty("line.separator");

	// vector containing all mapped service pairs
	Vector<ServicePair> pairs = new Vector<ServicePair>();

	/**
	 * Builds a single pair of services with empty property maps and loads the generated XML
	 * through MapFile.
	 */
	public static void main(String args[]) throws AbortOperationException {
		HashMap<String, String> sourceProperties = new HashMap<String, String>();
		Service source = new Service("type", "label",
				sourceProperties);

		HashMap<String, String> destProperties = new HashMap<String, String>();
		Service dest = new Service("type", "label",
				destProperties);
		ServicePairs servicePairs = new ServicePairs();
		servicePairs.add(source, dest);

		String xml = servicePairs.getXML();
		MapFile pMapFile = new MapFile(DeploymentConstants.MapType.SERVICE, "yes", xml);
		pMapFile.loadMappingDoc();
	}

	/**
	 * No deduplication happens here; repeats are collapsed later only if ServicePair's ordering
	 * treats them as equal.
	 */
	public void add(Service source, Service dest) {
		pairs.add(new ServicePair(source, dest));
	}

	// method to generate XML for Service DataMap.
	public String getXML() {

		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\""
				+ DeploymentConstants.MapType.SERVICE + "\">" + newLine);
		sb.append("\t<List>" + newLine);

		final int mapItemTabCount = 3;

		// add Service Pairs as MapItems.
		appendMappedItems(sb, mapItemTabCount);

		sb.append("\t</List>" + newLine);
		sb.append("</DataMap>" + newLine);

		String xmlString = sb.toString();
		return xmlString;
	}

	protected void appendMappedItems(StringBuffer sb, int tabs) {
		TreeSet<ServicePair> treeServiceMatches;
		// A TreeSet requires ServicePair to be comparable. Pairs that compare as equal keep only
		// one entry, so they produce a single MapItem.
		treeServiceMatches = new TreeSet<ServicePair>();

		Iterator<ServicePair> itMatchedServices = pairs.iterator();
		while (itMatchedServices.hasNext()) {
			ServicePair serviceMatch = itMatchedServices.next();
			treeServiceMatches.add(serviceMatch);
		}

		// for each source/destination match.
		Iterator<ServicePair> matchedServices = treeServiceMatches.iterator();
		while (matchedServices.hasNext()) {
			ServicePair match = matchedServices.next();
			Service source = match.getSource();
			Service destination = match.getDestination();

			// The indent is fixed at 3 here instead of using the tabs parameter; the last argument
			// is passed the same way for both source and destination.
			String xmlSource = source.getAsXML("Source",
					3, false);
			String xmlDestination = destination.getAsXML(
					"Destination", 3, false);

			String label = source.getLabel();
			if (label == null) {
				label = "";
			}

			// The type attribute comes from the source service only; the destination's type is not
			// checked against it.
			String xmlServiceMap = "\t\t<MapItem type=\""
					+ source.getType() + "\">" + newLine + xmlSource
					+ xmlDestination + "\t\t</MapItem>" + newLine;
			sb.append(xmlServiceMap);
		}
	}
}
