package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents User-Queues Node in AEM NODEView.
 *
 */
public class UserQueuesNode extends GCDNode {

	/**
	 * Holds the names given by the parent; the node keeps a reference to this vector rather than
	 * copying it.
	 */
	Vector<String> queueNames  = null;

	/**
	 * Constructor.
	 *
	 * @param connectionPointNode Parent Connection Point Node
	 * @param queueNames Queue Names
	 */
	public UserQueuesNode(ConnectionPointNode connectionPointNode, Vector<String> queueNames) {
		super(connectionPointNode, ViewFilter.EXPLORER, "ConnectionPointConfiguration");
		this.name = Messages.UserQueuesNode_1;
		super.setHasNoIncludeOptions();
		this.queueNames = queueNames;
		// Flagged as having no children even though loadChildren below can add one node per queue
		// name.
		hasChildren = false;
	}

	/**
	 * Returns the Image of the User queues node.
	 * 
	 * @param object is Object of this AbsNode
	 */
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		ImageDescriptor iDU = Plugin.getImageDescriptor("res/workflow/folder_c_q_user_16.gif");
		return iDU;		
	}

	@Override
	public String get_AltId() {
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}

	@Override
	public void loadChildren() {
		// A null or empty name list leaves the node empty. Names become children in vector order,
		// and duplicate names give duplicate nodes.
		if (queueNames != null && queueNames.size() > 0) {
			for (Iterator<String> itQueueNames = queueNames.iterator(); itQueueNames.hasNext();) {
				String queueName = itQueueNames.next();
				UserQueueNode userQueueNode = new UserQueueNode(this, queueName);
				children.add(userQueueNode);
			}
		}
	}
}
