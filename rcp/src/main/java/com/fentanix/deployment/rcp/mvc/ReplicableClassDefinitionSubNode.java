/*
 * Tree node for a replicable class definition that expands recursively into one node of the same
 * type per immediate subclass. It is visible in both explorer and result views and uses the
 * document-class icon.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.apiimpl.core.ReplicableClassDefinitionImpl;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class ReplicableClassDefinitionSubNode extends GCDNode
{
	@Override
	public ReplicableClassDefinitionImpl getCurrentObject()
	{
		return (ReplicableClassDefinitionImpl)current;
	}
	
	public ReplicableClassDefinitionSubNode(GCDNode parent, ReplicableClassDefinitionImpl obj)
	{
		super(parent, ViewFilter.EXPLORER_OR_RESULT,"ClassDefinition");
		this.current = obj;
		name = getNameProperty();
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		// Leaf classes are marked childless at construction, so they show as leaves before any
		// load.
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
			// Every subclass must be a ReplicableClassDefinitionImpl; any other element makes the
			// cast throw, and getChildren turns that into an error dialog.
			ReplicableClassDefinitionImpl dcd = (ReplicableClassDefinitionImpl)it1.next();
			ReplicableClassDefinitionSubNode dsn = new ReplicableClassDefinitionSubNode(this, dcd);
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
