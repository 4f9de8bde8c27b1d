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
 * Alongside the base envData rows, this map keeps the storage policy and storage area rows for
 * each item. Those rows are indexed in step with envData.
 */
public class ObjectStoreHalfMap extends HalfMap {
	private static final String newLine = System.getProperty("line.separator");
	protected ArrayList<String> storagePolicyFieldNames = new ArrayList<String>();
	protected ArrayList<ArrayList<ArrayList<String>>> storagePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();
	protected ArrayList<String> storageAreaFieldNames = new ArrayList<String>();
	protected ArrayList<ArrayList<ArrayList<String>>> storageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();

	public ObjectStoreHalfMap(Environment parent) {
		super(parent, "Label_ObjectStoreData", "halfmap_icon"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * No action is supported for this map.
	 */
	public boolean supportsAction(String actionId) {
		return false;
	}

	@Override
	public int getTypeNumber() {
		return 0;
	}

	public ArrayList<ArrayList<ArrayList<String>>> getStoragePolicyData() {
		return storagePolicyData;
	}

	public ArrayList<String> getStoragePolicyFieldNames() {
		return storagePolicyFieldNames;
	}

	public ArrayList<ArrayList<ArrayList<String>>> getStorageAreaData() {
		return storageAreaData;
	}

	public ArrayList<String> getStorageAreaFieldNames() {
		return storageAreaFieldNames;
	}

	/**
	 * Array form of a fresh outer list. Its elements are whatever dataCopy returns for each item.
	 */
	public Object[] createWorkingCopyOfStoragePolicyData() {
		return createWorkingCopyOfStoragePolicyData2().toArray();
	}

	public Object[] createWorkingCopyOfStorageAreaData() {
		return createWorkingCopyOfStorageAreaData2().toArray();
	}

	public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfStoragePolicyData2() {
		return storageDataCopy(storagePolicyData); 	
	}

	public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfStorageAreaData2() {
		return storageDataCopy(storageAreaData); 	
	}

    /**
     * Use the given working copy instead of the current data.
     * @param workingCopyOfStoragePolicyData the working copy of the storage policy data
     *        to make the live data.
     */
	public void useWorkingCopyOfStoragePolicyData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfStoragePolicyData) {
    	// clear() empties the old list for anyone still holding it. The argument must not be the
    	// live list itself, or it would be copied after being emptied and no data would remain.
    	storagePolicyData.clear();
    	storagePolicyData = storageDataCopy(workingCopyOfStoragePolicyData);
	}

    /**
     * Use the given working copy instead of the current data.
     * @param workingCopyOfStorageAreaData the working copy of the storage area data
     *        to make the live data.
     */
	public void useWorkingCopyOfStorageAreaData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfStorageAreaData) {
    	storageAreaData.clear();
    	storageAreaData = storageDataCopy(workingCopyOfStorageAreaData);
	}

    /**
     * Copy from one arraylist of the source/destination policy or area data to another. 
     * @param old the storage data to copy
     * @return a copy of the storage data
     */
	private ArrayList<ArrayList<ArrayList<String>>> storageDataCopy (ArrayList<ArrayList<ArrayList<String>>> old) {
    	
		//	A copy of each item of the given policy or area data
    	ArrayList<ArrayList<ArrayList<String>>> copy = new ArrayList<ArrayList<ArrayList<String>>>();
    	
    	// A null argument gives an empty list, never null.
    	if (old != null) {
			Iterator<ArrayList<ArrayList<String>>> iter = old.iterator();
			while (iter.hasNext()) {
				ArrayList<ArrayList<String>> item = iter.next();
				item = dataCopy(item);
				copy.add(item);
			}
			return copy;
    	} else {
    		return copy;
    	}
    }
	
	/**
	 * Loads environment data from the XML file into the model.
	 * 
	 * @throws AbortOperationException
	 */
	@Override
	public void loadEnvData() throws AbortOperationException {

		ObjectStoreHalfMapSAXHandler saxHandler = new ObjectStoreHalfMapSAXHandler();

		// Cleared before parsing. If loading aborts, envData is left empty while the storage lists
		// and fieldNames keep their earlier values.
		envData.clear();

		// Ensure the file exists and can be read.
		Util.checkFileExists(dataFileName, "", Messages.EnvironmentDataBase_0); //$NON-NLS-1$

		URL urlXSDFile = XPathUtil.getPluginFileURL(
				schemaPackage, 
				schemaPath);
		// Without a schema URL the file is parsed unvalidated.
		if (urlXSDFile != null) {
			// Perform XML Schema validation and abort on failure.
			SchemaValidator.performSchemaValidation(dataFileName, urlXSDFile);
		}

		// Use a SAX parser with an ObjectStoreHalfMapSAXHandler to read the XML.
		try {
			// Every parse or I/O failure is rethrown as an AbortOperationException.
			SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFileName);
		} catch (SAXException e) {
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		} catch (FileNotFoundException e) {
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		} catch (IOException e) {
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		}
		
		fieldNames = saxHandler.getFieldNames();
		envData = saxHandler.getEnvData();
		
		storagePolicyFieldNames = saxHandler.getStoragePolicyFieldNames();
		storagePolicyData = saxHandler.getStoragePolicyData();
		
		storageAreaFieldNames = saxHandler.getStorageAreaFieldNames();
		storageAreaData = saxHandler.getStorageAreaData();
		
		numLabels = saxHandler.getNumLabeledItems();
		// isLoaded is set only after every list has been taken from the handler.
		isLoaded = true;
		lastModified = readFileLastModifiedTime();
	}

	/**
	 * Writes envData into the XML file.
	 * @throws AbortOperationException
	 */
	@Override
	public void saveEnvData() throws AbortOperationException {
		
		// Ensure the output file can be written.
		if (!Util.isOutputFileUsable(dataFileName)) {
			throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2, dataFileName));
		}

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(dataFileName);
			BufferedOutputStream bout = new BufferedOutputStream(fout);
			// UTF-8, to match the encoding named in the XML declaration.
			OutputStreamWriter out = new OutputStreamWriter(bout, "UTF-8"); //$NON-NLS-1$
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine); //$NON-NLS-1$
			out.write("<HalfMap type=\"ObjectStore\" version=\"1\">" + newLine); //$NON-NLS-1$
			out.write(tabString(1) + "<List>" + newLine); //$NON-NLS-1$

			// The three iterators advance together, one step per item. If a storage list is
			// shorter, later items get no list element, and surplus entries are never written. An
			// empty entry still writes an empty list element.
			Iterator<ArrayList<String>> itemIter = envData.iterator();
			Iterator<ArrayList<ArrayList<String>>> policyIter = storagePolicyData.iterator();
			Iterator<ArrayList<ArrayList<String>>> areaIter = storageAreaData.iterator();
			
			//	Now write them out
			while (itemIter.hasNext()) {
				ArrayList<String> item = itemIter.next();

				// writeItem writes only the opening tag, so the storage lists nest inside the Item
				// until its closing tag below.
				writeItem(out, item, fieldNames, "Item", 2); //$NON-NLS-1$

				// If there are storage policies for this item then write them out 
				if ( (policyIter.hasNext()) ) {
					out.write(tabString(3) + "<StoragePolicyList>" + newLine); //$NON-NLS-1$
					Iterator<ArrayList<String>> storageIter = policyIter.next().iterator();
					while (storageIter.hasNext()) {	
						ArrayList<String> storageItem = storageIter.next();
						writeItem(out, storageItem, storagePolicyFieldNames, "StoragePolicyItem", 4); //$NON-NLS-1$
						out.write(tabString(4) + "</StoragePolicyItem>" + newLine); //$NON-NLS-1$
					}
					out.write(tabString(3) + "</StoragePolicyList>" + newLine); //$NON-NLS-1$
				}
				
				// If there are storage areas for this item then write them out 
				if ( (areaIter.hasNext()) ) {
					out.write(tabString(3) + "<StorageAreaList>" + newLine); //$NON-NLS-1$
					Iterator<ArrayList<String>> storageIter = areaIter.next().iterator();
					while (storageIter.hasNext()) {	
						ArrayList<String> storageItem = storageIter.next();
						writeItem(out, storageItem, storageAreaFieldNames, "StorageAreaItem", 4); //$NON-NLS-1$
						out.write(tabString(4) + "</StorageAreaItem>" + newLine); //$NON-NLS-1$
					}
					out.write(tabString(3) + "</StorageAreaList>" + newLine); //$NON-NLS-1$
				}

				out.write(tabString(2) + "</Item>" + newLine); //$NON-NLS-1$
			}

			out.write(tabString(1) + "</List>" + newLine); //$NON-NLS-1$
			out.write( "</HalfMap>" + newLine); //$NON-NLS-1$

			out.flush();
			out.close();
			lastModified = readFileLastModifiedTime();
			
		} catch (FileNotFoundException e) {
			throw new AbortOperationException(e);
		} catch (IOException e) {
			throw new AbortOperationException(e);
		} finally {
			Util.closeQuietly(fout);
		}

		// Reached only after a successful write, since any failure throws first.
		updateParentEnvironment();
	}

	/**
	 * Returns a string with a given number of tab characters
	 * @param tabs The desired number of tab characters
	 */
	static private String tabString(int tabs) {
		// Only counts 1 to 6 are supported; any other count gives no indentation.
		String result = "";
		switch (tabs) {
			case 1:
				result = "\t";
				break;
			case 2:
				result = "\t\t";
				break;
			case 3:
				result = "\t\t\t";
				break;
			case 4:
				result = "\t\t\t\t";
				break;
			case 5:
				result = "\t\t\t\t\t";
				break;
			case 6:
				result = "\t\t\t\t\t\t";
				break;
			default:
				result = "";
		}
		return result;
	}
	
	/**
	 * Writes a single item, which can be an object or a storage policy or area
	 * @param out The output writer
	 * @param item The actual data
	 * @param fieldNames The field names that accompany the data items
	 * @param itemTag The tag name of the item element
	 * @param tabs The indentation of the item element
	 * 
	 * @throws IOException
	 */
	private void writeItem(OutputStreamWriter out, ArrayList<String> item, ArrayList<String> fieldNames, String itemTag, int tabs)
				throws IOException {
		// The first value becomes the label attribute and the first field name is skipped; the
		// remaining values pair with the remaining names in order. For example, names [X, Name,
		// Id] and values [lbl, a, 7] write label="lbl", <Name>a</Name> and <Id>7</Id>. An empty
		// item, or fewer names than values, throws NoSuchElementException, and extra names are
		// ignored.
		Iterator<String> fieldValueIter = item.iterator();
		Iterator<String> fieldNameIter = fieldNames.iterator();
		//	Skip the first field name; the first value is written as the label attribute
		fieldNameIter.next();
		String labelData = XPathUtil.addCleanXMLText(fieldValueIter.next());
		
		out.write(tabString(tabs) + "<" + itemTag + " label=\"" + labelData + "\">"	+ newLine);
		while (fieldValueIter.hasNext()) {
			String fieldName = fieldNameIter.next();
			String fieldValue = fieldValueIter.next();
			//	<x>y</x>
			out.write(tabString(tabs+1) + "<" + fieldName + ">"
					+ XPathUtil.addCleanXMLText(fieldValue)
					+ "</" + fieldName + ">" + newLine);
		}
	}


}
