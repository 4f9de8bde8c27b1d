package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.osgi.util.NLS;

/**
 * <code>DeployDataSet</code> checks whether a file is a valid data set file.
 */
public class DeployDataSet
{
	/**
	 * DeployDataSet constructor
	 */
	public DeployDataSet()
	{
		super();
	} // DeployDataSet constructor

	// --------------------------------------------------------------------------------
	// * Determine whether DataSet file is valid *
	// --------------------------------------------------------------------------------
	public static boolean isValid( String filename ) throws AbortOperationException
	{
		boolean isValid = false;
		File file = new File( filename );
		
		// Create the XMLInputFactory.
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory.
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false); // disable external entities for that factory.
		FileInputStream in = null;
		XMLStreamReader reader = null;
		try
		{
			// DTD support and external entities are turned off on the factory before this reader
			// is created.
			in = new FileInputStream(file);
			reader = inputFactory.createXMLStreamReader( in );
			
			// Get file element
			String firstElement = getNextElement( reader );

			// First element must be "ExportedObjects"
			if ( "ExportedObjects".equals( firstElement ) ) //$NON-NLS-1$
			{
				// Only the local name of the first element is checked, not its namespace or
				// content.
				isValid = true;
			}
		}
		catch ( FileNotFoundException e )
		{
			String msg  = NLS.bind( Messages.DeployDataSet_2, filename );
			throw new AbortOperationException( msg, e );
		}
		catch ( XMLStreamException e )
		{
			String msg = NLS.bind( Messages.DeployDataSet_3, filename );
			throw new AbortOperationException( msg, e );
		}
		finally
		{
			if ( reader != null )
			{
				try { reader.close(); } catch ( XMLStreamException e ) { /* ignore */ }
			}
			Util.closeQuietly(in);
		}
		
		// False when the first element has another name or the file has no element at all.
		return isValid;

	}

	
	// Search for next start tag. Stop when no more events are available.
	private static String getNextElement( XMLStreamReader reader ) throws XMLStreamException
	{
		if ( reader != null ) 
		{
			String element;
			do
			{
				// Returns null at end of input, so a file with no element is reported invalid
				// rather than raising an error.
				if ( ! reader.hasNext() )
					return null; // No start element found
				int eventType = reader.next();
				// Skips the prolog, comments and processing instructions until the first start
				// tag.
				if ( eventType == XMLStreamConstants.START_ELEMENT )
				{
					element = reader.getLocalName();
					return element;
				}
			} while ( true );
	
		}
		return null;
	}

} // end class DeployDataSet
