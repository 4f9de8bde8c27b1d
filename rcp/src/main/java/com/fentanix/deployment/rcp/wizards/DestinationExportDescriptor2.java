package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;

import java.util.List;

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

/**
 * A combined GUI component for selecting a destination. Typically used on a
 * wizard page.
 * 
 */
public class DestinationExportDescriptor2 extends Composite
{
    /**
     * Editable combo of recent folders, followed by a Browse button that opens a directory
     * chooser.
     */
    private Combo primaryFileFolderCombo;
    private Button browsePrimaryFileFolderCombo;

    /**
     * registry key name for getting recently used
     */
    private String primaryMRUKey = null;

    /**
     * Model value read by callers and by isControlComplete. It is updated by the listeners or by
     * copyControlDataToModel.
     */
    private String primaryFileFolder = ""; //$NON-NLS-1$

    /**
     * Set the MRU (most recently used) registry key name for getting the list
     * of recently used strings.
     * 
     * @param mruKey
     *        - Registry key name for getting recently used
     */
    public void setPrimaryMRUKey(final String mruKey)
    {
        primaryMRUKey = mruKey;
    }

    /**
     * Get filename of the primary control
     * 
     * @return - filename.
     */
    public String getPrimaryFileFolder()
    {
        return primaryFileFolder;
    }

    /**
     * Set filename for the primary controll
     * 
     * @param manifestFile
     *        - Name of file or directory for the control.
     */
    public void setPrimaryFileFolder(final String manifestFile)
    {
        this.primaryFileFolder = manifestFile;
    }

    /**
     * Constructor which creates the sub-controls without loading values or
     * adding listeners.
     * 
     * @param parent
     *        Parent control, typically a wizard page
     * @param style
     *        Style bits of this SWT component.
     */
    public DestinationExportDescriptor2(final Composite parent, final int style)
    {
        // This constructor adds no listeners and loads no values. Edits to the combo reach the
        // model only after copyControlDataToModel is called.
        super(parent, style);

        // Decorate the composite
        setLayout(new FormLayout());
        setRedraw(true);

        final Composite composite = new Composite(this, SWT.NONE);
        final FormData fd_composite = new FormData();
        // Fixed band from 5 to 70 pixels below the top. It does not grow with the parent's height.
        fd_composite.bottom = new FormAttachment(0, 70);
        fd_composite.right = new FormAttachment(100, -7);
        fd_composite.top = new FormAttachment(0, 5);
        fd_composite.left = new FormAttachment(0, 5);
        composite.setLayoutData(fd_composite);
        composite.setRedraw(true);
        composite.setLayout(new FormLayout());

        final Label selectManifestFileLabel = new Label(composite, SWT.NONE);
        final FormData fd_selectManifestFileLabel = new FormData();
        fd_selectManifestFileLabel.bottom = new FormAttachment(0, 18);
        fd_selectManifestFileLabel.top = new FormAttachment(0, 5);
        fd_selectManifestFileLabel.left = new FormAttachment(0, 5);
        selectManifestFileLabel.setLayoutData(fd_selectManifestFileLabel);
        selectManifestFileLabel
                .setText(Messages.DestinationExportDescriptor_4);

        final Composite composite_1 = new Composite(composite, SWT.NONE);
        fd_selectManifestFileLabel.right = new FormAttachment(composite_1, 0,
                SWT.RIGHT);
        composite_1.setRedraw(true);
        final FormData fd_composite_1 = new FormData();
        fd_composite_1.right = new FormAttachment(100, -5);
        fd_composite_1.bottom = new FormAttachment(0, 49);
        fd_composite_1.top = new FormAttachment(0, 23);
        fd_composite_1.left = new FormAttachment(0, 5);
        composite_1.setLayoutData(fd_composite_1);
        composite_1.setLayout(new FormLayout());

        primaryFileFolderCombo = new Combo(composite_1, SWT.NONE);
        final FormData fd_manifestFile = new FormData();
        fd_manifestFile.bottom = new FormAttachment(0, 22);
        fd_manifestFile.top = new FormAttachment(0, 3);
        fd_manifestFile.left = new FormAttachment(0, 3);
        primaryFileFolderCombo.setLayoutData(fd_manifestFile);

        browsePrimaryFileFolderCombo = new Button(composite_1, SWT.NONE);
        fd_manifestFile.right = new FormAttachment(browsePrimaryFileFolderCombo,
                -5, SWT.LEFT);
        final FormData fd_browseButton = new FormData();
        // The button is 52 pixels wide and pinned 5 pixels from the right edge. The combo fills
        // the space to its left.
        fd_browseButton.left = new FormAttachment(100, -57);
        fd_browseButton.right = new FormAttachment(100, -5);
        // The button is 23 pixels tall from the combo's top, so the two stay aligned in height.
        fd_browseButton.bottom = new FormAttachment(primaryFileFolderCombo, 23,
                SWT.TOP);
        fd_browseButton.top = new FormAttachment(primaryFileFolderCombo, 0,
                SWT.TOP);
        browsePrimaryFileFolderCombo.setLayoutData(fd_browseButton);
        browsePrimaryFileFolderCombo.setText(Messages.SharedLabel_Browse);

    }

    /**
     * Force update of the container control.
     */
    private void signalModified()
    {
        // force validation to occur
        final Composite parent = getParent();

        if (parent != null)
        {
            // A bare Modify event with null data, sent so the parent's listeners revalidate the
            // page. Nothing is sent before the composite has a parent.
            parent.notifyListeners(SWT.Modify, null);
        }

    }

    /**
     * Function adds listeners to the folder combo and the browse button.
     */
    private void addControlListeners()
    {
        // We must use a listener since there is no "lost focus" event
        // on a combo box. So when the user selects a MRU from the combo
        // list, we have to get a modify event.
        primaryFileFolderCombo.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(final ModifyEvent e)
            {
                // remember last valid state
                primaryFileFolder = primaryFileFolderCombo.getText();
                // Fires on every keystroke and MRU pick, so the parent is revalidated
                // continuously.
                signalModified();
            }
        });

        browsePrimaryFileFolderCombo
                .addSelectionListener(new SelectionAdapter()
                {
                    @Override
                    public void widgetSelected(final SelectionEvent e)
                    {
                        final DirectoryDialog dlg = new DirectoryDialog(
                                getShell());
                        dlg.setText(Messages.DestinationExportDescriptor_8);
                        // A blank field leaves the dialog at its platform default start folder.
                        if (primaryFileFolderCombo.getText().trim()
                                .length() > 0)
                        {
                            // start the dialog at a valid directory
                            final String validPath = Util
                                    .getValidDirectoryName(primaryFileFolderCombo
                                            .getText());
                            dlg.setFilterPath(validPath);
                        }
                        final String folder = dlg.open();
                        // Cancel returns null and leaves both the combo and the model unchanged.
                        if (folder != null)
                        {
                            // setText also fires the combo's modify listener, which stores the
                            // same value and signals the parent as well.
                            primaryFileFolderCombo.setText(folder);
                            primaryFileFolder = primaryFileFolderCombo
                                    .getText();
                            signalModified();
                        }
                    }
                });
    }

    /**
     * Constructor which sets up the control and updates the values.
     * 
     * @param parent
     *        Parent control, typically a wizard page
     * @param style
     *        Style bits of this SWT component.
     * @param primaryMRUKey
     *        Registry key name for getting recently used folders.
     * @param defaultPrimaryFolder
     *        Default folder value.
     */
    public DestinationExportDescriptor2(final Composite parent,
            final int style,
            final String primaryMRUKey, final String defaultPrimaryFolder)
    {
        // get default sub-controls
        this(parent, style);

        // The key is set before updateControl so that the MRU list is used for the initial values.
        this.primaryMRUKey = primaryMRUKey;

        // set or reset controls to defaults for control
        updateControl(defaultPrimaryFolder);

        // now add the listeners to stay in sync
        addControlListeners();
    }

    /**
     * Method updates the model with the given value and resets the control
     * to the model values.
     * 
     * @param defaultPrimaryfolder
     *        - default folder value
     */
    public void updateControl(final String defaultPrimaryfolder)
    {
        // Listeners are added only after this call in the four-argument constructor, so the
        // initial fill does not signal the parent.
        initializeDefaultValues(defaultPrimaryfolder);

        // force controls to match data
        copyModelDataToControl();

    }

    /**
     * Function initializes the model default values to the given default or
     * the first entry in the MRU list.
     * 
     * @param defaultPrimarySetting
     *        - primary default
     */
    private void initializeDefaultValues(final String defaultPrimarySetting)
    {
        // set as recommended
        primaryFileFolder = defaultPrimarySetting != null ? defaultPrimarySetting : ""; //$NON-NLS-1$

        // get first in list if it exists and use that
        // Note: for MRU, the same setting could be used as the
        // current settings since the top of the list always has the
        // latest setting first.
        if (primaryMRUKey != null)
        {
            MRUList mruList = new MRUList("DeploymentManager", //$NON-NLS-1$
                    primaryMRUKey, 5);
            List<String> mrus = mruList.getList();
            if (mrus != null && mrus.size() > 0)
            {
                // The most recent MRU entry replaces the given default whenever one exists.
                primaryFileFolder = mrus.get(0);
            }
        }
    }

    /**
     * Get the values from the current model and render them in the controls.
     */
    private void copyModelDataToControl()
    {
        // put current value in combo
        primaryFileFolderCombo
                .setText(primaryFileFolder != null ? primaryFileFolder : ""); //$NON-NLS-1$

        // load the MRU list into the combo and select its first item
        if (primaryMRUKey != null)
        {
            MRUList mruList = new MRUList("DeploymentManager", //$NON-NLS-1$
                    primaryMRUKey, 5);
            String[] mruArray = mruList.getStringArray();
            // Without MRU entries, the combo keeps the default text and any earlier item list.
            if (mruArray.length > 0)
            {
                // add MRU list to combo box
                primaryFileFolderCombo.setItems(mruArray);
                // set the primary to be primary
                primaryFileFolderCombo.setText(mruArray[0]);
                // Keeps the model equal to the combo text that was just set.
                primaryFileFolder = mruArray[0];
            }
        }
    }

    /**
     * Get the values currently in the controls and store them in the model
     * without performing validation for completeness or correctness.
     */
    public void copyControlDataToModel()
    {
        // Copies the text without validation. An empty field makes isControlComplete false.
        primaryFileFolder = primaryFileFolderCombo.getText();
    }

    /**
     * If the wizard finishes successfully, updated the MRU. The MRU keys are
     * those that were supplied on construction.
     */
    public void updateMRU()
    {
        if (primaryMRUKey != null)
        {
            // use the MRU list to save the entry
            String text = primaryFileFolderCombo.getText();
            // Empty text is never stored. Whitespace-only text is not trimmed and is stored.
            if (!text.isEmpty())
            {
                MRUList mruList = new MRUList("DeploymentManager", //$NON-NLS-1$
                        primaryMRUKey, 5);
                mruList.addEntry(text);
            }
        }
    }

    /**
     * Determines whether the control is complete. The control can only be
     * completed once the folder field is non-blank.
     * 
     * @return true if the control is complete, false otherwise
     */
    public boolean isControlComplete()
    {
        // Completion only requires a non-empty string. The folder is not checked for existence.
        if (primaryFileFolder.length() > 0)
        {
            // ready to finish
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Disables the SWT subclassing check so that this composite may be
     * subclassed.
     */
    @Override
    protected void checkSubclass()
    {
        // subclassing allowed
    }

    /**
     * Routes to the SWT setFocus method.
     * 
     * @return result of the superclass setFocus
     */
    @Override
    public boolean setFocus()
    {
        // route to superclass
        return super.setFocus();
    }

}
