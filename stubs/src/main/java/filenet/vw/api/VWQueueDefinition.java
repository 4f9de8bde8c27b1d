/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

public class VWQueueDefinition extends VWTableDefinition {
	VWQueueDefinition(Element e) {
		super(e);
	}

	/** 1 = work or component queue, 2 = user queue, 3 = system queue. */
	public int getQueueType() {
		String t = e.getAttribute("QueueType");
		return t.length() == 0 ? 1 : Integer.parseInt(t.trim());
	}

	public boolean getIsConnectorQueue() {
		return "true".equals(e.getAttribute("IsConnectorQueue"));
	}
}
