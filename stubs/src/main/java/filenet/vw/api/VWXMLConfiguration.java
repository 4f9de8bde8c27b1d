/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import filenet.vw.base.VWString;

/**
 * Configuration export and import. The export document is
 * &lt;eProcessConfiguration&gt; with SystemAdministration, ArrayOfUserInfo and SystemConfiguration,
 * in the same shape as they are kept in the connection point.
 */
public class VWXMLConfiguration {

	public static void exportConfiguration(IVWtoXML[] items, StringBuffer buf) throws VWException {
		buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<eProcessConfiguration>\n");
		boolean users = false;
		for (IVWtoXML item : items) {
			if (users != item instanceof VWUserInfo)
				buf.append((users = !users) ? "<ArrayOfUserInfo>\n" : "</ArrayOfUserInfo>\n");
			item.toXML(buf);
			buf.append("\n");
		}
		buf.append(users ? "</ArrayOfUserInfo>\n" : "").append("</eProcessConfiguration>\n");
	}

	public static void exportConfigurationToFile(IVWtoXML[] items, String fileName) throws VWException {
		StringBuffer buf = new StringBuffer();
		exportConfiguration(items, buf);
		try (OutputStream out = new FileOutputStream(fileName)) {
			out.write(buf.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new VWException(e.getMessage(), e);
		}
	}

	/** Imports the file (options: 1 overwrite, 2 merge, | 0x10 without user info); returns the progress text. */
	public static String importConfigurationFromFile(VWSession session, String fileName, int options) throws VWException {
		StringBuffer log = new StringBuffer();
		try (InputStream in = new FileInputStream(fileName)) {
			importDocument(session, PEStore.parse(in), options, log);
		} catch (IOException e) {
			throw new VWException(e.getMessage(), e);
		}
		return log.toString();
	}

	static void importDocument(VWSession session, Document doc, int options, StringBuffer log) throws VWException {
		session.cpElement();
		File f = session.file();
		Document store = PEStore.load(f);
		Element cp = PEStore.connectionPoint(store, session.getConnectionPointName());
		Element src = doc.getDocumentElement();
		if (!PEStore.localName(src).equals("eProcessConfiguration"))
			throw new VWException("Not a configuration export: <" + PEStore.localName(src) + ">");
		if ((options & 0x10) != 0 && PEStore.child(src, "ArrayOfUserInfo") != null)
			src.removeChild(PEStore.child(src, "ArrayOfUserInfo"));
		int changed = merge(cp, src, (options & 0xF) == 1, log);
		PEStore.save(store, f);
		log.append(VWString.getStringFromKey("vw.api.VWXMLConfiguration.NumberOfChangedItems").replace("{0}", Integer.toString(changed))).append("\n");
	}

	/**
	 * Items (elements with a Name or UserName attribute) are added when new and replaced when
	 * overwriting; other elements are containers whose items are merged in turn.
	 */
	private static int merge(Element target, Element source, boolean overwrite, StringBuffer log) {
		int changed = 0;
		for (Element s : PEStore.children(source, null)) {
			String key = s.hasAttribute("Name") ? "Name" : s.hasAttribute("UserName") ? "UserName" : null;
			Element t = null;
			for (Element c : PEStore.children(target, PEStore.localName(s)))
				if (key == null || s.getAttribute(key).equals(c.getAttribute(key)))
					t = t == null ? c : t;
			if (key == null) {
				changed += merge(t != null ? t : PEStore.childOrNew(target, PEStore.localName(s)), s, overwrite, log);
			} else if (t == null || overwrite) {
				Node copy = target.getOwnerDocument().importNode(s, true);
				if (t == null)
					target.appendChild(copy);
				else
					target.replaceChild(copy, t);
				log.append(t == null ? "Added " : "Replaced ").append(PEStore.localName(s)).append(' ').append(s.getAttribute(key)).append("\n");
				changed++;
			}
		}
		return changed;
	}
}
