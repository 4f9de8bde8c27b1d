package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeployDataSet;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.RetrieveConnectionPointInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveConnectionPointInfoFromDomain;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 ***********************************************************************************
 * The Deployment Manager nested connection point "half map" wizard
 * This class gathers pieces together for the wizard dialog.
 ***********************************************************************************
 */
public class UpdateConnectionPointHalfMapWizard extends Wizard implements INewWizard 
{
  /**
   * The three pages are null until addPages runs; canFinish and performFinish read them directly.
   */
  private UpdateConnectionPointHalfMapWizardPage1 page1 = null;
  private UpdateConnectionPointsHalfMapWizard2Page2 page2 = null;
  private UpdateConnectionPointHalfMapWizardPage3 page3 = null;
  private String title = Messages.SharedLabel_Update_ConnectionPoint_Half_Map;
  private DeploymentTree deploymentTree;
  private String environmentName;
  private String userName;
  /**
   * May be replaced by the password entered at the prompt in
   * updateConnectionPointHalfMapUsingCPEDomain.
   */
  private String password;
  private boolean persistPassword;
  
  /****************************************************************
   * Constructor with environment name and credentials.
   * @param environmentName name of the environment
   * @param userName name of the user
   * @param password password of the user
   * @param persistPassword TRUE if the password is persisted
   ****************************************************************
   */
  public UpdateConnectionPointHalfMapWizard(final String environmentName, final String userName,
                                            final String password, final boolean persistPassword)
  {
    this.environmentName = environmentName;
    this.userName = userName;
    this.password = password;
    this.persistPassword = persistPassword;

    setWindowTitle(title);
  }
  
  /****************************************************************
   * Add pages to the wizard.
   ****************************************************************
   */
  public void addPages() 
  {    
    page1 = new UpdateConnectionPointHalfMapWizardPage1();
    addPage(page1); 
    
    page2 = new UpdateConnectionPointsHalfMapWizard2Page2(environmentName);
    addPage(page2); 
    
    page3 = new UpdateConnectionPointHalfMapWizardPage3(environmentName);
    addPage(page3);
    
    // Establish the next and previous wizard page.
    page1.setWizardPages(page2, page3);
  }

  /*****************************************************************************************
   * Interface needed to start the wizard
   * @param workbench Workbench member
   * @param selection Selection member
   *****************************************************************************************
   */
  public void init(final IWorkbench workbench, final IStructuredSelection selection) 
  {
    // deploymentTree is read from Application at init. init must run before finishing, because
    // both update methods read it without a null check.
    deploymentTree = Application.deploymentTree;
  }
  
  /*************************************************************************
   * Return the title of the wizard
   * @return Title of the wizard
   *************************************************************************
   */
  public String getTitle()
  {
    return title;
  }
  
  /*************************************************************************
   * Set the title of the wizard
   * @param title Title of the wizard
   *************************************************************************
   */
  public void setTitle(final String title)
  {
    this.title = title;
    setWindowTitle(this.title);
  }
  
  /******************************************************************************************
   * Decide if we can finish.
   * @return TRUE if we can finish
   ******************************************************************************************
   */
  public boolean canFinish() 
  {
    boolean finish = false;
    
    // Only selections 2 and 3 map to pages; any other value disables Finish.
    switch (page1.selectedPage())
    {   
      case 2:
        finish = page2.isPageComplete(); 
        break;
      case 3:
        finish = page3.isPageComplete();
        break;
      default:
        break;
    }
    
    return finish;
  }
  
  /******************************************************************************************
   * This is the main routine for actually creating the command file and retrieving
   * the connection point data
   * @return TRUE if successful
   ******************************************************************************************
   */
  public boolean performFinish() 
  {
    boolean success = false;
    
    switch (page1.selectedPage())
    {   
      case 2:
        // The MRU entry is recorded before the data set is validated, so a folder that later fails
        // validation is still remembered.
        page2.updateMRU();
        success = updateConnectionPointHalfMapUsingDeployDataSetFile();
        break;
      case 3:
        success = updateConnectionPointHalfMapUsingCPEDomain();
        break;
      // Returning false keeps the wizard open.
      default:
        break;
    }
      
    return success;
  }
  
  /*****************************************************************************************
   * Update the "half" map using a deployment dataset file
   * @return TRUE if successful
   *****************************************************************************************
   */
  public boolean updateConnectionPointHalfMapUsingDeployDataSetFile()
          
  {
    boolean success = false;
    
    // Get the deploy data set folder from the page
    final String deployDataset = page2.getExportDescriptorFile();
 
    // Get "overwrite" checkbox value
    final boolean useOverwriteMode = page2.getUseOverwriteMode();

    // Get the deploy data set file
    final String deployDataSetFileName = 
        deployDataset + File.separator + "deployDataSet1.xml";
    try 
    { 
      // A failed validation and an AbortOperationException both show an error and return false
      // before any temp folder is created.
      if (!DeployDataSet.isValid(deployDataSetFileName))
      {
        final String title = 
            NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
        final String message = Messages.UpdateConnectionPointHalfMapWizard2_0;

        Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
        
        return false;
      }
    } 
    catch (AbortOperationException e1) 
    {
      final String title = 
          NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
      final String message = 
          Messages.UpdateConnectionPointHalfMapWizard2_1 + e1.getMessage();

      Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
      
      return false;
    }
    
    final String deploymentTreePath = deploymentTree.getDeploymentTreePath(); 
    
    // Get the temp folder prefix. We'll have to create a unique folder for the command file.
    final String tempFolderPath = deploymentTree.getTempFolderPath();
    
    // Get a date based temp folder to hold command file
    final String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
    // The folder name comes from Util.getDateBasedTempFoldername, which uses the tree's temp
    // folder path as its base.
    final  File folder = new File(tmpFolder);
    
    // File.mkdir does not create missing parents and fails if the folder already exists. Either
    // case shows an error and leaves success false.
    if (!folder.mkdir())
    {
      final String title = 
          NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
      final String message = 
          NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

      Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
    }
    else
    {
      try 
      {
        // Create the command file to do the building of the half map
        final String deploymentOperationFilename = 
            tmpFolder + File.separator + "DeploymentOperation.xml";
        
        RetrieveConnectionPointInfoFromDeployDataSet.
          createDeployOpFile(deploymentOperationFilename, 
                             deploymentTreePath, 
                             useOverwriteMode ? "overwrite" : "merge",
                             environmentName, 
                             deployDataset);
                     
        
        final boolean taskSucceeded = 
          ExecutorProgressService.executeTask(
              deploymentOperationFilename, 
              Messages.SharedLabel_Retrieving_ConnectionPoint_Data);
        
        if (taskSucceeded)
        {
          final String title = 
              NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
          final String message = Messages.SharedLabel_connection_point_data_retrieved;

          Plugin.openDialog(Plugin.DlgType.INFORMATION, title, message);
          
          success = true;
        }
        else
        {
          final String title = 
              NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
          final String message = 
              Messages.SharedLabel_Unable_to_retrieve_connection_point_data + 
              "\n\n" + ExecutorProgressService.exception.getMessage();

          Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
        }     
      }
      catch (final AbortOperationException e)
      {
        final String title = 
            NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
        final String message = 
            Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage();

        Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
      }
    } 
      
    return success;
  }
  
  /*****************************************************************************************
   * Update the "half" map using a CPE domain connection
   * @return TRUE if successful
   *****************************************************************************************
   */
  private boolean updateConnectionPointHalfMapUsingCPEDomain()
  {
    boolean success = false;
    
    final boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();

    // If FIPS 140 mode is enabled or if not persisting the password,
    // prompt the user for the password.
    if (fips140Enabled || !persistPassword)
    {
      final EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), environmentName, userName);
      if (passwordDlg.open() != Window.OK) 
        return false;
      // The entered password replaces the stored one for the rest of this wizard's life.
      password = passwordDlg.getPassword();
    }

    // Get "overwrite" checkbox value
    final boolean useOverWriteMode = page3.getUseOverwriteMode();
    
    // Get the deployment tree
    final String deploymentTreePath = deploymentTree.getDeploymentTreePath(); 
    
    // Get the temp folder prefix. We'll have to create a unique folder for the command file.
    final String tempFolderPath = deploymentTree.getTempFolderPath();
    
    // Get a date based temp folder to hold command file
    final String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
    final  File folder = new File(tmpFolder);
    
    if (!folder.mkdir())
    {
      final String title = 
          NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
      final String message = 
          NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);

      Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
    }
    else
    {
      // Create the command file
      final String deploymentOperationFilename = 
          tmpFolder + File.separator + "DeploymentOperation.xml";
      
      try 
      {
        RetrieveConnectionPointInfoFromDomain.createDeployOpFile(deploymentOperationFilename,
                                                                 deploymentTreePath, 
                                                                 useOverWriteMode ? "overwrite" : "merge", 
                                                                 environmentName);
        
        // This must use the same condition as the prompt above, so the password is passed
        // explicitly exactly when it was just entered.
        if (fips140Enabled || !persistPassword)
        {
          success = ExecutorProgressService.executeTask(
                        deploymentOperationFilename, 
                        Messages.SharedLabel_Retrieving_ConnectionPoint_Data,
                        password);
        }
        else
        {
          success = ExecutorProgressService.executeTask(
                        deploymentOperationFilename, 
                        Messages.SharedLabel_Retrieving_ConnectionPoint_Data);
        }
        
        if (success)
        {
          final String title = 
              NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
          final String message = Messages.SharedLabel_connection_point_data_retrieved;

          Plugin.openDialog(Plugin.DlgType.INFORMATION, title, message);
          
          success = true;
        }
        else
        {
          final String title = 
              NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
          final String message = 
              Messages.SharedLabel_Unable_to_retrieve_connection_point_data + 
              "\n\n" + ExecutorProgressService.exception.getMessage();

          Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
        }     
      }
      catch (final AbortOperationException e)
      {
        final String title = 
            NLS.bind(Messages.SharedLabel_Build_Connection_Point_Half_Map, environmentName);
        final String message = 
            Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage();

        Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
      }
    }
  
    return success;
  }
}
