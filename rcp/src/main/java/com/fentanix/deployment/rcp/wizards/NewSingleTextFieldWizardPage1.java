/*
 * A wizard page holding one bordered, single-line text field. The page name serves as the title
 * and also chooses which help context performHelp opens.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class NewSingleTextFieldWizardPage1 extends WizardPage
{
    /**
     * Stays null until createControl runs.
     */
    private Text textField;
    private String whatPageName;
    
    public NewSingleTextFieldWizardPage1(String pageName)
    {
        super(pageName);
        this.setTitle(pageName);
        this.whatPageName = pageName;
    }

    public void createControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NULL);
        GridLayout layout = new GridLayout(2, false);
        composite.setLayout(layout);

        textField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        
        GridData data = new GridData();
        data.horizontalAlignment = GridData.FILL;
        data.minimumWidth = 100;
        data.grabExcessHorizontalSpace = true;
        textField.setLayoutData(data);

        setControl(composite);
    }
    
    /**
     * Returns "" before createControl has built the field, so callers such as
     * NewExportManifestWizard.performFinish get empty input rather than a null dereference.
     */
    public String getTextField()
    {
        if (textField != null)
            return textField.getText();
        else
            return "";
    }

    @Override
    public void performHelp()
    {
        IContext context;

        // Only the page created with the export-manifest page title gets the export-manifest help
        // context. Any other page name falls back to the environment wizard context.
        if (this.whatPageName.equals(Messages.NewExportManifestWizard_2))
            context = HelpSystem.getContext("com.fentanix.deployment.rcp.new_export_manifest_wizard_pages");
        else
            context = HelpSystem.getContext("com.fentanix.deployment.rcp.environment_wizard");

        Help.launchHelp(context.getText());
    }
}
