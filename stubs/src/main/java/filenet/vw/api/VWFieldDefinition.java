/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A Field element: attributes name, type (32 attachment, 64 participant, others plain text) and
 * isArray, with one Value child per value.
 */
public class VWFieldDefinition {
	final Element e;

	VWFieldDefinition(Element e) {
		this.e = e;
	}

	public String getName() {
		return e.getAttribute("name");
	}

	public int getFieldType() {
		return Integer.parseInt(e.getAttribute("type").trim());
	}

	/** VWParticipant[] for participants, VWAttachment (or VWAttachment[]) for attachments, else String (or String[]). */
	public Object getValue() throws VWException {
		List<Element> l = PEStore.children(e, "Value");
		boolean array = "true".equals(e.getAttribute("isArray"));
		int type = getFieldType();
		if (l.isEmpty() && !array)
			return null;
		Object[] v = type == 64 ? new VWParticipant[l.size()] : type == 32 ? new VWAttachment[l.size()] : new String[l.size()];
		for (int i = 0; i < v.length; i++) {
			String s = l.get(i).getTextContent();
			v[i] = type == 64 ? new VWParticipant(s) : type == 32 ? new VWAttachment(s) : s;
		}
		return array || type == 64 ? v : v[0];
	}

	public void setValue(Object value) {
		for (Element old : PEStore.children(e, "Value"))
			e.removeChild(old);
		Object[] v = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value : new Object[] { value };
		for (Object o : v)
			e.appendChild(e.getOwnerDocument().createElement("Value")).setTextContent(String.valueOf(o));
	}
}
