/*
 * Groups roles beneath an object store node and reports the parent's current object as its own. On
 * loading it adds exactly two children, a static roles node and then a dynamic roles node, in that
 * order.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

public class RolesNode extends GCDNode 
{
	@Override
	public EngineObject getCurrentObject() {return parent.getCurrentObject(); }
	
	public RolesNode(ObjectStoreNode parent) 
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.RolesNode_0; 		
	}

	public void loadChildren() 
	{		
		children.add( new StaticRolesNode(this));
		children.add( new DynamicRolesNode(this));
	}
}
