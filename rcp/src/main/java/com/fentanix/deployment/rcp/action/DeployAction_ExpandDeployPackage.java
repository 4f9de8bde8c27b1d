/*
 * Expands a deployment package into the deployment tree through a wizard and a background
 * operation. run opens ExpandDeployPackageWizard with the shared tree and the current selection.
 * On OK, expandDeployPackage writes DeploymentOperation.xml into a new timestamp-named temp folder
 * and runs it through ExecutorProgressService. Only if the run succeeds does it update the UI.
 * With createEnvironment set, it inserts and selects the new environment. Otherwise, unless the
 * half-map mode is leaveAsIs, it reloads the environment's three data sets and updates any open
 * editors for them.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.ExpandDeployPackage;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.DeployEditorBase;
import com.fentanix.deployment.rcp.wizards.ExpandDeployPackageWizard;

import java.io.File;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_ExpandDeployPackage extends DeployAction_Base
{

	public DeployAction_ExpandDeployPackage( IWorkbenchWindow window, Location location)
	{
		super(
			window,
			Messages.DeployAction_ExpandDeployPackage_0,
			Messages.DeployAction_ExpandDeployPackage_1,
			"com.fentanix.deployment.rcp.ExpandDeployPackage", //$NON-NLS-1$
			"unzippkg_icon",  //  the gif file //$NON-NLS-1$
			false,  // This is NOT the top level menu (which is the Action menu).
			location);
	}

	/**
	 * Shown in the top-level menu and on Environment nodes only.
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter treeNode)
	{
		// Only on Top Level Menu and Environment
		return isTopLevel() || (treeNode instanceof Environment);
	}

	/*
	 *  @see DeployAction_Base#isTopMenuEnabledWithNoTreeSelection
	 */
	protected boolean isTopMenuEnabledWithNoTreeSelection()
	{
		// Keeps the top-menu entry enabled when nothing is selected in the tree; the wizard itself
		// supplies the package and environment.
		return true;	
	}
	
	public void run()
	{
		ExpandDeployPackageWizard wizard = new ExpandDeployPackageWizard(Application.deploymentTree);
		wizard.init(Plugin.getDefault().getWorkbench(), selection);
		WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard);
		// Cancelling the wizard ends the action with no side effects.
		if (dialog.open() == Window.OK){
			expandDeployPackage(wizard.getPackagePath(), wizard.getSourceEnvironment(), 
					wizard.getHalfMapMode(), wizard.getDatasetPath(), 
					wizard.getCreateEnvironment());
		}
	}
	
	private void expandDeployPackage(String deployPackage, String sourceEnvironment, 
									 String halfMapMode, String deployDataset,
									 boolean createEnvironment){
		
		DeploymentTree deploymentTree = Application.deploymentTree;
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		
		//  Create a folder to hold the various op parameters, etc.  Use a timestamp-based unique name.
		String tempFolderPath = deploymentTree.getTempFolderPath();
		String deploymentOperationFilename;

		// This title, built from the package path, is reused for the error dialogs and the
		// progress dialog below.
		String dialogTitle = NLS.bind(Messages.DeployAction_ExpandDeployPackage_9, deployPackage);

		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

		File folder = new File(tmpFolder);
		// mkdir fails if the timestamp folder already exists or its parent is missing; the action
		// then stops with an error.
		if (!folder.mkdir()){
			String mssgError = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, mssgError);
			return;
		}
				
		deploymentOperationFilename = tmpFolder + java.io.File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$

		//  Create the deployment op file
		try{
			// The arguments follow createDeployOpFile's own order, which differs from this
			// method's parameter order.
			ExpandDeployPackage.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, sourceEnvironment,
									deployDataset, deployPackage, createEnvironment, halfMapMode);
			
		} catch (AbortOperationException e){
			String message = Messages.SharedLabel_Unable_to_create_command_file;
			message += "\n\n" + e.getMessage(); //$NON-NLS-1$
			Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
			return;
		}
		
		// executeTask2 returns true only when the operation succeeded; after a failure the tree
		// and editors are left as they were.
		if (ExecutorProgressService.executeTask2(deploymentOperationFilename, 
				Messages.DeployAction_ExpandDeployPackage_3, dialogTitle, 
				Messages.DeployAction_ExpandDeployPackage_4, 
				Messages.DeployAction_ExpandDeployPackage_5)){

			//  Force a re-load of only this environment.
			//  Set the InputData for the Environment and into the Editor
			try{
				if (createEnvironment){					
					EnvironmentList el = deploymentTree.getEnvironmentList();
					// The returned node is needed for selection. The list is refreshed first so
					// the viewer knows the new child, then expanded one level so the selected node
					// is visible.
					Environment environment = el.insertEnvironment(sourceEnvironment);
					TreeViewer tv = Plugin.getDefault().getTreeView().getTreeViewer();					
					tv.refresh(el);
					StructuredSelection structuredSelection = new StructuredSelection(environment);
					tv.expandToLevel(el, 1);										
					tv.setSelection(structuredSelection);					
				} else {
					// Compared without regard to case. Any other value, including null, leads to a
					// reload.
					if (!"leaveAsIs".equalsIgnoreCase(halfMapMode)){ //$NON-NLS-1$
						Environment environment = deploymentTree.getEnvironment(sourceEnvironment);
						// Each of the indexes 0, 1 and 2 pairs with one editor label and map type:
						// object store, principal and service. Each data set is reloaded before
						// its open editor is updated, so the editor picks up the new data.
						environment.getEnvDataBase(0).loadEnvData();

						// The "%1$s" format returns its argument unchanged, so the editor name is
						// just the template filled with the environment name and the data label.
						String osEditorName = NLS.bind(Messages.EnvironmentEditor_0,
							String.format("%1$s", sourceEnvironment), //$NON-NLS-1$
							String.format("%1$s", Messages.Label_ObjectStoreData)); //$NON-NLS-1$

						DeployEditorBase.checkForOpenEditor(osEditorName, false);
						DeployEditorBase.updateOpenEnvironmentEditor(sourceEnvironment,
							DeploymentConstants.MapType.OBJECT_STORE.toString());				

						environment.getEnvDataBase(1).loadEnvData();

						String principalEditorName = NLS.bind(Messages.EnvironmentEditor_0,
							String.format("%1$s", sourceEnvironment), //$NON-NLS-1$
							String.format("%1$s", Messages.Label_PrincipalData)); //$NON-NLS-1$

						DeployEditorBase.checkForOpenEditor(principalEditorName, false);
						DeployEditorBase.updateOpenEnvironmentEditor(sourceEnvironment,
							DeploymentConstants.MapType.PRINCIPAL.toString());				    								

						environment.getEnvDataBase(2).loadEnvData();

						String serviceEditorName = NLS.bind(Messages.EnvironmentEditor_0,
							String.format("%1$s", sourceEnvironment), //$NON-NLS-1$
							String.format("%1$s", Messages.Label_ServiceData)); //$NON-NLS-1$

						DeployEditorBase.checkForOpenEditor(serviceEditorName, false);
						DeployEditorBase.updateOpenEnvironmentEditor(sourceEnvironment,
							DeploymentConstants.MapType.SERVICE.toString());				
					}
				}
			} catch (AbortOperationException e){
				// Any reload failure gets one generic message; the package has already been
				// expanded at this point.
				String msg = Messages.SharedLabel_Err_reload_deployment_tree;
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
			}
		}			
	}	
}
