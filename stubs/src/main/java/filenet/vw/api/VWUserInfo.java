/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Element;

/** A participant's user record (UserInfo element). */
public class VWUserInfo extends PEElement {
	VWUserInfo(Element e) {
		super(e);
	}

	public String getName() {
		return e.getAttribute("UserName");
	}
}
