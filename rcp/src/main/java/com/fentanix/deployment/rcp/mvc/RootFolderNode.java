/*
 * Folder node for the root folder of the parent's object store, shown under a fixed localized
 * label instead of the folder's own name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.Messages;

public class RootFolderNode extends FolderNode 
{
	public RootFolderNode(GCDNode parent) 
	{
		super(parent, parent.getObjectStore().get_RootFolder());
		name = Messages.RootFolderNode_0;		
	}	
}
