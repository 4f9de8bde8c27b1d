/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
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

/** DOM helpers and access to the stand-in domain file ($CE_STANDIN_DIR/HOST-PORT.xml). */
final class PEStore {

	static File domainFile(String ceUri) throws VWException {
		String dir = System.getProperty("CE_STANDIN_DIR", System.getenv("CE_STANDIN_DIR"));
		if (dir == null || ceUri == null)
			throw new VWException("No content engine at " + ceUri);
		URI uri = URI.create(ceUri.trim());
		int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
		File f = new File(dir, uri.getHost() + "-" + port + ".xml");
		if (!f.isFile())
			throw new VWException("Cannot reach the server at " + ceUri);
		return f;
	}

	/** The ConnectionPoint element of that name, or null. */
	static Element connectionPoint(Document d, String name) {
		for (Element cp : children(d.getDocumentElement(), "ConnectionPoint"))
			if (cp.getAttribute("name").equals(name))
				return cp;
		return null;
	}

	/** The user (a Realm's User element: name = logon name) must exist with this password. */
	static void checkUser(Document d, String user, String password) throws VWException {
		for (Element realm : children(d.getDocumentElement(), "Realm"))
			for (Element u : children(realm, "User"))
				if (u.getAttribute("name").equals(user) && u.getAttribute("password").equals(password))
					return;
		throw new VWException("Logon failed for " + user);
	}

	/** The isolated region number of the connection point. */
	static int regionNumber(Element cp) {
		return Integer.parseInt(cp.getAttribute("isolatedRegion").trim());
	}

	/**
	 * Symbolic name of the object store of the connection point's region: the IsolatedRegion object
	 * with that IsolatedRegionNumber refers to an ObjectStore element, whose SymbolicName is returned.
	 */
	static String regionObjectStore(Element cp) {
		Element domain = cp.getOwnerDocument().getDocumentElement();
		String ref = null;
		for (Element o : children(domain, "Object"))
			if (o.getAttribute("class").equals("IsolatedRegion") && cp.getAttribute("isolatedRegion").trim().equals(property(o, "IsolatedRegionNumber")))
				for (Element p : children(o, "Property"))
					if (p.getAttribute("name").equals("ObjectStore"))
						ref = p.getAttribute("ref");
		for (Element os : children(domain, "ObjectStore"))
			if (os.getAttribute("id").equalsIgnoreCase(ref))
				return property(os, "SymbolicName");
		return null;
	}

	/** Text of a content-engine object's Property element, or null. */
	private static String property(Element o, String name) {
		for (Element p : children(o, "Property"))
			if (p.getAttribute("name").equals(name))
				return p.getTextContent().trim();
		return null;
	}

	static Document parse(InputStream in) throws VWException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(in);
		} catch (Exception e) {
			throw new VWException("Cannot read XML: " + e.getMessage(), e);
		}
	}

	static Document load(File f) throws VWException {
		try (InputStream in = new FileInputStream(f)) {
			return parse(in);
		} catch (IOException e) {
			throw new VWException(e.getMessage(), e);
		}
	}

	/** Writes the whole file (through a temporary file, so readers never see half of it). */
	static void save(Document d, File f) throws VWException {
		File tmp = new File(f.getPath() + ".tmp");
		try {
			try (OutputStream out = new FileOutputStream(tmp)) {
				write(d, out, true);
			}
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new VWException(e.getMessage(), e);
		}
	}

	static void write(Node n, OutputStream out, boolean declaration) throws VWException {
		write(n, new StreamResult(out), declaration);
	}

	static String toString(Node n) throws VWException {
		Writer w = new StringWriter();
		write(n, new StreamResult(w), false);
		return w.toString();
	}

	private static void write(Node n, StreamResult r, boolean declaration) throws VWException {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, declaration ? "no" : "yes");
			t.transform(new DOMSource(n), r);
		} catch (Exception e) {
			throw new VWException("Cannot write XML: " + e.getMessage(), e);
		}
	}

	/** Child elements of parent with the given local name (any name when null). */
	static List<Element> children(Node parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node c = parent == null ? null : parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && (name == null || name.equals(localName(c))))
				list.add((Element) c);
		return list;
	}

	static Element child(Node parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The named child, appended first when missing. */
	static Element childOrNew(Element parent, String name) {
		Element c = child(parent, name);
		return c != null ? c : (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	/** The attribute value, or null when the attribute is absent. */
	static String attr(Element e, String name) {
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	static String[] names(VWTableDefinition[] items) {
		String[] s = new String[items.length];
		for (int i = 0; i < s.length; i++)
			s[i] = items[i].getName();
		return s;
	}
}
