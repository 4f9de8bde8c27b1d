/*
 * Explorer-only folder under the administrative node, labelled from the localized message bundle.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;

public class PublishingQueueNode extends GCDNode
{
	public PublishingQueueNode(AdministrativeNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.PublishingQueueNode_0;
	}	
}
