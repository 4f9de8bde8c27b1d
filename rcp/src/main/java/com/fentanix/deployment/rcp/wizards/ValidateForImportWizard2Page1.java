/*
 * Source page of the validate-for-import wizard: it offers recently used deploy data set folders
 * for one environment through a SourceDeployDataSetCtrl and reports the chosen folder.
 * createControl builds the MRU list and the control, so getExportDescriptorFile, updateMRU and
 * isPageComplete all need it to have run first. The environment's Assets folder is added as a
 * mandatory entry, and a converted data set newer than the last analyzed entry becomes the
 * default.
 */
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

public class ValidateForImportWizard2Page1 extends WizardPage
{
	private SourceDeployDataSetCtrl sourceExportDescriptor = null;
	private String     sourceEnv = null;
	private MRUList  mruList1;


	/**
	 * Create the wizard
	 * 
	 * @param pageName 
	 */
	public ValidateForImportWizard2Page1(String pageName, String sourceEnv)
	{
		super(pageName);
		setTitle(pageName);
		this.sourceEnv = sourceEnv;
	}

	public String getExportDescriptorFile()
	{
		return sourceExportDescriptor.getPrimaryFileFolder();
	}
	
	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NULL);
		
		FillLayout layout = new FillLayout();
		layout.type = SWT.VERTICAL;
		composite.setLayout(layout);

		composite.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				getWizard().getContainer().updateButtons();
			}
		});

		String envFolder = Application.deploymentTree.getEnvironmentPath(sourceEnv);
		String convertedAssetsFolderPath = envFolder + File.separator + "Assets"; //$NON-NLS-1$
		String convertedDeployDataSet = 
			ConvertAssetsWizard2Page2.getMRUConvertedDeployDataSet(sourceEnv);
		long lConvertedDeployDataSet_TimeStamp =
			ConvertAssetsWizard2Page2.getMRUConvertedDeployDataSet_TimeStamp(sourceEnv);
		
		String key = makeMRUKey(sourceEnv, "AnalyzedDeployDataSet"); //$NON-NLS-1$
		mruList1 = new MRUList("DeploymentManager", key, 5); //$NON-NLS-1$
		long lAnalyzedDeployDataSet_TimeStamp = mruList1.getMRUTimeStamp();
		// Compares when the convert wizard last recorded a data set with when this list was last
		// updated, so the fresher result is preselected.
		if (lConvertedDeployDataSet_TimeStamp > lAnalyzedDeployDataSet_TimeStamp)
		{
			mruList1.setDefaultEntry(convertedDeployDataSet);
		}
		mruList1.setMandatoryEntry(convertedAssetsFolderPath);

		sourceExportDescriptor = new SourceDeployDataSetCtrl(composite, SWT.NONE, mruList1);

		setControl(composite);
	}
	
	/**
	 * Builds a per-environment MRU key, for example "[Prod]AnalyzedDeployDataSet" for environment
	 * "Prod" and species "AnalyzedDeployDataSet".
	 */
	private static String makeMRUKey(String environment, String species)
	{
		String mruKey = "[" + environment + "]" + species; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return mruKey;
	}

	public void updateMRU()
	{
		// Records the folder currently in the control; the wizard calls this only after a
		// successful finish.
		this.mruList1.addEntry(sourceExportDescriptor.getPrimaryFileFolder());
	}

    /**
     * Completion depends entirely on the control.
     */
    public boolean isPageComplete()
    {
		return sourceExportDescriptor.isControlComplete();
    }
	    
	public void handleEvent(Event e)
	{
	}
	public void performHelp()
	{
      IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.validate_for_import_wizard_pages"); //$NON-NLS-1$
      Help.launchHelp(context.getText());
	}
}
