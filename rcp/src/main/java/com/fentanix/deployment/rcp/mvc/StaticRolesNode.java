/*
 * Explorer-view grouping node for the static roles of an object store. It has no object of its
 * own, so getCurrentObject defers to its parent. loadChildren runs one query for the CmStaticRole
 * objects in the node's object store and adds a StaticRoleNode child for each result, showing an
 * hourglass meanwhile and reporting any failure in an error dialog instead of throwing it.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.CmStaticRole;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

public class StaticRolesNode extends GCDNode
{

    public StaticRolesNode(RolesNode parent)
    {
        super(parent, ViewFilter.EXPLORER);
        
        name = Messages.StaticRolesNode_0;
    }

    @Override     
    public EngineObject getCurrentObject()
    {
        return this.parent.getCurrentObject();
    }

	@Override
	public void loadChildren()
    {
        CmStaticRole rma;
        FDMHourglass hourglass = null;

        try
        {
            hourglass = new FDMHourglass(Plugin.getShell());
            // queryTimeLimit is appended as the TIMELIMIT option, so a limit of 30 gives
            // OPTIONS(TIMELIMIT 30).
            String sql =    
                "SELECT [This], [DisplayName], [Id], [ClassDescription], " +
                "[DateCreated], [DateLastModified], " +     
                "[ObjectType], [Creator], [LastModifier] FROM [CmStaticRole] " +
                "OPTIONS(TIMELIMIT " + queryTimeLimit + ")";               
           
            IndependentObjectSet ios = searchCEObjectSet(this.os,sql);
           
            // A null set adds no children; each element is cast to CmStaticRole, the class named
            // in the FROM clause.
            if (ios != null)
            {
                Iterator<IndependentObject> it = ios.iterator();
                while(it.hasNext())
                {
                    rma = (CmStaticRole)it.next();
                    children.add(new StaticRoleNode(this, rma));
                } // while
            } // if
        }   
        catch (Exception e)
        {
            if (hourglass != null)
            {
                // Clearing here removes the busy cursor before the modal error dialog opens, and
                // the null stops the finally block from clearing it again. Children added before
                // the failure stay in the list.
                hourglass.clear();
                hourglass = null;
            } // if

            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
        } // catch
        finally
        {
	        if (hourglass != null)
	        {
	            hourglass.clear();
	        } // if	
        } // finally
        
    } // loadChildren()
    
} // class StaticRolesNode
