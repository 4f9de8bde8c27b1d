package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ITreeNodeAdapter;

/**
 * This defines a base interface for the tree nodes that are associated
 *   with an editor.
 */
public interface ITreeNodes
{
	/**
	 * The primary node and the node that launched the editor may be different objects.
	 */
	public void setPrimaryTreeNode(ITreeNodeAdapter primary);
	
	public ITreeNodeAdapter getPrimaryTreeNode();
	
	public void setMyTreeNode(ITreeNodeAdapter self);
	
	public ITreeNodeAdapter getMyTreeNode();
}
