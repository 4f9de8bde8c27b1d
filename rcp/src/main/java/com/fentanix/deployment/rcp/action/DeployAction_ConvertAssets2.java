/*
 * Converts a source/destination pair's deployment data set into a new data set. run refuses to
 * start while any editor has unsaved changes, then refreshes the pair and requires its object
 * store and service maps to be in use. It refreshes and checks the object store, principal and
 * connection point maps: some conflicts end the action with an error dialog, and many-to-one
 * principal or connection point mappings only raise a warning the user can cancel or turn off. If
 * the Convert Assets wizard closes with OK, convertCEDeployDataSet writes a
 * DeploymentOperation.xml command file into a new temporary folder and hands it to
 * ExecutorProgressService to run.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.ConvertDeployDataSet;
import com.fentanix.deployment.common.operations.ConvertPEExportXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.ConvertAssetsWizard2;
import com.fentanix.deployment.rcp.wizards.ManyToOneWarningDlg;

import java.io.File;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Converts the assets of a source/destination pair.
 */
public class DeployAction_ConvertAssets2 extends DeployAction_Base
{
	/**
	 * Shared by all instances; it is used only to log a map's duplicate warning text just before
	 * an abort dialog is shown.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_ConvertAssets2.class, SubSystem.FDM);

	/**
	 * Passing false for selection agnostic registers the action as a selection listener, so the
	 * base class's selectionChanged sets both its enablement and the selection field that run
	 * reads.
	 */
	public DeployAction_ConvertAssets2(IWorkbenchWindow workbenchWindow, DeployAction_Base.Location location)
	{
		super(workbenchWindow,
             	Messages.DeployAction_ConvertAssets2_0,
			Messages.DeployAction_ConvertAssets2_1,
             	"com.fentanix.deployment.rcp.ConvertAssets2",
			"convertassets_icon",
			false,		// not selection agnostic.
			location );
		
		// Attaches a help context id to the action so the workbench help system can find help for
		// this menu item.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(this, "com.fentanix.deployment.rcp.convert_assets_menu_item"); //$NON-NLS-1$
	}

	/**
	 * Only do this on Pairs.
	 */
	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter node)
	{
     	// With the base class's default isEnabledOnNode, this also decides enablement, so the
     	// action is enabled on a single selected node only when that node is a SourceDestPair.
     	if ( node instanceof SourceDestPair )
     		return true;
     	else
     		return false;
	}
	
	/**
	 * Check the pair's mappings, then display the Convert Assets wizard and convert
	 * the selected deployment data set.
	 */
	@Override
	public void run()
	{
   		// Any editor with unsaved changes blocks the conversion: a warning box is shown and the
   		// method returns before the pair is even read.
   		IWorkbenchWindow workbenchWindow = getWorkbenchWindow();
		IWorkbenchPage page = workbenchWindow.getActivePage();
		IEditorPart[] arr = page.getDirtyEditors();
		int numDirtyEditors = arr.length;
		if(numDirtyEditors > 0) {
			MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.ICON_WARNING | SWT.OK);
    		msgBox.setMessage(Messages.DeployAction_ConvertAssets2_2);
    		msgBox.setText(Messages.DeployAction_ConvertAssets2_3);
    		msgBox.open();
			return;
		}

		// selectionChanged stores the selection and enables the action only when its single
		// element is a SourceDestPair, so this cast holds whenever run is reached through the
		// enabled action.
		Object sel = selection.getFirstElement();
		SourceDestPair pair = (SourceDestPair)sel;
		
		// Refresh data in case it has changed since tree was built
		try	{ pair.refreshData(); }
		catch(AbortOperationException ex) { ex.printStackTrace(); }
			
		// Save source and destination environment names for use in the Convert Assets Wizard
		String sourceEnv = pair.getSourceEnvName();
		String destEnv = pair.getDestinationEnvName();
				
		
		// Both the object store map and the service map must be in use; if either is off, an error
		// dialog is shown and nothing further is checked or converted.
		if(!pair.getUseMap(SourceDestPair.USE_MAP.OBJECT_STORE) || !pair.getUseMap(SourceDestPair.USE_MAP.SERVICE) ) {
    		Plugin.openDialog(
    			Plugin.DlgType.ERROR,
    			Messages.DeployAction_ConvertAssets2_3,
    			Messages.DeployAction_ConvertAssets2_5 );    		
			return;
		}
        // Check for duplicates and many to one mappings and
        // issue a warning to the user.
		DataMap mapObjectStores	= pair.getEnvMapBase(0);
		DataMap mapPrincipals		= pair.getEnvMapBase(1);
		DataMap mapConnectionPoints = pair.getEnvMapBase(3);
		
		// Each map is refreshed before it is checked. A failed object store refresh or check stops
		// the action; for the other maps it is only printed, and the flow continues.
		try { 
			mapObjectStores.refreshData();
			mapObjectStores.checkForDuplicates( true, new int[]{1, -2} );
		} catch(AbortOperationException ex) {
			ex.printStackTrace();
			Plugin.openDialog(
					Plugin.DlgType.ERROR,
		    		Messages.DeployAction_ConvertAssets2_17,
		    		ex.getMessage() + "\n\n" + Messages.SharedLabel_Operation_Aborted ); //$NON-NLS-1$
			return;
		}
		try {
			mapPrincipals.refreshData(); 
			mapPrincipals.checkForDuplicates( true, new int[]{1, -2} );
		} catch(AbortOperationException ex) {
			ex.printStackTrace();
		}
		try {
			mapConnectionPoints.refreshData();
			mapConnectionPoints.checkForDuplicates(true, new int[] {1, 3} );
		} catch(AbortOperationException ex) {
			ex.printStackTrace();
		}

		// Each flag is computed only when the pair uses that map, and an unused map yields false,
		// so its conflicts can neither abort nor warn; the object store map is always in use at
		// this point because of the earlier check.
		boolean duplicateObjectStoreMapping		= pair.getUseMap(SourceDestPair.USE_MAP.OBJECT_STORE) ? mapObjectStores.hasDuplicates() : false;
		boolean oneToManyPrincipalMappings		= pair.getUseMap(SourceDestPair.USE_MAP.SECURITY_PRINCIPAL) ? mapPrincipals.hasOneToManyMappings() : false;
		boolean manyToOnePrincipalMappings		= pair.getUseMap(SourceDestPair.USE_MAP.SECURITY_PRINCIPAL) ? mapPrincipals.hasManyToOneMappings() : false;
		boolean manyToOneConnectionPointMappings	= pair.getUseMap(SourceDestPair.USE_MAP.CONNECTION_POINT) ? mapConnectionPoints.hasManyToOneMappings() : false;
		mapConnectionPoints.getWarningAboutDuplicates();
		
		// The connection point map is checked a second time with different arguments; the first
		// pass's many-to-one result was already read into manyToOneConnectionPointMappings, and
		// this pass's result is read into manyToOneIsolatedRegionMappings right after it.
		try {
			mapConnectionPoints.refreshData();
			mapConnectionPoints.checkForDuplicates(false, false, true, new int[] {3, -1} );
		} catch(AbortOperationException ex) {
			ex.printStackTrace();
		}
		boolean manyToOneIsolatedRegionMappings	= pair.getUseMap(SourceDestPair.USE_MAP.CONNECTION_POINT) ? mapConnectionPoints.hasManyToOneMappings() : false;
		mapConnectionPoints.getWarningAboutDuplicates();
	
		// Because of the else-if chain, at most one of these three branches runs: object store
		// duplicates and one-to-many principals abort with an error, while many-to-one principals
		// only warn and then fall through to the isolated region and connection point checks
		// below.
		String message = ""; //$NON-NLS-1$
		if ( duplicateObjectStoreMapping ) {
			message = Messages.DeployAction_ConvertAssets2_6;
			message += "\n\n" + Messages.SharedLabel_Dup_entries_not_allowed; //$NON-NLS-1$
			message += "\n\n" + Messages.SharedLabel_See_the_console; //$NON-NLS-1$
			message += "  " + Messages.SharedLabel_Operation_Aborted;			 //$NON-NLS-1$
			// The list of clashing entries goes to the logger, while the dialog only carries the
			// summary message.
			logger.error(mapObjectStores.getWarningAboutDuplicates());
			
			Plugin.openDialog(
					Plugin.DlgType.ERROR,
		    		Messages.DeployAction_ConvertAssets2_17,
		    		message );    		
			return;
		} else if ( oneToManyPrincipalMappings ) {
			message = Messages.DeployAction_ConvertAssets2_7;
			message += "\n\n" + Messages.DeployAction_ConvertAssets2_12; //$NON-NLS-1$
			message += "\n\n" + Messages.SharedLabel_See_the_console; //$NON-NLS-1$
			message += "  " + Messages.SharedLabel_Operation_Aborted;			 //$NON-NLS-1$
			logger.error(mapPrincipals.getWarningAboutDuplicates());

			Plugin.openDialog(
					Plugin.DlgType.ERROR,
					Messages.DeployAction_ConvertAssets2_13,
		    		message );    		
			return;
		} else if ( manyToOnePrincipalMappings ) {
			mapPrincipals.checkForDuplicates(false, new int[] {1, 2});
			// Display warning message about many to one mapping for users and groups
			// but only if they haven't suppressed it.
			boolean show = Preferences.isNtoOnePrincipalWarningEnabled();
			// The warning is shown only while the preference has it enabled; Cancel in the dialog
			// ends the whole action, and continuing with the dialog's disable option set turns
			// this warning off for later runs.
			if ( show )
			{
				ManyToOneWarningDlg dlg = new ManyToOneWarningDlg( Plugin.getShell(), SWT.NONE );
				dlg.open();
			
				// If they cancel the many to one warning then do so here.
			if ( dlg.getResult() == Window.CANCEL )
				return;
			
				boolean disable = dlg.disableManyToOneChecking();
				
				if ( disable )
					Preferences.disableNToOnePrincipalWarning();
			}
		}
		// Many-to-one isolated region mappings are a hard stop checked before the connection point
		// warning, so that warning is never shown when both conditions hold.
		if ( manyToOneIsolatedRegionMappings ) {
			message = ""; //$NON-NLS-1$
			message += Messages.DeployAction_ConvertAssets2_8;
			message += "\n\n" + Messages.DeployAction_ConvertAssets2_12; //$NON-NLS-1$
			message += "\n\n" + Messages.SharedLabel_See_the_console; //$NON-NLS-1$
			message += "  " + Messages.SharedLabel_Operation_Aborted;			 //$NON-NLS-1$
			logger.error(mapConnectionPoints.getWarningAboutDuplicates());

			Plugin.openDialog(
					Plugin.DlgType.ERROR,
		    		Messages.DeployAction_ConvertAssets2_18,
		    		message );    		
			return;
		} else if ( manyToOneConnectionPointMappings ) {
			// Display warning message about many to one mapping for connection points
			// but only if they haven't suppressed it.
			boolean show = Preferences.isNtoOneConnectionPointWarningEnabled();
			
			// Same dialog and flow as the principal warning, switched to its connection point text
			// and backed by its own preference.
			if ( show ) {
				ManyToOneWarningDlg dlg = new ManyToOneWarningDlg( Plugin.getShell(), SWT.NONE );
				dlg.setConnectionPointWarning();
				dlg.open();
			
				// If they cancel the many to one warning then do so here.
				if ( dlg.getResult() == Window.CANCEL )
					return;
				
				boolean disable = dlg.disableManyToOneChecking();
				
				if ( disable )
					Preferences.disableNToOneConnectionPointWarning();
			}
		}
		
		// Display the Convert Assets Wizard
		ConvertAssetsWizard2 wizard = new ConvertAssetsWizard2( Application.deploymentTree, sourceEnv, destEnv );
		// Blocking open makes dialog.open return only after the wizard is closed, so the return
		// code below is the one the user chose.
		WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard);
		dialog.setBlockOnOpen(true);
		dialog.create();
		dialog.open();

		// Give the main shell focus again
		Plugin.getShell().forceActive();
		
		// These are only called if the user pressed ok to run the Deployment Operation
		int retCode = dialog.getReturnCode();
		// Only an OK close converts: the wizard's export descriptor file becomes the source data
		// set and its converted data set path the destination.
		if(retCode == Window.OK) {
			String exportDescriptorFile = wizard.getExportDescriptorFile();
			String convertedAssetsFolder = wizard.getConvertedDeployDataSet();
			convertCEDeployDataSet(pair, exportDescriptorFile, convertedAssetsFolder);
		}
	}

	/**
	 * Follows the same three steps as convertCEDeployDataSet, but writes its command file through
	 * ConvertPEExportXML for a PE configuration export file and titles the dialog with the given
	 * pair name.
	 */
	private void convertPEConfigExportFile(String pairName, String peConfigFile, String convertedPEConfigFile)
	{
		String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = Application.deploymentTree.getTempFolderPath();
		
		String dialogTitle = Messages.DeployAction_ConvertAssets2_4 + pairName;

		// Create the temporary folder
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File( tmpFolder );
		
		// mkdir fails if the folder already exists or its parent is missing; on failure an error
		// dialog is shown and no command file is written or run.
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
		
		IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
		// The bCleanUpFiles preference is written into the command file as the
		// delete-destination-files-on-error setting.
		boolean deleteDestinationFilesOnError = store.getBoolean("bCleanUpFiles"); //$NON-NLS-1$

		try {
			ConvertPEExportXML.createDeployOpFile(
				deploymentOperationFilename,
				deploymentTreePath,
				pairName,
				peConfigFile,
				convertedPEConfigFile,
				deleteDestinationFilesOnError );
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
			Messages.DeployAction_ConvertAssets2_9,
			dialogTitle,
			Messages.DeployAction_ConvertAssets2_10,
			Messages.DeployAction_ConvertAssets2_11);
	}
	
	/**
	 * The steps run strictly in order, temporary folder, command file, execution, and a failure in
	 * either of the first two shows an error dialog and returns, so the executor runs only after
	 * the command file was created.
	 */
	private void convertCEDeployDataSet(SourceDestPair pair, String sourceDeployDataSet, String convertedDeployDataSet) {
		String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
		String tempFolderPath = Application.deploymentTree.getTempFolderPath();
		
		// The pair's display text is both appended to the dialog title and passed into the command
		// file as the pair name.
		String dialogTitle = Messages.DeployAction_ConvertAssets2_4 + pair.getText();

		// Create the temporary folder
		String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
		File folder = new File( tmpFolder );
		
		// A false result from mkdir, for example when the date-based name already exists, stops
		// the conversion with an error naming the folder.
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
		
		IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
		boolean deleteDestinationFilesOnError = store.getBoolean("bCleanUpFiles"); //$NON-NLS-1$

		try {
			// Besides the paths, the pair's storage policy and storage area use-map flags are
			// written into the command file.
			ConvertDeployDataSet.createDeployOpFile(
				deploymentOperationFilename,
				deploymentTreePath,
				pair.getText(),
				sourceDeployDataSet,
				convertedDeployDataSet,
				deleteDestinationFilesOnError,
				pair.getUseMap(SourceDestPair.USE_MAP.STORAGE_POLICY),
				pair.getUseMap(SourceDestPair.USE_MAP.STORAGE_AREA));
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
			Messages.DeployAction_ConvertAssets2_9,
			dialogTitle,
			Messages.DeployAction_ConvertAssets2_10,
			Messages.DeployAction_ConvertAssets2_11);
	}
}
