/*
 * Action that opens NewEnvironmentWizard on the application's deployment tree, from the top level
 * or from an environment list node. The wizard receives the workbench and the current selection
 * through init before its dialog opens, and the dialog's result is not inspected.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.NewEnvironmentWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_NewEnvironment extends DeployAction_Base {
	public DeployAction_NewEnvironment(IWorkbenchWindow	window,
								       Location									location) {
		super(window, 
			Messages.DeployAction_NewEnvironment_0, 
			Messages.DeployAction_NewEnvironment_1, 
			"com.fentanix.deployment.rcp.NewEnvironment", 
			"newenvironment_icon", 
			false, 
			location);
	}

	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Either condition is enough: at top level any node qualifies; otherwise only an
		// EnvironmentList node does.
		if (isTopLevel() || (node instanceof EnvironmentList))
			return true;
		return false;
	}

	protected boolean isTopMenuEnabledWithNoTreeSelection() {
		return true;
	}

	public void run() {
		NewEnvironmentWizard wiz = new NewEnvironmentWizard(Application.deploymentTree); 
        // init hands the wizard the workbench and selection before the dialog wraps it.
        wiz.init(Plugin.getDefault().getWorkbench(), selection);
        WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
        dlg.open();
	}
}
