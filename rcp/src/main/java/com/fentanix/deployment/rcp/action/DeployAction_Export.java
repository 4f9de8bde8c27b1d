package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.ExportDeployDataSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.ExportManifestEditor;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;
import com.fentanix.deployment.rcp.wizards.ExportOptionsDlg;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Context menu action that exports a deployment data set from an Environment or an export
 * manifest. It prompts for options, prepares the destination folder, and runs the export under a
 * progress dialog.
 */
public class DeployAction_Export extends DeployAction_Base
{
	private static BaseLogger logger;
	static{ logger = BaseLogger.getBaseLogger(DeployAction_Export.class,SubSystem.FDM);}
	/**
	 * Used as the title of the export prompts and warnings.
	 */
	public static final String EXPORT = Messages.DeployAction_Export_6;
	
	public DeployAction_Export(
		IWorkbenchWindow window,
		Location location)
	{
		super(
			window,
			Messages.DeployAction_Export_0,
			Messages.DeployAction_Export_1,
			"com.fentanix.deployment.rcp.Export", //$NON-NLS-1$
			"export_icon", //$NON-NLS-1$
			false,  // This is NOT the top level menu (which is the Action menu).
			location);
	}

	/**
	 * Determines whether the <code>Export</code> context menu item is visible for a given Deployment Tree <code>ITreeNodeAdapter</code>.
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter treeNode)
	{
		return (treeNode instanceof Environment || treeNode instanceof ExportManifestTreeNode);
	}
	
	/*
	 * Check if the selected export manifest has any unsaved changes, and prompt the user to persist 
	 * them before exporting the deployment dataset.
	 * 
	 * param	manifestName The name of the selected export manifest
	 * 
	 * return  Returns SWT.OK if there is nothing to save or the user chose to persist the changes
	 * 		   to the manifest before exporting.
	 * 		   Returns SWT.CANCEL if the user chose to cancel the entire export process		 
	 */
	protected int checkDirtyExportManifest (String manifestName) 
	{
		if (manifestName == null || manifestName.isEmpty()) {

			return SWT.OK;	
		}			

		// With no editor open for this manifest, there is nothing unsaved to check.
		ExportManifestEditor emEditor = Plugin.getDefault().getTreeView().getExportManifestEditor(manifestName);
		
		if (emEditor != null) {

			if(emEditor.isDirty()) {
				MessageBox msgBox = new MessageBox (Plugin.getShell(), SWT.ICON_WARNING 
						| SWT.OK | SWT.CANCEL);
				String message = NLS.bind(Messages.DeployAction_Export_11, manifestName);
				msgBox.setMessage(message);
				msgBox.setText(Messages.DeployAction_Export_12);					

				int retVal = msgBox.open();

				// doSave gets a null progress monitor. Any result other than OK is returned
				// unchanged, and callers abort only on SWT.CANCEL.
				if (retVal == SWT.OK) {
					emEditor.doSave(null);					
				}
				
				return retVal;
			}
		}
		return SWT.OK;
	}
	
	public void run()
	{
		int result = Window.CANCEL;
		// Only the first selected element is exported. Any others are ignored.
		Object item = selection.getFirstElement();

		if ( !(item instanceof ITreeNodeAdapter) 
			|| !((item instanceof Environment) || (item instanceof ExportManifestTreeNode) )){
				
			return;
		}
		try
		{
			String envName = null;
			if (item instanceof Environment){
				envName = ((Environment)item).getText();
			} else { 
				//  an Export Manifest
				ExportManifestTreeNode em = (ExportManifestTreeNode)item;				
				envName = em.getEnvironment().getText();

				//  Check if the selected export manifest editor has unsaved changes
				int retVal = checkDirtyExportManifest(em.getText());
				if (retVal == SWT.CANCEL) {

					return;
				}				
			}

			ExportOptionsDlg expDlg = new ExportOptionsDlg(Plugin.getShell());          
			expDlg.setEnvironmentName(envName);

			if (item instanceof ExportManifestTreeNode){
				String name = ((ExportManifestTreeNode)item).getText();
				DeploymentTree deploymentTree = Plugin.getDefault().getTreeView().getDeploymentTree();
				String deploymentTreePath = deploymentTree.getDeploymentTreePath();
				
				// Example: tree path /dt, environment Prod and manifest m.xml give
				// /dt/Environments/Prod/Assets/ExportManifests/m.xml, and the data set name
				// becomes "m".
				String filePath = deploymentTreePath +
					java.io.File.separator + "Environments" + //$NON-NLS-1$
					java.io.File.separator +
					((ExportManifestTreeNode)item).getEnvironment().getText() +
					java.io.File.separator + "Assets" + //$NON-NLS-1$
					java.io.File.separator + "ExportManifests" + //$NON-NLS-1$
					java.io.File.separator +
					name;
				
				name = Util.getFilenameWithoutExtension(name);		//  remove file extension				
				expDlg.setDeployDataSetName(name);
				expDlg.setExportManifestFileLocation(filePath);
			}

			boolean deployDataSetFolderIsGood;

			// The options dialog is reopened until the destination folder is usable or the user
			// cancels. Each continue returns to the loop test with result OK and the flag false,
			// so the dialog is shown again.
			do {
				deployDataSetFolderIsGood = false;

				expDlg.open();
				result = expDlg.getResult();

				if (result == Window.OK) 
				{
					String manifestName = ExportOptionsDlg.getMRUExportManifest(envName);

					if (manifestName != null && !manifestName.isEmpty()) {
						// The most recently used manifest may be a full path. Only the part after
						// the last backslash is kept, or after the last slash if there is no
						// backslash. For example, C:\m\x.xml becomes x.xml.
						int index = manifestName.lastIndexOf("\\");  //$NON-NLS-1$
						if (index == -1) {
							index = manifestName.lastIndexOf("/");   //$NON-NLS-1$
						}
						if (index != -1) {
							manifestName = manifestName.substring(index+1);
						}	
						//  Check if the selected export manifest editor has unsaved changes
						int retVal = checkDirtyExportManifest(manifestName);
						if (retVal == SWT.CANCEL){

							continue;
						}
					}

					String deployDataSetFullPath = expDlg.getExportDataSetLocation();
					File deployDataSetFolder = new File(deployDataSetFullPath);

					if (deployDataSetFolder.exists()) {
						if (deployDataSetFolder.isDirectory()) {
							File[] files = deployDataSetFolder.listFiles();
							int numFiles = files.length;

							if (numFiles > 0) {
								MessageDialog promptDlg = new MessageDialog(
									Plugin.getShell(), EXPORT, null, Messages.DeployAction_Export_7, MessageDialog.QUESTION,
									new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, 1);
								// Button index 1 is "No", which is also the default, so the user
								// is sent back to choose another folder.
								if (promptDlg.open() != 0) {
									
									continue;
								}

								//  If here, user wants to clear the folder before exporting into it.
								//  The deleteDirectory utility is recursive; the folder is recreated below if needed.
								Util.deleteDirectory(deployDataSetFolder);
							}
						} else if (deployDataSetFolder.isFile()){
							Plugin.openDialog( Plugin.DlgType.WARN, EXPORT, NLS.bind(Messages.DeployAction_Export_8, deployDataSetFullPath));

							continue;
						}
					}					

					// Checking exists() again also covers the folder that was just deleted above,
					// so it gets recreated.
					if (!deployDataSetFolder.exists())
					{
						if (!deployDataSetFolder.mkdirs()){
							Plugin.openDialog(Plugin.DlgType.ERROR, EXPORT, NLS.bind(Messages.DeployAction_Export_9, deployDataSetFullPath));
							deployDataSetFolderIsGood = false;
							continue;
						}                                
					}

					deployDataSetFolderIsGood = true;
				}
			}while (result == Window.OK && !deployDataSetFolderIsGood);

			if (deployDataSetFolderIsGood){
				exportDeploymentDataSet(envName, expDlg.getExportDataSetLocation(),expDlg.getExportManifestFileLocation());
			}

		}
		catch(Exception e)
		{			
			// Any exception ends the action with a log entry only. No dialog is shown.
			logger.error(Messages.DeployAction_Export_10 + e.getMessage());
		}
	}
	
	/**
	 * Collects credentials, writes the export operation file into a new timestamped folder, and
	 * runs it.
	 */
	private void exportDeploymentDataSet(String envName, String exportDataSetLocation, String exportManifestFileLocation){
		
		String password = ""; //$NON-NLS-1$
		String username = ""; //$NON-NLS-1$

		//  Get the environment config file.
		String environmentConfigPath = Application.deploymentTree.getEnvironmentConfigPath(envName);
		EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(environmentConfigPath);

		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		boolean passwordPersisted = false;

		//  Extract the admin user info to determine if we should pull the password from the config, or prompt the user.
		try{
			// If loading the config throws, an error is logged and shown, and the export is not run.
			envConfig.load(false);

			username = envConfig.getUsername();							
			passwordPersisted = envConfig.getPasswordPersist();

			// The user is prompted when FIPS 140 mode is on or the password is not persisted.
			// Cancelling the prompt aborts the export.
			if (fips140Enabled || !passwordPersisted){					

				EnterPasswordDlg passwordDlg = new EnterPasswordDlg(
						Plugin.getShell(), envName, username);

				if (passwordDlg.open() != Window.OK) {

					return;
				}

				// Use the password entered by the user
				password = passwordDlg.getPassword();

			} else {
				if (passwordPersisted) {
					//  Use the persisted password
					password = envConfig.getPassword();
				}
			}
		} catch (Exception e){
			logger.error(Messages.DeployAction_Export_10 + e.getMessage());
			Plugin.openDialog(Plugin.DlgType.ERROR, EXPORT, Messages.DeployAction_Export_10 + e.getMessage());
			return;
		}
		
		String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
		
		//  Create a folder to hold the various op parameters, etc.  Use a timestamp-based unique name.
		String tempFolderPath = Application.deploymentTree.getTempFolderPath();			
		String deploymentOperationFilename;
		
		String dialogTitle = NLS.bind(Messages.DeployAction_Export_17, envName);

		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		if (!folder.mkdir()){
			String mssgError = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, mssgError);
			return;
		}

		deploymentOperationFilename = tmpFolder + java.io.File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$
		
		IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
		// The "bCleanUpFiles" preference decides whether destination files are deleted when the
		// export fails.
		boolean deleteDestinationFilesOnError = store.getBoolean("bCleanUpFiles"); //$NON-NLS-1$

		//  Create the deployment op file
		try{
			ExportDeployDataSet.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
					envName, exportManifestFileLocation, exportDataSetLocation, deleteDestinationFilesOnError);			
			
		} catch (AbortOperationException e){
			String message = Messages.SharedLabel_Unable_to_create_command_file;
			message += "\n\n" + e.getMessage(); //$NON-NLS-1$
			Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
			return;
		}

		String mssgOperation = Messages.DeployAction_Export_2 + " " + exportManifestFileLocation; //$NON-NLS-1$
		String mssgSuccess = NLS.bind(Messages.DeployAction_Export_18, exportDataSetLocation);
		boolean success = false;
		
		// This must match the condition used for the password prompt. The password is passed
		// explicitly only in the cases where it came from the prompt.
		if (fips140Enabled || !passwordPersisted) {
			
			success = ExecutorProgressService.executeTask2(deploymentOperationFilename, mssgOperation, 
					dialogTitle, mssgSuccess, Messages.DeployAction_Export_4, password);
			
		} else {

			success = ExecutorProgressService.executeTask2(deploymentOperationFilename, mssgOperation,
					dialogTitle, mssgSuccess, Messages.DeployAction_Export_4);
		}
		
		if (!success){			
			//  Clear the cached password, in case it caused the failure.
			Plugin.getDefault().removePasswordFromCache(envName, username);
		}
	}	
}
