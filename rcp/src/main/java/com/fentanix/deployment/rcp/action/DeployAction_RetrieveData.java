package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ConnectionPointHalfMap;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ObjectStoreHalfMap;
import com.fentanix.deployment.common.PrincipalHalfMap;
import com.fentanix.deployment.common.ServiceHalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.DeployEditorBase;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.UpdateConnectionPointHalfMapWizard;
import com.fentanix.deployment.rcp.wizards.UpdateObjectStoreHalfMapWizard2;
import com.fentanix.deployment.rcp.wizards.UpdatePrincipalsHalfMapWizard2;
import com.fentanix.deployment.rcp.wizards.UpdateServicesHalfMapWizard2;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action class for retrieving the data of a half map.
 */
public class DeployAction_RetrieveData extends DeployAction_Base {

    /**
     * Half Map on which we apply this action
     */
    private HalfMap initHalfMap;
    
    /**
     * Environment name
     */
    private String environmentName;

    /**
	 * User name
	 */
	private String userName;
	
	/**
	 * Password
	 */
	private String password;
	
	/**
	 * Password persist
	 */
	private boolean persistPassword;
	

	/**
	 * Creates the action for a given half map.
	 * @param window the workbench window
	 * @param halfMap the half map on which the action applies
	 */
	public DeployAction_RetrieveData(
			IWorkbenchWindow window,
			HalfMap halfMap) {
		// Used when the half map is already known, such as from an editor. It has no label, id or
		// icon and is always placed at top level.
		super(window, 
				null,
				null,
				null,
				null,
				true,
				Location.TOP_LEVEL);
		// A non-null value here takes precedence over the selection in run().
		initHalfMap = halfMap;
	}

    /**
     * Creates the action; the half map is taken from the selection.
     * @param window the workbench window
     * @param location where the action is placed
     */
    public DeployAction_RetrieveData(
            IWorkbenchWindow window,
            Location location) {
        super(window, 
            Messages.DeployAction_RetrieveData_0, 
            Messages.DeployAction_RetrieveData_1,
            "com.fentanix.deployment.rcp.RetrieveData", //$NON-NLS-1$ 
            "retrievedata_icon",
            false,
            location);
        // Null makes run() take the half map from the current selection.
        initHalfMap = null;
    }

    /**
	 * Determine whether this action should be visible on the indicated 
	 * tree node
	 * @param node
	 * @return boolean
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		boolean showAction = false;
		if (node instanceof HalfMap) {
			showAction = true; // All HalfMaps support this action
		}
		return showAction;
	}
    
    /**
     * Execute the action.
     */
    public void run() {
        HalfMap halfMap = initHalfMap;
        
        // Only a HalfMap selection is used. Anything else leaves halfMap null and the action does
        // nothing.
        if (halfMap == null) {
	        Object item = selection.getFirstElement();
	        
	        if (item instanceof HalfMap)
	        {
	        	halfMap = (HalfMap) item;
	        }
        }
        
        // initVariables must succeed first, because every launch method reads the environment name
        // and credentials it sets.
        if (halfMap != null && initVariables(halfMap))
        {
            if (halfMap instanceof ObjectStoreHalfMap) {
            	launchUpdateObjectStoreDataWizard((ObjectStoreHalfMap) halfMap);
            }
            else if (halfMap instanceof PrincipalHalfMap) {
            	launchUpdatePrincipalDataWizard((PrincipalHalfMap) halfMap);
            }
            else if (halfMap instanceof ServiceHalfMap) {
            	launchUpdateServiceDataWizard((ServiceHalfMap) halfMap);
            }
            else {
            	// Any half map other than the three types above is cast to ConnectionPointHalfMap.
            	launchUpdateConnectionPointDataWizard((ConnectionPointHalfMap) halfMap);
            }
        }
    }
   
    /**
     * Launch the Update Object Store Map wizard
     */
	public void launchUpdateObjectStoreDataWizard(ObjectStoreHalfMap halfMap) {

		// String.format("%1$s", x) yields x's string form, so the result is the editor title for
		// this environment and data kind.
		String objectStoreEditorName = NLS.bind(Messages.EnvironmentEditor_0, 
				String.format("%1$s", environmentName), 
				String.format("%1$s", Messages.Label_ObjectStoreData));

		// Check for possibly out of date editors.  If any exist, check with
		// the user as to whether the wizard should be launched.
		if (com.fentanix.deployment.rcp.editor.DeployEditorBase.okToProceedWithDirtyEditors(objectStoreEditorName)) {

			UpdateObjectStoreHalfMapWizard2 wiz = new UpdateObjectStoreHalfMapWizard2(
					environmentName,
					userName,
					password,
					persistPassword);
			// Establish a minimal workbench
			wiz.init(Plugin.getDefault().getWorkbench(), null);
			// Create the wizard dialog
			WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
			//  Open the wizard
			dlg.open();
			Plugin.getShell().forceActive();
			// The return code is ignored. The environment data is reloaded whether the wizard
			// finished or was cancelled.
			dlg.getReturnCode();
				
			// Null when the half map has no parent, in which case nothing is reloaded or
			// refreshed.
			Environment envObject = (Environment) halfMap.getParent();
			if (envObject != null)
			{
				try
				{
					envObject.getEnvDataBase(1).loadEnvData();
					com.fentanix.deployment.rcp.editor.DeployEditorBase.checkForOpenEditor(objectStoreEditorName,false);
					
					// Update any open environment editor for this environment.
					com.fentanix.deployment.rcp.editor.DeployEditorBase.updateOpenEnvironmentEditor(environmentName, DeploymentConstants.MapType.PRINCIPAL.toString());
				}
				catch(AbortOperationException e) {
					Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage() );
				}
			}
		}
	}
	
    /**
     * Launch the Update Principals Map wizard
     */
	public void launchUpdatePrincipalDataWizard(PrincipalHalfMap halfMap) {
		
		String principalEditorName = NLS.bind(Messages.EnvironmentEditor_0, 
				String.format("%1$s", environmentName), 
				String.format("%1$s", Messages.Label_PrincipalData));

		// Check for possibly out of date editors.  If any exist, check with
		// the user as to whether the wizard should be launched.
		if (com.fentanix.deployment.rcp.editor.DeployEditorBase.okToProceedWithDirtyEditors(principalEditorName)) {
			
			UpdatePrincipalsHalfMapWizard2 wiz = new UpdatePrincipalsHalfMapWizard2(
					environmentName, 
					userName,
					password,
					persistPassword);
			// Establish a minimal workbench
			wiz.init(Plugin.getDefault().getWorkbench(), null);
			// Create the wizard dialog
			WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
			//  Open the wizard
			dlg.open();
			Plugin.getShell().forceActive();
			dlg.getReturnCode();
				
			Environment envObject = (Environment) halfMap.getParent();
			if (envObject != null)
			{
				try
				{
					envObject.getEnvDataBase(1).loadEnvData();
	   				com.fentanix.deployment.rcp.editor.DeployEditorBase.checkForOpenEditor(principalEditorName,false);

	   				// Update any open environment editor for this environment.
	   				com.fentanix.deployment.rcp.editor.DeployEditorBase.updateOpenEnvironmentEditor(environmentName, DeploymentConstants.MapType.PRINCIPAL.toString());
				}
				catch(AbortOperationException e) {
					Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage() );
				}
			}
		} 
	}
	
	/**
	 * Launch the Update Services Map wizard.
	 * 
	 * @param halfMap - the services half map
	 */
	void launchUpdateServiceDataWizard(ServiceHalfMap halfMap) 
	{	
		
		String serviceEditorName = NLS.bind(Messages.EnvironmentEditor_0, 
				String.format("%1$s", environmentName), 
				String.format("%1$s", Messages.Label_ServiceData));
		
		// Check for possibly out of date editors.  If any exist, check with
		// the user as to whether the wizard should be launched.
		if (com.fentanix.deployment.rcp.editor.DeployEditorBase.okToProceedWithDirtyEditors(serviceEditorName)) 
		{
			// This wizard receives only the environment name, not the stored credentials.
			UpdateServicesHalfMapWizard2 wiz = new UpdateServicesHalfMapWizard2(environmentName);
			// Establish a minimal workbench
			wiz.init(Plugin.getDefault().getWorkbench(), null);
			// Create the wizard dialog
			WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
			//  Open the wizard
			dlg.open();
			Plugin.getShell().forceActive();
			dlg.getReturnCode();
				
			Environment envObject = (Environment) halfMap.getParent();
			
			if (envObject != null)
			{
				try 
				{
					// Unlike the other launch methods, this catch takes any Exception, not only
					// AbortOperationException.
					envObject.getEnvDataBase(2).loadEnvData();
					com.fentanix.deployment.rcp.editor.DeployEditorBase.checkForOpenEditor(serviceEditorName,false);

	   				// Update any open environment editor for this environment.
					com.fentanix.deployment.rcp.editor.DeployEditorBase.updateOpenEnvironmentEditor(environmentName, DeploymentConstants.MapType.SERVICE.toString());					
				} 
				catch (Exception e) 
				{
					Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage() );
				}

			}
		}
	}


    /**
     * Launch the Update Connection Point Map wizard
     */
	public void launchUpdateConnectionPointDataWizard(ConnectionPointHalfMap halfMap) {
		
		String connectionPointEditorName = NLS.bind(Messages.EnvironmentEditor_0, 
				String.format("%1$s", environmentName), 
				String.format("%1$s", Messages.Label_ConnectionPointData));
		
		// Check for possibly out of date editors.  If any exist, check with
		// the user as to whether the wizard should be launched.
		if (com.fentanix.deployment.rcp.editor.DeployEditorBase.okToProceedWithDirtyEditors(connectionPointEditorName)) 
		{
			
			UpdateConnectionPointHalfMapWizard wiz = new UpdateConnectionPointHalfMapWizard(
					environmentName, 
					userName,
					password,
					persistPassword
			);
			// Establish a minimal workbench
			wiz.init(Plugin.getDefault().getWorkbench(), null);
			// Create the wizard dialog
			WizardDialog dlg = new WizardDialog(Plugin.getShell(), wiz);
			//  Open the wizard
			dlg.open();
			Plugin.getShell().forceActive();
			dlg.getReturnCode();
				
			Environment envObject = (Environment) halfMap.getParent();
			
			// Reload the environment database
			if (envObject != null)
			{
				try
				{
					envObject.getEnvDataBase(1).loadEnvData();
					com.fentanix.deployment.rcp.editor.DeployEditorBase.checkForOpenEditor(connectionPointEditorName,false);

	   				// Update any open environment editor for this environment.
	   				com.fentanix.deployment.rcp.editor.DeployEditorBase.updateOpenEnvironmentEditor(environmentName, DeploymentConstants.MapType.PRINCIPAL.toString());
				}
				catch(AbortOperationException e) {
					Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage() );
				}
			}
		} 
	}
	
	/**
	 * Initialize needed instance variables
	 * @return true if successful
	 */
	private boolean initVariables(HalfMap halfMap) {
		
		// Initialize parent environment object and environment name
		Environment environment = (Environment) halfMap.getParent();
		// The parent is cast to Environment unchecked. A half map whose parent is something else
		// throws ClassCastException here.
		environmentName  = environment.getText();

		String envConfigPath = environment.getEnvironmentConfigPath();

		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig( envConfigPath );

		try {
			environmentConfig.load();
			
			userName = environmentConfig.getUsername();
			
			password = environmentConfig.getPassword();
			
			// When FIPS 140 mode is on, the password is never marked for persisting, whatever the
			// environment config says.
			persistPassword = Preferences.isFIPS140ModeEnabled() ? false : environmentConfig.getPasswordPersist();
			
			return true;

		} catch (AbortOperationException e) {

			// On a load failure the fields may be partly updated from a previous run. The false
			// return keeps run() from launching a wizard.
			Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Internal_Error, e.getMessage() );

			return false;
		}
	}

}
