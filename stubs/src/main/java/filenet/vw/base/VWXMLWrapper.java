/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.base;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import filenet.vw.api.VWException;

/** An XML text held as a DOM document, and helpers that find child elements by name. */
public class VWXMLWrapper {
	private final Document doc;

	public VWXMLWrapper(String xml) throws VWException {
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new VWException("Cannot parse XML: " + e.getMessage(), e);
		}
	}

	public Document getDocument() {
		return doc;
	}

	public Node getRootNode() {
		return doc.getDocumentElement();
	}

	/** The document as XML text, without declaration. */
	public String toString() {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Node[] getNodesNamed(Node parent, String name) {
		List<Node> l = new ArrayList<Node>();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && name.equals(c.getNodeName()))
				l.add(c);
		return l.toArray(new Node[0]);
	}

	public static Node getNodeNamed(Node parent, String name) {
		Node[] n = getNodesNamed(parent, name);
		return n.length == 0 ? null : n[0];
	}

	/** Text of the named child element, or null. */
	public static String getNodeValue(Node parent, String name) {
		Node n = getNodeNamed(parent, name);
		return n == null ? null : n.getTextContent();
	}

	/** Value of the attribute, or null when absent. */
	public static String getNodeAttribute(Node node, String name) {
		Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
		return a == null ? null : a.getNodeValue();
	}
}
