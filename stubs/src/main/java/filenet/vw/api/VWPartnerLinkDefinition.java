/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** A PartnerLink element: attributes name, partnerLinkRef, partnerEndPoint, wsdlRef. */
public class VWPartnerLinkDefinition {
	final Element e;

	VWPartnerLinkDefinition(Element e) {
		this.e = e;
	}

	public String getName() {
		return e.getAttribute("name");
	}

	public String getPartnerLinkRef() {
		return PEStore.attr(e, "partnerLinkRef");
	}

	public String getPartnerEndPoint() {
		return PEStore.attr(e, "partnerEndPoint");
	}

	public void setPartnerEndPoint(String s) {
		if (s == null)
			e.removeAttribute("partnerEndPoint");
		else
			e.setAttribute("partnerEndPoint", s);
	}

	public String getWSDLRef() {
		return PEStore.attr(e, "wsdlRef");
	}

	public void setWSDLRef(String s) {
		e.setAttribute("wsdlRef", s);
	}
}
