package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

/**
 * First page of the update principal half map wizard: the user picks where the principal data comes from.
 */
public class UpdatePrincipalsHalfMapWizard2Page1 extends HalfMapSourcePage {
	public UpdatePrincipalsHalfMapWizard2Page1() {
		super(Messages.SharedLabel_Update_Principal_Half_Map, Messages.UpdatePrincipalsHalfMapWizard2Page1_0,
			"com.fentanix.deployment.rcp.update_principal_halfmap_wizard_pages", //$NON-NLS-1$
			Messages.UpdatePrincipalsHalfMapWizardPage1_2, Messages.UpdatePrincipalsHalfMapWizardPage1_3, Messages.UpdatePrincipalsHalfMapWizardPage1_4);
	}

	public void setWizardPages(UpdatePrincipalsHalfMapWizard2Page2 page2, UpdatePrincipalsHalfMapWizard2Page3 page3) {
		super.setWizardPages(page2, page3);
	}
}
