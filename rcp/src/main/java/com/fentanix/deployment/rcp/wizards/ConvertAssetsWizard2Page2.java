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
 * Second wizard page. It selects the destination folder; its validation depends on the data set
 * name chosen on page 1.
 */
public class ConvertAssetsWizard2Page2 extends WizardPage {
	private DestinationFolderForDeployDataSetCtrl destinationFolder = null;
	private ConvertAssetsWizard2Page1 firstPage = null;

	private MRUList mruDestinationFolder;
	private MRUList mruDeployDataSet;
	private String destEnv = null;

	public ConvertAssetsWizard2Page2(String pageName,
		ConvertAssetsWizard2Page1 firstPage, String destEnv) {
		super(pageName);
		setTitle(pageName);
		this.firstPage = firstPage;
		this.destEnv = destEnv;
		return;
	} // end of ConvertAssetsWizard2Page2 constructor.

	/**
	 * Valid only after createControl; before that the control is null.
	 */
	public String getConvertedAssetsFolder() {
		return destinationFolder.getDestinationFolder();
	}

	public void createControl(Composite parent) {
		// Invoked to create the pages control.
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

		// Obtain the MRU lists needed for the control used on this page.
		mruDeployDataSet = new MRUList("DeploymentManager",
			makeMRUKey(this.destEnv, "ConvertedDeployDataSet"), 1);

		// For destination folder, provide the default path of
		// "<environment folder>\Assets".
		String envFolder = Application.deploymentTree
			.getEnvironmentPath(destEnv);
		String convertedAssetsFolderPath = envFolder + File.separator
			+ "Assets";
		// The environment's "Assets" folder is always offered as a mandatory entry, whatever the
		// stored history holds.
		mruDestinationFolder = new MRUList("DeploymentManager",
			makeMRUKey(this.destEnv, "ConvertedDeployDataSetsFolder"),
			5);
		mruDestinationFolder.setMandatoryEntry(convertedAssetsFolderPath);

		// Construct an instance of the text selection widget.
		destinationFolder = new DestinationFolderForDeployDataSetCtrl(composite,
			SWT.NONE, mruDestinationFolder);

		// Indicate the widget that defines this page.
		setControl(composite);
		return;
	}

	/**
	 * Page 1 is re-read on every call, so changing the source data set revalidates this page.
	 * Unlike page 1, this method sets no error message itself.
	 */
	@Override
	public boolean isPageComplete() {
		// Obtain path & name for selected deploy data set.
		String sourceDeployDataSet = firstPage.getDeployDataSet();

		// Extract the data set name from the path chosen on the first page.
		File fileSourceDeployDataSet = new File(sourceDeployDataSet);
		// Only the last path segment is passed on; for example, "C:/Env/Assets/DS1" yields "DS1".
		String deployDatasetName = fileSourceDeployDataSet.getName();

		// Pass the deploy data set name to the control so that it may be used
		// in validation.
		destinationFolder.setDeployDataSet(deployDatasetName);

		// Default is unknown.
		boolean complete = false;

		// Query with control.
		complete = destinationFolder.isControlComplete();

		return complete;
	}

	public void handleEvent(Event e) {}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * For example, "Dev" and "ConvertedDeployDataSet" give "[Dev]ConvertedDeployDataSet". This
	 * format has no class prefix, unlike page 1's keys, and must stay identical for createControl
	 * and the static readers below.
	 */
	private static String makeMRUKey(String environment, String species) {

		// Restricting path to a per-environment basis.
		String mruKey = "[" + environment + "]" + species;
		return mruKey;
	}

	/**
	 * Static so the last converted data set of an environment can be read without opening the
	 * wizard.
	 */
	public static long getMRUConvertedDeployDataSet_TimeStamp(String environment) {
		String mruKeyDeployDataSet = makeMRUKey(environment,
			"ConvertedDeployDataSet");
		long timestamp = MRUList.getMRUTimeStamp("DeploymentManager",
			mruKeyDeployDataSet);
		return timestamp;
	}

	public static String getMRUConvertedDeployDataSet(String environment) {
		String mruKeyDeployDataSet = makeMRUKey(environment,
			"ConvertedDeployDataSet");
		String valueDeployDataSet = MRUList.getMRUValue("DeploymentManager",
			mruKeyDeployDataSet);
		return valueDeployDataSet;
	}

	/**
	 * Records both the chosen folder and the resulting data set under this environment's keys;
	 * called from the wizard's finish.
	 */
	public void updateMRU() {

		// Save (instant in time) user selections into the MRU arrays.
		mruDestinationFolder.addEntry(destinationFolder
			.getDestinationFolder());
		mruDeployDataSet.addEntry(destinationFolder
			.getDestinationDeployDataSet());
	}

	public void performHelp() {
		IContext context = HelpSystem
			.getContext("com.fentanix.deployment.rcp.convert_assets_wizard_pages");
		Help.launchHelp(context.getText());
	}
} // end of ConvertAssetsWizard2Page2 class.
