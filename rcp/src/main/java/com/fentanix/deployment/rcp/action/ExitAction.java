/*
 * Menu action that closes the dialog passed to its constructor; the text after "@" in its label
 * sets Ctrl+W as the keyboard accelerator.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;

public class ExitAction extends Action {
  Dialog dlg;

  public ExitAction(Dialog dlg) {
    this.dlg = dlg;
    setText("E&xit@Ctrl+W");//$NON-NLS-1$
    setToolTipText("Exit the applicatoin");//$NON-NLS-1$
    setImageDescriptor(Plugin.getImageDescriptorNoPath("moreinfo_icon.gif")); //$NON-NLS-1$
  }

  public void run() {
      dlg.close();
  }
}
