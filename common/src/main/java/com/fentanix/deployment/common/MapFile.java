/*
 * Loads a mapping document, either from a file path or from an XML string, and answers lookups
 * that map a source value to a destination value. The constructor decides between file and string
 * and whether mapping is enabled. loadMappingDoc must run before the lookup methods, because they
 * query doc and, for principal maps, principalHash, and only loadMappingDoc fills these. A lookup
 * tries the principal hash first (principal maps only), then the Cache, then an XPath query built
 * from its arguments, and caches what the XPath query finds. Outcomes update the optional Status
 * counters. A missing mapping throws MappingException, and a "###" destination throws
 * AbortOperationException.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.MappingException;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapFile {

  // this mapType is "Principal" for people and any other (i.e.: "Class",
  // "Folder") for content
  private String mapType = null;
  /**
   * True only for "YES" or "TRUE" in any case; any other value, null included, leaves it false,
   * and then loadMappingDoc only logs a warning and loads nothing.
   */
  private boolean use = false;
  private String mapFilename = null;
  private String xml = null;
  /**
   * Set in the constructor from Util.looksLikeXML. It picks whether xml or mapFilename is filled,
   * and the other one stays null.
   */
  private boolean usesXMLString = false;
  private Document doc = null;
  /**
   * Built only by loadMappingDoc, and only when the map type is Principal. getMappedValue queries
   * it before the cache and before XPath.
   */
  private PrincipalDataMapParser.PrincipalHash principalHash = null;
  /**
   * Memoized result of the "###" query. loadMappingDoc resets it to null so that a reload computes
   * it again.
   */
  private NodeList unmappedMapItemNodes = null;
  private Status status = null;

  public void setStatus(Status status) {
    this.status = status;
  }

  /**
   * The increment methods forward to status only when one has been set, and do nothing otherwise.
   */
  public void incrementSuccessCount() {
    if (status != null) {
      status.incrementSuccessCount();
    }
  }

  public void incrementFailCount() {
    if (status != null) {
      status.incrementFailCount();
    }
  }

  public void incrementWarningCount() {
    if (status != null) {
      status.incrementWarningCount();
    }
  }

  /**
   * Entries are added only after a successful XPath lookup. loadMappingDoc does not reset the
   * cache, so values cached before a reload are still returned afterwards.
   */
  private Cache cache = new Cache();
  private boolean useCache = true;
  /**
   * When true, each lookup logs the XPath it built at debug level.
   */
  private boolean traceON = false;
  /**
   * Holds the file's time from Util.getTimeStamp or, for an XML string, the time of loading. It
   * stays 0 until an enabled load has run.
   */
  private long lastModifiedTimeStamp = 0L; // last modified time stamp for
              // mapfile

  private boolean isDirty = false; // set when the mapped data is edited

  /**
   * loadMappingDoc clears this flag at its end, even when mapping is disabled.
   */
  public void setDirtyFlag() {
    isDirty = true;
  }

  public boolean isDirty() {

    return isDirty;
  }

  private static BaseLogger logger = BaseLogger
    .getBaseLogger(MapFile.class, SubSystem.FDM);

  /**
   * Passes the enum constant's toString result as the type name.
   */
  public MapFile(DeploymentConstants.MapType mapType, String use,
      String mapFilenameOrXMLString) {
    this(mapType.toString(), use, mapFilenameOrXMLString);
  }

  /**
   * Text that Util.looksLikeXML accepts is kept as the XML source; anything else is treated as a
   * file name.
   */
  MapFile(String mapType, String use, String mapFilenameOrXMLString) {
    this.mapType = mapType;

    if (Util.looksLikeXML(mapFilenameOrXMLString)) {
      this.usesXMLString = true;
      this.xml = mapFilenameOrXMLString;
    } else {
      this.usesXMLString = false;
      this.mapFilename = mapFilenameOrXMLString;
    }

    if (use != null) {
      this.use = "YES".equalsIgnoreCase(use) || "TRUE".equalsIgnoreCase(use);
    }
  }

  /**
   * "Class:Doc" gives "Class". Input with no tokens, such as "" or ":", is returned unchanged.
   */
  static String getPrimaryType(String type) {

    StringTokenizer st = new StringTokenizer(type, ":");

    return st.hasMoreTokens() ? st.nextToken() : type;
  }

  /**
   * "Class:Doc" gives "Doc", "Class" gives null, and "A:B:C" gives "B".
   */
  public static String getSubType(String type) {
    String subMapType = null;

    StringTokenizer st = new StringTokenizer(type, ":");
    if (st.hasMoreTokens()) {
      st.nextToken();
      if (st.hasMoreTokens()) {
        subMapType = st.nextToken();
      }
    }
    return subMapType;
  }

  public String getType() {
    return this.mapType;
  }

  public String getMapFile() {
    return this.mapFilename;
  }

  public String getXMLString() {
    return this.xml;
  }

  public boolean isUsable() {
    return this.use;
  }

  /**
   * Returns null until an enabled loadMappingDoc has run, and null again after unloadMappingDoc.
   */
  public Document getDoc() {
    return this.doc;
  }

  /**
   * Counts the MapItem entries whose destination is "###", loading the document first if needed.
   * It returns 0 when the query yields no node list.
   */
  public int getNumberOfUnmappedMapItems() throws AbortOperationException {

    int numUnmappedMapItems = 0;
    NodeList unmappedMapItemNodes = getUnmappedMapItemNodes();

    if (unmappedMapItemNodes != null) {
      numUnmappedMapItems = unmappedMapItemNodes.getLength();
    }

    return numUnmappedMapItems;
  }

  private NodeList getUnmappedMapItemNodes() throws AbortOperationException {

    if (unmappedMapItemNodes != null) {
      return unmappedMapItemNodes;
    }

    // Selects each MapItem whose Destination has a child element whose text is exactly "###".
    XPathExpression expUnmappedDestinationEntries = XPathUtil
      .compileExpStatic("/DataMap/List/MapItem"
          + "[Destination[*[text()=\"###\"]]]");

    if (doc == null) {
      loadMappingDoc();
    }

    try {
      unmappedMapItemNodes = (NodeList) expUnmappedDestinationEntries
        .evaluate(doc, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
      incrementFailCount();
      String message = "Error occurred while checking for unmapped entries.\n\n"
          + e.getLocalizedMessage();

      throw new AbortOperationException(message, e);
    }

    return unmappedMapItemNodes;
  }

  /**
   * Drops only the document. principalHash, the cache and any memoized unmapped nodes are kept, so
   * the unmapped count keeps its old value without reloading.
   */
  public void unloadMappingDoc() {
    this.doc = null;
  }

  public long getTimeStamp() {
    return lastModifiedTimeStamp;
  }

  /**
   * Resets the memoized unmapped nodes first, so that a reload cannot report counts from the
   * previous document.
   */
  public void loadMappingDoc() throws AbortOperationException {

    unmappedMapItemNodes = null;

    if (!isUsable()) {
      logger.warn("[" + mapType + "] mapping is disabled.");
    } else {
      // In file mode, a null or empty file name counts a failure and aborts before the timestamp
      // is read or anything is loaded.
      if (!usesXMLString
          && (mapFilename == null || mapFilename.length() == 0)) {
        incrementFailCount();
        String msg = NLS.bind(Messages.MapFile_5, mapType);
        throw new AbortOperationException(msg);
      }

      // set the mapping schema
      String schemaPath = "res/DataMap_" + mapType + ".xsd";

      // store the time stamp of last modification of the mapping
      if (!usesXMLString) {
        // Stores the source's modification time, which getTimeStamp returns.
        lastModifiedTimeStamp = Util.getTimeStamp(mapFilename);
      } else {
        lastModifiedTimeStamp = (new Date()).getTime();
      }

      // "Service" maps, matched in any case, are loaded without a schema. Every other type is
      // validated against res/DataMap_<type>.xsd, so type "Folder" uses res/DataMap_Folder.xsd.
      if (mapType.equalsIgnoreCase("Service")) {
        if (usesXMLString) {
          doc = XPathUtil.loadXMLDocFromString(xml, null);
        } else {
          doc = XPathUtil.createXMLDocumentFromFile(mapFilename);
        }
      } else {
        // Load the XML file
        if (usesXMLString) {
          doc = XPathUtil.loadXMLDocFromString(xml,
            "com.fentanix.deployment.common", schemaPath);
        } else {
          doc = XPathUtil.loadXMLDocFromFile(mapFilename,
            "com.fentanix.deployment.common", schemaPath);
        }

        // principal hash table for faster lookup
        if (mapType.equalsIgnoreCase("Principal")) {
          // The principal source is parsed a second time into a hash for fast lookups. Each parser
          // exception counts a failure and is rethrown as AbortOperationException carrying the
          // same message.
          try {
            if (usesXMLString) {
              principalHash = PrincipalDataMapParser.getPrincipalHash(xml);
            } else {
              principalHash = PrincipalDataMapParser
                .getPrincipalHash(mapFilename);
            }
          } catch (FileNotFoundException e) {
            incrementFailCount();
            String msg = e.getLocalizedMessage();

            throw new AbortOperationException(msg, e);
          } catch (XMLStreamException e) {
            incrementFailCount();
            String msg = e.getLocalizedMessage();

            throw new AbortOperationException(msg, e);
          } catch (UnsupportedEncodingException e) {
            incrementFailCount();
            String msg = e.getLocalizedMessage();

            throw new AbortOperationException(msg, e);
          }
        }
      }

      logger.info("[" + mapType + "] mapping is enabled.");
    }

    isDirty = false;
  }

  public static String makeQuoteTolerantXPathString(String text) {
    // Builds an XPath string literal that may contain both single and double
    // quotes: runs of text are wrapped in the quote kind they do not contain
    // and joined with concat() when more than one run is needed.

    // create list of params to send to concatenation mechanism
    Vector<StringBuffer> params = new Vector<StringBuffer>();
    StringBuffer output = new StringBuffer();

    boolean inSingleQuote = false;
    boolean inDoubleQuote = false;

    // Worked trace for a'b"c: a, the ' and b collect into one run. The " closes that run, which is
    // wrapped as "a'b", and starts a new run ". Then c is appended, and at the end the open run is
    // wrapped as '"c'. The result is concat("a'b",'"c').
    for (int i = 0; i < text.length(); i++) {
      String t = String.valueOf(text.charAt(i));
      boolean isSingleQuote = t.equals("'");
      boolean isDoubleQuote = t.equals("\"");

      if (!inSingleQuote && !inDoubleQuote) {
        // append any text not inside a quote
        output.append(t);
        inSingleQuote = (isSingleQuote) ? !inSingleQuote : inSingleQuote;
        inDoubleQuote = (isDoubleQuote) ? !inDoubleQuote : inDoubleQuote;
      } else if (inSingleQuote && isDoubleQuote) {
        // handle a double quote after a single quote
        addLeadingAndTrailingQuotes(output, "\"");
        params.add(output); // Store output
        output = new StringBuffer(t); // t is the double quote
        inSingleQuote = false;
        inDoubleQuote = true;
      } else if (inDoubleQuote && isSingleQuote) {
        // handle a single quote after a double quote
        addLeadingAndTrailingQuotes(output, "'");
        params.add(output);
        output = new StringBuffer(t); // t is the single quote
        inSingleQuote = true;
        inDoubleQuote = false;
      } else {
        // okay to append the text literally until we reach the next quote
        output.append(t);
      }
    }

    // Plain abc never enters a quote, stays a single run and gets wrapped below as "abc". It's
    // ends inside the single quote and is wrapped here as "It's".
    if (output.length() > 0) {
      // must wrap whatever is still inside the Buffer
      if (inSingleQuote) {
        addLeadingAndTrailingQuotes(output, "\"");
      } else if (inDoubleQuote) {
        addLeadingAndTrailingQuotes(output, "'");
      }

      params.add(output);
    }

    // if params.size() > 1 then we need to concatenate each param
    // concat(param, param, param, ..., param )
    // else output param "as-is"
    StringBuffer result = new StringBuffer();
    int numParams = params.size();

    if (numParams == 0) {
      // an empty value becomes an empty string literal
      result.append("\"\"");
    } else if (numParams != 1) {
      final String commaSeparator = ",";
      boolean firstEntry = true;

      result.append("concat(");

      Iterator<StringBuffer> itParams = params.iterator();
      while (itParams.hasNext()) {
        if (firstEntry) {
          firstEntry = false;
        } else {
          result.append(commaSeparator);
        }

        StringBuffer buf = itParams.next();
        if (doesNotContainAnyTypeOfQuote(buf)) {
          addLeadingAndTrailingQuotes(buf, "\"");
        }
        result.append(buf);
      }

      result.append(")");
    } else {
      // a single param is used as the result directly
      result = params.get(0);
      if (doesNotContainAnyTypeOfQuote(result)) {
        addLeadingAndTrailingQuotes(result, "\"");
      }
    }

    return result.toString();
  }

  /**
   * Returns true only when the buffer contains neither ' nor ".
   */
  private static boolean doesNotContainAnyTypeOfQuote(StringBuffer buf) {
    if ((buf.indexOf("'") < 0) && (buf.indexOf("\"") < 0)) {
      return true;
    }

    // if we do contain any type of quote, return false
    return false;
  }

  /**
   * Changes the given buffer in place, adding the same quote mark at both ends.
   */
  private static void addLeadingAndTrailingQuotes(StringBuffer buf,
      String quotationMarks) {
    buf.insert(0, quotationMarks);
    buf.append(quotationMarks);
  }

  public String getMappedValue(String subTypeItem, String sourceTag,
      String sourceItem, String sourceValue, String destinationTag,
      String destinationItem) throws AbortOperationException, MappingException {

    String matchedValue = null;

    // For ShortName the value is lower-cased before the hash lookup. A null or "###" result from
    // the hash falls through to the cache and XPath, so the usual failure handling reports it.
    if ("Principal".equals(mapType)) {
      matchedValue = principalHash.getValue(
        "ShortName".equals(sourceItem) ? sourceValue.toLowerCase()
            : sourceValue, destinationItem);

      // we take advantage of the hash lookup and process the "###" replacement here too
      if (matchedValue != null && !matchedValue.equalsIgnoreCase("###")) {
        incrementSuccessCount();
        return matchedValue;
      }

      // if "###" is found we fall through the traditional method to cause the trace fail message.
    }

    // Turning null into "" makes the cache key and the @type predicate treat a null subtype and an
    // empty one the same way.
    subTypeItem = subTypeItem != null ? subTypeItem : "";

    if (useCache) {
      matchedValue = cache.getValue(mapType, subTypeItem, sourceTag,
        sourceItem, sourceValue, destinationTag, destinationItem);
      if (matchedValue != null) {
        incrementSuccessCount();
        return matchedValue;
      }
    }

    StringBuilder sExp = new StringBuilder(100);
    sExp.append("/DataMap/List/MapItem");
    if (subTypeItem != null && subTypeItem.length() > 0) {
      sExp.append("[@type='" + subTypeItem + "']");
    }

    String quoteTolerantSourceValue = makeQuoteTolerantXPathString(sourceValue);

    // principal ShortName values are matched in lower case
    if (mapType.equals("Principal") && sourceItem.equals("ShortName")) {
      // Lower-casing the finished literal keeps the XPath comparison in line with the lower-cased
      // hash lookup. Any concat( wrapper is already lower case, so the expression stays valid.
      quoteTolerantSourceValue = quoteTolerantSourceValue.toLowerCase();
    }

    sExp.append("/" + sourceTag + "[" + sourceItem + "="
        + quoteTolerantSourceValue + "]/../" + destinationTag + "/"
        + destinationItem);

    if (traceON) {
      logger.debug("getReplacementUsingXPath - Path: " + sExp);
    }
    try {

      // Returns null when no node matches, which is different from an empty string.
      matchedValue = loadNodeValue(doc, sExp.toString());

      // handle the mapping issue
      if (matchedValue == null) {
        incrementFailCount();
        String[] values = { mapType, sourceItem, sourceValue };
        String msg = NLS.bind(Messages.MapFile_6, values);
        throw new MappingException(msg);
      } else {
        // A "###" destination is logged and thrown. The catch below then counts the failure and
        // appends the query details to the message.
        if (matchedValue.equalsIgnoreCase("###")) {
          String[] values = { mapType, sourceItem, sourceValue };
          String msg = NLS.bind(Messages.MapFile_7, values);
          logger.error(msg);
          throw new AbortOperationException(msg);
        } else {
          // Only real destination values reach the cache; "###" results and misses never get
          // cached.
          if (useCache) {
            // add entry to cache.
            cache.addValue(mapType, subTypeItem, sourceTag, sourceItem, sourceValue,
              destinationTag, destinationItem, matchedValue);
          }
          incrementSuccessCount();
        }
      }

    } catch (AbortOperationException e) {
      // This also catches XPath errors from loadNodeValue. Messages.MapFile_8 is bound with seven
      // values, ending with the XPath that was built, and appended to the message.
      incrementFailCount();
      String msg = e.getLocalizedMessage();

      String[] values = { mapType, sourceTag, sourceItem, sourceValue,
        destinationTag, destinationItem, sExp.toString() };
      msg = msg + NLS.bind(Messages.MapFile_8, values);

      throw new AbortOperationException(msg, e);
    }

    return matchedValue;
  }

  /**
   * Uses a two-stage query. It first finds the MapItem whose Source matches sourceOSId, then
   * searches that item's <type>List for the <type>Item whose Source matches sourceValue. With type
   * Pool and item Id this gives
   * /DataMap/List/MapItem/Source[Id=…]/../PoolList/PoolItem/Source[Id=…]/../Destination/<destinationItem>.
   */
  public String getStorageMappedValue(String type, String sourceOSId,
      String sourceItem, String sourceValue, String destinationItem)
      throws MappingException, AbortOperationException {

    String matchedValue = null;

    if (useCache) {
      // The cache subtype combines type and sourceOSId, for example "Pool:os1", so the same value
      // under a different sourceOSId is cached separately.
      matchedValue = cache.getValue(mapType, type + ":" + sourceOSId, "Source", sourceItem,
        sourceValue, "Destination", destinationItem);
      if (matchedValue != null) {
        incrementSuccessCount();
        return matchedValue;
      }
    }

    StringBuilder sExp = new StringBuilder(100);
    sExp.append("/DataMap/List/MapItem");
    sExp.append("/Source[" + sourceItem + "="
        + makeQuoteTolerantXPathString(sourceOSId) + "]/../" + type + "List/"
        + type + "Item");

    String quoteTolerantSourceValue = makeQuoteTolerantXPathString(sourceValue);

    sExp.append("/Source[" + sourceItem + "=" + quoteTolerantSourceValue
        + "]/../" + "Destination" + "/" + destinationItem);

    if (traceON) {
      logger.debug("getReplacementUsingXPath - Path: " + sExp);
    }

    try {
      matchedValue = loadNodeValue(doc, sExp.toString());
      // handle the mapping issue
      if (matchedValue == null) {
        incrementFailCount();
        String[] values = { mapType, sourceItem, sourceValue };
        String msg = NLS.bind(Messages.MapFile_6, values);
        throw new MappingException(msg);
      } else {
        if (matchedValue.equalsIgnoreCase("###")) {
          String[] values = { mapType, sourceItem, sourceValue };
          String msg = NLS.bind(Messages.MapFile_7, values);
          logger.error(msg);

          throw new AbortOperationException(msg);
        } else {
          if (useCache) {
            // add entry to cache.
            cache.addValue(mapType, type + ":" + sourceOSId, "Source", sourceItem, sourceValue,
              "Destination", destinationItem, matchedValue);
          }
          incrementSuccessCount();
        }
      }

    } catch (AbortOperationException e) {
      incrementFailCount();
      String msg = e.getLocalizedMessage();

      String[] values = { mapType, "Source", sourceItem, sourceValue,
        "Destination", destinationItem, sExp.toString() };
      msg = msg + NLS.bind(Messages.MapFile_8, values);

      throw new AbortOperationException(msg, e);
    }

    return matchedValue;
  }

  /**
   * Compiles the expression with XPathUtil.compileExpStatic2 and evaluates it for a single node.
   * It returns null when nothing matches, and wraps XPath errors in AbortOperationException.
   */
  private String loadNodeValue(Document doc, String sExp)
      throws AbortOperationException {
    try {
      XPathExpression exp = XPathUtil.compileExpStatic2(sExp);

      Node node = null;

      String sNodeVal = null;

      node = (Node) exp.evaluate(doc, XPathConstants.NODE);

      if (node != null) {
        sNodeVal = node.getTextContent();

        // A matched node with null text content is turned into "", so that null keeps meaning only
        // that nothing matched.
        if (sNodeVal == null) {
          sNodeVal = "";
        }
      }

      return sNodeVal;

    } catch (XPathExpressionException e) {
      throw new AbortOperationException(e);
    }
  }
}
