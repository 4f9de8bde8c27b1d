/*
 * Leaf node for one named workflow event log: it never loads children, and its alternate Id comes
 * from the shared header while its connection point name comes from the parent node.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class EventLogNode extends GCDNode {

	public EventLogNode(EventLogsNode eventLogsNode, String eventLogName)
	{
		super(eventLogsNode, ViewFilter.RESULT, "EventLog");		
		name = eventLogName;		
		super.setHasNoIncludeOptions();
		hasChildren = false;
	}
	
	@Override
	public void loadChildren() {
		
	}

    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/workflow/eventlog_16.gif");     
    }	

	public String get_AltId() {
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}
	
	 public String get_ConnectionPointName() {
         return parent.get_ConnectionPointName(); 
     }
	
}
