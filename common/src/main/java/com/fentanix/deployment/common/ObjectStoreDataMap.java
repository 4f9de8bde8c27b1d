package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Map of object store pairs that also carries, per map entry, a set of storage policy pairs and a
 * set of storage area pairs. Storage rows are laid out as [type, ID, display name, label]; a
 * destination row whose ID column is "###" counts as unmapped.
 */
public class ObjectStoreDataMap extends DataMap{

	private static BaseLogger logger = BaseLogger.getBaseLogger(ObjectStoreDataMap.class,
			SubSystem.FDM);
	
	// the number of storage policy pairs
	protected int numStoragePolicyPairs = 0;
	
    // the number of storage policy pairs whose destination is still unmapped ("###")
    protected int numUnmappedStoragePolicies = 0;
    
    // the number of storage area pairs
    protected int numStorageAreaPairs = 0 ;
    
    // the number of storage area pairs whose destination is still unmapped ("###")
    protected int numUnmappedStorageAreas = 0 ;
    
	// storage policy data
	protected ArrayList<String> storagePolicyFieldNames = new ArrayList<String>();
	protected ArrayList<ArrayList<ArrayList<String>>> sourceStoragePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();
	protected ArrayList<ArrayList<ArrayList<String>>> destStoragePolicyData = new ArrayList<ArrayList<ArrayList<String>>>();
	
	// storage area data
	protected ArrayList<String> storageAreaFieldNames = new ArrayList<String>();
	protected ArrayList<ArrayList<ArrayList<String>>> sourceStorageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();
	protected ArrayList<ArrayList<ArrayList<String>>> destStorageAreaData = new ArrayList<ArrayList<ArrayList<String>>>();
	
    public ObjectStoreDataMap()
    {
    	super(null, "Label_ObjectStoreMap", "datamap_icon");
    }

    public ObjectStoreDataMap(SourceDestPair parent)
    {
    	super(parent, "Label_ObjectStoreMap", "datamap_icon");
    }
    
    public ObjectStoreDataMap(String mapFilePath)
    {
    	super(mapFilePath, "ObjectStore");
    }
    
    // takes a row of strings from the object store data and turns it into an XML snippet
    protected String convertStringsToXML(String type, ArrayList<String> strings, int tabs)
    {
    	// Index 0 is skipped because the type is passed in separately; the row needs at least five
    	// entries.
    	ObjectStoreInfo entryInfo = new ObjectStoreInfo(strings.get(1), strings.get(2), strings.get(3), strings.get(4));
    	return entryInfo.getObjectStoreAsMapXML(type, tabs);
    }
    
    public int getTypeNumber()
    {
    	return 0;
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> getSourceStoragePolicyData()
    {
    	return sourceStoragePolicyData;
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> getDestStoragePolicyData()
    {
    	return destStoragePolicyData;
    }
    
    public ArrayList<String> getStoragePolicyFieldNames()
    {
    	return storagePolicyFieldNames;
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfSourceStoragePolicyData()
    {
    	return storageDataCopy(sourceStoragePolicyData);
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfDestStoragePolicyData()
    {
    	return storageDataCopy(destStoragePolicyData);
    }
    
    /**
     * The current list is cleared before it is replaced, so any list obtained earlier from the
     * getter is emptied as well.
     */
    public void useWorkingCopyOfSourceStoragePolicyData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfSourceStoragePolicyData)
    {
    	sourceStoragePolicyData.clear();
    	sourceStoragePolicyData = storageDataCopy(workingCopyOfSourceStoragePolicyData);
    }
    
    public void useWorkingCopyOfDestStoragePolicyData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfDestStoragePolicyData)
    {
    	destStoragePolicyData.clear();
    	destStoragePolicyData = storageDataCopy(workingCopyOfDestStoragePolicyData);
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> getSourceStorageAreaData()
    {
    	return sourceStorageAreaData;
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> getDestStorageAreaData()
    {
    	return destStorageAreaData;
    }
    
    public ArrayList<String> getStorageAreaFieldNames()
    {
    	return storageAreaFieldNames;
    }
    
    public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfSourceStorageAreaData()
    {
    	return storageDataCopy(sourceStorageAreaData);
    }

    public ArrayList<ArrayList<ArrayList<String>>> createWorkingCopyOfDestStorageAreaData()
    {
    	return storageDataCopy(destStorageAreaData);
    }
    
    public void useWorkingCopyOfSourceStorageAreaData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfSourceStorageAreaData)
    {
    	sourceStorageAreaData.clear();
    	sourceStorageAreaData = storageDataCopy(workingCopyOfSourceStorageAreaData);
    }
    
    public void useWorkingCopyOfDestStorageAreaData(ArrayList<ArrayList<ArrayList<String>>> workingCopyOfDestStorageAreaData)
    {
    	destStorageAreaData.clear();
    	destStorageAreaData = storageDataCopy(workingCopyOfDestStorageAreaData);
    }
    
    /**
     * 
     * @param old - a reference to an array set
     * @return - copy of old
     */
    private ArrayList<ArrayList<ArrayList<String>>> storageDataCopy(ArrayList<ArrayList<ArrayList<String>>> old) 
    {
    	ArrayList<ArrayList<ArrayList<String>>> copy = 
    			new ArrayList<ArrayList<ArrayList<String>>>();
    	
    	if(old != null)
    	{
	    	Iterator<ArrayList<ArrayList<String>>> iter = old.iterator();
	
	    	while(iter.hasNext())
	    	{
	    		ArrayList<ArrayList<String>> item = dataCopy(iter.next());
	    		copy.add(item);
	    	}
	    	
	    	return copy;
    	}
    	else
    	{
    		return copy;
    	}
    }
    

    /**
     * Builds a list shaped like src whose entries are empty: the first column
     * holds type, the middle columns hold "###" and the last (label) column
     * holds an empty string.
     * @param src
     * @param type - value placed in the first column of every entry
     * @return - cleared copy of src
     */
	private ArrayList<ArrayList<ArrayList<String>>> storageDataClear(ArrayList<ArrayList<ArrayList<String>>> src,
			String type) {
		ArrayList<ArrayList<ArrayList<String>>> copy = 
    			new ArrayList<ArrayList<ArrayList<String>>>();
		
		if(src != null)
    	{	
			// add each set of entries (Storage Policies or Storage Areas)
			for (ArrayList<ArrayList<String>> oldCopy : src)
			{
				ArrayList<ArrayList<String>> newCopy = new ArrayList<ArrayList<String>>();
				
		    	// add each entry in an entry set
				for (ArrayList<String> nextEntry: oldCopy)
				{
					ArrayList<String> values = new ArrayList<String>();
					
					values.add(type);

					// '###' marks a field that is not mapped yet
					for(int i = 1; i < (nextEntry.size() - 1); ++i)
					{
						values.add("###");
		    		}
					
					values.add("");   // empty label
					
					newCopy.add(values);
				}
				
				// add the individual set to the whole
				copy.add(newCopy);
			}
			
			return copy;
    	}
    	else
    	{
    		return copy;
    	}
	}

	public int getNumStoragePolicyPairs() 
	{
		return numStoragePolicyPairs;
	}
	
	public int getNumUnmappedStoragePolicies() 
	{
		return numUnmappedStoragePolicies;
	}
	
	public int getNumStorageAreaPairs() 
	{
		return numStorageAreaPairs;
	}
	
	public int getNumUnmappedStorageAreas() 
	{
		return numUnmappedStorageAreas;
	}
    
	/**
	 * Missing data files are first created from the template. Any parse or I/O failure is rethrown
	 * as AbortOperationException; sourceData and destData are already cleared by then, and the
	 * other fields keep their old values.
	 */
	public void loadEnvData() throws AbortOperationException
	{	
		ObjectStoreDataMapSAXHandler saxHandler = new ObjectStoreDataMapSAXHandler();
		sourceData.clear();
		destData.clear();

		if (!Util.fileExists(dataFilePath))
		{
			Util.extractResourceFile(this, templateFilePath, dataFilePath);
		}
		
		try 
		{		
			SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFilePath);
			dataLoaded = true;
		} 
		catch (SAXException e) 
		{
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		} 
		catch (FileNotFoundException e) 
		{
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		} 
		catch (IOException e) 
		{
			String message = e.getMessage();
			throw new AbortOperationException(message, e);
		}
		
		// load in all the data from the XML
		mapTypeName = saxHandler.getType();
		
		fieldNames = saxHandler.getFieldNames();
		sourceData = saxHandler.getSourceData();
		destData = saxHandler.getDestData();
		numUnmapped = saxHandler.getNumUnmappedItems();
		numPairs = saxHandler.getNumItems();
		
		storagePolicyFieldNames = saxHandler.getStoragePolicyFieldNames();
		sourceStoragePolicyData = saxHandler.getSourceStoragePolicyData();
		destStoragePolicyData = saxHandler.getDestStoragePolicyData();
		numUnmappedStoragePolicies = saxHandler.getNumUnMappedStoragePolicies();
		numStoragePolicyPairs = saxHandler.getNumStoragePolicies();
		
		storageAreaFieldNames = saxHandler.getStorageAreaFieldNames();
		sourceStorageAreaData = saxHandler.getSourceStorageAreaData();
		destStorageAreaData = saxHandler.getDestStorageAreaData();
		numUnmappedStorageAreas = saxHandler.getNumUnMappedStorageAreas();
		numStorageAreaPairs = saxHandler.getNumStorageAreas();
		
		lastModified = readFileLastModifiedTime();
	}
	
	/**
	 * Each half-map row [label, ...fields] becomes [Source, ...fields, label], and a matching
	 * all-unmapped destination row is built for it. Example: two sets of 3 and 2 rows give 5
	 * pairs, all 5 unmapped.
	 */
	public void setStoragePolicyDataFromHalfMap(ObjectStoreHalfMap srcHalfMap)
	{
		// copy in the field names from the source map
		storagePolicyFieldNames = new ArrayList<String> ();
    	for(String spName : srcHalfMap.getStoragePolicyFieldNames())
    	{
    		storagePolicyFieldNames.add(spName);
    	}
    	
    	// also add in the Label to the field list - appended to the end
    	storagePolicyFieldNames.add("Label"); 
		
		// copy in the source data
		sourceStoragePolicyData = storageDataCopy(srcHalfMap.getStoragePolicyData());
		numStoragePolicyPairs = 0;
		
		// mark each entry as a source entry and move its label to the end
		for(ArrayList<ArrayList<String>> spData : sourceStoragePolicyData)
		{
			for(ArrayList<String> spItem : spData)
			{
				String label = spItem.get(0);
				spItem.set(0, "Source");
				spItem.add(label); // add label as last item
			}
			
			// The count is added to, starting from the zero set above.
			numStoragePolicyPairs += spData.size();
		}
		
		// then set the destination data to empty; every entry is an unmapped one. 
		numUnmappedStoragePolicies = numStoragePolicyPairs;
		// Built from the rewritten source rows, so each destination row has the same length as its
		// source row.
		destStoragePolicyData = storageDataClear(sourceStoragePolicyData, "Destination");
	}
	
	/**
	 * Same steps as setStoragePolicyDataFromHalfMap, applied to the storage areas.
	 */
	public void setStorageAreaDataFromHalfMap(ObjectStoreHalfMap srcHalfMap) 
	{
		// copy in the field names from the source map
		storageAreaFieldNames = new ArrayList<String> ();
    	for(String saName : srcHalfMap.getStorageAreaFieldNames())
    	{
    		storageAreaFieldNames.add(saName);
    	}
    	
    	// also add in the Label to the field list - appended to the end
    	storageAreaFieldNames.add("Label"); 
		
		// copy in the source data
		sourceStorageAreaData = storageDataCopy(srcHalfMap.getStorageAreaData());
		numStorageAreaPairs = 0;
		
		// mark each entry as a source entry and move its label to the end
		for(ArrayList<ArrayList<String>> saData : sourceStorageAreaData)
		{
			for(ArrayList<String> saItem : saData)
			{
				String label = saItem.get(0);
				saItem.set(0, "Source");
				saItem.add(label); // add label as last item
			}
			
			numStorageAreaPairs += saData.size();
		}
		
		// then set the destination data to empty; every entry is an unmapped one. 
		numUnmappedStorageAreas = numStorageAreaPairs;
		destStorageAreaData = storageDataClear(sourceStorageAreaData, "Destination");
	}
	
	/**
	 * Write failures are logged and thrown. lastModified and the parent environment are updated
	 * only after a successful write.
	 */
	public void saveEnvData() throws AbortOperationException
	{
		if (!Util.isOutputFileUsable(dataFilePath)) 
		{
			throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2,
					dataFilePath));
		}

		String newLine = System.getProperty("line.separator");

		StringBuffer sb = new StringBuffer();
		// The declared encoding matches the UTF-8 writer below.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\""
				+ mapTypeName + "\">" + newLine);
		sb.append("\t<List>" + newLine);
		
		appendMappedItems(sb, 2);
		
		sb.append("\t</List>" + newLine);
		sb.append("</DataMap>" + newLine);
		String osmFileContents = sb.toString();
		String msg = NLS.bind(Messages.OSMFileCreator2_43, dataFilePath);

		try 
		{
			Writer writer = new OutputStreamWriter(
					new FileOutputStream(dataFilePath), "UTF-8");
			BufferedWriter out = new BufferedWriter(writer);
			try
			{
				out.write(osmFileContents);
			}
			finally
			{
				out.close();
			}
			lastModified = readFileLastModifiedTime();
		} catch (UnsupportedEncodingException e) {
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		} catch (FileNotFoundException e) {
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		} catch (IOException e) {
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		}
		updateParentEnvironment();
	}
	
	// writes the map items to the buffer, mapped items first and then unmapped ones
	protected void appendMappedItems(StringBuffer sb, int tabs)
	{
		// Entries beyond the shorter list are not written. For example, 5 sources and 3
		// destinations write only the first 3.
		int lastMatch = Math.min(sourceData.size(), destData.size());
		 
		// add mapped and then unmapped items using the same loop.
		for(boolean unmapped = true; ; unmapped = !unmapped)
		{
			// These are the same lists as the fields, not copies.
			ArrayList<ArrayList<ArrayList<String>>> sourceStoragePolicyDataCopy = sourceStoragePolicyData;
			ArrayList<ArrayList<ArrayList<String>>> sourceStorageAreaDataCopy = sourceStorageAreaData;
			ArrayList<ArrayList<ArrayList<String>>> destStoragePolicyDataCopy = destStoragePolicyData;
			ArrayList<ArrayList<ArrayList<String>>> destStorageAreaDataCopy = destStorageAreaData;
			
			// Fresh iterators for each pass, so both passes start from the first storage set.
			Iterator<ArrayList<ArrayList<String>>> srcPolicyIter = sourceStoragePolicyDataCopy.iterator();
			Iterator<ArrayList<ArrayList<String>>> srcAreaIter = sourceStorageAreaDataCopy.iterator();
			Iterator<ArrayList<ArrayList<String>>> destPolicyIter = destStoragePolicyDataCopy.iterator();
			Iterator<ArrayList<ArrayList<String>>> destAreaIter = destStorageAreaDataCopy.iterator();
			
			for(int i = 0; i < lastMatch; ++i)
			{
				ArrayList<String> dest = destData.get(i);
				
				ArrayList<ArrayList<String>> sourcePolicy = null;
				ArrayList<ArrayList<String>> destPolicy = null;
				ArrayList<ArrayList<String>> sourceArea = null;
				ArrayList<ArrayList<String>> destArea = null;
				
				// the storage policy and storage area sets are taken in step with the map entries
				if(srcPolicyIter.hasNext() && destPolicyIter.hasNext())
				{
					sourcePolicy = srcPolicyIter.next();
					destPolicy = destPolicyIter.next();
				}
				
				if(srcAreaIter.hasNext() && destAreaIter.hasNext())
				{
					sourceArea = srcAreaIter.next();
					destArea = destAreaIter.next();
				}
				
				// Column 1 of the destination row decides whether the entry is unmapped in this
				// pass.
				if (unmapped == "###".equals(dest.get(1)))
				{					
					sb.append(tabString(tabs) + "<MapItem>" + newLine);
					sb.append(convertStringsToXML("Source", sourceData.get(i), tabs+1));
					sb.append(convertStringsToXML("Destination", dest, tabs+1));
					
					if(sourcePolicy != null)
					{
						sb.append(tabString(tabs+1) + "<StoragePolicyList>" + newLine);
						
						for(boolean unmappedSP = true; ; unmappedSP = !unmappedSP)
						{
							Iterator<ArrayList<String>> sourceIter = sourcePolicy.iterator();
							Iterator<ArrayList<String>> destIter = destPolicy.iterator();
							
							while(sourceIter.hasNext())
							{
								ArrayList<String> sourceNext = sourceIter.next();
								// The destination set must have at least as many rows as the
								// source set, or next() throws NoSuchElementException.
								ArrayList<String> destNext = destIter.next();
								
								if (unmappedSP == "###".equals(destNext.get(1)))
								{	
									sb.append(tabString(tabs+2) + "<StoragePolicyItem>" + newLine);
									// add tags describing the source and destination policy 
									sb.append(convertStorageToXML("Source", sourceNext, tabs+3));
									sb.append(convertStorageToXML("Destination", destNext, tabs+3));								
									sb.append(tabString(tabs+2) + "</StoragePolicyItem>" + newLine);
								}
							}
							
							if(unmappedSP == false)
							{
								sb.append(tabString(tabs+1) + "</StoragePolicyList>" + newLine);
								break;
							}
						}
					}
					
					if(sourceArea != null)
					{
						sb.append(tabString(tabs+1) + "<StorageAreaList>" + newLine);
						
						for(boolean unmappedSA = true; ; unmappedSA = !unmappedSA)
						{
							Iterator<ArrayList<String>> sourceIter = sourceArea.iterator();
							Iterator<ArrayList<String>> destIter = destArea.iterator();
							
							while(sourceIter.hasNext())
							{
								ArrayList<String> sourceNext = sourceIter.next();
								ArrayList<String> destNext = destIter.next();
								
								if (unmappedSA == "###".equals(destNext.get(1)))
								{	
									sb.append(tabString(tabs+2) + "<StorageAreaItem>" + newLine);
									// add tags describing the source and destination area
									sb.append(convertStorageToXML("Source", sourceNext, tabs+3));
									sb.append(convertStorageToXML("Destination", destNext, tabs+3));
									sb.append(tabString(tabs+2) + "</StorageAreaItem>" + newLine);
								}
							}
							
							if(unmappedSA == false)
							{
								sb.append(tabString(tabs+1) + "</StorageAreaList>" + newLine);
								break;
							}
						}
					}
					
					sb.append(tabString(tabs) + "</MapItem>" + newLine);
				}
			}
			
			if(unmapped == false) // both passes are done
			{
				break;
			}
		}
	}
	
	// returns a string of the given number of tabs (up to 6, otherwise empty)
	private static String tabString(int tabs)
	{
		String ret;
		
		switch(tabs)
		{
		case 1:
			ret = "\t";
			break;
			
		case 2: 
			ret = "\t\t";
			break;
			
		case 3: 
			ret = "\t\t\t";
			break;
			
		case 4: 
			ret = "\t\t\t\t";
			break;
			
		case 5: 
			ret = "\t\t\t\t\t";
			break;
			
		case 6: 
			ret = "\t\t\t\t\t\t";
			break;
			
		default:
			ret = "";
		}
		
		return ret;
	}
	
	// builds an XML snippet for a Storage Policy or Storage Area entry
	protected String convertStorageToXML(String mainTag, ArrayList<String> strings, int tabs)
	{
		// find the values
		String id = strings.get(1);
		String displayName = strings.get(2);
		String label = strings.get(3);
		
		// start the description
		String xmlSnippet = tabString(tabs)+"<"+mainTag+" label=\""+(label == null ? "" : XPathUtil.addCleanXMLText(label))+"\">"+newLine;
		
		// add the details
		if (id != null)
		{
			xmlSnippet += tabString(tabs + 1)+"<ID>"+XPathUtil.addCleanXMLText(id)+"</ID>" + newLine;
		}
		
		if (displayName != null)
		{
			xmlSnippet += tabString(tabs + 1)+"<DisplayName>"+XPathUtil.addCleanXMLText(displayName)+"</DisplayName>" + newLine;
		}
		
		// end the description
		xmlSnippet += tabString(tabs)+"</"+mainTag+">"+newLine;
		
		return xmlSnippet;
	}
}
