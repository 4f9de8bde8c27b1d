package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.HashMap;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The Class BaseSAXHandler.
 */
public abstract class BaseSAXHandler extends DefaultHandler implements LexicalHandler, DeploymentConstants {

    /** The executor. */
    protected Executor executor;

    /** The writer. */
    protected OutputStreamWriter writer; 

    /** The progress monitor. */
    protected IProgressMonitor monitor = null;

    /** The inside mappable object flag. */
    protected boolean inMappableObject; 

    /** The inside CDATA flag. */
    protected boolean inCDATA;

    /** The current mappable object name. */
    protected String currentMappableObject;

    /** The buffered document content. */
    protected StringBuilder sb;

    /** The operation. */
    protected DeploymentOp op = null;

    HashMap<String,String> map = new HashMap<String,String>();

    private static BaseLogger logger = BaseLogger.getBaseLogger(BaseSAXHandler.class, SubSystem.FDM);

    /**
     * Instantiates a new base SAX handler.
     *
     * @param op the op
     * @param executor the executor
     * @param writer the writer
     * @param monitor the monitor
     */
    public BaseSAXHandler(DeploymentOp op, Executor executor, OutputStreamWriter writer, IProgressMonitor monitor) {
        this.op = op;
        this.executor = executor;
        this.writer = writer;
        this.monitor = monitor;
        this.inMappableObject = false;
        this.inCDATA = false;
        this.currentMappableObject = "";
        this.sb = new StringBuilder();
    }	

    /**
     * Log an XML element start event.
     * @param uri Namespace URI
     * @param localName Local name
     * @param qName Qualified name
     * @param attributes Attributes 
     */
    protected void logStartElement(String uri, String localName, String qName, Attributes attributes) {

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < attributes.getLength(); i++) {
            String numStr = new StringBuilder("\n\t").append(new Integer(i+1).toString()).append(". ").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            buf.append(numStr).append("URI="); buf.append(attributes.getURI(i)); //$NON-NLS-1$
            buf.append(numStr).append("LocalName="); buf.append(attributes.getLocalName(i)); //$NON-NLS-1$
            buf.append(numStr).append("QName="); buf.append(attributes.getQName(i)); //$NON-NLS-1$
            buf.append(numStr).append("Type="); buf.append(attributes.getType(i)); //$NON-NLS-1$
            buf.append(numStr).append("Value="); buf.append(attributes.getValue(i)); //$NON-NLS-1$
        }
        logger.debug(new StringBuilder(
                "startElement").append("\n\turi=").append(uri).append("\n\tlocalName=").append(localName).append("\n\tqName=").append(qName).append("\n\tattributes=").append(buf.toString()).toString()); //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) {
        // All text outside CDATA goes through the same escaping as attribute values, except that a
        // double quote stays literal.
        logger.debug(new StringBuilder(
                "characters").append("\n\tch='").append(new String(ch, start, length)).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
        // Between startCDATA and endCDATA the raw characters are copied because the section
        // markers are already in the buffer. Escaping here would put literal entity text inside
        // the CDATA section.
        if (inCDATA) {
            // Do not escape special characters inside CDATA sections
            sb.append(ch, start, length);
        } else {
            cleanCopyToBuffer(sb, ch, start, length, false);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    public void endDocument() throws SAXException {	
        logger.debug("endDocument"); //$NON-NLS-1$
        flushBuffer();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#endPrefixMapping(java.lang.String)
     */
    public void endPrefixMapping(String prefix) {	
        logger.debug(new StringBuilder(
                "endPrefixMapping").append("\n\tprefix=").append(prefix).toString()); //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
     */
    public void warning(SAXParseException e) {
        // Warnings are only logged and parsing continues.
        logger.warn(new StringBuilder(
                "Recoverable parser warning").append("\n").append(Util.staticStackToString(e)).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
     */
    public void error(SAXParseException e) throws SAXParseException {
        // Recoverable errors are treated as fatal. DefaultHandler would ignore them, but
        // rethrowing stops the parse.
        throw e;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
     */
    public void fatalError(SAXParseException e) throws SAXParseException {
        throw e;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#ignorableWhitespace(char[], int, int)
     */
    public void ignorableWhitespace(char[] ch, int start, int length) {
        logger.debug(new StringBuilder(
                "whitespace").append("\n\tch='").append(new String(ch, start, length)).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
        // Whitespace is copied verbatim, so a CR here is not turned into &#xD; as it is in
        // characters().
        sb.append(ch, start, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#notationDecl(java.lang.String, java.lang.String, java.lang.String)
     */
    public void notationDecl(String name, String publicId, String systemId) {
        logger.debug(new StringBuilder(
                "notationDecl").append("\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 	
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction(String target, String data) {
        logger.debug(new StringBuilder(
                "processingInstruction").append("\n\ttarget=").append(target).append("\n\tdata=").append(data).toString());	  //$NON-NLS-1$ //$NON-NLS-2$ 	
        // Rebuilds the instruction in the output. The separating space is added only when there is
        // data, e.g. "<?target?>" versus "<?target data?>".
        sb.append("<?"); //$NON-NLS-1$
        sb.append(target);
        if (data != null && data.length() > 0) {
            sb.append(" "); //$NON-NLS-1$
            sb.append(data);
        }
        sb.append("?>"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String, java.lang.String)
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {	
        logger.debug(new StringBuilder(
                "resolveEntity").append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
        InputSource entity = null;
        // DefaultHandler returns null, so the parser resolves the system identifier itself.
        entity = super.resolveEntity(publicId, systemId);  	
        return entity;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#setDocumentLocator(org.xml.sax.Locator)
     */
    public void setDocumentLocator(Locator locator) {  	
        logger.debug(new StringBuilder(
                "setDocumentLocator").append("\n\tColumnNumber=").append(new Integer(locator.getColumnNumber()).toString()).append("\n\tLineNumber=").append(new Integer(locator.getLineNumber()).toString()).append("\n\tPublicId=").append(locator.getPublicId()).append("\n\tSystemId=").append(locator.getSystemId()).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#skippedEntity(java.lang.String)
     */
    public void skippedEntity(String name) {  
        logger.debug(new StringBuilder(
                "skippedEntity").append("\n\tname=").append(name).toString());  //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startDocument()
     */
    public void startDocument() {
        logger.debug("startDocument"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#startPrefixMapping(java.lang.String, java.lang.String)
     */
    public void startPrefixMapping(String prefix, String uri) {	
        logger.debug(new StringBuilder(
                "startPrefixMapping").append("\n\tprefix=").append(prefix).append("\n\turi=").append(uri).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.DefaultHandler#unparsedEntityDecl(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
     */
    public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) {
        logger.debug(new StringBuilder(
                "unparsedEntityDecl").append("\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).append("\n\tnotationName=").append(notationName).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 	
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
     */
    public void comment(char[] ch, int start, int length) {  
        logger.debug(new StringBuilder(
                "comment").append("\n\tch='").append(new String(ch, start, length)).append("'\n\tstart=").append(new Integer(start).toString()).append("\n\tlength=").append(new Integer(length).toString()).toString());  //$NON-NLS-1$ //$NON-NLS-2$ 
        // Comments reach this handler only if it is registered as the parser's lexical handler.
        // They are then reproduced unescaped.
        sb.append("<!--"); //$NON-NLS-1$
        sb.append(ch, start, length);
        sb.append("-->"); //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    public void endCDATA() {  
        logger.debug("endCDATA"); //$NON-NLS-1$
        // Closes the section opened in startCDATA and turns escaping back on for later text.
        sb.append("]]>"); //$NON-NLS-1$
        inCDATA = false;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#endDTD()
     */
    public void endDTD() { 
        logger.debug("endDTD");	   //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
     */
    public void endEntity(String name) {  
        logger.debug(new StringBuilder(
                "endEntity").append("\n\tname=").append(name).toString());   //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    public void startCDATA() {  
        logger.debug("startCDATA");	   //$NON-NLS-1$
        // Writing the marker into the buffer keeps the CDATA boundary in the output, because
        // characters() then copies the content unchanged.
        sb.append("<![CDATA["); //$NON-NLS-1$
        inCDATA = true;
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
     */
    public void startDTD(String name, String publicId, String systemId) {  
        logger.debug(new StringBuilder(
                "startDTD").append("\n\tname=").append(name).append("\n\tpublicId=").append(publicId).append("\n\tsystemId=").append(systemId).toString());   //$NON-NLS-1$ //$NON-NLS-2$
    }

    /* (non-Javadoc)
     * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
     */
    public void startEntity(String name) {  
        logger.debug(new StringBuilder(
                "startEntity").append("\n\tname=").append(name).toString());	  //$NON-NLS-1$ //$NON-NLS-2$	
    }

    /**
     * Converts the XML element node to a string except for the end tag which is added later
     * @param elem The XML element
     * @return The mapped element as a string without the closing of the start tag and without the end tag
     */
    protected StringBuilder convertElementToStringWithoutEndTag(Element elem) {
        // The result looks like <name a="x" b="y" with no closing '>', so the caller must append
        // '>' or "/>" and any end tag. Attribute order follows the NamedNodeMap, which DOM does
        // not tie to document order.
        StringBuilder sbElement = new StringBuilder();

        // Get the element name and attributes from the original element
        NamedNodeMap attributeNodes = elem.getAttributes();
        String qName = elem.getNodeName();

        // Output the element name
        sbElement.append(new StringBuilder("<").append(qName).toString()); //$NON-NLS-1$

        // Write out each attribute in the expected format and char encode the values
        for (int i = 0; i < attributeNodes.getLength(); i++) {
            Node attribute = attributeNodes.item(i);
            sbElement.append(new StringBuilder(" ").append(attribute.getNodeName()).append("=\"").toString());    //$NON-NLS-1$ //$NON-NLS-2$
            String val = attribute.getNodeValue();
            // Escapes quotes as well, so a value containing " cannot end the double-quoted
            // attribute early.
            cleanCopyToBuffer(sbElement, val.toCharArray(), 0, val.length(), true);
            sbElement.append("\"");    //$NON-NLS-1$
        }	
        return sbElement;
    }

    /**
     * Copies the source character buffer to the given string buffer while converting some characters in the string into escaped xml form.
     * For example, if the buffer contains the '<' character it is converted to '&lt;' before appending to the given string buffer.
     * The characters that are output in escaped xml form are <, >, &, CR, and " (the latter only in attribute values)
     * @param sb Output string buffer
     * @param ch Source character array
     * @param start Starting index of char array for source string
     * @param length Number of chars in source string
     * @param isAttributeValue True if the source string is an attribute value
     */
    protected void cleanCopyToBuffer(StringBuilder sb, char ch[], int start, int length, boolean isAttributeValue) {  
        // The range [start, end) is exclusive of end.
        int end = start + length;

        for (int i = start; i < end; i++) {
            char c = ch[i];
            switch(c) {
            case '<' :   { sb.append("&lt;");  break; } //$NON-NLS-1$
            case '>' :   { sb.append("&gt;");  break; } //$NON-NLS-1$
            case '&' :   { sb.append("&amp;"); break; } //$NON-NLS-1$
            // A literal CR would be normalised to LF when the output is parsed again. The
            // character reference keeps it.
            case '\r' :  { sb.append("&#xD;"); break; } //$NON-NLS-1$
            // Quotes need escaping only inside attribute values; in element text they are written
            // as they are.
            case '"' :   { if (isAttributeValue) {sb.append("&quot;");} else {sb.append('\"');}  break; } //$NON-NLS-1$
            default : sb.append(c);
            }
        }
        return ;
    }

    /**
     * Flush the first part of the output character buffer.
     * @param numChars The number of characters to flush
     * @throws SAXException Error flushing stream
     */
    protected void flushBuffer(int numChars) throws SAXException {
        try { 
            // numChars larger than the buffer length throws StringIndexOutOfBoundsException, which
            // is rethrown as a SAXException. If the write fails, the delete below is skipped and
            // the characters stay buffered.
            String subStr = sb.substring(0, numChars);
            // With no writer, or in validation (whose writer takes only the validation items), the
            // characters are still removed, so the handler can run without producing output.
            if (this.writer != null && op.getOperationType() != OperationType.VALIDATE_FOR_IMPORT) {
                writer.write(subStr);
            }
            sb.delete(0, numChars);
        } catch (IOException e) {
            throw new SAXException(e);
        } catch (StringIndexOutOfBoundsException e) {
            throw new SAXException(e);
        }
        return;
    }
    
    /**
     * Flush the entire remaining output character buffer.
     * @throws SAXException Error flushing output buffer.
     */
    protected void flushBuffer() throws SAXException {
        // An empty buffer writes nothing.
        if (sb.length() > 0) {
            try {
                if (this.writer != null && op.getOperationType() != OperationType.VALIDATE_FOR_IMPORT) {
                    String strSB = sb.toString();
                    // If the string in the buffer ends with a CRLF then write all the characters without the CRLF.
                    if (strSB.endsWith("\r\n")) {  //$NON-NLS-1$
                        strSB = strSB.substring(0, strSB.length() - 2);
                    }
                    writer.write(strSB);
                }
                // Overwrite the flushed buffer content
                int len = sb.length();
                // setLength(0) keeps the backing array and does not erase it. Overwriting first
                // stops the flushed text from staying in memory while the capacity is reused.
                for (int i = 0; i<len; i++) {
                    sb.setCharAt(i, '%');
                }
                // Delete all contents from the string buffer but keep its capacity
                sb.setLength(0);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        return;
    }

    /**
     * Gets the leading characters before the first left angle bracket.
     *
     * @param sb the buffer for the object's content
     * @return the leading chars
     */
    protected String getLeadingChars(StringBuilder sb) {
        String sLeadingChars = ""; //$NON-NLS-1$
        int indexOfFirstLeftAngle = sb.indexOf("<"); //$NON-NLS-1$
        // Returns "" both when the text starts with '<' and when there is no '<'. For "\n
        // <Obj>" it returns "\n    ".
        if (indexOfFirstLeftAngle > 0) {
            sLeadingChars = sb.substring(0, indexOfFirstLeftAngle);
        }
        return sLeadingChars;
    }

    /**
     * Gets the trailing characters after the last right angle bracket.
     *
     * @param sb the buffer for the object's content
     * @return the trailing chars
     */
    protected String getTrailingChars(StringBuilder sb) {
        String sTrailingChars = ""; //$NON-NLS-1$
        int len = sb.length();
        int indexOfLastRightAngle = sb.lastIndexOf(">"); //$NON-NLS-1$
        // For "<a/>\n" (length 5, last '>' at 3) this returns "\n". With no '>' at all the index
        // is -1, so the whole non-empty buffer is returned.
        if (indexOfLastRightAngle < (len-1)) {
            sTrailingChars = sb.substring(indexOfLastRightAngle+1);
        }
        return sTrailingChars;
    }

    /**
     * Returns a nice string representation of the current mapping object
     * @param name The name of the object
     * @param id The id of the object
     * @param type The name of the object's class
     * @return The string
     */
    protected String getObjectDescription(String name, String id, String type) {
        String [] values = new String[] {Util.getString(name, "(Unknown name)"), Util.getString(id, "(Unknown id)"), Util.getString(type, "(Unknown type)")}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        StringBuilder desc = new StringBuilder();
        desc.append(NLS.bind(Messages.MapperSAXHandler_103, values));
        return desc.toString();
    }

    /**
     * Traverse through the documents nodes and compute the estimated total size of the leaf node content.
     *
     * @param node the node
     * @return the double
     * @throws AbortOperationException the abort operation exception
     */
    protected double computeEstimatedSize(Node node) throws AbortOperationException {
        double estimatedSize = 0.0;

        try {
            // Get all the node's child nodes and recursively traverse them
            NodeList childNodeList = node.getChildNodes();
            int numNodes = childNodeList.getLength();
            // Only leaves are counted; a node with children adds just the sum of its descendants.
            // Attributes are not child nodes, so they never count.
            if (numNodes > 0) {        
                for (int i = 0; i < numNodes; i++) {
                    Node childNode = childNodeList.item( i );
                    estimatedSize += computeEstimatedSize(childNode);
                }
                // done - return
                return estimatedSize;
            }

            // Leaf node - add up the actual text to be moved
            String parentNodeName = node.getParentNode().getNodeName();
            String nodeValue = node.getNodeValue();
            String nodeName = node.getNodeName();

            // Check for a comment
            if (nodeName.equalsIgnoreCase("#comment")) { //$NON-NLS-1$
                // Comments are not counted as content.
                return 0;
            }

            // If there is content then add it up
            else if (nodeValue != null && !nodeName.equals("")) { //$NON-NLS-1$
                // ExternalRef -- get the file size
                if (parentNodeName.equalsIgnoreCase("ExternalRef")) { //$NON-NLS-1$
                    // The text of an ExternalRef leaf is passed to Util.getFileSize, and that
                    // result replaces the text length.
                    estimatedSize = Util.getFileSize(nodeValue);
                    return estimatedSize;

                    // EncodedContent - add the decoded length of the base64 string
                } else if (parentNodeName.equalsIgnoreCase("EncodedContent")) { //$NON-NLS-1$
                    int encodedLen = nodeValue.length();
                    // Base64 holds 6 bits per character, e.g. 8 chars give 48 bits = 6 bytes.
                    // Padding is not subtracted, so "QQ==" estimates 3 bytes.
                    estimatedSize = (encodedLen * 6) / 8;
                    return estimatedSize;
                } 

                // Otherwise just add the content length
                else {
                    estimatedSize = nodeValue.length();
                    return estimatedSize;
                }
                // If no value then add 1
            } else {
                // A leaf with no value, or with an empty node name, counts as 1.
                estimatedSize = 1;
                return estimatedSize;
            }            
        } catch (Exception e) {
            throw new AbortOperationException(e);
        }
    }

    /**
     * Write modified object xml to StringBuilder in pretty XML format instead of a single line.
     *
     * @param sb the buffer for the object's content
     * @param document the document
     * @throws AbortOperationException the abort operation exception
     */
    protected void writeModifiedObjectXML(StringBuilder sb, Document document) throws AbortOperationException {
        // These must be captured before the buffer is replaced below, because the transform output
        // loses the surrounding whitespace.
        String leadingChars = getLeadingChars(sb);
        String trailingChars = getTrailingChars(sb);

        StringWriter writer = new StringWriter();
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // An empty value allows no protocol, so the transform never fetches an external DTD or
        // stylesheet. An implementation that does not recognise these attributes throws
        // IllegalArgumentException, which is not caught here.
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");   //$NON-NLS-1$
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,"");  //$NON-NLS-1$
        
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            String msg = Messages.MapperSAXHandler_104;
            throw new AbortOperationException(msg, e);
        }
        transformer.setOutputProperty(OutputKeys.INDENT,"yes"); //$NON-NLS-1$
        // This namespaced output property sets 4-space indentation on the JDK's built-in
        // transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");  //$NON-NLS-1$ //$NON-NLS-2$
        // The result is placed back among other buffered output, where an XML declaration would
        // not be well formed.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");  //$NON-NLS-1$
        try {
            transformer.transform(new DOMSource(document), new StreamResult(writer));
        } catch (TransformerException e) {
            String msg = NLS.bind(Messages.MapperSAXHandler_109, currentMappableObject);
            throw new AbortOperationException(msg, e);
        }

        // Build string containing the pretty XML and reset the buffer with the new pretty XML
        sb.setLength(0);
        sb.append(writer.getBuffer());

        // Put back the leading chars if any
        if (leadingChars.length() > 0) {
            // Restores the indentation that came before the object so it lines up with the
            // surrounding output.
            sb.insert(0, leadingChars);
        }

        // Put back the trailing chars if any
        if (trailingChars.length() > 0) {
            sb.append(trailingChars);
        }

        return;
    }
}
