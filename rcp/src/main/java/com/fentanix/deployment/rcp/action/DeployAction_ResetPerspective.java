package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Action for causing the active workbench window's active perspective to be reset.
 */
public class DeployAction_ResetPerspective extends DeployAction_Base {

	/**
	 * Creates the action.
	 * @param window the workbench window
	 * @param location where the action is placed
	 */
	public DeployAction_ResetPerspective( 
			IWorkbenchWindow window, 
			Location location) {
		// Label and tooltip come from message keys. The true flag matches the other
		// always-available actions in this package.
		super(window, 
			Messages.DeployAction_ResetPerspective_0, 
			Messages.DeployAction_ResetPerspective_1, 
			"com.fentanix.deployment.rcp.ResetPerspective", //$NON-NLS-1$
			null, 
			true,
			location);
	}

	/**
	 * Determine whether this action should be visible on the indicated 
	 * tree node.
	 * @param node tree node
	 * @return true if this action is to appear on the node, false otherwise
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Offered on every node, because resetting the layout does not depend on the selection.
		return true;
	}

	/**
	 * Determine whether this action should be enabled on the indicated 
	 * tree node.
	 * @param node tree node
	 * @return true if this action is to be enabled on the node, false otherwise
	 */
	public boolean isEnabledOnNode(ITreeNodeAdapter node) {
		return true;
	}

	/**
	 * Execute the action.
	 */
	public void run() {
		// Acts on the workbench's active window and page, not on the window passed to the
		// constructor.
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().resetPerspective();
	}

	/**
	 * Called when the selection changes; passes the information
	 * to our superclass.
	 * @param part the active workbench part
	 * @param incoming selection
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection incoming) {
		// Inform the action's superclass that the selection has changed.
		super.selectionChanged(part, incoming);
	}
}
