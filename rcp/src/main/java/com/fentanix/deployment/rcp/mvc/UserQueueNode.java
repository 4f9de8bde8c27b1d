package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents User Queue Node in the AEM NODEView.
 *
 */
public class UserQueueNode extends GCDNode {

	/**
	 * Constructor.
	 * @param userQueuesNode Parent Node - User Queues Node.
	 * @param queueName Queue Name
	 */
	public UserQueueNode(UserQueuesNode userQueuesNode, String queueName) {
		// This is a leaf node: it has no include options and never loads children.
		super(userQueuesNode, ViewFilter.RESULT, "UserQueue");
		this.name = queueName;
		super.setHasNoIncludeOptions();
		hasChildren = false;
	}

	/**
	 * Returns the Image of the user queue node.
	 * 
	 * @param object is Object of this AbsNode
	 */
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		ImageDescriptor iDU = Plugin.getImageDescriptor("res/workflow/q_user_16.gif");
		return iDU;
	}

	@Override
	public String get_AltId() {
		// Prefixes the queue name with the workflow-system header, so queues with the same name
		// stay distinct. Example: header "H" and queue "Q" give "H Q".
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}

	/**
	 * No children to be populated.
	 */
	@Override
	public void loadChildren() {
	}
}
