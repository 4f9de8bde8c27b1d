/*
 * Menu action tied to an add-assets dialog; running it asks that dialog to add its selected
 * assets, with Ctrl+A as the accelerator.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;

public class SelectAssetsAction extends Action {
  AddAssetsDlg dlg;

  public SelectAssetsAction(Dialog dlg) {
    // The cast requires an AddAssetsDlg, so passing any other Dialog makes this constructor throw
    // ClassCastException.
    this.dlg = (AddAssetsDlg)dlg;
    setText("Add Assets@Ctrl+A");//$NON-NLS-1$
    setToolTipText("Add selected assets to the export manifest editor.");//$NON-NLS-1$
    setImageDescriptor(Plugin.getImageDescriptorNoPath("addselectedassets_icon.gif")); //$NON-NLS-1$
  }

  public void run() {
    dlg.addAssets();
 }
}
