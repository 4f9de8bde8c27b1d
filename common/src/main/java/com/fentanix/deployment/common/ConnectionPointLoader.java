package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.TreeSet;

import org.xml.sax.SAXException;

/**
 * This class reads the connection point XML data in the half-map file into a
 * sorted set of connection points.
 */
public class ConnectionPointLoader
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(ConnectionPointLoader.class, SubSystem.FDM);

	/**
	 * The set is ordered by label, then name, so points equal in both collapse into one. Null,
	 * not an empty set, is returned when the file cannot be read or parsed.
	 */
	public static TreeSet<ConnectionPoint> loadConnectionPointDataFromHalfMap(String halfMapFile)
	{
		TreeSet<ConnectionPoint> tree = new TreeSet<ConnectionPoint>();

		try
		{
			ConnectionPointHalfMapSAXHandler saxHandler = new ConnectionPointHalfMapSAXHandler(tree);
			SimpleXMLParser.createReaderAndParseXML(saxHandler, halfMapFile);
		}
		catch (SAXException e)
		{
			logger.error(Util.staticStackToString(e));
			tree = null;
		}
		catch (FileNotFoundException e)
		{
			logger.error(Util.staticStackToString(e));
			tree = null;
		}
		catch (IOException e)
		{
			logger.error(Util.staticStackToString(e));
			tree = null;
		}

		return tree;
	}
}
