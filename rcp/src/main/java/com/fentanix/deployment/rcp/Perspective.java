package com.fentanix.deployment.rcp;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

public class Perspective implements IPerspectiveFactory
{

  /**
   *  Creates the initial layout for a page.
   */
  public void createInitialLayout(IPageLayout layout)
  {
    String editorArea = layout.getEditorArea();
    layout.setEditorAreaVisible(true);

    // Add the tree view on the left.
    layout.addView("com.fentanix.deployment.rcp.treeview", IPageLayout.LEFT, 0.3f, editorArea);
    // The tree view takes 30% of the width left of the editor and cannot be closed. Its ID must
    // match the registered view ID.
    layout.getViewLayout("com.fentanix.deployment.rcp.treeview").setCloseable(false);

    // Add the console view at the bottom.
    layout.addView(IConsoleConstants.ID_CONSOLE_VIEW, IPageLayout.BOTTOM, 0.75f, IPageLayout.ID_EDITOR_AREA);
    // The ratio 0.75 leaves 75% of the height to the editor, so the console gets the bottom 25%.
    layout.getViewLayout(IConsoleConstants.ID_CONSOLE_VIEW).setCloseable(true);
  }
  
}
