package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

/**
 * Page for the deploy data set source of the connection point half map, with merge or overwrite mode. It is a last page.
 */
public class UpdateConnectionPointsHalfMapWizard2Page2 extends HalfMapDataSetPage {
	public UpdateConnectionPointsHalfMapWizard2Page2(String environment) {
		super(environment, Messages.SharedLabel_Update_ConnectionPoint_Half_Map, Messages.UpdateConnectionPointHalfMapWizardPage2_3,
			"UpdateConnectionPointDataDeployDataSet", Messages.UpdateConnectionPointHalfMapWizardPage2_10, //$NON-NLS-1$
			"com.fentanix.deployment.rcp.update_cp_halfmap_wizard_pages"); //$NON-NLS-1$
	}
}
