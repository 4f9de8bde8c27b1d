package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Plugin;

import filenet.vw.api.VWQueueDefinition;
import filenet.vw.api.VWSession;

import java.util.Date;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Node for one workflow connection point. Its children come from a workflow session found through
 * the nearest DomainNode above it. Until they load, the icon shows the logged-off image.
 */
public class ConnectionPointNode extends GCDNode {
	ConnectionPointsNode cpn = null;
	boolean areChildrenLoaded = false;
	
	public ConnectionPointNode(ConnectionPointsNode connectionPointsNode, WorkflowSystem workflowSystem) {
		super(connectionPointsNode, ViewFilter.EXPLORER, "ConnectionPoint");
		this.workflowSystem = workflowSystem;
		this.cpn = connectionPointsNode;
		this.name = workflowSystem.getPEConnectionPoint().get_Name();

	}
	
	/**
	 * This returns the object store, not the connection point. The Creator, date, Id, SymbolicName
	 * and LastModifier getters below read the store as well; only the name and region come from
	 * the connection point.
	 */
	public EngineObject getCurrentObject(){
		return this.os;
	}
	
	public ImageDescriptor getImageDescriptor( Object object )
	{
		// The icon follows areChildrenLoaded, so it changes only after loadChildren has finished.
		if (this.areChildrenLoaded == false) {
			return Plugin.getImageDescriptor( "res/workflow/iso_logoff_16.gif" );
		}
		else {
			return Plugin.getImageDescriptor( "res/workflow/iso_logon_16.gif" );
		}

	}
	
	/**
	 * Never returns null: null input gives an empty vector. Entries are copied in order, e.g.
	 * {"a", "b"} gives [a, b].
	 */
	public static Vector<String> convertStringArrayToVector(String[] entries) {
		Vector<String> vect = new Vector<String>();
		if (entries != null){
			for (int i = 0; i < entries.length ; i++){
				vect.add (entries[i]);

			}
			return vect;
		}
		else {
			return vect;
		}
	}

	/**
	 * Returns null if there is no DomainNode ancestor, the domain has no CPEDomain, or the lookup
	 * aborts. An abort is only printed, not rethrown.
	 */
	public VWSession getSession () {
		CPEDomain cpedom = null;
		VWSession session = null;
		PEConnectionPoint cp = workflowSystem.getPEConnectionPoint();
		String cpName = cp.get_Name();
		// Need to know domain to get session
		Node nodeParent = this.parent;
		// Walks up the parents to the nearest DomainNode, stopping when the root's parent is null.
		while (!(nodeParent instanceof DomainNode) && nodeParent != null) {
			nodeParent = nodeParent.parent;
		}
		if ( nodeParent != null ){
			DomainNode node = (DomainNode) nodeParent;
			cpedom = node.getCPEDomain();
		}
		if (cpedom != null) {
			try {
				session = cpedom.getVWSessionForConnectionPointName (cpName);
			} catch (AbortOperationException e) {
				e.printStackTrace();
			}
		}
		return session;
	}
	
	/**
	 * This and the next two lookups return null for a null session. Otherwise they return a
	 * vector, possibly empty.
	 */
	public static Vector<String> getRosterNames (VWSession session) {
		Vector<String> rosterNames = null;
		if (session != null) {
			String[] arrayRosterNames = session.fetchRosterNames (true);
			rosterNames = convertStringArrayToVector(arrayRosterNames);
		}
		return rosterNames;
	}
	
	public static Vector<String> getEventLogNames (VWSession session) {
		Vector<String> eventLogNames = null;
		if (session != null) {
			String[] arrayEventLogNames = session.fetchEventLogNames();
			eventLogNames = convertStringArrayToVector(arrayEventLogNames);
		}
		return eventLogNames;
	}
	
	public static Vector<String> getApplicationSpaceNames (VWSession session) {
		Vector<String> applicationSpaceNames = null;
		if (session != null) {
			String[] arrayApplicationSpaceNames = session.fetchAppSpaceNames (true);
			applicationSpaceNames = convertStringArrayToVector(arrayApplicationSpaceNames);
		}
		return applicationSpaceNames;
	}
	
	/**
	 * Sorts the queue definitions into work, component and user name lists. With a null session
	 * the result is null rather than empty lists.
	 */
	public static QueueNames getQueueNames (VWSession session) {
		Vector<String> workQueueNames = new Vector<String>();
		Vector<String> componentQueueNames = new Vector<String>();
		Vector<String> userQueueNames = new Vector<String>();
		QueueNames queueNames = null;
		if (session != null) {
			VWQueueDefinition[] qDefs = session.fetchSystemConfiguration().getQueueDefinitions();

			// Queue types other than 1 and 2 are skipped.
			for (int i = 0; i < qDefs.length ; i++) {
				String qName = qDefs[i].getName();
				// queue type 1: work or component queue
				if ( 1 == qDefs[i].getQueueType() ) {
					// Within type 1, connector queues are filed as component queues and all others
					// as work queues.
					if (qDefs[i].getIsConnectorQueue()) {
						componentQueueNames.add(qName);
					}
					else {
						workQueueNames.add(qName);
					}
				}
				// queue type 2: user queue
				else if (2 == qDefs[i].getQueueType()) {
					userQueueNames.add(qName);
				}
			}
			queueNames = new QueueNames(workQueueNames, componentQueueNames, userQueueNames);
		}
		return queueNames;
	}
	/**
	 * Loads the children for this Node (include options and the workflow configuration folders).
	 */
	public void loadChildren()
	{
		// All five lookups share this one session, fetched once per load.
		VWSession session = this.getSession();
		QueueNames queueNames = ConnectionPointNode.getQueueNames(session);
		Vector<String> rosterNames = this.getRosterNames(session);
		Vector<String> eventLogNames = this.getEventLogNames(session);
		Vector<String> applicationSpaceNames = this.getApplicationSpaceNames(session);
		
		
		// The include-option nodes come before the configuration folders; the add order is the
		// child order.
		this.children.add( new IncludeUserInformationNode(this) );
		this.children.add( new IncludeSystemPropertiesNode(this) );
		this.children.add( new IncludeRegionPropertiesNode(this) );
		
		this.children.add( new ApplicationSpacesNode(this, applicationSpaceNames) );
		this.children.add( new EventLogsNode(this, eventLogNames) );
		this.children.add( new RostersNode(this, rosterNames) );
	
		this.children.add( new UserQueuesNode(this, queueNames == null ? null : queueNames.getUserQueueNames() ) );
		this.children.add( new ComponentQueuesNode(this, queueNames == null ? null : queueNames.getComponentQueueNames() ) );
		this.children.add( new WorkQueuesNode(this, queueNames == null ? null : queueNames.getWorkQueueNames() ) );

		// lastly
		this.areChildrenLoaded = true;
		this.setChanged();
		this.notifyObservers(this);
	}

	/**
	 * Returns the Creator property of the ObjectStore
	 * @return String the Creator property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_Creator()
	 */
	public String get_Creator()
	{
		return this.os.get_Creator();
	}

	/**
	 * Returns the Date created property of the ObjectStore
	 * @return Date the Date created property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_DateCreated()
	 */
	public Date get_DateCreated()
	{
		return this.os.get_DateCreated();
	}

	/**
	 * Returns the DateLastModified property of the ObjectStore
	 * @return Date the DateLastModified property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_DateLastModified()
	 */
	public Date get_DateLastModified()
	{
		return this.os.get_DateLastModified();
	}

	/**
	 * Returns the Id property of the ObjectStore
	 * @return Id the Id property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_Id()
	 */
	public Id get_Id()
	{
		return this.os.get_Id();
	}
	
	/**
	 * Returns the SymbolicName property of the ObjectStore
	 * @return String the SymbolicName property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_SymbolicName()
	 */
	public String get_SymbolicName()
	{
		return this.os.get_SymbolicName();
	}
	

	/**
	 * Returns the LastModifier property of the ObjectStore
	 * @return String the LastModifier property
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_LastModifier()
	 */
	public String get_LastModifier()
	{
		return this.os.get_LastModifier();
	}

	/**
	 * Returns the name of the ConnectionPoint
	 * @return String the ConnectionPointName property
	 */
	public String get_ConnectionPointName()
	{
		return this.name;
	}

	/**
	 * Returns the isolated region number of the ConnectionPoint
	 * @return String the IsolatedRegion property
	 */
	public String get_IsolatedRegion()
	{
		// The region number is returned as text, e.g. 3 becomes "3".
		Integer irNum = this.workflowSystem.getIsolatedRegion().get_IsolatedRegionNumber();
		return irNum.toString();
	}
	
	public int getCategory() {
		return -1;
	}
}
