/*
 * Action that opens NewSourceDestinationPairWizard over the application's deployment tree. It is
 * shown at top level or on a source/destination pair list node, and its no-selection hook answers
 * true. The wizard gets the workbench and current selection through init, then runs in a dialog
 * whose result is not inspected.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.NewSourceDestinationPairWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_NewSourceDestinationPair extends DeployAction_Base {
	public DeployAction_NewSourceDestinationPair(IWorkbenchWindow	window,
									             Location									location) {
		super(window, 
			Messages.DeployAction_NewSourceDestinationPair_0, 
			Messages.DeployAction_NewSourceDestinationPair_1, 
			"com.fentanix.deployment.rcp.NewSourceDestinationPair", 
			"newpair_icon", 
			false, location);
	}

	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// At top level any node qualifies; otherwise only a SourceDestPairList does.
		return isTopLevel() || (node instanceof SourceDestPairList);
	}

	protected boolean isTopMenuEnabledWithNoTreeSelection() {
		return true;
	}
	
	public void run() {
		NewSourceDestinationPairWizard wiz = new NewSourceDestinationPairWizard(Application.deploymentTree);
        wiz.init(Plugin.getDefault().getWorkbench(), selection);
        WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
        dlg.open();
	}
}
