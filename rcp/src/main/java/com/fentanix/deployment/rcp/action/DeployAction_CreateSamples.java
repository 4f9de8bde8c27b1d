/*
 * Creates the sample content by writing a deployment-operation file and running it with a progress
 * dialog. run reads the tree, samples and temp paths from the shared Application.deploymentTree
 * and makes a new timestamp-named folder under the temp path. It writes DeploymentOperation.xml
 * there through CreateSamples.createDeployOpFile, then passes that file to
 * ExecutorProgressService.executeTask2. If the folder or the file cannot be created, an error
 * dialog is shown and nothing runs.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.CreateSamples;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.help.IWorkbenchHelpSystem;

public class DeployAction_CreateSamples extends DeployAction_Base
{
	public DeployAction_CreateSamples(
		IWorkbenchWindow window,
		Location location)
	{
		super(
			window,
			Messages.DeployAction_CreateSamples_0,
			Messages.DeployAction_CreateSamples_1,
			"com.fentanix.deployment.rcp.CreateSamples", //$NON-NLS-1$
			null,  //  the gif file
			true,  // This is the top level menu
			location);

		//  Create a help context
		IWorkbench workbench = PlatformUI.getWorkbench();
		IWorkbenchHelpSystem helpSystem = workbench.getHelpSystem();
		// Links this action to its help topic, so context help on the menu item opens the
		// create-samples page.
		helpSystem.setHelp(this, "com.fentanix.deployment.rcp.create_samples_menu_item"); //$NON-NLS-1$
	}

	/*
	 *  Not used by this action
	 */
	public boolean isVisibleOnNode(
		ITreeNodeAdapter treeNode)
	{
		// Returning false keeps this action off every tree-node context menu; it only appears in
		// the top-level menu chosen in the constructor.
		return false;
	}

	public void run()
	{
		//  Get all the inputs to the operation
		String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
		String samplesFolderPath = Application.deploymentTree.getSamplesFolderPath();
		String deploymentOperationFilename;
		
		//  Create a folder to hold the various op parameters, etc.  Use a timestamp-based unique name.
		String tempFolderPath = Application.deploymentTree.getTempFolderPath();
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		
		File folder = new File(tmpFolder);
		// mkdir returns false if the folder already exists or its parent is missing, so a name
		// clash stops the action instead of reusing an older folder.
		if (!folder.mkdir()){
			String mssgError = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", mssgError); //$NON-NLS-1$
			return;
		}
		
		// The file name is fixed; only the unique folder keeps separate runs apart.
		deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$
						
		//  Create the deployment op file
		try{
			CreateSamples.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, samplesFolderPath);
			
		} catch (AbortOperationException e){
			String message = Messages.SharedLabel_Unable_to_create_command_file;
			message += "\n\n" + e.getMessage(); //$NON-NLS-1$
			Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", message); //$NON-NLS-1$
			return;
		}
				
		String mssgOperation = "Creating Samples"; //$NON-NLS-1$
		String titleBar = "Sample Creation";  //$NON-NLS-1$
		String mssgSuccess = "Samples Created."; //$NON-NLS-1$
		String mssgFailure = "Sample Creation Failed."; //$NON-NLS-1$
		
		// The boolean result is not checked here, and no tree refresh follows.
		ExecutorProgressService.executeTask2(deploymentOperationFilename, 
							mssgOperation, titleBar, mssgSuccess, mssgFailure);
	}
}
