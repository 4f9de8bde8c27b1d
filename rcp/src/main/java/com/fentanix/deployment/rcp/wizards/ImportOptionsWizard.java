/*
 * Wraps ImportOptionsWizardPageGeneral in a one-page wizard whose title depends on the given
 * Context, and exposes the page's ImportOptionSet through getImportOptions after a successful
 * finish. The page is validated both when leaving it and on finish; finish then saves the page's
 * MRU values before reading the options. An audit-only option set that still has scripts brings up
 * an OK/Cancel warning, and Cancel keeps the wizard open.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class ImportOptionsWizard
        extends Wizard
        implements INewWizard
{
    /**
     * Null until performFinish gets past validation.
     */
    ImportOptionSet importOptions = null;
    ImportOptionsWizardPageGeneral pageGeneral = null;
    ImportOptionsWizardPageGeneral.Context context = null;
    String title = Messages.ImportOptionsWizard_0;
    DeploymentTree deploymentTree;
    String environmentName;

    public ImportOptionsWizard(String environmentName, ImportOptionsWizardPageGeneral.Context context)
    {
        this.environmentName = environmentName;
        this.context = context;
        this.deploymentTree = Application.deploymentTree;
        
        // Context.Import selects the import title; any other context gets the alternate message.
        title = (context == ImportOptionsWizardPageGeneral.Context.Import) ? Messages.ImportOptionsWizard_0 : Messages.ImportOptionsWizard_4;

        setWindowTitle(title);
    }

    public String getEnvironment()
    {
        return environmentName;
    }

    public ImportOptionSet getImportOptions()
    {
        return importOptions;
    }

    @Override
    public void addPages()
    {
        pageGeneral = new ImportOptionsWizardPageGeneral(Messages.ImportOptionsWizard_1, environmentName, context);
        addPage(pageGeneral);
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

    public boolean canFinish()
    {
        return pageGeneral.isPageComplete();
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page)
    {
        // A page that fails validation is returned as its own next page, so navigation stays put.
        if (page.equals(pageGeneral))
        {
            if (!pageGeneral.validate())
            {
                return pageGeneral;
            }
        }

        return super.getNextPage(page);
    }


    @Override
    public boolean performFinish()
    {
        // Validate the user input values
        if (!pageGeneral.validate())
            return false;

        // Save the user input data to persisted storage
        pageGeneral.saveMRUValues();

        // Read after saveMRUValues, so the options match what was just saved.
        importOptions = pageGeneral.getImportOptions();

		// importOptions is already set here, so it stays readable even when the user cancels and
		// false is returned.
		if (ImportOptionSet.AuditOption.AuditOnly == importOptions.getAuditOption() && importOptions.hasScripts())
		{
			MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
			msgBox.setMessage(Messages.ImportOptionsWizard_5);
			msgBox.setText(Messages.ImportOptionsWizard_6);
			
			int retVal = msgBox.open();
			if (retVal == SWT.OK)
				return true;
			
			return false;			
		}
		
		return true;
    }
}
