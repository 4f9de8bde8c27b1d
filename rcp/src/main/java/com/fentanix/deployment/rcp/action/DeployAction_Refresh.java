/*
 * Saves every open editor, closes the editors in every page of every workbench window, then
 * reloads the deployment tree from disk. If the save step returns false, nothing is closed or
 * reloaded. If the reload fails, the user is sent to switch trees instead.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;

import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_Refresh extends DeployAction_Base {

    private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_Refresh.class,
            SubSystem.FDM);

    public DeployAction_Refresh(IWorkbenchWindow window, Location location) {
        super(window, Messages.DeployAction_Refresh_0, null,
                "com.fentanix.deployment.rcp.Refresh", null, true, location);
    }

    @Override
    public boolean isVisibleOnNode(ITreeNodeAdapter odo) {
        // Returns false for every node.
        return false;
    }

    @Override
    public void run() {
        boolean bSuccess = false;

        IWorkbench w = Plugin.getDefault().getWorkbench();

        // Save all open editors.
        bSuccess = w.saveAllEditors(true);

        if (bSuccess) {
            // Close all open editors.
            IWorkbenchWindow allWindows[] = w.getWorkbenchWindows();
            for (int i = 0; i < allWindows.length; i++) {
                IWorkbenchPage allPages[] = allWindows[i].getPages();
                for (int j = 0; j < allPages.length; j++) {
                    // Passing false closes without a second save prompt, since the editors were
                    // saved just above.
                    allPages[j].closeAllEditors(false);
                }
            }

            // Reload the tree.
            try {
                SelectDeploymentTreeDialog.loadTree(Plugin.getShell());
            }
            catch (AbortOperationException e) {
                logger.error("Error re-loading deployment tree");
                e.printStackTrace();
                // force tree switch
                SelectDeploymentTreeDialog.switchTree();
            }
        }
    }

}
