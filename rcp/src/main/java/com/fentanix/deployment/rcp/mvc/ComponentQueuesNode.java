/*
 * Folder node under a connection point that lists component queue names passed in by the caller.
 * ConnectionPointNode supplies them from getQueueNames, which collects the type-1 queues flagged
 * as connector queues. loadChildren adds one ComponentQueueNode leaf per name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class ComponentQueuesNode extends GCDNode {
	/**
	 * This is null when ConnectionPointNode had no workflow session and so no QueueNames.
	 */
	Vector<String> queueNames = null;

	public ComponentQueuesNode(ConnectionPointNode connectionPointNode, Vector<String> queueNames) {
        super(connectionPointNode, ViewFilter.EXPLORER, "ConnectionPointConfiguration");
        this.name = Messages.ComponentQueuesNode_1;
        super.setHasNoIncludeOptions();
        this.queueNames = queueNames;
		this.hasChildren = false;
	}
	
	public ImageDescriptor getImageDescriptor( Object object )
	{
        return Plugin.getImageDescriptor( "res/workflow/folder_c_q_comp_16.gif" ); //$NON-NLS-1$

	}

	/**
	 * Returns a unique 'alternative' id for this Node.
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_AltId()
	 */
	public String get_AltId()
	{
		// The id joins getWorkflowSystemCPAndIRHeader() and the folder name with a space, so it
		// depends on the parent context as well as on the name.
		return this.getWorkflowSystemCPAndIRHeader() + " " + this.name; //$NON-NLS-1$
	}

	/**
	 * Loads the children for this Node, one per component queue name.
	 */
	public void loadChildren()
	{
		// Both null and empty lists give an empty folder. Names keep their list order, so [Q1, Q2]
		// gives two leaves, Q1 then Q2.
		if (this.queueNames != null && this.queueNames.size() > 0) {
			Iterator<String> itQueueNames = queueNames.iterator();
			while (itQueueNames.hasNext()) {
				String queueName = itQueueNames.next();
				this.children.add( new ComponentQueueNode(this, queueName) );
			}
		}
		else {
			return;
		}
	}

}
