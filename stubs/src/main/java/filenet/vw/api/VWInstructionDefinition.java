/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** An Instruction element; attribute action (23 = queue work to a component queue). */
public class VWInstructionDefinition {
	final Element e;

	VWInstructionDefinition(Element e) {
		this.e = e;
	}

	public int getAction() {
		return Integer.parseInt(e.getAttribute("action").trim());
	}
}
