/*
 * Wizard that validates an exported deploy data set before import, in four pages: source folder,
 * update option, destination settings and a summary built from the first three. Its getters
 * forward to the pages, so they only work after addPages has run. Finishing checks the destination
 * input, then checks deployDataSet1.xml inside the chosen folder, shows an error dialog and stays
 * open on any failure, and only on success stores the source and destination pages' MRU entries.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class ValidateForImportWizard2 extends Wizard implements INewWizard
{
	ValidateForImportWizard2Page1 sourcePage = null;
	ValidateForImportWizard2Page2 importOptionsPage = null;
	ValidateForImportWizard2Page3 destinationPage  = null;
	ValidateForImportWizard2Page4 summaryPage = null;
    String title = Messages.ValidateForImportWizard_0;

	DeploymentTree deploymentTree;
	SourceDestPair pair;
	String sourceEnv = null;
	String destEnv = null;
	
	/**
	 * destEnv, not sourceEnv, is the environment handed to the source and destination pages.
	 */
	public ValidateForImportWizard2(SourceDestPair pair, String sourceEnv, String destEnv)
	{
		this.pair = pair;
		setWindowTitle(title);
		deploymentTree = Application.deploymentTree;
		this.sourceEnv = sourceEnv;
		this.destEnv = destEnv;
	}

	public String getExportDescriptorFile()
	{
		return this.sourcePage.getExportDescriptorFile();
	}

	public long getFailuresLimit()
	{
		return this.destinationPage.getFailuresLimit();
	}
	
	public boolean getUseIncludeDetailsInReport()
	{
		return this.destinationPage.getUseIncludeDetailsInReport();
	}

	public boolean getUseViewReportAfterProcessing()
	{
		return this.destinationPage.getUseViewReports();
	}
	
	public String getChangeImpactReportFile()
	{
		return this.destinationPage.getChangeImpactReportFile();
	}
	
	/**
	 * UpdateAlways wins over UpdateIfNewer when both flags are set; with neither set the result is
	 * UpdateNotAllowed, as when only the not-allowed radio button is chosen.
	 */
	public ImportOptionSet.UpdateOption getImportUpdateOption() {
		// default is not allow update
		ImportOptionSet.UpdateOption option = ImportOptionSet.UpdateOption.UpdateNotAllowed;
		
		if (this.importOptionsPage.getUseUpdateAlways()) {
			option = ImportOptionSet.UpdateOption.UpdateAlways;
		}
		else if (this.importOptionsPage.getUseUpdateIfNewer()) {
			option = ImportOptionSet.UpdateOption.UpdateIfNewer;
		}
		
		return option;
	}
	
	public void addPages()
	{
		sourcePage = new ValidateForImportWizard2Page1(Messages.ValidateForImportWizardPage1_3, this.destEnv); 
		sourcePage.setDescription(Messages.ValidateForImportWizard2Page1_4);
		addPage(sourcePage);
		
		importOptionsPage = new ValidateForImportWizard2Page2();
		addPage(importOptionsPage);
		
		destinationPage = new ValidateForImportWizard2Page3(Messages.ValidateForImportWizardPage3_3, sourcePage, this.destEnv); 
		destinationPage.setDescription(Messages.ValidateForImportWizardPage3_4); 
		addPage(destinationPage);
		
		// Built last because it takes the three earlier pages.
		summaryPage = new ValidateForImportWizard2Page4(sourcePage, importOptionsPage, destinationPage);
		addPage(summaryPage);
	}

	/**
	 * Nothing from the workbench or selection is used; the constructor supplies everything.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
		setWindowTitle(this.title);
	}

	public boolean performFinish()
	{
		return performCEFinish();
	}

	public boolean canFinish()
	{
		// The summary page is not consulted, so Finish is enabled from any page once source,
		// options and destination are complete.
		if (this.sourcePage.isPageComplete() && this.destinationPage.isPageComplete() && this.importOptionsPage.isPageComplete()) {
			return true;
		}
		return false;
	}

	private boolean performCEFinish()
	{		
		if (!destinationPage.validateUserInput()) 
			return false;

		// do a quick check on the deploy data set
		String exportDescriptorFile = this.sourcePage.getExportDescriptorFile() + File.separator + "deployDataSet1.xml"; //$NON-NLS-1$
		try {
			boolean blValid = DeployDataSet.isValid(exportDescriptorFile);
			if (!blValid) {
				String title = Messages.ValidateForImportWizard_0; 
				String message = Messages.ValidateForImportWizard2_5;  
				Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
				return false;
			}
		}
		catch (AbortOperationException e) {
			String title = Messages.ValidateForImportWizard_0; 
			String message = Messages.ValidateForImportWizard2_6 + e.getMessage(); 
			Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
			return false;
		}

		// update the most-recently-used lists with the latest selections
		sourcePage.updateMRU();
		this.destinationPage.updateMRU();
		
		return true;
	}


}
