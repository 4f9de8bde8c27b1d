package com.fentanix.deployment.rcp.mvc;

import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels of the asset tree in AddAssetsDlg: the node's name and icon, through the Node workbench
 * adapter. Images are cached and disposed with the provider.
 */
public class GCDNodesLabelProvider extends WorkbenchLabelProvider {
}
