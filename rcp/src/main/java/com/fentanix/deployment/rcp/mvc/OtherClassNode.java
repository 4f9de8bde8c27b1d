/*
 * Tree node for a top-level class definition in the other-classes folder. Its children are
 * OtherClassSubNode nodes, one for each immediate subclass, and they are built one level at a time
 * as the tree is expanded.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class OtherClassNode extends GCDNode
{
	@Override
	public ClassDefinition getCurrentObject()
	{
		return (ClassDefinition)current;
	}
	
	public OtherClassNode(GCDNode parent, ClassDefinition obj)
	{
		super(parent, ViewFilter.EXPLORER_OR_RESULT,"ClassDefinition");
		this.current = obj;
		name = getNameProperty();		
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		// Checking for subclasses here clears hasChildren for leaf classes, so they report no
		// children before getChildren is ever called.
		if (cds.isEmpty())
		{
			hasChildren = false;
		}
	}
	
	@Override
	public void loadChildren()
	{		
		// The subclass set is fetched again here rather than reused from the constructor.
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();

		Iterator<?> it1 = cds.iterator();
		while (it1.hasNext())
		{
			ClassDefinition dcd = (ClassDefinition)it1.next();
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
