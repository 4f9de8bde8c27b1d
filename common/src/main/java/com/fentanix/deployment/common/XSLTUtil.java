/*
 * Runs XSLT stylesheets given as strings against XML files, either returning the output text or
 * writing it to another file, and evaluates an XPath expression against a file parsed by
 * XPathUtil. Every method wraps its failures in AbortOperationException, so callers handle only
 * that type. Each transform call builds its own TransformerFactory and sets its two
 * external-access properties before compiling the stylesheet.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public class XSLTUtil implements IEnums {

	/*
	 * Purpose:	Transform an XML file with the given XSLT string and return the result as a string.
	 * 
	 */
	public static String extractXMLUsingXSLString(String xmlFileName, String xslt) throws AbortOperationException
	{

		// try-with-resources closes the input stream on success and on failure; a missing file
		// throws here and is wrapped by the catch below.
		try (FileInputStream fis = new FileInputStream(xmlFileName)) {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		      // Obtain the XML and XSL data
			Source xmlSource = new StreamSource(fis);
		      StreamSource xslSource = new StreamSource(new StringReader(xslt));
			StringWriter sw = new StringWriter();
			StreamResult sr = new StreamResult(sw);
		      // Create Transformer
			Transformer transformer = tFactory.newTransformer(xslSource);
		      // Transform into the string writer
			transformer.transform(xmlSource, sr);
			String output = sw.toString();
			return output;
		} catch (Exception e) {
			// The catch covers I/O errors, a stylesheet that fails to compile, and errors raised
			// during the transform.
			throw new AbortOperationException(e);
		} 
	}
	
	public static void transformXMLFileUsingXSLString(String xmlFileName, String outputFile, String xslt) throws AbortOperationException
	{

		try (FileInputStream fis = new FileInputStream(xmlFileName)) {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
			tFactory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
		      // Obtain the XML and XSL data
			Source xmlSource = new StreamSource(fis);
		      StreamSource xslSource = new StreamSource(new StringReader(xslt));
			// Create Transformer
			Transformer transformer = tFactory.newTransformer(xslSource);
			// The output stream is opened only after the stylesheet compiles, so a bad stylesheet
			// never creates or truncates the output file.
			FileOutputStream fos = new FileOutputStream(outputFile);
			// Transform and create output XML file
			try {
				transformer.transform(xmlSource,  new StreamResult(fos));
			} finally {
				// The output is closed even when the transform throws; a failed transform leaves
				// the output file in place with whatever had been written.
				fos.close();
			}
			return;
		} catch (Exception e) {
			throw new AbortOperationException(e);
		} 
	}
	
	
	/**
	 * Despite its name, the xsl argument is compiled as an XPath expression; evaluate(doc) returns
	 * the result as a string, so a node-set result gives the text of its first node.
	 */
	public static String getStringValFromXMLFileUsingXSLString(String fileNameAndPath, String xsl) throws AbortOperationException {
		Document doc = XPathUtil.createXMLDocumentFromFile(fileNameAndPath);
		XPathExpression exp = XPathUtil.compileExpStatic(xsl);
		String val = "";
		
		try {
			val = exp.evaluate(doc);
		} catch (XPathExpressionException e) {
			throw new AbortOperationException(e);
		}
		return val;
	}
	
}
