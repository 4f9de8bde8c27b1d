package com.fentanix.deployment.rcp;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.TreeVersion;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.UpgradeDeploymentTree;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.Geometry;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Modal dialog that asks for a deployment tree folder. It validates or creates the folder, offers
 * to upgrade an older tree, and loads the result into Application.deploymentTree.
 */
public class SelectDeploymentTreeDialog extends TitleAreaDialog 
{
    private static BaseLogger logger = BaseLogger.getBaseLogger(SelectDeploymentTreeDialog.class, SubSystem.FDM);
    /**
     * Separate modal, on-top shell that parents the message boxes shown by show(), so they can
     * appear while the dialog itself is closed.
     */
    private Shell shell = new Shell(SWT.APPLICATION_MODAL | SWT.ON_TOP );
    private Combo folderNameCombo;
    private String folderName = null;      // text of the control; may be empty string
    private boolean centerOnMonitor = false;
    private boolean bShowDialogButton = true;
    private boolean bPromptForDeploymentTree;
    /**
     * MRU key used by initializeFolderName, copyModelDataToControl and updateMRU; each MRUList
     * built with it holds at most 5 entries.
     */
    private final String folderNameMRUKey = "[DeploymentTree]";
    
    public SelectDeploymentTreeDialog (Shell parentShell, boolean centerOnMonitor) {
        super(parentShell);
        this.centerOnMonitor = centerOnMonitor;
    }
    
    /**
     * Prompts for a deployment tree folder (if needed), validates it and loads the tree
     *
     * @param fn the default folderName, which may be empty string ""
     * @return the dialog's close status value
     */
    public int show(String fn) 
    {
    	IEclipsePreferences preferences;
    	preferences = ConfigurationScope.INSTANCE.getNode("DeploymentManager");
        if (shell.isDisposed())
            shell = new Shell(SWT.APPLICATION_MODAL | SWT.ON_TOP );
        folderName = fn;
        // open() must block so that okPressed has set folderName before the checks below run.
        setBlockOnOpen(true);
        // Starting at OK means a non-empty fn skips the dialog and is validated directly. The loop
        // repeats until a tree loads (break) or the user cancels.
        int rc = IDialogConstants.OK_ID;

        do
        {
        	IPreferenceStore store;
        	
        	store = Plugin.getDefault().getPreferenceStore();
        	// Reread on every pass because okPressed stores the checkbox state under the same key.
        	bPromptForDeploymentTree = store.getBoolean("bPromptForDeploymentTree");
        	
        	// The dialog opens only when there is no folder yet. Every failed pass sets folderName
        	// to null, so the next pass prompts again.
        	if (folderName == null || folderName.length() == 0)
        		rc = open();
        	
        	if (rc == IDialogConstants.OK_ID) 
        	{
        		// check the tree version
        		String version = TreeVersion.getTreeVersionNumber(folderName);
        		// Plain String comparison, so versions are ordered character by character. A tree
        		// whose version is greater than DEPLOY_OP_VERSION is refused.
        		if (version.compareTo(DeploymentOp.DEPLOY_OP_VERSION) > 0)
        		{
    				// version is newer than this version of the Deployment Manager.
        			String message = NLS.bind(Messages.SelectDeploymentTreeDialog_22, version); 
        			logger.error(message);

    				MessageBox msgBox = new MessageBox(shell, SWT.OK);
            		msgBox.setMessage(message);
            		msgBox.setText(NLS.bind(Messages.SelectDeploymentTreeDialog_23, DeploymentOp.DEPLOY_OP_VERSION));
            		msgBox.open();
            		folderName = null;
        		}
        		else if (TreeVersion.isTreeVersion450(folderName))
        		{
    				String message = Messages.SelectDeploymentTreeDialog_3;
    				logger.error(message);

    				MessageBox msgBox = new MessageBox(shell, SWT.OK);
            		msgBox.setMessage(message);
            		msgBox.setText(Messages.SharedLabel_Deployment_Manager);
            		msgBox.open();
            		folderName = null;
        		}
        		else
        		{
	        		//	Validate the folder named by folderName, creating it if it does not exist.
	        		//	On failure, the user may retry or cancel.
	        		boolean bValid = false;
	        		String errMsg = null;
	
	                // folderName is non-null here because it comes either from a non-empty fn or
	                // from the combo text that okPressed read.
	                folderName = folderName.trim();
	        		if ( folderName != null && folderName.length() > 0 ) 
	        		{
	        			String temp = folderName;
	        			// Only the last path segment is checked for invalid characters, and
	        			// backslash is tried first. For example, "C:\data\Tree1" checks "Tree1".
	        			int index = temp.lastIndexOf("\\");
	        			
	        			if ( index == -1 )
	        				index = temp.lastIndexOf("/");
	        			
	        			if ( index != -1 )
	        				temp = temp.substring(index + 1);
	
	        			String invalidChar = Util.checkValidFileName(temp);
	        			if ( !invalidChar.isEmpty() )
	        			{
	        				//	Invalid folderName. Build error message string.
	        				errMsg = NLS.bind(Messages.SelectDeploymentTreeDialog_13, invalidChar, folderName); //$NON-NLS-1$
	        			}
	        			else
	        			{
		        			File f = new File(folderName);
		        			temp = f.getAbsolutePath ();
		        			// The limit is measured on the absolute path, so a relative name is
		        			// counted with the working directory in front of it.
		        			if (temp.length () > 259)
		        			{
		        				//	The length of a folder name can not exceed 259
		        				errMsg = NLS.bind(Messages.SelectDeploymentTreeDialog_12, temp); //$NON-NLS-1$
		        			}
		        			else if (!f.exists())
		        			{
				        		// mkdirs also creates missing parents; success alone makes the
				        		// folder valid.
				        		bValid = f.mkdirs();
				        		if (!bValid)
				    				errMsg = NLS.bind(Messages.SelectDeploymentTreeDialog_0, folderName); //$NON-NLS-1$
		        			}
		        			else if (!(bValid = f.isDirectory()))
		       	    			errMsg = NLS.bind(Messages.SelectDeploymentTreeDialog_1, folderName); //$NON-NLS-1$
	        			} 
	        		}
	        		else
	    				errMsg = Messages.SelectDeploymentTreeDialog_11; //$NON-NLS-1$
	        			
	        		if (!bValid)
	        		{
	        			logger.error(errMsg);
	        	   		MessageBox msgBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL);
	            		msgBox.setMessage(errMsg);
	            		msgBox.setText(Messages.SharedLabel_Deployment_Manager);
	            		// Choosing OK keeps rc at OK, and folderName is cleared at the end of this
	            		// branch, so the dialog reopens.
	            		int retVal = msgBox.open();
	            		if (retVal == SWT.CANCEL)
	            			rc = IDialogConstants.CANCEL_ID;
	        		}
	        		else
	        		{
	        			// The first selection builds the shared tree. After that, the same object
	        			// is re-pointed at the new folder so its old path can be restored on
	        			// failure.
	        			DeploymentTree deploymentTree = Application.deploymentTree;
            			String origDeploymentTreeFolderName = null;
	            		if (deploymentTree == null)
	            		{	        			
	            			Application.deploymentTree = new DeploymentTree(folderName);
	            			deploymentTree = Application.deploymentTree;
	            		}
	            		
	        			try
	        			{
            				origDeploymentTreeFolderName = deploymentTree.getDeploymentTreePath();
	        			}
	        			catch(Exception ex)
	        			{
	        				// the original path may not be available; keep it null.
	        			}

	        			// This must come after the original path is read, because it overwrites
	        			// that path.
	        			deploymentTree.setDeploymentTreeFolderName(folderName);
	        			//	The folderName is valid, so we can now validate the environment folder structure.
	        			boolean isValidEnvFolderStruct = deploymentTree.validateDeploymentTreePath();
            			boolean createdFolderStruct = false;
	            		
	            		if (!isValidEnvFolderStruct)
	            		{
	            	    	//	The environment folder structure does not exist, so we attempt to create the structure now.
	                    	createdFolderStruct = deploymentTree.createDeploymentTreeStructure();
	                    	if (!createdFolderStruct)
	                    	{
	                    		//	The create failed. We report the problem to the user and refuse to use this folderName.
	                    		//	Re-home the deploymentTree with the original value, and redisplay the dialog.
	            				// we do not try to reload the old tree here b/c the re-creation of the tree structure failed
	              				//	so it appears we cannot recover.
	              				String message = Messages.SelectDeploymentTreeDialog_2; //$NON-NLS-1$
	           					Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, message);
	           					// origDeploymentTreeFolderName is null when the tree was created
	           					// just above or when its path could not be read.
	           					deploymentTree.setDeploymentTreeFolderName(origDeploymentTreeFolderName);
	           					folderName = null;
	                    		// continue reaches the while test with rc still OK, so the dialog
	                    		// reopens.
	                    		continue;
	                    	}
	            		}
	        			else
	        			{
	        				// Only an existing structure is version-checked; a structure created
	        				// just above is not.
	        				String treeVersion = UpgradeDeploymentTree.getTreeVersionNumber(folderName);
	        				if (!treeVersion.equals(DeploymentOp.DEPLOY_OP_VERSION))
	        				{
	        					String message = NLS.bind(Messages.SelectDeploymentTreeDialog_20, folderName);
	        					String title = Messages.SelectDeploymentTreeDialog_21;
	        					// Declining the upgrade discards this folder and prompts again.
	        					if (!Plugin.openConfirmDialog(true, title, message))
	        					{
		        					deploymentTree.setDeploymentTreeFolderName(origDeploymentTreeFolderName);
		        					folderName = null;
                					continue;
	        					}
	        					   					
	        					//	Create a temporary Deploy Operation file for the upgrade
	        					String tempFolderPath = folderName + (folderName.endsWith(File.separator)?"":File.separator) + "Temp";  //$NON-NLS-1$   //$NON-NLS-2$
	        					File temp = new File(tempFolderPath);
	        					boolean tempFolderExists = temp.exists();
	    						if (!tempFolderExists)
	    							tempFolderExists = temp.mkdirs();
	        					if (!tempFolderExists)
	        					{
	        						Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager",  //$NON-NLS-1$
	        								NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tempFolderPath));
	        						deploymentTree.setDeploymentTreeFolderName(origDeploymentTreeFolderName);
	        						folderName = null;
	        						continue;
	        					}
	        	    			// A subfolder under Temp receives the generated
	        	    			// DeploymentOperation.xml. mkdir below creates only the last
	        	    			// level, so Temp must exist first, which the step above ensures.
	        	    			String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
	        	    			
	        					File folder = new File(tmpFolder);  
	        			        // When this fails, the error is shown and execution continues to
	        			        // the tree load without running the upgrade.
	        			        if (!folder.mkdir())
	        			            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager",  //$NON-NLS-1$
	        			            		NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder));
	        					else
	        					{
	        			    		String deploymentOperationFilename = new StringBuilder(tmpFolder ).append(File.separator ).append( "DeploymentOperation.xml" ).toString(); //$NON-NLS-1$  	    			            
	        			    		try
	        						{
	        							UpgradeDeploymentTree.createDeployOpFile(deploymentOperationFilename, folderName);
	        						}
	        			    		catch(AbortOperationException e)
	        			    		{
	             						message = Messages.SharedLabel_Unable_to_create_command_file;
	             						message = message + "\n\n" + e.getMessage();
	             						Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", message); //$NON-NLS-1$
	                					deploymentTree.setDeploymentTreeFolderName(origDeploymentTreeFolderName);
	                					folderName = null;
	                					continue;	// back to top of do while loop
	        			    		}
	        						Executor executor = new Executor();
	    	        			    // Runs the upgrade described by the generated file; the two
	    	        			    // strings are its success and failure texts.
	    	        			    executor.execute(deploymentOperationFilename, null, null, null,
	    									"Upgrade operation successfully completed.", "Upgrade operation failed.", new String[]{});   //$NON-NLS-1$   //$NON-NLS-2$
	        					}
	        				}	
	        			}
	        			
	        			//	Only in the case when we have a valid environment structure, or we have
	        			//	successfully created a new environment structure, do we attempt to populate the 
	        			//	deployment tree directory model.
	            		//	load the tree model from the folderName now.
	        			try
		        			{
		            			// Loads Application.deploymentTree, which now points at
		            			// folderName.
		            			loadTree(shell);
		            			// The saved folder becomes the default in
		            			// createDeploymentTreeBrowseRow, but only when the MRU list is
		            			// empty.
		            			preferences.put("DeploymentTreeDirectory", folderName);
		            			try
		            			{
		            				// A failed flush is ignored because the tree is already
		            				// loaded.
		            				preferences.flush(); 
		            			} catch (BackingStoreException e) {}
		            			
		            			//	Load of the tree was successful, so we end the callback and allow the nav view to be updated
		            			break;
		            		}
	            		catch(AbortOperationException e)
	            		{
	            			//	Attempt to load the tree failed. We report the problem to the user and refuse to use this folderName.
	            			//	Since we reach here, we have already changed the deploymentTree model once, so we change it back.
	            			//	We allow the update to be performed, so that the re-homed tree model is renavigated to and so the user
	            			//	is left with the same view as prior to the calling of this method. However, make sure that the loadTree() 
	            			//	still succeeds when reloading the original tree, or an exception will occur.
	            			String message = Messages.SelectDeploymentTreeDialog_5 + "\n\n" + e.getLocalizedMessage();			//$NON-NLS-1$
	           				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, message);
	           				// The previous path is restored and reloaded so the view returns to
	           				// the old tree. If that reload succeeds, the loop ends and show
	           				// returns OK. If it fails, the dialog reopens.
	           				deploymentTree.setDeploymentTreeFolderName(origDeploymentTreeFolderName);
	           				try{
	           					loadTree(shell);
	           					break;
	           				}
	           				catch(Exception e2){}
	            		}
	        		}
	
	        		// Forces the dialog to reopen on the next pass after an invalid folder or a
	        		// failed load.
	        		folderName = null;
	           	}
	        }
        } while (rc == IDialogConstants.OK_ID);
        
        shell.dispose();
        return rc;
    }
    
    /**
     * Loads Application.deploymentTree while an hourglass is shown on fshell. A load failure
     * reaches the caller as AbortOperationException; any other exception is logged at debug level
     * and rethrown.
     */
    public static void loadTree(Shell fshell) throws AbortOperationException
    {
		DeploymentTree deploymentTree = Application.deploymentTree;
        FDMHourglass hourglass = null;
        try
		{
           hourglass = new FDMHourglass(fshell);
           try
           {
        	   deploymentTree.loadTree();
           }
           catch(AbortOperationException e)
           {
        	   String msg = e.getLocalizedMessage(); 
        	   // The InvocationTargetException is caught just below, so the caller receives a new
        	   // AbortOperationException whose cause chain ends at e.
        	   throw new InvocationTargetException(e, msg);
           }
		}
		catch (InvocationTargetException e) 
		{
			String msg = e.getLocalizedMessage();
			throw new AbortOperationException(msg, e); 
		}
		catch (Exception e)
		{
			String msg = e.getLocalizedMessage();
			logger.debug("Exception in DeploymentTree.loadTree(): " + msg, e); //$NON-NLS-1$
			throw e;
		}
		finally
		{
			// The hourglass is cleared even on failure; it is null only when its constructor
			// threw.
			if (hourglass != null)
	           hourglass.clear();
		}

    }
    
    /**
     * Switches to another tree. Editors are saved first, the dialog is shown, and on OK all
     * editors are closed and the window title shows the new tree path.
     */
    public static void switchTree()
    {
		// give editors a chance to save, otherwise these will be closed.
        // it is too late after the tree switch has successfully completed.
        IWorkbench w = Plugin.getDefault().getWorkbench();
        // true asks the user before saving. A false result means a save was cancelled, and the
        // switch is abandoned.
        boolean bSuccess = w.saveAllEditors(true);
        
        if (bSuccess)
        {
	        SelectDeploymentTreeDialog dialog = new SelectDeploymentTreeDialog(Plugin.getShell(), true);
	        // null forces the dialog to open.
	        int rc = dialog.show(null);
	
	        if (rc == IDialogConstants.OK_ID)
	        {
	           // close all editors
	            IWorkbenchWindow[] windows = w.getWorkbenchWindows();
	            for ( int i=0; i < windows.length; i++ ) { 
	               IWorkbenchPage[] pages = windows[i].getPages(); 
	               for ( int j=0; j < pages.length; j++ ) { 
	                  // false closes without saving; changes were already saved or declined above.
	                  pages[j].closeAllEditors(false); 
	               } 
	            } 
	       
	            // display caption of currently selected tree versus at launch time.
	            Plugin.getShell().forceActive();
	            Plugin.getShell().setText(Messages.ApplicationWorkbenchWindowAdvisor_0 + " - " +   //$NON-NLS-1$
	            		Application.deploymentTree.getDeploymentTreePath());
	        }
        }
    }
    
    @Override
    protected Control createDialogArea(Composite parent)
    {
    	Composite composite = (Composite)super.createDialogArea(parent);
    	
    	setTitle(Messages.SelectDeploymentTreeDialog_7);
        setMessage(Messages.SelectDeploymentTreeDialog_8);
        if (getTitleImageLabel() != null)
        	getTitleImageLabel().setVisible(false);
    	
        createDeploymentTreeBrowseRow(composite);
        if (bShowDialogButton)
        	createShowDialogButton(composite);
        
    	Dialog.applyDialogFont(composite);

        return composite;
    }

    @Override 
    protected void configureShell(Shell shell) 
    { 
        super.configureShell(shell);
        shell.setText( Messages.SelectDeploymentTreeDialog_9 );
        shell.addHelpListener(new HelpListener() {
        	public void helpRequested (HelpEvent e) {
            	IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.select_deployment_tree_dialog"); //$NON-NLS-1$
            	Help.launchHelp (context.getText ());
            }
        });
        setHelpAvailable(true);
    }
    
    @Override
    protected void okPressed() 
    {
        // show() trims this value before validation, while updateMRU stores it untrimmed.
        folderName = folderNameCombo.getText ();   // do not trim contents
	    IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
    	// Saved only on OK, so Cancel discards a checkbox change.
    	store.setValue("bPromptForDeploymentTree", bPromptForDeploymentTree);
    	updateMRU();
    	super.okPressed();
    }

    protected String getDeploymentTreeLocation()
    {
    	return folderName;
    }
        
    @Override
    protected void cancelPressed() 
    {
    	super.cancelPressed();
    }

    /**
     * Create a row containing a folderName combo control,
     * and an associated Browse button.
     * 
     * @param parent The parent control.
     */
    private void createDeploymentTreeBrowseRow (Composite parent) {
        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(3, false);
        layout.marginHeight = convertVerticalDLUsToPixels(7);
        layout.marginWidth = convertHorizontalDLUsToPixels(7);
        layout.verticalSpacing = convertVerticalDLUsToPixels(4);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
        panel.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        panel.setLayoutData(data);
        panel.setFont(parent.getFont());

        //  create label for the items
        Label label = new Label (panel, SWT.NONE);
        label.setText (Messages.SelectDeploymentTreeDialog_10); 
        
        IEclipsePreferences preferences;
    	preferences = ConfigurationScope.INSTANCE.getNode("DeploymentManager");
        String deploymentTreeDir = preferences.get("DeploymentTreeDirectory", "");
        // Default when no folder has been saved: P8DeploymentData under the JVM working directory.
        if (deploymentTreeDir == "")
        	deploymentTreeDir = System.getProperty("user.dir") + File.separator + "P8DeploymentData";
        
        //  create the combo holding the folder name and its mru entries
        folderNameCombo = new Combo (panel, SWT.NONE); 
        folderNameCombo.setLayoutData(new GridData(400, SWT.DEFAULT));
        // The first MRU entry takes precedence over deploymentTreeDir; deploymentTreeDir is shown
        // only when the MRU list is empty.
        initializeFolderName(deploymentTreeDir);
        copyModelDataToControl();
        folderNameCombo.redraw();
        folderNameCombo.update (); 

        // create browse button for the folder name
        Button browseButton = new Button(panel, SWT.PUSH);
        browseButton.setText(Messages.SharedLabel_Browse);
        setButtonLayoutData(browseButton);
        data = (GridData)browseButton.getLayoutData();
        // Reuses the GridData installed by setButtonLayoutData, then right-aligns the button.
        data.horizontalAlignment = SWT.END;
        browseButton.setLayoutData(data);
        
        browseButton.addSelectionListener (new SelectionAdapter() {
            public void widgetSelected (SelectionEvent e) 
            {
                DirectoryDialog dialog = new DirectoryDialog(getShell());
                dialog.setText (Messages.SelectDeploymentTreeDialog_17);
                dialog.setMessage (Messages.SelectDeploymentTreeDialog_18); 
                dialog.setFilterPath (folderNameCombo.getText());
                
                String dir = dialog.open();
                if (dir != null) 
                {
                	// The path is stored without directional markers because okPressed reads
                	// the combo text as is.
                	folderNameCombo.setText (dir);
                }
            }
        });
    }

    private void createShowDialogButton (Composite parent) 
    {
        Composite panel = new Composite(parent, SWT.NONE);
        panel.setFont(parent.getFont());
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = convertHorizontalDLUsToPixels(7);
        panel.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        data.verticalAlignment = GridData.END;
        panel.setLayoutData(data);

        Button button = new Button(panel, SWT.CHECK);
        button.setText(Messages.SelectDeploymentTreeDialog_19);  
        // The checked state is the inverse of bPromptForDeploymentTree.
        button.setSelection(!bPromptForDeploymentTree);
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) 
            {
            	// The flag is toggled rather than read from the button. It stays in step because
            	// both start inverted.
            	bPromptForDeploymentTree = !bPromptForDeploymentTree;
            }
        });
    }
    
    @Override
    protected Point getInitialLocation(Point initialSize) 
    {
        Composite parent= getShell().getParent();
        // Without a parent shell, or when centering is off, the JFace default placement is used.
        if (centerOnMonitor && parent!=null) 
        {
            Monitor monitor= parent.getMonitor();
            Rectangle monitorBounds= monitor.getClientArea();
            Point centerPoint= Geometry.centerPoint(monitorBounds);
            // Centered horizontally. Vertically the top sits two thirds of the dialog height above
            // the monitor center, clamped to the client area. For a client area with y=0 and
            // height=1000 and a dialog 300 high: 500-200=300, min(300, 700)=300, max(0, 300)=300.
            return new Point(
             centerPoint.x -initialSize.x / 2,
             Math.max( monitorBounds.y,
               Math.min(centerPoint.y - initialSize.y * 2 / 3,
                                    monitorBounds.y +monitorBounds.height -initialSize.y)
                       ));
        }
        return super.getInitialLocation(initialSize);        
    }
    
    private void initializeFolderName(String defaultSetting)
    {        
        folderName = defaultSetting;
        if ( folderNameMRUKey != null )
        {
        	// 5 is the MRU capacity, the same as in copyModelDataToControl and updateMRU.
        	MRUList mruList = new MRUList( "DeploymentManager", folderNameMRUKey, 5 ); //$NON-NLS-1$           
        	List<String> mrus = mruList.getList(); 
        	if (mrus != null && mrus.size() > 0)
        		folderName = mrus.get(0);
        }
    }

    /**
     * Update the values of the text control widgets
     * from the model.
     */
    private void copyModelDataToControl() 
    {
        // Shows folderName, which is then replaced by the first MRU entry when that list is not
        // empty.
        folderNameCombo.setText( folderName != null ? folderName : "" );   //$NON-NLS-1$
        
        // fill the combo with previously stored mru values
        if ( folderNameMRUKey != null )
        {
            MRUList mruList1 = new MRUList( "DeploymentManager", folderNameMRUKey, 5 );                //$NON-NLS-1$
            String[] mruArray = mruList1.getStringArray();
            if ( mruArray.length > 0 )  {
                folderNameCombo.setItems( mruArray );
                folderNameCombo.setText( mruArray[0] );
                folderName = mruArray[0];
            }
        }
    }

    public void updateMRU()
    {
        if ( folderNameMRUKey != null ) {
            String text = folderNameCombo.getText(); 
            // Empty text is never stored in the MRU list.
            if (!text.isEmpty() )
            {
	            MRUList mruList1 = new MRUList( "DeploymentManager", folderNameMRUKey, 5 );                    //$NON-NLS-1$
	            mruList1.addEntry( text );
            }
        }
    }

}
