/*
 * Explorer node that lists the workflow event logs of a connection point, using log names handed
 * in by the caller rather than queried. Loading children adds one EventLogNode per name, and its
 * alternate Id joins the shared header with its label.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class EventLogsNode extends GCDNode {
	
	// list of event logs
	Vector<String> eventLogNames = null;

	public EventLogsNode(ConnectionPointNode connectionPointNode, Vector<String> eventLogNames)
	{
		super(connectionPointNode, ViewFilter.EXPLORER, "ConnectionPointConfiguration");		
		name = Messages.EventLogsNode_1;		
		super.setHasNoIncludeOptions();
		this.eventLogNames = eventLogNames;
		hasChildren = false;
	}

	@Override
	public void loadChildren() {
		// A null or empty list leaves the node with no children.
		if (eventLogNames != null && eventLogNames.size() > 0)
		{
			// Add event log nodes
			Iterator<String> itEventLogNames = eventLogNames.iterator();			
			while (itEventLogNames.hasNext())
			{
				String eventLogName = itEventLogNames.next();
				children.add(new EventLogNode(this, eventLogName));
			}
		}
	}

    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/workflow/folder_c_eventlog_16.gif");     
    }

	public String get_AltId() {
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}
	
}
