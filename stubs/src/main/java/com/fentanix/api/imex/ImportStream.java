/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The XML stream a data set is read from: one root element (of the given name) holding one element per object. */
public class ImportStream {
    private final InputStream in;
    private final String rootElement;
    private final Connection connection;
    private List<Element> objects;

    public ImportStream(InputStream in, String rootElement) {
        this(in, rootElement, null);
    }

    /** @param connection the destination of an import */
    public ImportStream(InputStream in, String rootElement, Connection connection) {
        this.in = in;
        this.rootElement = rootElement;
        this.connection = connection;
    }

    /** The destination of an import, or null. */
    public Connection getConnection() {
        return connection;
    }

    /** The object elements, read on first use. */
    List<Element> objects() {
        if (objects == null) {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                if (!root.getTagName().equals(rootElement)) {
                    throw new IllegalStateException("The data set's root element is " + root.getTagName() + ", not " + rootElement + ".");
                }
                objects = elements(root);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read the data set: " + e.getMessage(), e);
            }
        }
        return objects;
    }

    /** The child elements of e. */
    static List<Element> elements(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    public void close() throws XMLStreamException, IOException {
        in.close();
    }
}
