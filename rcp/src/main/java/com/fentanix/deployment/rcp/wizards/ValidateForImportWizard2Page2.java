/*
 * Page that lets the user pick how existing items are treated on import: update if newer, always
 * update, or never. Each radio button's listener copies its own selection into a matching flag and
 * refreshes the wizard buttons, and the wizard reads the flags through the getters. SWT also sends
 * a selection event to the radio button being cleared, so only the chosen flag stays true. The
 * page counts as complete while any flag is true.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class ValidateForImportWizard2Page2 extends WizardPage
{
	protected Button btnUpdateIfNewer;
	protected Button btnUpdateAlways;
	protected Button btnUpdateNotAllowed;
	
	/**
	 * Update-if-newer is the starting choice; createControl applies these flags to the buttons.
	 */
	protected boolean usingUpdateIfNewer = true;
	protected boolean usingUpdateAlways = false;
	protected boolean usingUpdateNotAllowed = false;
	
	public boolean getUseUpdateNotAllowed() {
		return usingUpdateNotAllowed;
	}
	
	public boolean getUseUpdateAlways() {
		return usingUpdateAlways;
	}
	
	public boolean getUseUpdateIfNewer() {
		return usingUpdateIfNewer;
	}

	/**
	 * Create the wizard
	 */
	public ValidateForImportWizard2Page2()
	{
		super("wizardPage2"); //$NON-NLS-1$
		setTitle(Messages.ValidateForImportWizardPage2_3); 
		setDescription(Messages.ValidateForImportWizardPage2_4); 
	}
	
	/**
	 * Create contents of the wizard
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NULL);
		composite.setLayout(new GridLayout(2, false));
		// The two-column grid pairs each visible item with a hidden label, so the caption and the
		// radio buttons all line up in the first column.
		Label lbl1 = new Label(composite,SWT.LEFT);
		lbl1.setText(Messages.ValidateForImportWizardPage2_5); 
		Label lbl2 = new Label(composite,SWT.LEFT);
		lbl2.setVisible(false);
		
		btnUpdateIfNewer = new Button(composite, SWT.RADIO | SWT.LEFT);
		btnUpdateIfNewer.setText(Messages.ValidateForImportWizardPage2_7); 
		btnUpdateIfNewer.setSelection(usingUpdateIfNewer);
		btnUpdateIfNewer.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if(event.type == SWT.Selection) {
                		// getSelection is false when this fires for the button being deselected,
                		// which clears its flag.
                		usingUpdateIfNewer = btnUpdateIfNewer.getSelection();
                		getWizard().getContainer().updateButtons();
                }
            }
        });
		
		Label lbl3 = new Label(composite,SWT.LEFT);
		lbl3.setVisible(false);
		
		btnUpdateAlways = new Button(composite, SWT.RADIO | SWT.LEFT);
		btnUpdateAlways.setText(Messages.ValidateForImportWizardPage2_6); 
		btnUpdateAlways.setSelection(usingUpdateAlways);
		btnUpdateAlways.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if(event.type == SWT.Selection) {
                		usingUpdateAlways = btnUpdateAlways.getSelection();
                		getWizard().getContainer().updateButtons();
                }
            }
        });
		
		Label lbl4 = new Label(composite,SWT.LEFT);
		lbl4.setVisible(false);
		
		btnUpdateNotAllowed = new Button(composite, SWT.RADIO | SWT.LEFT);
		btnUpdateNotAllowed.setText(Messages.ValidateForImportWizardPage2_8); 
		btnUpdateNotAllowed.setSelection(usingUpdateNotAllowed);
		btnUpdateNotAllowed.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                if(event.type == SWT.Selection) {
                		usingUpdateNotAllowed = btnUpdateNotAllowed.getSelection();
                		getWizard().getContainer().updateButtons();
                }
            }
        });
		
		Label lbl5 = new Label(composite,SWT.LEFT);
		lbl5.setVisible(false);

		setControl(composite);
	}

    public boolean isPageComplete()
    {
    		// False only when no flag is set; with the default update-if-newer choice the page
    		// starts complete.
    		if (!usingUpdateNotAllowed && !usingUpdateAlways && !usingUpdateIfNewer)
    			return false;
    		
		return true;
    }
    
	public void performHelp()
	{
      // Uses the same help context as the source page.
      IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.validate_for_import_wizard_pages"); //$NON-NLS-1$
      Help.launchHelp(context.getText());
	}
}
