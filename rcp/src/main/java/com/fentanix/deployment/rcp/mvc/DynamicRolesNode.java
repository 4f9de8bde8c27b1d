package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.CmDynamicRole;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

/**
 * UI Node for the dynamic roles.
 *
 */
public class DynamicRolesNode extends GCDNode
{
	/**
	 * Constructor
	 * 
	 * @param parent	Parent node.
	 */
	public DynamicRolesNode(RolesNode parent)
	{
		// This node holds no object of its own and is shown only in the explorer view.
		super(parent, ViewFilter.EXPLORER);
		name = Messages.DynamicRolesNode_0;
	}

	public EngineObject getCurrentObject()
	{
		// Uses the parent's object, since the query below runs against the object store.
		return parent.getCurrentObject();
	}

    /**
     * Queries the object store for its dynamic roles and adds a node for each.
     */
    public void loadChildren( )
    {
     	FDMHourglass hourglass = null;
    	
    	try
    	{
    		hourglass = new FDMHourglass(Plugin.getShell());
    		
    		// Build the SQL statement. Dynamic roles are type CmDynamicRole
    		String sqlSelect = 
    			new StringBuilder("SELECT [This], [DisplayName], [Id], [ClassDescription], [DateCreated], [DateLastModified], [ObjectType], [Creator], [LastModifier] FROM [CmDynamicRole] OPTIONS(TIMELIMIT ")
    				.append(queryTimeLimit)
    				.append(")")
    			.toString();

    		// Perform the query.
    		IndependentObjectSet ios = searchCEObjectSet(os, sqlSelect);
    		// A null result adds no children and raises no error.
    		if (ios != null)
    		{
    			// Add dynamic role tree nodes to our children.
    			Iterator<IndependentObject> it = ios.iterator();
    			while (it.hasNext())
    			{
    				// Every row is cast to CmDynamicRole; a row of any other class throws, and the
    				// catch below reports it.
    				CmDynamicRole obj = (CmDynamicRole)it.next();
    				children.add(new DynamicRoleNode(this, obj));
    			}
    		}
    	}
        catch (Exception e) {
			// The hourglass is cleared and nulled before the error dialog opens, so the finally
			// block does not clear it a second time. Nodes added before the failure stay in the
			// list.
			if (hourglass != null)
			{
				hourglass.clear();
				hourglass = null;
			}
			Plugin.openDialog(
					Plugin.DlgType.ERROR,
					Messages.SharedLabel_Deployment_Manager,
					NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
		} finally {
			if (hourglass != null)
			{
				hourglass.clear();
			}
		}
    }
}
