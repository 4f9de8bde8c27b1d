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

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class PrincipalDataMap extends DataMap
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(PrincipalDataMap.class, SubSystem.FDM);
	
	/**
	 * Constructor for standard Data Map with a parent SourceDestPair.
	 * @param parent The parent Object Store Pair object.
	 */
	public PrincipalDataMap(SourceDestPair parent)
	{
		super(parent, "Label_PrincipalMap", "datamap_icon");
	}
	
	/**
	 * Constructor for "off-model" Data Map with no parent.
	 */
	public PrincipalDataMap()
	{
		super(null, "Principal");
	}
	
	/**
	 * Constructor for "off-model" Data Map that loads from a prior file.
	 * @param mapFilePath The full path to the DataMap file to load.
	 */
	public PrincipalDataMap(final String mapFilePath)
	{
		super(mapFilePath, "Principal");
	}

	@Override
	protected String convertStringsToXML(final String type, final ArrayList<String> strings, final int tabs)
	{
		// The list needs at least 7 entries. Entry 0 is unused, and entries 1 to 6 go to the
		// Principal constructor in the order 1, 5, 2, 3, 4, 6.
		final Principal info = new Principal(strings.get(1), strings.get(5), strings.get(2), strings.get(3), strings.get(4), strings.get(6));
		return info.getAsXML(type, tabs);
	}

	@Override
	public int getTypeNumber()
	{
		return 1;
	}

	@Override
	public void loadEnvData() throws AbortOperationException
	{
		//Create a SAX handler/parser and parse the output OSM file into memory
		final DataMapSAXHandler saxHandler = new PrincipalDataMapSAXHandler();
		// Cleared before parsing, so after a parse failure both are empty and dataLoaded is not
		// set.
		sourceData.clear();
		destData.clear();
		
		//If the file does not exist when we need to load from it,
		//just copy over the templace DataMap so things work
		if(!Util.fileExists(dataFilePath))
		{
			// A missing map file is first seeded from the template, so the parse always has a file
			// to read.
			Util.extractResourceFile(this, templateFilePath, dataFilePath);
		}
		
		//Load the file for reading
		try
		{
			SimpleXMLParser.createReaderAndParseXML(saxHandler, dataFilePath);
			dataLoaded = true;
		}
		catch(final SAXException e)
		{
			final String message = e.getMessage();
			// Every parse or I/O failure becomes an AbortOperationException that keeps the
			// original message and cause.
			throw new AbortOperationException(message, e);
		}
		catch(final FileNotFoundException e)
		{
			final String message = e.getMessage();
			throw new AbortOperationException(message, e);
		}
		catch(final IOException e)
		{
			final String message = e.getMessage();
			throw new AbortOperationException(message, e);
		}
		
		//Store the retrieved data in memory
		mapTypeName = saxHandler.getType();
		fieldNames = saxHandler.getFieldNames();
		sourceData = saxHandler.getSourceData();
		destData = saxHandler.getDestData();
		numUnmapped = saxHandler.getNumUnmappedItems();
		numPairs = saxHandler.getNumItems();
		lastModified = this.readFileLastModifiedTime();
	}
	
	@Override
	public void saveEnvData() throws AbortOperationException
	{
		//Check that the filepath is usable
		if(!Util.isOutputFileUsable(dataFilePath))
		{
			// Aborts before any content is built if the output path cannot be used.
			throw new AbortOperationException(NLS.bind(Messages.EnvironmentDataBase_2, dataFilePath));
		}
		
		//Create the contents of the OSM file
		final String newLine = System.getProperty("line.separator");	//$NON-NLS-1$
		final StringBuffer sb = new StringBuffer();
		// The UTF-8 declared here must match the writer's charset below.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine); //$NON-NLS-1$
		sb.append("<DataMap version=\"1\" type=\"" + mapTypeName + "\">" + newLine); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3
		sb.append("\t<List>" + newLine); //$NON-NLS-1$
		
		//loop through mapped items
		appendMappedItems(sb, 3);
		
		sb.append("\t</List>" + newLine); //$NON-NLS-1$
		sb.append("</DataMap>" + newLine); //$NON-NLS-1$
		
		//Write the actual file out to disk
		final String osmFileContents = sb.toString();
		final String msg = NLS.bind(Messages.OSMFileCreator2_43, dataFilePath);
		try
		{
			final Writer fileWriter = new OutputStreamWriter(new FileOutputStream(dataFilePath), "UTF-8");
			final BufferedWriter out = new BufferedWriter(fileWriter);
			try
			{
				out.write(osmFileContents);
			}
			finally
			{
				out.close();
			}
			
			//Update the last modified time
			lastModified = this.readFileLastModifiedTime();
		}
		catch (UnsupportedEncodingException e)
		{
			// Write failures are logged and thrown, so lastModified keeps its old value and
			// updateParentEnvironment does not run.
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		}
		catch (FileNotFoundException e)
		{
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		}
		catch (IOException e)
		{
			logger.error(msg);
			throw new AbortOperationException(msg, e);
		}
		updateParentEnvironment();
	}
}
