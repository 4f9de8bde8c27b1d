/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/** A Map element; its child elements are the map's nodes. */
public class VWMapDefinition {
	final Element e;

	VWMapDefinition(Element e) {
		this.e = e;
	}

	public VWMapNode[] getSteps() {
		List<Element> l = PEStore.children(e, null);
		VWMapNode[] n = new VWMapNode[l.size()];
		for (int i = 0; i < n.length; i++)
			n[i] = VWMapNode.of(l.get(i));
		return n;
	}
}
