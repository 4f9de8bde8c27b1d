package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Leaf for one component queue of a connection point: no children and no include options.
 */
public class ComponentQueueNode extends GCDNode {
    /**
     * Creates a Node for a single component queue.
     *
     * @param componentQueuesNode
     *            the parent Node (ComponentQueuesNode).
     * @param queueName
     *            the name of the component queue
     */
    public ComponentQueueNode(ComponentQueuesNode componentQueuesNode, String queueName) {
        super(componentQueuesNode, ViewFilter.RESULT, "ComponentQueue");
        this.name = queueName;
        super.setHasNoIncludeOptions();
        this.hasChildren = false;
    }

	public ImageDescriptor getImageDescriptor( Object object )
	{
        return Plugin.getImageDescriptor( "res/workflow/q_comp_16.gif" ); //$NON-NLS-1$

	}

	/**
	 * Returns a unique 'alternative' id for this Node.
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_AltId()
	 */
	public String get_AltId()
	{
		// The ID is the workflow header, one space, then the queue name.
		return this.getWorkflowSystemCPAndIRHeader() + " " + this.name; //$NON-NLS-1$
	}

	/**
	 * Loads the children for this Node. This Node has no children.
	 */
	public void loadChildren()
	{
	}

}
