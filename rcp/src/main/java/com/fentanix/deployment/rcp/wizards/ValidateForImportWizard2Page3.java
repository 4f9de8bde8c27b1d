/*
 * Wizard page where the user picks where the change impact report is written. It hosts a
 * ValidationReportDescriptor, which holds the path, the failures limit and the report check boxes.
 * Each time the page is shown, it proposes ChangeImpactReport.xml inside the folder taken from the
 * first page. Edits in the descriptor arrive as SWT.Modify events on the page composite and
 * refresh the wizard buttons. validateUserInput checks the path and asks before overwriting;
 * overwriteReportFile and fileToOverwrite record a confirmed path so the same file is not asked
 * about again.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

public class ValidateForImportWizard2Page3 extends WizardPage {

	/**
	 * Created in createControl; every getter below dereferences it, so they must not be called
	 * before the control exists.
	 */
	protected ValidationReportDescriptor validationReportDescriptor = null;
	protected ValidateForImportWizard2Page1 sourcePage = null;
	protected String changeImpactReportFilename = "";
	protected String destEnv = null;
	protected boolean overwriteReportFile = false;
	protected String fileToOverwrite = "";

	public long getFailuresLimit() {
		return validationReportDescriptor.getFailuresLimit();
	}

	public boolean getUseIncludeDetailsInReport() {
		return validationReportDescriptor.getUseIncludeDetailsInReport();
	}

	public boolean getUseViewReports() {
		return validationReportDescriptor.getUseViewReports();
	}

	public String getChangeImpactReportFile() {
		changeImpactReportFilename = validationReportDescriptor.getChangeImpactFile();
		return changeImpactReportFilename;
	}

	public ValidateForImportWizard2Page3(String pageName, ValidateForImportWizard2Page1 sourcePage, String destEnv) {
		super(pageName);
		setTitle(pageName);
		this.sourcePage = sourcePage;
		this.destEnv = destEnv;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);

		FillLayout fLayout = new FillLayout();
		fLayout.type = SWT.VERTICAL;
		composite.setLayout(fLayout);
		// ValidationReportDescriptor.signalModified fires SWT.Modify on this composite, so each
		// path or limit edit makes the container re-query isPageComplete.
		composite.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event e) {
				getWizard().getContainer().updateButtons();
			}
		});

		// Init the Change Impact Report MRU list items context value
		String changeImpactMRUBase = "[" + destEnv + "]ChangeImpact";
		// MRU entries are kept per destination environment, e.g. destEnv PROD gives the key
		// [PROD]ChangeImpact; the empty default leaves the path blank until the page is first
		// shown.
		validationReportDescriptor = new ValidationReportDescriptor(composite, SWT.NONE,
				changeImpactMRUBase, "");

		// Now the page is ready to go
		setControl(composite);
	}

	public boolean isPageComplete() {
		return validationReportDescriptor.isControlComplete();
	}

	public void handleEvent(Event e) {
	}

	public void updateMRU() {
		validationReportDescriptor.updateMRU();
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			String rootFolder = sourcePage.getExportDescriptorFile();
			// The export descriptor value is treated as a folder and gets a separator only when it
			// lacks one, so C:\exports and C:\exports\ both yield
			// C:\exports\ChangeImpactReport.xml on Windows.
			if (!rootFolder.endsWith("\\") && !rootFolder.endsWith("/"))
				rootFolder += File.separator;

			changeImpactReportFilename = rootFolder + "ChangeImpactReport.xml";
			// updateControl fills the path only while the descriptor's path is empty, so a path
			// already chosen survives going back and forth between pages.
			validationReportDescriptor.updateControl(changeImpactReportFilename);
		}
	}

	public boolean validateUserInput() {
		changeImpactReportFilename = this.getChangeImpactReportFile();

		// 1. Target folder must exist
		File reportFil = new File(changeImpactReportFilename);
		if (!Util.isValidFolder(reportFil.getParent())) {
			String msg = NLS.bind(Messages.ValidateForImportWizardPage3_11, changeImpactReportFilename);
			Plugin.openDialog(Plugin.DlgType.WARN, Messages.ValidateForImportWizardPage3_10, msg);
			return false;
		}

		// 2. An existing report may only be overwritten after confirmation
		if (Util.fileExists(changeImpactReportFilename)) {
			File fileToOverwriteFil = new File(fileToOverwrite);

			// A path confirmed earlier, compared case-insensitively by absolute path, passes
			// without asking or deleting again.
			if (overwriteReportFile
					&& (fileToOverwriteFil.getAbsolutePath().equalsIgnoreCase(reportFil.getAbsolutePath()))) {
				// if already confirm to overwrite the assets folder.
			} else {
				String msg = NLS.bind(Messages.ValidateForImportWizardPage3_16, changeImpactReportFilename);

				MessageBox yesNoDialog = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
				yesNoDialog.setMessage(msg);
				yesNoDialog.setText(Messages.ValidateForImportWizardPage3_15);
				int retVal = yesNoDialog.open();
				boolean overwriteFile = retVal == SWT.YES;

				if (!overwriteFile) {
					overwriteReportFile = false;
					// Clearing the remembered path means the next attempt shows the dialog again.
					fileToOverwrite = "";
					return false;
				} else {
					overwriteReportFile = true;
					fileToOverwrite = changeImpactReportFilename;
					// The assets folder is named after the report file without its extension
					int dotIndex = fileToOverwrite.lastIndexOf(".");
					int separatorIndex = Math.max(fileToOverwrite.lastIndexOf("/"), fileToOverwrite.lastIndexOf("\\"));
					// The dot must lie inside the file name and not be its first character:
					// /out/ChangeImpactReport.xml deletes /out/ChangeImpactReport, while /out/.xml
					// or /out.d/report delete nothing.
					if (dotIndex > separatorIndex + 1) {
						String passedAssetsFolderName = fileToOverwrite.substring(0, dotIndex);
						Util.deleteDirectory(new File(passedAssetsFolderName));
					}
				}
			}
		}

		return true;
	}

	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.validate_for_import_wizard_pages");
		Help.launchHelp(context.getText());
	}
}
