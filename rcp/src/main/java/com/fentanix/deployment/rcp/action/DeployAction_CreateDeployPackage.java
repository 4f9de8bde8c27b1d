/*
 * Builds a deployment package from a deployment data set. The action is visible on any node when
 * placed at top level and otherwise only on environments, and a top-level instance stays enabled
 * when no single tree node is selected. run opens CreateDeployPackageWizard with the current
 * selection; on OK, createDeployPackage makes a temporary folder, writes a DeploymentOperation.xml
 * command file through CreateDeployPackage and hands it to ExecutorProgressService to run.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.CreateDeployPackage;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.CreateDeployPackageWizard;

import java.io.File;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Creates a deployment package from a deployment data set.
 */
public class DeployAction_CreateDeployPackage extends DeployAction_Base
{
	public DeployAction_CreateDeployPackage(IWorkbenchWindow workbenchWindow, DeployAction_Base.Location location)
	{
		super(workbenchWindow,
             	Messages.DeployAction_CreateDeployPackage_0,
			Messages.DeployAction_CreateDeployPackage_1,
             	"com.fentanix.deployment.rcp.CreateDeployPackage",
			"zippkg_icon",
			false,					// not selection agnostic.
			location);
	}

	/**
	 * Will be visible on Environment, and as a top-level menu.
	 */
	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter node)
	{
		// A top-level instance accepts every node type, so that menu item stays enabled whatever
		// single node is selected.
		if ( isTopLevel() )
			return true;
		
     	if ( node instanceof Environment )
     		return true;
     	
     	return false;
	}

	/**
	 * If no node is in the tree selected, this action is available.
	 */
	@Override
	protected boolean isTopMenuEnabledWithNoTreeSelection()
	{
		// Overrides the base class's false default; in that case selectionChanged has set
		// selection to null, which run then passes to the wizard.
		return true;
	}
	
    /**
     * Use the CreateDeployPackageWizard to get the data set path, the source environment
     * and the package path.
     * 
     * Then, create and run the deployment operation that builds the package.
     */
	@SuppressWarnings("boxing")
	@Override
	public void run()
	{
		CreateDeployPackageWizard wizard = new CreateDeployPackageWizard( Application.deploymentTree );
		// selection can be null here when the top-level item is used without a single tree node
		// selected.
		wizard.init(Plugin.getDefault().getWorkbench(), selection);

		WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard);
		// A JFace dialog blocks on open by default, so result is the code the wizard closed with.
		int result = dialog.open();

		if ( result == Window.OK )
		{
			String deployDataset = wizard.getDatasetPath();
			String environmentName = wizard.getSourceEnvironment();
			String deployPackage = wizard.getPackagePath();
			// The dataset path, source environment, package path and overwrite choice are read
			// from the wizard only after an OK close and passed on unchanged.
			boolean overwritePackage = wizard.getOverwritePackage();

			createDeployPackage( deployDataset, environmentName, deployPackage, overwritePackage);
		}
	}

	private void createDeployPackage(
		String deployDataset,
		String environmentName,
		String deployPackage,
		boolean overwritePackage)
	{
		String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = Application.deploymentTree.getTempFolderPath();
		
		// The title names the target package and is reused for every error dialog and the progress
		// run below.
		String dialogTitle = NLS.bind(Messages.DeployAction_CreateDeployPackage_9, deployPackage);

		// Create the temporary folder
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File( tmpFolder );
		
		// If the date-based temporary folder cannot be created, an error naming it is shown and
		// nothing is written or run.
		if ( !folder.mkdir() )
		{
    		Plugin.openDialog(
    			Plugin.DlgType.ERROR,
    			dialogTitle,
    			NLS.bind(Messages.SharedLabel_Unable_to_create_folder,
    				tmpFolder) );
    		
			return;
		}
		
		// Create the command file
		String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$

		try {
			// A failure to write the command file is shown with the exception's message appended,
			// and the operation is not run.
			CreateDeployPackage.createDeployOpFile(
					deploymentOperationFilename,
					deploymentTreePath,
					environmentName,
					deployDataset,
					deployPackage,
					overwritePackage,
					true);
		} catch( AbortOperationException ex ) {
			String message = Messages.SharedLabel_Unable_to_create_command_file;
			message += "\n\n" + ex.getMessage(); //$NON-NLS-1$

    		Plugin.openDialog(
    			Plugin.DlgType.ERROR,
    			dialogTitle,
    			message );
    		
			return;
		}

		// Run the operation file
		ExecutorProgressService.executeTask2(
			deploymentOperationFilename, 
			Messages.DeployAction_CreateDeployPackage_3,
			dialogTitle,
			Messages.DeployAction_CreateDeployPackage_4,
			Messages.DeployAction_CreateDeployPackage_5);
	}
}
