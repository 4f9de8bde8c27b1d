/*
 * Acts as the top explorer node for a domain, keeping the CPEDomain and the AddAssetsDlg it was
 * given. On expansion it adds, in order, an ObjectStoresNode, then a LegacyWorkflowSystemsNode
 * only when a legacy workflow map exists, then a GlobalConfigNode. The legacy map is fetched from
 * the domain lazily, at most once, and then cached for areThereAnyLegacyWorkflows and
 * getLegacyWorkflows.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;

import java.util.LinkedHashMap;
import java.util.Vector;

public class DomainNode extends GCDNode {

	private LinkedHashMap<String, Vector<WorkflowSystem>> legacyWorkflowMap =
		null;
	/**
	 * This flag is kept apart from the map so that a null result is cached as well and the lookup
	 * is not repeated.
	 */
	private boolean 	legacyWorkflowsHaveBeenRetrieved = false;
	private CPEDomain cpedom = null;
	private AddAssetsDlg addAssetsDlg = null;
	
	public DomainNode(CPEDomain cpedom, AddAssetsDlg addAssetsDlg) {
		// The superclass gets the result of getDomain(true), while the node's own dom field comes
		// from a separate getDomain(false) call.
		super(cpedom.getDomain(true), ViewFilter.EXPLORER);
		this.dom = cpedom.getDomain(false);
		this.cpedom = cpedom;
		this.name = dom.get_Name();
		this.addAssetsDlg = addAssetsDlg;
	}
	
	@Override
	public AddAssetsDlg getAddAssetsDlg() {
		return addAssetsDlg;
	}
	
	public Domain getDomain() {
		return dom;
	}
	
	public CPEDomain getCPEDomain() {
		return cpedom;
	}

	@Override
	public EngineObject getCurrentObject() {
		return dom;
	}
	
	private void buildLegacyWorkflowMap() {
		this.legacyWorkflowMap = WorkflowSystem.getLegacyWorkflowSystems(dom);
		this.legacyWorkflowsHaveBeenRetrieved = true;
	}
	
	private boolean areThereAnyLegacyWorkflows() {
		if (!this.legacyWorkflowsHaveBeenRetrieved)
			buildLegacyWorkflowMap();
		
		// Any non-null map counts as having legacy workflows, even an empty one.
		if (this.legacyWorkflowMap != null) {
			return true;
		}
		
		return false;
	}
	
	protected LinkedHashMap<String, Vector<WorkflowSystem>>
			getLegacyWorkflows() {
		if (!this.legacyWorkflowsHaveBeenRetrieved)
			buildLegacyWorkflowMap();
		
		// Returns null when the lookup found no map.
		return this.legacyWorkflowMap;
	}
	
	@Override
	public void loadChildren() {
		ObjectStoresNode osnode = new ObjectStoresNode(this);
		children.add(osnode);
		
		if (areThereAnyLegacyWorkflows()) {
			LegacyWorkflowSystemsNode lwsnode =
				new LegacyWorkflowSystemsNode(this);
			children.add(lwsnode);
		}
		
		children.add(new GlobalConfigNode(this));
	}

}
