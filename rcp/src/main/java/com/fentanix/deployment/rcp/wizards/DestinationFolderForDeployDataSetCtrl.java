/*
 * Lets a wizard page pick a destination folder and shows, read-only, the path of the converted
 * deploy data set, built from the folder, the platform separator, the data set name and
 * ".converted". The three-argument constructor builds the widgets through the two-argument one,
 * fills the combo from the MRU list and only then attaches listeners, so the two-argument
 * constructor alone gives controls that react to nothing. Typing in the combo or choosing a folder
 * through Browse rewrites the folder field and the preview, then raises SWT.Modify on the parent
 * so the page can ask isControlComplete again.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class DestinationFolderForDeployDataSetCtrl extends Composite
{
	/**
	 * Read-only preview whose text is copied into convertedDeployDataSet.
	 */
	private Text txtConvertedDeployDataSet;
	/**
	 * Returned by getDestinationDeployDataSet; it stays empty until setDeployDataSet runs or the
	 * combo text changes after the listeners are attached.
	 */
	private String convertedDeployDataSet = "";
	private Combo destinationFolderCombo;
	private Button browseDestinationFolderCombo;
	/**
	 * Folder that the preview is built from; while it is empty, isControlComplete reports false.
	 */
	private String destinationFolder = "";
	/**
	 * Name placed between the separator and ".converted"; only setDeployDataSet changes it.
	 */
	private String deployDataSet = "";
	
    /**
     * Get the converted deploy data set path.
     * 
     * @return Converted deploy data set path.
     */
    public String getDestinationDeployDataSet() {
        return convertedDeployDataSet;
    }
    
    /**
     * Get the selected destination folder.
     * 
     * @return Selected destination folder.
     */
    public String getDestinationFolder() {
        return destinationFolder;
    }
    
    public void setDestinationFolder(String destinationFolder)
    {
    	// Only the field changes, and neither the combo nor the preview is rewritten, so the new
    	// folder reaches the preview at the next setDeployDataSet call.
    	this.destinationFolder = destinationFolder;
    }
    
    public void setDeployDataSet(String deployDataSet)
    {
    	this.deployDataSet = deployDataSet;
    	// Uses the current destinationFolder, so set the folder first when both change. On
    	// Windows, folder "C:\out" and name "ds1" give "C:\out\ds1.converted"; an empty folder
    	// gives "\ds1.converted".
    	String txt = String.format("%1$s%2$s%3$s.converted", destinationFolder, File.separator, deployDataSet);
    	txtConvertedDeployDataSet.setText(txt);
    	// The text always ends in ".converted", so length-1 is never negative; in the 20-character
    	// example the caret lands at 19, just before the last character.
    	txtConvertedDeployDataSet.setSelection(txt.length()-1);
    	// The getter returns the value captured here. The combo modify listener refreshes it
    	// whenever it rewrites the text field.
    	convertedDeployDataSet = txtConvertedDeployDataSet.getText();
    }
    
    /**
     * Create the Composite section of the wizard page.
     * 
     * @param parent
     *            the parent control
     */
    public DestinationFolderForDeployDataSetCtrl(Composite parent, int style)
    {
        super(parent, style);
        setLayout(new FormLayout());
        setRedraw(true);
        
        Composite composite = new Composite(this, SWT.NONE);
        FormData fd_composite = new FormData();
        // The outer area runs from 5 to 120 pixels below the top and stops 7 pixels short of the
        // right edge.
        fd_composite.bottom = new FormAttachment(0, 120);
        fd_composite.right = new FormAttachment(100, -7);
        fd_composite.top = new FormAttachment(0, 5);
        fd_composite.left = new FormAttachment(0, 5);
        composite.setLayoutData(fd_composite);
        composite.setRedraw(true);
        composite.setLayout(new FormLayout());
        
        Label selectManifestFileLabel = new Label(composite, SWT.NONE);
        FormData fd_selectManifestFileLabel = new FormData();
        fd_selectManifestFileLabel.bottom = new FormAttachment(0, 18);
        fd_selectManifestFileLabel.top = new FormAttachment(0, 5);
        fd_selectManifestFileLabel.left = new FormAttachment(0, 5);
        selectManifestFileLabel.setLayoutData(fd_selectManifestFileLabel);
        selectManifestFileLabel.setText(Messages.DestinationFolderForDeployDataSetCtrl_2);
        
        Composite composite_1 = new Composite(composite, SWT.NONE);
        // Can only be attached here, once the inner row composite exists; the label ends where
        // that row ends.
        fd_selectManifestFileLabel.right = new FormAttachment(composite_1, 0, SWT.RIGHT);
        composite_1.setRedraw(true);
        FormData fd_composite_1 = new FormData();
        fd_composite_1.right = new FormAttachment(100, -5);
        fd_composite_1.bottom = new FormAttachment(0, 49);
        fd_composite_1.top = new FormAttachment(0, 23);
        fd_composite_1.left = new FormAttachment(0, 5);
        composite_1.setLayoutData(fd_composite_1);
        composite_1.setLayout(new FormLayout());
        
        destinationFolderCombo = new Combo(composite_1, SWT.NONE);
        FormData fd_manifestFile = new FormData();
        fd_manifestFile.bottom = new FormAttachment(0, 22);
        fd_manifestFile.top = new FormAttachment(0, 3);
        fd_manifestFile.left = new FormAttachment(0, 3);
        destinationFolderCombo.setLayoutData(fd_manifestFile);
                
        browseDestinationFolderCombo = new Button(composite_1, SWT.NONE);
        fd_manifestFile.right = new FormAttachment(browseDestinationFolderCombo, -5, SWT.LEFT);
        FormData fd_browseButton = new FormData();
        // The Browse button is a fixed 102 pixels wide, sitting 5 to 107 pixels in from the right,
        // and the combo stops 5 pixels before it.
        fd_browseButton.left = new FormAttachment(100, -107);
        fd_browseButton.right = new FormAttachment(100, -5);
        // Lines the button up with the combo's top and makes it 23 pixels tall.
        fd_browseButton.bottom = new FormAttachment(destinationFolderCombo, 23, SWT.TOP);
        fd_browseButton.top = new FormAttachment(destinationFolderCombo, 0, SWT.TOP);
        browseDestinationFolderCombo.setLayoutData(fd_browseButton);
        browseDestinationFolderCombo.setText(Messages.SharedLabel_Browse);
        
        Label convertedDeployDataSetLabel = new Label(composite, SWT.NONE);
        FormData fd_convertedDeployDataSetLabel = new FormData();
        fd_convertedDeployDataSetLabel.top = new FormAttachment(composite_1, 5, SWT.BOTTOM);
        fd_convertedDeployDataSetLabel.left = new FormAttachment(composite_1, 0, SWT.LEFT);
        convertedDeployDataSetLabel.setLayoutData(fd_convertedDeployDataSetLabel);
        convertedDeployDataSetLabel.setText(Messages.DestinationFolderForDeployDataSetCtrl_3);
        
        txtConvertedDeployDataSet = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        txtConvertedDeployDataSet.setEditable(false);
        FormData fd_txtConvertedDeployDataSet = new FormData();
        // Leaves 118 pixels free on the right, keeping the preview out of the column the Browse
        // button takes.
        fd_txtConvertedDeployDataSet.right = new FormAttachment(100, -118);
        fd_txtConvertedDeployDataSet.left = new FormAttachment(0, 5);
        fd_txtConvertedDeployDataSet.bottom = new FormAttachment(0, 100);
        fd_txtConvertedDeployDataSet.top = new FormAttachment(0, 80);
        txtConvertedDeployDataSet.setLayoutData(fd_txtConvertedDeployDataSet);
    }

    /**
     * Handler for when the wizard page modifies data. Propagates the modify
     * event to the parent's listeners.
     */
    private void signalModified()
    {
        Composite parent = getParent();
        if (parent != null) {
            // With a null event SWT sends an empty Event, so parent listeners learn only that
            // something changed and must read the state back through the getters.
            parent.notifyListeners(SWT.Modify, null);
        }
    }

    /**
     * Add all of the composite's control listeners.
     */
    private void addControlListeners()
    {
        // Add destination folder input listener
        this.destinationFolderCombo.addModifyListener(new ModifyListener() {

            @Override
            public void modifyText(ModifyEvent e)
            {
                // Runs on every change to the combo text, one keystroke at a time; each run
                // rebuilds the folder, the preview and the cached path before notifying the
                // parent.
                destinationFolder = destinationFolderCombo.getText();
                String txt = String.format("%1$s%2$s%3$s.converted", destinationFolder, File.separator, deployDataSet);
            	txtConvertedDeployDataSet.setText(txt);
            	txtConvertedDeployDataSet.setSelection(txt.length()-1);
                convertedDeployDataSet = txtConvertedDeployDataSet.getText();
                signalModified();
            }
        });

        // Add the Browse button listener
        this.browseDestinationFolderCombo.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                DirectoryDialog dlg = new DirectoryDialog(getShell());
                dlg.setText(Messages.DestinationExportDescriptor_8);

                // Only a non-blank entry becomes the dialog's start directory, and it goes through
                // Util.getValidDirectoryName first.
                if ((destinationFolderCombo.getText().trim().length() > 0)) {
                    dlg.setFilterPath(Util.getValidDirectoryName(destinationFolderCombo.getText()));
                }

                String folder = dlg.open();
                // A null result means the dialog was cancelled, and the folder and preview stay as
                // they were.
                if (folder != null) {
                    destinationFolderCombo.setText(folder);
                    // Rebuilds the preview the same way the modify listener does, then notifies
                    // the parent.
                    destinationFolder = destinationFolderCombo.getText();
                    String txt = String.format("%1$s%2$s%3$s.converted", destinationFolder, File.separator, deployDataSet);
                	txtConvertedDeployDataSet.setText(txt);
                	txtConvertedDeployDataSet.setSelection(txt.length()-1);
                    signalModified();
                }
            }
        });
    }
    
	/**
	 * Constructor
	 * 
	 * @param parent Parent composite control.
	 * @param style UI style.
	 * @param mruDestinationFolder Destination folder MRU.
	 */
    public DestinationFolderForDeployDataSetCtrl(Composite parent, int style,
            MRUList mruDestinationFolder)
    {
        // The widgets must exist before loadCombo fills the combo and before the preview text is
        // set.
        this(parent, style);
        
        //Load the destination folder path combo from MRU
        destinationFolder = mruDestinationFolder.loadCombo(this.destinationFolderCombo);
        //Load the converted deploy data set path into the text field
        txtConvertedDeployDataSet.setText(String.format("%1$s%2$s%3$s.converted", destinationFolder, File.separator, deployDataSet));

        // Add all listeners
        addControlListeners();
    }

    /**
     * Copy data from control to model,
     */
    public void copyControlDataToModel() {
        // Reads the combo directly, which also picks up text the listener never saw, as happens
        // with the two-argument constructor.
        destinationFolder = this.destinationFolderCombo.getText();
    }
       
    /**
     * Check if the control is complete.
     * 
     * @return true if a destination folder has been given.
     */
    public boolean isControlComplete() {
    	
        boolean result = false;
        
        
        //Make sure all fields have been filled in before enabling the Finish button.
        if (destinationFolder.length() > 0) {
            result = true;
        }
        
        return result;
    }

    /**
     * Override. Check the subclass. We override to allow subclassing of this
     * custom composite.
     */
    @Override
    protected void checkSubclass() {}

	@Override
	public boolean setFocus() {
		
		return super.setFocus();
	}
	

}
