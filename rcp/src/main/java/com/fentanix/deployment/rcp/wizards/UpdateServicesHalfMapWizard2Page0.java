/*
 * Offers a choice of source for service half-map data, a CE deploy data set or another
 * environment, as two radio buttons, and remembers that choice for each environment. The wizard
 * reads useCEExport and useEnvironment to pick the next page and the finish path. On finish it
 * calls updateMRU to store the choice for the next run. The two flags are copies of the button
 * states, refreshed by updateButtonState on each radio selection.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUItem;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

public class UpdateServicesHalfMapWizard2Page0  extends WizardPage {
	private Button fromCeExportButton;
	private Button fromAnotherEnvironmentsButton;
	private boolean isSelectedCEExport;
	private boolean isSelectedEnvironment;
	private boolean overwriteMode = false;
	private MRUItem mru = null;
	/**
	 * Values written to and compared against the stored MRU value, one for each radio button.
	 */
	private static final String CEDeployDataSet = "CEDeployDataSet"; //$NON-NLS-1$
	private static final String Environment = "Environmant"; //$NON-NLS-1$
	
	public boolean getUseOverwriteMode() {
		return overwriteMode;
	}
		
	
	public UpdateServicesHalfMapWizard2Page0(String environment) {
		super("wizardPage0");

		setTitle(Messages.SharedLabel_Update_Service_Half_Map);
		setDescription(Messages.UpdateServicesHalfMapWizardPage0_3);

		// The key includes the environment name, so each environment keeps its own choice. For
		// environment Dev it is
		// com.fentanix.deployment.rcp.wizards.UpdateServicesHalfMapWizard2Page0:Dev.
		String mruName = UpdateServicesHalfMapWizard2Page0.class.getCanonicalName() + ":" + environment;
     	mru = new MRUItem("DeploymentManager", mruName); //$NON-NLS-1$
	}

	public boolean useCEExport() {
		return(isSelectedCEExport);
	}

	public boolean useEnvironment() {
		return(isSelectedEnvironment);
	}
		
	public void createControl(Composite parent) {
		// Radio clicks only refresh the cached flags; they do not ask the container to re-evaluate
		// its buttons.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				updateButtonState();
			}
		};
		
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		container.setLayout(gridLayout);

		container.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				getWizard().getContainer().updateButtons();
			}
		});
		
		setControl(container);

		final Group wmLabelGroup = new Group(container, SWT.LEFT | SWT.SHADOW_NONE);
		wmLabelGroup.setLayoutData(new GridData(SWT.DEFAULT, SWT.DEFAULT));
		wmLabelGroup.setText(Messages.UpdateServicesHalfMapWizard2Page0_1);
		GridLayout wmLabelGroupGridLayout = new GridLayout();
		wmLabelGroupGridLayout.numColumns = 1;
		wmLabelGroup.setLayout(wmLabelGroupGridLayout);

		fromCeExportButton = new Button(wmLabelGroup, SWT.RADIO);
		fromCeExportButton.addSelectionListener(selectionListener);
		fromCeExportButton.setText(Messages.UpdateServicesHalfMapWizard2Page0_0);
		fromCeExportButton.setSelection(true);

		fromAnotherEnvironmentsButton = new Button(wmLabelGroup, SWT.RADIO);
		fromAnotherEnvironmentsButton.addSelectionListener(selectionListener);
		fromAnotherEnvironmentsButton.setText(Messages.UpdateServicesHalfMapWizardPage0_6);

		// Syncs the flags with the default state, where the CE export button is selected, so they
		// are correct even when no choice was stored.
		updateButtonState();
		
		// RESTORE THE LAST SELECTED SOURCE, IF ANY...
		String selection = mru.getValue();
		// With a stored value, each button is selected only if the value matches its string. A
		// value that matches neither leaves both unselected, so both flags end up false and
		// getNextPage returns null.
		if(selection != null) {
			fromAnotherEnvironmentsButton.setSelection(Environment.equals(selection));
			fromCeExportButton.setSelection(CEDeployDataSet.equals(selection));
		}

		updateButtonState();
	}

	private void updateButtonState() {
		isSelectedCEExport = fromCeExportButton.getSelection();
		isSelectedEnvironment = fromAnotherEnvironmentsButton.getSelection();
	}
	
	/**
	 * If neither flag is set, the stored value is left unchanged.
	 */
	public void updateMRU() {
		if(isSelectedCEExport) {
			mru.setValue(CEDeployDataSet);
		} else if(isSelectedEnvironment) {
			mru.setValue(Environment);
		}
	}

	/**
	 * Looks up the help context shared by this wizard's pages and opens its text.
	 */
	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_service_halfmap_wizard_pages");  //$NON-NLS-1$

		Help.launchHelp(context.getText());
	}
}
