/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** A queue, roster or event log definition (element with a Name attribute). */
public class VWTableDefinition extends PEElement {
	VWTableDefinition(Element e) {
		super(e);
	}

	public String getName() {
		return e.getAttribute("Name");
	}
}
