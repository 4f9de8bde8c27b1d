/* Stand-in for the forms library (outside code that can't be had); see README, "Stand-ins". */
package com.PureEdge.xfdl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.PureEdge.error.UWIException;

/** A node of an XFDL form (the form itself is its root node). */
public class FormNodeP {
	private static final Pattern INSTANCE = Pattern.compile("instance\\(\\s*['\"]?([^'\")]*)['\"]?\\s*\\)(.*)", Pattern.DOTALL);
	private final Element e;

	public FormNodeP(Element e) {
		this.e = e;
	}

	/**
	 * Follows a reference "page.item.option[child]...[n]": page and item by their sid, options by
	 * name, a bracketed name picks the child element of that name, a bracketed number the n-th
	 * child element. Starts at scope, or at the form when scope is null. null when nothing matches.
	 */
	public FormNodeP dereferenceEx(Object scope, String ref, int a, int flags, Object b) {
		Element n = scope instanceof FormNodeP ? ((FormNodeP) scope).e : e.getOwnerDocument().getDocumentElement();
		String[] parts = ref.split("\\.");
		for (int i = 0; i < parts.length && n != null; i++) {
			String[] tok = parts[i].split("\\[");
			n = child(n, i < 2 ? "@" + tok[0] : tok[0]);
			for (int j = 1; j < tok.length && n != null; j++)
				n = child(n, tok[j].substring(0, tok[j].length() - 1));
		}
		return n == null ? null : new FormNodeP(n);
	}

	/** Child element: "@sid" by sid attribute, a number by position, else by qualified or local name. */
	private static Element child(Element parent, String key) {
		int pos = key.matches("\\d+") ? Integer.parseInt(key) : -1;
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (!(c instanceof Element))
				continue;
			Element ce = (Element) c;
			if (pos == 0 || pos < 0 && (key.startsWith("@") ? key.substring(1).equals(ce.getAttribute("sid"))
					: key.equals(ce.getNodeName()) || key.equals(ce.getLocalName())))
				return ce;
			pos--;
		}
		return null;
	}

	public String getAttribute(Object namespace, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public void setAttribute(Object namespace, String name, String value) {
		e.setAttribute(name, value);
	}

	public String getLocalName() {
		return e.getLocalName();
	}

	public void destroy() {
	}

	/** The node an XForms reference "instance('id')/path" selects in the model with this id. */
	private Node select(String modelId, String ref) throws UWIException {
		Matcher m = INSTANCE.matcher(ref.trim());
		NodeList models = e.getOwnerDocument().getElementsByTagNameNS("*", "model");
		for (int i = 0; m.matches() && i < models.getLength(); i++) {
			Element model = (Element) models.item(i);
			if (modelId != null && !modelId.equals(model.getAttribute("id")))
				continue;
			for (Node c = model.getFirstChild(); c != null; c = c.getNextSibling())
				if ("instance".equals(c.getLocalName()) && (m.group(1).isEmpty() || m.group(1).equals(((Element) c).getAttribute("id")))) {
					Node root = c.getFirstChild();
					while (root != null && !(root instanceof Element))
						root = root.getNextSibling();
					String path = m.group(2).trim().replaceFirst("^/", "");
					try {
						Node n = path.isEmpty() ? root : (Node) XPathFactory.newInstance().newXPath().evaluate(path, root, XPathConstants.NODE);
						if (n != null)
							return n;
					} catch (Exception ex) {
						throw new UWIException("Bad reference " + ref + ": " + ex.getMessage());
					}
				}
		}
		throw new UWIException("Reference " + ref + " selects nothing in model " + modelId);
	}

	public byte[] extractXFormsInstance(String modelId, String ref, boolean a, boolean b, Object c, Object d) throws UWIException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(select(modelId, ref), out, false);
		return out.toByteArray();
	}

	/** Replaces the selected node with the XML read from data. */
	public void updateXFormsInstance(String modelId, String ref, Object node, Reader data, int flags) throws UWIException {
		Node old = select(modelId, ref);
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element n = f.newDocumentBuilder().parse(new InputSource(data)).getDocumentElement();
			old.getParentNode().replaceChild(old.getOwnerDocument().importNode(n, true), old);
		} catch (Exception ex) {
			throw new UWIException("Cannot update " + ref + ": " + ex.getMessage());
		}
	}

	public void writeForm(OutputStream out, Object a, int flags) throws UWIException {
		write(e.getOwnerDocument(), out, true);
	}

	private static void write(Node n, OutputStream out, boolean declaration) throws UWIException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			t.transform(new DOMSource(n), new StreamResult(out));
		} catch (Exception ex) {
			throw new UWIException("Cannot write form: " + ex.getMessage());
		}
	}
}
