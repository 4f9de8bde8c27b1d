/*
 * Explorer folder for class definitions with five fixed children. The first four are the Document,
 * Folder, CustomObject and Annotation definitions, fetched by symbolic name; the fifth is an
 * OtherClassesNode. All four fetches share one property filter, so each definition arrives with
 * the same listed properties. The order in which children are added sets the order of the tree.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.DocumentClassDefinitionImpl;
import com.fentanix.apiimpl.core.ReplicableClassDefinitionImpl;
import com.fentanix.deployment.rcp.Messages;

public class ClassesNode extends GCDNode {

	public ClassesNode(GCDNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		this.name = Messages.ClassesNode_0;
	}

	public void loadChildren()
	{
	    // The same filter names the class descriptions, name, audit fields, id, symbolic and
	    // display names, and the immediate subclass definitions for every fetch below.
	    PropertyFilter filter = new PropertyFilter();
	    filter.addIncludeProperty (0, null, null, PropertyNames.CLASS_DESCRIPTIONS, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.NAME, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.CREATOR, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.DATE_CREATED, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.DATE_LAST_MODIFIED, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.LAST_MODIFIER, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.ID, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.SYMBOLIC_NAME, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.DISPLAY_NAME, null);
	    filter.addIncludeProperty (0, null, null, PropertyNames.IMMEDIATE_SUBCLASS_DEFINITIONS, null);
	    
	    // add Document class def first
	    DocumentClassDefinitionImpl cd = (DocumentClassDefinitionImpl)Factory.ClassDefinition.fetchInstance(os, "Document", filter);
	    // Only Document gets its own node type and implementation cast. Folder, CustomObject and
	    // Annotation all use ReplicableClassDefintionNode.
	    DocumentClassNode dcn = new DocumentClassNode(this, cd);
	    children.add(dcn);
	    
	    // add folder class def next
	    ReplicableClassDefinitionImpl rcd = (ReplicableClassDefinitionImpl)Factory.ClassDefinition.fetchInstance(os, "Folder", filter);
	    // The Folder definition is cast to ReplicableClassDefinitionImpl, as are the two that
	    // follow.
	    ReplicableClassDefintionNode fcn = new ReplicableClassDefintionNode(this, rcd);
	    children.add(fcn);
	    
	    // add Custom object class def next
	    ReplicableClassDefinitionImpl rcd2 = (ReplicableClassDefinitionImpl)Factory.ClassDefinition.fetchInstance(os, "CustomObject", filter);
	    ReplicableClassDefintionNode fcn2 = new ReplicableClassDefintionNode(this, rcd2);
	    children.add(fcn2);
	    
	    // add Annotation class def next
	    ReplicableClassDefinitionImpl rcd3 = (ReplicableClassDefinitionImpl)Factory.ClassDefinition.fetchInstance(os, "Annotation", filter);
	    ReplicableClassDefintionNode fcn3 = new ReplicableClassDefintionNode(this, rcd3);
	    children.add(fcn3);
	    
	    // add Other Classes node
	    OtherClassesNode oc = new OtherClassesNode(this);
	    // OtherClassesNode is added last and fetches nothing in this method, so the four fixed
	    // definitions always appear before it.
	    children.add(oc);
 	}

}
