package com.fentanix.deployment.common;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.MappingException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DataMapProcessor
	implements IEnums, IDataMapProcessor
{
	// Instance Vars
    // =============
	private static BaseLogger logger = BaseLogger.getBaseLogger(DataMapProcessor.class, SubSystem.FDM);

    /**
     * Shared with every map file through setStatus, and null until then.
     */
    private Status status = null;
    // while set, the status fail count is restored after each lookup, so a failed lookup that will be retried is not counted
    private boolean noFailWillRetry = false;
    
	public void setStatus(Status status) 
		{ this.status = status; 
		  // The one status object is shared by every map file, so their failures accumulate in one
		  // count. mapFiles must be non-null here.
		  Iterator<MapFile> itMapFile = mapFiles.iterator();
		  while (itMapFile.hasNext())
		  {
			  MapFile mapFile = itMapFile.next();
			  mapFile.setStatus(status);
		  }
		}
	
	/** 
	 * @return the status shared with the map files of this processor.
	 */
	public Status getStatus() { return status; }
	
	/** Sets whether lookup failures should leave the status fail count unchanged, because the lookup will be retried.
	 * @param noFailWillRetry
	 */
	@Override
	public void setNoFailWillRetry(boolean noFailWillRetry)
	{
		this.noFailWillRetry = noFailWillRetry;
	}
	
	// Provides caching of instantiated DataMapProcessor objects so that duplicate loads of map files can be eliminated.
	private static HashMap<String,DataMapProcessor> dmps = new HashMap<String,DataMapProcessor>();
	/**
	 * These are built only by the constructor given single-target objects. Each stays null when
	 * its object is null, and a non-null one replaces map file lookup for its type.
	 */
	private HashMap<String, String> targetObjectStoreHash = null;
	private HashMap<String, String> targetPrincipalHash = null;
	private HashMap<String, String> targetConnectionPointHash = null;
	
	/**
	 * Static method to return an instance of a DataMapProcessor object.
	 * @param pairConfigFileName the associated pair configuration file 
	 * @param mapFiles the list of mapfiles to do processing/loading for
	 * @return an instance of a DataMapProcessor object.
	 */
	public static DataMapProcessor getInstance(String pairConfigFileName, Vector<MapFile> mapFiles)
	{
		DataMapProcessor dmp;
		// Instances are cached per pair configuration file name until unloadDataMapProcessors
		// runs. A later call with the same name returns the first instance and ignores the
		// mapFiles passed in.
		if (dmps.containsKey(pairConfigFileName))
		{
		  dmp = dmps.get(pairConfigFileName);
		}
		else 
		{ 
			dmp = new DataMapProcessor(pairConfigFileName, mapFiles);
			dmps.put(pairConfigFileName, dmp); 
		}
		return dmp;
	}

	/**
	 * Return a configured instance of DataMapProcessor that knows about the provided storage objects.
	 * @param pairConfigFileName the associated pair configuration file 
	 * @param singleTargetObjectStore single object store information   if the user selected only one object store
	 * @param singleTargetPrincipal single principal information if the user selected only one principal.  The details in this are intended to be used 
	 * for any instance of the Principal object that pertains to the principal for the single object store specified. 
	 * @param singleTargetConnectionPoint single connection point information   (if needed)
	 * @param mapFiles the list of mapfiles to do processing/loading for
	 * @return an instance of a DataMapProcessor object.
	 */
	public static DataMapProcessor getInstance(String pairConfigFileName,  ObjectStoreInfo singleTargetObjectStore, Principal singleTargetPrincipal, 
			ConnectionPoint singleTargetConnectionPoint, Vector<MapFile> mapFiles)
	{
		DataMapProcessor dmp;
		// This shares its cache with the other factory, so whichever factory first creates the
		// instance for a name decides whether single-target hashes exist. Storage objects passed
		// on a later call are ignored.
		if (dmps.containsKey(pairConfigFileName))
		{
		  dmp = dmps.get(pairConfigFileName);
		}
		else 
		{ 
			dmp = new DataMapProcessor(pairConfigFileName, singleTargetObjectStore, singleTargetPrincipal, singleTargetConnectionPoint, mapFiles);
			dmps.put(pairConfigFileName, dmp); 
		}
		return dmp;
	}

	
	/**
	 * Unloads all of the Data Map Processors that have been loaded.
	 */
	public static void unloadDataMapProcessors()
	{
		 // Every cached processor releases its mapping documents before the cache is emptied, so
		 // the next getInstance builds a new processor.
		 Set<String> keys = dmps.keySet();
		 Iterator<String> itKeys = keys.iterator();
		 while (itKeys.hasNext())
		 {
			 String key = itKeys.next();
			 DataMapProcessor dmp = dmps.get(key);	
			 Vector<MapFile> mapFiles = dmp.mapFiles;
			 if (mapFiles == null)
				 continue;
			 Iterator<MapFile> itMapFiles = mapFiles.iterator();
			 while (itMapFiles.hasNext())
			 {
				 MapFile mapFile = itMapFiles.next();
				 mapFile.unloadMappingDoc();
			 }
		 }
		 dmps.clear();
	}

	// assoc a map-type with a map file name
	HashMap<String, MapFile> mapFileList = new HashMap<String, MapFile>(); 
	/**
	 * May be null. loadMapFiles then only prunes or clears the loaded list, and
	 * checkForUnmappedMapItems does nothing.
	 */
	Vector<MapFile> mapFiles = null;    // the mapfiles that this DMP will use. 
	String pairConfigFileName = "";
	
	/**
	 * Private constructor to be called by factory method.
	 * @param pairConfigFileName the associated pair configuration file 
	 * @param mapFiles the list of mapfiles to do processing/loading for    
	 */
	private DataMapProcessor(String pairConfigFileName, Vector<MapFile> mapFiles)
	{
		this.pairConfigFileName = pairConfigFileName;
		this.mapFiles = mapFiles;
	}
	
	/**
	 * Private constructor to be called by factory method.
	 * @param pairConfigFileName the associated pair configuration file 
	 * @param singleTargetObjectStore single object store information   if the user selected only one object store
	 * @param singleTargetPrincipal single principal information if the user selected only one principal.
	 * @param singleTargetConnectionPoint single connection point information (if needed)
	 * @param mapFiles the list of mapfiles to do processing/loading for    
	 */
	private DataMapProcessor(String pairConfigFileName,  ObjectStoreInfo singleTargetObjectStore, Principal singleTargetPrincipal, ConnectionPoint singleTargetConnectionPoint, Vector<MapFile> mapFiles)
	{
		this.pairConfigFileName = pairConfigFileName;
		this.mapFiles = mapFiles;
		fillNto1HashMaps(singleTargetObjectStore, singleTargetPrincipal, singleTargetConnectionPoint);
	}
  
	
	private void fillNto1HashMaps(ObjectStoreInfo targetObjectStore, Principal targetPrincipal, ConnectionPoint targetConnectionPoint)
	{
		// target object
		if (targetObjectStore != null)
		{
			// The keys are the only destination item names getReplacementValueImpl accepts for
			// this type; any other name aborts the lookup.
			targetObjectStoreHash = new HashMap<String, String>();
			targetObjectStoreHash.put("ID", targetObjectStore.getID());
			targetObjectStoreHash.put("Name", targetObjectStore.getDisplayName());
			targetObjectStoreHash.put("Label", targetObjectStore.getLabel());
			targetObjectStoreHash.put("SymbolicName", targetObjectStore.getSymbolicName());
		}
		
		// principal
		if (targetPrincipal != null) 
		{
			targetPrincipalHash = new HashMap<String, String>();
			targetPrincipalHash.put("SID", targetPrincipal.getSID());
			targetPrincipalHash.put("ShortName", targetPrincipal.getShortName());
			targetPrincipalHash.put("Label", targetPrincipal.getLabel());
			targetPrincipalHash.put("PrincipalType", targetPrincipal.getPrincipalType());
			targetPrincipalHash.put("Name", targetPrincipal.getName());
			targetPrincipalHash.put("DisplayName", targetPrincipal.getDisplayName());
		}
		
		// connection point
		if (targetConnectionPoint != null) 
		{
			targetConnectionPointHash = new HashMap<String, String>();
			targetConnectionPointHash.put("Name", targetConnectionPoint.getName());
			targetConnectionPointHash.put("ObjectStore", targetConnectionPoint.getObjectStoreName());
			targetConnectionPointHash.put("IsolatedRegion", targetConnectionPoint.getIsolatedRegion());
			targetConnectionPointHash.put("Label", targetConnectionPoint.getLabel());
		}
	}
	
	
	/**
	 * Determines whether there are multiple source mappings to unique FN values within the connection point data map.
	 * @return whether the connection point data map contains any many to one mappings.
	 */
	public boolean hasManyToOneIRMappings() throws AbortOperationException
	{
		 // A ConnectionPoint map file must already be loaded, because map is used without a null
		 // check.
		 MapFile map = mapFileList.get("ConnectionPoint");
		 if (map.isUsable())
		 {
			 // create a new CP datamap (by loading from the folder of the cp data-map file)
			 File file = new File(map.getMapFile());
			 String folderPath = file.getParent();
			 // The data map is built from the map file's folder rather than from the loaded
			 // mapping document.
			 ConnectionPointDataMap cpMap = new ConnectionPointDataMap(folderPath);
			 cpMap.loadEnvData();
			 cpMap.checkForDuplicates(false, false, true, 3, -1);
			 boolean hasManyToOneMappings = cpMap.hasManyToOneMappings();
			 return hasManyToOneMappings;
		 }
		 return false;
	}
	
	/**
	 * Loads any unloaded or recently modified mapfiles into memory.
	 * @param shell the SWT shell
	 * @param display SWT display (may be null)
	 * @param monitor dialog monitor
	 * @param reload whether to reload all the map files, even if they have been loaded previously.
	 */
	public void loadMapFiles(Shell shell, Display display, IProgressMonitor monitor, boolean reload) throws AbortOperationException
	{
		// The flag is read once on entry. If it was true, it is set true again before each load,
		// so every load in this call keeps validation disabled.
		boolean disableSchemaValidation = XPathUtil.disableSchemaValidation;
		  
		if (!reload)
		{	
			Set<String> keySet = mapFileList.keySet();
			Iterator<String> itKeys = keySet.iterator();
			while (itKeys.hasNext())
			{
				String key = itKeys.next();
				MapFile mapFile = mapFileList.get(key);
				// keep the loaded map unless its timestamp has changed or it has been modified. 
				if (!Util.doTimeStampsDiffer(mapFile.getMapFile(), mapFile.getTimeStamp()) && !mapFile.isDirty())
				{
					continue;
				}
				// Removing through the iterator lets the key set shrink while it is walked. A
				// removed file is loaded again below because it is no longer a value of
				// mapFileList.
				itKeys.remove(); // remove this map from the mapfilelist so that it can be loaded anew
			}
		}
		else
		{
			mapFileList.clear();
		}
		
		
		if (mapFiles == null)
			return;
		// add new ones to the list.
		Iterator<MapFile> itMapFile = mapFiles.iterator();
		while (itMapFile.hasNext())
		{
			MapFile mapFile = itMapFile.next();
			// containsValue keeps a file loaded earlier from loading twice. Files are keyed by
			// type, so a second file of the same type replaces the first entry.
			if (!mapFileList.containsValue(mapFile))
			{ 
				String type = mapFile.getType();
				if (disableSchemaValidation)
			         XPathUtil.disableSchemaValidation = true; 

				mapFile.loadMappingDoc();
				// The entry is added before the skip check, so a loaded file that is not used
				// still counts as loaded on the next call.
				mapFileList.put(type, mapFile);
				
				// Only report unmapped items for maps that are configured to be actually used in the current operation.
				if (skipConversion(type, mapFile.getMapFile()))
					continue;
				
				// show unmapped map items. 
				int numUnmappedMapItems = mapFile.getNumberOfUnmappedMapItems();
				if (numUnmappedMapItems > 0)
				{
					String filename = mapFile.getMapFile();
					String message = "";
					// More than one item uses the plural message with the count; exactly one uses
					// the singular message.
					if (numUnmappedMapItems > 1)
					  message = NLS.bind(Messages.Executor_14, Integer.toString(numUnmappedMapItems), filename); 
					else 
					  message = NLS.bind(Messages.Executor_15, filename);
					logger.info(message);
					// ask whether to continue
					if ((display != null) && (shell != null))
					{
						int style = SWT.ICON_WARNING | SWT.YES | SWT.NO;
						message += Messages.Executor_16;
						String title = Messages.Executor_17;
						RunnableMessageDialog dialog = new RunnableMessageDialog(shell, message, title, style);
						// The dialog runs on the UI thread while this thread polls every 100 ms.
						// This method must therefore run off the UI thread, or the dialog never
						// completes. Interrupts are ignored and polling continues.
						display.asyncExec(dialog);
						while (!dialog.isDone())
						{
							try { Thread.sleep(100); } catch (InterruptedException e) {}
						}
						// Answering No cancels the monitor and aborts; any other answer goes on to
						// the next map file.
						if (dialog.getSelection() == SWT.NO)
						{
							monitor.setCanceled(true);
							throw new AbortOperationException(Messages.Executor_18);
						}
					}
				}
			}
		}		
	}
	
	
	/**
	 *  Reports unmapped map items of all usable map files.
	 */
	public void checkForUnmappedMapItems(Shell shell, Display display, IProgressMonitor monitor) throws AbortOperationException
	{
		if (mapFiles == null)
			return;
		
		// Unlike loadMapFiles, this checks every usable file in mapFiles, whether or not it was
		// just loaded.
		Enumeration<MapFile> en = mapFiles.elements();
		while (en.hasMoreElements())
		{
			MapFile mapFile = en.nextElement();
			if (!mapFile.isUsable())
				continue;
			
			// show unmapped map items. 
			int numUnmappedMapItems = mapFile.getNumberOfUnmappedMapItems();
			if (numUnmappedMapItems > 0)
			{
				String filename = mapFile.getMapFile();
				String message = "";
				if (numUnmappedMapItems > 1)
					message = NLS.bind(Messages.Executor_14, Integer.toString(numUnmappedMapItems), filename);  //$NON-NLS-1$
				else 
					message = NLS.bind(Messages.Executor_15, filename);
				
				logger.info(message);
				// ask whether to continue
				if ((display != null) && (shell != null))
				{
					int style = SWT.ICON_WARNING | SWT.YES | SWT.NO;
					message += Messages.Executor_16;  //$NON-NLS-1$
					String title = Messages.Executor_17;
					RunnableMessageDialog dialog = new RunnableMessageDialog(shell, message, title, style);
					display.asyncExec(dialog);
					while (!dialog.isDone())
					{
						try { Thread.sleep(100); } catch (InterruptedException e) {}
					}
					if (dialog.getSelection() == SWT.NO)
					{
						monitor.setCanceled(true);
						throw new AbortOperationException(Messages.Executor_18);
					}
				}
			}
		}		
	}
	
	// common impl
	private String getReplacementValueImpl(String type, String sourceTag, String sourceItem, String sourceValue, String destinationTag, String destinationItem) 
	    throws AbortOperationException, MappingException
	{
		String replacementValue = "";
		int failCount=0;
		try
		{
			// While noFailWillRetry is set, the fail count read here is written back in the
			// finally block. A lookup that fails, by returning null or by throwing, then leaves
			// the status count as it was before the call. status must be non-null whenever the
			// flag is set.
			if (noFailWillRetry)
			 failCount = status.getFailCount();
			
		    // If the type is in the family for which this datamap processor was defined with a set of storage objects, 
			// return the destinationItem value (which should be a property of that storage object), as the value to use as the replacement value.
			//
			// Each type can be a sub-type used to support mappings having multiple sources.
			// The sub-type is delimited from the primary type by the forward slash (e.g. principal/user)
			String mapType = MapFile.getPrimaryType(type);
			// The sub-type is passed only to the map file lookup; the single-target hashes ignore
			// it.
			String subMapType = MapFile.getSubType(type);
			// A single-target hash takes precedence over any loaded map file of the same type. The
			// source value is ignored, so every source maps to the one target property. A property
			// name missing from the hash aborts rather than returning null.
			if (mapType.equals("ObjectStore") && (targetObjectStoreHash != null))
			{
				replacementValue = targetObjectStoreHash.get(destinationItem);
				if (replacementValue == null)
					throw new AbortOperationException("Property ("+destinationItem+") does not exist for the specified single target object store.");
			}
			else if (mapType.equals("Principal") && (targetPrincipalHash != null))
			{
				replacementValue = targetPrincipalHash.get(destinationItem);
				if (replacementValue == null)
					throw new AbortOperationException("Property ("+destinationItem+") does not exist for the specified single target principal.");
			}
			else if (mapType.equals("ConnectionPoint") && (targetConnectionPointHash != null))
			{
				replacementValue = targetConnectionPointHash.get(destinationItem);
				if (replacementValue == null)
					throw new AbortOperationException("Property ("+destinationItem+") does not exist for the specified single target connection point.");
			}
			else
			{
				// Map files are keyed by primary type only and are present only after loadMapFiles
				// has run. A type with no loaded file aborts the operation.
				MapFile mapFile = mapFileList.get(mapType);
				if (mapFile == null)
				{
					String msg = NLS.bind(Messages.Executor_50, mapType);
					throw new AbortOperationException(msg);
				}
				replacementValue = mapFile.getMappedValue(subMapType, sourceTag, sourceItem, sourceValue, destinationTag, destinationItem);
			}
		}
		finally
		{
			if (noFailWillRetry)
				status.setFailCount(failCount);
		}
		return replacementValue;
	}
	
	/** 
	 * Returns a storage replacement value, from a storage source type/id combination.
	 */
	@Override
	public String getStorageReplacementValue(String type, String sourceOSId, String sourceItem, String sourceValue) throws MappingException, AbortOperationException
	{
		MapFile mapFile = mapFileList.get("ObjectStore");
		if (mapFile == null)
		{
			String msg = NLS.bind(Messages.Executor_50, "ObjectStore");
			throw new AbortOperationException(msg);
		}
		// The source item is also used as the destination item name.
		return mapFile.getStorageMappedValue(type, sourceOSId, sourceItem, sourceValue, sourceItem);
	}
	
	/** 
	 * Returns a storage replacement value, from a storage source type/id combination.
	 * @param destinationItem the property name to fetch the value of from the destination storage
	 */
	public String getStorageReplacementValue(String type, String sourceOSId, String sourceItem, String sourceValue, String destinationItem) throws MappingException, AbortOperationException
	{
		MapFile mapFile = mapFileList.get("ObjectStore");
		if (mapFile == null)
		{
			String msg = NLS.bind(Messages.Executor_50, "ObjectStore");
			throw new AbortOperationException(msg);
		}
		return mapFile.getStorageMappedValue(type, sourceOSId, sourceItem, sourceValue, destinationItem);
	}
	
	
	// returns a replacement value from a source type/item/value combination, using the destination item of the same name as the source item. 
	// for support of non-single-target-storage mappings.
	@Override
	public String getReplacementValue(String type, String item, String value) throws MappingException, AbortOperationException
	{
		// The destination item has the same name as the source item.
		return getReplacementValueImpl(type,  "Source", item, value, "Destination", item);
	}
	
	// returns a replacement value from a source type/item/value combination, using the destination item from the specified destItem.
	// use for mapping to/from a defined set of storage objects (e.g. Object Store), wherein multiple mapfile items can map to the same destination value. 
	@Override
	public String getReplacementValueIndirect(String type, String sourceItem, String sourceValue, String destinationItem) throws MappingException, AbortOperationException
	{

		return getReplacementValueImpl(type,  "Source", sourceItem, sourceValue, "Destination", destinationItem);
	}
	
	/**
	 * Converts the nodevalue of the specified node (using the value as the key for the replacement value).
	 */
	public boolean convertValue(Node node, String type, String item)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, item))
			return false;
		
		String oldValue = node.getNodeValue();
		String newValue = getReplacementValue(type, item, oldValue);
		if (oldValue == null)
		{
			String msg = Messages.XPathUtil_10;
			throw new MappingException(msg);
		}
		if (newValue == null)
		{
			String[] values = {type, item, oldValue};
			String msg = NLS.bind(Messages.XPathUtil_11, values);
			throw new MappingException(msg);
		}
		node.setNodeValue(newValue);
		// True only when the node value changed.
		return !oldValue.equals(newValue); // object is dirty
	}
	
	// The replacement value for a property value; a value with no replacement fails the mapping.
	private String getMappedReplacementValue(String type, String item, String oldValue)
	  throws MappingException, AbortOperationException
	{
		String newValue = getReplacementValue(type, item, oldValue);
		if (newValue == null)
		{
			String[] values = {type, item, oldValue};
			String msg = NLS.bind(Messages.XPathUtil_11, values);
			throw new MappingException(msg);
		}
		return newValue;
	}
	
	/**
	 * Converts the properties value (using the value as the key for the replacement value).
	 */
	public boolean convertValue(Properties props, String property, String type, String item)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, item))
			return false;
		
		if (props.isPropertyPresent(property))
		{
			String oldValue = props.getStringValue(property);
			// A null value is left unconverted and no lookup is made.
			if (oldValue == null)
				return false;
			String newValue = getMappedReplacementValue(type, item, oldValue);
			props.removeFromCache(property);
			props.putValue(property, newValue);
			return !newValue.equals(oldValue); // object is dirty
		}
		return false;
	}
	
	// convenience for StringList properties
	public boolean convertValues(Properties props, String property, String type, String item)
	  throws MappingException, AbortOperationException
	{
		boolean modified = false;
		if (skipConversion(type, item))
			return modified;
		
		if (props.isPropertyPresent(property))
		{
			StringList list = props.getStringListValue(property);
			if (list == null)
				return modified;
			if (list.isEmpty())
				return modified;
			for (int i= 0; i < list.size(); i++)
			{
				// The list is changed in place, element by element. modified is true if any
				// element got a different value.
				String oldValue = (String)list.get(i);
				String newValue = getMappedReplacementValue(type, item, oldValue);
				if (!newValue.equals(oldValue))
				{
					list.set(i, newValue);
					modified = true;
				}
			}
		}
		return modified;
	}
	
	public boolean convertValueUsingRegEx(Node node, String type, String item, String pattern)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, item))
			return false;

		return convertValueUsingRegExIndirect(node, type, item, pattern, item);
	}
	

	public boolean convertValueUsingRegEx(Properties props, String property, String type, String item, String pattern)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, item))
			return false;

		return convertValueUsingRegExIndirect(props, property, type, item, pattern, item);
	}
	
	public boolean convertValueUsingRegExIndirect(Properties props, String property, String type, String sourceItem, String pattern, String destItem)
	  throws MappingException, AbortOperationException
	{
		// The skip check uses destItem here. For the callers that pass item as both names it
		// repeats their own check.
		if (skipConversion(type, destItem))
			return false;
		if (props.isPropertyPresent(property))
		{
			String oldValue = props.getStringValue(property);
			if (oldValue == null)
			{
				String msg = Messages.XPathUtil_8;
				throw new MappingException(msg);
			}
			
			// capture the substitution value via RegEx pattern
            String sourceValue = Util.getFirstMatchingRegExGroup(oldValue, pattern);
            // When no capture group matches, the value is left unchanged and false is returned.
            if (sourceValue != null)
            {
				// find the replacementValue by looking up the sourcevalue.
				String newValue = getReplacementValueIndirect(type, sourceItem, sourceValue, destItem);
				if (newValue == null)
				{
					String[] values = {type, sourceItem, oldValue};
					String msg = NLS.bind(Messages.XPathUtil_9, values);
					throw new MappingException(msg);
				}
				
				// reconstitute the entire node value using the replacement value.
			    String newReconstitutedValue = oldValue.replaceFirst(Pattern.quote(sourceValue), Matcher.quoteReplacement(newValue));
				props.removeFromCache(property);
				props.putValue(property, newReconstitutedValue);
				return !oldValue.equals(newReconstitutedValue); // object is dirty
            }
            return false;
		}
		logger.info("Property does not exist: " + property);
		return false;
	}
	
	public boolean convertValueUsingRegExIndirect(Node node, String type, String sourceItem, String pattern, String destItem)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, destItem))
			return false;

		String oldValue = node.getNodeValue();
		if (oldValue == null)
		{
			String msg = Messages.XPathUtil_8 ;
			throw new MappingException(msg);
		}
		
		// capture the substitution value via RegEx pattern
        String sourceValue = Util.getFirstMatchingRegExGroup(oldValue, pattern);
        if (sourceValue != null)
        {
			// find the replacementValue by looking up the sourcevalue.
			String newValue = getReplacementValueIndirect(type, sourceItem, sourceValue, destItem);
			if (newValue == null)
			{
				String[] values = {type, sourceItem, oldValue};
				String msg = NLS.bind(Messages.XPathUtil_9, values);
				throw new MappingException(msg);
			}
			
			// reconstitute the entire node value using the replacement value.
		    String newReconstitutedValue = oldValue.replaceFirst(Pattern.quote(sourceValue), Matcher.quoteReplacement(newValue));
	        node.setNodeValue(newReconstitutedValue);
		  	return !oldValue.equals(newReconstitutedValue); // object is dirty
        }
        return false;
	}
	
	
	/**
	 * Checks that the mapping existing for the indicated property, using the source item value, to a destination item name
	 */
	@Override
	public boolean isReplacementValueMeaningfulIndirect (Properties props, String property, String type, String sourceItem, String sourceValue, String destItem)
	  throws MappingException, AbortOperationException
	{
		// A skipped type counts as meaningful. An absent property, a null replacement or an empty
		// replacement does not.
		if (skipConversion(type, sourceItem))
			return true;
		
		String newValue = "";
		if (props.isPropertyPresent(property))
		{	
			newValue = getReplacementValueIndirect(type, sourceItem, sourceValue, destItem);
			if (newValue != null && newValue.length() > 0)
			  return true;
		}
		else
			logger.info("Property does not exist: " + property);
		return false;
	}
	
	/**
	 * Converts the properties value (using the value as the key for the replacement value).
	 */
	@Override
	public boolean convertValueIndirect(Properties props, String property, String type, String sourceItem, String sourceValue, String destItem)
	  throws MappingException, AbortOperationException
	{
		// The second argument of skipConversion is used only in the debug log, so passing
		// sourceValue changes only what is logged.
		if (skipConversion(type, sourceValue))
			return false;
		
		String newValue = "";
		if (props.isPropertyPresent(property))
		{
			String oldValue = props.getStringValue(property);
			newValue = getReplacementValueIndirect(type, sourceItem, sourceValue, destItem);
			if (newValue != null)
			{
				// An equal value leaves the property untouched and returns false; any different
				// value is written and returns true.
				if (newValue.equals(oldValue))
					return false;
				props.removeFromCache(property);
				props.putValue(property, newValue);
			}
			else
			{
				String[] values = {type, sourceItem, sourceValue, destItem};
				String msg = NLS.bind(Messages.XPathUtil_13, values);
				throw new MappingException(msg);
			}
			return true; // node is dirty
		}
		logger.info("Property does not exist: " + property);
		return false;
	}
	
	/**
	 * This mapping will take the sourceValue-id of the node, use it to find the corresponding destItemName value in the object store map, and change the value of the node to this value.
	 * @param node the node to change the value of (must already be setup for storage id conversion).
	 */
	public boolean convertValueIndirect(Node node, String type, String sourceItem, String sourceValue, String destItem)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion(type, sourceValue))
			return false;
		
		String oldValue = node.getNodeValue();
		String newValue = getReplacementValueIndirect(type, sourceItem, sourceValue, destItem);
		if (oldValue == null)
		{
			String msg = Messages.XPathUtil_12; 
			throw new MappingException(msg);
		}
		if (newValue == null)
		{
			String[] values = {type, sourceItem, sourceValue, destItem};
			String msg = NLS.bind(Messages.XPathUtil_13, values);
			throw new MappingException(msg);
		}
		node.setNodeValue(newValue);
		return !oldValue.equals(newValue); // node is dirty
	}
	

	/**
	 * This mapping will take the ID of a storage node, and use it to find the corresponding destItemName value in the object store map, which will be used as the new nodevalue.
	 * @param objectStoreNode the node containing the objectstore ID as its value.
	 */
	public void convertObjectStoreIDValue(Node objectStoreNode)
	  throws MappingException, AbortOperationException
	{
		if (skipConversion("ObjectStore", "ID"))
			return;
		
		// A null node, such as a missing id attribute, is left alone.
		if (objectStoreNode != null)
		{
			String idValue = objectStoreNode.getNodeValue();
			if (idValue == null)
			{
				String msg = Messages.XPathUtil_4;
				throw new MappingException(msg);
		    }
			// the value may be a GUID, a name or a symbolic name.
			String id = getDestinationObjectStoreID(idValue);
			objectStoreNode.setNodeValue(id);
		}
	}
	
	/**
	 * This mapping will take the "id" attribute of the specified node, and use it to find the corresponding destItemName value in the object store map, and change the value of this attribute to this value.
	 * @param objectStoreNode the node containing the objectstore ID as the id attribute.
	 */
	public void convertObjectStoreIDAttribute(Node objectStoreNode)
	  throws MappingException, AbortOperationException
	{
		
		if (skipConversion("ObjectStore", "ID"))
			return;
		
		// getAttributes is null for nodes that are not elements, so objectStoreNode must be an
		// element.
		NamedNodeMap attribs = objectStoreNode.getAttributes();
		Node idNode = attribs.getNamedItem("id");
	    convertObjectStoreIDValue(idNode);
	}
	
	/**
	 * This mapping will take the ID-string value, using it to find the corresponding destItemName value in the object store map
	 * The same rules about how to determine the destination Object Store ID are used here as in convertObjectStoreIDValue.
	 * @param idValue  the ID string value.
	 * @return the destination Storage object ID.
	 */
	@Override
	public String getDestinationObjectStoreID(String idValue)
	  throws MappingException, AbortOperationException
	{

		String retVal = null;
		String id = null;
		// A value that normalizes as a GUID is looked up by ID only. The name and symbolic name
		// are never tried for it.
		id = Util.normalizeGUID(idValue);
		if (id != null) // use the guid id value.
		{
			retVal = getReplacementValue("ObjectStore", "ID", id);
		}
		else  // use the name or symbolic name, checking the name value first.
		{
			// The name lookup runs with noFailWillRetry set, so a miss does not raise the fail
			// count before the symbolic name is tried. A MappingException here is treated as a
			// miss. The finally block resets the flag to false whatever it was before this call.
			try { setNoFailWillRetry(true); // no-fail but will try again
			  retVal = getReplacementValue("ObjectStore", "Name", idValue); } // try to get the name
			catch (MappingException e)
			{ retVal = null; }
			finally { setNoFailWillRetry(false); }
			
			if (retVal == null) // try to get the symbolic name if the name wasn't found.
			{
				// This second lookup counts failures normally and may throw MappingException
				// itself.
				retVal = getReplacementValue("ObjectStore", "SymbolicName", idValue); 
			}
		}
		if (retVal == null) 
		{
			// The error names the normalized GUID when there was one, otherwise the raw value.
			String name = (id != null) ? id : idValue;
			String msg = NLS.bind(Messages.XPathUtil_6, name);
			throw new MappingException(msg);
		}
		return retVal;
	}
	
	/**
	 * Converts the value of a named attribute.
	 * @param node the node containing the item to change the value of.
	 * @param attribute the name of the attribute to change.
	 */
	public boolean convertAttribute(Node node, String attribute, String type, String item)
	  throws MappingException, AbortOperationException
	{
		
		if (skipConversion(type, item))
			return false;
		
		boolean valueChanged = false;
		NamedNodeMap attribs = node.getAttributes();
		Node targetAttribute = attribs.getNamedItem(attribute);
		if (targetAttribute != null)
		{  
			valueChanged = convertValue(targetAttribute, type, item);	
		}
		return valueChanged;
	}

	
	/**
	 * Converts all values contained with a separated string contained in the textnode of the specified node. 
	 * The separator is passed in. 
	 */
	public boolean convertSeparatedValues(Node textNode, char delimiter, String type, String item)
	  throws MappingException, AbortOperationException
	{		
		if (skipConversion(type, item))
			return false;
		
		String sDelimiter = String.valueOf(delimiter);
		StringBuffer newNames = new StringBuffer();
		String names = textNode.getNodeValue();
		// StringTokenizer skips empty tokens. "a,,b" is rebuilt as two values with one delimiter,
		// and leading or trailing delimiters are dropped; that difference alone makes the result
		// count as changed.
		StringTokenizer st = new StringTokenizer(names, sDelimiter);
		while (st.hasMoreTokens())
		{
			String name = st.nextToken();	
			String sNewName = getReplacementValue(type, item, name);
			// The delimiter goes before every value except the first, giving e.g. "A;B;C".
			sNewName = (newNames.length() > 0) ? (sDelimiter + sNewName) : sNewName;
			newNames.append(sNewName);
		}
		String sNewNames = newNames.toString();  // save the conversion in the text node.
		textNode.setNodeValue(sNewNames);
		return !sNewNames.equals(names);  // object is dirty;	
	}
	
	/**
	 * Converts all values contained with a separated string contained in the specified property. 
	 * The separator is passed in. 
	 */
	public boolean convertSeparatedValues(Properties props, String property, char delimiter, String type, String item)
	  throws MappingException, AbortOperationException
	{	
		String sDelimiter = String.valueOf(delimiter);
		StringBuffer newNames = new StringBuffer();
		if (skipConversion(type, item))
			return false;
		
		if (props.isPropertyPresent(property))
		{
			String names = props.getStringValue(property);
			// A null property value is left unconverted and returns false.
			if (names == null)
				return false;
			StringTokenizer st = new StringTokenizer(names, sDelimiter);
			while (st.hasMoreTokens())
			{
				String name = st.nextToken();	
				String sNewName = getReplacementValue(type, item, name);
				sNewName = (newNames.length() > 0) ? (sDelimiter + sNewName) : sNewName;
				newNames.append(sNewName);
			}
			String sNewNames = newNames.toString();
			props.removeFromCache(property);
			props.putValue(property, sNewNames);
			return !sNewNames.equals(names);  // object is dirty
		}
		logger.info("Property does not exist: " + property);
		return false;
	}
	
	
	@Override
	public boolean skipConversion(String mapType, String itemNameForDebugLogging)
	{
		boolean skip = false;
		mapType = MapFile.getPrimaryType(mapType);
		// For a type with a single target object the map file is never consulted, so that type is
		// never skipped, even with no map file loaded.
		if  ( ("Principal".equals(mapType) &&  (targetPrincipalHash != null)) ||  
		      ("ObjectStore".equals(mapType) &&  (targetObjectStoreHash != null)) ||
		      ("ConnectionPoint".equals(mapType) &&  (targetConnectionPointHash != null))  )
		{
			// no mapping notice is needed for the storage objects.
			return skip;
		}
		
		// skip if the mapfile is missing, non-existent or unwanted.
		MapFile mapFile = mapFileList.get(mapType);
		// A missing or unusable map file skips the conversion, and every convert method then
		// returns without touching the value.
		if ((mapFile == null) || (!mapFile.isUsable()))
		{
			skip = true;
			logger.debug(new StringBuilder("...Skipping ").append(mapType).append(" Mapping for: ").append(itemNameForDebugLogging).toString());
		}
		return skip; 
	}
    
	/**
	 * Writes the half-map to disk.
	 * @param connectionPointMap
	 * @param cpdFileName
	 * @param mode
	 * @throws AbortOperationException
	 */
	protected void writeHalfMapFile(ConnectionPointHashMap connectionPointMap, String cpdFileName, String mode)
	  throws AbortOperationException
	{
		TreeSet<ConnectionPoint> tree = null;
		String xmlConnectionPointData = "";
		// The mode matches case-insensitively; any value other than "overwrite" appends.
		if ("overwrite".equalsIgnoreCase(mode))
		{
			// Don't load any existing ConnectionPoint data! Just convert the connectionPoint hash to XML form, and write it to disk. 
			xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(connectionPointMap); 
		}
		else // append mode is the default 
		{
			// In append mode the entries already in the file are registered into the caller's map,
			// so connectionPointMap itself holds the merged set afterwards.
			tree = ConnectionPointLoader.loadConnectionPointDataFromHalfMap(cpdFileName);
			if (tree != null)
			{	for(Iterator<ConnectionPoint> it = tree.iterator(); it.hasNext();) 
				{
					ConnectionPoint oldConnectionPoint = it.next();
					 // add the old ones to the connectionPointMap.
					connectionPointMap.registerConnectionPoint(oldConnectionPoint);
				}
			}
			
			tree = connectionPointMap.getConnectionPointTreeSet();

			// Get the existing dataset prepared to write in the new half-map file
			xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(connectionPointMap); 
		}

		// Write the file to disk
		Document connectionPointDoc = XPathUtil.createXMLDocumentFromString(xmlConnectionPointData);
		XPathUtil.writeXMLDocumentToFile(connectionPointDoc, cpdFileName, false);
	}

	/**
	 * Writes the half-map to disk.
	 * @param mode
	 * @param principalMap
	 * @param pdFileName
	 * @throws AbortOperationException
	 */
	protected void writeHalfMapFile(String mode, PrincipalHashMap principalMap, String pdFileName)
	  throws AbortOperationException
	{
		TreeSet<Principal> tree = null;
		String xmlPrincipalData = "";
		if ("overwrite".equalsIgnoreCase(mode))
		{
			// Duplicates keyed on SID are removed before writing in both modes. In append mode
			// this happens only after the entries from the file are merged.
			if (!principalMap.duplicatesRemoved())
				principalMap.removeDuplicatePrincipalsKeyedOnSID();
			// Don't load any existing Principal data! Just convert the principal hash to XML form, and write it to disk. 
			xmlPrincipalData = Principal.getPrincipalDataAsXML(principalMap);
		}
		else // append mode is the default 
		{
			PrincipalLoader loader = new PrincipalLoader(pdFileName);
			tree = loader.loadPrincipalDataFromHalfMap();
			if (tree != null)
			{	//  use the treeset iterator
				for(Iterator<Principal> it = tree.iterator(); it.hasNext();) 
				{
					Principal oldPrincipal = it.next();
					 // add the old ones to the principalMap.
					 principalMap.registerPrincipal(oldPrincipal);
				}
			}
			// make sure there aren't duplicates.
			if (!principalMap.duplicatesRemoved())
				principalMap.removeDuplicatePrincipalsKeyedOnSID();
			
			tree = principalMap.getPrincipalTreeSet();   
            xmlPrincipalData = Principal.getPrincipalDataAsXML(tree);
		}
		
		// Write the file to disk
		Document principalDoc = XPathUtil.createXMLDocumentFromString(xmlPrincipalData);
		XPathUtil.writeXMLDocumentToFile(principalDoc, pdFileName, false);
	}
	
	/**
	 * Writes the half-map to disk.
	 * @param serviceMap
	 * @param sdFileName
	 * @param mode
	 * @throws AbortOperationException
	 */
	public static void writeHalfMapFile(ServiceHashMap serviceMap, String sdFileName, String mode)
	  throws AbortOperationException
	{
		HashMap<String,TreeSet<Service>> typeMap = null;
		String xmlServiceData = "";
		if ("overwrite".equalsIgnoreCase(mode))
		{
			// Don't load any existing Service data! Just convert the service hash to XML form, and write it to disk. 
			xmlServiceData = Service.getServiceDataAsXML(serviceMap);
		}
		else // append mode is the default 
		{
			typeMap = ServiceLoader.loadServiceDataFromHalfMap(sdFileName);
			if (typeMap != null)
			{
				// sort the keys
				ArrayList<String> keys = new ArrayList<String>(typeMap.keySet());
				// Types are sorted so the existing services are registered in a fixed order.
				Collections.sort(keys); 
				TreeSet<Service> tree;
				for (Iterator<String> itKeys = keys.iterator(); itKeys.hasNext();)
				{
					String type = itKeys.next();
					tree = typeMap.get(type);
					for(Iterator<Service> it = tree.iterator(); it.hasNext();) 
					{
						Service oldService = it.next();		
						 // add the old ones to the ServiceMap.
						 serviceMap.registerService(oldService);
					}
				}
			}
			xmlServiceData = Service.getServiceDataAsXML(serviceMap);
		}
		
		// Write the file to disk
		Document serviceDoc = XPathUtil.createXMLDocumentFromString(xmlServiceData);
		XPathUtil.writeXMLDocumentToFile(serviceDoc, sdFileName, false);
	}
	
	/**
	 * Returns true if the SID is part of the of the list of wellknown principals that cannot be modified.
	 */
	@Override
	public boolean isPrincipalImmutable(String sid)
	{
		// A null SID is never immutable. Other SIDs must match exactly, except that any SID
		// starting with "#EXTENDED" matches.
		return  (sid != null) ?   
				(sid.equals("S-1-5-11") | 
				  sid.equals("S-1-3-0") | 
				  sid.equals("#AUTHENTICATED-USERS") | 
				  sid.equals("#CREATOR-OWNER") | 
				  sid.startsWith("#EXTENDED") )
				: false;   		
	}
}
