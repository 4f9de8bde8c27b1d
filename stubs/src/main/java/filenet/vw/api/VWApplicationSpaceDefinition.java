/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

public class VWApplicationSpaceDefinition extends VWTableDefinition {
	VWApplicationSpaceDefinition(Element e) {
		super(e);
	}
}
