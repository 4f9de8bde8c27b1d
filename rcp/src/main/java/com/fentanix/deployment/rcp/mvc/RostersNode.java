/*
 * Folder node under a connection point that holds the roster names passed to its constructor. When
 * loaded, it turns each name into a RosterNode child in the vector's iteration order. Its
 * alternate id is built like a roster's: the workflow header, a space, and this node's label.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class RostersNode extends GCDNode 
{
	Vector<String> rosterNames = null;
	
	public RostersNode(ConnectionPointNode connectionPointNode, Vector<String> rosterNames) 
	{
		super(connectionPointNode, ViewFilter.EXPLORER, "ConnectionPointConfiguration"); 
		name = Messages.RostersNode_1;
		super.setHasNoIncludeOptions();
		// The caller's vector is stored as given and read only later, when loadChildren runs.
		this.rosterNames = rosterNames;
		// hasChildren is set false here however many names were supplied, and loadChildren does
		// not change it.
		hasChildren = false;
	}

	public ImageDescriptor getImageDescriptor(Object object) 
	{
		ImageDescriptor imgDesc = Plugin.getImageDescriptor("res/workflow/folder_c_roster_16.gif"); 
		return imgDesc;
	}	
	
	@Override
	public String get_AltId()
	{
		return getWorkflowSystemCPAndIRHeader() + " " + name;
	}

	@Override
	public void loadChildren() 
	{
		// A null or empty vector leaves the node without children. Duplicate names are not
		// filtered, so each occurrence gets its own RosterNode.
		if (rosterNames == null || rosterNames.size() <= 0)
			return;
		
		Iterator<String> itRosterNames = rosterNames.iterator(); 	
		
		while(itRosterNames.hasNext())
		{						
			String rosterName = itRosterNames.next();
			children.add(new RosterNode(this, rosterName)); 				
		}
	}
}
