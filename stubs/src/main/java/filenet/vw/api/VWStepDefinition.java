/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/** A Step element: attribute queueName, Participant children. */
public class VWStepDefinition extends VWMapNode {
	VWStepDefinition(Element e) {
		super(e);
	}

	public String getQueueName() {
		return PEStore.attr(e, "queueName");
	}

	/** null when the step has no participants (a work queue step). */
	public VWParticipant[] getParticipants() {
		List<Element> l = PEStore.children(e, "Participant");
		if (l.isEmpty())
			return null;
		VWParticipant[] p = new VWParticipant[l.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = new VWParticipant(l.get(i).getTextContent());
		return p;
	}

	public void setParticipants(VWParticipant[] participants) {
		for (Element old : PEStore.children(e, "Participant"))
			e.removeChild(old);
		for (VWParticipant p : participants)
			e.appendChild(e.getOwnerDocument().createElement("Participant")).setTextContent(p.getParticipantName());
	}
}
