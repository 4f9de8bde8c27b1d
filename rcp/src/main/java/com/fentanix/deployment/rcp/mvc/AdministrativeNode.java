package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.Messages;

/**
 * Groups an object store's administrative children: a workflow system node when one applies, then
 * the security policies node.
 */
public class AdministrativeNode extends GCDNode {
	/**
	 * ObjectStore ID of the parent ObjectStore.
	 */
	private Id osId = null;
	/**
	 * Creates the AdministrativeNode.
	 * 
	 * @param parent the ObjectStoreNode parent.
	 */
	public AdministrativeNode(ObjectStoreNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		this.name = Messages.AdministrativeNode_0;
		// The store's ID is kept for the workflow system node built in loadChildren.
		this.osId = parent.get_Id();
	}

	/**
	 * returns the current ObjectStore.
	 * @return EngineObject overrides GCDNode.getCurrentObject()
	 */
	public EngineObject getCurrentObject(){
		return this.parent.getCurrentObject();
	}

	
	/**
	 * Loads the children for this Node. overrides GCDNode.loadChildren();
	 * 
	 */
	public void loadChildren()
	{
		// The workflow system node is added only if this store has connection points. Security
		// policies are always added, and always last.
		boolean areThereAnyConnectionPoints = WorkflowSystem.areThereAnyConnectionPointsForThisOS(os, dom);
		if (areThereAnyConnectionPoints == true) {
			children.add( new WorkflowSystemNode(this, this.osId) );
		}
		children.add( new SecurityPoliciesNode(this) );
	}

}
