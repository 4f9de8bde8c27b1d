package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.apiimpl.core.DocumentClassDefinitionImpl;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Represents a document subclass definition, labelled with the object's own name. It expands
 * recursively: each node adds a child of the same type for every immediate subclass. The
 * constructor flags a class with no subclasses as a leaf, so that class never gets any children.
 */
public class DocumentSubclassNode extends GCDNode {

	@Override
	public DocumentClassDefinitionImpl getCurrentObject() {
		return (DocumentClassDefinitionImpl) this.current;
	}

	public DocumentSubclassNode(GCDNode parent, DocumentClassDefinitionImpl doc) {
		super(parent, ViewFilter.EXPLORER_OR_RESULT, "ClassDefinition");
		this.current = doc;
		this.name = getNameProperty();
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		// Only an empty subclass set clears hasChildren; otherwise the inherited value is left as
		// it is.
		if (cds.isEmpty()) hasChildren = false;
	}
	
	@Override
	public void loadChildren() {
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		Iterator it1 = cds.iterator();
		while (it1.hasNext()) {
			DocumentClassDefinitionImpl dcd = (DocumentClassDefinitionImpl) it1.next();
			DocumentSubclassNode dsn = new DocumentSubclassNode( this, dcd );
			children.add(dsn);
		}
        // Puts back EXPLORER_OR_RESULT, the constructor's value, whenever at least one child was
        // loaded.
        if (children.size() > 0) viewFilter = ViewFilter.EXPLORER_OR_RESULT;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
	}

	@Override
	public int getCategory() {
		return -1;
	}
}
