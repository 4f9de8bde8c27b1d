/*
 * Shows one replicable class definition as a tree node under a classes node. The node is labelled
 * from the definition's name property and drawn with a document-class icon. The constructor looks
 * at the immediate subclass set so that a definition without subclasses reports no children.
 * loadChildren later turns each immediate subclass into a ReplicableClassDefinitionSubNode child
 * of this node.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.ReplicableClassDefinitionImpl;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class ReplicableClassDefintionNode extends GCDNode
{
	public ReplicableClassDefinitionImpl 
	getCurrentObject() {return (ReplicableClassDefinitionImpl) current; }
	
	public ReplicableClassDefintionNode(ClassesNode parent, ReplicableClassDefinitionImpl obj)
	{			
		super(parent, ViewFilter.EXPLORER_OR_RESULT, "ClassDefinition");
		
		current	= obj;
		name = getNameProperty();
		
		// When the subclass set is empty, hasChildren is cleared so the tree does not offer to
		// expand this node. Otherwise the inherited value stays as it is.
		ClassDefinitionSet cdsSubclasses = getCurrentObject().get_ImmediateSubclassDefinitions();
		if (cdsSubclasses.isEmpty()) 
			hasChildren = false; 
	}

	public void loadChildren() 
	{
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "ClassDescriptions",
				  null);
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "Name",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "Creator",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "DateCreated",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "DateLastModified",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "LastModifier",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "Id",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "SymbolicName",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "DisplayName",
				  null);		  
		filter.addIncludeProperty(0,
				  null,
				  null,
				  "ImmediateSubclassDefinitions",
				  null);
		
		// The subclass set is read straight from the wrapped definition. The node adds one child
		// per element, in the set's iteration order.
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();		
		Iterator it = cds.iterator();
		while(it.hasNext())
		{
			// Each element is cast to ReplicableClassDefinitionImpl. An element of any other type
			// throws ClassCastException and stops the loop, which leaves the children added so far
			// in place.
			ReplicableClassDefinitionImpl dcd = (ReplicableClassDefinitionImpl) it.next();
			ReplicableClassDefinitionSubNode dsn = new ReplicableClassDefinitionSubNode(this, dcd);
			children.add(dsn);
		}
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		ImageDescriptor imgDesc = Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
		return imgDesc;
	}
	
	@Override
	public int getCategory() {		
		return -1;
	}
}
