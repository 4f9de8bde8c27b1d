/*
 * Explorer-only folder that, when expanded, lists the domain's marking sets as one MarkingSetNode
 * child each.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.security.MarkingSet;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class MarkingSetsNode extends GCDNode
{
	@Override
	public void loadChildren()
	{
		// With no domain attached the folder stays empty, and getChildren then reports no
		// children.
		if (dom != null)
		{ 
			Iterator<MarkingSet> i = dom.get_MarkingSets().iterator();
			while (i.hasNext())
			{
				MarkingSet obj = i.next();
				MarkingSetNode node = new MarkingSetNode(this, obj);
				children.add(node);
			}
		}
	}
	
	public MarkingSetsNode(GCDNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.MarkingSetsNode_0;
	}
}
