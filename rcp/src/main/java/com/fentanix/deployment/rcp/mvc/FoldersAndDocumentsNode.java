package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

/**
 * UI node for the Folders and Documents folder.
 *
 */
public class FoldersAndDocumentsNode extends GCDNode
{
	/**
	 * Constructor
	 * 
	 * @param parentObj		The parent object
	 */
	public FoldersAndDocumentsNode(ObjectStoreNode parentObj)
	{
		super(parentObj, ViewFilter.EXPLORER);
		name = Messages.FoldersAndDocumentsNode_0;
	}

    public EngineObject getCurrentObject()
    {
    	// The parent of this node is an ObjectStoreNode, so we use
    	// the parent's current object, the os object, not this node's object.
        return parent.getCurrentObject();
    }

    public void loadChildren( )
    {
    	// Three fixed children are created and no query runs here. Each child loads its own
    	// contents.
    	RootFolderNode rfn = new RootFolderNode(this);
    	children.add(rfn);
    	
    	UnfiledDocumentsNode unfiled = new UnfiledDocumentsNode(this);
    	children.add(unfiled);
    	
    	UnContainedObjectsNode uncontained = new UnContainedObjectsNode(this);
    	children.add(uncontained);
    }
}
