/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** A node of a workflow map (Step, CompoundStep or any other map element). */
public class VWMapNode {
	final Element e;

	VWMapNode(Element e) {
		this.e = e;
	}

	static VWMapNode of(Element e) {
		String n = PEStore.localName(e);
		return n.equals("Step") ? new VWStepDefinition(e) : n.equals("CompoundStep") ? new VWCompoundStepDefinition(e) : new VWMapNode(e);
	}

	public String getName() {
		return e.getAttribute("name");
	}
}
