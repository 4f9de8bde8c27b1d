/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The region's configuration: ModelAttributes (region properties) and the lists
 * ArrayOfQueueDefinition, ArrayOfRosterDefinition, ArrayOfLogDefinition, ArrayOfApplicationSpaceDefinition.
 * The selection flags of this object and its definitions decide what toXML writes.
 */
public class VWSystemConfiguration extends PEElement {
	private final VWQueueDefinition[] queues;
	private final VWTableDefinition[] rosters;
	private final VWTableDefinition[] logs;
	private final VWApplicationSpaceDefinition[] appSpaces;

	VWSystemConfiguration(Element e) {
		super(e);
		List<Element> l = items("Queue");
		queues = new VWQueueDefinition[l.size()];
		for (int i = 0; i < queues.length; i++)
			queues[i] = new VWQueueDefinition(l.get(i));
		rosters = tables(items("Roster"));
		logs = tables(items("Log"));
		l = items("ApplicationSpace");
		appSpaces = new VWApplicationSpaceDefinition[l.size()];
		for (int i = 0; i < appSpaces.length; i++)
			appSpaces[i] = new VWApplicationSpaceDefinition(l.get(i));
	}

	private List<Element> items(String kind) {
		return PEStore.children(PEStore.child(e, "ArrayOf" + kind + "Definition"), kind + "Definition");
	}

	private static VWTableDefinition[] tables(List<Element> l) {
		VWTableDefinition[] t = new VWTableDefinition[l.size()];
		for (int i = 0; i < t.length; i++)
			t[i] = new VWTableDefinition(l.get(i));
		return t;
	}

	public VWQueueDefinition[] getQueueDefinitions() {
		return queues;
	}

	public VWTableDefinition[] getRosterDefinitions() {
		return rosters;
	}

	public VWTableDefinition[] getLogDefinitions() {
		return logs;
	}

	public VWApplicationSpaceDefinition[] getApplicationSpaceDefinitions() {
		return appSpaces;
	}

	/** Writes the configuration without the items not selected (and without the region properties if not selected). */
	public void toXML(StringBuffer buf) throws VWException {
		Element copy = (Element) e.cloneNode(true);
		if (!selected && PEStore.child(copy, "ModelAttributes") != null)
			copy.removeChild(PEStore.child(copy, "ModelAttributes"));
		drop(copy, "Queue", queues);
		drop(copy, "Roster", rosters);
		drop(copy, "Log", logs);
		drop(copy, "ApplicationSpace", appSpaces);
		buf.append(PEStore.toString(copy));
	}

	private static void drop(Element copy, String kind, VWTableDefinition[] defs) {
		Element list = PEStore.child(copy, "ArrayOf" + kind + "Definition");
		List<Element> l = PEStore.children(list, kind + "Definition");
		for (int i = 0; i < defs.length; i++)
			if (!defs[i].selected)
				list.removeChild(l.get(i));
	}
}
