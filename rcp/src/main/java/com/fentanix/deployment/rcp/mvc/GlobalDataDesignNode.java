/*
 * Explorer-view node with a fixed localized label whose loadChildren adds exactly one marking sets
 * child node.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;

public class GlobalDataDesignNode extends GCDNode
{
	@Override
	public void loadChildren()
	{
		children.add(new MarkingSetsNode(this));
	}

	public GlobalDataDesignNode(GCDNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.GlobalDataDesignNode_0;
	}
}
