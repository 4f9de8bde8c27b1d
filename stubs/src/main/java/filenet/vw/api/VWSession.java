/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import filenet.vw.server.VWNoOnlineClassesException;

/**
 * A session on one connection point of the stand-in domain file. Every call reads the file
 * afresh, so it sees what other sessions and the content-engine side wrote.
 */
public class VWSession {
	private String ceUri;
	private String cpName;
	private boolean loggedOn;

	public void setBootstrapCEURI(String uri) {
		ceUri = uri;
	}

	public void logon(String user, String password, String connectionPoint) throws VWException {
		cpName = connectionPoint;
		Document d = PEStore.load(PEStore.domainFile(ceUri));
		PEStore.checkUser(d, user, password);
		if (PEStore.connectionPoint(d, connectionPoint) == null)
			throw new VWException("Connection point " + connectionPoint + " does not exist");
		loggedOn = true;
	}

	public void logoff() {
		loggedOn = false;
	}

	public boolean isLoggedOn() {
		return loggedOn;
	}

	public String getConnectionPointName() {
		return cpName;
	}

	public String getServerName() {
		return ceUri == null ? null : java.net.URI.create(ceUri.trim()).getAuthority();
	}

	public int getIsolatedRegion() {
		return PEStore.regionNumber(cpElement());
	}

	public String getObjectStoreSymbolicName() {
		return PEStore.regionObjectStore(cpElement());
	}

	/** The connection point element, read afresh; the session must be logged on. */
	Element cpElement() throws VWException {
		if (!loggedOn)
			throw new VWException("The session is not logged on to " + cpName);
		Element cp = PEStore.connectionPoint(PEStore.load(file()), cpName);
		if (cp == null)
			throw new VWException("Connection point " + cpName + " does not exist");
		return cp;
	}

	File file() throws VWException {
		return PEStore.domainFile(ceUri);
	}

	private Element part(String name) {
		Element cp = cpElement(), p = PEStore.child(cp, name);
		return p != null ? p : cp.getOwnerDocument().createElement(name);
	}

	public VWSystemConfiguration fetchSystemConfiguration() {
		return new VWSystemConfiguration(part("SystemConfiguration"));
	}

	public IVWtoXML fetchSystemAdministration() {
		return new PEElement(part("SystemAdministration"));
	}

	public VWUserInfo[] fetchUserRecords(int kind, boolean all) {
		List<Element> l = PEStore.children(part("ArrayOfUserInfo"), "UserInfo");
		VWUserInfo[] u = new VWUserInfo[l.size()];
		for (int i = 0; i < u.length; i++)
			u[i] = new VWUserInfo(l.get(i));
		return u;
	}

	/** Names of the queues whose type bit (1 << (QueueType-1)) is set in flags. */
	public String[] fetchQueueNames(int flags) throws VWException {
		Element conf = PEStore.child(cpElement(), "SystemConfiguration");
		if (conf == null)
			throw new VWNoOnlineClassesException("The isolated region of " + cpName + " is not initialized");
		List<String> names = new ArrayList<String>();
		for (VWQueueDefinition q : new VWSystemConfiguration(conf).getQueueDefinitions())
			if ((flags & (1 << (q.getQueueType() - 1))) != 0)
				names.add(q.getName());
		return names.toArray(new String[0]);
	}

	public String[] fetchRosterNames(boolean all) {
		return PEStore.names(fetchSystemConfiguration().getRosterDefinitions());
	}

	public String[] fetchEventLogNames() {
		return PEStore.names(fetchSystemConfiguration().getLogDefinitions());
	}

	public String[] fetchAppSpaceNames(boolean all) {
		return PEStore.names(fetchSystemConfiguration().getApplicationSpaceDefinitions());
	}

	/**
	 * Validates the collection and, if valid, stores it in the connection point as a new version;
	 * the result carries the version string "~~3<tab>CP<tab>VERSION<tab>REGION".
	 */
	public VWTransferResult transferWFCollection(VWWorkflowCollectionDefinition coll, String id, boolean a, boolean b)
			throws VWException {
		List<String> errors = new ArrayList<String>();
		for (VWValidationError[] errs : coll.validate(this, fetchSystemConfiguration(), null).values())
			for (VWValidationError err : errs)
				errors.add(err.getName() + ": " + err.getMessage());
		if (!errors.isEmpty())
			return new VWTransferResult(null, errors.toArray(new String[0]));
		File f = file();
		Document d = PEStore.load(f);
		Element cp = PEStore.connectionPoint(d, cpName);
		Element list = PEStore.childOrNew(cp, "TransferredWorkflows");
		int version = PEStore.children(list, "TransferredWorkflow").size() + 1;
		Element t = (Element) list.appendChild(d.createElement("TransferredWorkflow"));
		t.setAttribute("id", id);
		t.setAttribute("name", coll.getMainWorkflow().getName());
		t.setAttribute("version", Integer.toString(version));
		t.appendChild(d.importNode(coll.root, true));
		PEStore.save(d, f);
		return new VWTransferResult("~~3\t" + cpName + "\t" + version + "\t" + PEStore.regionNumber(cp), new String[0]);
	}

	/** Server and connection point, separated by the last space. */
	public String toString() {
		return getServerName() + " " + cpName;
	}
}
