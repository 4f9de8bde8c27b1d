package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

/**
 * Page for the deploy data set source of a half map. It picks the data set folder from a
 * per-environment MRU list. With a mode label it also chooses merge or overwrite mode and is a last
 * page; without one, Next leads to the wizard's following page.
 */
public class HalfMapDataSetPage extends WizardPage {
	private SourceDeployDataSetCtrl sourceDeployDataSet;
	private MRUList mruList;
	private final String environment;
	private final String mruName;
	private final String modeText;
	private final String helpContextId;
	private boolean overwriteMode = false;

	/**
	 * @param modeText the label of the merge/overwrite group, or null for a page without one
	 */
	public HalfMapDataSetPage(String environment, String title, String description, String mruName, String modeText,
			String helpContextId) {
		super("wizardPage2"); //$NON-NLS-1$
		setTitle(title);
		setDescription(description);
		this.environment = environment;
		this.mruName = mruName;
		this.modeText = modeText;
		this.helpContextId = helpContextId;
	}

	/**
	 * Returns the data set folder; the wizard appends deployDataSet1.xml to it when validating.
	 */
	public String getExportDescriptorFile() {
		return sourceDeployDataSet.getPrimaryFileFolder();
	}

	public boolean getUseOverwriteMode() {
		return overwriteMode;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		// The data set control signals its changes to this container.
		container.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				getWizard().getContainer().updateButtons();
			}
		});

		// Same defaults as the service half map wizard: the last data set exported for this
		// environment, and the environment's assets folder as the mandatory entry.
		mruList = new MRUList("DeploymentManager", "[" + environment + "]" + mruName, 5); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		mruList.setDefaultEntry(ExportOptionsDlg.getMRUDataSet(environment));
		mruList.setMandatoryEntry(Application.deploymentTree.getEnvironmentAssetsPath(environment));
		sourceDeployDataSet = new SourceDeployDataSetCtrl(container, SWT.NONE, mruList);
		sourceDeployDataSet.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		if (modeText != null) {
			Group modeGroup = new Group(container, SWT.SHADOW_NONE);
			modeGroup.setText(modeText);
			modeGroup.setLayout(new GridLayout());
			Button mergeButton = new Button(modeGroup, SWT.RADIO);
			mergeButton.setText(Messages.SharedLabel_Merge);
			mergeButton.setSelection(true);
			final Button overwriteButton = new Button(modeGroup, SWT.RADIO);
			overwriteButton.setText(Messages.SharedLabel_Overwrite);
			overwriteButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					overwriteMode = overwriteButton.getSelection();
				}
			});
		}

		setControl(container);
	}

	@Override
	public boolean isPageComplete() {
		return sourceDeployDataSet.isControlComplete();
	}

	public void updateMRU() {
		mruList.addEntry(sourceDeployDataSet.getPrimaryFileFolder());
	}

	public IWizardPage getNextPage() {
		return (modeText != null) ? null : super.getNextPage();
	}

	public void performHelp() {
		IContext context = HelpSystem.getContext(helpContextId);
		Help.launchHelp(context.getText());
	}
}
