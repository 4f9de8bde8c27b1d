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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**************************************************************
 * This is a custom widget that abstracts a standard layout
 * for getting information on a manifest file.
 ***************************************************************
 */
public class SourceExportDescriptor2 extends Composite  
{
  private Combo primaryFileFolderCombo;
  private Button browsePrimaryFileFolderCombo;
  /**
   * When null, MRU entries are neither read nor written, and the combo starts from the default
   * alone.
   */
  private String primaryMRUKey = null;
  private String primaryFileFolder = "";
  /**
   * Fallback initial value; it may be null, which copyModelDataToControl shows as an empty combo.
   */
  private String defaultPrimarySetting = null;
  
  /**
   * Affects only later updateMRU calls; the combo items loaded at construction are not reloaded.
   */
  public void setPrimaryMRUKey(final String key)
  {
    this.primaryMRUKey = key;
  }
 
  public String getPrimaryFileFolder() 
  {
    return primaryFileFolder;
  }
  
  public void setPrimaryFileFolder(final String manifestFile) 
  {
    this.primaryFileFolder = manifestFile;
  }
  
  /**************************************************
   * Constructor
   **************************************************
   */
  public SourceExportDescriptor2(final Composite parent, final int style) 
  {
     super(parent, style);
     
     final FormLayout formLayout = new FormLayout();
     setLayout(formLayout);
     setRedraw(true);
       
     final Composite composite = new Composite(this, SWT.NONE);
     final FormData fd_composite = new FormData();
     // The layout uses fixed pixel offsets: this block spans 5 to 70 px from the top, and the
     // label and the combo row sit inside it.
     fd_composite.bottom = new FormAttachment(0, 70);
     fd_composite.right = new FormAttachment(100, -7);
     fd_composite.top = new FormAttachment(0, 5);
     fd_composite.left = new FormAttachment(0, 5);
     composite.setLayoutData(fd_composite);
     composite.setRedraw(true);
     final FormLayout formLayout_1 = new FormLayout();
     composite.setLayout(formLayout_1);
      
     final Label selectManifestFileLabel = new Label(composite, SWT.NONE);
     final FormData fd_selectManifestFileLabel = new FormData();
     fd_selectManifestFileLabel.bottom = new FormAttachment(0, 22);
     fd_selectManifestFileLabel.top = new FormAttachment(0, 5);
     fd_selectManifestFileLabel.left = new FormAttachment(0, 5);
     selectManifestFileLabel.setLayoutData(fd_selectManifestFileLabel);
     selectManifestFileLabel.setText(Messages.SourceExportDescriptor2_0);
    
     final Composite composite_1 = new Composite(composite, SWT.NONE);
     // The label's right edge is tied to the combo row, so both stay the same width when the
     // dialog is resized.
     fd_selectManifestFileLabel.right = new FormAttachment(composite_1, 0, SWT.RIGHT);
     composite_1.setRedraw(true);
     final FormData fd_composite_1 = new FormData();
     fd_composite_1.right = new FormAttachment(100, -5);
     fd_composite_1.bottom = new FormAttachment(0, 49);
     fd_composite_1.top = new FormAttachment(0, 23);
     fd_composite_1.left = new FormAttachment(0, 5);
     composite_1.setLayoutData(fd_composite_1);
     final FormLayout formLayout_2 = new FormLayout();
     composite_1.setLayout(formLayout_2);
 
     primaryFileFolderCombo = new Combo(composite_1, SWT.NONE);
     final FormData fd_manifestFile = new FormData();
     fd_manifestFile.bottom = new FormAttachment(0, 25);
     fd_manifestFile.top = new FormAttachment(0, 3);
     fd_manifestFile.left = new FormAttachment(0, 3);
  
     primaryFileFolderCombo.setLayoutData(fd_manifestFile);
  
     browsePrimaryFileFolderCombo = new Button(composite_1, SWT.NONE);
     // Attached here because the attachment needs the button to exist. The combo ends 5 px left of
     // the button, and the button covers 57 to 5 px from the right edge, making it 52 px wide.
     fd_manifestFile.right = new FormAttachment(browsePrimaryFileFolderCombo, -5, SWT.LEFT);
     final FormData fd_browseButton = new FormData();
     fd_browseButton.left = new FormAttachment(100, -57);
     fd_browseButton.right = new FormAttachment(100, -5);
     // The button takes its top from the combo's top and sits 23 px below it, matching the combo's
     // 3 to 25 px span (22 px).
     fd_browseButton.bottom = new FormAttachment(primaryFileFolderCombo, 23, SWT.TOP);
     fd_browseButton.top = new FormAttachment(primaryFileFolderCombo, 0, SWT.TOP);
     browsePrimaryFileFolderCombo.setLayoutData(fd_browseButton);
     browsePrimaryFileFolderCombo.setText(Messages.SharedLabel_Browse);
  }
  
  /*******************************************************
   * Notify parent that control data has changed that may
   * affect the completion status. This will cause the
   * the listeners in the wizard to fire and to call the
   * isControlComplete method in this class.
   *******************************************************
   */
  private void signalModified()
  {
    getParent().notifyListeners (SWT.Modify, null);
  }

  /*******************************************************
   * Add listeners to the various browsers.
   *******************************************************
   */
  private void addControlListeners()
  {
    primaryFileFolderCombo.addModifyListener(
        new ModifyListener()
        {
            public void modifyText(final ModifyEvent e) 
            {
              primaryFileFolder = primaryFileFolderCombo.getText();
              signalModified();
            }
        }
    );  
    browsePrimaryFileFolderCombo.addSelectionListener(
        new SelectionAdapter()
        {
            public void widgetSelected(final SelectionEvent e) 
            {
              final FileDialog dlg = new FileDialog(getShell());
              dlg.setText(Messages.SourceExportDescriptor2_7);
              dlg.setFilterExtensions(new String[] {"*.xml"});               //$NON-NLS-1$
              // Text that passes Util.isValidFile is preselected as the file name; any other text
              // is used as the starting folder.
              if (Util.isValidFile(primaryFileFolderCombo.getText()))
                dlg.setFileName(primaryFileFolderCombo.getText());
              else
                dlg.setFilterPath(primaryFileFolderCombo.getText());
              final String filename = dlg.open();
              // A null result means the dialog was cancelled; nothing changes.
              if (filename != null) 
              {
                primaryFileFolderCombo.setText(filename);
                primaryFileFolder = primaryFileFolderCombo.getText();
                signalModified();
              }
            }
        }
    );    
 }

  /*******************************************************
   * Constructor with listeners. This is slightly different
   * from the style with no "mru" keys. These keys are used
   * to pre-populate the combo lists.
   * @param parent Parent composite
   * @param style Style constant(s)
   * @param primaryMRUKey Key for reading last used name
   * @param defaultPrimaryFolder Default value if no last used name exists
   *******************************************************
   */
  public SourceExportDescriptor2(
                        final Composite parent,      
                        final int style,
                        final String primaryMRUKey,
                        final String defaultPrimaryFolder)
  {
    this(parent, style);
   
    this.primaryMRUKey = primaryMRUKey;
    this.defaultPrimarySetting = defaultPrimaryFolder;
    
    // Order matters. The defaults are resolved first and then pushed into the combo. Listeners
    // come last, so filling the combo does not signal the parent.
    initializeDefaultValues();
    copyModelDataToControl();
    
    addControlListeners();
  }
 
  /*******************************************************
   * Initialize data values here. If a "MRU" key or default
   * values are present, use them to populate the data.
   *******************************************************
   */
  private void initializeDefaultValues()
  {
    // Start with the default; an MRU entry overrides it
    this.primaryFileFolder = this.defaultPrimarySetting;
      
    // With no key, the folder stays at the default, which may be null.
    if (this.primaryMRUKey != null)
    {
      // The same three constructor arguments are used for reading and for updateMRU, so reads and
      // writes reach the same list.
      final MRUList mruList = new MRUList("DeploymentManager", this.primaryMRUKey, 5);
      List<String> mrus = mruList.getList();
      
      // A null or empty list keeps the default; otherwise entry 0 replaces it.
      if (mrus != null && mrus.size() > 0)
        this.primaryFileFolder = mrus.get(0);
    }
  }
  
  /*******************************************************
   * Move data from the model to the various controls in
   * the interface.
   *******************************************************
   */
  private void copyModelDataToControl()
  {
    // Null becomes an empty combo text, because the default may be null.
    primaryFileFolderCombo.setText(primaryFileFolder != null ? primaryFileFolder : "");
      
    if (this.primaryMRUKey != null)
    {
      final MRUList mruList1 = new MRUList("DeploymentManager", this.primaryMRUKey, 5);
      final String[] mruArray = mruList1.getStringArray();
      // When the list has entries, entry 0 overrides the text set above and is also copied into
      // the field. The result agrees with initializeDefaultValues.
      if (mruArray.length > 0)
      {
        primaryFileFolderCombo.setItems(mruArray);
        primaryFileFolderCombo.setText(mruArray[0]);
        this.primaryFileFolder = mruArray[0];
      }
    }
  }
  
  /*******************************************************
   * Copy data from the various controls in the interface
   * to the model.
   *******************************************************
   */
  public void copyControlDataToModel()
  {
    this.primaryFileFolder = this.primaryFileFolderCombo.getText();
  }
  
  /*******************************************************
   * Update the MRU item with the current text
   *******************************************************
   */
  public void updateMRU()
  {
    if (this.primaryMRUKey != null)
    {
      final String text = primaryFileFolderCombo.getText();
      // Empty text is never recorded as an MRU entry.
      if (!"".equals(text))
      {
        final MRUList mruList1 =
            new MRUList("DeploymentManager", this.primaryMRUKey, 5);
        mruList1.addEntry(text);
      }
    }
  }

  // Call this routine to see if the control has valid data.
  public boolean isControlComplete()
  {
    // Uses the stored field rather than the combo text, so it depends on the modify listener or
    // copyControlDataToModel having run.
    final boolean isValidManifestFile = 
        Util.isValidFile(this.primaryFileFolder);

    return isValidManifestFile;
  }
  
  protected void checkSubclass() 
  {
  }
  
}
