package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;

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
 * First page of the update half map wizards: the user picks where the half-map data comes from.
 * selectedPage reports 2 for a deploy data set (page 2) and 3 for the domain (page 3), and Next
 * goes to that page.
 */
public class HalfMapSourcePage extends WizardPage {
	private IWizardPage page2 = null;
	private IWizardPage page3 = null;
	private final String[] texts;
	private final String helpContextId;
	/**
	 * The deploy data set is the default source.
	 */
	private int selectedPage = 2;

	/**
	 * @param texts the group label, then the labels of the data set and the domain choices
	 */
	public HalfMapSourcePage(String title, String description, String helpContextId, String... texts) {
		super("wizardPage1"); //$NON-NLS-1$
		setTitle(title);
		setDescription(description);
		this.helpContextId = helpContextId;
		this.texts = texts;
	}

	public void setWizardPages(IWizardPage page2, IWizardPage page3) {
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
		sourceGroup.setText(texts[0]);
		sourceGroup.setLayout(new GridLayout());
		addSourceButton(sourceGroup, texts[1], 2);
		addSourceButton(sourceGroup, texts[2], 3);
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
		IContext context = HelpSystem.getContext(helpContextId);
		Help.launchHelp(context.getText());
	}
}
