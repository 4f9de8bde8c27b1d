/*
 * Folder node under a connection point that lists the application space names given to its
 * constructor. loadChildren turns each name into an ApplicationSpaceNode leaf. Because the list is
 * passed in rather than queried here, the folder shows the names as they were when it was built.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

public class ApplicationSpacesNode extends GCDNode {
	/**
	 * This is null when ConnectionPointNode had no workflow session to read names from.
	 */
	Vector<String> applicationSpaceNames = null;

	public ApplicationSpacesNode(ConnectionPointNode connectionPointNode, Vector<String> applicationSpaceNames) {
        super(connectionPointNode, ViewFilter.EXPLORER, "ConnectionPointConfiguration");
        this.name = Messages.ApplicationSpacesNode_1;
        super.setHasNoIncludeOptions();
        this.applicationSpaceNames = applicationSpaceNames;
		this.hasChildren = false;
	}
	
	public ImageDescriptor getImageDescriptor( Object object )
	{
        return Plugin.getImageDescriptor( "res/workflow/folder_c_appspace_16.gif" ); //$NON-NLS-1$

	}

	/**
	 * Returns a unique 'alternative' id for this Node.
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_AltId()
	 */
	public String get_AltId()
	{
		// Prefixes the display name with getWorkflowSystemCPAndIRHeader() and a space, so the id
		// depends on the parent context as well as on the name.
		return this.getWorkflowSystemCPAndIRHeader() + " " + this.name; //$NON-NLS-1$
	}

	/**
	 * Loads the children for this Node, one per application space name.
	 */
	public void loadChildren()
	{
		// A null or empty list adds no children. For names [A, B], two leaves are added in list
		// order.
		if (this.applicationSpaceNames != null && this.applicationSpaceNames.size() > 0) {
			Iterator<String> itApplicationSpaceNames = applicationSpaceNames.iterator();
			while (itApplicationSpaceNames.hasNext()) {
				String applicationSpaceName = itApplicationSpaceNames.next();
				this.children.add( new ApplicationSpaceNode(this, applicationSpaceName) );
			}
		}
		else {
			return;
		}
	}

}
