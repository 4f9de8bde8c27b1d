/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A WorkflowDefinition element: attributes name, rosterName, eventLogName,
 * incomingWSAttachmentFolder (an attachment string); children Field, Map, PartnerLink.
 */
public class VWWorkflowDefinition {
	final Element e;

	VWWorkflowDefinition(Element e) {
		this.e = e;
	}

	public String getName() {
		return e.getAttribute("name");
	}

	public void setName(String name) {
		e.setAttribute("name", name);
	}

	public String getRosterName() {
		return PEStore.attr(e, "rosterName");
	}

	public String getEventLogName() {
		return PEStore.attr(e, "eventLogName");
	}

	public String getIncomingWSAttachmentFolder() {
		return PEStore.attr(e, "incomingWSAttachmentFolder");
	}

	public void setIncomingWSAttachmentFolder(String s) {
		e.setAttribute("incomingWSAttachmentFolder", s);
	}

	public VWFieldDefinition[] getFields() {
		List<Element> l = PEStore.children(e, "Field");
		VWFieldDefinition[] r = new VWFieldDefinition[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new VWFieldDefinition(l.get(i));
		return r;
	}

	public VWMapDefinition[] getMaps() {
		List<Element> l = PEStore.children(e, "Map");
		VWMapDefinition[] r = new VWMapDefinition[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new VWMapDefinition(l.get(i));
		return r;
	}

	public VWPartnerLinkDefinition[] getPartnerLinks() {
		List<Element> l = PEStore.children(e, "PartnerLink");
		VWPartnerLinkDefinition[] r = new VWPartnerLinkDefinition[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new VWPartnerLinkDefinition(l.get(i));
		return r;
	}

	/** Writes this workflow alone as a definition document. */
	public void write(OutputStream out) throws VWException {
		PEStore.write(e, out, true);
	}
}
