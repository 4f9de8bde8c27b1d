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
 * Both helpers read only as far as the root element, so the rest of the file is neither parsed nor
 * checked.
 */
public class PEConfigFile {

  /**
   * Check if PE config file is valid one by checking the root element name
   * @param filename PE config file input path
   * @return True if the file is valid PE config file else false
   * @throws AbortOperationException if the file can't be found or parsed
   */
  public static boolean isValid(String filename) throws AbortOperationException {
    boolean isValid = false;

    File file = new File(filename);
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    // Turning off DTD support and external entities keeps the reader from fetching or expanding
    // content from outside the file.
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(file);
      XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
      // The first START_ELEMENT is the root. Only its local name is compared, so a namespace
      // prefix does not matter.
      String firstElement = getNextElement(reader);
      // The constant-first equals also covers a null result when the file has no element.
      if("eProcessConfiguration".equals(firstElement))
      {
        isValid = true;
      }

      reader.close();
      return isValid;

    } catch (FileNotFoundException e1) {
      String msg = NLS.bind(Messages.PEConfigFile_1, filename);
      throw new AbortOperationException(msg, e1);
    } catch (XMLStreamException e1) {
      String msg = NLS.bind(Messages.PEConfigFile_2, filename);
      throw new AbortOperationException(msg, e1);
    } finally {
      Util.closeQuietly(in);
    }
  }

  /**
   * Gets the sourceCP attribute value of the root element of a PE config file
   * @param filename PE config file input path
   * @return Connection point name, or an empty string if none is found
   * @throws AbortOperationException if the file can't be found or parsed
   */
  public static String getConnectionPointName(String filename) throws AbortOperationException {
    String sourceCP = "";

    File file = new File(filename);
    XMLInputFactory inputFactory = XMLInputFactory.newInstance();
    inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
    FileInputStream in = null;
    try
    {
      in = new FileInputStream(file);
      XMLStreamReader reader = inputFactory.createXMLStreamReader(in);
      String firstElement = getNextElement(reader);
      if("eProcessConfiguration".equals(firstElement))
      {
        // Attributes are matched by local name and the first match is used. A different root or a
        // missing attribute leaves the result as "".
        int cnt = reader.getAttributeCount();
        for(int i=0;i<cnt;i++)
        {
          String attributeName = reader.getAttributeLocalName(i);
          if("sourceCP".equals(attributeName))
          {
            sourceCP = reader.getAttributeValue(i);
            break;
          }
        }
      }

      reader.close();
      return sourceCP;
    } catch (FileNotFoundException e1) {
      String msg = NLS.bind(Messages.PEConfigFile_1, filename);
      throw new AbortOperationException(msg, e1);
    } catch (XMLStreamException e1) {
      String msg = NLS.bind(Messages.PEConfigFile_2, filename);
      throw new AbortOperationException(msg, e1);
    } finally {
      Util.closeQuietly(in);
    }
  }

  /**
   * Skips the prolog, comments and processing instructions, and returns the local name of the
   * first element. Returns null when the reader is null or no element is found.
   */
  private static String getNextElement(XMLStreamReader reader) throws XMLStreamException
  {
    if(reader != null)
    {
      while(true)
      {
        if(!reader.hasNext())
        {
          break;
        }

        int event = reader.next();
        if(event == XMLStreamConstants.START_ELEMENT)
        {
          String element = reader.getLocalName();
          return element;
        }
      }
    }

    return null;
  }
}
