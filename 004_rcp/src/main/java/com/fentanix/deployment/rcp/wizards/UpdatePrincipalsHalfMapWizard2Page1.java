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
 * First page of the update principal half map wizard: the user picks where the principal data
 * comes from. selectedPage reports 2 for a deploy data set (page 2) and 3 for the domain (page 3),
 * and Next goes to that page.
 */
public class UpdatePrincipalsHalfMapWizard2Page1 extends WizardPage {
	private UpdatePrincipalsHalfMapWizard2Page2 page2 = null;
	private UpdatePrincipalsHalfMapWizard2Page3 page3 = null;
	/**
	 * The deploy data set is the default source.
	 */
	private int selectedPage = 2;

	public UpdatePrincipalsHalfMapWizard2Page1() {
		super("wizardPage1"); //$NON-NLS-1$
		setTitle(Messages.SharedLabel_Update_Principal_Half_Map);
		setDescription(Messages.UpdatePrincipalsHalfMapWizard2Page1_0);
	}

	public void setWizardPages(UpdatePrincipalsHalfMapWizard2Page2 page2, UpdatePrincipalsHalfMapWizard2Page3 page3) {
		this.page2 = page2;
		this.page3 = page3;
	}

	public int selectedPage() {
		return selectedPage;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		setControl(container);

		Group sourceGroup = new Group(container, SWT.SHADOW_NONE);
		sourceGroup.setText(Messages.UpdatePrincipalsHalfMapWizardPage1_2);
		sourceGroup.setLayout(new GridLayout());
		addSourceButton(sourceGroup, Messages.UpdatePrincipalsHalfMapWizardPage1_3, 2);
		addSourceButton(sourceGroup, Messages.UpdatePrincipalsHalfMapWizardPage1_4, 3);
	}

	private void addSourceButton(Group group, String text, final int page) {
		Button button = new Button(group, SWT.RADIO);
		button.setText(text);
		button.setSelection(page == selectedPage);
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Both radios fire on a change; only the one turned on sets the source.
				if (((Button) e.widget).getSelection()) {
					selectedPage = page;
					getWizard().getContainer().updateButtons();
				}
			}
		});
	}

	public IWizardPage getNextPage() {
		return (selectedPage == 2) ? page2 : page3;
	}

	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_principal_halfmap_wizard_pages"); //$NON-NLS-1$
		Help.launchHelp(context.getText());
	}
}
