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

/**************************************************************
 * This is a custom widget that abstracts a standard layout
 * for getting information on a deploy data set folder.
 ***************************************************************
 */
public class SourceDeployDataSetCtrl extends Composite  
{
  /**
   * Combo whose text is mirrored into fileFolder by the modify listener once listeners are added.
   */
  private Combo fileFolderCombo;
  /**
   * Message from the last isValidDeployDataSet call; null means that call found no problem.
   */
  private String correctiveAction = null;
  private Button browseFileFolderCombo;
  private String fileFolder = "";

  public String getPrimaryFileFolder() 
  {
    return fileFolder;
  }
  
  /**
   * Sets only the field, not the combo text, so the next edit in the combo overwrites this value.
   */
  public void setPrimaryFileFolder(final String manifestFile) 
  {
    this.fileFolder = manifestFile;
  }
  
  public String getError()
  {
    return correctiveAction;
  }
  
  /**************************************************
   * Constructor
   **************************************************
   */
  public SourceDeployDataSetCtrl(final Composite parent, final int style) 
  {
     // This constructor builds the widgets only. It adds no listeners and no MRU entries, so the
     // field stays unchanged while the user types.
     super(parent, style);
     
     setRegion(null);
     final FormLayout formLayout = new FormLayout();
     setLayout(formLayout);
     setRedraw(true);
       
     final Composite composite = new Composite(this, SWT.NONE);
     final FormData fd_composite = new FormData();
     fd_composite.left = new FormAttachment(0, 0);
     fd_composite.right = new FormAttachment(100, 0);
     fd_composite.top = new FormAttachment(0, 0);
     composite.setLayoutData(fd_composite);
     composite.setRedraw(true);
     final FormLayout formLayout_1 = new FormLayout();
     composite.setLayout(formLayout_1);
      
     final Label selectManifestFileLabel = new Label(composite, SWT.NONE);
     final FormData fd_selectManifestFileLabel = new FormData();
     fd_selectManifestFileLabel.top = new FormAttachment(0, 0);
     fd_selectManifestFileLabel.right = new FormAttachment(100, 0);
     fd_selectManifestFileLabel.left = new FormAttachment(0, 0);
     selectManifestFileLabel.setLayoutData(fd_selectManifestFileLabel);
     selectManifestFileLabel.setText(Messages.SourceDeployDataSetCtrl_0);
    
     final Composite composite_1 = new Composite(composite, SWT.NONE);
     composite_1.setRegion(null);
     composite_1.setRedraw(true);
     final FormData fd_composite_1 = new FormData();
     fd_composite_1.left = new FormAttachment(0, 0);
     fd_composite_1.right = new FormAttachment(100, 0);
     fd_composite_1.top = new FormAttachment(selectManifestFileLabel, 5, SWT.BOTTOM);
     composite_1.setLayoutData(fd_composite_1);
     final FormLayout formLayout_2 = new FormLayout();
     composite_1.setLayout(formLayout_2);
 
     fileFolderCombo = new Combo(composite_1, SWT.NONE);
     final FormData fd_manifestFile = new FormData();
     // The combo stops 105 px short of the right edge. The browse button fills that space from 5
     // px right of the combo to the edge, so it ends up about 100 px wide.
     fd_manifestFile.right = new FormAttachment(100, -105);
     
  
     fd_manifestFile.top = new FormAttachment(0, 0);
     fd_manifestFile.left = new FormAttachment(0, 0);
     fileFolderCombo.setLayoutData(fd_manifestFile);
  
     browseFileFolderCombo = new Button(composite_1, SWT.NONE);
     final FormData fd_browseButton = new FormData();
     fd_browseButton.left = new FormAttachment(fileFolderCombo, 5, SWT.RIGHT);
     fd_browseButton.right = new FormAttachment(100, 0);
     fd_browseButton.top = new FormAttachment(fileFolderCombo, 0, SWT.TOP);
     browseFileFolderCombo.setLayoutData(fd_browseButton);
     browseFileFolderCombo.setText(Messages.SharedLabel_Browse);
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
    // The event is sent to the parent, not to this control, so wizard listeners on the parent can
    // recheck isControlComplete.
    getParent().notifyListeners (SWT.Modify, null);
  }

  /*******************************************************
   * Add listeners to the various browsers.
   *******************************************************
   */
  private void addControlListeners()
  {
    fileFolderCombo.addModifyListener(
        new ModifyListener()
        {
            public void modifyText(final ModifyEvent e) 
            {
              // Copy on every keystroke, because isControlComplete checks the field, not the
              // combo.
              fileFolder = fileFolderCombo.getText();
              signalModified();
            }
        }
    );  
    browseFileFolderCombo.addSelectionListener(
        new SelectionAdapter()
        {
            public void widgetSelected(final SelectionEvent e) 
            {
              final DirectoryDialog dlg = new DirectoryDialog(getShell());
              dlg.setFilterPath(Util.getValidDirectoryName(fileFolderCombo.getText()));
              dlg.setText(Messages.SourceDeployDataSetCtrl_1);
              dlg.setMessage(Messages.SourceDeployDataSetCtrl_2);
              final String dir = dlg.open();
              // A null result means the dialog was cancelled; the combo and field stay as they
              // were.
              if (dir != null) 
              {
                fileFolderCombo.setText(dir);
                // Copy and signal here as well, so the field is current whether or not setText
                // raised a modify event.
                fileFolder = fileFolderCombo.getText();
                signalModified();
              }    
            }
        }
    );    
 }

  /*******************************************************
   * Constructor with listeners. The MRU list is used
   * to pre-populate the combo list.
   * @param parent Parent composite
   * @param style Style constant(s)
   * @param mruFolder MRU list of recently used folders
   *******************************************************
   */
  public SourceDeployDataSetCtrl(
                        final Composite parent,      
                        final int style,
                        final MRUList mruFolder)
  {
    this(parent, style);
   
    // mruFolder must not be null. The value returned by loadCombo becomes the initial folder
    // before the user types anything.
    fileFolder = mruFolder.loadCombo(fileFolderCombo);
    
    // Listeners are added after the combo is loaded, so loading it does not signal the parent
    // during construction.
    addControlListeners();
  }
 
  /*******************************************************
   * Copy data from the various controls in the interface
   * to the model.
   *******************************************************
   */
  public void copyControlDataToModel()
  {
    this.fileFolder = this.fileFolderCombo.getText();
  }
  
  /**************************************************
   * Return TRUE if the path is a folder containing
   * a deployDataSet1.xml file.
   * @param filepath Name of folder path
   * @return TRUE if filepath holds a valid deploy data set
   ***************************************************
   */
  public boolean isValidDeployDataSet(final String filepath)
  {
    boolean isValidDeployDataSet = false;
    
    // Cleared on every call, so getError reports only the most recent check.
    correctiveAction = null;
    
    // filepath must not be null; the File constructor throws NullPointerException on null.
    final File file = new File(filepath);
    
    // Existence is checked before type, so a missing path and a path that is not a folder get
    // different messages.
    if (file.exists() == false)
      correctiveAction = Messages.SourceDeployDataSetCtrl_3;
    else if (file.isDirectory() == false) 
      correctiveAction = Messages.SourceDeployDataSetCtrl_4;  
    else
    {
    	final File deploydataset1 = new File(file, "deployDataSet1.xml");  //$NON-NLS-1$
      // isFile rejects a directory named deployDataSet1.xml inside the folder.
      if (deploydataset1.exists() == false || deploydataset1.isFile() == false)
        correctiveAction = Messages.SourceDeployDataSetCtrl_6; 
      else
        isValidDeployDataSet = true;
    }
    
    return isValidDeployDataSet;
  }
  
  /*******************************************************
   * Used to check if current control data is of sufficient
   * completeness to allow the user to go on. In this page,
   * it just checks for the presence of a valid deploy
   * data set folder.
   *******************************************************
   */
  public boolean isControlComplete()
  {
    // This checks the stored field. It is current only if the modify listener or
    // copyControlDataToModel has run since the last edit.
    return isValidDeployDataSet(this.fileFolder);
  }
  
  protected void checkSubclass() 
  {
  }
  
}
