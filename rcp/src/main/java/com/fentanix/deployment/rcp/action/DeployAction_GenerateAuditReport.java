/*
 * Menu action that offers audit report generation on environment nodes and source/destination pair
 * nodes. run takes the first selected element and gets an environment name from it. For a pair it
 * refreshes the pair and reads its destination environment name; for an environment it uses the
 * node's label. It then opens GenerateAuditReportWizard as a blocking dialog. If the wizard closes
 * with OK and its viewReport is true, the report path it returns goes to
 * displayChangeImpactReport, which opens the file with the system's associated program.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.GenerateAuditReportWizard;

import java.io.File;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class DeployAction_GenerateAuditReport extends DeployAction_Base {
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_GenerateAuditReport.class, SubSystem.FDM);

	public DeployAction_GenerateAuditReport(IWorkbenchWindow window, Location location) {
		super(window, "Generate Audit Report...", "Produce HTML Audit Report from Audit Files.", "com.fentanix.deployment.rcp.GenerateAuditReport", 
				"generateAuditReport_icon.png", false, location);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "com.fentanix.deployment.rcp.validate_menu_item");
	}

	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		if (node instanceof Environment || node instanceof SourceDestPair)
			return true;
		return false;
	}

	protected void displayChangeImpactReport(String reportFileName) {
		// Only a file that exists is launched, so a missing report path is skipped without any
		// message.
		File reportFile = new File(reportFileName);
		if (reportFile.exists()) {
			Program.launch(reportFileName);
		}
	}

	public void run() {
		Object item = selection.getFirstElement();
		String envName = null;
		if (item instanceof SourceDestPair) {
			try {
				SourceDestPair pair = (SourceDestPair)item;
				pair.refreshData();
				envName = pair.getDestinationEnvName();
			} catch (AbortOperationException e) {
				e.printStackTrace();
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.GenerateAuditReportWizard_0, e.getMessage());
				return;
			}
		}
		else if (item instanceof Environment) {
			// For an Environment node, the environment name is the node's tree label text.
			Environment env = (Environment)item;
			envName = env.getText();
		}
		
		Application.deploymentTree.getEnvironmentAssetsPath(envName);
		GenerateAuditReportWizard wizard = new GenerateAuditReportWizard(envName);
		WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard);				
		dialog.setBlockOnOpen(true);
		dialog.create();
		dialog.open();
		Plugin.getShell().forceActive();
		String reportFile = "";
		try {			
			// setBlockOnOpen(true) makes open return only after the wizard has closed, so this
			// return code is final; Cancel skips the report.
			int retCode = dialog.getReturnCode();			
			if (retCode == WizardDialog.OK) {
				if ((wizard.viewReport()) == true) {
					reportFile = wizard.getAuditReportFile();
					displayChangeImpactReport(reportFile);
				}				
			}
		} catch (Exception e) {
			// An exception while fetching or launching the report is only logged, with the path
			// captured so far; it may still be "" if it failed before assignment.
			logger.error(NLS.bind(Messages.GenerateAuditReportWizard_5, reportFile));
		}
	}	
}
