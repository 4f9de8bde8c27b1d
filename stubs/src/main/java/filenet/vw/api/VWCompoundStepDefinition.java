/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/** A CompoundStep element with Instruction children. */
public class VWCompoundStepDefinition extends VWMapNode {
	VWCompoundStepDefinition(Element e) {
		super(e);
	}

	public VWInstructionDefinition[] getInstructions() {
		List<Element> l = PEStore.children(e, "Instruction");
		VWInstructionDefinition[] r = new VWInstructionDefinition[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new VWSimpleInstruction(l.get(i));
		return r;
	}
}
