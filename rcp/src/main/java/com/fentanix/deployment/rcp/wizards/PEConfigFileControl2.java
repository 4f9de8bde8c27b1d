/*
 * Builds the same labelled combo and Browse button for picking a file or folder, but fills it from
 * an MRUList the caller supplies instead of from a key and a default. The four-argument
 * constructor lays out the widgets, has the list fill the combo through loadCombo, takes
 * fileFolder from the resulting text and then attaches listeners. The combo's modify listener and
 * the Browse handler keep fileFolder in step and fire SWT.Modify on the parent, where
 * isControlComplete can check it. loadCombo is the only call made on the list.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;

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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Combo and label for selecting a PEConfig source file or export folder.
 */
public class PEConfigFileControl2 extends Composite {
	// Properties
    private String fileFolder = "";
    /**
     * True picks an existing file, false a folder; it also selects the label text and the dialog
     * kind.
     */
    private boolean selectExistingSource;

    /**
     * Must be non-null when the four-argument constructor runs, since copyModelDataToControl calls
     * it without a check.
     */
    private MRUList mruList = null;
   
   // Controls
   private Combo comboFileFolder;
   private Button buttonBrowseFileFolder;

   /**
    * Get the selected file or folder
    * 
    * @return the file or folder
    */
   public String getFileFolder() {
       return fileFolder;
   }

   /**
    * Set the source file folder
    * 
    * @param manifestFile
    */
   public void setPrimaryFileFolder(String manifestFile) {
       // Sets the field only; the combo is left as it is and the next modify event overwrites this
       // value.
       this.fileFolder = manifestFile;
   }

   /**
    * @param parent
    * @param style
    */
   public PEConfigFileControl2(Composite parent, int style) {
       // Builds no children and leaves comboFileFolder null, so only the four-argument constructor
       // gives a usable control.
       super(parent, style);
   }

   /**
    * @param parent
    * @param style
    * @param selectExistingSource
    * @param mruList
    */
   public PEConfigFileControl2(Composite parent, int style, boolean selectExistingSource, MRUList mruList) {
       this(parent, style);
       this.selectExistingSource = selectExistingSource;
	   this.mruList = mruList;
	   
       setLayout(new FormLayout());
       setRedraw(true);

       Composite composite = new Composite(this, SWT.NONE);
       FormData fd_composite = new FormData();
       // Edges sit at numerator percent of the parent plus a pixel offset: a fixed 5-to-70 band
       // whose right edge is 7 pixels in from the parent's.
       fd_composite.bottom = new FormAttachment(0, 70);
       fd_composite.right = new FormAttachment(100, -7);
       fd_composite.top = new FormAttachment(0, 5);
       fd_composite.left = new FormAttachment(0, 5);
       composite.setLayoutData(fd_composite);
       composite.setRedraw(true);
       composite.setLayout(new FormLayout());

       Label selectPEConfigExportFileLabel = new Label(composite, SWT.NONE);
       FormData fd_selectPEExportConfigFileLabel = new FormData();
       fd_selectPEExportConfigFileLabel.bottom = new FormAttachment(0, 22);
       fd_selectPEExportConfigFileLabel.top = new FormAttachment(0, 5);
       fd_selectPEExportConfigFileLabel.left = new FormAttachment(0, 5);
       selectPEConfigExportFileLabel.setLayoutData(fd_selectPEExportConfigFileLabel);
       selectPEConfigExportFileLabel.setText(
    		   selectExistingSource ? Messages.SourceExportDescriptor_2 : Messages.ConvertAssetsWizard_7);
       
       Composite composite_1 = new Composite(composite, SWT.NONE);
       // Must follow composite_1's creation because the label's right edge is attached to it.
       fd_selectPEExportConfigFileLabel.right = new FormAttachment(composite_1, 0, SWT.RIGHT);
       composite_1.setRedraw(true);
       FormData fd_composite_1 = new FormData();
       fd_composite_1.right = new FormAttachment(100, -5);
       fd_composite_1.bottom = new FormAttachment(0, 49);
       fd_composite_1.top = new FormAttachment(0, 23);
       fd_composite_1.left = new FormAttachment(0, 5);
       composite_1.setLayoutData(fd_composite_1);
       composite_1.setLayout(new FormLayout());

       // file or folder combo
       comboFileFolder = new Combo(composite_1, SWT.NONE);
       FormData fd_manifestFile = new FormData();
       fd_manifestFile.bottom = new FormAttachment(0, 25);
       fd_manifestFile.top = new FormAttachment(0, 3);
       fd_manifestFile.left = new FormAttachment(0, 3);
       comboFileFolder.setLayoutData(fd_manifestFile);
       buttonBrowseFileFolder = new Button(composite_1, SWT.NONE);
       // Leaves a 5-pixel gap left of the button, which has to exist first.
       fd_manifestFile.right = new FormAttachment(buttonBrowseFileFolder, -5, SWT.LEFT);
       FormData fd_browseButton = new FormData();
       // 100% -57 to 100% -5 pins a 52-pixel button to the right edge; its top and bottom hang off
       // the combo's top, making it 23 pixels tall.
       fd_browseButton.left = new FormAttachment(100, -57);
       fd_browseButton.right = new FormAttachment(100, -5);
       fd_browseButton.bottom = new FormAttachment(comboFileFolder, 23, SWT.TOP);
       fd_browseButton.top = new FormAttachment(comboFileFolder, 0, SWT.TOP);
       buttonBrowseFileFolder.setLayoutData(fd_browseButton);
       buttonBrowseFileFolder.setText(Messages.SharedLabel_Browse);

       // Loading runs before listener setup, so combo changes made while loading never reach
       // signalModified.
       copyModelDataToControl();
       addControlListeners();
   }
   

   /**
    * Load the file/folder details from the MRU list into
    * the user controls.
    */
   private void copyModelDataToControl() {   
       mruList.loadCombo(comboFileFolder);
       // fileFolder becomes whatever text loadCombo left in the combo, possibly empty.
       this.fileFolder = comboFileFolder.getText();
       
       redraw();
   }

   /**
    * Copy out the file or folder from the UI control to the data model.
    */
   public void copyControlDataToModel() {
       // Makes on demand the same copy the modify listener makes on each edit.
       fileFolder = comboFileFolder.getText();
   }

   /**
    * Check whether the control has all the needed values to be complete.
    * 
    * @return
    */
   public boolean isControlComplete() {
       // Checks fileFolder: it must be an existing file in source mode and an existing folder
       // otherwise.
       if (selectExistingSource) {
           return Util.isValidFile(fileFolder);
       } else {
           return Util.isValidFolder(fileFolder);
       }
   }

   // Allows subclassing of this SWT composite
   protected void checkSubclass() {
   }

   private void signalModified() {
       // Listeners on the parent receive SWT.Modify; a null event lets SWT create one.
       this.getParent().notifyListeners(SWT.Modify, null);
   }

   private void addControlListeners() {
	   comboFileFolder.addModifyListener(new ModifyListener() {
		   public void modifyText(ModifyEvent e) {
			   fileFolder = comboFileFolder.getText();
			   signalModified();
		   }
	   });
	
	   buttonBrowseFileFolder.addSelectionListener(new SelectionAdapter() {
		   public void widgetSelected(SelectionEvent e) {
	           String path;
	           
	           if (selectExistingSource) {
		           FileDialog dlg = new FileDialog(getShell());
		           dlg.setText(Messages.PEConfigFileControl_0);
		           dlg.setFilterExtensions(new String[] { "*.xml" });
		           // An existing file is preselected; any other text becomes the starting
		           // directory.
		           if (Util.isValidFile(comboFileFolder.getText())) {
		               dlg.setFileName(comboFileFolder.getText());
	           	   	}
	           	   	else {
	               	dlg.setFilterPath(comboFileFolder.getText());
	           	   	}
	               path = dlg.open();
	           }
	           else {
	               DirectoryDialog dlg = new DirectoryDialog(getShell());
	               dlg.setText(Messages.PEConfigFileControl_1);
	               // Unlike the file branch, the start directory is set only when the directory
	               // derived from the combo text is a valid folder; otherwise the dialog keeps its
	               // own default.
	               if (Util.isValidFolder(Util.getValidDirectoryName(comboFileFolder.getText()))) {
	            	   dlg.setFilterPath(Util.getValidDirectoryName(comboFileFolder.getText()));
	               }
	               path = dlg.open();
	           }
	           // null means the dialog was cancelled; setText also fires the modify listener, so
	           // fileFolder and the signal are updated there too.
	           if (path != null) {
	               comboFileFolder.setText(path);
	               fileFolder = path;
	               signalModified();
	           }
	       }
	   });
   }
}
