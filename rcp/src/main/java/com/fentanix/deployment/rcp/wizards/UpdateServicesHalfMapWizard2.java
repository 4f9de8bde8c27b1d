package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.RetrieveInfoFromEnvironment;
import com.fentanix.deployment.common.operations.RetrieveServiceInfoFromDeployDataSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard that updates the service half map of one environment, taking service data either from a
 * CE deploy data set or from another environment. Page0 picks the source, and only the page for
 * that source is reached.
 */
public class UpdateServicesHalfMapWizard2 extends Wizard implements INewWizard {

	UpdateServicesHalfMapWizard2Page0 pageSelectSource = null;
	UpdateServicesHalfMapWizard2Page1 pageCE = null;
	UpdateServicesHalfMapWizard2Page2 pageEnvironment = null;
	String title = Messages.SharedLabel_Update_Service_Half_Map;
	DeploymentTree deploymentTree;
	String environmentName;
	
	public UpdateServicesHalfMapWizard2(String environmentName) {
		this.environmentName = environmentName;
		setWindowTitle(title);
	}
	
	/**
	 * From the source selection page, go to the page matching the chosen source.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Only the source page has a successor. Both source pages return null, so Next is disabled
		// there and Finish is the only way on. If neither radio is selected, there is no next
		// page.
		if (page.equals(pageSelectSource)) {
			if (pageSelectSource.useCEExport()) {
				return pageCE;
			}
			if (pageSelectSource.useEnvironment()) {
				return pageEnvironment;
			}
		}
		return null;
	}
	
	public void addPages() {
		pageSelectSource = new UpdateServicesHalfMapWizard2Page0(environmentName);
		pageCE = new UpdateServicesHalfMapWizard2Page1(environmentName);
		pageEnvironment = new UpdateServicesHalfMapWizard2Page2(environmentName);
		
		addPage(pageSelectSource);
		addPage(pageCE);
		addPage(pageEnvironment);
	}

	/**
	 * deploymentTree is read from the application here, so init must run before performFinish;
	 * both update methods dereference it.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		deploymentTree = Application.deploymentTree;
	}

	/**
	 * Return the title of this wizard.
	 */
	public String getTitle() {
		return(title);
	}

	/**
	 * Set the title of this wizard.
	 */
	public void setTitle(String title) {
		this.title = title;
		setWindowTitle(this.title);
	}

	/**
	 * Determine if there is enough information to decide where we want to go
	 * next. This determination takes into account the state of the fields on
	 * the current page as well as the state of other fields on any pages
	 * previously visited.
	 */
	public boolean canFinish() {
		IWizardContainer container = getContainer();
		IWizardPage current = container.getCurrentPage();

		// Finish stays disabled on the first page even when its choice is valid, so the user
		// always sees the page for the chosen source before finishing.
		if (current != null && !current.equals(pageSelectSource)) {
			// 	WE'RE SOMEWHERE BEYOND THE FIRST PAGE...
	

			// VALIDATE THE INPUT DATA ON THE FIRST PAGE...
			if (pageSelectSource.isPageComplete()) {

				// WE'RE OK SO FAR, STILL NEED TO CHECK THE 
				// CONTENTS OF THE PAGE FOR THE SELECTED SOURCE...
				if (pageSelectSource.useCEExport()) {

					return(pageCE.isPageComplete());
				}
				else if (pageSelectSource.useEnvironment()) {

					return(pageEnvironment.isPageComplete());
				}
		 	}
		}

		return(false);
	}

	/**
	 * Get the wizard to do what it is supposed to do.
	 */
	public boolean performFinish() {
		// The chosen source is stored before the work runs, so it is remembered even if the update
		// fails.
		pageSelectSource.updateMRU();

		if (pageSelectSource.useCEExport()) {
			pageCE.updateMRU();
			return updateServiceHalfMapUsingCEDeployDataSetFile();
		} else if (pageSelectSource.useEnvironment()) {
			pageEnvironment.updateMRU();
			return updateServiceHalfMapUsingAnEnvironment();
		}

		return(false);
	}
	
	/**
	 * Writes a deployment operation file into a new temp folder and runs it with a progress
	 * dialog. Returns true only when the task succeeds; every failure is shown in a dialog rather
	 * than thrown.
	 */
	public boolean updateServiceHalfMapUsingAnEnvironment() {
		boolean success = false;
		boolean useOverwriteMode = pageEnvironment.getUseOverwriteMode();
		String sourceEnvironmentName = pageEnvironment.getEnvironment();
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		String tempFolderPath = deploymentTree.getTempFolderPath();
		
		// CALCULATE THE NAME OF A FOLDER IN THE TEMP FOLDER...
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		
		// CREATE THE TEMP FOLDER FOR THIS MODIFY OPERATION...
		File folder = new File(tmpFolder);
		// mkdir returns false if the folder already exists or its parent is missing. Then no work
		// is done and false is returned.
		if(folder.mkdir() == false) {
			String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
			String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder,tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
			
		} else {
			// CALCULATE THE NAME OF THE DEPLOYMENT OPERATION FILE...
			String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$
		
			// CREATE THE DEPLOYMENT OPERATION FILE...
			try {
				// Overwrite mode is passed as "overwrite", otherwise "merge".
				// sourceEnvironmentName is the environment the data comes from; environmentName is
				// the one being updated.
				RetrieveInfoFromEnvironment.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,  
												useOverwriteMode ? "overwrite" : "merge", //$NON-NLS-1$ //$NON-NLS-2$
												"Service", sourceEnvironmentName, environmentName); //$NON-NLS-1$
		
				if (ExecutorProgressService.executeTask(deploymentOperationFilename, Messages.SharedLabel_Retrieving_Service_Data)) {
					String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
					String message = Messages.SharedLabel_service_data_retrieved;
					Plugin.openDialog(DlgType.INFORMATION, title, message);
					success = true;
					
				} else {
					String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
					// On failure, the message of the task's stored exception follows a blank line.
					String message = Messages.SharedLabel_Unable_to_retrieve_service_data + "\n\n" + ExecutorProgressService.exception.getMessage();
					Plugin.openDialog(DlgType.ERROR, title, message);
					
				}
				
			} catch (AbortOperationException e) {
				String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
				String message = Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		
		return success;
	}
	
	/**
	 * Same flow as updateServiceHalfMapUsingAnEnvironment, but the source is a deploy data set
	 * folder that must pass validation first.
	 */
	public boolean updateServiceHalfMapUsingCEDeployDataSetFile() {
		boolean success = false;
		
		String     deployDataset 		= pageCE.getDeployDataSet();
		boolean	   useOverwriteMode   	= pageCE.getUseOverwriteMode();	
		
		try {
			// The folder is checked through its deployDataSet1.xml; for example, folder C:\sets\A
			// is checked as C:\sets\A\deployDataSet1.xml. An invalid set stops before any temp
			// folder is created.
			if(DeployDataSet.isValid(deployDataset+File.separator+"deployDataSet1.xml") == false) { //$NON-NLS-1$
				String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
				String message = Messages.UpdateServicesHalfMapWizard2_0;
				Plugin.openDialog(DlgType.ERROR, title, message);
				return false;
			}
		} catch (AbortOperationException e1) {
			// Validation can itself abort; that is reported in a dialog and also returns false.
			String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
			String message = Messages.UpdateServicesHalfMapWizard2_1 + e1.getMessage();
			Plugin.openDialog(DlgType.ERROR, title, message);
			return false;
		}
		
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		String tempFolderPath = deploymentTree.getTempFolderPath();
		
		// CALCULATE THE NAME OF A FOLDER IN THE TEMP FOLDER...
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		
		// CREATE THE TEMP FOLDER FOR THIS MODIFY OPERATION...
		File folder = new File(tmpFolder);
		if(folder.mkdir() == false) {
			String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
			String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder,tmpFolder);
			Plugin.openDialog(DlgType.ERROR, title, message);
			
		} else {
			// The argument order differs from RetrieveInfoFromEnvironment.createDeployOpFile: here
			// no source environment is passed and the mode comes last.
			try {
					// CALCULATE THE NAME OF THE DEPLOYMENT OPERATION FILE...
					String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml"; //$NON-NLS-1$
				
					// CREATE THE DEPLOYMENT OPERATION FILE...
					RetrieveServiceInfoFromDeployDataSet.createDeployOpFile(deploymentOperationFilename,
													deploymentTreePath,
													environmentName, 
													deployDataset, 
													useOverwriteMode ? "overwrite" : "merge"); //$NON-NLS-1$ //$NON-NLS-2$
							
					if (ExecutorProgressService.executeTask(deploymentOperationFilename, Messages.SharedLabel_Retrieving_Service_Data)) {
						String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
						String message = Messages.SharedLabel_service_data_retrieved;
						Plugin.openDialog(DlgType.INFORMATION, title, message);
						success = true;
						
					} else {
						String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
						String message = Messages.SharedLabel_Unable_to_retrieve_service_data + "\n\n" + ExecutorProgressService.exception.getMessage();
						Plugin.openDialog(DlgType.ERROR, title, message);
						
					}
					
			} catch(AbortOperationException e) {
				String title = NLS.bind(Messages.SharedLabel_Build_Service_Half_Map, environmentName); 
				String message = Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage();
				Plugin.openDialog(DlgType.ERROR, title, message);
			}
		}
		return success;
	}
}
