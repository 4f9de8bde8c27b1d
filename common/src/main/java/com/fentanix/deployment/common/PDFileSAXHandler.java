package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * SAX2 document handler used when importing a principals file.
 */
public class PDFileSAXHandler extends DefaultHandler implements LexicalHandler {
  /**
   * Handler state is per instance: the fields below carry one Item at a time, so an instance
   * should parse one document at a time.
   */
  private static BaseLogger logger =
  BaseLogger.getBaseLogger(PDFileSAXHandler.class,SubSystem.FDM);

  //
  // Principal values.
  //
  private String label = "";            // label attribute value of an <Item> element
  /**
   * These values start empty and are reset to "" after each Item, so an element missing from an
   * Item yields "" rather than the previous Item's value.
   */
  private String sid = "";              // sid and name occur together;
  private String name = "";             // sid is the internal PE unique ID for this user

  private String shortName = "";
  private String displayName = "";      // shortname, displayName, principalType
  private String principalType = "";    // occur together

  //
  // Element state variables.
  //
  private boolean inSID = false;
  /**
   * At most one flag should be true at a time. characters() checks them in this order and gives
   * text only to the first one that is set.
   */
  private boolean inName = false;
  private boolean inShortName = false;
  private boolean inDisplayName = false;
  private boolean inPrincipalType = false;

  //
  // Other instance variables.
  //
  private int numPrincipals = 0;
  /**
   * Counts only Items whose label is non-null and non-empty, so it never exceeds numPrincipals.
   */
  private int numLabeledPrincipals = 0;
  /**
   * The constructors fill exactly one of shortnameTree and map and leave the other null. mapType
   * is read only when map is in use.
   */
  private TreeSet<Principal> shortnameTree = null;
  private HashMap<String, Principal> map = null;
  private MapType mapType = null;

  /**
   * Chooses the map key: SHORTNAME keys by short name, and any other value, null included, keys by
   * SID.
   */
  public static enum MapType {
    SHORTNAME, SID
  };

  //
  // Public methods.
  //

  /**
   * Returns the total number of Item elements encountered.
   *
   * @return the number of Item elements encountered.
   */
  public
  int getNumPrincipals()
  {
    return numPrincipals;
  }

  /**
   * Returns the total number of Item elements encountered with a non-null,
   * non-empty label attribute.
   *
   * @return the number of labeled Item elements encountered.
   */
  public
  int getNumLabeledPrincipals()
  {
    return numLabeledPrincipals;
  }

  /**
   * Public handler constructor that allows clients to set up a tree of sorted
   * shortNames.
   */
  public
  PDFileSAXHandler(TreeSet<Principal> shortnameTree)
  {
    map = null;
    this.shortnameTree = shortnameTree;
  }

  /**
   * Public handler constructor that allows clients to set up a hashmap keyed
   * by shortname or by SID.
   */
  public
  PDFileSAXHandler(HashMap<String, Principal> map, MapType mapType)
  {
    shortnameTree = null;
    this.map = map;
    this.mapType = mapType;
  }

  /**
   * Receive notification of the beginning of an element. The SAX parser will
   * invoke this method at the beginning of every element in the XML document,
   * there will be a corresponding endElement() event for every startElement()
   * event (even when the element is empty). All of the element's content will
   * be reported, in order, before the corresponding endElement() event.
   */
  @Override
  public void
  startElement(String uri, String localName, String qName, Attributes attributes)
      throws SAXException
  {
    String numStr;
    // The guard keeps the attribute dump from being built when debug is off.
    if (logger.isDebugEnabled()) {
      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < attributes.getLength(); i++) {
        numStr = new StringBuilder("\n\t").append(new Integer(i + 1).toString()).append(". ").toString();
        buf.append(numStr);
        buf.append("URI=");
        buf.append(attributes.getURI(i));

        buf.append(numStr);
        buf.append("LocalName=");
        buf.append(attributes.getLocalName(i));

        buf.append(numStr);
        buf.append("QName=");
        buf.append(attributes.getQName(i));

        buf.append(numStr);
        buf.append("Type=");
        buf.append(attributes.getType(i));

        buf.append(numStr);
        buf.append("Value=");
        buf.append(attributes.getValue(i));
      }
      logger.debug(new StringBuilder("startElement\n\turi=").append(uri).append("\n\tlocalName=").append(localName).append(
          "\n\tqName=").append(qName).append("\n\tattributes=").append(buf.toString()).toString());
    }

    // The root element carries no principal data, so it sets no state.
    if ("List".equals(qName)) // root element
    {

    } else if ("Item".equals(qName)) // <Item>
    {
      // label is null when the attribute is missing.
      label = attributes.getValue("label");
    } else if ("SID".equals(qName)) {
      inSID = true;
    } else if ("Name".equals(qName)) {
      inName = true;
    } else if ("ShortName".equals(qName)) {
      inShortName = true;
    } else if ("DisplayName".equals(qName)) {
      inDisplayName = true;
    } else if ("PrincipalType".equals(qName)) {
      inPrincipalType = true;
    }
  } // startElement

  /**
   * Receive notification of the end of an element.
   */
  @Override
  public void
  endElement(String uri, String localName, String qName) throws SAXException
  {
    logger.debug(new StringBuilder("endElement\n\turi=").append(uri).append("\n\tlocalName=").append(localName).append(
        "\n\tqName=").append(qName).toString());

    if ("List".equals(qName))
      return;

    if ("Item".equals(qName)) {
      // add principal definition to tree or map
      numPrincipals++;

      // A missing label attribute leaves label null, so both checks are needed.
      if ((label != null) && (label.length() > 0)) {
        numLabeledPrincipals++;
      }

      // Text arrives raw from characters(), so each value is unescaped once here, when the whole
      // Item has been read.
      Principal principal = new Principal(
            XPathUtil.unescapeXMLText(sid),
            XPathUtil.unescapeXMLText(name),
            XPathUtil.unescapeXMLText(shortName),
            XPathUtil.unescapeXMLText(displayName),
            XPathUtil.unescapeXMLText(principalType),
            XPathUtil.unescapeXMLText(label));
      // The tree takes precedence over the map. An entry that compares equal to one already in the
      // TreeSet is not added, so only the first such Item is kept.
      if(shortnameTree != null) {
        // Add it to tree.
        shortnameTree.add(principal);
      }
      else if (map != null)
      {
        // Add it to hashmap.
        // Hashmap of shortnames or sid table.
        String index = null;
        // Any mapType other than SHORTNAME, including null, keys the map by SID.
        if(mapType == MapType.SHORTNAME) {
          index = principal.getShortName();
        }
        else {
          index = principal.getSID();
        }
        // HashMap.put replaces an existing entry, so a later Item with the same key wins over an
        // earlier one.
        map.put(index, principal);
      }
      else
      {
        // This is reached only when both the tree and the map are null. The throw ends the parse,
        // and numPrincipals has already been incremented for this Item.
        String msg = Messages.SAXHandler_30;
        throw new SAXException(msg);
      }

      // These resets must follow the add, because the next Item appends to these fields through
      // characters().
      label = "";
      sid = "";
      name = "";
      shortName = "";
      displayName = "";
      principalType = "";
    } else if ("SID".equals(qName)) {
      inSID = false;
    } else if ("Name".equals(qName)) {
      inName = false;
    } else if ("ShortName".equals(qName)) {
      inShortName = false;
    } else if ("DisplayName".equals(qName)) {
      inDisplayName = false;
    } else if ("PrincipalType".equals(qName)) {
      inPrincipalType = false;
    }
  }

  /**
   * Receive notification of character data inside an element. The text is
   * appended to the value of the element currently being read.
   */
  @Override
  public void characters(char[] ch, int start, int length)
  {
    // A parser may split one text node across several calls, so the text is appended rather than
    // assigned. Text outside the tracked elements, such as whitespace between Items, is dropped.
    String data = new String(ch, start, length);
    logger.debug(new StringBuilder("characters\n\tch='").append(data).append("'\n\tstart=").append(
        new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());

    if (inSID) {
      sid += data;
    } else if (inName) {
      name += data;
    } else if (inShortName) {
      shortName += data;
    } else if (inDisplayName) {
      displayName += data;
    } else if (inPrincipalType) {
      principalType += data;
    }
  }

  /**
   * Receive notification of the end of the document.
   */
  @Override
  public void endDocument() throws SAXException
  {
    logger.debug("endDocument");
  }

  /**
   * End the scope of a prefix-URI mapping.
   */
  @Override
  public void endPrefixMapping(String prefix)
  {
    logger.debug(new StringBuilder("endPrefixMapping\n\tprefix=").append(prefix).toString());
  }

  /**
   * Receive notification of a recoverable parser warning.
   */
  @Override
  public void warning(SAXParseException exception)
  {
    // Warnings are only logged and parsing continues.
    logger.warn(new StringBuilder("Recoverable parser warning\n").append(Util.staticStackToString(exception)).toString());
  }

  /**
   * Receive notification of a recoverable parser error.
   */
  @Override
  public void error(SAXParseException exception) throws SAXException
  {
    // Recoverable errors, such as validation failures, are escalated so that the import stops
    // instead of keeping a partly read principal list.
    throw new SAXException(SchemaErrorHandler.buildInfo(exception), exception);
  }

  /**
   * Report a fatal XML parsing error.
   */
  @Override
  public void fatalError(SAXParseException exception) throws SAXException
  {
    throw new SAXException(SchemaErrorHandler.buildInfo(exception), exception);
  }

  /**
   * Receive notification of ignorable whitespace in element content.
   */
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length)
  {
    logger.debug(new StringBuilder("whitespace\n\tch='").append(new String(ch, start, length)).append("'\n\tstart=").append(
        new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());
  }

  /**
   * Receive notification of a notation declaration event.
   */
  @Override
  public void notationDecl(String name, String publicId, String systemId)
  {
    logger.debug(new StringBuilder("notationDecl\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append(
        "\n\tsystemId=").append(systemId).toString());
  }

  /**
   * Receive notification of a processing instruction.
   */
  @Override
  public void processingInstruction(String target, String data)
  {
    logger.debug(new StringBuilder("processingInstruction\n\ttarget=").append(target).append("\n\tdata=").append(data).toString());
  }

  /**
   * Allow the application to resolve external entities.
   */
  @Override
  public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
  {
    logger.debug(new StringBuilder("resolveEntity\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());
    InputSource entity = null;
    // DefaultHandler returns null here, which tells the parser to open the system identifier
    // itself.
    entity = super.resolveEntity(publicId, systemId);

    return entity;
  }

  /**
   * Receive an object for locating the origin of SAX document events.
   */
  @Override
  public void setDocumentLocator(Locator locator)
  {
    logger.debug(new StringBuilder("setDocumentLocator\n\tColumnNumber=").append(
        new Integer(locator.getColumnNumber()).toString()).append("\n\tLineNumber=").append(
        new Integer(locator.getLineNumber()).toString()).append("\n\tPublicId=").append(locator.getPublicId()).append(
        "\n\tSystemId=").append(locator.getSystemId()).toString());
  }

  /**
   * Receive notification of a skipped entity.
   */
  @Override
  public void skippedEntity(String name)
  {
    logger.debug(new StringBuilder("skippedEntity\n\tname=").append(name).toString());
  }

  /**
   * Receive notification of the beginning of the document.
   */
  @Override
  public void startDocument()
  {
    logger.debug("startDocument");
  }

  /**
   * Begin the scope of a prefix-URI Namespace mapping.
   */
  @Override
  public void startPrefixMapping(String prefix, String uri)
  {
    logger.debug(new StringBuilder("startPrefixMapping\n\tprefix=").append(prefix).append("\n\turi=").append(uri).toString());
  }

  /**
   * Receive notification of an unparsed entity declaration event.
   */
  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
  {
    logger.debug(new StringBuilder("unparsedEntityDecl\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append(
        "\n\tsystemId=").append(systemId).append("\n\tnotationName=").append(notationName).toString());
  }

  /**
   * Report an XML comment anywhere in the document.
   */
  @Override
  public void comment(char[] ch, int start, int length)
  {
    logger.debug(new StringBuilder("comment\n\tch='").append(new String(ch, start, length)).append("'\n\tstart=").append(
        new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());
  }

  /**
   * Report the end of a CDATA section.
   */
  @Override
  public void endCDATA() throws SAXException
  {}

  /**
   * Report the end of DTD declarations.
   */
  @Override
  public void endDTD() throws SAXException
  {}

  /**
   * Report the end of an entity.
   */
  @Override
  public void endEntity(String name)
  {
    logger.debug(new StringBuilder("endEntity\n\tname=").append(name).toString());
  }

  /**
   * Report the start of a CDATA section.
   */
  @Override
  public void startCDATA() throws SAXException
  {}

  /**
   * Report the start of DTD declarations, if any.
   */
  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException
  {}

  /**
   * Report the beginning of some internal and external XML entities.
   */
  @Override
  public void startEntity(String name)
  {
    logger.debug(new StringBuilder("startEntity\n\tname=").append(name).toString());
  }
}
