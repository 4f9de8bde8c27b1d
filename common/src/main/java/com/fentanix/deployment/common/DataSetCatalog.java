/*
 * Holds the contents of an export catalog file: a list of dataset file names plus single-valued
 * strings for environments, operation, manifest and log files, object store names and export
 * times. Instances come only from readFromFile, which parses an existing catalog with a StAX
 * reader, or createNew, which just records a file name. Callers then use the getters and setters
 * and finish with writeToFile, which rebuilds the whole XML text in a fixed element order and
 * hands it to XPathUtil to write. Reading matches elements by local name only, so where an element
 * sits in the tree does not matter.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

/**
 * Class for handling a Catalog of Datasets.
 */
public class DataSetCatalog
{
	// Default catalog file name.
	private static final String DEFAULT_FILENAME = "Catalog.xml";  //$NON-NLS-1$

	// Private data
	private ArrayList<String> dataSetFiles = new ArrayList<String>();
	/**
	 * Null until readFromFile or createNew sets it; writeToFile uses it whenever its argument is
	 * null.
	 */
	private String catalogFilename = null;
	/**
	 * Written as the root's version attribute; reading never changes it, so every written catalog
	 * carries this value.
	 */
	private String version = "1"; //$NON-NLS-1$
	private String deploymentTreeLocation = ""; //$NON-NLS-1$
	private String sourceEnvironment = ""; //$NON-NLS-1$
	private String convertOperationFile = ""; //$NON-NLS-1$
	private String exportOperationFile = ""; //$NON-NLS-1$
	private String exportManifestFile = ""; //$NON-NLS-1$
	private String exportLogFile = ""; //$NON-NLS-1$
	private String sourcePrimaryObjectStoreName = ""; //$NON-NLS-1$
	private String exportStartTime = ""; //$NON-NLS-1$
	private String objectListFile = ""; //$NON-NLS-1$
	/**
	 * Kept as text: the setter converts an int, while reading stores the element text exactly as
	 * found, without parsing.
	 */
	private String numberOfObjectsExported = ""; //$NON-NLS-1$
	private String exportEndTime = ""; //$NON-NLS-1$
	private String destinationEnvironment = ""; //$NON-NLS-1$
	private String destinationPrimaryObjectStoreName = ""; //$NON-NLS-1$

	/**
	 * Default DataSetCatalog file name
	 */
	public static String getDefaultFilename()
	{
		return DEFAULT_FILENAME;
	}

	public void addDataSetFile(String newFile)
	{
		// Duplicates are kept and insertion order is preserved; writeToFile emits one DatasetFile
		// element per entry in this order.
		dataSetFiles.add(newFile);
	}

	public String getDataSetFile(int index)
	{
		// Valid indexes run from 0 to getDatasetFileListSize() - 1; anything else makes
		// ArrayList.get throw IndexOutOfBoundsException.
		return dataSetFiles.get(index);
	}

	public int getDatasetFileListSize()
	{
		return dataSetFiles.size();
	}

	public void setDeploymentTreeLocation(String deploymentTreeLocation)
	{ 
		this.deploymentTreeLocation = deploymentTreeLocation;
	}

	public String getDeploymentTreeLocation()
	{ 
		return deploymentTreeLocation;
	}

	public void setSourceEnvironment(String sourceEnvironment)
	{ 
		this.sourceEnvironment = sourceEnvironment;
	}

	public String getSourceEnvironment()
	{ 
		return sourceEnvironment;
	}

	public void setConvertOperationFile(String convertOperationFile)
	{ 
		this.convertOperationFile = convertOperationFile;
	}

	public String getConvertOperationFile()
	{ 
		return convertOperationFile;
	}

	public void setExportOperationFile(String exportOperationFile)
	{ 
		this.exportOperationFile = exportOperationFile;
	}

	public String getExportOperationFile()
	{ 
		return exportOperationFile;
	}

	public void setExportManifestFile(String exportManifestFile)
	{ 
		this.exportManifestFile = exportManifestFile;
	}

	public String getExportManifestFile()
	{ 
		return exportManifestFile;
	}

	public void setExportLogFile(String exportLogFile)
	{ 
		this.exportLogFile = exportLogFile;
	}

	public String getExportLogFile()
	{ 
		return exportLogFile;
	}

	public void setObjectListFile(String objectListFile)
	{ 
		this.objectListFile = objectListFile;
	}

	public String getObjectListFile()
	{ 
		return objectListFile;
	}

	public void setSourcePrimaryObjectStoreName(String sourcePrimaryObjectStoreName)
	{ 
		this.sourcePrimaryObjectStoreName = sourcePrimaryObjectStoreName;
	}

	public String getSourcePrimaryObjectStoreName()
	{ 
		return sourcePrimaryObjectStoreName;
	}

	public void setExportStartTime(String exportStartTime)
	{ 
		this.exportStartTime = exportStartTime;
	}

	public String getExportStartTime()
	{ 
		return exportStartTime;
	}

	public void setNumberOfObjectsExported(int numberOfObjectsExported)
	{ 
		// For example, 42 is stored as "42" and written unchanged into NumberOfObjectsExported.
		this.numberOfObjectsExported = Integer.toString(numberOfObjectsExported);
	}

	public String getNumberOfObjectsExported()
	{ 
		return numberOfObjectsExported;
	}

	public void setExportEndTime(String exportEndTime)
	{ 
		this.exportEndTime = exportEndTime;
	}

	public String getExportEndTime()
	{ 
		return exportEndTime;
	}

	public void setDestinationEnvironment(String destinationEnvironment)
	{ 
		this.destinationEnvironment = destinationEnvironment;
	}

	public String getDestinationEnvironment()
	{ 
		return destinationEnvironment;
	}

	public void setDestinationPrimaryObjectStoreName(String destinationPrimaryObjectStoreName)
	{ 
		this.destinationPrimaryObjectStoreName = destinationPrimaryObjectStoreName;
	}

	public String getDestinationPrimaryObjectStoreName()
	{ 
		return destinationPrimaryObjectStoreName;
	}

	// Private Default Constructor for Catalog Operation
	private DataSetCatalog()
	{
	}

	// Reading a DataSetCatalog from a file
	public static DataSetCatalog readFromFile(String catalogFilename) throws AbortOperationException
	{
		// If parsing fails, the AbortOperationException propagates and no partly filled catalog is
		// returned.
		DataSetCatalog catalog = new DataSetCatalog();
		catalog.readFieldsFromFile(catalogFilename);
		return catalog;
	}

	// Creating a Dataset Catalog with a certain name.
	public static DataSetCatalog createNew(String catalogFilename)
	{
		DataSetCatalog catalog = new DataSetCatalog();
		// Nothing is read or created on disk here; every field keeps its default until set, and
		// the file only appears when writeToFile runs.
		catalog.catalogFilename = catalogFilename;
		return catalog;
	}

	// Read fields from the Catalog File
	private void readFieldsFromFile(String catalogFileName) throws AbortOperationException
	{
		// Set the name of the Catalog File
		catalogFilename = catalogFileName;
		// Initializing the reader.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// These two properties make the factory reject DTDs and leave external entities unresolved
		// in catalog files.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false); // This disables DTDs entirely for that factory.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false); // disable external entities for that factory.
		XMLStreamReader reader = null;
		InputStream inStream = null;
		AbortOperationException ae = null;
		try
		{
			// A missing file becomes an AbortOperationException whose localized message includes
			// the catalog file name.
			inStream = new FileInputStream(catalogFilename);
		}
		catch (FileNotFoundException e)
		{
			String msg = NLS.bind(Messages.DataSetCatalog_13, catalogFilename);
			throw new AbortOperationException(msg, e);
		}

		try
		{
			// If creation fails, reader stays null, so the finally block below closes the stream;
			// once a reader exists, the stream is closed only in the final finally block.
			reader = factory.createXMLStreamReader(inStream);
		}
		catch (XMLStreamException e)
		{
			String msg = e.getMessage();
			ae = new AbortOperationException(msg, e);
			throw ae;
		}
		finally
		{
			// Only close here if no reader was created; otherwise the stream is closed after reading.
			if (inStream != null && reader == null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException e)
				{
					// Attaches the creation failure as the cause of the close failure, so both
					// appear in the thrown exception.
					if (ae != null)
					{
						e.initCause(ae);
					}
					String msg = e.getMessage();
					throw new AbortOperationException(msg, e);
				}
			}
		}
		try
		{	
			// The loop ends only after an END_ELEMENT whose local name is the root name has been
			// seen.
			String rootNode = "FileNetExportCatalog"; //$NON-NLS-1$
			String currentNode = ""; //$NON-NLS-1$
			// Go through each of the nodes and set the field values of this Class.
			while (!currentNode.equals(rootNode))
			{
				int event = reader.next();
				switch (event)
				{
				case XMLStreamConstants.START_ELEMENT:
					// getText consumes each leaf element through its END_ELEMENT, so the
					// END_ELEMENT case below only sees container ends such as DatasetFiles and the
					// root. Unrecognised elements are skipped and their text is ignored.
					String node = reader.getLocalName();
					if ("DeploymentTreeLocation".equals(node)) //$NON-NLS-1$
					{
						deploymentTreeLocation = getText(reader);
					}
					else if ("SourceEnvironment".equals(node)) //$NON-NLS-1$
					{
						sourceEnvironment = getText(reader);
					}
					else if ("ConvertOperationFile".equals(node)) //$NON-NLS-1$
					{
						convertOperationFile = getText(reader);
					}
					else if ("ExportOperationFile".equals(node)) //$NON-NLS-1$
					{
						exportOperationFile = getText(reader);
					}
					else if ("ExportManifestFile".equals(node)) //$NON-NLS-1$
					{
						exportManifestFile = getText(reader);
					}
					else if ("ExportLogFile".equals(node)) //$NON-NLS-1$
					{
						exportLogFile = getText(reader);
					}
					else if ("SourcePrimaryObjectStoreName".equals(node)) //$NON-NLS-1$
					{
						sourcePrimaryObjectStoreName = getText(reader);
					}
					else if ("ExportStartTime".equals(node)) //$NON-NLS-1$
					{
						exportStartTime = getText(reader);
					}
					else if ("DatasetFile".equals(node)) //$NON-NLS-1$
					{
						// Multiple entry field use of ArrayList
						dataSetFiles.add(getText(reader));
					}
					else if ("ObjectListFile".equals(node)) //$NON-NLS-1$
					{
						objectListFile = getText(reader);
					}
					else if ("NumberOfObjectsExported".equals(node)) //$NON-NLS-1$
					{
						// The raw text is stored without parsing, so a non-numeric value is kept
						// as is.
						numberOfObjectsExported = getText(reader);
					}
					else if ("ExportEndTime".equals(node)) //$NON-NLS-1$
					{
						exportEndTime = getText(reader);
					}
					else if ("DestinationEnvironment".equals(node)) //$NON-NLS-1$
					{
						destinationEnvironment = getText(reader);
					}
					else if ("DestinationPrimaryObjectStoreName".equals(node)) //$NON-NLS-1$
					{
						destinationPrimaryObjectStoreName = getText(reader);
					}
					break;
				case XMLStreamConstants.END_ELEMENT:
					// currentNode changes only on end elements, which is why a start tag named
					// like the root does not stop the loop.
					currentNode = reader.getLocalName();
					break;
				default:
					break;
				}
			}
		}
		catch (XMLStreamException e)
		{
			// Stream errors inside the loop are wrapped, and ae is set so that a later close
			// failure can chain to it.
			String msg = e.getMessage();
			ae = new AbortOperationException(msg, e);
			throw ae;
		}
		finally
		{
			// The reader is closed first; the nested finally still closes the stream even if
			// reader.close throws.
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (XMLStreamException e2)
				{
					if (ae != null)
					{
						e2.initCause(ae);
					}
					String msg = e2.getMessage();
					throw new AbortOperationException(msg, e2);
				}
				finally
				{
					try
					{
						// A close failure is swallowed here, because the fields have already been
						// read at this point.
						inStream.close();
					}
					catch (IOException e3)
					{
						// The catalog has already been read; a failed close is not fatal.
					}
				}
			}
		}
	}

	// Collects the text between a start and end element using the getText method.
	public static String getText(XMLStreamReader xmlReader) throws XMLStreamException
	{
		// Must be called right after a START_ELEMENT. For example, <A> x </A> gives " x " and then
		// "x" after trimming, and an empty <A/> gives "". Text split over several CHARACTERS
		// events is joined before the trim.
		String text = "";
		int parseEvent = xmlReader.next(); // either CHARACTERS or END_ELEMENT
		while (parseEvent == XMLStreamConstants.CHARACTERS)
		{
			text += xmlReader.getText(); // concatenate characters if need
			parseEvent = xmlReader.next();
		}

		// Any other event after the text, such as a child element, makes the method throw, and the
		// caller wraps that in an AbortOperationException.
		if (parseEvent != XMLStreamConstants.END_ELEMENT)
		{
			throw new XMLStreamException("Error parsing name."); //$NON-NLS-1$
		}
		text = text.trim();
		return text;
	}

	// --------------------------------------------------------------------------
	// * Write our fields back to the catalog file *
	// --------------------------------------------------------------------------
	public void writeToFile(String newFilename) throws AbortOperationException
	{
		// Override our filename if the user supplied one.
		if (newFilename != null)
		{
			// A null argument keeps the current catalogFilename, so a catalog from readFromFile
			// can be written back to its own file.
			catalogFilename = newFilename;
		}
		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		// The element order here is fixed and independent of the order in the file that was read,
		// because readFieldsFromFile matches elements by name.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine); //$NON-NLS-1$
		sb.append("<FileNetExportCatalog version=\"" + version + "\">" + newLine); //$NON-NLS-1$//$NON-NLS-2$
		// Each text value passes through XPathUtil.addCleanXMLText before being placed between its
		// tags.
		sb.append("\t<DeploymentTreeLocation>" + XPathUtil.addCleanXMLText(getDeploymentTreeLocation()) + "</DeploymentTreeLocation>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<SourceEnvironment>" + XPathUtil.addCleanXMLText(sourceEnvironment) + "</SourceEnvironment>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<ExportOperationFile>" + XPathUtil.addCleanXMLText(getExportOperationFile()) + "</ExportOperationFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<ExportManifestFile>" + XPathUtil.addCleanXMLText(getExportManifestFile()) + "</ExportManifestFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<ExportLogFile>" + XPathUtil.addCleanXMLText(exportLogFile) + "</ExportLogFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<ConvertOperationFile>" + XPathUtil.addCleanXMLText(getConvertOperationFile()) + "</ConvertOperationFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<SourcePrimaryObjectStoreName>" + XPathUtil.addCleanXMLText(sourcePrimaryObjectStoreName) + "</SourcePrimaryObjectStoreName>" //$NON-NLS-1$ //$NON-NLS-2$
				+ newLine);
		sb.append("\t<ExportStartTime>" + XPathUtil.addCleanXMLText(exportStartTime) + "</ExportStartTime>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		// Multiple entry field use of ArrayList
		sb.append("\t<DatasetFiles>"+newLine); //$NON-NLS-1$
		for (int i = 0; i < dataSetFiles.size(); i++)
		{
			sb.append("\t\t<DatasetFile>" + XPathUtil.addCleanXMLText(dataSetFiles.get(i)) + "</DatasetFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		} // for
		sb.append("\t</DatasetFiles>"+newLine); //$NON-NLS-1$
		sb.append("\t<ObjectListFile>" + XPathUtil.addCleanXMLText(objectListFile) + "</ObjectListFile>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		// Unlike the other fields, this value is appended without addCleanXMLText. It holds digits
		// when set through setNumberOfObjectsExported, but may hold any text read from a file.
		sb.append("\t<NumberOfObjectsExported>" + numberOfObjectsExported + "</NumberOfObjectsExported>" + newLine); //$NON-NLS-1$//$NON-NLS-2$
		sb.append("\t<ExportEndTime>" + XPathUtil.addCleanXMLText(exportEndTime) + "</ExportEndTime>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\t<DestinationEnvironment>" + XPathUtil.addCleanXMLText(destinationEnvironment) + "</DestinationEnvironment>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t<DestinationPrimaryObjectStoreName>" + XPathUtil.addCleanXMLText(destinationPrimaryObjectStoreName) //$NON-NLS-1$
				+ "</DestinationPrimaryObjectStoreName>" + newLine); //$NON-NLS-1$
		sb.append("</FileNetExportCatalog>" + newLine); //$NON-NLS-1$
		// The finished string is parsed into a DOM Document and then written to catalogFilename,
		// so any text that makes the XML malformed fails here rather than at append time.
		String catalogXmlContent = new String(sb);

		// Convert the string buffer to a Document format
		Document catalogDoc = XPathUtil.createXMLDocumentFromString(catalogXmlContent);

		// Write catalog file to disk.
		XPathUtil.writeXMLDocumentToFile(catalogDoc, catalogFilename, false);
	}
}
