/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/** An instruction with Param children. */
public class VWSimpleInstruction extends VWInstructionDefinition {
	VWSimpleInstruction(Element e) {
		super(e);
	}

	public String[] getParams() {
		List<Element> l = PEStore.children(e, "Param");
		String[] p = new String[l.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = l.get(i).getTextContent();
		return p;
	}
}
