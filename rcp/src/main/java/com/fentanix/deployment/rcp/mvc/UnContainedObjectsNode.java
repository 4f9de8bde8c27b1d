package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

/**
 * This class represents Uncontained Objects node in AEM NODEView.
 *
 */
public class UnContainedObjectsNode extends GCDNode {

	/**
	 * Constructor.
	 * @param parent Parent GCDNode - Object Store Node.
	 */
	public UnContainedObjectsNode(ObjectStoreNode parent) {
		// Both constructors build the same node; they differ only in the parent type they accept.
		super(parent, ViewFilter.EXPLORER);
		name = Messages.UncontainedObjectsNode_0;
	}

	/**
	 * Constructor.
	 * @param parent Parent GCDNode - Folders-And-Document Node.
	 */
	public UnContainedObjectsNode(FoldersAndDocumentsNode parent) {
		super(parent, ViewFilter.EXPLORER);
		name = Messages.UncontainedObjectsNode_0;
	}

	/**
	 * Returns the EngineObject stored in the parent node.
	 * @return Parent's current object.
	 */
	@Override
	public EngineObject getCurrentObject() {
		// This node has no engine object of its own, so it reports whatever its parent holds.
		return parent.getCurrentObject();
	}

	/**
	 * Populates list of uncontained objects in the object store within platform engine.
	 *
	 */
	@Override
	public void loadChildren() {

		// Adds exactly one child per call, so calling this again adds a second one.
		AbsPersistNode perNode = new AbsPersistNode(this, true);
		children.add(perNode);
	}
}
