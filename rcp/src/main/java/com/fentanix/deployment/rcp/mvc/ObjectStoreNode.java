/*
 * Tree node for one object store, visible in both explorer and result views. On first expansion it
 * creates seven fixed category folders. Its metadata accessors delegate to the wrapped
 * ObjectStore, so the detail columns show the store's creator, dates, Id and names.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Date;

import org.eclipse.jface.resource.ImageDescriptor;

public class ObjectStoreNode extends GCDNode
{
	public ObjectStoreNode(ObjectStoresNode parent, ObjectStore os)
	{
		super(parent, ViewFilter.EXPLORER_OR_RESULT,"ObjectStore");
		// Kept in os rather than current; getCurrentObject returns this field.
		this.os = os;
		name = os.get_Name();
	}
	
	@Override
	public EngineObject getCurrentObject()
	{
		return this.os;
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/os_16.gif");
	}
	
	@Override
	public void loadChildren()
	{
		// The order of these adds is the order of the folders in the child list.
		children.add(new SweepManagement(this));
		children.add(new SearchNode(this));
		children.add(new RolesNode(this));
		children.add(new EventActionsProcessesNode(this));
		children.add(new DataDesignNode(this));
		children.add(new FoldersAndDocumentsNode(this));
		children.add(new AdministrativeNode(this));
	}
	
	@Override
	public String get_Creator()
	{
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
