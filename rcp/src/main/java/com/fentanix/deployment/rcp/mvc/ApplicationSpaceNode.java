package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class ApplicationSpaceNode extends GCDNode {

	/**
	 * A leaf for one application space: no children and no include options.
	 */
	public ApplicationSpaceNode(ApplicationSpacesNode applicationSpacesNode, String applicationSpaceName) {
        super(applicationSpacesNode, ViewFilter.RESULT, "ApplicationSpace");
        this.name = applicationSpaceName;
        super.setHasNoIncludeOptions();
        this.hasChildren = false;

    }
	
	public ImageDescriptor getImageDescriptor( Object object )
	{
        return Plugin.getImageDescriptor( "res/workflow/appspace_16.gif" ); //$NON-NLS-1$

	}

	/**
	 * Returns a unique 'alternative' id for this Node.
	 * @see com.fentanix.deployment.rcp.mvc.Node#get_AltId()
	 */
	public String get_AltId()
	{
		// The ID is the workflow header, one space, then the space name.
		return this.getWorkflowSystemCPAndIRHeader() + " " + this.name; //$NON-NLS-1$
	}

	/**
	 * Loads the children for this Node. This Node has no children.
	 */
	public void loadChildren()
	{}

}
