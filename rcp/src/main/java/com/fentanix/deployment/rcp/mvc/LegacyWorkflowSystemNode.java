/*
 * Explorer node for one named group of legacy workflow systems. The constructor fetches the
 * group's list from the parent by name. Its only child is a connection points node, and its
 * creator, dates, Id, symbolic name and last modifier all come from the object store inherited
 * through the parent chain.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Date;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class LegacyWorkflowSystemNode extends GCDNode
{
	 /**
	  * Workflow systems in this group, or null when the parent has no map or no entry for the
	  * name.
	  */
	 private Vector<WorkflowSystem> workflowSystemList = null;

	protected Vector<WorkflowSystem> getWorkflowSystemList()
	{
		return workflowSystemList;
	}
	
	@Override
	public EngineObject getCurrentObject()
	{
		return os;
	}
	
	public LegacyWorkflowSystemNode(LegacyWorkflowSystemsNode legacyWorkflowSystemsNode, String name)
	{
		super(legacyWorkflowSystemsNode, ViewFilter.EXPLORER, "LegacyWorkflowSystem");
		this.name = name;
		// Looked up once at construction, so later changes to the parent's map are not seen here.
		workflowSystemList = legacyWorkflowSystemsNode.getLegacyWorkflowSytemList(name);
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) 
	{
		return Plugin.getImageDescriptor("res/icons/workflow_system16.png");
	}

	@Override
	public void loadChildren()
	{
		 children.add(new ConnectionPointsNode(this));
	}

	@Override
	public String get_Creator()
	{
		// These getters call the inherited object store directly, so os must be non-null when they
		// run.
		return os.get_Creator();
	}

	@Override
	public Date get_DateCreated()
	{
		return os.get_DateCreated();
	}

	@Override
	public Date get_DateLastModified()
	{
		return os.get_DateLastModified();
	}

	@Override
	public Id get_Id()
	{
		return os.get_Id();
	}

	@Override
	public String get_SymbolicName()
	{
        return os.get_SymbolicName();
	}

	@Override
	public String get_LastModifier()
	{
        return os.get_LastModifier();
	}

	@Override
	public int getCategory()
	{
		return -1;
	}


}
