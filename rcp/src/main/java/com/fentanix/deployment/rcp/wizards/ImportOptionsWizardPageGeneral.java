/*
 * Builds and drives a wizard page where the user picks the deploy data set folder and an import
 * option set file for a fixed environment. It also keeps an in-memory ImportOptionSet in step with
 * those choices. createControl first fills most-recently-used lists keyed by environment, then
 * builds the widgets and schedules a deferred first load of the option set. Every edit of the
 * option set combo is re-sent as a Modify event on the container, which runs
 * updateOptionSetStatus; that method validates the file, reloads all page data through loadData
 * and sets the flag that isPageComplete reports. Callers then use getImportOptions, validate and
 * saveMRUValues on the finished page.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DataSetCatalog;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.SchemaValidator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.dialog.ImportOptionsDlg;

import java.io.File;
import java.net.URL;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

public class ImportOptionsWizardPageGeneral extends WizardPage
{
   /**
    * Passed unchanged to ImportOptionsDlg when the Modify button opens it.
    */
   public enum Context {Import, Analyze};
   
   private String environmentName;

   /** Path to the option set file.
    *  Can be an empty string or null if none was entered, or it was _default. */
   private String optionSetPath;

    /**
     * The option set the page works on. loadOptionSet, loadDefaultOptionSet or the Modify dialog's
     * result replace it, and it stays null until the deferred doit call or the first status update
     * fills it.
     */
    private ImportOptionSet loadedImportOptions;
   /**
    * Lets loadData swallow its first error so the page does not open showing an error; it turns
    * false only when loadData meets an error.
    */
   private boolean firstPass = true;
   private Context context = null;

   /**
    * Each MRU list is stored under a key built by makeMRUKey from the environment name, so each
    * environment keeps its own history.
    */
   private MRUList mruEnvironmentName;
   private MRUList mruDeployDataSet;
   private MRUList mruOptionSetPath;
   private Text txtEnvironment;
   private SourceDeployDataSetCtrl deployDataSetCtrl;
   private Combo comboOptionSet;
   private Button buttonModifyOptions;
   private Button buttonNewOptions;
   private Button buttonBrowseOptions;
   private Label labelOptionSetStatus;
   /**
    * The only value isPageComplete returns. It is true for an empty combo, where defaults are
    * used, or for a file that passes isValidOptionSet; it is false otherwise.
    */
   private boolean optionPathIsOK = false;
   private Group group;
   
   /** Helper function to return a copy of the loaded import options, or the defaults if no option set path is given */
   protected ImportOptionSet getImportOptions()
   {
	   // A non-empty path means options were loaded from a file. The clone of them is stamped with
	   // the page's current environment, data set folder and path; otherwise fresh defaults are
	   // built.
	   ImportOptionSet options = null;
	   if ((optionSetPath != null) && (optionSetPath != ""))
	   {
	      options = loadedImportOptions.clone();
		  options.setEnvironment(environmentName);
		  options.setDeployDataSet(deployDataSetCtrl.getPrimaryFileFolder());
		  options.setOptionSetPath(optionSetPath);
	   }
	   else
	   {
	      options = getDefaultImportOptions();
	   }
      return options;
   }
   
   public ImportOptionSet getDefaultImportOptions()
   {
      // A new default set is built on each call and stamped with the current environment, data set
      // folder and path, which may be null after loadDefaultOptionSet ran.
      ImportOptionSet defaultImportOptions = new ImportOptionSet(true);
      defaultImportOptions.copyWithDefaults(defaultImportOptions);
	  defaultImportOptions.setEnvironment(environmentName);
	  defaultImportOptions.setDeployDataSet(deployDataSetCtrl.getPrimaryFileFolder());
	  defaultImportOptions.setOptionSetPath(optionSetPath);
      return defaultImportOptions;
   }
 
   /**
    * Create the wizard.
    */
   protected ImportOptionsWizardPageGeneral(String pageName, String environmentName, Context context)
   {
      // The page name doubles as the visible title.
      super(pageName);
      this.setTitle(pageName);
      this.environmentName = environmentName;
      this.context = context;
      this.setDescription(Messages.ImportOptionsWizardPageGeneral_0);
   }

   /**
    * Create contents of the wizard.
    * @param parent
    */
   public void createControl(Composite parent)
   {
      Composite container = new Composite(parent, SWT.NULL);

      FormLayout fl_container = new FormLayout();
      container.setLayout(fl_container);
      
      // Must run before the widgets are built, because the data set control and the option set
      // combo are filled from these lists.
      loadMRULists();

      /*
       * The environment name
       */
      Label labelEnvironment = new Label(container, SWT.NONE);
      FormData fd_environmentLabel = new FormData();
      fd_environmentLabel.left = new FormAttachment(0, 7);
      fd_environmentLabel.right = new FormAttachment(100, -20);
      fd_environmentLabel.top = new FormAttachment(0, 5);
      labelEnvironment.setLayoutData(fd_environmentLabel);
      labelEnvironment.setText(Messages.ImportOptionsWizardPageGeneral_1);

      txtEnvironment = new Text(container, SWT.BORDER | SWT.SINGLE);
      FormData fd_txtEnvironment = new FormData();
      fd_txtEnvironment.left = new FormAttachment(0, 5);
      fd_txtEnvironment.right = new FormAttachment(100, -20);
      fd_txtEnvironment.top = new FormAttachment(labelEnvironment, 5, SWT.BOTTOM);
      txtEnvironment.setLayoutData(fd_txtEnvironment);
      txtEnvironment.setText(environmentName);
      // The environment is fixed by the constructor, so the field is read-only; loadData reads its
      // text on each status update.
      txtEnvironment.setEditable(false);
      
      /*
       * The deployment data set to import from
       */
      int sourceCtrlStyle = SWT.NONE;
      // The control receives the data set MRU list so it can offer earlier folders.
      deployDataSetCtrl = new SourceDeployDataSetCtrl(container, sourceCtrlStyle, mruDeployDataSet);
      FormData fd_sourceDeployDataSetCtrl = new FormData();
      fd_sourceDeployDataSetCtrl.left = new FormAttachment(0, 5);
      fd_sourceDeployDataSetCtrl.right = new FormAttachment(txtEnvironment, -3, SWT.RIGHT);
      fd_sourceDeployDataSetCtrl.top = new FormAttachment(txtEnvironment, 5, SWT.BOTTOM);
      deployDataSetCtrl.setLayoutData(fd_sourceDeployDataSetCtrl);

      deployDataSetCtrl.setFocus();
      
      // The container's Modify event is the single hook for re-validation. The combo's modify
      // listener re-fires it, so any edit of the combo reaches updateOptionSetStatus.
      container.addListener(SWT.Modify, new Listener() {
		public void handleEvent(Event event) {
			updateOptionSetStatus();
		}
      });
      
      this.setControl(container);
      
      // Option set Group
      group = new Group(container, SWT.NONE);
      group.setText(Messages.ImportOptionsWizardPageGeneral_45);
      group.setLayout(new FormLayout());
      FormData fd_group = new FormData();
      fd_group.top = new FormAttachment(deployDataSetCtrl, 17);
      fd_group.bottom = new FormAttachment(100, -49);
      fd_group.left = new FormAttachment(0, 7);
      fd_group.right = new FormAttachment(100, -20);
      group.setLayoutData(fd_group);
      Label labelOptionSet = new Label(group, SWT.NONE);
      FormData fd_labelOptionSet = new FormData();
      fd_labelOptionSet.right = new FormAttachment(100, -100);
      fd_labelOptionSet.top = new FormAttachment(0, 11);
      fd_labelOptionSet.left = new FormAttachment(0, 4);
      labelOptionSet.setLayoutData(fd_labelOptionSet);
      labelOptionSet.setText(Messages.ImportOptionsWizardPageGeneral_2);

      comboOptionSet = new Combo(group, SWT.DROP_DOWN | SWT.BORDER);
      FormData fd_comboOptionSet = new FormData();
      fd_comboOptionSet.right = new FormAttachment(100, -105);
      fd_comboOptionSet.top = new FormAttachment(0, 32);
      fd_comboOptionSet.left = new FormAttachment(0, 4);
      comboOptionSet.setLayoutData(fd_comboOptionSet);
      // The value returned by loadCombo becomes the initial optionSetPath, before any file has
      // been checked.
      optionSetPath = mruOptionSetPath.loadCombo(comboOptionSet);
      comboOptionSet.select(0);
      
      // Browse button
      buttonBrowseOptions = new Button(group, SWT.PUSH);
      buttonBrowseOptions.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            String FILTER_NAMES[] = { Messages.ImportOptionsDlg_3, Messages.ImportOptionsDlg_4 };
            String FILTER_EXTS[] = { "*.xml", "*" }; //$NON-NLS-1$ //$NON-NLS-2$
            
            FileDialog dialog = new FileDialog(com.fentanix.deployment.rcp.Plugin.getShell(), SWT.OPEN);
            dialog.setText(Messages.ImportOptionsWizardPageGeneral_46);
            dialog.setFilterNames(FILTER_NAMES);
            dialog.setFilterExtensions(FILTER_EXTS);
            // The current path seeds both the file name and the starting folder of the open
            // dialog.
            String initialFilePath = optionSetPath;
            dialog.setFileName(initialFilePath);
            dialog.setFilterPath(initialFilePath);

            String path = dialog.open();
            // open() returns null on Cancel. Setting the combo text fires its modify listener,
            // which re-validates the new path.
            if (path != null)
            {
            	comboOptionSet.setText(path);
            }
         }
      });
      FormData fd_buttonBrowseOptions = new FormData();
      fd_buttonBrowseOptions.right = new FormAttachment(100, 0);
      fd_buttonBrowseOptions.top = new FormAttachment(0, 32);
      fd_buttonBrowseOptions.left = new FormAttachment(comboOptionSet, 5);
      buttonBrowseOptions.setLayoutData(fd_buttonBrowseOptions);
      buttonBrowseOptions.setText(Messages.ImportOptionsWizardPageGeneral_47);
      
      buttonModifyOptions = new Button(group, SWT.PUSH);
      FormData fd_buttonModifyOptions = new FormData();
      fd_buttonModifyOptions.right = new FormAttachment(100, 0);
      fd_buttonModifyOptions.top = new FormAttachment(0, 96);
      fd_buttonModifyOptions.left = new FormAttachment(comboOptionSet, 5);
      buttonModifyOptions.setLayoutData(fd_buttonModifyOptions);
      buttonModifyOptions.setText(Messages.ImportOptionsWizardPageGeneral_7);
      
      buttonNewOptions = new Button(group, SWT.PUSH);
      buttonNewOptions.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
         	// Get a filename for the new Import Options
         	
            String FILTER_NAMES[] = { Messages.ImportOptionsDlg_3, Messages.ImportOptionsDlg_4 };
            String FILTER_EXTS[] = { "*.xml", "*" }; //$NON-NLS-1$ //$NON-NLS-2$
            
            FileDialog dialog = new FileDialog(com.fentanix.deployment.rcp.Plugin.getShell(), SWT.SAVE);
            dialog.setText(Messages.ImportOptionsWizardPageGeneral_48);
            dialog.setFilterNames(FILTER_NAMES);
            dialog.setFilterExtensions(FILTER_EXTS);
            String initialFilePath = optionSetPath;
            dialog.setFileName(initialFilePath);
            dialog.setFilterPath(initialFilePath);
         	
            // Two nested loops drive the flow. The inner one reopens the save dialog when the user
            // declines to overwrite; the outer one reopens it when writing the file fails. For
            // example, the user picks an existing file and answers Cancel to the warning, so
            // tryAgain is true and the dialog reopens; the user then picks a new name, so
            // createTheFile is true and defaults are written.
            String path;
            boolean tryAgain = true;
            boolean createTheFile = false;
            boolean launchImportOptionsDlg = false;
            path = null;
            do
            {
            do
            {
				// The flags are reset on each pass so an answer from the previous pass cannot leak
				// into this one.
				tryAgain = false;
				launchImportOptionsDlg = false;
				createTheFile = false;
				
		        path = dialog.open();
		        
		        // Trap Cancel
		        if (path == null)
		        {
		        	tryAgain = false;
		        	createTheFile = false;
		        }
				else
				// User selected Save
				{
					// If the file already exists, ask if they want to overwrite the
					// existing file.
					if (Util.fileExists(path))
					{
						MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
						msgBox.setMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_49, 
					    	                           path));
						msgBox.setText(Messages.ImportOptionsWizardPageGeneral_50);
						int retVal = msgBox.open();
						if (retVal == SWT.OK)
						{
							createTheFile = true;
						}
						else
						{
							tryAgain = true;
						}
					}
					else
					{
						// They selected a new file, so write the new file
						createTheFile = true;
					}
				}
            }
            while (tryAgain);
            	
            if (createTheFile)
            {
				try
				{	
					// Default options are written first, so the new file exists and can be
					// validated and loaded by the status update that follows.
					ImportOptionSet.writeDefaultOptionsToFile(path);
					optionSetPath = path;
					comboOptionSet.setText(path);
		            // Called explicitly after setting the combo text, so that optionSetPath and
		            // loadedImportOptions reflect the new file before the Modify dialog opens.
		            updateOptionSetStatus();
					launchImportOptionsDlg = true;
				}
				catch (AbortOperationException e1)
				{
			    	MessageBox box = new MessageBox(Plugin.getShell(), SWT.ICON_ERROR | SWT.OK);
			    	box.setMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_51, e1.getMessage()));
			    	box.setText(Messages.ImportOptionsWizardPageGeneral_52);
			    	box.open();
			    	
			    	// A write failure sends control back through the outer loop to pick another
			    	// file name.
			    	tryAgain = true;
				}
            } // -- createTheFile
            }
            while (tryAgain);

            // Only reached with launchImportOptionsDlg true after a successful write. Firing a
            // Selection event on the Modify button opens the options dialog on the new file.
            if (launchImportOptionsDlg)
            {
            	buttonModifyOptions.setSelection(true);
            	buttonModifyOptions.notifyListeners(SWT.Selection, new Event());
            }
         }
      });
      FormData fd_buttonNewOptions = new FormData();
      fd_buttonNewOptions.right = new FormAttachment(100, 0);
      fd_buttonNewOptions.top = new FormAttachment(0, 64);
      fd_buttonNewOptions.left = new FormAttachment(comboOptionSet, 5);
      buttonNewOptions.setLayoutData(fd_buttonNewOptions);
      buttonNewOptions.setText(Messages.ImportOptionsWizardPageGeneral_53);
      
      labelOptionSetStatus = new Label(group, SWT.NONE);
      FormData fd_labelOptionSetStatus = new FormData();
      fd_labelOptionSetStatus.top = new FormAttachment(buttonModifyOptions, 5, SWT.BOTTOM);
      fd_labelOptionSetStatus.left = new FormAttachment(labelOptionSet, 0, SWT.LEFT);
      fd_labelOptionSetStatus.right = new FormAttachment(100, -100);
      labelOptionSetStatus.setLayoutData(fd_labelOptionSetStatus);
      // The dialog edits loadedImportOptions. On OK the page adopts the dialog's result and shows
      // its path in the combo, which fires the modify listener and re-validates the file. The
      // button is enabled only while the combo holds a valid option set file.
      buttonModifyOptions.addSelectionListener(new SelectionAdapter() {
    	  @Override
    	  public void widgetSelected(SelectionEvent e) 
    	  {
    		  ImportOptionsDlg dlg = new ImportOptionsDlg(container.getShell(), loadedImportOptions, context);
    		  dlg.setBlockOnOpen(true);
    		  int retVal = dlg.open();
    		  if (retVal == Window.OK)
    		  {
    			  loadedImportOptions = dlg.getImportOptions();
    			  comboOptionSet.setText(loadedImportOptions.getOptionSetPath());
    			  comboOptionSet.setText(loadedImportOptions.getOptionSetPath());
    		  }
    	  }
      });
      
      // This bridges combo edits to the container's Modify listener registered earlier.
      comboOptionSet.addModifyListener(new ModifyListener() {
    	  public void modifyText(ModifyEvent e)
    	  {
        	  container.notifyListeners(SWT.Modify, null);
    	  }
      });
	
      // Defer the loading of the option set briefly
	  Runnable timer = new Runnable() {
		@Override
		public void run() {
			doit();
		}};
	  getShell().getDisplay().timerExec(200, timer);
   }

   /**
    * Loads the option set named by the MRU-derived path. On failure it shows the error and falls
    * back to defaults, so loadedImportOptions is never null when updateOptionSetStatus is called
    * here.
    */
   private void doit()
   {
	  if ((optionSetPath != null) && (optionSetPath != ""))
	  {
		 String errMsg = loadOptionSet(optionSetPath);
		 if (errMsg != null)
		 {
			this.setErrorMessage(errMsg);
			// Cleared so the fallback below replaces whatever loadOptionSet left behind after its
			// failure.
			loadedImportOptions = null;
		 }
	  }
	  // Fall back to the default options if none were loaded
	  if (loadedImportOptions == null)
		  loadDefaultOptionSet();
	  
	  loadedImportOptions.setDeployDataSet(deployDataSetCtrl.getPrimaryFileFolder());
	  loadedImportOptions.setEnvironment(environmentName);
	  
	  updateOptionSetStatus();
   }

   // Reads the option set path from the combo, which may be empty or a filename, either valid, or not valid.
   // Updates the labelOptionSetStatus text, the Modify button and the page completion state.
   private void updateOptionSetStatus()
   {
      // The field is re-read from the combo on every call, which undoes the null that
      // loadDefaultOptionSet may have set.
      optionSetPath = comboOptionSet.getText();
      if (optionSetPath.length() > 0)
      {
    	  boolean fileExists = Util.isValidFile(optionSetPath);
    	  
          // Three outcomes follow. A schema-valid file is loaded and enables Modify. An existing
          // file that fails validation and a path that is not a valid file each get their own
          // status text, and each leaves the page incomplete.
          boolean isValidOptionSetFile = isValidOptionSet(optionSetPath);
          if (isValidOptionSetFile)
          {
        	  labelOptionSetStatus.setText(""); //$NON-NLS-1$
              // loadData reloads the environment, data set and option set. Its boolean result is
              // not used here; failures show up as the page's error message.
              loadData(txtEnvironment.getText(), deployDataSetCtrl.getPrimaryFileFolder(), comboOptionSet.getText());
        	  buttonModifyOptions.setEnabled(true);
        	  optionPathIsOK = true;
          }
          else
          if (fileExists)
          {
        	  labelOptionSetStatus.setText(Messages.ImportOptionsWizardPageGeneral_56);
        	  buttonModifyOptions.setEnabled(false);
        	  optionPathIsOK = false;
          }
          else
          {
        	  labelOptionSetStatus.setText(Messages.ImportOptionsWizardPageGeneral_57);
        	  buttonModifyOptions.setEnabled(false);
        	  optionPathIsOK = false;
          }
      }
      else
      {
    	  labelOptionSetStatus.setText(Messages.ImportOptionsWizardPageGeneral_58);
          // An empty combo means defaults are used. The page still counts as complete, and
          // loadDefaultOptionSet resets optionSetPath to null.
          loadDefaultOptionSet();
    	  buttonModifyOptions.setEnabled(false);
    	  optionPathIsOK = true;
      }
      
      // -- Enable/disable buttons OK, Next...
      getWizard().getContainer().updateButtons();
   }
   
   /**
    * Returns true when the path is a valid file and, when a schema URL is found, the file passes
    * schema validation. If no schema URL is found, any existing file counts as valid. Only
    * AbortOperationException is caught; it leaves the result false.
    */
   private boolean isValidOptionSet(String path)
   {
       boolean isValidOptionSetFile = false;
       
       if (path.length() > 0)
       {
    	   boolean fileExists = Util.isValidFile(path);
    	   if (fileExists)
    	   {
    		  try
    		  {
	    		    // Validate path - note if we catch any exception in here,
	    		    // the isValidOptionSetFile will not be set to true
		    	    URL urlXSDFile = XPathUtil.getSchemaURL(path, "com.fentanix.deployment.common", "res/DeploymentOptions.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
		    	    if (urlXSDFile != null)
		    	    {
		    	       SchemaValidator.performSchemaValidation(path, urlXSDFile);
		    	    }		    	  
                    isValidOptionSetFile = true;
    		  }
    		  catch (AbortOperationException e)
    		  {}
    		  
    	   }
       }
       return isValidOptionSetFile;
   }
   
      /**
    * Retrieves, for the specified environment, 
    * the MRU entry for the imported deployDataSet.
    * @param environment
    * @return the MRU entry
    */
   public static String getMRUImportedDeployDataSet(String environment)
   {
      // The key has the form "[environment]ImportDeployDataSet", the same one loadMRULists uses
      // for the data set list.
      String mruKeyDeployDataSet = makeMRUKey(environment, "ImportDeployDataSet");
      String valueDeployDataSet = MRUList.getMRUValue("DeploymentManager", mruKeyDeployDataSet);
      return valueDeployDataSet;
   }
   
   /**
    * Gets the timestamp of the MRU entry for the imported deployDataSet of the specified environment. 
    * @param environment
    * @return the timestamp
    */
   public static long getMRUImportedDeployDataSet_TimeStamp(String environment)
   {
      // Reads the timestamp stored under the same key that getMRUImportedDeployDataSet reads its
      // value from.
      String mruKeyDeployDataSet = makeMRUKey(environment, "ImportDeployDataSet");
      long timestamp = MRUList.getMRUTimeStamp("DeploymentManager", mruKeyDeployDataSet);
      return timestamp;
   }
   
   /**
    * Creates the three MRU lists, each holding up to 5 entries. For the data set list, if the
    * converted data set's timestamp is newer than the last import's, the converted folder becomes
    * the default entry. For example, a converted timestamp of 2000 against an import timestamp of
    * 1500 picks the converted folder.
    */
   private void loadMRULists()
   {
      // Prefer the converted deploy data set as default entry if it is more recent than the last import
      String convertedDeployDataSet = ConvertAssetsWizard2Page2.getMRUConvertedDeployDataSet(environmentName);
      long lConvertedDeployDataSet_TimeStamp = ConvertAssetsWizard2Page2.getMRUConvertedDeployDataSet_TimeStamp(environmentName);
      String keyDeployDataSet = makeMRUKey(environmentName, "ImportDeployDataSet");
      mruDeployDataSet = new MRUList("DeploymentManager", keyDeployDataSet, 5);
      long lImportDeployDataSet_TimeStamp = mruDeployDataSet.getMRUTimeStamp();

      if (lConvertedDeployDataSet_TimeStamp > lImportDeployDataSet_TimeStamp)
      {
    	  mruDeployDataSet.setDefaultEntry(convertedDeployDataSet);
      }

      // The environment's Assets folder is always offered
      String envFolder = Application.deploymentTree.getEnvironmentPath(environmentName);
      // The Assets subfolder of the environment path is always offered. For example, an
      // environment path of /envs/Test gives /envs/Test/Assets.
      String assetsFolder = envFolder + File.separator + "Assets";
      mruDeployDataSet.setMandatoryEntry(assetsFolder);
      
      
      String keyEnvironment = makeMRUKey(environmentName, "ImportEnvironment");
      mruEnvironmentName = new MRUList("DeploymentManager", keyEnvironment, 5);
      mruEnvironmentName.setDefaultEntry(environmentName);
      
      String keyOptionSetPath = makeMRUKey(environmentName, "ImportOptionSetPath");
      mruOptionSetPath = new MRUList("DeploymentManager", keyOptionSetPath, 5);
      // This runs before the combo is filled, so it passes whatever optionSetPath holds at that
      // time.
      mruOptionSetPath.setDefaultEntry(optionSetPath);
   }
   
   /**
    * The environment is wrapped in brackets before the species. For example, "Test" and
    * "ImportOptionSetPath" give "[Test]ImportOptionSetPath".
    */
   private static String makeMRUKey(String environment, String species)
   {
      String mruKey = "[" + environment + "]" + species; //$NON-NLS-1$ //$NON-NLS-2$
      return mruKey;
   }
   
   public void saveMRUValues()
   {
      // The environment and the data set folder are always recorded, while the option set path is
      // recorded only when it names a real file.
      mruEnvironmentName.addEntry(environmentName);
      mruDeployDataSet.addEntry(deployDataSetCtrl.getPrimaryFileFolder());
      String path = optionSetPath != null ? optionSetPath : ""; //$NON-NLS-1$
      // Null, empty and "_default" in any letter case are skipped, so the option set MRU holds
      // only real file paths.
      if (!(path.isEmpty() || path.equalsIgnoreCase("_default"))) //$NON-NLS-1$
      {
         mruOptionSetPath.addEntry(path);
      }
   }
   
   /**
    * Validate and load all of the information for this page 
    * 
    * @return true if the load succeeded, false otherwise
    */
   public boolean validate()
   {
      // Uses the fields rather than the widgets, so it checks the values the last status update or
      // load stored.
      return loadData(environmentName, deployDataSetCtrl.getPrimaryFileFolder(), optionSetPath);
   }

   public void performHelp()
   {
      // Looks up the help context registered under this ID and opens help with its text.
      IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.import_options_wizard_pages");
      com.fentanix.deployment.rcp.Help.launchHelp(context.getText());
   }
   
   /** Helper function to append a new error message to an existing error message */
   private String appendErrMsg(String errMsg, String newErrMsg)
   {
      // Either argument may be null. When both are present they are joined through the message
      // format; for example, "A" and "B" are combined into one text holding both.
      if (newErrMsg == null)
      {
         return errMsg;
      }
      if (errMsg == null)
      {
         return newErrMsg;
      }
      return NLS.bind(Messages.ImportOptionsWizardPageGeneral_8, errMsg, newErrMsg);
   }
   
   /**
    * <p>Validate and load the environment, the deploy data set and the option set for this page.</p>
    * 
    * @param environmentName  name of the user environment
    * @param deployDataSet folder of the deploy data set to import from
    * @param optionSetPath  path to the option set file that specifies details, or null if not specified
    * @return true if the load succeeds, false otherwise (an error message is displayed on the Status bar in such cases)
    */
   private boolean loadData(String environmentName, String deployDataSet, String optionSetPath)
   {
      // Clears any earlier error so only problems found in this run are shown.
      this.setErrorMessage(null);
      String errMsg = null;
      
      // -- Verify that the environment name is valid
      String environmentConfigPath = Application.deploymentTree.getEnvironmentConfigPath(environmentName);
      EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(environmentConfigPath);
      try
      {
         envConfig.load(false);
         // The environment field is set to null on failure, so later option sets are stamped with
         // a null environment until a successful load.
         this.environmentName = environmentName;
      }
      catch (Exception e)
      {
         this.environmentName = null;
         errMsg = appendErrMsg(errMsg, NLS.bind(Messages.ImportOptionsWizardPageGeneral_21, environmentName));
      }
      
      // -- Verify that the deploy data set Assets folder is valid
         if (!deployDataSetCtrl.isControlComplete())
         {
            // An incomplete control reports its own error. A blank folder is accepted. Any other
            // folder must contain a readable data set catalog.
            errMsg = appendErrMsg(errMsg, deployDataSetCtrl.getError());
         }
         else
         {
            String trimmedFolderName = deployDataSet.trim();
            if (trimmedFolderName.equals(""))
            {
               // NOP -- this is OK
            }
            else
            {
               // -- Verify that the data set catalog can be read
         	  String catalogFilename = trimmedFolderName + File.separator + DataSetCatalog.getDefaultFilename();
               try
               {
            	  DataSetCatalog.readFromFile(catalogFilename);
            	  deployDataSetCtrl.setPrimaryFileFolder(deployDataSet);
               }
               catch (Exception e)
               {
                  // Intentionally catch ALL exceptions, the ultimate goal here is to trap the error and
            	  // display a message to the user
                  deployDataSet = null;
                  // The catalog path, folder plus the default catalog file name, is named in the
                  // message.
                  errMsg = appendErrMsg(errMsg, NLS.bind(Messages.ImportOptionsWizardPageGeneral_32, catalogFilename));
               }
            }
         }
      
      // Allow OptionSetPath to be empty
      errMsg = appendErrMsg(errMsg, loadOptionSet(optionSetPath));
      
      // Display error message on screen (but not on the first pass)
      if (errMsg != null)
      {
         // The first failing call clears the message instead of showing it and turns off the flag;
         // it still returns false, and later failures are shown.
         if (firstPass)
         {
            firstPass = false;
            this.setErrorMessage(null);
         }
         else
         {
            this.setErrorMessage(errMsg);
         }
         return false;
      }
      
      return true;
   }
   
   /**
    * Load the default import options
    */
   private void loadDefaultOptionSet()
   {
	   // optionSetPath becomes null, so getImportOptions returns fresh defaults until the combo is
	   // read again.
	   loadedImportOptions = new ImportOptionSet(true);
       loadedImportOptions.copyWithDefaults(loadedImportOptions);
       loadedImportOptions.setEnvironment(environmentName);
       loadedImportOptions.setDeployDataSet(deployDataSetCtrl.getPrimaryFileFolder());
       optionSetPath = null;	   
   }
   
   /**
    * Load the specified import options into memory (contents are not validated at this point)
    */
   private String loadOptionSet(String optionSetPath)
   {
      // Skips null, empty and "_default" paths, returning null with loadedImportOptions unchanged.
      // Otherwise a new set replaces loadedImportOptions before loading from the path, and any
      // exception becomes a message naming that path.
      String errMsg = null;
      
      if ((optionSetPath != null) && 
          (!optionSetPath.isEmpty()) &&
          (!optionSetPath.equals("_default")))
      {
         try 
         {
            loadedImportOptions = new ImportOptionSet(true);
            loadedImportOptions.setOptionSetPath(optionSetPath);
            loadedImportOptions.loadOptionSet(Application.deploymentTree);
            loadedImportOptions.setEnvironment(environmentName);
            loadedImportOptions.setDeployDataSet(deployDataSetCtrl.getPrimaryFileFolder());
            // The field is updated only after the load and stamping succeed.
            this.optionSetPath = optionSetPath;
         } 
         catch (Exception e) 
         {
            errMsg = NLS.bind(Messages.ImportOptionsWizardPageGeneral_33, optionSetPath);
            optionSetPath = null;
         }
      }
      
      return errMsg;
   }
   
   @Override
   public boolean isPageComplete()
   {
      // Whatever updateOptionSetStatus last decided; it is false until that method first runs.
      return optionPathIsOK;
   }
}
