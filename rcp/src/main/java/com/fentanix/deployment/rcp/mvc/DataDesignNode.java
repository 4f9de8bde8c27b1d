/*
 * Holds a fixed data-design folder under an object store node, and its object is the parent's
 * current object. On expansion it always adds the same four folders in this order: property
 * templates, classes, choice lists and background search templates.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

public class DataDesignNode extends GCDNode {

	public DataDesignNode(ObjectStoreNode parent) {
		super(parent, ViewFilter.EXPLORER);
		this.name = Messages.DataDesignNode_0;
	}
	
	@Override
	public EngineObject getCurrentObject() {
		return parent.getCurrentObject();
	}

	@Override
	public void loadChildren() {
		
		PropTemplatesNode ptn = new PropTemplatesNode(this);
		children.add(ptn);
		
		ClassesNode cn = new ClassesNode(this);
		children.add(cn);
		
		ChoiceListsNode cln = new ChoiceListsNode(this);
		children.add(cln);
		
		BackgrndSrchTemplatesNode bgst = new BackgrndSrchTemplatesNode(this);
		children.add(bgst);		
	}
}
