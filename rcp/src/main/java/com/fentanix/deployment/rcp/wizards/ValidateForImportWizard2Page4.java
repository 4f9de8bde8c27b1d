/*
 * Final, read-only summary page of the validate-for-import wizard. It keeps references to the
 * three earlier pages. Each time it is shown, it rebuilds the summary text from their current
 * settings: report detail level, update mode, export source, report path, failures limit and
 * report viewing. It has no next page and always reports itself complete, so Finish is available
 * once it is reached.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class ValidateForImportWizard2Page4 extends WizardPage {

	protected Text textSummary;
	protected ValidateForImportWizard2Page1 sourcePage = null;
	protected ValidateForImportWizard2Page2 importOptionsPage = null;
	protected ValidateForImportWizard2Page3 destinationPage = null;
	
	public ValidateForImportWizard2Page4(ValidateForImportWizard2Page1 sourcePage,
			ValidateForImportWizard2Page2 importOptionsPage, ValidateForImportWizard2Page3 destinationPage) {
		super("wizardPage4");
		setTitle(Messages.ValidateForImportWizardPage4_3);
		setDescription(Messages.ValidateForImportWizardPage4_4);
		this.sourcePage = sourcePage;
		this.destinationPage = destinationPage;
		this.importOptionsPage = importOptionsPage;
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gLayout = new GridLayout(1, false);
		composite.setLayout(gLayout);

		//----- Summary Description
		textSummary = new Text(composite, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData gdata = new GridData();
		gdata.horizontalAlignment = SWT.FILL;
		gdata.verticalAlignment = SWT.FILL;
		gdata.horizontalSpan = 2;
		gdata.minimumWidth = 100;
		gdata.grabExcessHorizontalSpace = true;
		gdata.minimumHeight = 100;
		gdata.grabExcessVerticalSpace = true;
		gdata.heightHint = 100;
		gdata.widthHint = 100;
		textSummary.setLayoutData(gdata);
	
		// Now this page is ready to go
		setControl(composite);
	}

	// this method is invoked whenever the Page becomes active. A good
	// time to initialize its contents
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Rebuilt on every display so that changes made after going Back are reflected.
		if (visible) {
			// Fill the summary text
			String summaryInfo = "";
			if (destinationPage.getUseIncludeDetailsInReport()) {
				summaryInfo += Messages.ValidateForImportWizardPage4_10 + "\n\n";
			} else {
				summaryInfo += Messages.ValidateForImportWizardPage4_11 + "\n\n";
			}

			// Update mode
			if (importOptionsPage.getUseUpdateNotAllowed()) {
				summaryInfo += Messages.ValidateForImportWizardPage4_20;
			} else if (importOptionsPage.getUseUpdateAlways()) {
				summaryInfo += Messages.ValidateForImportWizardPage4_21;

			} else if (importOptionsPage.getUseUpdateIfNewer()) {
				summaryInfo += Messages.ValidateForImportWizardPage4_22;
			}

			summaryInfo += "\n\n" + NLS.bind(Messages.ValidateForImportWizardPage4_23, sourcePage.getExportDescriptorFile());
			// getChangeImpactReportFile also refreshes the path cached in the destination page.
			summaryInfo += "\n\n" + NLS.bind(Messages.ValidateForImportWizardPage4_27, destinationPage.getChangeImpactReportFile());
			Long failuresLimit = destinationPage.getFailuresLimit();
			
			// A limit of 0, which the descriptor stores when its limit field is emptied and treats
			// as no limit, is left out of the summary.
			if (failuresLimit > 0) {
				summaryInfo += "\n\n" + NLS.bind(Messages.ValidateForImportWizardPage4_24, failuresLimit);
			}
			if (destinationPage.getUseViewReports()) {
				summaryInfo += "\n\n" + Messages.ValidateForImportWizardPage4_28;
			}

			textSummary.setText(summaryInfo);
		}
	}

	/**
	 * Returning null makes this the last page of the wizard.
	 */
	public IWizardPage getNextPage() {
		return null;
	}

	public boolean isPageComplete() {
		return true;
	}

	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.validate_for_import_wizard_pages");
		Help.launchHelp(context.getText());
	}

}
