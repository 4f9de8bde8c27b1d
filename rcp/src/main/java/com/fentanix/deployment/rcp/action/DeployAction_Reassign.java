/*
 * Runs the reassign-object-store wizard and carries out the operations chosen in it. Each
 * operation writes a deployment operation XML file into a date-based temp folder and runs it
 * through ExecutorProgressService with a progress dialog. run() chooses or reuses the temp folder,
 * stores the operation and properties file paths in fields, passes this action to ReassignOSWizard
 * and opens it modally, then clears tmpFolder. doReassignObjectStores reads
 * deploymentOperationFilename and dialogTitle from those fields, so it relies on run() having set
 * them first. doCreateEnvironment builds its own temp folder and file in local variables that
 * shadow the fields.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.CreateEnvironment;
import com.fentanix.deployment.common.operations.ReassignObjectStore;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.wizards.ReassignOSWizard;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_Reassign extends DeployAction_Base {

    private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_Reassign.class,
            SubSystem.FDM);

    /**
     * Public, and run() creates a folder only when this is null, so a value set before run() is
     * reused. run() sets it back to null when it ends.
     */
    public String tmpFolder = null;
    String propertiesFile = "";
    /**
     * Empty until run() sets it; doReassignObjectStores deletes and rewrites the file at this
     * path.
     */
    public String deploymentOperationFilename = "";
    String dialogTitle = "";

    public DeployAction_Reassign(IWorkbenchWindow window, Location location) {
        super(window, Messages.DeployAction_ReassignOS_0, null,
                "com.fentanix.deployment.rcp.ReassignOS", "reassignobjectstore_icon", true, location);
    }

    @Override
    public boolean isVisibleOnNode(ITreeNodeAdapter odo) {
        return true;
    }

    @Override
    public void run() {

        // A new date-based folder is made only when no folder is already set.
        if (tmpFolder == null) // if inside the wizard some other action resets
            // this to null
        {
            String tempFolderPath = Application.deploymentTree.getTempFolderPath();
            tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
        }
        dialogTitle = NLS.bind(Messages.DeployAction_ReassignOS_1, ""); //$NON-NLS-1$

        File folder = new File(tmpFolder);
        // When the folder cannot be created, the error dialog is shown but run() carries on and
        // still builds paths inside it.
        if (!folder.exists() && !folder.mkdir()) {
            Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle,
                    NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder)); //$NON-NLS-1$
        }
        deploymentOperationFilename = new StringBuilder(tmpFolder).append(File.separator)
                .append("DeploymentOperation.xml").toString();
        propertiesFile = new StringBuilder(tmpFolder).append(File.separator)
                .append("DeploymentOperation.properties").toString();

        try {
            ReassignOSWizard wizard = new ReassignOSWizard(this);
            // Anonymous subclass that fixes the wizard shell at 800 by 740 pixels.
            WizardDialog dialog = new WizardDialog(Plugin.getShell(), wizard) {
                @Override
                protected void configureShell(Shell newShell) {
                    super.configureShell(newShell);
                    newShell.setSize(800, 740);
                }
            };

            dialog.setBlockOnOpen(true);
            dialog.create();
            dialog.open();
            // open() blocks until the wizard closes because of setBlockOnOpen(true); forceActive
            // then brings the main shell back to the front.
            Plugin.getShell().forceActive();
            dialog.getReturnCode();
        }
        catch (Exception e) {
            e.printStackTrace();

        }

        tmpFolder = null;
    }

    /**
     * Returns false when the command file cannot be written; otherwise returns whatever the
     * executed operation reports. The password is not written to the command file; it goes only to
     * the executor.
     */
    public boolean doCreateEnvironment(String envName, String type, String appServer, String server,
            String port, String path, String url, String userName, String password,
            boolean storePassword) {
        boolean ret = true;

        String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
        String dialogTitle = NLS.bind(Messages.DeployAction_ReassignOS_1, ""); //$NON-NLS-1$
        String tempFolderPath = Application.deploymentTree.getTempFolderPath();
        String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);

        File folder = new File(tmpFolder);
        if (!folder.exists() && !folder.mkdir()) {
            Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle,
                    NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder)); //$NON-NLS-1$
        }
        String deploymentOperationFilename = new StringBuilder(tmpFolder).append(File.separator)
                .append("DeploymentOperation.xml").toString();

        // Removes a stale operation file so createDeployOpFile writes into a fresh file.
        File dopF = new File(deploymentOperationFilename);
        if (dopF.exists()) {
            dopF.delete();
        }

        try {

            CreateEnvironment.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, // dir
                    envName, "false",
                    storePassword ? "true" : "false", "yes",
                    type, appServer, server, port, path, url, userName);
        }
        catch (AbortOperationException e) {
            String message = Messages.SharedLabel_Unable_to_create_command_file;
            message += "\n\n" + e.getMessage(); //$NON-NLS-1$
            Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
            return false;
        }

        // go ahead and create the new environment
        String mssgOperation = Messages.DeployAction_ReassignOS_CreateEnv;
        String mssgSuccess = Messages.DeployAction_ReassignOS_CreateEnv_Succ;
        ret = ExecutorProgressService.executeTaskCustomDialog(deploymentOperationFilename,
                mssgOperation, dialogTitle, mssgSuccess, Messages.DeployAction_ReassignOS_CreateEnv_Fail,
                password);

        return ret;
    }

    /**
     * An action of 2 only validates the reassignment; any other value performs it, and only the
     * progress messages differ. Returns false when the command file cannot be written or the
     * operation fails.
     */
    public boolean doReassignObjectStores(int action, String srcEnvName, String destEnvName,
            ArrayList<String> objectStores, boolean removeFromSource, boolean reassignIRsAndEESs,
            String srcPassword, String destPassword) {
        String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
        boolean ret = true;

        File dopF = new File(deploymentOperationFilename);
        if (dopF.exists()) {
            dopF.delete();
        }

        try {
            ReassignObjectStore.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
                    action, removeFromSource, reassignIRsAndEESs, srcEnvName, destEnvName, objectStores);
        }
        catch (AbortOperationException e) {
            String message = Messages.SharedLabel_Unable_to_create_command_file
                    + "\n\n" + e.getMessage(); //$NON-NLS-1$
            Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, message);
            return false;
        }

        String mssgOperation = null, mssgSuccess = null, mssgFailure = null;

        // action 2 only validates the reassignment
        if (action == 2) {
            mssgOperation = Messages.DeployAction_ReassignOS_Validate;
            mssgSuccess = Messages.DeployAction_ReassignOS_5;
            mssgFailure = Messages.DeployAction_ReassignOS_4;
        }
        else {
            mssgOperation = Messages.ReassignObjectStores_1;
            mssgSuccess = NLS.bind(Messages.DeployAction_ReassignOS_3, srcEnvName, destEnvName);
            mssgFailure = Messages.DeployAction_ReassignOS_6;
        }

        // The password-free overload is used only when both passwords are null; if just one is
        // null, it is passed on as null.
        if (srcPassword == null && destPassword == null)
            ret = ExecutorProgressService.executeTaskCustomDialog(deploymentOperationFilename,
                    mssgOperation, dialogTitle, mssgSuccess, mssgFailure);
        else
            ret = ExecutorProgressService.executeTaskCustomDialog(deploymentOperationFilename,
                    mssgOperation, dialogTitle, mssgSuccess, mssgFailure, srcPassword, destPassword);

        // On failure the executor's opMessage is both logged and shown, in addition to the
        // executor's own failure message.
        if (ret == false) {
            String message = NLS.bind(Messages.DeployAction_ReassignOS_7,
                    ExecutorProgressService.opMessage);
            logger.error(message);

            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_ReassignOS_1, message);
        }
        try { // rewrite the operation file with action -1 so it is available again
            if (dopF.exists()) {
                dopF.delete();
            }
            // Apart from the action, the arguments match the first write, so the rewritten file
            // keeps the chosen environments and object stores. Errors here are swallowed, so ret
            // reflects only the executed operation.
            ReassignObjectStore.createDeployOpFile(deploymentOperationFilename, deploymentTreePath,
                    -1, removeFromSource, reassignIRsAndEESs, srcEnvName, destEnvName, objectStores);
        }
        catch (Exception e) {
            // ignored
        }

        return ret;
    }

    /**
     * Gives the properties file path that run() builds inside the temp folder; it is the empty
     * string until run() is first called.
     */
    public String getPropertiesFile() {
        return propertiesFile;
    }

}
