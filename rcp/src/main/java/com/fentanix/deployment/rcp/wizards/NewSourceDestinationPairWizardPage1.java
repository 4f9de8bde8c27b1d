/*
 * A wizard page that collects a pair's name, its description, and a source and a destination
 * environment from two read-only combos. The combos are filled from the deployment tree's
 * environment list. Each edit of the name calls updateButtons, so the container asks
 * isPageComplete again. isPageComplete needs a non-empty name and text in both combos. The getters
 * read the widgets directly, so they need createControl to have run.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class NewSourceDestinationPairWizardPage1 extends WizardPage
{
    private Text textField;
    private Text descField;
    private Combo sourceEnvironment;
    private Combo destinationEnvironment;
    
    /**
     * Remains null unless setDeploymentTree is called. If it is still null when createControl
     * runs, both combos stay empty and the page cannot complete.
     */
    private DeploymentTree deploymentTree = null;
    
    public NewSourceDestinationPairWizardPage1(String pageName) 
    {
        super(pageName);
        this.setTitle(pageName);
    }
    
    /**
     * Must be called before createControl, because the combos are filled there.
     */
    protected void setDeploymentTree(DeploymentTree dt)
    {
        this.deploymentTree = dt;
    }
    
    public String getSourceEnvironment()
    {
        int sourceIndex = sourceEnvironment.getSelectionIndex();
        return sourceEnvironment.getItem(sourceIndex);
    }
    
    public String getDestinationEnvironment()
    {
        int destinationIndex = destinationEnvironment.getSelectionIndex();
        return destinationEnvironment.getItem(destinationIndex);
    }

    public String getName()
    {
        return this.textField.getText();
    }
    
    /**
     * Returns the user's description text. The inherited getDescription returns the page
     * description that the wizard set instead.
     */
    public String getDescription2()
    {
        return this.descField.getText();
    }
    
    public void createControl(Composite parent)
    {
        Composite composite = new Composite(parent, SWT.NULL);
        // A single column, so each label sits above its field.
        GridLayout layout = new GridLayout(1, false);
        composite.setLayout(layout);

        Label nameLabel = new Label(composite, SWT.LEFT | SWT.SHADOW_NONE);
        nameLabel.setText(Messages.SharedLabel_Name);

        this.textField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // updateButtons makes the wizard container call isPageComplete again, so Finish turns on
        // or off as the name is typed.
        this.textField.addModifyListener(new ModifyListener()
        {
            public void modifyText(ModifyEvent e)
            {
                getWizard().getContainer().updateButtons();
            }
        });
        
        GridData gdata = new GridData();
        gdata.horizontalAlignment = GridData.FILL;
        gdata.minimumWidth = 100;
        gdata.grabExcessHorizontalSpace = true;
        this.textField.setLayoutData(gdata);
        
        Label descLabel = new Label(composite, SWT.LEFT | SWT.SHADOW_NONE);
        descLabel.setText(Messages.SharedLabel_Description);

        this.descField = new Text(composite, SWT.SINGLE | SWT.BORDER);
        // The description field gets its own GridData with the same settings as the name field.
        GridData descData = new GridData();
        descData.horizontalAlignment = GridData.FILL;
        descData.minimumWidth = 100;
        descData.grabExcessHorizontalSpace = true;
        this.descField.setLayoutData(descData);

        // Two columns, so each environment label sits beside its combo.
        Group sourceDestGroup = new Group(composite, SWT.LEFT | SWT.SHADOW_NONE);
        sourceDestGroup.setText(Messages.NewSourceDestinationPairWizardPage1_0);
        GridLayout sourceDestLayout = new GridLayout();
        sourceDestLayout.numColumns = 2;
        sourceDestGroup.setLayout(sourceDestLayout);
        
        Label sourceEnvironmentLabel = new Label(sourceDestGroup, SWT.LEFT);
        sourceEnvironmentLabel.setText(Messages.NewSourceDestinationPairWizardPage1_1);

        // Read-only means only listed environments can be chosen, and getText returns the selected
        // item or "" when none is selected.
        this.sourceEnvironment = new Combo(sourceDestGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gdata = new GridData();
        gdata.horizontalAlignment = GridData.FILL;
        gdata.minimumWidth = 50;
        this.sourceEnvironment.setLayoutData(gdata);

        Label destinationEnvironmentLabel = new Label(sourceDestGroup, SWT.LEFT);
        destinationEnvironmentLabel.setText(Messages.NewSourceDestinationPairWizardPage1_2);

        this.destinationEnvironment = new Combo(sourceDestGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gdata = new GridData();
        gdata.horizontalAlignment = GridData.FILL;
        gdata.minimumWidth = 50;
        this.destinationEnvironment.setLayoutData(gdata);

        // Fills the combos before setControl, which relies on deploymentTree having been set.
        copyModelDataToEditor();

        setControl(composite);
    }

    @Override
    public void performHelp()
    {
        IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.source_dest_pair_wizard_pages");
        Help.launchHelp(context.getText());
    }

    /**
     * A null-safe form of getName that returns "" before the field exists.
     */
    public String getTextField()
    {
        if (this.textField != null)
            return this.textField.getText();
        else
            return "";
    }
    
    private void copyModelDataToEditor()
    {
        // If the tree, its environment list or the list's array is null, nothing is added.
        // select(0) then has no effect on an empty combo, so both combo texts stay empty and
        // isPageComplete returns false.
        if (this.deploymentTree != null) {
            EnvironmentList environmentList = this.deploymentTree.getEnvironmentList();
            if (environmentList != null) {
                ArrayList<Environment> envArray = environmentList.getEnvironments();
                if (envArray != null) {
                    Iterator<Environment> envIterator = envArray.iterator();
                    // Each environment's text is added to both combos in the same order, so an
                    // index means the same environment in either combo.
                    while (envIterator.hasNext()) {
                        Environment env = envIterator.next();
                        String strEnvironment = env.getText();
                        this.sourceEnvironment.add(strEnvironment);
                        this.destinationEnvironment.add(strEnvironment);
                    }
                }
            }
        }
        // Both combos start on the first environment, so source and destination are equal until
        // the user changes one.
        this.sourceEnvironment.select(0);
        this.destinationEnvironment.select(0);
    }
    
    @Override
    public boolean isPageComplete()
    {
    	boolean sourceIsGood = true;
    	boolean destinationIsGood = true;
    	boolean nameIsGood = true;

        String source = this.sourceEnvironment.getText();
        String destination = this.destinationEnvironment.getText();
        String name = this.textField.getText();
        
        if ((source == null) || (source.length() <= 0)) {
        	sourceIsGood = false;
        }
        if ((destination == null) || (destination.length() <= 0)) {
        	destinationIsGood = false;
        }
        // The name is not trimmed here. "  " has length 2 and enables Finish, but performFinish
        // trims it to "" and shows an error.
        if ((name == null) || (name.length() <= 0)) {
        	nameIsGood = false;
        }
        
        if (sourceIsGood && destinationIsGood && nameIsGood) {
        	return true;
        }
        
    	return false;
    }
}
