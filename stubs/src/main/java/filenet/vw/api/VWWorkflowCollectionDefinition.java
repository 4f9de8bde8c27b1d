/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A workflow definition document: either one WorkflowDefinition element (source 1), or a
 * WorkflowCollection element (attribute source, 2 = XPDL; attribute main names the main
 * workflow, else the first) holding WorkflowDefinition elements.
 */
public class VWWorkflowCollectionDefinition {
	final Element root;
	private final VWWorkflowDefinition[] workflows;

	private VWWorkflowCollectionDefinition(Element root) {
		this.root = root;
		List<Element> l = PEStore.localName(root).equals("WorkflowCollection") ? PEStore.children(root, "WorkflowDefinition")
				: java.util.Collections.singletonList(root);
		workflows = new VWWorkflowDefinition[l.size()];
		for (int i = 0; i < workflows.length; i++)
			workflows[i] = new VWWorkflowDefinition(l.get(i));
	}

	public static VWWorkflowCollectionDefinition read(InputStream in) throws VWException {
		Element root = PEStore.parse(in).getDocumentElement();
		String n = PEStore.localName(root);
		if (!n.equals("WorkflowCollection") && !n.equals("WorkflowDefinition"))
			throw new VWException("Not a workflow definition: <" + n + ">");
		return new VWWorkflowCollectionDefinition(root);
	}

	public int getSource() {
		String s = PEStore.attr(root, "source");
		return s == null ? 1 : Integer.parseInt(s.trim());
	}

	public VWWorkflowDefinition[] getWorkflows() {
		return workflows;
	}

	public VWWorkflowDefinition getMainWorkflow() {
		String main = PEStore.attr(root, "main");
		for (VWWorkflowDefinition w : workflows)
			if (w.getName().equals(main))
				return w;
		return workflows.length == 0 ? null : workflows[0];
	}

	public void write(OutputStream out) throws VWException {
		PEStore.write(root, out, true);
	}

	/**
	 * Checks each workflow against the region's configuration: its roster and event log, the
	 * queues of its steps and the component queues of its instructions must exist. The result
	 * maps each workflow name to its errors.
	 */
	public HashMap<String, VWValidationError[]> validate(VWSession session, VWSystemConfiguration conf, Object options) throws VWException {
		List<String> queues = java.util.Arrays.asList(PEStore.names(conf.getQueueDefinitions()));
		List<String> rosters = java.util.Arrays.asList(PEStore.names(conf.getRosterDefinitions()));
		List<String> logs = java.util.Arrays.asList(PEStore.names(conf.getLogDefinitions()));
		HashMap<String, VWValidationError[]> result = new HashMap<String, VWValidationError[]>();
		for (VWWorkflowDefinition w : workflows) {
			List<VWValidationError> errs = new ArrayList<VWValidationError>();
			String r = w.getRosterName(), l = w.getEventLogName();
			if (r != null && r.length() > 0 && !rosters.contains(r))
				errs.add(new VWValidationError(6, w.getName(), "Roster " + r + " does not exist"));
			if (l != null && l.length() > 0 && !logs.contains(l))
				errs.add(new VWValidationError(6, w.getName(), "Event log " + l + " does not exist"));
			for (VWMapDefinition m : w.getMaps())
				for (VWMapNode n : m.getSteps()) {
					String q = n instanceof VWStepDefinition ? ((VWStepDefinition) n).getQueueName() : null;
					if (q != null && q.length() > 0 && !queues.contains(q))
						errs.add(new VWValidationError(1, n.getName(), "Queue " + q + " does not exist"));
					if (n instanceof VWCompoundStepDefinition)
						for (VWInstructionDefinition i : ((VWCompoundStepDefinition) n).getInstructions()) {
							String[] p = ((VWSimpleInstruction) i).getParams();
							if (i.getAction() == 23 && p.length > 0 && !queues.contains(p[0]))
								errs.add(new VWValidationError(7, n.getName(), "Component queue " + p[0] + " does not exist"));
						}
				}
			result.put(w.getName(), errs.toArray(new VWValidationError[0]));
		}
		return result;
	}
}
