package com.fentanix.deployment.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Runs one of the project's SAX handlers over an XML file.
 */
public class SimpleXMLParser
{
	/**
	 * Parses the file with the handler, which receives the content, DTD and error events, and the
	 * lexical events (CDATA, comments) when it is a LexicalHandler. Elements are reported by
	 * qName, without namespace processing. External entities and DTDs are not loaded. A missing
	 * file throws FileNotFoundException; a parser that cannot be set up is reported as a
	 * SAXException.
	 */
	public static void createReaderAndParseXML(DefaultHandler handler, String fileName)
			throws SAXException, FileNotFoundException, IOException
	{
		SAXParser saxParser;
		try
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			saxParser = saxParserFactory.newSAXParser();
		}
		catch (ParserConfigurationException e)
		{
			throw new SAXException(e);
		}

		if (handler instanceof LexicalHandler)
		{
			saxParser.setProperty("http://xml.org/sax/properties/lexical-handler", handler); //$NON-NLS-1$
		}

		InputStream in = new FileInputStream(fileName);
		try
		{
			InputSource source = new InputSource(in);
			source.setSystemId(new File(fileName).toURI().toString());
			saxParser.parse(source, handler);
		}
		finally
		{
			in.close();
		}
	}
}
