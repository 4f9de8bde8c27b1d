package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.DeployEditorBase;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Single-page wizard that collects the data set path, source environment and package path. Finish
 * only validates them and stores them for the caller to read through the getters.
 */
public class CreateDeployPackageWizard extends Wizard implements INewWizard, IWizard {

	private IWorkbench workbench;
	private IStructuredSelection selection;

	private CreateDeployPackageWizardPage1 mainPage;

	private DeploymentTree deploymentTree;

	private String datasetPath;
	private String sourceEnvironment;
	private String packagePath;
	private boolean overwritePackage;

	public CreateDeployPackageWizard(DeploymentTree deploymentTree) {
		this.deploymentTree = deploymentTree;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {

		// init runs before addPages, so an environment found in the selection reaches the page as
		// its preselection.
		this.workbench = workbench;
		this.selection = selection;

		// Try to get the source environment from the editor selection.
		if (selection != null) {

			// Got a selection; did the selection refer to an environment?
			Object item = selection.getFirstElement();
			// Only an Environment selection sets the source; otherwise the page receives null.
			if (item != null && item instanceof Environment) {

				// It did; set the properties
				Environment env = (Environment) item;
				this.sourceEnvironment = env.getText();
			}
		}

		setWindowTitle(Messages.CreateDeployPackageWizard_0);
	}

	@Override
	public void addPages() {

		// Create an instance of the page 1 class.
		this.mainPage = new CreateDeployPackageWizardPage1();

		// Update the page with properties known thus far.
		this.mainPage.setDeploymentTree(this.deploymentTree);
		this.mainPage.setSelectionEnvironment(this.sourceEnvironment);

		// Add the page to the wizard.
		addPage(this.mainPage);

		return;
	}

	@Override
	public boolean performFinish() {

		// Read the user's selections from the page.
		this.datasetPath = this.mainPage.getDatasetPath();
		this.sourceEnvironment = this.mainPage.getSourceEnvironment();
		this.packagePath = this.mainPage.getPackagePath();
		// Reset on every finish attempt so a declined or failed retry never reports an earlier
		// overwrite choice.
		this.overwritePackage = false;

		// Obtain a reference to this path & filename.
		File deployPackageFile = new File(this.packagePath);

		// Proactively check for an existing file with this name (i.e., overwrite
		// scenario).
		if (deployPackageFile.exists()) {

			// Check to determine if the name specified is a file.
			if (deployPackageFile.isFile()) {

				// Confirm with user - may be accidental overwrite!
				MessageDialog dialog = new MessageDialog(Plugin.getShell(),
					Messages.DeployAction_CreateDeployPackage_2, null,
					Messages.DeployAction_CreateDeployPackage_6,
					MessageDialog.QUESTION, new String[] {
							IDialogConstants.YES_LABEL,
							IDialogConstants.NO_LABEL }, 1);
				// Only Yes (index 0) continues; any other result, including the default No, keeps
				// the wizard open.
				if (dialog.open() != 0) {
					// User declined to overwrite the existing package.

					// Redirect user to resolve issue & stop execution of finish logic.
					return false;
				}

				//Remember this selection.
				this.overwritePackage = true;

			}
			else if (deployPackageFile.isDirectory()) {

				Plugin.openDialog(Plugin.DlgType.ERROR,
					Messages.DeployAction_CreateDeployPackage_2, NLS.bind(
						Messages.DeployAction_CreateDeployPackage_7,
						this.packagePath));

				// Stop execution of finish logic & return.
				return false;
			}
		}

		// No package file currently exists at the destination path & name, or
		// the user wants to overwrite the existing file.
		// Assure only that the parent folder of the target file exists.
		File deployPackageFolder = deployPackageFile.getParentFile();
		// Reached only when the package path does not exist or is a file the user agreed to
		// overwrite.
		if (!deployPackageFolder.exists() && !deployPackageFile.isDirectory()) {

			// Parent folder does not exist. Inform user and return to the page to correct
			// the condition.
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_CreateDeployPackage_2,
				NLS.bind(Messages.DeployAction_CreateDeployPackage_8, deployPackageFolder
					.getAbsolutePath()));

			// Stop execution of finish logic & return.
			return false;
		}

		// Build the names of the source environment's editors and check them
		// for unsaved changes before proceeding.
		String objectStoreEditorName = NLS.bind(Messages.EnvironmentEditor_0, String
			.format("%1$s", this.sourceEnvironment), String.format("%1$s",
			Messages.Label_ObjectStoreData));

		String principalEditorName = NLS.bind(Messages.EnvironmentEditor_0, String
			.format("%1$s", this.sourceEnvironment), String.format("%1$s",
			Messages.Label_PrincipalData));

		String serviceEditorName = NLS.bind(Messages.EnvironmentEditor_0, String
			.format("%1$s", this.sourceEnvironment), String.format("%1$s",
			Messages.Label_ServiceData));

		String connectionPointEditorName = NLS.bind(Messages.EnvironmentEditor_0,
			String.format("%1$s", this.sourceEnvironment), String.format("%1$s",
				Messages.Label_ConnectionPointData));

		// The user is asked about unsaved changes in the source environment's four editors. If
		// they decline, finish stays blocked and the MRU is not updated.
		if (DeployEditorBase.okToProceedWithDirtyEditors(objectStoreEditorName,
			principalEditorName, serviceEditorName, connectionPointEditorName)) {

			// Save (instant in time) user selections into the MRU arrays.
			this.mainPage.updateMRU();

			return true;
		}

		// User chose to not proceed.
		return false;
	}

	/**
	 * These getters return null until performFinish has stored the page's values.
	 */
	public String getDatasetPath() {
		return this.datasetPath;
	}

	public String getSourceEnvironment() {
		return this.sourceEnvironment;
	}

	public String getPackagePath() {
		return this.packagePath;
	}

	public boolean getOverwritePackage() {
		return this.overwritePackage;
	}
}
