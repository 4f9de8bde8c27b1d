/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** An item of the connection point's configuration, kept as its XML element. */
class PEElement implements IVWtoXML {
	final Element e;
	boolean selected = true;

	PEElement(Element e) {
		this.e = e;
	}

	public void toXML(StringBuffer buf) throws VWException {
		if (selected)
			buf.append(PEStore.toString(e));
	}
}
