/*
 * Lets the user pick a deploy data set folder through a SourceDeployDataSetCtrl and choose between
 * merge and overwrite mode. The folder list is an MRU list kept separately for each environment.
 * The page counts as complete when the data set control reports itself complete. The wizard reads
 * getDeployDataSet and getUseOverwriteMode to build the deployment operation, and calls updateMRU
 * on finish to record the chosen folder. createControl must run before any of these, since it
 * builds the control and the list.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;

public class UpdateServicesHalfMapWizard2Page1  extends WizardPage {
	
	private SourceDeployDataSetCtrl sourceExportDescriptor;

	/**
	 * Environment name from the constructor; it keys the MRU list and locates the assets folder.
	 */
	private String sourceEnv = ""; //$NON-NLS-1$

	private MRUList mruList1;
	
	private Button btnMergeMode;
	private Button btnOverwriteMode;
	private boolean overwriteMode = false;
	
	/**
	 * Always returns true; no setting on the page affects it.
	 */
	public boolean getUseExternalContent() {
		return true;
	}


	/**
	 * Requires createControl to have run first, since the control is built there.
	 */
	public String getDeployDataSet() {	
		return sourceExportDescriptor.getPrimaryFileFolder();
	}
	
	
	public boolean getUseOverwriteMode() {
		return overwriteMode;		
	}

	public UpdateServicesHalfMapWizard2Page1(String sourceEnv) {
		super("wizardPage1");
		setTitle(Messages.SharedLabel_Update_Service_Half_Map);
		setDescription(Messages.UpdateServicesHalfMapWizard2Page1_1);

		this.sourceEnv = sourceEnv;
	}

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new FormLayout());

		container.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				getWizard().getContainer().updateButtons();
			}
		});

		// GET THE NAME OF THE LAST DEPLOY DATASET ASSOCIATED
		// WITH THE SPECIFIED ENVIRONMENT...
		String tmp = ExportOptionsDlg.getMRUDataSet(sourceEnv);
		
		// GET THE NAME OF THE ASSETS FOLDER ASSOCIATED WITH
		// THE CURRENTLY SELECTED ENVIRONMENT...
		String assetsFolder = Application.deploymentTree.getEnvironmentAssetsPath(sourceEnv);

		// INITIALIZE THE DEFAULT SETTINGS FOR THE SOURCE DEPLOY DATASET...
		mruList1 = new MRUList("DeploymentManager", makeMRUKey(sourceEnv, "UpdateServiceDataDeployDataSet"), 5);
		// Seeds the list with two entries: the data set last used for this environment as the
		// default, and the environment's assets folder as a mandatory entry. The list is stored
		// under a key built by makeMRUKey.
		mruList1.setDefaultEntry(tmp);
		mruList1.setMandatoryEntry(assetsFolder);

		sourceExportDescriptor = new SourceDeployDataSetCtrl(container, SWT.NONE, mruList1);
		FormData fd_sourceExportDescriptor = new FormData();
		// The data set control spans the full width and the top 75 pixels. The options composite
		// sits below it and reaches down to 250 pixels.
		fd_sourceExportDescriptor.bottom = new FormAttachment(0, 75);
		fd_sourceExportDescriptor.right = new FormAttachment(100);
		fd_sourceExportDescriptor.top = new FormAttachment(0);
		fd_sourceExportDescriptor.left = new FormAttachment(0);
		sourceExportDescriptor.setLayoutData(fd_sourceExportDescriptor);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new FormLayout());
		FormData fd_composite = new FormData();
		fd_composite.bottom = new FormAttachment(0, 250);
		fd_composite.right = new FormAttachment(100, 0);
		fd_composite.top = new FormAttachment(sourceExportDescriptor, 0, SWT.DEFAULT);
		fd_composite.left = new FormAttachment(0, 0);
		composite.setLayoutData(fd_composite);

		Group grpStep1 = new Group(composite, SWT.SHADOW_NONE);
		FormData fd_grpStep1 = new FormData();
		fd_grpStep1.top = new FormAttachment(0, 5);
		fd_grpStep1.left = new FormAttachment(0, 5);
		grpStep1.setLayoutData(fd_grpStep1);
		grpStep1.setText(Messages.UpdateServicesHalfMapWizardPage1_10);
		GridLayout gl_grpStep1 = new GridLayout();
		gl_grpStep1.numColumns = 1;
		grpStep1.setLayout(gl_grpStep1);

		btnMergeMode = new Button(grpStep1, SWT.LEFT | SWT.RADIO);
		btnMergeMode.setText(Messages.SharedLabel_Merge);
		btnMergeMode.setSelection(true);
		// Both listeners read btnOverwriteMode, so whichever radio fires, overwriteMode mirrors
		// the overwrite button. The field is read when the event arrives, after both buttons
		// exist.
		btnMergeMode.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
		          	if (event.type == SWT.Selection) {
		          		overwriteMode = btnOverwriteMode.getSelection();
		          	}
			}
		});

		btnOverwriteMode = new Button(grpStep1, SWT.LEFT | SWT.RADIO);
		btnOverwriteMode.setText(Messages.SharedLabel_Overwrite);
		btnOverwriteMode.setSelection(false);
		btnOverwriteMode.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
		          	if (event.type == SWT.Selection) {
		          		overwriteMode = btnOverwriteMode.getSelection();
		          	}
			}
		});

		setControl(container);
	}
		
	/**
	 * For environment Dev and name UpdateServiceDataDeployDataSet this gives
	 * [Dev]UpdateServiceDataDeployDataSet, so each environment keeps its own list.
	 */
	static private String makeMRUKey(String envName, String mruName) {
		String result = "[" + envName + "]" + mruName;

		return(result);
	}

	/**
	 * Asks the data set control directly rather than a stored flag, so the wizard's canFinish and
	 * button updates see its current state. It must not be called before createControl.
	 */
	@Override
	public boolean isPageComplete() {
		return (sourceExportDescriptor.isControlComplete());
	}

	/**
	 * Records the chosen folder in this environment's list; the wizard calls it from performFinish
	 * before running the update.
	 */
	public void updateMRU() {
		mruList1.addEntry(sourceExportDescriptor.getPrimaryFileFolder());
	}

	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_service_halfmap_wizard_pages");  //$NON-NLS-1$

		Help.launchHelp(context.getText());
	}
}
