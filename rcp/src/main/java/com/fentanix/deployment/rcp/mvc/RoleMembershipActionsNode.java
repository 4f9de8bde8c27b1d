/*
 * Explorer node under the event actions and processes node that lists every CmRoleMembershipAction
 * in the object store as a RoleMembershipActionNode child. It reports the parent's current object
 * as its own. Loading runs a single time-limited query while an hourglass is shown, and any
 * failure appears in an error dialog instead of reaching the caller.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmRoleMembershipAction;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

public class RoleMembershipActionsNode extends GCDNode 
{
	@Override
	public EngineObject getCurrentObject() {return parent.getCurrentObject(); }

	public RoleMembershipActionsNode(EventActionsProcessesNode parent) 
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.RoleMembershipActionsNode_0; 
	}

	public void loadChildren() 
	{
		FDMHourglass hourglass = null; 
		
		try
		{
			hourglass = new FDMHourglass(Plugin.getShell());
			StringBuilder sqlSelect = new StringBuilder();
			
			sqlSelect.append("SELECT [This], [Name], [Id], [ClassDescription], [DateCreated], [DateLastModified], ");
			sqlSelect.append("[ObjectType], [Creator], [LastModifier] FROM [CmRoleMembershipAction] OPTIONS(TIMELIMIT ");
			// The limit comes from the inherited queryTimeLimit. For example, a value of 60 ends
			// the statement with "OPTIONS(TIMELIMIT 60)".
			sqlSelect.append(queryTimeLimit).append(")");
			IndependentObjectSet ios = this.searchCEObjectSet(os, sqlSelect.toString());
			if(ios != null)
			{
				Iterator<IndependentObject> it = ios.iterator();

				while(it.hasNext())
				{
					CmRoleMembershipAction rma = (CmRoleMembershipAction)it.next();
					children.add(new RoleMembershipActionNode(this, rma));
				}
			}
		}
		catch (Exception e)
		{   
			// The hourglass is cleared before the modal error dialog opens, and the reference is
			// nulled so the finally block does not clear it a second time. Children added before
			// the failure stay in the list.
			if (hourglass != null) {hourglass.clear(); hourglass = null;}
			String msg = NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage());
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, msg);
		}
		finally
		{
	       	if (hourglass != null) 
	       		hourglass.clear();
		}
	}
}
