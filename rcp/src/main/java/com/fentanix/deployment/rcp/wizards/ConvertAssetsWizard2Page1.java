package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;

import java.io.File;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * First wizard page. It selects the source deploy data set folder from an MRU list kept per source
 * environment.
 */
public class ConvertAssetsWizard2Page1 extends WizardPage {

	private SourceDeployDataSetCtrl sourceDeployDataSet = null;
	private String sourceEnv = null;
	public static final String MRU_ExportDescriptor = "ExportDescriptor";
	private MRUList mruList;

	public ConvertAssetsWizard2Page1(String pageName, String sourceEnv) {
		super(pageName);
		setTitle(pageName);
		this.sourceEnv = sourceEnv;
		return;
	} // end of ConvertAssetsWizard2Page1 constructor.

	/**
	 * Valid only after createControl; before that the control is null.
	 */
	public String getDeployDataSet() {
		return sourceDeployDataSet.getPrimaryFileFolder();
	}

	public void createControl(Composite parent) {
		// Create an instance of the composite parent class.
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FillLayout());

		// Refresh the wizard buttons whenever a "modify" event is sent to
		// the composite.
		composite.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// Update the wizard buttons to reflect the current page
				// completion status.
				getWizard().getContainer().updateButtons();
			}
		});

		// Obtain the full folder path for the specified environment in the
		// deployment tree.
		String envFolder = Application.deploymentTree
			.getEnvironmentPath(sourceEnv);

		// Construct full path & name for the assets folder of the environment.
		String assetsFolder = envFolder + File.separator
			+ "Assets";

		// Look up the data set last chosen in the export options dialog for
		// this environment.
		String deployDataSetFromExport = ExportOptionsDlg.getMRUDataSet(sourceEnv);

		// Update MRU key name with a further descriptive suffix that identifies this as the specific MRU list to be used on this page.
		String assetsMRUBase = mruMakeKey(this.sourceEnv, MRU_ExportDescriptor);

		// Construct the MRU list.
		mruList = new MRUList("DeploymentManager", assetsMRUBase, 5);

		// A default entry is offered only when the export options dialog has recorded a data set
		// for this environment.
		if (deployDataSetFromExport != null) {
			mruList.setDefaultEntry(deployDataSetFromExport);
		}

		// Impose a mandatory entry into the MRU list.
		mruList.setMandatoryEntry(assetsFolder);

		// Create an instance of the text selection widget.
		sourceDeployDataSet = new SourceDeployDataSetCtrl(composite, SWT.NONE,
			mruList);

		// Indicate the widget that defines this page.
		setControl(composite);
		return;
	} // end of createControl method.

	/**
	 * Public so other classes can build the same key. For example, environment "Dev" and key
	 * "ExportDescriptor" give
	 * "[com.fentanix.deployment.rcp.wizards.ConvertAssetsWizard2Page1][Dev][ExportDescriptor]". A
	 * null environment becomes "[null]".
	 */
	public static String mruMakeKey(String environment, String keyName) {

		// Restricting path to a per-environment basis.
		String mruName = "[" + ConvertAssetsWizard2Page1.class.getCanonicalName() + "]"
			+ "[" + environment + "]" + "[" + keyName + "]";
		return mruName;
	}

	/**
	 * Called from the wizard's finish only after validation and folder creation have succeeded.
	 */
	public void updateMRU() {

		// Add latest entry to the MRU lists.
		mruList.addEntry(sourceDeployDataSet.getPrimaryFileFolder());

		return;
	} // end of updateMRU

	/**
	 * Sets or clears the page error message on every call, and canFinish calls it on each button
	 * update.
	 */
	@Override
	public boolean isPageComplete() {

		//Defaults are unknown.
		boolean complete = false;
		String error = null;

		// Query with control.
		complete = sourceDeployDataSet.isControlComplete();

		if (complete == false) {

			error = sourceDeployDataSet.getError();
			setErrorMessage(error);
		}
		else {

			setErrorMessage(null);
		}

		return complete;

	} // end of isPageComplete method.

	public void handleEvent(Event e) {}

	/**
	 * The same help context is used by both pages of this wizard.
	 */
	public void performHelp() {
		IContext context = HelpSystem
			.getContext("com.fentanix.deployment.rcp.convert_assets_wizard_pages");
		Help.launchHelp(context.getText());
	}
} // end of ConvertAssetsWizard2Page1 class.
