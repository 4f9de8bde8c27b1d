/*
 * Writes and reads a flat XML list of exported objects, recording name, class, id and object store
 * id for each one. Instances come only from the two static factories, which open the file either
 * for writing through a UTF-8 writer or for reading through a StAX reader with DTDs and external
 * entities disabled. A writer must call writeObjectListHeader, then writeItem once per object,
 * then writeObjectListFooter, which also closes the file. A reader calls readNextItem until it
 * returns null and then calls close. The mode field guards the calls, and a call in the wrong mode
 * throws AssertionError.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class ExportObjectList
{
	private static final String DEFAULT_FILENAME = "ObjectList.xml"; //$NON-NLS-1$
	
	/**
	 * UNINITIALIZED is the state before opening and after closing, so any read or write attempted
	 * in that state trips the mode checks.
	 */
	private enum Mode
	{
		UNINITIALIZED,
		READ,
		WRITE
	}

	public class Item
	{
		public String objectName = ""; //$NON-NLS-1$
		public String className = ""; //$NON-NLS-1$
		public String objectId = ""; //$NON-NLS-1$
		public String objectStoreId = ""; //$NON-NLS-1$

		public Item()
		{
		}

		public Item(String objectName, String className, String objectId, String objectStoreId)
		{
			this.objectName = objectName;
			this.className = className;
			this.objectId = objectId;
			this.objectStoreId = objectStoreId;
		}
	}
	
	private Mode mode = Mode.UNINITIALIZED;
	private String filename = null;
	/**
	 * Written as the root element's version attribute; readNextItem does not check it.
	 */
	private String version = "1"; //$NON-NLS-1$
	private OutputStreamWriter writer = null;
	private XMLStreamReader reader = null;
	private InputStream inputStream = null;
	
	public static String getDefaultFilename()
	{
		return DEFAULT_FILENAME;
	}

	/**
	 * The constructor is private so that every instance is opened in a mode through one of the
	 * factories.
	 */
	private ExportObjectList(String listFilename)
	{
		filename = listFilename;
	}

	public static ExportObjectList getObjectListToWrite(String listFilename) throws AbortOperationException
	{
		ExportObjectList list = new ExportObjectList(listFilename);
		list.initToWrite();
		return list;
	}
	
	public static ExportObjectList getObjectListToRead(String listFilename) throws AbortOperationException
	{
		ExportObjectList list = new ExportObjectList(listFilename);
		list.initToRead();
		return list;
	}
	
	private void initToWrite() throws AbortOperationException
	{
		try
		{
			// FileOutputStream creates the file, or truncates it if it already exists.
			OutputStream outputStream = new FileOutputStream(filename);
			writer = new OutputStreamWriter(outputStream, "UTF-8"); //$NON-NLS-1$
			mode= Mode.WRITE;
		}
		catch (Exception e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
	}
	
	private void initToRead() throws AbortOperationException
	{
		try
		{
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			inputStream = new FileInputStream(filename);
			reader = factory.createXMLStreamReader(inputStream);
			// The mode is set only after both the stream and the reader have been created, so a
			// failed open never reports READ.
			mode= Mode.READ;
		}
		catch (Exception e)
		{
			// The stream opened just before a failure is closed here, because the instance is
			// never returned and close() could not reach it.
			closeInputStream();
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
	}

	public void writeObjectListHeader() throws AbortOperationException
	{
		// AssertionError is unchecked, so a caller sees an Error here rather than an
		// AbortOperationException.
		if (mode != Mode.WRITE)
			throw new AssertionError();
		
		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		// The header is written as raw text, and its encoding declaration matches the writer's
		// UTF-8.
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine); //$NON-NLS-1$
		sb.append("<ExportObjectList version=\"" + version + "\">" + newLine); //$NON-NLS-1$ //$NON-NLS-2$

		try 
		{
			 writer.write(sb.toString());
		}
		catch (IOException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}	
	}
	
	public void writeItem(IndependentObject io) throws AbortOperationException
	{
		if (mode != Mode.WRITE)
			throw new AssertionError();

		ExportObjectList.Item item = new ExportObjectList.Item();

		ObjectReference ref = io.getObjectReference();
		item.objectId = ref.getObjectIdentity();
		item.objectStoreId = ref.getObjectStoreIdentity();
		item.className = ref.getClassIdentity();

		// Write the name only if it is different from the id
		String name = ""; //$NON-NLS-1$
		Properties properties = io.getProperties();
		// The first property present wins, in the order Name, then Title, then DisplayName. If
		// none is present, the name stays "".
		if (properties.isPropertyPresent("Name")) //$NON-NLS-1$
			name = properties.getStringValue("Name"); //$NON-NLS-1$
		else if (properties.isPropertyPresent("Title")) //$NON-NLS-1$
			name = properties.getStringValue("Title"); //$NON-NLS-1$
		else if (properties.isPropertyPresent("DisplayName")) //$NON-NLS-1$
			name = properties.getStringValue("DisplayName"); //$NON-NLS-1$

		// For example, with id "X" and Name "X", objectName stays "", so an empty Name element is
		// written.
		if (item.objectId.compareTo(name) != 0)
			item.objectName = name;

		writeItem(item);
	}

	/**
	 * Each field is passed through XPathUtil.addCleanXMLText and wrapped in its own tab-indented
	 * child element of a single Object element.
	 */
	public void writeItem(Item item) throws AbortOperationException
	{
		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		sb.append("\t<Object>" + newLine); //$NON-NLS-1$
		sb.append("\t\t<Name>" +  //$NON-NLS-1$
							 XPathUtil.addCleanXMLText(item.objectName) + 
							 "</Name>" +  //$NON-NLS-1$
							 newLine);
		sb.append("\t\t<ClassName>" +  //$NON-NLS-1$
							 XPathUtil.addCleanXMLText(item.className) + 
							 "</ClassName>" +  //$NON-NLS-1$
							 newLine);
		sb.append("\t\t<Id>" +  //$NON-NLS-1$
							 XPathUtil.addCleanXMLText(item.objectId) + 
							 "</Id>" +  //$NON-NLS-1$
							 newLine);
		sb.append("\t\t<ObjectStoreId>" +  //$NON-NLS-1$
							 XPathUtil.addCleanXMLText(item.objectStoreId) + 
							 "</ObjectStoreId>" +  //$NON-NLS-1$
							 newLine);
		sb.append("\t</Object>" +  //$NON-NLS-1$
		 		     newLine);

		try 
		{
			 writer.write(sb.toString());
		}
		catch (IOException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}	
	}

	public void writeObjectListFooter() throws AbortOperationException
	{
		if (mode != Mode.WRITE)
			throw new AssertionError();

		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();
		sb.append("</ExportObjectList>" + newLine); //$NON-NLS-1$

		try 
		{
			 writer.write(sb.toString());
		}
		catch (IOException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
		finally
		{
			// The finally block closes the writer even when the footer write failed. If close also
			// throws, that exception is the one the caller receives.
			if (writer != null)
			{
				try
				{
					writer.close();
					writer = null;
					// Resetting the mode makes any later write throw AssertionError.
					mode = Mode.UNINITIALIZED;
				}
				catch (IOException e)
				{
					String msg = e.getMessage();
					throw new AbortOperationException(msg, e);
				}
			}			
		}
	}

	public void close() throws AbortOperationException
	{
		// Once the footer has closed the writer, writer is null and this branch does nothing.
		if (writer != null)
		{
			try
			{
				writer.close();
				writer = null;
				mode = Mode.UNINITIALIZED;
			}
			catch (IOException e)
			{
				String msg = e.getMessage();
				throw new AbortOperationException(msg, e);
			}
		}			
		if (reader != null)
		{
			try
			{
				reader.close();
				reader = null;
				mode = Mode.UNINITIALIZED;
			}
			catch (XMLStreamException e)
			{
				String msg = e.getMessage();
				throw new AbortOperationException(msg, e);
			}
			finally
			{
				// XMLStreamReader.close does not close the underlying input stream, so the stream
				// is closed separately, and the finally block does this even when the reader close
				// fails.
				closeInputStream();
			}
		}			
	}
	
	private void closeInputStream()
	{
		Util.closeQuietly(inputStream);
		// Nulling the field means a second close does not touch the stream again.
		inputStream = null;
	}

	/**
	 * Read the next item from the xml object list
	 * @return item, or null if no more items
	 * @throws AbortOperationException
	 */
	public Item readNextItem() throws AbortOperationException
	{
		if (mode != Mode.READ)
			throw new AssertionError();

		Item item = null;
		
		int event;
		try
		{
			boolean isEndOfItem = false;
			// The outer loop skips events until an Object start element appears. If the document
			// ends first, item stays null and null is returned.
			while (reader.hasNext() && !isEndOfItem)
			{
				event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT)
				{
					if (reader.getLocalName().equals("Object")) //$NON-NLS-1$
					{
						item = new Item();
						// The inner loop fills the fields from child elements and ignores children
						// with other names. A field with no element keeps its "" default.
						while (reader.hasNext() && !isEndOfItem)
						{
							event = reader.next();
							if (event == XMLStreamConstants.START_ELEMENT)
							{
								if (reader.getLocalName().equals("Name")) //$NON-NLS-1$
								{
									// getElementText reads up to the child's end tag, so the next
									// END_ELEMENT the loop meets belongs to the enclosing Object
									// or to an ignored child.
									item.objectName = reader.getElementText();
								}
								else if (reader.getLocalName().equals("ClassName")) //$NON-NLS-1$
								{
									item.className = reader.getElementText();
								}
								else if (reader.getLocalName().equals("Id")) //$NON-NLS-1$
								{
									item.objectId = reader.getElementText();
								}
								else if (reader.getLocalName().equals("ObjectStoreId")) //$NON-NLS-1$
								{
									item.objectStoreId = reader.getElementText();
								}
							}
							else if (event == XMLStreamConstants.END_ELEMENT)
							{
								if (reader.getLocalName().equals("Object")) //$NON-NLS-1$
								{
									// This flag ends both loops, so each call returns exactly one
									// Object and leaves the reader just past its end tag, ready
									// for the next call.
									isEndOfItem = true;
								}
							}
						}
					}
				}
			}
		}
		catch (XMLStreamException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
		
		return item;
	}

}
