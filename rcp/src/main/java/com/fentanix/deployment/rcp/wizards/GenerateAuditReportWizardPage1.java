/*
 * Builds the single page of the audit report wizard: a deploy data set folder picker backed by an
 * MRU list, a read-only combo listing that folder's .xau audit files newest first, and a
 * report-output descriptor. A Modify event on the page composite refreshes the combo unless its
 * data is "AuditReportDescriptor_Changed", and then re-evaluates the wizard buttons. The combo's
 * "hasFiles" flag together with the descriptor's completeness decides isPageComplete.
 * createControl must run before any getter, since every control is created there, and updateMRU
 * saves both MRU lists when the wizard finishes.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class GenerateAuditReportWizardPage1
			extends
			WizardPage
{
	/**
	 * Created in createControl; its primary folder is both the directory scanned for audit files
	 * and the entry saved to mruList1.
	 */
	private SourceDeployDataSetCtrl sourceExportDescriptor = null;
	AuditReportDescriptor auditReportDescriptor = null;
	private Combo combo = null;
	private String sourceEnv = null;
    private MRUList mruList1;
    
 	public boolean getIncludeDetails()
	{
		return auditReportDescriptor.getIncludeDetailsInReport();
	}

	public boolean getViewReport()
	{
		return auditReportDescriptor.getViewReports();
	}

	public void updateAuditFileList()
    {
    	// Rebuilds the combo from nothing; hasFiles starts false so a placeholder entry never
    	// counts as a usable audit file.
    	combo.clearSelection();
    	combo.removeAll();
		combo.setData("hasFiles", false);

    	// Get the list of audit files in the folder
		String deployDataSet = sourceExportDescriptor.getPrimaryFileFolder();
		File file = new File(deployDataSet);
		if (file.exists() && file.isDirectory()) {
			// Retrieve list of all relevant files in the current directory.
			File[] files = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
		           return name.endsWith(".xau");
		        }
			});				
			
	        // Get number of files
	        int numFiles = files.length;
	        
	        // An empty folder shows a placeholder and returns early with hasFiles still false, so
	        // the page stays incomplete.
	        if (numFiles == 0) {
	        	combo.add("<No Audit Files Found>");
	        	combo.select(0);
	        	return;
	        }
	        else {
				// Sort the file list based on modified timestamp, newest first
				Arrays.sort(files, new Comparator<File>() {
					public int compare(File f1, File f2) {
						// Negating the ascending comparison puts the newest first; with times 200
						// and 100 the result is 1 * -1 = -1, so the 200 file sorts ahead.
						return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()) * -1 ;
					}
				});

				// Populate the combo with the sorted entries
				for (int i = 0; i < numFiles; i++) {
					String name = files[i].getName();
					combo.add(name);
				}
				// The newest file is preselected, giving getExportDescriptorFile a valid selection
				// index.
				combo.select(0);
				combo.setData("hasFiles", true);
			}
		}
		else {
        	// A missing path or a plain file gets the same placeholder, leaving hasFiles false.
        	combo.add("<No Audit Files Found>");
        	combo.select(0);
		}
    }
	public GenerateAuditReportWizardPage1(String pageName, String sourceEnv)
	{
		super(pageName);
		setTitle(pageName);
		this.sourceEnv = sourceEnv;
	}

	public String getExportDescriptorFile()
	{
		String dir = sourceExportDescriptor.getPrimaryFileFolder();
		// Reads the selected combo entry, which is the placeholder text when no audit files were
		// found.
		String file = combo.getItem(combo.getSelectionIndex());
		// Combines the scanned folder with the selected name through Util.useSamePathAsFirstFolder
		// to give the path of the chosen audit file.
		String auditReportfile = Util.useSamePathAsFirstFolder(dir, file);

		return auditReportfile;	
	}

	public String getAuditReportFile()
	{
		return auditReportDescriptor.getAuditReportFile();
	}
	public void createControl(Composite parent)
	{
		Composite composite = new Composite (parent, SWT.NONE);
		// Modify events carrying any other data, including null, mean the folder may have changed,
		// so the combo is refreshed before buttons update.
		composite.addListener(SWT.Modify, new Listener () {
			public void handleEvent (Event event) {
				if (!"AuditReportDescriptor_Changed".equals(event.data))
				{
					updateAuditFileList();
				}
				getWizard().getContainer().updateButtons();
			}
		});
		
		// The environment's Assets folder is the fallback data set and always the MRU list's
		// mandatory entry.
		String envFolder = Application.deploymentTree.getEnvironmentPath(sourceEnv);
		String assetsFolderPath = envFolder + File.separator + "Assets";
		String importedDeployDataset = ImportOptionsWizardPageGeneral.getMRUImportedDeployDataSet(sourceEnv);
		long lImportedDeployDataset_TimeStamp = ImportOptionsWizardPageGeneral.getMRUImportedDeployDataSet_TimeStamp(sourceEnv);

		String key = makeMRUKey(sourceEnv, "AuditReport_SelectDeployDataSet");
		// Keyed per environment by makeMRUKey, so each environment keeps its own folder history.
		mruList1 = new MRUList("DeploymentManager", key, 5);

		long lAuditReportDeployDataset_TimeStamp = mruList1.getMRUTimeStamp();
		String mandatoryAuditReportEntry = "";
		
		// If a data set was imported more recently than this list last changed, e.g. import time
		// 2000 against list time 1500, the imported set becomes the default entry and the basis
		// for the report path.
		if (lImportedDeployDataset_TimeStamp > lAuditReportDeployDataset_TimeStamp)
		{
			// Load the MRU list from the Imported DeployDataSet
			// and mandatory entry = Imported deploy data set
			mruList1.setDefaultEntry(importedDeployDataset);
			mandatoryAuditReportEntry = importedDeployDataset;
		}

		mruList1.setMandatoryEntry(assetsFolderPath);

		composite.setLayout(new FormLayout());
		
    	sourceExportDescriptor = new SourceDeployDataSetCtrl(composite, SWT.NONE, mruList1);
		FormData fd_sourceExportDescriptor = new FormData();
		fd_sourceExportDescriptor.right = new FormAttachment(100, -30);
		fd_sourceExportDescriptor.left = new FormAttachment(0, 10);
		fd_sourceExportDescriptor.bottom = new FormAttachment(0, 57);
		fd_sourceExportDescriptor.top = new FormAttachment(0);
		sourceExportDescriptor.setLayoutData(fd_sourceExportDescriptor);

		// If source deploy data set is not provided, use the primary deploy data set folder instead
		// The loading is delayed here so that the sourceExportDescriptor is already populated with preexisting MRU data from an imported dataSet, if any.
		if (mandatoryAuditReportEntry.isEmpty())
		{
			// Read only after the control is built, so it reflects the MRU data just loaded.
			mandatoryAuditReportEntry = sourceExportDescriptor.getPrimaryFileFolder();
		}

		// A folder that fails the data set check is replaced by the Assets folder.
		if (!sourceExportDescriptor.isValidDeployDataSet(mandatoryAuditReportEntry))
		{
			// Fall back to the environment's assets folder
			mandatoryAuditReportEntry = assetsFolderPath;
		}

		// Adds a separator only when missing, so "/data/set" and "/data/set/" both end as
		// "/data/set/AuditReport.html".
		if (!mandatoryAuditReportEntry.endsWith(File.separator))
			mandatoryAuditReportEntry += File.separator;
		mandatoryAuditReportEntry += "AuditReport.html";

		String auditReportMRUKey = makeMRUKey(sourceEnv, "AuditReport_SelectAuditReportFile");
		auditReportDescriptor = new AuditReportDescriptor(composite, SWT.NONE, auditReportMRUKey, mandatoryAuditReportEntry);

		FormData fd_validationReportDescriptor = new FormData();
		fd_validationReportDescriptor.bottom = new FormAttachment(100);
		fd_validationReportDescriptor.right = new FormAttachment(100, -10);
		fd_validationReportDescriptor.left = new FormAttachment(0);
		auditReportDescriptor.setLayoutData(fd_validationReportDescriptor);

		setControl(composite);
		
		// FormLayout reads each FormData object when it lays out, so setting
		// fd_validationReportDescriptor.top and fd_combo.top after setLayoutData still takes
		// effect.
		combo = new Combo(composite, SWT.READ_ONLY);
		combo.setItems(new String[] {});
		fd_validationReportDescriptor.top = new FormAttachment(combo, 6);
		FormData fd_combo = new FormData();
		fd_combo.left = new FormAttachment(0, 10);
		fd_combo.right = new FormAttachment(100, -133);
		combo.setLayoutData(fd_combo);
		// Filled at once so hasFiles exists before isPageComplete is first asked.
		updateAuditFileList();
		
		Label lblNewLabel = new Label(composite, SWT.NONE);
		fd_combo.top = new FormAttachment(lblNewLabel, 12);
		FormData fd_lblNewLabel = new FormData();
		fd_lblNewLabel.top = new FormAttachment(sourceExportDescriptor, 6);
		fd_lblNewLabel.left = new FormAttachment(sourceExportDescriptor, 0, SWT.LEFT);
		lblNewLabel.setLayoutData(fd_lblNewLabel);
		lblNewLabel.setText("Select Audit File:");

	}
	
	private static String makeMRUKey(String environment, String species)
	{
		// For environment "Prod" and species "AuditReport_SelectDeployDataSet" the key is
		// "[Prod]AuditReport_SelectDeployDataSet".
		String mruKey = "[" + environment + "]" + species;
		return mruKey;
	}

	public void updateMRU()
	{
		// Update MRU
		mruList1.addEntry(sourceExportDescriptor.getPrimaryFileFolder());
		
		auditReportDescriptor.updateMRU();
	}

	@Override
	public boolean isPageComplete()
	{	
		// hasFiles is true only when updateAuditFileList found at least one .xau file.
		boolean auditFileLooksGood = (boolean)combo.getData("hasFiles");
		boolean auditReportFileLooksGood = auditReportDescriptor.isControlComplete();
		if (auditFileLooksGood && auditReportFileLooksGood)
			return true;
		
		return false;
	}

	public void handleEvent(Event e)
	{

	}

    public void performHelp()
    {
    	// The text of the help context is handed to Help.launchHelp.
    	IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.generate_audit_report_wizard_pages");
    	Help.launchHelp(context.getText());
    }

}
