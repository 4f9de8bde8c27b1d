/*
 * Collects the object store half map update options on the last page of a wizard. Checkboxes for
 * storage policies and storage areas, and a merge/overwrite radio pair, write straight into fields
 * through selection listeners. Protected getters expose those fields to callers. The page always
 * reports itself complete, so finishing never waits on input here. A static helper lists the
 * environment names in the application's shared deployment tree, and the help action opens the
 * page's registered help context.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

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
import org.eclipse.swt.widgets.Group;

public class UpdateObjectStoreHalfMapWizard2Page3 extends WizardPage

{
	private boolean useEnvironmentObjectStoreHalfMap = false;

	private String environmentName;
	/**
	 * False means merge and true means overwrite. The value starts false to match the merge radio
	 * button, which starts selected.
	 */
	private boolean overwriteMode = false;

	/**
	 * A null array is treated as no realms by getSelectedRealms.
	 */
	private String[] selectedRealms = null;
	private boolean includeStorageAreas = false;
	private boolean includeStoragePolicies = false;

	/**
	 * Copies the realm array into a new Vector in array order, so changing the result does not
	 * touch this page's array. A null array gives an empty Vector, never null.
	 */
	protected Vector<String> getSelectedRealms() {
		Vector<String> realms = new Vector();
		if (selectedRealms != null) {
			int numItems = selectedRealms.length;
			for (int i = 0; i < numItems; i++) {
				realms.add(selectedRealms[i]);
			}
			return realms;
		}

		return realms;
	}

	protected boolean getUseEnvironmentsObjectStoreHalfMap() {
		return useEnvironmentObjectStoreHalfMap;
	}

	protected boolean getUseOverwriteMode() {
		return overwriteMode;
	}

	protected String getEnvironmentName() {
		return environmentName;
	}

	protected boolean getIncludeStorageAreas() {
		return includeStorageAreas;
	}

	protected boolean getIncludeStoragePolicies() {
		return includeStoragePolicies;
	}

	/**
	 * The page name passed to WizardPage is fixed. The environment name is only stored, for
	 * getEnvironmentName.
	 */
	public UpdateObjectStoreHalfMapWizard2Page3(String environmentName) {
		super("wizardPage3");
		setTitle(com.fentanix.deployment.rcp.Messages.UpdateObjectStoreHalfMapDlg_4);
		setDescription(com.fentanix.deployment.rcp.Messages.UpdateObjectStoresHalfMapWizardPage3_0);
		this.environmentName = environmentName;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		setControl(container);

		GridData gdata = new GridData();
		gdata.horizontalAlignment = SWT.FILL;
		gdata.minimumWidth = 164;
		gdata.grabExcessHorizontalSpace = true;

		Composite composite = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_composite.widthHint = 264;
		composite.setLayoutData(gd_composite);
		GridLayout gridLayout_1 = new GridLayout();
		composite.setLayout(gridLayout_1);

		Group storageGroup = new Group(composite, SWT.NONE);
		storageGroup.setText(com.fentanix.deployment.rcp.Messages.UpdateObjectStoreHalfMapDlg_1);
		GridLayout storageLayout = new GridLayout();
		storageGroup.setLayout(storageLayout);

		final Button includeStoragePoliciesButton = new Button(storageGroup, SWT.CHECK);
		includeStoragePoliciesButton.setText(com.fentanix.deployment.rcp.Messages.UpdateObjectStoreHalfMapDlg_3);
		// Each checkbox starts from its field, so a rebuilt control shows the choices already
		// made.
		includeStoragePoliciesButton.setSelection(this.includeStoragePolicies);
		includeStoragePoliciesButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The listener reads the button's own state, so the field follows every toggle
				// rather than flipping blindly.
				includeStoragePolicies = includeStoragePoliciesButton.getSelection();
			}
		});
		final Button includeStorageAreasButton = new Button(storageGroup, SWT.CHECK);
		includeStorageAreasButton.setText(com.fentanix.deployment.rcp.Messages.UpdateObjectStoreHalfMapDlg_2);
		includeStorageAreasButton.setSelection(this.includeStorageAreas);
		includeStorageAreasButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				includeStorageAreas = includeStorageAreasButton.getSelection();
			}
		});
		Group selectModeGroup = new Group(composite, SWT.NONE);
		GridData gd_selectModeGroup = new GridData(SWT.FILL, SWT.TOP, true, false);
		gd_selectModeGroup.widthHint = 264;
		selectModeGroup.setLayoutData(gd_selectModeGroup);
		selectModeGroup.setText(com.fentanix.deployment.rcp.Messages.SharedLabel_Select_Mode);

		GridLayout gridLayout_3 = new GridLayout();
		gridLayout_3.marginBottom = 5;
		gridLayout_3.marginTop = 5;
		gridLayout_3.marginHeight = 0;
		selectModeGroup.setLayout(gridLayout_3);

		Button mergeButton = new Button(selectModeGroup, SWT.RADIO);
		mergeButton.setText(com.fentanix.deployment.rcp.Messages.SharedLabel_Merge);
		// Merge starts selected so the radio pair agrees with overwriteMode's initial false before
		// the user clicks anything.
		mergeButton.setSelection(true);
		mergeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				overwriteMode = false;
			}
		});
		Button overwriteButton = new Button(selectModeGroup, SWT.RADIO);
		overwriteButton.setText(com.fentanix.deployment.rcp.Messages.SharedLabel_Overwrite);
		overwriteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				overwriteMode = true;
			}
		});
	}

	/**
	 * Walks the shared deployment tree's environment list in its iteration order and returns each
	 * environment's text. It reads no page state but needs Application.deploymentTree to be set.
	 * An empty list gives an empty Vector.
	 */
	public static Vector<String> getEnvironmentNames() {
		Vector<String> envNames = new Vector();
		EnvironmentList list = Application.deploymentTree.getEnvironmentList();
		ArrayList<com.fentanix.deployment.common.Environment> envList = list.getEnvironments();
		Iterator<com.fentanix.deployment.common.Environment> it = envList.iterator();
		while (it.hasNext()) {
			com.fentanix.deployment.common.Environment env = it.next();
			String name = env.getText();
			envNames.add(name);
		}
		return envNames;
	}

	/**
	 * Returning null makes this the final page, so the wizard offers no Next from here.
	 */
	public IWizardPage getNextPage() {
		return null;
	}

	/**
	 * Always true, so a caller checking this page can enable Finish without any input on it.
	 */
	public boolean isPageComplete() {
		return true;
	}

	/**
	 * Looks up the help context by its plug-in id and hands that context's text to the
	 * application's help launcher.
	 */
	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_os_halfmap_wizard_pages");
		Help.launchHelp(context.getText());
	}
}
