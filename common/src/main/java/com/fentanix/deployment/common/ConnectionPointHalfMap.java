package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * <p>
 * The ConnectionPointHalfMap class contains the complete
 * list of all available Connection Points for the Domain.
 * This is a concrete implementation of the Half Map class.
 * Like the other implementations of the Half Map class, 
 * the user should be interfacing with the 
 * parent class and not this class directly.
 * </p>
 * 
 * @see HalfMap
 */
public class ConnectionPointHalfMap extends HalfMap {

	/**
	 * The official data starts as an empty map, so it is never null. clearConnectionPointData
	 * assigns a new instance rather than emptying this one.
	 */
	private ConnectionPointHashMap connectionPointData = new ConnectionPointHashMap();

	/**
	 * Stays null until createWorkingCopyOfConnectionPointData or the one-argument
	 * useWorkingCopyOfConnectionPointData sets it. The no-argument
	 * useWorkingCopyOfConnectionPointData dereferences it, so it must only run after one of those
	 * two.
	 */
	private ConnectionPointHashMap workingCopyOfConnectionPointData;

	/**
	 * Constructor for this class.
	 * 
	 * @param parent
	 *            The parent object instance
	 */
	public ConnectionPointHalfMap(Environment parent) {
		super(parent, "Label_ConnectionPointData", "halfmap_icon"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * As part of the implementation of the HalfMap class,
	 * determine whether a given action id is supported by this class.
	 * No actions are supported by this class.
	 * 
	 * @see HalfMap
	 * 
	 * @param actionId
	 *            The string containing the action id to be checked.
	 * 
	 * @return always false.
	 */
	public boolean supportsAction(String actionId) {
		return false;
	}

	/**
	 * As part of the implementation of the HalfMap class,
	 * determine an integer representing the type of object.
	 * Each derived class should return it's own
	 * appropriate integer, different from the others.
	 * 
	 * @see HalfMap
	 * 
	 * @return The integer representing this type.
	 */
	public int getTypeNumber() {
		return 3;
	}

	/**
	 * This method is a hook into the interface to allow for resetting
	 * the local storage for containing the ConnectionPoint information.
	 * It gives other classes the ability to reset this class without
	 * knowing anything about the local definition of the variable.
	 */
	public void clearConnectionPointData() {
		connectionPointData = new ConnectionPointHashMap();
	}

	/**
	 * Creates and keeps a working copy of the local
	 * connection point data for use by a synchronization
	 * process.
	 * 
	 * @return The clone of the connectionPointHashMap HashMap object.
	 */
	public ConnectionPointHashMap createWorkingCopyOfConnectionPointData() {
		// The same object is both kept and returned. Edits the caller makes through the returned
		// map are what a later no-argument useWorkingCopyOfConnectionPointData copies into the
		// official data.
		workingCopyOfConnectionPointData = (ConnectionPointHashMap) this.connectionPointData
				.clone();
		return workingCopyOfConnectionPointData;
	}

	/**
	 * Replaces the contents of the official
	 * local storage with a clone of those contained in the
	 * local working copy.
	 */
	public void useWorkingCopyOfConnectionPointData() {
		// Copying again keeps the working copy and the official data apart. Further edits to the
		// working copy do not reach the official data until this is called again.
		this.connectionPointData = (ConnectionPointHashMap) this.workingCopyOfConnectionPointData
				.clone();
	}

	/**
	 * Replaces the working copy with the parameter passed in and the
	 * contents of the local storage with a clone of it.
	 * 
	 * @param inWorkingCopyOfConnectionPointData The HashMap object to replace
	 *            the local storage with
	 */
	public void useWorkingCopyOfConnectionPointData(
			ConnectionPointHashMap inWorkingCopyOfConnectionPointData) {
		// The argument itself is kept, not copied. Later changes the caller makes to it alter the
		// working copy but not the official data.
		this.workingCopyOfConnectionPointData = inWorkingCopyOfConnectionPointData;
		this.connectionPointData = (ConnectionPointHashMap) this.workingCopyOfConnectionPointData
				.clone();
	}

	/**
	 * As part of the HalfMap implementation, this method handles the loading
	 * of the ConnectionPoint data from the local data file containing the
	 * XML that defines the ConnectionPoints for the remote domain.
	 */
	public void loadEnvData() throws AbortOperationException {
		// The SAX handler collects the data read in from the file.
		ConnectionPointHalfMapSAXHandler2 saxHandler = new ConnectionPointHalfMapSAXHandler2();

		// Start with a clean slate.
		envData.clear();

		// Before we attempt to open and read this file, make sure it exists.
		Util.checkFileExists(dataFileName, "", Messages.EnvironmentDataBase_0);

		// Validate the XML file using the schema

		URL urlXSDFile = XPathUtil.getPluginFileURL(schemaPackage, schemaPath);
		// Perform the schema validation on the data file,
		// but only if the schema file was located.
		if (urlXSDFile != null) {
			// Validation runs before parsing, and is skipped without notice when the schema file
			// cannot be located.
			SchemaValidator.performSchemaValidation(dataFileName, urlXSDFile);
		}

		// SAXException and IOException are wrapped
		// in our own AbortOperationException.
		try {
			// Read in the content of the specified XML file
			// using the provided SAX Handler.
			SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFileName);
		} catch (SAXException e) {
			String message = e.getMessage();
			// Only the message is carried over, with the original exception attached as the cause;
			// the same applies to the two handlers below.
			throw new AbortOperationException(message, e);
		} catch (FileNotFoundException e) {
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		} catch (IOException e) {
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		}

		// Because the parsing was successful, now
		// we can get the data from the handler and
		// use it to populate our internal structures.
		fieldNames = saxHandler.getFieldNames();
		// If parsing threw above, envData stays empty from the clear() call, and isLoaded and
		// lastModified keep their previous values.
		envData = saxHandler.getEnvData();

		// Initialize this property here so that
		// when asked later, it already has this information
		// available rather than perform the linear walk through
		// the data that it would take to get the number of labels.
		numLabels = saxHandler.getNumLabeledItems();

		isLoaded = true;

		// Taken after the load, so the stored time matches the file contents now held in memory.
		lastModified = readFileLastModifiedTime();

	}

	/**
	 * Writes the current connection point data of this object
	 * to the local data file.
	 */
	public void saveEnvData() throws AbortOperationException {
		// Checked before the file is opened for writing, because opening it with FileOutputStream
		// truncates any existing content.
		if (!Util.isOutputFileUsable(dataFileName))
			throw new AbortOperationException(NLS.bind(
					Messages.EnvironmentDataBase_2, dataFileName));

		try {
			// Line endings follow the running platform, so the same data saved on different
			// systems differs byte for byte.
			String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

			FileOutputStream fout = new FileOutputStream(dataFileName);
			try {
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			// The writer's encoding must match the encoding named in the XML declaration written
			// next.
			OutputStreamWriter out = new OutputStreamWriter(bout, "UTF-8"); //$NON-NLS-1$

			out.write("<?xml version=\"1.0\" "); //$NON-NLS-1$
			out.write("encoding=\"UTF-8\"?>"); //$NON-NLS-1$
			out.write(newLine);
			out.write("<HalfMap type=\"ConnectionPoint\" version=\"1\">"); //$NON-NLS-1$
			out.write(newLine);
			out.write("  <List>"); //$NON-NLS-1$
			out.write(newLine);

			// Create a local ArrayList data structure
			ArrayList<String> item;
			// Each item list holds the label first and then field values in the same order as
			// fieldNames, whose first entry names the label. An empty item list, or one with more
			// values than fieldNames has names, makes next() throw NoSuchElementException, which
			// is not caught here.
			String fieldValue;
			String fieldName;

			// Create an Iterator over the envData ArrayList iterating over
			// an ArrayList of ArrayList objects.
			Iterator<ArrayList<String>> itemIter = envData.iterator();
			// Walk thru all ArrayList objects in the envData list.
			while (itemIter.hasNext()) {
				// The next statement gets us the next full list to
				// work with.
				item = itemIter.next();

				// Create an Iterator to step over all items in the
				// current "item" list
				Iterator<String> withinIter = item.iterator();
				// Start walking down the list of field names so that
				// we can define the proper start tag based on the
				// name of the field rather than it's position.
				Iterator<String> fieldNameIter = fieldNames.iterator();
				// The first field name belongs to the label, which
				// is written as an attribute instead.
				fieldNameIter.next();

				// Start an Item that should be tied to the
				// next available ArrayList of items in the envData.
				out.write("    <Item label='"); //$NON-NLS-1$
				// The use of this method protects the XML from
				// certain text contents breaking the XML structure.
				out.write(XPathUtil.addCleanXMLText(withinIter.next()));
				out.write("'>"); //$NON-NLS-1$
				out.write(newLine);

				// Walk thru all elements of the current field list.
				while (withinIter.hasNext()) {
					// The field name appears without an attribute tied to it!
					fieldName = fieldNameIter.next();
					out.write("      <"); //$NON-NLS-1$
					// The field name is written as the element name without escaping, so every
					// entry of fieldNames must be a valid XML name.
					out.write(fieldName);
					out.write(">"); //$NON-NLS-1$
					fieldValue = withinIter.next();
					// The use of this method protects the XML from
					// certain text contents breaking the XML structure.
					fieldValue = XPathUtil.addCleanXMLText(fieldValue);
					out.write(fieldValue);
					out.write("</"); //$NON-NLS-1$
					out.write(fieldName);
					out.write(">"); //$NON-NLS-1$
					out.write(newLine);
				}

				// .. end of the current field list.

				// End the Item for the current list.
				out.write("    </Item>"); //$NON-NLS-1$
				out.write(newLine);
			}
			// .. end of all field lists.

			out.write("  </List>"); //$NON-NLS-1$
			out.write(newLine);
			out.write("</HalfMap>"); //$NON-NLS-1$
			out.write(newLine);
			out.flush();
			out.close();
			} finally {
				fout.close();
			}

			// Read after close so the recorded time reflects this write. The parent environment
			// below is updated only when the whole write succeeded.
			lastModified = readFileLastModifiedTime();

		} catch (FileNotFoundException e) {
			throw new AbortOperationException(e);
		} catch (IOException e) {
			throw new AbortOperationException(e);
		}

		// Hand control off to the parent so that it
		// can handle any aspects of this action that
		// are the same regardless of the derived
		// class implementation.
		updateParentEnvironment();
	}

}
