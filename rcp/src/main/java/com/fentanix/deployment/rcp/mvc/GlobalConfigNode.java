/*
 * Explorer-view node that shows a fixed localized label and always loads one child, a marking sets
 * node.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;

public class GlobalConfigNode extends GCDNode
{
	@Override
	public void loadChildren()
	{
		children.add(new MarkingSetsNode(this));
	}

	public GlobalConfigNode(GCDNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.GlobalConfigNode_0;
	}
}
