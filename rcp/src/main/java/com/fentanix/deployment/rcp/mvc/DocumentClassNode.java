/*
 * Represents the root document class definition under ClassesNode. Its label is a fixed message,
 * not the object's own name. The constructor checks for immediate subclasses so that a class with
 * none is flagged as a leaf. loadChildren adds a DocumentSubclassNode for each immediate subclass,
 * and those nodes go on to recurse through deeper subclasses.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.core.DocumentClassDefinitionImpl;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class DocumentClassNode extends GCDNode {

	@Override
	public DocumentClassDefinitionImpl getCurrentObject() {
		return (DocumentClassDefinitionImpl) this.current;
	}

	public DocumentClassNode(ClassesNode parent, DocumentClassDefinitionImpl doc) {
		super(parent, ViewFilter.EXPLORER_OR_RESULT, "ClassDefinition");
		this.current = doc;
		this.name = Messages.DocumentClassNode_1;
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		// hasChildren is cleared only when the subclass set is empty; in every other case the
		// inherited value stays as it was.
		if (cds.isEmpty()) this.hasChildren = false;
	}
	
	@Override
	public void loadChildren() {
		PropertyFilter filter = new PropertyFilter();
		filter.addIncludeProperty(0, null, null, "ClassDescriptions", null);
		filter.addIncludeProperty(0, null, null, "Name", null);
		filter.addIncludeProperty(0, null, null, "Creator", null);
		filter.addIncludeProperty(0, null, null, "DateCreated", null);
		filter.addIncludeProperty(0, null, null, "DateLastModified", null);
		filter.addIncludeProperty(0, null, null, "LastModifier", null);
		filter.addIncludeProperty(0, null, null, "Id", null);		
		filter.addIncludeProperty(0, null, null, "SymbolicName", null);
		filter.addIncludeProperty(0, null, null, "DisplayName", null);
		filter.addIncludeProperty(0, null, null, "ImmediateSubclassDefinitions", null);
		
		// The subclass set is fetched again here rather than reused from the constructor, and each
		// element is cast to DocumentClassDefinitionImpl.
		ClassDefinitionSet cds = getCurrentObject().get_ImmediateSubclassDefinitions();
		Iterator it1 = cds.iterator();
		while (it1.hasNext()) {
			DocumentClassDefinitionImpl dcd = (DocumentClassDefinitionImpl) it1.next();
			DocumentSubclassNode dsn = new DocumentSubclassNode( this, dcd );
			children.add(dsn);
		}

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
