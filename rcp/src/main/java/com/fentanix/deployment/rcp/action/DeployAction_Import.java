/*
 * Runs an import into the destination environment of a selected source/destination pair. run
 * refreshes the pair, collects options through ImportOptionsWizard, logs them, and passes the
 * chosen environment and options to importDeploymentDataSet. That method loads the environment
 * config and gets a password, either from the config or from a prompt. It then creates a
 * date-based temp folder, stages the option set file there, writes DeploymentOperation.xml and
 * hands that file to ExecutorProgressService.executeTask2. Most failures end the import with an
 * error dialog; a failed copy of the options file only logs warnings and the import continues.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.ImportDeployDataSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;
import com.fentanix.deployment.rcp.wizards.ImportOptionsWizard;
import com.fentanix.deployment.rcp.wizards.ImportOptionsWizardPageGeneral;

import java.io.File;
import java.io.IOException;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_Import extends DeployAction_Base {
	private static BaseLogger logger =
    	BaseLogger.getBaseLogger(
    			DeployAction_Import.class,
			SubSystem.FDM);

	public DeployAction_Import(IWorkbenchWindow window, Location location) {
		super(window, Messages.DeployAction_Import_0, Messages.DeployAction_Import_6, "com.fentanix.deployment.rcp.Import",
			  "import_icon", false, location);
	}

	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		if (node instanceof SourceDestPair)
			return true;
		return false;
	}

	public void run() {
		Object item = selection.getFirstElement();
		// Only a SourceDestPair selection does anything; any other selection returns silently.
		if (item instanceof SourceDestPair) {
    		try {
				SourceDestPair pair = (SourceDestPair)item;
				// The pair is refreshed before its destination environment name is read for the
				// wizard.
				pair.refreshData();

				ImportOptionsWizard wizard = new ImportOptionsWizard(pair.getDestinationEnvName(), ImportOptionsWizardPageGeneral.Context.Import);
				WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard);				
				dialog.setBlockOnOpen(true);
				dialog.create();
				dialog.open();
				
				Plugin.getShell().forceActive();
				int retCode = dialog.getReturnCode();
				if (retCode == WizardDialog.OK) {
					logger.info("Import Options Wizard closed w/OK, running Import");
					// The summary exists only for the log: makeOptionNodeStrings appends the
					// option tree between two dashed rules.
					StringBuffer sb = new StringBuffer();
					sb.append("\n\n");
					sb.append("Import is using the following options:");
					sb.append("\n");
					sb.append("-------------------------------------------------------------------");
					sb.append("\n");
					ImportOptionSet importOptions = wizard.getImportOptions();
	            	// set the following to null to avoid saving them in the options file. The caller should always
	            	// set them as appropriate.
					importOptions.setGenerateDetailedReport(null);
					importOptions.setFailureLimit(null);
			    	importOptions.setDisplayReportWhenDone(null);
			    	importOptions.makeOptionNodeStrings(sb,""); // nested is "" for top element
					sb.append("-------------------------------------------------------------------");
					sb.append( "\n");
					String options = sb.toString();
					logger.info(options);
					importDeploymentDataSet(wizard.getEnvironment(), wizard.getImportOptions());
				}
			} catch (Exception e) {
				// Any exception reaching here is both logged and shown in an error dialog with its
				// message.
				logger.error(Messages.DeployAction_Import_7 + "\n\n" + e);
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_Import_9, Messages.DeployAction_Import_7 + "\n\n" + e.getMessage());
			}
    	}
	}

	/**
	 * The password obtained here decides which executeTask2 overload runs at the end, and the same
	 * FIPS/persist condition selects it in both places.
	 */
	private void importDeploymentDataSet(String envName, ImportOptionSet importOptions) {
		String environmentConfigPath	= Application.deploymentTree.getEnvironmentConfigPath(envName);
		EnvironmentXmlConfig envConfig	= new EnvironmentXmlConfig(environmentConfigPath);
		String password			= "";

		try {
			// If the config fails to load, a message box shows the error and the import ends,
			// since the password settings below come from the config.
			envConfig.load(false);
		} catch (Exception e) {
			String mssg = e.getMessage();
			System.out.println(mssg);
			MessageBox msgBox = new MessageBox(Plugin.getShell(), 
   	       		 							   SWT.ICON_ERROR | SWT.OK);
        	msgBox.setMessage(mssg);
        	msgBox.setText(Messages.DeployAction_Import_9);
        	msgBox.open();				
            return;
		}

		boolean passwordPersisted = envConfig.getPasswordPersist();
		boolean fips140Enabled    = Preferences.isFIPS140ModeEnabled();	

		// Only attempt getting saved password if FIPS 140 mode is NOT enabled.
		if (fips140Enabled || !passwordPersisted) {
			// The user is prompted when FIPS 140 mode is on or no password is persisted; for
			// example, FIPS on with a persisted password still prompts. Cancelling the prompt ends
			// the import with no message.
			EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), envName, envConfig.getUsername());

			if (passwordDlg.open() != Window.OK) {
				return;
			}

			password = passwordDlg.getPassword();
		}
		else if (passwordPersisted) {
			try {
				// This branch is reached only with FIPS mode off and a persisted password. A
				// failure to read the password is reported in the same message box style and ends
				// the import.
				password = envConfig.getPassword();
			} catch (AbortOperationException e) {
				String mssg = e.getMessage();
				System.out.println(mssg);
				MessageBox msgBox = new MessageBox(Plugin.getShell(), 
	   	       		 							   SWT.ICON_ERROR | SWT.OK);
	        	msgBox.setMessage(mssg);
	        	msgBox.setText(Messages.DeployAction_Import_9);
	        	msgBox.open();				
	            return;
			}
		}
		
		String deploymentTreePath		= Application.deploymentTree.getDeploymentTreePath();
		String tempFolderPath			= Application.deploymentTree.getTempFolderPath();
		String dialogTitle				= NLS.bind(Messages.DeployAction_Import_1, envName);

		// Create deployment operation file
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File(tmpFolder);
		if (folder.mkdir() == false) {
    		Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder));
		}
		else {
			String deploymentOperationFilename	= tmpFolder + File.separator + "DeploymentOperation.xml";
			String destImportOptionFilePath  	= "";
	    	// Copy the import option set XML file upon which this operation depends to the temp folder for processing.
			try {
		    	String sourceImportOptionFilePath = importOptions.getOptionSetPath(); 
		    	// A null path or the literal _default marks the built-in option set, which is
		    	// written out as ImportOptionSet.xml. Any other path is copied under its own file
		    	// name. In both cases the options object is repointed at the staged copy.
		    	if ((sourceImportOptionFilePath == null) || ("_default".equals(sourceImportOptionFilePath))) {
		    		// In this case, we must create the default import option set on the fly based on all the default import option properties.
		    		destImportOptionFilePath = tmpFolder + File.separator + "ImportOptionSet.xml";
		    		ImportOptionSet.writeDefaultOptionsToFile(destImportOptionFilePath);
		    		importOptions.setOptionSetPath(destImportOptionFilePath);
		    	}
		    	else {
		    		File sourceOptionFile = new File(sourceImportOptionFilePath);
		    		destImportOptionFilePath = tmpFolder + File.separator + sourceOptionFile.getName();
		    		Util.copyFile(sourceImportOptionFilePath, destImportOptionFilePath);		        	
		    		importOptions.setOptionSetPath(destImportOptionFilePath);
		    	}
			} catch (IOException e) {
	    		// If staging throws IOException before setOptionSetPath runs, the options keep the
	    		// source path, so the operation file refers to the original options file.
	    		logger.warn("Unable to copy import options to tmp folder.");
	    		logger.warn("Will use original location of import options file.");
			} catch (AbortOperationException e) {
				String message = NLS.bind("Unable to write out import options file: {0}",destImportOptionFilePath);				
				message = message + "\n\n" + e.getMessage();
        		Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);				
				return;
			}

			// Create operation file
			try {
				// This runs after staging, so the importOptions passed in already carries the
				// option set path inside the temp folder.
				ImportDeployDataSet.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, envName, 
	    				   								importOptions);
			} catch (AbortOperationException e) {
				String message = Messages.SharedLabel_Unable_to_create_command_file;
				message = message + "\n\n" + e.getMessage();
				Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
				return;
			}
			// The data set name from the options labels the progress task and fills in the success
			// message.
			String mssgOperation = Messages.DeployAction_Import_0 + " " +importOptions.getDeployDataSet();
			String mssgSuccess   = NLS.bind(Messages.DeployAction_Import_3, importOptions.getDeployDataSet());
			
			// This is the same condition as the prompt: only a password typed into the dialog is
			// passed explicitly; with a persisted password the overload without one is used.
			if (fips140Enabled || !passwordPersisted) {
				ExecutorProgressService.executeTask2(deploymentOperationFilename, mssgOperation, dialogTitle, mssgSuccess, Messages.DeployAction_Import_4, password);
			}
			else {
				ExecutorProgressService.executeTask2(deploymentOperationFilename, mssgOperation, dialogTitle, mssgSuccess, Messages.DeployAction_Import_4);
			}
		}
	}
}
