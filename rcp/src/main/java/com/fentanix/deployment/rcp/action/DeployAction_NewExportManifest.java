/*
 * Action shown on export manifest list nodes that opens NewExportManifestWizard for the
 * Environment selected in the plugin's tree view. run looks that environment up through the tree
 * view rather than using the clicked node, and stops with a logged error when none is found.
 * Otherwise the wizard is initialised with the workbench and selection and shown in a dialog.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ExportManifestListTreeNode;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.NewExportManifestWizard;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class creates a NewExportManifestWizard so that the user can create a new
 * Export-manifest file in the File-System for a given environment.
 * 
 */
public class DeployAction_NewExportManifest extends DeployAction_Base {
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_NewExportManifest.class, SubSystem.FDM);
   	
	public DeployAction_NewExportManifest(IWorkbenchWindow	window,
									      Location									location) {
		super(window, 
			Messages.DeployAction_NewExportManifest_0, 
			Messages.DeployAction_NewExportManifest_1, 
			"com.fentanix.deployment.rcp.NewExportManifest", 
			"newexportmanifest_icon", 
			false, 
			location);
	}

	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Only export manifest list nodes show this action.
		return (node instanceof ExportManifestListTreeNode);
	}

	protected boolean isTopMenuEnabledWithNoTreeSelection() {
		// Unlike the other creation actions, this no-selection hook answers false.
		return false;
	}

	public void run() {
    	Environment env = ((Plugin.getDefault().getTreeView()).getSelectedNode(Environment.class));
    	// A null lookup result ends run with a logged error before any wizard is created.
    	if (env == null) {
    		logger.error("Action only available for environment nodes.");
    		return;
    	}
        // Perform the popup
		NewExportManifestWizard wiz = new NewExportManifestWizard(env);		
        wiz.init(Plugin.getDefault().getWorkbench(), selection);
        WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
        dlg.open();
	}
}
