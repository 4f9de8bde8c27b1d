/*
 * Leaf node for one workflow roster, identified only by its name. It has no include options and no
 * children. Its alternate id is the workflow connection point header, a space, and the roster
 * name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class RosterNode extends GCDNode 
{
	public RosterNode(RostersNode rostersNode, String rosterName) 
	{
		super(rostersNode, ViewFilter.RESULT, "Roster"); 
		name = rosterName;		
		super.setHasNoIncludeOptions();
		hasChildren = false;
	}

	public ImageDescriptor getImageDescriptor(Object object) 
	{
		ImageDescriptor imgDesc = Plugin.getImageDescriptor("res/workflow/roster_16.gif"); 
		return imgDesc;
	}	

	@Override
	public String get_AltId()
	{
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}


	public void loadChildren() {}
}
