/*
 * A single-page wizard that creates a new environment, named in its text field, under the
 * deployment tree's Environments folder. performFinish checks the name, makes the folder, copies
 * five template XML resources into it, creates Assets and Assets/ExportManifests, and then adds
 * the environment to the tree's EnvironmentList and selects it in the tree viewer. Each step runs
 * only if the ones before it succeeded. Any failure after the folder is made triggers a cleanup
 * that deletes what may have been created. addPages must create mainPage before performFinish
 * reads it.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewEnvironmentWizard extends Wizard implements INewWizard, IWizard {

	IWorkbench workbench;
	IStructuredSelection selection;
	/**
	 * Created in addPages; performFinish reads the entered name from it.
	 */
	NewSingleTextFieldWizardPage1 mainPage;
	DeploymentTree deploymentTree;

	public NewEnvironmentWizard(DeploymentTree deploymentTree) {
		this.deploymentTree = deploymentTree;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.workbench = workbench;
		this.selection = selection;
		setWindowTitle(Messages.NewEnvironmentWizard_0);
	}

	@Override
	public void addPages() {
		mainPage = new NewSingleTextFieldWizardPage1(
				Messages.NewEnvironmentWizard_1);
		mainPage.setDescription(Messages.NewEnvironmentWizard_2);
		addPage(mainPage);
	}

	public boolean performFinish() {
		// Trimming makes a name of only spaces count as empty and drops surrounding spaces from
		// the folder name.
		String environmentName = mainPage.getTextField().trim();
		String folderToCreate = deploymentTree.getDeploymentTreePath()
											+ File.separator + "Environments"
											+ File.separator + environmentName;

		File folder = new File(folderToCreate);
		boolean success = false;
		// This branch does not return early: success is still false, so the final return keeps the
		// wizard open.
		if (environmentName.length() == 0) {
			String msg = Messages.NewEnvironmentWizard_4;
			Plugin
					.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
		} else {
			// Check that environment name is not invalid
			
			String invalidChar = Util.checkValidFileName(environmentName);
			// A non-empty result names the offending character, and the error message shows it
			// together with the name.
			if (!invalidChar.isEmpty())
			{
				String msg = NLS.bind(Messages.NewEnvironmentWizard_31,invalidChar, environmentName);
				Plugin.openDialog(DlgType.ERROR,
						Messages.SharedLabel_Error, msg);
				return false;			
			}

			// Rejecting an existing folder keeps the cleanup below from deleting another
			// environment's files.
			if (folder.exists()) {
				String msg = NLS.bind(Messages.NewEnvironmentWizard_5,
								environmentName);
				Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
				return false;
			}
			

			// The whole folder path is limited to 259 characters. For example, a path of 260
			// characters is rejected before anything is created.
			if(folderToCreate.length() > 259)
			{
				String msg = NLS.bind(Messages.NewEnvironmentWizard_30, folderToCreate);
				Plugin.openDialog(DlgType.ERROR,Messages.SharedLabel_Error,msg);				
				return false;
			}
			 
			// mkdir creates only the last path segment. If it fails, the else branch at the end
			// reports the path, and no cleanup runs because nothing was created.
			success = folder.mkdir();
			if (success) {
				
				String destinationFile = folderToCreate + 
				File.separator + "EnvironmentConfig.xml";
				
				try {
					// The five templates are copied one at a time. Each later copy is skipped once
					// success turns false, and the cleanup removes any copies already made.
					Util.extractResourceFile2(deploymentTree,"EnvironmentConfig.xml",
							destinationFile);
				} catch (AbortOperationException e) {
					String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,destinationFile);
					Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
					success = false;
				}
				
				if (success) {
					destinationFile = folderToCreate + 
					File.separator + "HalfMap_ObjectStore.xml";
					
					try {
						Util.extractResourceFile2(deploymentTree,"HalfMap_ObjectStore.xml",
								destinationFile);
					} catch (AbortOperationException e) {
						String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,destinationFile);
						Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
						success = false;
					}
				}
				
				if (success) {
					destinationFile = folderToCreate + 
					File.separator + "HalfMap_Principal.xml";
					
					try {
						Util.extractResourceFile2(deploymentTree,"HalfMap_Principal.xml",
								destinationFile);
					} catch (AbortOperationException e) {
						String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,destinationFile);
						Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
						success = false;
					}
				}

				if (success) {
					
					destinationFile = folderToCreate + 
					File.separator + "HalfMap_Service.xml";
					
					try {
						Util.extractResourceFile2(deploymentTree,"HalfMap_Service.xml",
								destinationFile);
					} catch (AbortOperationException e) {
						String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,destinationFile);
						Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
						success = false;
					}
				}				
				

				if (success) {
					
					destinationFile = folderToCreate + 
					File.separator + "HalfMap_ConnectionPoint.xml";
					
					try {
						Util.extractResourceFile2(deploymentTree,"HalfMap_ConnectionPoint.xml",
								destinationFile);
					} catch (AbortOperationException e) {
						String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,destinationFile);
						Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
						success = false;
					}
				}				

					if (success) {
					// This rebuilds the same path as folderToCreate plus Assets. ExportManifests
					// sits inside it, so createFolders must make Assets first, because mkdir
					// creates only one level.
					String assetsFolderName = deploymentTree.getDeploymentTreePath() + 
						File.separator + "Environments" + File.separator + environmentName + 
						File.separator + "Assets";
					
					String exportManifestsFolderName = assetsFolderName
							+ File.separator + "ExportManifests";

					success = createFolders(assetsFolderName,
							exportManifestsFolderName);
					
					if (success) {
						try {
							EnvironmentList el = deploymentTree
									.getEnvironmentList();
							// After the environment is added to the model, the viewer refreshes
							// the list node so the new child appears, expands it one level and
							// selects the new environment.
							Environment environment = el
									.insertEnvironment(environmentName);
							TreeViewer tv = Plugin.getDefault().getTreeView()
									.getTreeViewer();
							tv.refresh(el);
							StructuredSelection structuredSelection = new StructuredSelection(
									environment);
							tv.expandToLevel(el, 1);
							tv.setSelection(structuredSelection);
						} catch (AbortOperationException e) {
							String msg = Messages.SharedLabel_Err_reload_deployment_tree;
							Plugin.openDialog(DlgType.ERROR,
									Messages.SharedLabel_Error, msg);
							success = false;
						}
					}
				}

				// If something went wrong, clean up
				if (!success) {
					// Deletes children before parents, because File.delete removes only empty
					// directories. Deleting a file that was never created simply returns false, so
					// the cleanup works whichever step failed.
					String fileName = deploymentTree.getDeploymentTreePath() + 
						File.separator + "Environments" + File.separator + environmentName + 
						File.separator + "Assets";
					File file = new File(fileName, "ExportManifests");
					file.delete();
					file = new File(fileName);
					file.delete();
					
					fileName = folderToCreate + File.separator + "HalfMap_ConnectionPoint.xml";
					file = new File(fileName);
					file.delete();
					
					fileName = folderToCreate + File.separator + "HalfMap_Service.xml";
					file = new File(fileName);
					file.delete();
					
					fileName = folderToCreate + File.separator + "HalfMap_Principal.xml";
					file = new File(fileName);
					file.delete();
					
					fileName = folderToCreate + File.separator + "HalfMap_ObjectStore.xml";
					file = new File(fileName);
					file.delete();				
					
					fileName = folderToCreate + File.separator + "EnvironmentConfig.xml";
					file = new File(fileName);
					file.delete();
					
					// Removed last, when everything inside has already been deleted.
					folder.delete();
				}
			} else {
				String msg = NLS.bind(Messages.NewEnvironmentWizard_29,
						folderToCreate);
				Plugin.openDialog(DlgType.ERROR,
						Messages.SharedLabel_Error, msg);
			}
		}
		return success;
	}

	/**
	 * 
	 * @param foldersToCreate
	 * @return boolean indicating success
	 */
	private boolean createFolders(String... foldersToCreate) {
		// Folders are handled in argument order and processing stops at the first failure. An
		// existing directory is accepted, while an existing plain file with the same name is an
		// error. With no arguments the result is true.
		boolean success = true;
		
		int numFolders = foldersToCreate.length;
		for (int i = 0; success && i < numFolders; ++i) {
			
			String folderName = foldersToCreate[i];
			File folder = new File(folderName);
			
			if (folder.exists() && folder.isDirectory()) {
				// Already exists - just continue processing
			} else if (folder.exists() && folder.isFile())
			{
				success = false;
				String msg = NLS.bind(Messages.NewEnvironmentWizard_3, folderName);
				Plugin.openDialog(DlgType.ERROR,
						Messages.SharedLabel_Error, msg);
			} else {
				// Does not exist... create the directory
				success = folder.mkdir();
				if (!success) {
					String msg = NLS.bind(Messages.SharedLabel_Unable_to_create,folderName);
					Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error,msg);
				}
			}
		}
		return success;
	}

}
