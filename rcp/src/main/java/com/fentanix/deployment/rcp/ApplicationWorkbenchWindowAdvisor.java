package com.fentanix.deployment.rcp;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Window advisor: menus and cool bar come from ApplicationActionBarAdvisor, and the caption names
 * the deployment tree chosen before the workbench started.
 */
public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor {

	public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		super(configurer);
	}

	public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
		return new ApplicationActionBarAdvisor(configurer);
	}

	public void preWindowOpen() {
		IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
		configurer.setShowCoolBar(true);
		configurer.setShowStatusLine(true);
		// Same caption as SelectDeploymentTreeDialog.switchTree sets after a tree switch.
		configurer.setTitle(Messages.ApplicationWorkbenchWindowAdvisor_0 + " - " + //$NON-NLS-1$
				Application.deploymentTree.getDeploymentTreePath());
	}
}
