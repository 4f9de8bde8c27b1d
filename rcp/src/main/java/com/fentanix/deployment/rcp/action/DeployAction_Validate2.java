package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.AnalyzeDeployDataSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;
import com.fentanix.deployment.rcp.wizards.ValidateForImportWizard2;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.program.Program;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 *  This class represents the action menu item for processing the Validate
 * action for a object store pair. 
 */
public class DeployAction_Validate2 extends DeployAction_Base {
  
  /**
   *  Creates the action and sets the help context identifier. 
   * @param window The parent window. 
   * @param location The context being created.
   */
  public DeployAction_Validate2(IWorkbenchWindow window, Location location) {
    // The menu text and tooltip come from the localized message bundle; the action identifier and
    // icon name are fixed strings handed to the base class.
    super(window, Messages.DeployAction_Validate2_0, Messages.DeployAction_Validate2_1,
           "com.fentanix.deployment.rcp.Validate2",
           "validateforimport_icon", false, location);
    
    // Binds the help context, so context help on this action opens the validate menu item topic.
    PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "com.fentanix.deployment.rcp.validate_menu_item");
  }

  /**
   * Determines if this menu item is visible at a node in the tree view.
   * @param node - The node for which the visibility is determined. 
   * @return true for node of type SourceDestPair.
   */
  public boolean isVisibleOnNode(ITreeNodeAdapter node) {
    // Only source/destination pair nodes show this action; run() repeats the type check on the
    // selection.
    return node instanceof SourceDestPair;
  }

  /**
   * Method that displays the change impact report if one is produced.
   * @param reportFileName  The name of the file to display.
   */
  protected void displayChangeImpactReport(String reportFileName) {
    File reportFile = new File(reportFileName);
    if (reportFile.exists()) {
      // Bring up the report in the program associated with its file type.
      Program.launch(reportFileName);
    }
  }

  /**
   * Processes the Validate for import. First, the wizard is displayed where the
   *  client is prompted to select various options. Pressing the Finish button
   * causes this method to create a command file and initiate validation. The
   * progress window of the command is displayed. If an error occurs, the 
   * message is displayed.
   */
  public void run() {
    // Only the first selected element is used; any other selected item is ignored, and a non-pair
    // selection does nothing.
    Object item = selection.getFirstElement();
    if (item instanceof SourceDestPair) {
      SourceDestPair pair = (SourceDestPair)item;
      
      try {
        // Refreshes so the wizard sees current pair data. If the refresh fails, the trace is
        // printed and the action goes on with the data already held.
        pair.refreshData();
      } catch (AbortOperationException e1) {
        e1.printStackTrace();
      }
      
      // Get the source and destination environment names.
      String sourceEnv = pair.getSourceEnvName();
      String destEnv = pair.getDestinationEnvName();

      // The pair's display text also serves as its folder name under "Pairs" when the pair config
      // path is built below.
      String pairName = pair.getText();

      // Instantiate the wizard.
      ValidateForImportWizard2 wiz = new ValidateForImportWizard2(pair, sourceEnv, destEnv);
      
      wiz.init(Plugin.getDefault().getWorkbench(), null);
      
      WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
      dlg.open();
      // Returns focus to the main shell once the modal wizard has closed.
      Plugin.getShell().forceActive();
      
      int retCode = dlg.getReturnCode();
      // Any result other than Finish ends the action before any file or folder is created.
      if (retCode == Window.OK) {
        String password = null;
        String environmentConfig = Application.deploymentTree.getEnvironmentConfigPath(destEnv);
        EnvironmentXmlConfig environmentConfigObj = new EnvironmentXmlConfig(environmentConfig);
        boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
        boolean passwordPersisted = false;
        try {
          // Load the environment configuration file.
          environmentConfigObj.load();
          passwordPersisted = environmentConfigObj.getPasswordPersist();
          // The password is prompted for whenever FIPS 140 mode is on, even if the environment
          // persists one, and whenever none is persisted. The same condition at the executeTask
          // call chooses the overload that takes the password, so the two checks must stay in
          // step.
          if(fips140Enabled || !passwordPersisted){
        	  // Display the password prompt dialog and obtain the password.
	          EnterPasswordDlg passwordDlg = 
	            new EnterPasswordDlg(Plugin.getShell(), destEnv, environmentConfigObj.getUsername());
	          if (passwordDlg.open() != Window.OK)
	            return;  // User canceled password entry, terminate operation.    		  
	          password = passwordDlg.getPassword();
          } else{
        	  if(passwordPersisted)
        		  password = environmentConfigObj.getPassword();
          } 
        } catch (AbortOperationException e) {
          String errMessage = NLS.bind(Messages.DeployAction_Validate2_15, environmentConfig);
          String errRoot = (e.getMessage() != null) ? e.getMessage() : "";
          // With no cause, errCause is "". indexOf("") returns 0, so nothing extra is appended.
          String errCause = (e.getCause() != null && e.getCause().getMessage() != null)
              ? e.getCause().getMessage() : "";
          errMessage += errRoot;
          // The cause is appended only if its text is not already inside the root message. For
          // example, root "load failed: file missing" with cause "file missing" gives just the
          // root text.
          errMessage += (errRoot.indexOf(errCause) < 0) ? errCause : "";

          Plugin.openDialog(Plugin.DlgType.ERROR,
                             Messages.DeployAction_Validate2_16,
                             errMessage);
          return;
        }

        // Get the export descriptor file name.
        String exportDescriptorFile = wiz.getExportDescriptorFile(); 
        
        // Get the maximum number of allowed failures.
        long failuresLimit = wiz.getFailuresLimit();
        
        // Determine if detailed reporting is desired.
        boolean generateDetailedReport = wiz.getUseIncludeDetailsInReport();
        
        // Get the name of the change impact report file.
        String reportFile = wiz.getChangeImpactReportFile(); 
        
        // Get the update option.
        ImportOptionSet.UpdateOption updateOption = wiz.getImportUpdateOption();
        
        // Determine if the change impact viewer is to be displayed.
        boolean viewReportAfterProcessing = wiz.getUseViewReportAfterProcessing(); 
        
        // Get the deployment tree path.
        String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
        
        // Determine the directory where temporary files are created.
        String tempFolderPath = Application.deploymentTree.getTempFolderPath();
        
        // For error messages, the dialog title is followed by the source/destination pair name.
        String dialogTitle = Messages.DeployAction_Validate2_2 + pairName;
        
        // Create a unique temp folder based upon the current date and time.
        String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath); 
        
        // Make sure the temp folder is valid.
        File folder = new File(tmpFolder);
        // mkdir returns false both when the folder cannot be created and when it already exists. A
        // folder with the same date-based name therefore also stops the operation.
        if (!folder.mkdir()){
          Plugin.openDialog(Plugin.DlgType.ERROR,
              dialogTitle,
              NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder));
          return;
        }
        
        // Construct the DeployOperation output filename.
        String deploymentOperationFilename = 
            tmpFolder + File.separator + "DeploymentOperation.xml";  //$NON-NLS-1$

        IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
        // The "bCleanUpFiles" preference decides whether files created at the destination are
        // deleted when the operation fails.
        boolean deleteDestinationFilesOnError = store.getBoolean("bCleanUpFiles"); //$NON-NLS-1$
        
        try {
          
          ImportOptionSet options = new ImportOptionSet();
          options.setDeployDataSet(exportDescriptorFile);
          options.setUpdateOption(updateOption);
          options.setGenerateDetailedReport(generateDetailedReport);
          options.setReportFileName(reportFile);
          options.setFailureLimit(failuresLimit);
          options.setDeleteCreatedFilesOnError(deleteDestinationFilesOnError);
          
          // Parse the pair config file for the destination environment.
          String environment = null;
          // With a null pair name, environment stays null and is passed as null to
          // createDeployOpFile.
          if (pairName != null) {

            // For example, tree path "/tree" and pair "A-B" give "/tree/Pairs/A-B/PairConfig.xml".
            String pairConfigFileName = deploymentTreePath + File.separator +
                                        "Pairs" +  File.separator + //$NON-NLS-1$
                                        pairName + File.separator +
                                        "PairConfig.xml"; //$NON-NLS-1$

            PairConfig pairConfig = new PairConfig(pairConfigFileName);
            pairConfig.load();
            environment = pairConfig.getDestinationEnvironment();
                          
          }
          
          // Create the deployment operation file.
          AnalyzeDeployDataSet.createDeployOpFile(deploymentOperationFilename,
                                                  deploymentTreePath,
                                                  environment, options);
          
          boolean success;
          if(fips140Enabled || !passwordPersisted){
	          // Process the operation.
	          success = ExecutorProgressService.executeTask(deploymentOperationFilename,
	                                                        Messages.DeployAction_Validate2_4,
	                                                        password); 
          } else {
        	  success = ExecutorProgressService.executeTask(deploymentOperationFilename,
                      Messages.DeployAction_Validate2_4); 
          }
          // Here success means the task ran. The per-item counts are read afterwards from
          // ExecutorProgressService's static fields. Failures take precedence over warnings, and
          // warnings take precedence over a clean result.
          if (success) {
            
            int iFail    = ExecutorProgressService.failCount;
            int iWarning = ExecutorProgressService.warningCount;
            int iSuccess = ExecutorProgressService.successCount;
            if (iFail > 0) {
              String title = NLS.bind(Messages.SharedLabel_Validate_for_import, pair.getText());
              String message = NLS.bind(Messages.DeployAction_Validate2_6, Integer.toString(iFail), Integer.toString(iSuccess));   
              // When the fail count equals the wizard's failure limit, extra text is added saying
              // the limit was reached.
              if (iFail == failuresLimit) {
                message += Messages.DeployAction_Validate2_7;
              }
              
              message += NLS.bind(Messages.DeployAction_Validate2_8, reportFile);
              Plugin.openDialog(Plugin.DlgType.WARN, title, message);
            }
            else if (iWarning > 0) {
              String title = NLS.bind(Messages.SharedLabel_Validate_for_import, pair.getText());
              String message = NLS.bind(Messages.DeployAction_Validate2_11, Integer.toString(iSuccess), Integer.toString(iWarning));
              
              message += NLS.bind(Messages.DeployAction_Validate2_8, reportFile);
              Plugin.openDialog(Plugin.DlgType.WARN, title, message);
            }
            else {
              String title = NLS.bind(Messages.SharedLabel_Validate_for_import, pair.getText());
              String message = NLS.bind(Messages.DeployAction_Validate2_10, Integer.toString(iSuccess));
              
              message += NLS.bind(Messages.DeployAction_Validate2_8, reportFile);
              Plugin.openDialog(Plugin.DlgType.INFORMATION,title, message);
            }
            
            // Display change impact report.
            if (viewReportAfterProcessing)
              displayChangeImpactReport(reportFile);
          }
          else { // The operation was not successful.
            String title = NLS.bind(Messages.SharedLabel_Validate_for_import, pair.getText());
            // The message from the failed run is appended to the fixed error text.
            String message = Messages.DeployAction_Validate2_12 + 
                              ExecutorProgressService.opMessage;
            
            Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
          }
        }
        catch (AbortOperationException e) {
          // An AbortOperationException from loading the pair config or creating the deployment
          // operation file is reported here as a failure to create the command file.
          String message = Messages.SharedLabel_Unable_to_create_command_file;
          message += "\n\n" + e.getMessage();
          Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
        }
      }
    }
  }
 
}
