/*
 * Runs a three-page wizard that updates an environment's principal half map from one of two
 * sources: an exported deploy data set folder, or a retrieval from the domain (the LDAP paths).
 * Page one's selectedPage value routes both canFinish and performFinish, to page two for the data
 * set or page three for the LDAP options. Each finish path checks its input and makes a fresh
 * date-based temporary folder. It then writes a DeploymentOperation.xml command file there and
 * runs it through ExecutorProgressService, reporting success or failure in a dialog. The LDAP
 * paths may first prompt for a password, which then replaces the one given to the constructor.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromDomain;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.io.File;
import java.util.Vector;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class UpdatePrincipalsHalfMapWizard2 extends Wizard implements INewWizard

{
	/**
	 * The pages stay null until addPages runs. canFinish and performFinish dereference them, so
	 * pages must be added before either is called.
	 */
	private UpdatePrincipalsHalfMapWizard2Page1 page1 = null;
	private UpdatePrincipalsHalfMapWizard2Page2 page2 = null;
	private UpdatePrincipalsHalfMapWizard2Page3 page3 = null;

	/**
	 * Window title; setTitle keeps the window text in step with it.
	 */
	private String title = com.fentanix.deployment.rcp.Messages.SharedLabel_Update_Principal_Half_Map;

	/**
	 * Set only by init. Every update path reads its tree and temp folder paths from it, so init
	 * must run before the wizard finishes.
	 */
	private DeploymentTree deploymentTree;
	private String environmentName;
	private String userName;
	/**
	 * Overwritten by the password typed into EnterPasswordDlg whenever an LDAP path prompts for
	 * one.
	 */
	private String password;
	private boolean persistPassword;

	/**
	 * The credentials are kept for the LDAP paths. persistPassword, together with the FIPS 140
	 * preference, decides whether those paths prompt again.
	 */
	public UpdatePrincipalsHalfMapWizard2(String environmentName, String userName, String password,
			boolean persistPassword) {
		this.environmentName = environmentName;
		this.userName = userName;
		this.password = password;
		this.persistPassword = persistPassword;
		setWindowTitle(this.title);
	}

	public void addPages() {
		this.page1 = new UpdatePrincipalsHalfMapWizard2Page1();
		addPage(this.page1);

		this.page2 = new UpdatePrincipalsHalfMapWizard2Page2(this.environmentName);
		addPage(this.page2);

		this.page3 = new UpdatePrincipalsHalfMapWizard2Page3(this.environmentName);
		addPage(this.page3);

		// This must come after both later pages are created, because their references are handed
		// to page one here.
		this.page1.setWizardPages(this.page2, this.page3);
	}

	/**
	 * Ignores the workbench and selection and only captures the application's shared deployment
	 * tree.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.deploymentTree = Application.deploymentTree;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Stores the title and applies it to the window at once, so getTitle and the window agree.
	 */
	public void setTitle(String title) {
		this.title = title;
		setWindowTitle(this.title);
	}

	/**
	 * Routes on page one's choice. A value of 1, or any unknown value, cannot finish; 2 defers to
	 * page two; 3 falls out of its empty case to the check after the switch. For example,
	 * selectedPage() returning 3 yields page3.isPageComplete().
	 */
	public boolean canFinish() {
		switch (this.page1.selectedPage()) {
		case 1:
		default:
			return false;
		case 2:
			return this.page2.isPageComplete();
		case 3:
		}
		return this.page3.isPageComplete();
	}

	/**
	 * Uses the same routing as canFinish. On the data set path, page two's MRU update runs before
	 * the update, so it happens even if the update then fails. A value of 3 drops out of the
	 * switch into the LDAP update.
	 */
	public boolean performFinish() {
		switch (this.page1.selectedPage()) {
		case 1:
		default:
			return false;
		case 2:
			this.page2.updateMRU();
			return updatePrincipalHalfMapUsingDeployDataSetFile();
		case 3:
		}
		return updatePrincipalHalfMapUsingLDAP();
	}

	/**
	 * Returns true only when the command file runs successfully. An invalid data set, a failed
	 * validity check, an uncreatable temp folder, a command file error or a failed task each show
	 * an error dialog and give false.
	 */
	public boolean updatePrincipalHalfMapUsingDeployDataSetFile() {
		boolean success = false;

		String deployDataset = this.page2.getExportDescriptorFile();
		boolean useOverwriteMode = this.page2.getUseOverwriteMode();
		try {
			// The chosen folder must hold deployDataSet1.xml. For example, folder /exports/run1
			// gives /exports/run1/deployDataSet1.xml where the separator is '/'. A null folder
			// becomes the text "null" through String.valueOf.
			String f1ExportFilenamePath = new StringBuilder(String.valueOf(deployDataset)).append(File.separator)
					.append("deployDataSet1.xml").toString();
			boolean isValid = DeployDataSet.isValid(f1ExportFilenamePath);
			if (!isValid) {
				String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
						this.environmentName);
				String message = com.fentanix.deployment.rcp.Messages.UpdatePrincipalsHalfMapWizard2_0;
				Plugin.openDialog(DlgType.ERROR, title, message);
				return false;
			}
		} catch (AbortOperationException e) {
			String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
					this.environmentName);
			String message = new StringBuilder(String.valueOf(com.fentanix.deployment.rcp.Messages.UpdatePrincipalsHalfMapWizard2_1))
					.append(e.getMessage()).toString();
			Plugin.openDialog(DlgType.ERROR, title, message);
			return false;
		}
		// Both paths come from the deployment tree captured by init.
		String deploymentTreePath = this.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = this.deploymentTree.getTempFolderPath();
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		// File.mkdir creates only the last path level and returns false if the folder already
		// exists. In that case only the error dialog is shown and success stays false.
		if (!folder.mkdir()) {
			String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
					this.environmentName);
			String message = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
		} else {
			try {
				String deploymentOperationFilename = new StringBuilder(String.valueOf(tmpFolder)).append(File.separator)
						.append("DeploymentOperation.xml").toString();
				// The overwrite flag becomes the mode string: true gives "overwrite" and false
				// gives "merge". The data set folder itself, not the XML file path, is passed on.
				RetrievePrincipalInfoFromDeployDataSet.createDeployOpFile(deploymentOperationFilename,
						deploymentTreePath, useOverwriteMode ? "overwrite" : "merge", this.environmentName,
						deployDataset);
				if (ExecutorProgressService.executeTask(deploymentOperationFilename,
						com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data)) {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = com.fentanix.deployment.rcp.Messages.SharedLabel_principal_data_retrieved;

					Plugin.openDialog(DlgType.INFORMATION, title, message);
					success = true;
				} else {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = new StringBuilder(String.valueOf(
							com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_retrieve_principal_data))
									.append("\n\n").append(ExecutorProgressService.exception.getMessage()).toString();
					Plugin.openDialog(DlgType.ERROR, title, message);
				}
			} catch (AbortOperationException e) {
				String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
						this.environmentName);
				String message = new StringBuilder(String.valueOf(
						com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_command_file))
								.append("\n\n").append(e.getMessage()).toString();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		return success;
	}

	/**
	 * Picks one filter in fixed priority: the environment's half map first, then the labelled
	 * principal file. Only when neither is chosen does it ask the user to confirm an unfiltered
	 * retrieval; answering No returns false without running anything.
	 */
	private boolean updatePrincipalHalfMapUsingLDAP() {
		if (this.page3.getUseEnvironmentsPrincipalHalfMap()) {
			return updatePrincipalHalfMapUsingLDAPAndEnvironmentFilter();
		}
		if (this.page3.getUseLabelledPrincipalFile()) {
			return updatePrincipalHalfMapUsingLDAPAndFlatFile();
		}
		MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
		msgBox.setMessage(com.fentanix.deployment.rcp.Messages.UpdatePrincipalsHalfMapWizard_60);
		msgBox.setText(com.fentanix.deployment.rcp.Messages.UpdatePrincipalsHalfMapWizard_20);
		if (msgBox.open() == SWT.YES) {
			return updatePrincipalHalfMapUsingLDAPWithoutFilter();
		}

		return false;
	}

	/**
	 * Retrieves principals filtered by the half map of the environment named on page three,
	 * limited to page three's selected realms.
	 */
	private boolean updatePrincipalHalfMapUsingLDAPAndEnvironmentFilter() {
		boolean success = false;
		boolean useOverWriteMode = this.page3.getUseOverwriteMode();

		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		EnterPasswordDlg passwordDlg;
		// A password is asked for when FIPS 140 mode is on or the password was not persisted.
		// Cancelling returns false before any folder or file is made.
		if ((fips140Enabled) || (!this.persistPassword)) {
			passwordDlg = new EnterPasswordDlg(Plugin.getShell(), this.environmentName, this.userName);
			if (passwordDlg.open() != Window.OK) {
				return false;
			}
			this.password = passwordDlg.getPassword();
		}
		String filterEnvironment = this.page3.getEnvironmentName();
		Vector<String> realmNames = this.page3.getSelectedRealms();
		String deploymentTreePath = this.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = this.deploymentTree.getTempFolderPath();
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		if (!folder.mkdir()) {
			String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
					this.environmentName);
			String message = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
		} else {
			String deploymentOperationFilename = new StringBuilder(String.valueOf(tmpFolder)).append(File.separator)
					.append("DeploymentOperation.xml").toString();
			try {
				// The filter type "HalfMap" is paired with the filter environment's name as its
				// value. The mode string follows the same true-to-"overwrite", false-to-"merge"
				// rule as the data set path.
				RetrievePrincipalInfoFromDomain.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
						useOverWriteMode ? "overwrite" : "merge", this.environmentName, "HalfMap", filterEnvironment,
						realmNames);
				// The password is passed to the task only in the same cases that prompted for it.
				// Otherwise the task runs without one.
				if ((fips140Enabled) || (!this.persistPassword)) {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data, this.password);
				} else {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data);
				}
				if (success) {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = com.fentanix.deployment.rcp.Messages.SharedLabel_principal_data_retrieved;

					Plugin.openDialog(DlgType.INFORMATION, title, message);
					success = true;
				} else {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = new StringBuilder(String.valueOf(
							com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_retrieve_principal_data))
									.append("\n\n").append(ExecutorProgressService.exception.getMessage()).toString();
					Plugin.openDialog(DlgType.ERROR, title, message);
				}
			} catch (AbortOperationException e) {
				String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
						this.environmentName);
				String message = new StringBuilder(String.valueOf(
						com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_command_file))
								.append("\n\n").append(e.getMessage()).toString();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		return success;
	}

	/**
	 * Follows the same flow as the environment-filter path, but filters by the label file chosen
	 * on page three.
	 */
	private boolean updatePrincipalHalfMapUsingLDAPAndFlatFile() {
		boolean success = false;
		boolean useOverWriteMode = this.page3.getUseOverwriteMode();

		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		EnterPasswordDlg passwordDlg;
		if ((fips140Enabled) || (!this.persistPassword)) {
			passwordDlg = new EnterPasswordDlg(Plugin.getShell(), this.environmentName, this.userName);
			if (passwordDlg.open() != Window.OK) {
				return false;
			}
			this.password = passwordDlg.getPassword();
		}
		String labelFile = this.page3.getLabelFile();
		Vector<String> realmNames = this.page3.getSelectedRealms();
		String deploymentTreePath = this.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = this.deploymentTree.getTempFolderPath();
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		if (!folder.mkdir()) {
			String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
					this.environmentName);
			String message = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
		} else {
			String deploymentOperationFilename = new StringBuilder(String.valueOf(tmpFolder)).append(File.separator)
					.append("DeploymentOperation.xml").toString();
			try {
				// The filter type "LabelFile" is paired with the label file path as its value.
				RetrievePrincipalInfoFromDomain.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
						useOverWriteMode ? "overwrite" : "merge", this.environmentName, "LabelFile", labelFile,
						realmNames);
				if ((fips140Enabled) || (!this.persistPassword)) {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data, this.password);
				} else {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data);
				}
				if (success) {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = com.fentanix.deployment.rcp.Messages.SharedLabel_principal_data_retrieved;

					Plugin.openDialog(DlgType.INFORMATION, title, message);
					success = true;
				} else {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = new StringBuilder(String.valueOf(
							com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_retrieve_principal_data))
									.append("\n\n").append(ExecutorProgressService.exception.getMessage()).toString();
					Plugin.openDialog(DlgType.ERROR, title, message);
				}
			} catch (AbortOperationException e) {
				String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
						this.environmentName);
				String message = new StringBuilder(String.valueOf(
						com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_command_file))
								.append("\n\n").append(e.getMessage()).toString();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		return success;
	}

	/**
	 * Follows the same flow with no filter, still limited to the selected realms. It is reached
	 * only after the user confirms the warning in updatePrincipalHalfMapUsingLDAP.
	 */
	private boolean updatePrincipalHalfMapUsingLDAPWithoutFilter() {
		boolean success = false;

		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		EnterPasswordDlg passwordDlg;
		if ((fips140Enabled) || (!this.persistPassword)) {
			passwordDlg = new EnterPasswordDlg(Plugin.getShell(), this.environmentName, this.userName);
			if (passwordDlg.open() != Window.OK) {
				return false;
			}
			this.password = passwordDlg.getPassword();
		}
		boolean useOverWriteMode = this.page3.getUseOverwriteMode();
		Vector<String> realmNames = this.page3.getSelectedRealms();
		String deploymentTreePath = this.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = this.deploymentTree.getTempFolderPath();
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		if (!folder.mkdir()) {
			String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
					this.environmentName);
			String message = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
		} else {
			String deploymentOperationFilename = new StringBuilder(String.valueOf(tmpFolder)).append(File.separator)
					.append("DeploymentOperation.xml").toString();
			try {
				// The filter type "None" goes with a null filter value, since there is nothing to
				// filter by.
				RetrievePrincipalInfoFromDomain.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
						useOverWriteMode ? "overwrite" : "merge", this.environmentName, "None", null, realmNames);
				if ((fips140Enabled) || (!this.persistPassword)) {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data, this.password);
				} else {
					success = ExecutorProgressService.executeTask(deploymentOperationFilename,
							com.fentanix.deployment.rcp.Messages.SharedLabel_Retrieving_Principal_Data);
				}
				if (success) {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = com.fentanix.deployment.rcp.Messages.SharedLabel_principal_data_retrieved;

					Plugin.openDialog(DlgType.INFORMATION, title, message);
					success = true;
				} else {
					String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
							this.environmentName);
					String message = new StringBuilder(String.valueOf(
							com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_retrieve_principal_data))
									.append("\n\n").append(ExecutorProgressService.exception.getMessage()).toString();
					Plugin.openDialog(DlgType.ERROR, title, message);
				}
			} catch (AbortOperationException e) {
				String title = NLS.bind(com.fentanix.deployment.rcp.Messages.SharedLabel_Build_Principal_Half_Map,
						this.environmentName);
				String message = new StringBuilder(String.valueOf(
						com.fentanix.deployment.rcp.Messages.SharedLabel_Unable_to_create_command_file))
								.append("\n\n").append(e.getMessage()).toString();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		return success;
	}
}
