/*
 * Top-level action that switches the application to another deployment tree, delegating all the
 * work to SelectDeploymentTreeDialog.switchTree.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;

import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_NewDeploymentTree extends DeployAction_Base {
	public DeployAction_NewDeploymentTree(IWorkbenchWindow	window,
									      Location									location) {
		// Unlike the sibling actions in this package, this passes true as the sixth constructor
		// argument.
		super(window, 
			Messages.DeployAction_NewDeploymentTree_0, 
			Messages.DeployAction_NewDeploymentTree_1, 
			"com.fentanix.deployment.rcp.NewDeploymentTree", 
			"newdeploymenttree_icon", 
			true, 
			location);
	}
	
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Visibility ignores the node and depends only on isTopLevel from the base class.
		return isTopLevel();
	}
	
	protected boolean isTopMenuEnabledWithNoTreeSelection() {
		// Fixed true for the hook that covers the case with no tree selection.
		return true;
	}

	public void run() {
		SelectDeploymentTreeDialog.switchTree();
	}
}
