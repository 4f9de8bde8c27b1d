/*
 * Checks an XML file against the DTD it declares and turns every failure into an
 * AbortOperationException with a message naming the file. It confirms that the file exists, then
 * parses it with a validating SAX parser whose errors go to a DTDErrorHandler. The handler's
 * isValid result decides whether the file passes.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

public class DTDValidator
{
  public static void performDTDValidation(String xmlFile) throws AbortOperationException
  {
    try
    {
      Util.checkFileExists(xmlFile, "", Messages.DTDValidator_1);
      File file = new File(xmlFile);

      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // External general entities are not expanded, but DOCTYPE declarations stay allowed because
      // DTD validation needs them.
      saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                                  false);
      saxParserFactory.setValidating(true);

      SAXParser saxParser = saxParserFactory.newSAXParser();

      // The parse itself only throws on fatal problems, so validation errors are collected in this
      // handler and checked after the parse returns.
      DTDErrorHandler dtd = new DTDErrorHandler();

      saxParser.parse(file, dtd);

      if (!dtd.isValid())
      {
        String msg = NLS.bind(Messages.DTDValidator_2, xmlFile);
        throw new AbortOperationException(msg);
      }
    }
    catch (ParserConfigurationException e)
    {
      String msg = NLS.bind(Messages.DTDValidator_3, xmlFile);
      throw new AbortOperationException(msg, e);
    }
    catch (SAXException e)
    {
      String msg = NLS.bind(Messages.DTDValidator_4, xmlFile);
      throw new AbortOperationException(msg, e);
    }
    catch (IOException e)
    {
      String msg = NLS.bind(Messages.DTDValidator_5, xmlFile);
      throw new AbortOperationException(msg, e);
    }
  }
}
