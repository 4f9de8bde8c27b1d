/*
 * A wizard page that only chooses between merge and overwrite, keeping the choice in a flag that
 * getUseOverwriteMode returns. It has no next page and always reports itself complete, since
 * nothing on it can be left unset.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Last page of the update connection point half map wizard when the data comes from the domain:
 * only merge or overwrite mode is chosen, so the page is always complete.
 */
public class UpdateConnectionPointHalfMapWizardPage3 extends WizardPage {
	/**
	 * False means merge, matching the merge radio that starts selected, and only the overwrite
	 * button's listener changes it.
	 */
	private boolean overwriteMode = false;

	public UpdateConnectionPointHalfMapWizardPage3(String environmentName) {
		super("wizardPage3"); //$NON-NLS-1$
		setTitle(Messages.SharedLabel_Update_ConnectionPoint_Half_Map);
		setDescription(Messages.UpdateConnectionPointHalfMapWizardPage3_4);
	}

	public boolean getUseOverwriteMode() {
		return overwriteMode;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		Group modeGroup = new Group(container, SWT.SHADOW_NONE);
		modeGroup.setText(Messages.SharedLabel_Select_Mode);
		modeGroup.setLayout(new GridLayout());
		Button mergeButton = new Button(modeGroup, SWT.RADIO);
		mergeButton.setText(Messages.SharedLabel_Merge);
		mergeButton.setSelection(true);
		final Button overwriteButton = new Button(modeGroup, SWT.RADIO);
		overwriteButton.setText(Messages.SharedLabel_Overwrite);
		// SWT fires selection on both radios of a group when the choice moves, so reading the
		// overwrite button's own state sets the flag correctly in both directions.
		overwriteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				overwriteMode = overwriteButton.getSelection();
			}
		});
	}

	@Override
	public boolean isPageComplete() {
		return true;
	}

	public IWizardPage getNextPage() {
		return null;
	}

	public void performHelp() {
		// Uses the same help context id as the first page of the connection point half map wizard.
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_cp_halfmap_wizard_pages"); //$NON-NLS-1$
		Help.launchHelp(context.getText());
	}
}
