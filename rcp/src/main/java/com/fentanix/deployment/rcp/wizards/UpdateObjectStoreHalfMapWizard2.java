package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.RetrieveObjectStoreInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveObjectStoreInfoFromDomain;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that updates the object store half map. Page 1 picks the source: a deploy data set when
 * it reports 2 (page 2, then page 3), the domain when it reports 3 (page 3). Page 3 supplies the
 * storage options and the mode for both.
 */
public class UpdateObjectStoreHalfMapWizard2 extends Wizard implements INewWizard {
	private HalfMapSourcePage page1 = null;
	private HalfMapDataSetPage page2 = null;
	private UpdateObjectStoreHalfMapWizard2Page3 page3 = null;
	private static final String HELP_CONTEXT = "com.fentanix.deployment.rcp.update_os_halfmap_wizard_pages"; //$NON-NLS-1$

	private String title = Messages.UpdateObjectStoreHalfMapDlg_4;

	private DeploymentTree deploymentTree;
	private String environmentName;
	private String userName;
	private String password;
	/**
	 * When false, or when FIPS 140 mode is on, the password is asked for again at Finish and
	 * handed to the task explicitly.
	 */
	private boolean persistPassword;

	public UpdateObjectStoreHalfMapWizard2(String environmentName, String userName, String password,
			boolean persistPassword) {
		this.environmentName = environmentName;
		this.userName = userName;
		this.password = password;
		this.persistPassword = persistPassword;
		setWindowTitle(this.title);
	}

	public void addPages() {
		this.page1 = new HalfMapSourcePage(Messages.UpdateObjectStoreHalfMapDlg_4, Messages.UpdateObjectStoresHalfMapWizardPage1_0,
			HELP_CONTEXT, Messages.UpdateObjectStoresHalfMapWizardPage1_1, Messages.UpdateObjectStoresHalfMapWizardPage1_2,
			Messages.UpdateObjectStoresHalfMapWizardPage1_3);
		addPage(this.page1);

		// the data set page leads to page 3 for the storage options and the mode
		this.page2 = new HalfMapDataSetPage(this.environmentName, Messages.UpdateObjectStoreHalfMapDlg_4,
			Messages.UpdateObjectStoresHalfMapWizardPage2_0, "UpdateObjectStoreDataDeployDataSet", null, HELP_CONTEXT); //$NON-NLS-1$
		addPage(this.page2);

		this.page3 = new UpdateObjectStoreHalfMapWizard2Page3(this.environmentName);
		addPage(this.page3);

		this.page1.setWizardPages(this.page2, this.page3);
	}

	/**
	 * deploymentTree is only set here, so init must run before performFinish.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.deploymentTree = Application.deploymentTree;
	}

	public boolean canFinish() {
		switch (this.page1.selectedPage()) {
		case 2:
			return this.page2.isPageComplete();
		case 3:
			return this.page3.isPageComplete();
		default:
			return false;
		}
	}

	public boolean performFinish() {
		switch (this.page1.selectedPage()) {
		case 2:
			// The MRU list is updated before the run, so the entry is kept even if the update then
			// fails.
			this.page2.updateMRU();
			return updateObjectStoreHalfMap(this.page2.getExportDescriptorFile());
		case 3:
			return updateObjectStoreHalfMap(null);
		default:
			return false;
		}
	}

	/**
	 * Writes the RetrieveObjectStoreInfoFromDeployDataSet operation (deployDataset not null) or the
	 * RetrieveObjectStoreInfoFromDomain operation into a new temp folder and runs it with a progress
	 * dialog. Every failure is shown in a dialog and returns false.
	 */
	private boolean updateObjectStoreHalfMap(String deployDataset) {
		String title = NLS.bind(Messages.SharedLabel_Build_Object_Store_Half_Map, this.environmentName);
		boolean fromDomain = (deployDataset == null);
		if (!fromDomain) {
			try {
				if (!DeployDataSet.isValid(deployDataset + File.separator + "deployDataSet1.xml")) { //$NON-NLS-1$
					Plugin.openDialog(DlgType.ERROR, title, Messages.UpdateObjectStoresHalfMapWizard2_0);
					return false;
				}
			} catch (AbortOperationException e) {
				Plugin.openDialog(DlgType.ERROR, title, Messages.UpdateObjectStoresHalfMapWizard2_1 + e.getMessage());
				return false;
			}
		}

		// Only the domain is logged on to, so only that source may need the password again.
		boolean askPassword = fromDomain && (Preferences.isFIPS140ModeEnabled() || !this.persistPassword);
		if (askPassword) {
			EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), this.environmentName, this.userName);
			if (passwordDlg.open() != Window.OK) {
				return false;
			}
			this.password = passwordDlg.getPassword();
		}

		String mode = this.page3.getUseOverwriteMode() ? "overwrite" : "merge"; //$NON-NLS-1$ //$NON-NLS-2$
		boolean includeStoragePolicies = this.page3.getIncludeStoragePolicies();
		boolean includeStorageAreas = this.page3.getIncludeStorageAreas();
		String deploymentTreePath = this.deploymentTree.getDeploymentTreePath();
		String tmpFolder = Util.getDateBasedTempFoldername(this.deploymentTree.getTempFolderPath());
		if (!new File(tmpFolder).mkdir()) {
			Plugin.openDialog(DlgType.ERROR, title, NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder));
			return false;
		}
		String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$
		try {
			if (fromDomain) {
				RetrieveObjectStoreInfoFromDomain.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
						mode, includeStoragePolicies, includeStorageAreas, this.environmentName);
			} else {
				RetrieveObjectStoreInfoFromDeployDataSet.createDeployOpFile(deploymentOperationFilename,
						deploymentTreePath, mode, includeStoragePolicies, includeStorageAreas, this.environmentName,
						deployDataset);
			}
		} catch (AbortOperationException e) {
			Plugin.openDialog(DlgType.ERROR, title,
					Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage()); //$NON-NLS-1$
			return false;
		}

		boolean success = askPassword
				? ExecutorProgressService.executeTask(deploymentOperationFilename, Messages.SharedLabel_Retrieving_OS_Data, this.password)
				: ExecutorProgressService.executeTask(deploymentOperationFilename, Messages.SharedLabel_Retrieving_OS_Data);
		if (success) {
			Plugin.openDialog(DlgType.INFORMATION, title, Messages.UpdateObjectStoreHalfMapDlg_5);
		} else {
			// Clear the cached password after a domain logon, in case it caused the failure.
			if (fromDomain) {
				Plugin.getDefault().removePasswordFromCache(this.environmentName, this.userName);
			}
			Plugin.openDialog(DlgType.ERROR, title, Messages.UpdateObjectStoreHalfMapDlg_12 + "\n\n" //$NON-NLS-1$
					+ ExecutorProgressService.exception.getMessage());
		}
		return success;
	}
}
