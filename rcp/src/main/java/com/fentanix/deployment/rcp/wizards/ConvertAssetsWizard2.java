package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Two-page wizard. Page 1 picks the source deploy data set folder and page 2 picks a destination
 * folder. Finish prepares the folder "<destination>/<source name>.converted" and records both
 * choices in the per-environment MRU lists.
 */
public class ConvertAssetsWizard2 extends Wizard implements INewWizard {

	// First page used to specify the source deploy data set.
	ConvertAssetsWizard2Page1 sourcePage = null;

	// Second page used to specify the destination for converted assets.
	ConvertAssetsWizard2Page2 destinationPage = null;

	// Object that provides access to files (deployments) in the current deployment tree.
	DeploymentTree deploymentTree;

	// Source environment, passed to the wizard pages so that they may keep
	// their MRU entries per environment.
	String sourceEnv = null;

	// Destination environment, passed to the wizard pages so that they may
	// keep their MRU entries per environment.
	String destEnv = null;

	/**
	 * Returns the full path & folder name of the source deploy data set
	 * selected on the first page.
	 *
	 * @return Folder of the source deploy data set
	 */
	public String getExportDescriptorFile() {
		// Valid only after addPages has run and page 1 has built its control; before that
		// sourcePage is null.
		return sourcePage.getDeployDataSet();
	}

	/**
	 * This method returns the full path & folder name for the converted deploy
	 * data set.
	 *
	 * @return The full path & folder name for the converted deploy data set.
	 */
	public String getConvertedDeployDataSet() {

		// Retrieve information about the destination folder on the import system.
		String convertedAssetsFolder = destinationPage.getConvertedAssetsFolder();

		// Retrieve information about the source deploy data set.
		String sourceDeployDataSet = sourcePage.getDeployDataSet();

		// Obtain the filename portion for the source deploy data set.
		File fileSourceDeployDataSet = new File(sourceDeployDataSet);
		// getName keeps only the last path segment. For example, source "C:/Env/Assets/DS1" and
		// destination "D:/Out" give "D:/Out/DS1.converted".
		String deployDataSet = fileSourceDeployDataSet.getName();
		deployDataSet = deployDataSet + ".converted";

		// Construct path & name for converted deploy data set.
		File fileConvertedDeployDataSet = new File(convertedAssetsFolder,
			deployDataSet);
		String convertedDeployDataSetFolderName = fileConvertedDeployDataSet.getPath();

		return convertedDeployDataSetFolderName;
	}

	/**
	 * Constructor.
	 *
	 * @param deploymentTree
	 * @param sourceEnv
	 * @param destEnv
	 */
	public ConvertAssetsWizard2(DeploymentTree deploymentTree, String sourceEnv,
		String destEnv) {
		super();

		//Save the deploymentTree argument into local storage.
		this.deploymentTree = deploymentTree;

		//Save the environment arguments into local storage.
		this.sourceEnv = sourceEnv;
		this.destEnv = destEnv;

		//Set the title bar contents.
		setWindowTitle(title);

		return;
	} // end of ConvertAssetsWizard2 constructor.

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		// Invoked when the wizard is about to be opened with the intent of having it
		// put up its pages. Implementers must call addPage this method to configure
		// the wizard's pages.
		// Initialize page 1 with a title & step counter.
		sourcePage = new ConvertAssetsWizard2Page1(
			Messages.ConvertAssetsWizard_1, sourceEnv);
		sourcePage.setDescription(Messages.ConvertAssetsWizard_2);
		// Page 1 must be created before page 2, which takes a reference to it and reads the chosen
		// data set name whenever it validates.
		addPage(sourcePage);

		// Initialize page 2 with a title & step-counter.
		destinationPage = new ConvertAssetsWizard2Page2(
			Messages.ConvertAssetsWizard_3, sourcePage, destEnv);
		destinationPage.setDescription(Messages.ConvertAssetsWizard_4);
		addPage(destinationPage);

		return;
	} // end of addPages method.

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.jface.wizard.Wizard#getNextPage(org.eclipse.jface.wizard.IWizardPage
	 * )
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {

		// Page 2 is the last page; returning null leaves no next page, so Next stays disabled
		// there.
		if (page.equals(destinationPage)) {
			return null;
		}

		return super.getNextPage(page);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
	 * org.eclipse.jface.viewers.IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// If init is called, the application-wide tree replaces the one passed to the constructor.
		this.deploymentTree = Application.deploymentTree;
		return;
	} // end of init method

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title set the title
	 */
	public void setTitle(String title) {
		this.title = title;
		setWindowTitle(this.title);
	}

	/**
	 * Field initializers run after super() and before the constructor body, so the constructor's
	 * setWindowTitle already sees this value.
	 */
	String title = Messages.ConvertAssetsWizard_0;

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {

		// Wizard is completing and will be disposed.
		//Obtain the source of the deploy data set.
		String deployDataset = sourcePage.getDeployDataSet();

		// Confirm path & name provided in Page 1 is valid.
		// Construct path & name for xml file within source deploy data set
		// folder.
		try {
			// The folder counts as a deploy data set only if its "deployDataSet1.xml" passes
			// validation; the folder alone is not checked.
			if (!DeployDataSet.isValid(deployDataset + File.separator
				+ "deployDataSet1.xml")) { //$NON-NLS-1$

				// Inform user and redirect to Page 1 to obtain a valid folder path
				// & name.
				String title = Messages.ConvertAssetsWizard2_9;
				String message = Messages.ConvertAssetsWizard2_10;
				Plugin.openDialog(Plugin.DlgType.ERROR, title, message);

				// Stop execution of finish logic & return.
				return false;
			}
		} catch (AbortOperationException e1) {

			// Inform user an exception has been encountered.
			String title = Messages.ConvertAssetsWizard2_11;
			// The exception text is appended so the user sees the reason validation aborted.
			String message = Messages.ConvertAssetsWizard2_12 + e1.getMessage();
			Plugin.openDialog(Plugin.DlgType.ERROR, title, message);

			// Stop execution of finish logic & return.
			return false;
		}

		// Path & name is valid as far as application is concerned.
		// Logic added here as this is the first time that we have access
		// to information needed to perform the simple validation.
		String deployDatasetFolder = getConvertedDeployDataSet();
		// The converted folder name depends on both pages, so it can first be resolved here.
		File fileDeployDataSet = new File(deployDatasetFolder);

		// Proactively check for an existing folder.
		if (fileDeployDataSet.exists()) {

			// Confirm target path & name refers to a folder.
			if (fileDeployDataSet.isDirectory()) {

				// Check for contents within target folder.
				File[] files = fileDeployDataSet.listFiles();
				int numFiles = files.length;
				// An empty existing folder is reused without a prompt. A non-empty one is deleted
				// after confirmation and then recreated by mkdirs below.
				if (numFiles > 0) {

					// Confirm with user - may be accidental deletion!
					MessageDialog dialog = new MessageDialog(Plugin.getShell(),
						Messages.ConvertAssetsWizard2_18, null,
						NLS.bind(Messages.ConvertAssetsWizard2_19,
							deployDatasetFolder),
						MessageDialog.QUESTION, new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL }, 1);
					// Index 1 is the No button, which is also the default; choosing it leaves the
					// existing folder untouched.
					if (dialog.open() == 1) {
						// User selected the "No" button - provide a message in Page 2 to
						// that effect!
						destinationPage.setErrorMessage(Messages.ConvertAssetsWizard2_20);

						// Redirect user to resolve issue & stop execution of finish logic.
						return false;
					}

					// Remove existing folder and all of its contents.
					Util.deleteDirectory(fileDeployDataSet);

				}
			}
			// Confirm target path & name does not refer to a file.
			else if (fileDeployDataSet.isFile()) {

				// Advise user that there is a problem.
				Plugin.openDialog(Plugin.DlgType.WARN, Messages.ConvertAssetsWizard2_21,
					NLS.bind(Messages.ConvertAssetsWizard2_22,
						deployDatasetFolder));

				// Provide a message to the user and redirect them to select
				// a different path & name.
				destinationPage.setErrorMessage(Messages.ConvertAssetsWizard2_23);

				// Stop execution of finish logic.
				return false;
			}
		}

		// No deploy data set currently exists at the destination path & name.
		// Create a folder at that path & name to hold the converted files.
		if (!fileDeployDataSet.exists() && !fileDeployDataSet.mkdirs()) {

			// Folder creation failed. Inform user and return to Page 2
			// of wizard to correct.
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.ConvertAssetsWizard2_24,
				NLS.bind(Messages.ConvertAssetsWizard2_25,
					deployDatasetFolder));
			return false;
		}

		// Save (instant in time) user selections into the MRU arrays.
		sourcePage.updateMRU();
		// MRU entries are written only after the destination folder exists, so any failed finish
		// leaves the lists unchanged.
		destinationPage.updateMRU();

		return true;
	} // end of performFinish method.

	/**
	 * Overridden to control when the finish button gets enabled for the wizard.
	 */
	public boolean canFinish() {

		boolean returnValue = false;

		// Both checks have side effects: page 1 sets or clears its error message, and page 2
		// passes the current data set name to its control. Page 2 is not queried while page 1 is
		// incomplete.
		if (sourcePage.isPageComplete() && destinationPage.isPageComplete()) {
			returnValue = true;
		}

		return returnValue;
	} // end of canFinish method.
} // end of ConvertAssetsWizard2 class.
