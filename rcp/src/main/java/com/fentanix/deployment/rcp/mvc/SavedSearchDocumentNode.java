/*
 * Leaf node for a saved-search document, kept together with the containment name under which it
 * was found. The query text and result limit are read lazily. The first call to get_SQLQuery or
 * get_MaxResults fetches the document's first content element, reads it as UTF-8 text and pulls
 * out the bodies of the QueryText and MaxNodes elements by plain string search. The results are
 * cached for later calls. The icon marks reserved documents.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.deployment.rcp.Plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class SavedSearchDocumentNode extends GCDNode
{
	public Document getCurrentObject() {return (Document) current; }

	private	String	savedSearchContent	= null;
	private String  sqlSearch			= null;
	/**
	 * Default limit, used when the content has no MaxNodes element. It is replaced only when that
	 * element is found and parses as an integer.
	 */
	private int		maxResults			= 500;
	/**
	 * Set as the last step of loadSearchSettings. Once it is true, the getters return cached
	 * values without refetching, even when the query text came back null.
	 */
	private boolean searchLoaded		= false;
	
	public String get_SQLQuery() 
	{ 
		if (!searchLoaded)	loadSearchSettings();       
		return sqlSearch; 
	}
	
	public int get_MaxResults() 
	{ 
		if (!searchLoaded)	loadSearchSettings();       
		return maxResults; 
	}
	
	public SavedSearchDocumentNode(GCDNode parent, Document	doc, String containmentName)
	{			
		super(parent, ViewFilter.EXPLORER, "Document");

		current					= doc;
		name					= getNameProperty();
		this.containmentName	= containmentName;
		hasChildren				= false;
	}
	
	private void loadSearchSettings()
	{
		savedSearchContent	= getSavedSearchContent();
		sqlSearch			= getSQL(savedSearchContent);
		String maxNodes		= getMaxResults(savedSearchContent);
		// Integer.parseInt throws NumberFormatException for text such as "5 00". searchLoaded then
		// stays false, so the next getter call fetches and parses the content again.
		if (maxNodes != null) 
			maxResults = Integer.parseInt(maxNodes);
		searchLoaded = true;
	}
	
	private String getSQL(String content) 
	{
		return getElementContent("QueryText", content);
	}
	
	private String getMaxResults(String content) 
	{
		return getElementContent("MaxNodes", content);
	}

	/**
	 * Finds the first start tag and the first stop tag as literal text, so tags that carry
	 * attributes do not match. Null is returned when either tag is missing or the stop tag does
	 * not come after the start tag. For "<Q><QueryText>SELECT 1</QueryText></Q>", the start tag is
	 * at index 3 and the body begins at 3+11=14. The stop tag is at 22, so substring(14, 22) gives
	 * "SELECT 1".
	 */
	private String getElementContent(String elementName, String content) 
	{	
		String startElem = "<" + elementName + ">";
		String stopElem = "</" + elementName + ">";
		String text = null;
		if (content == null)
			return text;
		int posTextStart = content.indexOf(startElem);
		int posTextStop = content.indexOf(stopElem);
		if (posTextStart > 0 &&  posTextStop > posTextStart)
			text = content.substring(posTextStart+startElem.length(), posTextStop);
		return text;
	}
	
	private String getSavedSearchContent()
	{
		String savedSearchContent = null;
		String[] arg = {"ContentElements"};
		// Loads the ContentElements property onto the document before get_ContentElements reads
		// it.
		current.fetchProperties(arg);
		
		ContentElementList contentList = getCurrentObject().get_ContentElements();
		Iterator<ContentTransfer> it = contentList.iterator();
		// Only the first content element is read. A document without content elements returns
		// null, which leaves the query text null and the limit at its default.
		if (it.hasNext())
		{   			
			ContentTransfer obj = it.next();
			InputStream stream = obj.accessContentStream();
			BufferedReader bufReader = null;
			StringBuilder stringBuilder = new StringBuilder();

			try
			{
				bufReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
				String line = null;
				// readLine drops line terminators, so lines are joined with a line break to keep
				// words on adjacent lines apart.
				while ((line = bufReader.readLine()) != null)
				{
					// readLine drops line terminators, so a line break is inserted before every
					// line except the first.
					if (stringBuilder.length() > 0)
						stringBuilder.append('\n');
					stringBuilder.append(line);
				}
				savedSearchContent = stringBuilder.toString();
			}
			catch (UnsupportedEncodingException e) 
			{				
				// On a decoding or read error only a warning is logged. The method then returns
				// null, so the query text is null and the default limit stays.
				logger.warn(e.getMessage());
			}
			catch (IOException e) 
			{
				logger.warn(e.getMessage());
			}
			finally
			{
				try
				{
					// Closing the reader also closes the stream it wraps. The stream is closed
					// directly only when the reader was never created.
					if (bufReader != null)
						bufReader.close();
					else if (stream != null)
						stream.close();
				}
				catch (IOException e)
				{
					logger.warn(e.getMessage());
				}
			}
		}
		
		return savedSearchContent;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) 
	{		
		ImageDescriptor imgDesc = null;		
		// A null IsReserved value is treated as not reserved, which gives the plain document icon.
		Boolean isReserved = getBooleanProperty("IsReserved"); 
		if (isReserved != null && isReserved)
			imgDesc = Plugin.getImageDescriptor("res/icons/DocumentReserved.ico");
		else
			imgDesc = Plugin.getImageDescriptor("res/icons/Document.ico");	
		return imgDesc;		
	}
	
	
	public String getMIMEType() 
	{
		return getStringProperty("MimeType");
	}	
}
