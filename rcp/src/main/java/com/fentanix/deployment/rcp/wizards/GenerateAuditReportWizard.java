/*
 * Runs a one-page wizard that collects an audit file, a report path and two options from
 * GenerateAuditReportWizardPage1, then on finish writes an operation file into a new temp folder
 * and runs it through ExecutorProgressService. addPages must run before any getter, canFinish or
 * performFinish, because all of them read singlePage. performFinish asks before replacing an
 * existing report, records the MRU entries, runs the task and reports the result in a dialog. The
 * page's view-report choice is cached in a field so viewReport() can still return it after
 * finishing.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.GenerateAuditReport;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.ExecutorProgressService;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class GenerateAuditReportWizard
        extends Wizard
        implements INewWizard
{
    /**
     * Created in addPages and null before that, so each getter below depends on addPages having
     * run first.
     */
    GenerateAuditReportWizardPage1 singlePage = null;
    /**
     * Copied from the page at the start of performFinish, before any early return; false until
     * then.
     */
    boolean viewReport = false;
    String title = Messages.GenerateAuditReportWizard_0;
    DeploymentTree deploymentTree;
    String env;

    public GenerateAuditReportWizard(String env)
    {
        setWindowTitle(title);
        // The reference is captured once here, so a later reassignment of
        // Application.deploymentTree does not reach this wizard.
        this.deploymentTree = Application.deploymentTree;
        this.env = env;
    }

    public String getExportDescriptorFile()
    {
    	return singlePage.getExportDescriptorFile();
    }

    public String getAuditReportFile()
    {
    	return singlePage.getAuditReportFile();
    }
    
    public boolean getIncludeDetails()
    {
    	return singlePage.getIncludeDetails();
    }

    public boolean getViewReport()
    {
    	return singlePage.getViewReport();
    }

    @Override
    public void addPages()
    {
        singlePage = new GenerateAuditReportWizardPage1(Messages.GenerateAuditReportWizardPage1_1, env);

        singlePage.setDescription(Messages.GenerateAuditReportWizardPage1_2);
        addPage(singlePage);
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection)
    {
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
        setWindowTitle(this.title);
    }

    /**
     * Finish is enabled only when the page is complete, which needs real audit files in its combo
     * and a complete report descriptor.
     */
    public boolean canFinish()
    {
        return singlePage.isPageComplete();
    }

    public boolean viewReport()
    {
    	return viewReport;
    }
    @Override
    public boolean performFinish()
    {
    	String exportDescriptorFile = singlePage.getExportDescriptorFile();
    	String auditReportFile = singlePage.getAuditReportFile();
    	boolean includeDetails = singlePage.getIncludeDetails();
    	// Stored before the overwrite prompt, so even a cancelled finish leaves the latest choice
    	// in the field.
    	viewReport = singlePage.getViewReport();
    	
    	// An existing report file raises a Yes/No prompt; No returns false, which keeps the wizard
    	// open with nothing written and no MRU change.
    	if(Util.fileExists(auditReportFile))
    	{
			String message = NLS.bind(Messages.GenerateAuditReportWizard_6, auditReportFile);
			MessageBox msgBox = new MessageBox(getShell(), SWT.YES | SWT.NO | SWT.ICON_WARNING);
			msgBox.setMessage(message);
			msgBox.setText(Messages.GenerateAuditReportWizard_7);

			int retVal = msgBox.open();
			boolean overwriteFile = (retVal == SWT.YES);
			if (!overwriteFile) {
				return false;
			}
    	}
    	
    	// MRU lists are saved once overwriting is confirmed and before the task runs, so a failed
    	// run still remembers the chosen paths.
    	singlePage.updateMRU();

    	boolean success = false;
	    
	    String deploymentTreePath = deploymentTree.getDeploymentTreePath();
	    String tempFolderPath = deploymentTree.getTempFolderPath();
	    String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
	    File folder = new File(tmpFolder);
		// File.mkdir creates only the last folder level and fails if it already exists; on failure
		// an error dialog shows and success stays false, keeping the wizard open.
		if (!folder.mkdir()) {
			String message = NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder);
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.GenerateAuditReportWizard_3, message);	
		}
		else
		{
			String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";
			
			// This local title hides the field and labels only the result dialogs below.
			String title = NLS.bind("Generate Audit Report - {0}", auditReportFile);
			
			try
			{
				// Create our GenerateAuditReport operation file
				GenerateAuditReport.createDeployOpFile(deploymentOperationFilename, deploymentTreePath, exportDescriptorFile, auditReportFile, includeDetails);	

				// When executeTask returns true, the outcome is then read from its static
				// failCount and successCount.
				if (ExecutorProgressService.executeTask(deploymentOperationFilename, "Generating Audit Report.")) //$NON-NLS-1$
				{
					int iFail = ExecutorProgressService.failCount;
					int iSuccess = ExecutorProgressService.successCount;
					// Failures give a warning but still set success, so the wizard closes; only a
					// false from executeTask or an AbortOperationException keeps it open.
					if (iFail > 0) 
					{
						Plugin.openDialog(Plugin.DlgType.WARN, title, "Unable to generate audit report.");
						success = true;
					}
					else {
						Plugin.openDialog(Plugin.DlgType.INFORMATION, title, NLS.bind("Successfully generated audit report.  Processed {0} items.", Integer.toString(iSuccess)));
						success = true;
					}
				}
				else {
					Plugin.openDialog(Plugin.DlgType.ERROR, title, "Unable to generate audit report." );
				}
			}
			catch (AbortOperationException e)
			{
				// Raised while building the operation file; its message is appended after a blank
				// line to the shared label.
				String message = Messages.SharedLabel_Unable_to_create_command_file + "\n\n" + e.getMessage();
				Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
			}
		}

	    return success;
    }

}
