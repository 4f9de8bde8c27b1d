package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

/**
 * First page of the update connection point half map wizard: the user picks where the connection point data comes from.
 */
public class UpdateConnectionPointHalfMapWizardPage1 extends HalfMapSourcePage {
	public UpdateConnectionPointHalfMapWizardPage1() {
		super(Messages.SharedLabel_Update_ConnectionPoint_Half_Map, Messages.UpdateConnectionPointHalfMapWizardPage1_0,
			"com.fentanix.deployment.rcp.update_cp_halfmap_wizard_pages", //$NON-NLS-1$
			Messages.UpdateConnectionPointHalfMapWizardPage1_2, Messages.UpdateConnectionPointHalfMapWizardPage1_3, Messages.UpdateConnectionPointHalfMapWizardPage1_5);
	}

	public void setWizardPages(UpdateConnectionPointsHalfMapWizard2Page2 page2, UpdateConnectionPointHalfMapWizardPage3 page3) {
		super.setWizardPages(page2, page3);
	}
}
