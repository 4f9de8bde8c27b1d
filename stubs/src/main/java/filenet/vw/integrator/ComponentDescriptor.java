/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.integrator;

import filenet.vw.api.VWException;
import filenet.vw.base.VWXMLWrapper;

/**
 * A component queue's descriptor: an XML text whose root holds the elements name, cm_version,
 * jar_file_url (an attachment string), jaas_username and jaas_password.
 */
public class ComponentDescriptor {
	private final VWXMLWrapper xml;

	public ComponentDescriptor(String text) throws VWException {
		xml = new VWXMLWrapper(text);
	}

	/** 2 or more: the code module is a document in a content-engine object store. */
	public int getCmVersion() {
		String v = VWXMLWrapper.getNodeValue(xml.getRootNode(), "cm_version");
		return v == null ? 1 : Integer.parseInt(v.trim());
	}

	public String getJarFileUrl() {
		return VWXMLWrapper.getNodeValue(xml.getRootNode(), "jar_file_url");
	}

	public void setJarFileUrl(String url) {
		org.w3c.dom.Node n = VWXMLWrapper.getNodeNamed(xml.getRootNode(), "jar_file_url");
		if (n == null)
			n = xml.getRootNode().appendChild(xml.getDocument().createElement("jar_file_url"));
		n.setTextContent(url);
	}

	public String toXML() {
		return xml.toString();
	}
}
