/*
 * Lists the object store's event actions under one explorer node, adding an EventActionNode for
 * each action when the node's children are loaded.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.EventActionSet;
import com.fentanix.apiimpl.core.EventActionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class EventActionsNode extends GCDNode
{
	/**
	 * Constructor
	 * 
	 * @param eventActionsProcessesNode		The parent node.
	 */
	public EventActionsNode(EventActionsProcessesNode eventActionsProcessesNode)
	{
		super(eventActionsProcessesNode, ViewFilter.EXPLORER);
		name = Messages.EventActionsNode_0;
	}

	public void loadChildren()
	{
		// If the store returns no set, no children are added; each child gets this node as its
		// parent.
		EventActionSet actions = os.get_EventActions();
		if( actions != null){
			// Add EventAction tree nodes to our children.
			Iterator<EventActionImpl> i = actions.iterator();
			while( i.hasNext() ){
				EventActionImpl cl = i.next();
				EventActionNode node = new EventActionNode( this, cl );
				children.add(node);		
			}	
		}
	}


}
