package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action class for switching to another Deployment Tree.
 */
public class DeployAction_SwitchDeploymentTree extends DeployAction_Base {

	/**
	 * Creates the action and registers its help context.
	 * @param window the workbench window
	 * @param location where the action is placed
	 */
	public DeployAction_SwitchDeploymentTree(
			IWorkbenchWindow window,
			Location location) {
		super(window,
			Messages.DeployAction_SwitchDeploymentTree_0,
			Messages.DeployAction_SwitchDeploymentTree_1,
			"com.fentanix.deployment.rcp.SwitchDeploymentTree", //$NON-NLS-1$
			null, 
			true,
			location);
		// The help context is bound to this action instance, so F1 on the menu item opens the
		// tree-selection help.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(
			this, 
			"com.fentanix.deployment.rcp.select_deployment_tree_dialog_menu_item");
	}

	/**
	 * Determine whether this action should be visible on the indicated 
	 * tree node.
	 * 
	 * @param node
	 * @return boolean
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Always offered, since switching trees does not depend on the selected node.
		return true;
	}

	/**
	 * Execute the action; Prompt the user for the name of the Deployment Tree to switch to.
	 */
	@Override
	public void run() {

		// Prompting and switching are both handled by the dialog class; this action holds no state
		// of its own.
		SelectDeploymentTreeDialog.switchTree();

	}
}
