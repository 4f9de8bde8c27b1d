/*
 * Tree node for a subclass definition below an OtherClassNode. Each expansion creates one
 * OtherClassSubNode per immediate subclass, so the subclass hierarchy unfolds level by level.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class OtherClassSubNode extends GCDNode
{
	@Override
	public ClassDefinition getCurrentObject()
	{
		return (ClassDefinition)current;
	}
	
	public OtherClassSubNode(GCDNode parent, ClassDefinition obj)
	{
		super(parent, ViewFilter.EXPLORER_OR_RESULT,"ClassDefinition");
		this.current = obj;
		name = getNameProperty();
		// A class without subclasses is marked childless at construction, so it shows as a leaf
		// without triggering loadChildren.
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		if (cds.isEmpty())
		{
			hasChildren = false;
		}
	}
	
	@Override
	public void loadChildren()
	{		
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();

		Iterator<?> it1 = cds.iterator();
		while (it1.hasNext())
		{
			ClassDefinition dcd = (ClassDefinition)it1.next();
			// Recursion is bounded by the depth of the class hierarchy, because each level is
			// built only when its parent is expanded.
			OtherClassSubNode dsn = new OtherClassSubNode(this, dcd);
			children.add(dsn);
		}		
		if (children.size() > 0)
		{
			viewFilter = ViewFilter.EXPLORER_OR_RESULT;
		}
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
	}
	
	@Override
	public int getCategory()
	{
		return -1;
	}
}
