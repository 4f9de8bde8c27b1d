/*
 * Acts as an explorer folder that lists every content conversion action. When it is expanded, it
 * runs a time-limited query for CmContentConversionAction objects against os and adds a
 * ContentConversionActionNode for each result. An hourglass is shown during the query. Any failure
 * is reported in an error dialog instead of being thrown.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

public class ContentConversionActionsNode extends GCDNode {

	/**
	 * Kept with its concrete type so that getCurrentObject can delegate straight to the
	 * EventActionsProcessesNode without a cast.
	 */
	private EventActionsProcessesNode parent;
	
	public ContentConversionActionsNode(EventActionsProcessesNode parent) {
		super(parent, ViewFilter.EXPLORER);
		this.parent = parent;
		this.name = Messages.ContentConversionActionsNode_0;
	}

	@Override
	public EngineObject getCurrentObject() {
		return parent.getCurrentObject();
	}
	
	@Override
	public void loadChildren() {
		IndependentObjectSet ios;
		FDMHourglass hourglass = null;
		try {
			hourglass = new FDMHourglass(Plugin.getShell());
			StringBuilder fsb = new StringBuilder(100);
			fsb.append("SELECT ");
			fsb.append("[This], ");
			fsb.append("[Name], ");
			fsb.append("[Id], ");
			fsb.append("[ClassDescription], ");
			fsb.append("[DateCreated], ");
			fsb.append("[DateLastModified], ");
			fsb.append("[ObjectType], ");
			fsb.append("[Creator], ");
			fsb.append("[LastModifier] ");
			fsb.append("FROM [CmContentConversionAction] ");
			// The inherited queryTimeLimit is appended as the query's TIMELIMIT option and closes
			// the statement.
			fsb.append("OPTIONS(TIMELIMIT ").append(queryTimeLimit).append(")");
				
			String sqlSelect = fsb.toString();
			ios = searchCEObjectSet(os, sqlSelect);
			// A null result set adds no children and raises no error.
			if (ios != null) {
				Iterator<IndependentObject> it = ios.iterator();
				while(it.hasNext()) {
					// The cast relies on the query selecting FROM CmContentConversionAction only.
					CmContentConversionAction rma = 
							(CmContentConversionAction) it.next();
					ContentConversionActionNode son = 
							new ContentConversionActionNode(this, rma);
					children.add(son);
				}
			}		
		} catch (Exception e) {
			// The hourglass is cleared and set to null before the dialog opens, so the finally
			// block does not clear it a second time. Children added before the exception stay in
			// the list.
			if (hourglass != null) {
				hourglass.clear();
				hourglass = null;
			}
			Plugin.openDialog(Plugin.DlgType.ERROR, 
					Messages.SharedLabel_Deployment_Manager, 
					NLS.bind( Messages.RootFolderNode_1, e.getLocalizedMessage()));

		} finally {
			if (hourglass != null) {
				hourglass.clear();
			}					
		}

	}

}
