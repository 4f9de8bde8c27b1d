/*
 * Page where the user picks a source environment and a merge-or-overwrite mode for updating a
 * service half map into the environment given to the constructor. The constructor derives two MRU
 * items keyed by this class and that target environment. createControl fills the combo from the
 * deployment tree's environments minus the target, restores the last source and mode from the MRU
 * items, and keeps sourceEnvironment and overwriteMode in step with the widgets through selection
 * listeners. The wizard reads the results through getEnvironment and getUseOverwriteMode, and
 * updateMRU writes the current choices back for the next run.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUItem;
import com.fentanix.deployment.rcp.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class UpdateServicesHalfMapWizard2Page2 extends WizardPage
{
	/**
	 * Values stored in and compared against the mode MRU item; a stored value matching neither
	 * leaves both radio buttons cleared.
	 */
	private static String Overwrite = "Overwrite"; //$NON-NLS-1$
	private static String Merge = "Merge"; //$NON-NLS-1$
	private Button btnOverwriteMode;
	private Button btnMergeMode;
	private Combo combo;
	/**
	 * Target environment from the constructor, left out of the source list.
	 */
	private String environment = ""; //$NON-NLS-1$
	/**
	 * Current source choice; it is empty until createControl fills the combo, and stays empty when
	 * no other environment exists.
	 */
	private String sourceEnvironment = ""; //$NON-NLS-1$
	/**
	 * True only when the merge button is not selected; updateButtonState recomputes it.
	 */
	private boolean overwriteMode = false;
	private MRUItem mruSourceEnv = null;
	private MRUItem mruMode = null;

	public boolean getUseOverwriteMode() {
		return overwriteMode;
	}

	/**
	 * @return the sourceEnvironment
	 */
	public String getEnvironment() {
		// Returns the chosen source environment, not the target environment passed to the
		// constructor.
		return sourceEnvironment;
	}

	/**
	 * Create the wizard.
	 * @param environment 
	 */
	public UpdateServicesHalfMapWizard2Page2(String environment)
	{
		super("wizardPage2"); //$NON-NLS-1$
		setTitle(Messages.SharedLabel_Update_Service_Half_Map); 
		setDescription(Messages.UpdateServicesHalfMapWizardPage2_3); 
		this.environment = environment;
		// For environment "Prod" the keys end in ":Prod:Source" and ":Prod:Mode", so each target
		// environment remembers its own last choices.
		String mruName = UpdateServicesHalfMapWizard2Page2.class.getCanonicalName() + ":" + environment; //$NON-NLS-1$
		String mruNameSourceEnv = mruName + ":Source"; //$NON-NLS-1$
		String mruNameMode = mruName + ":Mode";  //$NON-NLS-1$
		mruSourceEnv = new MRUItem("DeploymentManager", mruNameSourceEnv); //$NON-NLS-1$
		mruMode = new MRUItem("DeploymentManager", mruNameMode); //$NON-NLS-1$
	}

	/**
	 * Collects the display text of each environment in the deployment tree, in list order; a null
	 * tree, environment list or array yields an empty list rather than an error.
	 */
	private ArrayList<String> getEnvironmentNames() {
		ArrayList<String> listNames = new ArrayList<String>();
		if (Application.deploymentTree != null) {
			EnvironmentList environmentList = Application.deploymentTree.getEnvironmentList();
			if (environmentList != null) {
				ArrayList<Environment> envArray = environmentList.getEnvironments();
				if (envArray != null) {
					Iterator<Environment> envIterator = envArray.iterator();
					while (envIterator.hasNext()) {
						Environment env = envIterator.next();
						String strEnvironment = env.getText();
						listNames.add(strEnvironment);
					}
					return listNames;
				}
			}
		}
		return listNames;
	}

	private void fillEnvironmentList(Combo envCombo, String filterEnvironment)
	{
		ArrayList<String> environmentNames = this.getEnvironmentNames();
		Iterator<String> envNameIterator = environmentNames.iterator();
		while (envNameIterator.hasNext()) {
			String envName = envNameIterator.next();
			// A null filter keeps every name; otherwise only the exact, case-sensitive match is
			// dropped.
			if ((filterEnvironment == null) || (!(envName.equals(filterEnvironment)))) {
				envCombo.add(envName);
			}
		}
		
		// make selection from mru if it exists
		boolean selectedAnItem = false;
		String mruEntry = mruSourceEnv.getValue();
		if (mruEntry != null) {
			// The remembered source is used only if it is still in the filtered list, so a removed
			// environment, or one equal to the target, falls back to the first item.
			int indexMRU = envCombo.indexOf(mruEntry);
			if (indexMRU >= 0) {
				envCombo.select(indexMRU);
				this.sourceEnvironment = mruEntry;
				selectedAnItem = true;
			}
		}
		
		if (!selectedAnItem) {
			// select the first item by default; the selection index stays negative
			// when the list is empty
			envCombo.select(0);
			int index = envCombo.getSelectionIndex();
			if (index >= 0) {
				this.sourceEnvironment = envCombo.getItem(0);
			}
			else {
				this.sourceEnvironment = ""; //$NON-NLS-1$
			}
		}
	}

	private void updateButtonState()
	{
		// Derived from the merge button alone, so when neither radio button is selected the page
		// reports overwrite mode.
		overwriteMode = btnMergeMode.getSelection() == false;
	}

	/**
	 * Create contents of the wizard.
	 * @param parent
	 */
	public void createControl(Composite parent) {
		SelectionListener modeListener = new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				updateButtonState();
			}
		};
		
		Composite composite = new Composite(parent, SWT.NULL);

		composite.setLayout(new FormLayout());
		composite.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				getWizard().getContainer().updateButtons();
			}
		});
		setControl(composite);

		Label sourceEnvironmentLabel = new Label(composite, SWT.NONE);
		FormData fd_sourceEnvironmentLabel = new FormData();
		fd_sourceEnvironmentLabel.bottom = new FormAttachment(0, 22);
		fd_sourceEnvironmentLabel.top = new FormAttachment(0, 10);
		fd_sourceEnvironmentLabel.right = new FormAttachment(0, 105);
		fd_sourceEnvironmentLabel.left = new FormAttachment(0, 5);
		sourceEnvironmentLabel.setLayoutData(fd_sourceEnvironmentLabel);
		sourceEnvironmentLabel.setText(Messages.UpdateServicesHalfMapWizardPage2_6); 

		// Read-only, so after filling, the only way sourceEnvironment changes is through this
		// selection listener.
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				int index = combo.getSelectionIndex();
				if (index >= 0) {
					sourceEnvironment = combo.getItem(index);
				}
				else {
					sourceEnvironment = ""; //$NON-NLS-1$
				}
			}
		});
		FormData fd_combo = new FormData();
		fd_combo.left = new FormAttachment(0, 120);
		fd_combo.top = new FormAttachment(0, 6);
		fd_combo.right = new FormAttachment(100, -5);
		fd_combo.bottom = new FormAttachment(0, 26);
		combo.setLayoutData(fd_combo);

		Group componentsGroup = new Group(composite, SWT.NONE);
		FormData fd_componentsGroup = new FormData();
		fd_componentsGroup.left = new FormAttachment(0, 5);
		fd_componentsGroup.top = new FormAttachment(0, 50);
		componentsGroup.setLayoutData(fd_componentsGroup);
		componentsGroup.setLayout(new GridLayout());
		componentsGroup.setText(Messages.UpdateServicesHalfMapWizardPage2_8); 

		btnMergeMode = new Button(componentsGroup, SWT.RADIO | SWT.LEFT);
		btnMergeMode.addSelectionListener(modeListener);
		// Merge is the default until a remembered mode is applied below.
		btnMergeMode.setSelection(true);
		btnMergeMode.setText(Messages.SharedLabel_Merge); 

		btnOverwriteMode = new Button(componentsGroup, SWT.RADIO | SWT.LEFT);
		btnOverwriteMode.addSelectionListener(modeListener);
		btnOverwriteMode.setText(Messages.SharedLabel_Overwrite); 

		// fill the source list
		this.fillEnvironmentList(combo, this.environment);
		
		// set the default
		String mode = mruMode.getValue();
		// With no remembered mode the merge default stays; with "Overwrite" the two buttons swap.
		if (mode != null) {
			btnMergeMode.setSelection(Merge.equals(mode));
			btnOverwriteMode.setSelection(Overwrite.equals(mode));
		}

		// sync the overwrite mode with the radio buttons
		updateButtonState();
	}
	
	public boolean isPageComplete()
	{
		// Complete only once a source is selected, which cannot happen when the deployment tree
		// holds no environment besides the target.
		if (combo.getSelectionIndex() >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes the current source and mode back to the MRU items; nothing in this page calls it, so
	 * its caller decides when choices are remembered.
	 */
	public void updateMRU()
	{
		mruSourceEnv.setValue(this.sourceEnvironment);
		mruMode.setValue((overwriteMode)? Overwrite : Merge);
	}
	
	public void performHelp()
	{
      // Looks up the help context shared by this wizard's pages and opens help with its text.
      IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_service_halfmap_wizard_pages"); //$NON-NLS-1$
      Help.launchHelp(context.getText());
	}
	
}
