/*
 * Checks XML against an XSD using a validating, namespace-aware SAX parser, and throws
 * AbortOperationException on any failure. The three-string overload looks up the schema URL from a
 * package and a path, then hands off to the file-and-URL overload. The other overloads each build
 * their own parser, for XML held in a string, an XML file with a schema URL, and an XML file with
 * a schema file path. Every path wraps parser setup, I/O and SAX errors in AbortOperationException
 * with the cause attached. A completed parse passes only when the SchemaErrorHandler reports it
 * valid.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Validates XML files against an XSD. <br>
 */
public class SchemaValidator {

	/**
	 * Validate an XML file against a given XSD.
	 * 
	 * @param xmlFile
	 * @param schemaPackage
	 * @param schemaPath
	 * @throws AbortOperationException
	 */
	public static void performSchemaValidation(String xmlFile, String schemaPackage, String schemaPath)
			throws AbortOperationException {
		// A null URL means the schema could not be located, and the message then names both the
		// package and the path.
		URL urlXSDFile = XPathUtil.getPluginFileURL(schemaPackage, schemaPath);
		if (urlXSDFile != null) {
			performSchemaValidation(xmlFile, urlXSDFile);
			return;
		}
		String msg = NLS.bind(Messages.SchemaValidator_1, schemaPackage, schemaPath);
		throw new AbortOperationException(msg);
	}

	/**
	 * Validate an XML string against the specified XSD file
	 * 
	 * @param xml
	 * @param urlXSDFile
	 * @throws AbortOperationException
	 */
	public static void performSchemaValidationOfXMLString(String xml, URL urlXSDFile) throws AbortOperationException {
		final SAXParser saxParser;
		// The message is built up front, so each catch below only appends a newline and the
		// exception's localized text; the whole XML string is bound into it.
		String errorMsg = NLS.bind(Messages.SchemaValidator_10, xml);

		try {
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			// Turning off external general entities and rejecting any DOCTYPE stops the parser
			// from loading outside content. A document that contains a DOCTYPE therefore ends in a
			// SAXException and so an abort.
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			// The Xerces schema feature together with setValidating(true) makes the parser
			// validate against an XSD. A parser that does not recognise one of these features
			// throws SAXNotRecognizedException, which is caught below.
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true); //$NON-NLS-1$
			saxParserFactory.setValidating(true);
			saxParserFactory.setNamespaceAware(true);
			saxParser = saxParserFactory.newSAXParser();

			String uri;
			try {
				// The parser property takes a URI string, so the URL is converted first. A URL
				// that is not a valid URI aborts with its own message naming the URL, not the
				// generic one.
				uri = urlXSDFile.toURI().toString();
			} catch (URISyntaxException urise) {
				String message = NLS.bind(Messages.SchemaValidator_4, urlXSDFile.toString());
				throw new AbortOperationException(message, urise);
			}
			// The schema is applied as the no-namespace schema location, so it governs documents
			// whose elements carry no namespace.
			saxParser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", uri); //$NON-NLS-1$
			SchemaErrorHandler errorHandler = new SchemaErrorHandler();
			InputSource in = new InputSource(new StringReader(xml));
			// A parse that finishes without throwing can still be invalid; the handler's isValid
			// result decides.
			saxParser.parse(in, errorHandler);
			if (!errorHandler.isValid()) {
				String msg = NLS.bind(Messages.SchemaValidator_6, xml);
				throw new AbortOperationException(msg);
			}
		} catch (SAXNotRecognizedException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXNotSupportedException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (ParserConfigurationException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (IOException ioe) {
			errorMsg += "\n" + ioe.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, ioe);
		}
	}

	/**
	 * Validate an XML file against the specified XSD file
	 * 
	 * @param xmlFile
	 * @param urlXSDFile
	 * @throws AbortOperationException
	 */
	public static void performSchemaValidation(String xmlFile, URL urlXSDFile) throws AbortOperationException {
		final SAXParser saxParser;
		String errorMsg = NLS.bind(Messages.SchemaValidator_0, xmlFile);

		try {
			// The file check runs first, before any parser is created.
			Util.checkFileExists(xmlFile, "", Messages.SchemaValidator_2);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true); //$NON-NLS-1$
			saxParserFactory.setValidating(true);
			saxParserFactory.setNamespaceAware(true);
			saxParser = saxParserFactory.newSAXParser();

			String uri;
			try {
				uri = urlXSDFile.toURI().toString();
			} catch (URISyntaxException urise) {
				String message = NLS.bind(Messages.SchemaValidator_4, urlXSDFile.toString());
				throw new AbortOperationException(message, urise);
			}
			saxParser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", uri); //$NON-NLS-1$
			SchemaErrorHandler errorHandler = new SchemaErrorHandler();
			// The reader is closed in the finally block even when parse throws, and the validity
			// check runs only after it is closed.
			final Reader reader = Util.getReaderSkippingUTF8BOMChars(new File(xmlFile), "UTF-8");
			try {
				saxParser.parse(new InputSource(reader), errorHandler);
			} finally {
				reader.close();
			}
			if (!errorHandler.isValid()) {
				String msg = NLS.bind(Messages.SchemaValidator_6, xmlFile);
				throw new AbortOperationException(msg);
			}
		} catch (SAXNotRecognizedException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXNotSupportedException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (ParserConfigurationException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXException e) {
			errorMsg += "\n" + e.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, e);
		} catch (IOException ioe) {
			errorMsg += "\n" + ioe.getLocalizedMessage(); //$NON-NLS-1$
			throw new AbortOperationException(errorMsg, ioe);
		}
	}

	public static void performSchemaValidation(String xmlFile, String xsdFile) throws AbortOperationException {
		final SAXParser saxParser;
		String errorMsg = NLS.bind(Messages.SchemaValidator_7, xmlFile);

		try {
			Util.checkFileExists(xmlFile, "", Messages.SchemaValidator_9);
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			saxParserFactory.setFeature("http://apache.org/xml/features/validation/schema", true); //$NON-NLS-1$
			saxParserFactory.setValidating(true);
			saxParserFactory.setNamespaceAware(true);
			saxParser = saxParserFactory.newSAXParser();

			// File.toURI gives an absolute file: URI, so a relative xsdFile is resolved against
			// the working directory. Unlike the URL overloads, no URISyntaxException can arise
			// here.
			String uri = new File(xsdFile).toURI().toString();

			saxParser.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", uri); //$NON-NLS-1$
			SchemaErrorHandler errorHandler = new SchemaErrorHandler();
			// The parser reads the bytes itself here, so a leading UTF-8 byte order mark is skipped.
			final FileInputStream fis = new FileInputStream(xmlFile);
			try {
				final InputSource in = new InputSource(fis);
				in.setEncoding("UTF-8");
				saxParser.parse(in, errorHandler);
			} finally {
				fis.close();
			}
			if (!errorHandler.isValid()) {
				String msg = NLS.bind(Messages.SchemaValidator_12, xmlFile);
				throw new AbortOperationException(msg);
			}
		} catch (SAXNotRecognizedException e) {
			// In this overload the localized text is appended straight after the message, with no
			// newline between them.
			errorMsg += e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXNotSupportedException e) {
			errorMsg += e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		} catch (ParserConfigurationException e) {
			errorMsg += e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		} catch (SAXException e) {
			errorMsg += e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		} catch (IOException ioe) {
			errorMsg += ioe.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, ioe);
		}
	}

}
