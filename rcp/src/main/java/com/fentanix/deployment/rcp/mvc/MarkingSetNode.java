/*
 * Result-view tree node for one MarkingSet, named from its DisplayName property and drawn with the
 * marking-set icon; MarkingSetsNode creates one of these for each set.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.security.MarkingSet;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class MarkingSetNode extends GCDNode
{
	@Override
	public MarkingSet getCurrentObject()
	{
		return (MarkingSet)current;
	}
	
	public MarkingSetNode(GCDNode parent, MarkingSet obj)
	{
		super(parent, ViewFilter.RESULT,"MarkingSet");
		this.current = obj;
		name = getNameProperty("DisplayName");
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/MarkingSet.ico");
	}
}
