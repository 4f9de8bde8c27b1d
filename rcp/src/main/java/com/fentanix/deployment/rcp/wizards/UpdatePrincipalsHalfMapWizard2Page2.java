package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

/**
 * Page for the deploy data set source of the principal half map, with merge or overwrite mode. It is a last page.
 */
public class UpdatePrincipalsHalfMapWizard2Page2 extends HalfMapDataSetPage {
	public UpdatePrincipalsHalfMapWizard2Page2(String environment) {
		super(environment, Messages.SharedLabel_Update_Principal_Half_Map, Messages.UpdatePrincipalsHalfMapWizardPage2_3,
			"UpdatePrincipalDataDeployDataSet", Messages.UpdatePrincipalsHalfMapWizardPage2_10, //$NON-NLS-1$
			"com.fentanix.deployment.rcp.update_principal_halfmap_wizard_pages"); //$NON-NLS-1$
	}
}
