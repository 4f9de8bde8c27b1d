/*
 * Represents a folder of connection points in the explorer tree, with one child per workflow
 * system. It can hang under either a LegacyWorkflowSystemNode or a WorkflowSystemNode, and it
 * takes that parent's workflow system list when constructed. loadChildren walks that list and adds
 * a ConnectionPointNode for each entry. getCurrentObject and the creator, date, id, name and
 * modifier getters all answer from the inherited os field.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class ConnectionPointsNode extends GCDNode {

	/**
	 * Set by both constructors from the parent's getWorkflowSystemList; loadChildren builds
	 * exactly one child per element, in iterator order.
	 */
	private Vector<WorkflowSystem> workflowSystemList = null;

	public Vector<WorkflowSystem> getWorkFlowSystemList() {
		return workflowSystemList;
	}
	
	/**
	 * The two constructors differ only in the parent type and the message used as the label; both
	 * pass the same "ConnectionPoints" argument to the superclass.
	 */
	public ConnectionPointsNode(
		LegacyWorkflowSystemNode legacyWorkflowSystemNode) {
		super(
			legacyWorkflowSystemNode, ViewFilter.EXPLORER, "ConnectionPoints");
		this.name = Messages.ConnectionPointsNode_1;
		this.workflowSystemList =
			legacyWorkflowSystemNode.getWorkflowSystemList();
	}
	
	public ConnectionPointsNode(WorkflowSystemNode workflowSystemNode) {
		super(
			workflowSystemNode, ViewFilter.EXPLORER, "ConnectionPoints");
		this.name = Messages.ConnectionPointsNode_3;
		this.workflowSystemList =
			workflowSystemNode.getWorkflowSystemList();
	}
	
	@Override
	public EngineObject getCurrentObject() {
		return os;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/ClosedFolder.ico");
	}

	@Override
	public void loadChildren() {
		Iterator<WorkflowSystem> itWorkflowSystem =
			this.workflowSystemList.iterator();
		while (itWorkflowSystem.hasNext()) {
			WorkflowSystem workflowSystem = itWorkflowSystem.next();
			
			// Every child gets this folder as its parent, so a three-system list yields three
			// ConnectionPointNode children.
			children.add(new ConnectionPointNode(this, workflowSystem));
		}
	}
	
	@Override
	public String get_Creator() {
		// Pass through to the Object Store
		return os.get_Creator();
	}

	@Override
	public Date get_DateCreated() {
		// Pass through to the Object Store
		return os.get_DateCreated();
	}

	@Override
	public Date get_DateLastModified() {
		// Pass through to the Object Store
		return os.get_DateLastModified();
	}

	@Override
	public Id get_Id() {
		// Pass through to the Object Store
		return os.get_Id();
	}

	@Override
	public String get_SymbolicName() {
		// Pass through to the Object Store
		return os.get_SymbolicName();
	}

	@Override
	public String get_LastModifier() {
		// Pass through to the Object Store
		return os.get_LastModifier();
	}

	@Override
	public int getCategory() {
		return -1;
	}

}
