package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import org.xml.sax.SAXException;

/**
 * The ConnectionPointHalfMapFileSummary class can be used to load a compact
 * summary data structure from an on-disk map file associated with a connection
 * point.
 * 
 */
public class ConnectionPointHalfMapFileSummary extends HalfMapFileSummary {

	/**
	 * constructor which takes parameters in String format
	 * 
	 * @param entriesString
	 *            number of entries string
	 * @param labelsString
	 *            number of labels string
	 * @param timeStampString
	 *            time-stamp string
	 */
	public ConnectionPointHalfMapFileSummary(String entriesString,
			String labelsString, String timeStampString) {
		super(entriesString, labelsString, timeStampString);
	}

	/**
	 * constructor specifying the ints and Date
	 * 
	 * @param entries
	 *            int containing the number of file entries
	 * @param labels
	 *            int containing the number of entity labels
	 * @param date
	 *            Date object for the map-file's time-stamp
	 */
	protected ConnectionPointHalfMapFileSummary(int entries, int labels,
			Date date) {
		super(entries, labels, date);
	}

	/**
	 * constructor which takes the File system full path to an Environment XML
	 * as a parameter.
	 * 
	 * an attempt will be made to use the map file summary recorded in the
	 * Environment XML.
	 * 
	 * if that summary is not present or has changed, a read of the mapfile
	 * will be made and used instead
	 * 
	 * @param environmentConfigPath
	 *            the full path to the Environment XML on disk
	 */
	public ConnectionPointHalfMapFileSummary(String environmentConfigPath) {
		File file = new File(environmentConfigPath);
		String environmentFolder = file.getParent();
		// The map file is expected beside the Environment XML under a fixed name. If the path has
		// no parent folder, the map file is looked up in the working directory.
		String mapFilePath = new StringBuilder(environmentFolder == null ? "" : environmentFolder + File.separator)
				.append("HalfMap_ConnectionPoint.xml") //$NON-NLS-1$
				.toString();
		this.filename = mapFilePath;

		// attempt to read from the Environment XML
		final EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(
				environmentConfigPath);
		try {
			// Any failure loading the Environment XML or its summary is ignored; the map file is
			// then read directly below.
			envConfig.load(false);

			envConfig.getMapFileSummary(this);
		} catch (final Exception ex) {
			// ignored; the map file is read directly below instead.
		}

		// if data wasn't set from the XML, read it directly.
		if (!this.isPresent() || hasChanged()) {
			// Recounts from the map file when the Environment XML gave no summary, or the recorded
			// one no longer matches the file.
			this.setSummary(getDataFromHalfMap(mapFilePath));
		}
	}

	/**
	 * reads the configured Connection Point Map File
	 * 
	 * @param connectionPointHalfMap
	 *            the full path to the map file
	 * 
	 * @return a HalfMapFileSummary containing the measured entries and label
	 *         counts as well as the file's current time-stamp
	 */
	@Override
	protected HalfMapFileSummary getDataFromHalfMap(
			String connectionPointHalfMap) {
		HalfMapFileSummary mapFileSummary = null;

		// These stay 0 when parsing fails. The summary is still built with the file's time and
		// marked as read from file.
		int numConnectionPoints = 0;
		int numLabels = 0;

		try {
			Util.checkFileExists(connectionPointHalfMap, "", //$NON-NLS-1$
					"HalfMap_ConnectionPoint.xml Data File not found: "); //$NON-NLS-1$

			try {
				// The SAX handler counts the items and labels
				// read in from the file.
				ConnectionPointHalfMapSAXHandler2 saxHandler = new ConnectionPointHalfMapSAXHandler2();

				// Read in the content of the specified XML file
				// using the provided SAX Handler.
				SimpleXMLParser.createReaderAndParseXML(saxHandler,
						connectionPointHalfMap);

				numConnectionPoints = saxHandler.getNumItems();
				numLabels = saxHandler.getNumLabeledItems();

			} catch (SAXException e) {
				logger.error(Util.staticStackToString(e));
			} catch (FileNotFoundException e) {
				logger.error(Util.staticStackToString(e));
			} catch (IOException e) {
				logger.error(Util.staticStackToString(e));
			}

			File file = new File(connectionPointHalfMap);
			long modifiedTime = file.lastModified();
			Date date = new Date(modifiedTime);
			mapFileSummary = new ConnectionPointHalfMapFileSummary(
					numConnectionPoints, numLabels, date);

			((ConnectionPointHalfMapFileSummary) mapFileSummary).readFromFile = true;

		} catch (AbortOperationException e1) {
			logger.error(Util.staticStackToString(e1));

			// A missing map file gives -1 for both counts and a null time stamp instead of an
			// exception.
			mapFileSummary = new ConnectionPointHalfMapFileSummary(-1, -1, null);

		}

		return mapFileSummary;
	}

	/**
	 * @return the mapType String value
	 */
	@Override
	public String getMapType() {
		return "ConnectionPoint"; //$NON-NLS-1$
	}

	/**
	 * convenience method to write values from another HalfMapFileSummary to this
	 * object
	 * 
	 * @param summary
	 *            the HalfmapFileSummary object to be written to this one.
	 */
	@Override
	protected void setSummary(HalfMapFileSummary summary) {

		// filename is not copied, so this object keeps its own map file path.
		this.readFromFile = summary.readFromFile;
		this.entries = summary.getEntries();
		this.labels = summary.getLabels();
		this.timeStamp = summary.getTimeStamp();

	}

}
