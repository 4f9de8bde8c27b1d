package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * This class provides many static XML helper methods, including helpers for
 * working with the Java XPath API.
 */
public class XPathUtil implements IEnums {

	// Init and declare the XPATH tools
	static private final XPathFactory factory;
	static private final XPath xpath;
	protected static String msg = "";
	protected Executor executor;

	private static BaseLogger logger = BaseLogger.getBaseLogger(XPathUtil.class, SubSystem.FDM);
	/**
	 * Class of the DocumentBuilderFactory implementation returned by
	 * newInstance(), used to create parsers in loadXMLDocument.
	 */
	protected static Class<? extends DocumentBuilderFactory> DocumentBuilderFactoryClass = null;
	/**
	 * When true, a schema that cannot be found does not abort the load, and validation is skipped.
	 * loadXMLDocFromFile(String, URL) sets it back to false, so it suppresses validation for one
	 * file load at most.
	 */
	public static boolean disableSchemaValidation = false;
	static {
		factory = XPathFactory.newInstance();
		xpath = factory.newXPath();
		try {
			// The factory class is captured once so loadXMLDocument can create it by reflection.
			// If this fails, the class stays null and loadXMLDocument falls back to newInstance().
			DocumentBuilderFactoryClass = DocumentBuilderFactory.newInstance().getClass();
		} catch (Exception e) {
		}
	}

	public XPathUtil(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Compiles XPath expression.
	 * 
	 * @param stringExpression XPath expression as string
	 * @return compiled expression as XPathExpression
	 */
	public XPathExpression compileExpression(String stringExpression) throws AbortOperationException {
		XPathExpression exp = null;

		try {

			exp = xpath.compile(stringExpression);
		} catch (XPathExpressionException e) {
			String msg = NLS.bind(Messages.XPathUtil_1, stringExpression);

			throw new AbortOperationException(msg, e);
		}
		return exp;
	}

	/**
	 * Compiles XPath expression.
	 * 
	 * @param stringExpression XPath expression as string
	 * @return compiled expression as XPathExpression
	 */
	public static XPathExpression compileExpStatic2(String stringExpression) throws AbortOperationException {
		XPathExpression exp = null;
		try {
			exp = xpath.compile(stringExpression);
		} catch (XPathExpressionException e) {
			String msg = NLS.bind(Messages.XPathUtil_2, stringExpression);
			throw new AbortOperationException(msg, e);
		}
		return exp;
	}

	/**
	 * Compiles XPath expression. Exits the application if the expression is
	 * invalid.
	 * 
	 * @param stringExpression XPath expression as string
	 * @return compiled expression as XPathExpression
	 */
	public static XPathExpression compileExpStatic(String stringExpression) {
		// An invalid expression ends the whole JVM with status 1 instead of throwing.
		// getNodeUsingXPath and getNodesUsingXPath go through here, so the same holds for them.
		XPathExpression exp = null;
		try {
			exp = xpath.compile(stringExpression);
		} catch (XPathExpressionException e) {
			String msg = NLS.bind(Messages.XPathUtil_2, stringExpression);
			logger.fatal(msg, e);
			System.exit(1);
		}
		return exp;
	}

	/**
	 * Return the xML Node
	 * 
	 * @param node            The Node to be searched Upper case NODE refers to an
	 *                        xPath return type.
	 * @param xpathExpression The XPath Expression as a String
	 * @return Node First node found matching the XPath expression
	 */
	public static Node getNodeUsingXPath(Node node, String xpathExpression) throws XPathExpressionException {
		// The expression is compiled again on every call.
		XPathExpression expNode = compileExpStatic(xpathExpression);
		// NODE yields the first match in document order, or null when nothing matches (so always for no node).
		Node retNode = node == null ? null : (Node) expNode.evaluate(node, XPathConstants.NODE);

		return retNode;
	}

	/**
	 * Return a NodeList
	 * 
	 * @param node            The Node to be searched L case NODESET refers to an
	 *                        xPath return type.
	 * @param xpathExpression The XPath Expression as a String
	 * @return Node List of NODESET matching the XPath expression
	 */

	public static NodeList getNodesUsingXPath(Node node, String xpathExpression) throws XPathExpressionException {
		XPathExpression expNode = compileExpStatic(xpathExpression);
		NodeList retNodes = (NodeList) expNode.evaluate(node, XPathConstants.NODESET);
		return retNodes;
	}

	/**
	 * Write an XML Doc to a File
	 * 
	 * @param doc                The XML Doc
	 * @param absoluteFileName   The file name
	 * @param omitXMLDeclaration Flag to indicate if the XML declaration should be
	 *                           omitted
	 */
	public static void writeXMLDocumentToFile(Document doc, String absoluteFileName, boolean omitXMLDeclaration)
			throws AbortOperationException {
		File destination = new File(absoluteFileName);
		// set these properties to prevent external access
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		// An empty string allows no protocol for external DTDs or stylesheets. These calls sit
		// outside the try, so an IllegalArgumentException from a factory that rejects them is not
		// wrapped.
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		FileOutputStream fileStream = null;
		try {
			String encoding = "UTF-8";
			// Use OutputStreamWriter to write the file take care of the encoding.

			fileStream = new FileOutputStream(destination);

			// The bytes are written as UTF-8 whatever the transformer puts in the declaration.
			OutputStreamWriter writer = new OutputStreamWriter(fileStream, encoding);

			Transformer transformer = transformerFactory.newTransformer();
			// added indent option for nicer file format
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// This key is specific to the Apache and JDK transformers and sets 4 spaces per
			// nesting level.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			// can omit or allow the XML Declaration
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDeclaration ? "yes" : "no");

			DOMSource source = new DOMSource(doc);
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);

			// closing the writer also closes the file stream
			writer.close();
		} catch (TransformerConfigurationException e) {
			String msg = Messages.XPathUtil_19;
			throw new AbortOperationException(msg, e);
		} catch (TransformerException e) {
			String msg = NLS.bind(Messages.XPathUtil_20, destination.getAbsolutePath());
			throw new AbortOperationException(msg, e);
		} catch (IOException e) {
			String msg = NLS.bind(Messages.XPathUtil_21, destination.getAbsolutePath());
			throw new AbortOperationException(msg, e);
		} finally {
			Util.closeQuietly(fileStream);
		}
	}

	/**
	 * Creates an XML Doc from a file
	 * 
	 * @param fileName Fully-qualified file name to be read
	 * @return Document XML Document generated
	 */
	public static Document createXMLDocumentFromFile(String fileName) throws AbortOperationException {
		Document document = null;
		try {
			Util.checkFileExists(fileName, "", Messages.XPathUtil_24);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// disable DOCTYPE declarations and entity resolving
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			// use getReaderSkippingUTF8BOMChars instead of pure FileReader
			// to parse the input file because it may contain UTF8 BOM characters which can
			// cause SAXParse exception
			InputSource inputSource = new InputSource(Util.getReaderSkippingUTF8BOMChars(new File(fileName), "UTF-8"));
			document = docBuilderFactory.newDocumentBuilder().parse(inputSource);
		} catch (SAXException e) {
			String msg = NLS.bind(Messages.XPathUtil_25, fileName);
			throw new AbortOperationException(msg, e);
		} catch (IOException e) {
			String msg = NLS.bind(Messages.XPathUtil_26, fileName);
			throw new AbortOperationException(msg, e);
		} catch (ParserConfigurationException e) {
			String msg = NLS.bind(Messages.XPathUtil_27, fileName);
			throw new AbortOperationException(msg, e);
		}
		return document;
	}

	/**
	 * XPath helper for getting multiple values from something returned by
	 * NODESET An ArrayList of the Values from the Node(Passed) as Strings
	 */
	public static ArrayList<String> getXPathValues(Document doc, XPathExpression exp) throws XPathExpressionException {
		ArrayList<String> retVal = new ArrayList<String>();
		if (exp != null)
		{
			NodeList nl = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					// DOM returns null as the value of element nodes, so the expression should
					// select attributes or text nodes. Null values are still added to the list.
					retVal.add(nl.item(i).getNodeValue());
				}
				return retVal;
			}
		}
		// An empty list comes back when exp is null or nothing matches.
		return retVal;
	}

	/**
	 * Create an XML Doc from a string
	 * 
	 * @param xmlString
	 * @return Document Document object created from the xml string, or null if the
	 *         string is empty
	 */
	public static Document createXMLDocumentFromString(String xmlString) throws AbortOperationException {
		// A null string throws NullPointerException. An empty one returns null without parsing.
		if (xmlString.length() > 0) {
			Document document = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// prevent external entity resolving here
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				factory.setXIncludeAware(false);
				factory.setExpandEntityReferences(false);
				DocumentBuilder builder = null;
				builder = factory.newDocumentBuilder();
				StringReader reader = new StringReader(xmlString);
				InputSource input = new InputSource(reader);
				document = builder.parse(input);
			} catch (ParserConfigurationException e) {
				String msg = Messages.XPathUtil_28;
				throw new AbortOperationException(msg, e);
			} catch (SAXException e) {
				// The message embeds the whole input string.
				String msg = NLS.bind(Messages.XPathUtil_29, xmlString);
				throw new AbortOperationException(msg, e);
			} catch (IOException e) {
				String msg = Messages.XPathUtil_30;
				throw new AbortOperationException(msg, e);
			}
			return document;
		}
		return null;
	}

	/**
	 * Create an XML Doc from a StringBuilder
	 * 
	 * @param xmlStringBuilder
	 * @return Document Document object created from the xml stringBuilder, or null
	 *         if it is empty
	 */
	public static Document createXMLDocumentFromString(StringBuilder xmlStringBuilder) throws AbortOperationException {
		if (xmlStringBuilder.length() > 0)
			return createXMLDocumentFromString(xmlStringBuilder.toString());
		return null;
	}

	/**
	 * XPath helper for getting single value from something returned by NODE
	 * 
	 * @param node
	 * @param exp
	 * @return The Value from the Node(Passed) as a String
	 * @throws XPathExpressionException
	 */
	public String getXPathValue(Node node, XPathExpression exp) throws XPathExpressionException {
		return getXPathValueStatic(node, exp);
	}

	/**
	 * Returns the node value of the first match. The result is null when exp is null, nothing
	 * matches, or the match is an element.
	 */
	public static String getXPathValueStatic(Node node, XPathExpression exp) throws XPathExpressionException {
		String retVal = null;
		if (exp != null) {
			Node nd = (Node) exp.evaluate(node, XPathConstants.NODE);
			if (nd != null)
				retVal = nd.getNodeValue();
		}
		return retVal;
	}

	public static String getXPathStringStatic(Node node, XPathExpression exp) throws XPathExpressionException {
		String retVal = null;
		if (exp != null) {
			// STRING gives the XPath string-value, which is an empty string when nothing matches,
			// unlike getXPathValueStatic which returns null.
			retVal = (String) exp.evaluate(node, XPathConstants.STRING);
		}
		return retVal;
	}

	/**
	 * Names come back in document order, with duplicates kept. The list is empty when exp is null.
	 */
	public static ArrayList<String> getXPathElementNames(Document doc, XPathExpression exp)
			throws XPathExpressionException {
		ArrayList<String> retVal = new ArrayList<String>();
		if (exp != null) {
			NodeList nl = (NodeList) exp.evaluate(doc, XPathConstants.NODESET);
			if (nl != null) {
				for (int i = 0; i < nl.getLength(); i++) {
					Node n = nl.item(i);
					String name = n.getNodeName();
					if (name != null) {
						retVal.add(name);
					}
				}
			} else {
				return retVal;
			}
		} else {
			return retVal;
		}
		return retVal;
	}

	/**
	 * Return the URL of a file in a given plugin, or null if the plugin is not
	 * available.
	 * 
	 * @param filePackage refers to the plugin ID
	 * @param filePath    refers to the path of the file inside the plugin
	 */
	public static URL getPluginFileURL(String filePackage, String filePath) {
		URL url = null;
		// Check for name
		if (filePackage != null && filePath != null) {
			// This needs a running OSGi platform. An unknown plugin ID gives a null bundle and
			// therefore a null URL.
			Bundle bundle = Platform.getBundle(filePackage);
			if (bundle == null)
				return null;
			url = bundle.getEntry(filePath);
		}
		return url;
	}

	/*
	 * Converts the package name to a path, appends the file path and looks it up
	 * as a system resource.
	 */

	public static URL getFileURL(String filePackage, String filePath) {
		URL url = null;
		if (filePackage != null && filePath != null) {
			// Worked example: package "com.a.b" and path "x.xsd" give "com/a/b/x.xsd", looked up
			// on the system class loader.
			String resource = filePackage.replace('.', '/') + "/" + filePath;
			url = ClassLoader.getSystemResource(resource);
		}
		return url;
	}

	public static Document loadXMLDocFromString(String xml, String schemaPackage, String schemaPath)
			throws AbortOperationException {
		// getting the schema
		URL urlSchema = getSchemaURL(null, schemaPackage, schemaPath);
		// Ensure valid xml and schema
		if (!disableSchemaValidation && urlSchema == null) {
			String message = NLS.bind(Messages.XPathUtil_33, schemaPath);
			throw new AbortOperationException(message);
		}
		return loadXMLDocFromString(xml, urlSchema);
	}

	public static Document loadXMLDocFromFile(String xmlFileName, String schemaPackage, String schemaPath)
			throws AbortOperationException {
		// getting the schema
		URL urlSchema = getSchemaURL(xmlFileName, schemaPackage, schemaPath);
		// Ensure valid xml and schema
		if (!disableSchemaValidation && urlSchema == null) {
			String message = NLS.bind(Messages.XPathUtil_33, xmlFileName);
			throw new AbortOperationException(message);
		}
		return loadXMLDocFromFile(xmlFileName, urlSchema);
	}

	/**
	 * Lookup order: plugin bundle, then system class path, then an .xsd next to the XML file, then
	 * the context class loader. The first non-null URL wins.
	 */
	public static URL getSchemaURL(String xmlFileName, String schemaPackage, String schemaPath) {
		URL urlSchema = getPluginFileURL(schemaPackage, schemaPath);
		if (urlSchema == null) {
			urlSchema = getFileURL(schemaPackage, schemaPath);
		}
		// if still null next try to look for a schema file next to the xml file,
		// named like the xml file with ".xml" replaced by ".xsd"
		if (urlSchema == null && xmlFileName != null && xmlFileName != "") {
			// Every ".xml" in the path is replaced, not only the extension: "a.xml.d/b.xml"
			// becomes "a.xsd.d/b.xsd".
			String xsdFileName = xmlFileName.replace(".xml", ".xsd"); // get the same name XSD file
			File schema = new File(xsdFileName);
			try {
				URI uri = schema.toURI();
				schema = new File(uri);
				if (schema.exists() && !xsdFileName.equals(xmlFileName))
					urlSchema = uri.toURL();
			} catch (Exception e) {
				urlSchema = null;
			}
		}
		if (urlSchema == null) {
			// class loader resource paths are given without a leading slash
			if (schemaPath.startsWith("/"))
				schemaPath = schemaPath.substring(1);
			urlSchema = Thread.currentThread().getContextClassLoader().getResource(schemaPath);
		}
		return urlSchema;
	}

	/**
	 * schema aware loader - same as loadXMLDocFromFile for a String
	 * 
	 * @throws AbortOperationException
	 * 
	 */
	public static Document loadXMLDocFromString(String xml, URL urlXSDFile) throws AbortOperationException {

		// Validation is a separate pass that runs before the parse below. The parser itself never
		// validates.
		if (!disableSchemaValidation && urlXSDFile != null)
			SchemaValidator.performSchemaValidationOfXMLString(xml, urlXSDFile);
		Document doc = null;
		try {
			InputSource inputSource = new InputSource(new StringReader(xml));
			// namespace awareness is always off
			doc = loadXMLDocument(inputSource, false, false);
		} catch (Exception e) {
			String errorMsg = e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		}
		return doc;

	}

	/**
	 * schema aware loader
	 * 
	 * @throws AbortOperationException
	 * 
	 */
	public static Document loadXMLDocFromFile(String xmlFileName, URL urlXSDFile) throws AbortOperationException {

		Util.checkFileExists(xmlFileName, "", Messages.XPathUtil_40);
		if (!disableSchemaValidation && urlXSDFile != null)
			SchemaValidator.performSchemaValidation(xmlFileName, urlXSDFile);
		Document doc = null;
		try {
			// This happens after the validation check, so a disabled flag has already taken effect
			// for this file.
			disableSchemaValidation = false;
			// don't use FileReader having BOM processing issue
			InputSource inputSource = new InputSource(Util.getReaderSkippingUTF8BOMChars(new File(xmlFileName), "UTF-8"));

			// namespace awareness is always off
			doc = loadXMLDocument(inputSource, false, false);
		} catch (Exception e) {
			String errorMsg = e.getLocalizedMessage();
			throw new AbortOperationException(errorMsg, e);
		}
		return doc;
	}

	/**
	 * Returns the first non-blank line of the file, null if the file has none.
	 * Read errors are ignored and return what was read so far.
	 * 
	 * @param xmlFileName
	 * @return the first non-blank line
	 */
	public static String getFirstLine(String xmlFileName) throws AbortOperationException {
		String firstLine = "";
		Util.checkFileExists(xmlFileName, "", Messages.XPathUtil_40);
		BufferedReader bufReader = null;
		try {
			// don't use FileReader having BOM processing issue.
			bufReader = new BufferedReader(Util.getReaderSkippingUTF8BOMChars(new File(xmlFileName), "UTF-8"));
			// skip leading blank lines
			while (firstLine != null && firstLine.trim().isEmpty()) {
				firstLine = bufReader.readLine();
			}
		} catch (FileNotFoundException e) {
			/* do nothing */
		} catch (IOException e) {
			/* do nothing */
		} finally {
			if (bufReader != null)
				try {
					bufReader.close();
				} catch (IOException e) { /* do nothing */ }
		}
		return firstLine;
	}

	/**
	 * Checks whether the given line is an XML declaration.
	 * 
	 * @param firstLine
	 * @return true if there is an XML declaration.
	 */
	public static boolean hasXMLDeclaration(String firstLine) {
		// The whole line must match. Leading whitespace makes it false, and a null line throws.
		return firstLine.matches("<\\?.*\\?>.*"); // pattern like <?xml encoding="UTF16"?>
	}

	public static Document loadXMLDocument(InputSource inputSource, boolean validate, boolean namespaceAware)
			throws AbortOperationException {
		// A null source gives a null document rather than an exception.
		if (inputSource == null)
			return null;
		// Sources built from readers in this class have no system id. Error messages then fall
		// back to the schema error details or an empty text.
		String xmlFileName = inputSource.getSystemId();
		DocumentBuilderFactory dbf = null;
		DocumentBuilder parser = null;
		try {
			if (DocumentBuilderFactoryClass != null)
				dbf = DocumentBuilderFactoryClass.newInstance();
			if (dbf == null)
				dbf = DocumentBuilderFactory.newInstance();
			// disable all DTDs and entity resolution so that this parser is safe to use
			// against XXE (XML External Entity) attacks
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
			// boolean with Namespace set by caller
			dbf.setNamespaceAware(namespaceAware);
			if (validate) {
				dbf.setValidating(true);
			}
			parser = dbf.newDocumentBuilder();
		} catch (IllegalAccessException e) {
			throw new AbortOperationException(e);
		} catch (InstantiationException e) {
			throw new AbortOperationException(e);
		} catch (ParserConfigurationException e) {
			throw new AbortOperationException(e);
		}
		Document doc = null;
		try {
			doc = parser.parse(inputSource);
		} catch (SAXParseException e) {
			// With a system id, the message names the file; without one, it carries the parse
			// position details.
			String msg = (xmlFileName == null) ? SchemaErrorHandler.buildInfo(e)
					: NLS.bind(Messages.XPathUtil_43, xmlFileName);
			throw new AbortOperationException(msg, e);
		} catch (SAXException e) {
			throw new AbortOperationException(e);
		} catch (MalformedURLException e) {
			// a URL couldn't be built from a declared Systemid
			throw new AbortOperationException(e);
		} catch (IOException e) {
			String msg = (xmlFileName == null) ? "" : NLS.bind(Messages.XPathUtil_44, xmlFileName);
			throw new AbortOperationException(msg, e);
		}
		return doc;
	}

	public static String unescapeXMLText(String source) {
		// An empty string is returned as is, and a null one throws at indexOf.
		if ("".equals(source))
			return source;
		// strings without any encoded markup are returned unchanged
		if (source.indexOf('&') < 0)
			return source;
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<". Numeric references such
		// as &#x2010; are left unchanged.
		String output = source.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&apos;", "'").replaceAll("&amp;", "&");
		return output;
	}

	/**
	 * Escapes the five predefined XML entities into dest. A null source appends nothing.
	 */
	public static void addCleanXMLText(String source, StringBuilder dest) {
		if (source == null)
			return;
		for (int i = 0; i < source.length(); i++) {
			char ch = source.charAt(i);
			switch (ch) {
				case '<':
					dest.append("&lt;"); // standard encoding rules for text
					break;
				case '>':
					dest.append("&gt;"); // standard encoding rules for text
					break;
				case '\'':
					dest.append("&apos;");
					break;
				case '"':
					dest.append("&quot;");
					break;
				case '&':
					dest.append("&amp;"); // standard encoding rules for text
					break;
				case '\uFFFD':
					/* the replacement character is written as a hyphen */
					dest.append("&#x2010;");
					break;
				default:
					dest.append(ch);
					break;
			}
		}
	}

	/**
	 * A null source gives "", and an empty one is returned unchanged. Worked example: "a<b & 'c'"
	 * becomes "a&lt;b &amp; &apos;c&apos;". unescapeXMLText reverses this, except for U+FFFD.
	 */
	public static String addCleanXMLText(String source) {
		if (source == null)
			return "";
		if ("".equals(source))
			return source;
		StringBuilder dest = new StringBuilder(source.length());
		addCleanXMLText(source, dest);
		return dest.toString();
	}

}
