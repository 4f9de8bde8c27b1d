package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Data map of services: for each service type, the source/destination service pairs. The pairs
 * are the data; the inherited row lists hold one row per side and pair, [side, type, name, label],
 * for the duplicate check.
 */
public class ServiceDataMap extends DataMap
{
	private HashMap<String, Vector<ServicePair>> serviceData = new HashMap<String, Vector<ServicePair>>();

	/**
	 * Constructor for standard Data Map with a parent SourceDestPair.
	 * @param parent The parent pair object.
	 */
	public ServiceDataMap(SourceDestPair parent)
	{
		super(parent, "Label_ServiceMap", "datamap_icon"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Constructor for "off-model" Data Map with no parent; init sets its folder.
	 */
	public ServiceDataMap()
	{
		super(null, "Service"); //$NON-NLS-1$
	}

	/**
	 * Constructor for "off-model" Data Map that loads from the given pair folder.
	 */
	public ServiceDataMap(String mapFilePath)
	{
		super(mapFilePath, "Service"); //$NON-NLS-1$
	}

	/**
	 * Same number as ServiceHalfMap, so the inherited half map lookups find the service half maps.
	 */
	@Override
	public int getTypeNumber()
	{
		return 2;
	}

	/**
	 * A side from a row [side, type, name, label]: only the label and the Name property. saveEnvData
	 * does not use it; it writes the pairs themselves, with all their properties.
	 */
	@Override
	protected String convertStringsToXML(String tagName, ArrayList<String> values, int tabs)
	{
		HashMap<String, String> properties = new HashMap<String, String>();
		properties.put("Name", values.get(2)); //$NON-NLS-1$
		return new Service(values.get(1), values.get(3), properties).getAsXML(tagName, tabs, false);
	}

	/**
	 * Parses the map file, first creating it from the template if it does not exist. Parse and
	 * I/O errors become an AbortOperationException carrying the original message.
	 */
	@Override
	public void loadEnvData() throws AbortOperationException
	{
		HashMap<String, Vector<ServicePair>> typeMap = new HashMap<String, Vector<ServicePair>>();
		ServiceDataMapSAXHandler saxHandler = new ServiceDataMapSAXHandler(typeMap);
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
			throw new AbortOperationException(e.getMessage(), e);
		}
		catch (FileNotFoundException e)
		{
			throw new AbortOperationException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new AbortOperationException(e.getMessage(), e);
		}

		serviceData = typeMap;
		buildRows();
		numUnmapped = saxHandler.getNumUnmappedItems();
		numPairs = saxHandler.getNumItems();
		lastModified = readFileLastModifiedTime();
	}

	/**
	 * Writes every pair through SMFileCreator.writeFile, the writer of newly created service maps.
	 */
	@Override
	public void saveEnvData() throws AbortOperationException
	{
		if (!Util.isOutputFileUsable(dataFilePath))
		{
			throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2, dataFilePath));
		}

		Vector<ServicePair> pairs = new Vector<ServicePair>();
		for (Iterator<Vector<ServicePair>> it = serviceData.values().iterator(); it.hasNext();)
		{
			pairs.addAll(it.next());
		}
		new SMFileCreator().writeFile(dataFilePath, pairs);
		lastModified = readFileLastModifiedTime();
		updateParentEnvironment();
	}

	/**
	 * A copy for editing: new vectors of copied pairs, so edits do not reach the map until
	 * useWorkingCopyOfServiceData.
	 */
	public HashMap<String, Vector<ServicePair>> createWorkingCopyOfServiceData()
	{
		return copy(serviceData);
	}

	/**
	 * Replaces the map's pairs with a copy of the given ones; the map keeps its own copy.
	 */
	public void useWorkingCopyOfServiceData(HashMap<String, Vector<ServicePair>> workingCopyOfServiceData)
	{
		serviceData = copy(workingCopyOfServiceData);
		buildRows();
	}

	private static HashMap<String, Vector<ServicePair>> copy(HashMap<String, Vector<ServicePair>> map)
	{
		HashMap<String, Vector<ServicePair>> copy = new HashMap<String, Vector<ServicePair>>();
		for (Iterator<String> it = map.keySet().iterator(); it.hasNext();)
		{
			String type = it.next();
			Vector<ServicePair> pairs = new Vector<ServicePair>();
			for (Iterator<ServicePair> itPair = map.get(type).iterator(); itPair.hasNext();)
			{
				pairs.add(new ServicePair(itPair.next()));
			}
			copy.put(type, pairs);
		}
		return copy;
	}

	/**
	 * Rows [side, type, name, label] per pair, so checkForDuplicates(silent, 1, 2) keys on type and
	 * name. An unmapped destination (name "###") gets "###" as its type as well, so the unmapped
	 * items are not reported as many sources mapped to one destination.
	 */
	private void buildRows()
	{
		sourceData = new ArrayList<ArrayList<String>>();
		destData = new ArrayList<ArrayList<String>>();
		fieldNames = new ArrayList<String>(Arrays.asList("Type", "Type", "Name", "Label")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		for (Iterator<Vector<ServicePair>> it = serviceData.values().iterator(); it.hasNext();)
		{
			for (Iterator<ServicePair> itPair = it.next().iterator(); itPair.hasNext();)
			{
				ServicePair pair = itPair.next();
				Service source = pair.getSource();
				Service dest = pair.getDestination();
				if (source == null || dest == null)
				{
					continue;
				}
				sourceData.add(new ArrayList<String>(Arrays.asList("Source", source.getType(), source.getName(), source.getLabel()))); //$NON-NLS-1$
				String destType = "###".equals(dest.getName()) ? "###" : dest.getType(); //$NON-NLS-1$ //$NON-NLS-2$
				destData.add(new ArrayList<String>(Arrays.asList("Destination", destType, dest.getName(), dest.getLabel()))); //$NON-NLS-1$
			}
		}
	}
}
