/*
 * Abstract base of the deployment tree: each node keeps its parent, a lazily filled child list, a
 * display name and a view filter, and maps table column indices to property values. Subclasses
 * override loadChildren and the get_ accessors, whose defaults return null, while connection point
 * and isolated region come from the parent chain. getChildren triggers loadChildren at most once
 * until removeChildren resets the state.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

public abstract class Node extends Observable
{
	protected ViewFilter viewFilter = ViewFilter.EXPLORER_OR_RESULT;
	/**
	 * Starts true so a node reports children before they are loaded; getChildren later replaces it
	 * with the real result.
	 */
	protected boolean hasChildren = true;
	protected Node parent = null;
	protected ArrayList<Node> children = null;
	/**
	 * Set by getChildren after the first load attempt, even a failed one.
	 */
	private boolean lazyLoaded = false;

	public boolean areChildrenLoaded() {
		return lazyLoaded;
	}

	protected String name = "";
	protected String containmentName = "";
	/**
	 * These values match getNodeValue columns; for example, NODE_DETAIL_ID 2 selects column 2,
	 * which shows the Id or, when there is none, the AltId.
	 */
	public static int NODE_DETAIL_ID = 2;
	public static int NODE_DETAIL_MODIFIED_BY = 4;
	public static int NODE_DETAIL_MODIFIED_DATE = 5;
	public static int NODE_DETAIL_CREATED_BY = 6;
	public static int NODE_DETAIL_CREATED_DATE = 7;
	protected static BaseLogger logger = BaseLogger.getBaseLogger(Node.class, SubSystem.FDM);
	
	public void removeChildren()
	{
		children.clear();
		hasChildren = false;
		lazyLoaded = false;
	}
	
	public boolean hasMoreChildren()
	{		
		return false;
	}
		
	public Node(Node parent, ViewFilter vf)
	{
		this.parent = parent;
		this.viewFilter = vf;
		children = new ArrayList<Node>();		
	}
	
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/ClosedFolder.ico");
	}
	
	public void add_Child(Node node)
	{
		children.add(node);
	}
	
	public String get_Creator()
	{
		return null;
	}
	
	public Date get_DateCreated()
	{
		return null; 
	}

	public Date get_DateLastModified()
	{
		return null; 
	}
	
	public Id get_Id()
	{
		return null;		
	}
	
	public ClassDescription get_ClassDescription()
	{
		return null;		
	}
	
	public String get_AltId()
	{
		return null;
	}

	public String get_SymbolicName()
	{
		return null; 
	}
	
	public String get_LastModifier()
	{
		return null; 
	}
	
	public String get_ContainmentName()
	{
		return containmentName; 
	}

	public String get_ConnectionPointName()
	{
		// Walks up the parent chain until some node overrides this; a root that does not override
		// it yields null.
		return (parent != null)?parent.get_ConnectionPointName():null; 
	}
	
	public String get_IsolatedRegion()
	{
		return (parent != null)?parent.get_IsolatedRegion():null;
	}

	public Object getNodeValue(int columnIndex) {
		Object value = null;
		switch (columnIndex)
		{
			case 0: value = name; break;
			case 1: value = get_SymbolicName(); break;
			case 2: value = get_Id(); if (value == null) { value = get_AltId(); } break;
			case 3: value = get_ContainmentName(); break;
			case 4: value = get_LastModifier(); break;
			case 5: value = get_DateLastModified(); break;
			case 6: value = get_Creator(); break;
			case 7: value = get_DateCreated(); break;
			case 8: value = get_ConnectionPointName(); break;
			case 9: value = get_IsolatedRegion(); break;
		}
		return value;		 
	}

	public String getNodeDetails(int columnIndex) {
		Object value = getNodeValue(columnIndex); 
		value = (value != null)?value:"";
		return value.toString();
	}

	public Node getParent()
	{
		return parent;
	}

	public String getName()
	{
		// A null or empty name falls back to the Id text; with no Id either, the original null or
		// empty name is returned.
		if (name == null || name.length() == 0)
		{
			Id id = get_Id();
			if (id == null)
			{			
				return this.name;
			}
			return id.toString();
		}
		return this.name;
	}

	public EngineObject getCurrentObject()
	{
		return null;
	}
	
	public void loadChildren()
	{
		
	}
	
	public final Object[] getChildren()
	{
		if (!lazyLoaded)
		{
			try
			{
				this.loadChildren();
			}
			catch (Exception e)
			{
				// A failure in loadChildren is shown in an error dialog instead of being thrown,
				// and any children added before it are kept.
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.Node_0, name, e.getLocalizedMessage()));
			}
			lazyLoaded = true;
		}
		
		// Recomputed from the actual list, so a node that started with hasChildren true reports
		// false once loading added nothing.
		hasChildren = children != null && children.size() > 0;
		return hasChildren ? children.toArray() : new Object[0];
	}

	public ViewFilter getViewFilter()
	{
		return this.viewFilter;
	}

	public boolean getHasChildren()
	{
		return hasChildren;
	}
	
	public int getCategory()
	{
		return 0;
	}

	public String[] getPropertyFilters()
	{		
		return null;
	}
	
	public AddAssetsDlg getAddAssetsDlg()
	{
		return null;
	}
}
