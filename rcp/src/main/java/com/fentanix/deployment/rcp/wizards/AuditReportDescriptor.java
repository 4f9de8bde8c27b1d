/*
 * SWT composite where the user picks an HTML audit report file from a combo with a Browse button
 * and sets two check boxes: include details and view reports. Values persist as MRU entries under
 * the name "DeploymentManager". The four-argument constructor derives the two check-box keys from
 * the file key, loads stored values into the controls and attaches listeners only after that, so
 * loading never counts as a user change. Listeners then keep auditReportFile, includeDetails and
 * viewReports in step with the controls, and file changes send a Modify event to the parent.
 * Callers read the getters, test isControlComplete and call updateMRU to store the current
 * choices.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.MRUItem;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class AuditReportDescriptor extends org.eclipse.swt.widgets.Composite
{
// UI Elements
   protected Combo comboAuditReportFile;
   protected Button browseComboAuditReportFile;
   /**
    * MRU key for the file history; while it is null, updateMRU skips the file entry.
    */
   protected String auditFileMRUKey = null;
   /**
    * Mirrors the combo text; updated by the modify listener, the browse handler and
    * copyControlDataToModel.
    */
   protected String auditReportFile = ""; //$NON-NLS-1$

   /**
    * Derived from the file key by the four-argument constructor. It stays null with the
    * two-argument one, so that check box is neither loaded from nor saved to the MRU.
    */
   protected String includeDetailsMRUKey = null;
   protected Button btnIncludeDetails;
   protected boolean includeDetails  = false;

   protected String viewReportsMRUKey = null;
   protected Button btnViewReports;
   /**
    * Stays true unless a stored MRU value says otherwise.
    */
   protected boolean viewReports = true; // Default is true

   public boolean getIncludeDetailsInReport(){
	   return includeDetails;
   }

   public boolean getViewReports() {
	   return viewReports;
   }

   public String getAuditReportFile()
   {
      return auditReportFile;
   }

   /**
    * Affects only later updateMRU calls; the check-box keys derived in the constructor are not
    * recomputed.
    */
   public void setAuditFileMRUKey(String key)
   {
      auditFileMRUKey = key;
   }

   /**
    * Create the composite.
    *
    * @param parent
    * @param style
    */
   public AuditReportDescriptor(org.eclipse.swt.widgets.Composite parent, int style)
   {
      // Builds the layout only. No values are loaded and no listeners attached, so a component
      // made through this constructor alone does not track user input until addControlListeners is
      // called.
      super(parent, style);
      setLayout(new FormLayout());
      setRedraw(true);

      org.eclipse.swt.widgets.Composite composite = new org.eclipse.swt.widgets.Composite(this, SWT.NONE);
      FormData fd_composite = new FormData();
      // The outer area is fixed at 5 to 118 pixels from the top and spans the width minus small
      // margins.
      fd_composite.bottom = new FormAttachment(0, 118);
      fd_composite.right = new FormAttachment(100, -7);
      fd_composite.top = new FormAttachment(0, 5);
      fd_composite.left = new FormAttachment(0, 5);
      composite.setLayoutData(fd_composite);
      composite.setRedraw(true);
      composite.setLayout(new FormLayout());

      Label selectAuditReportLabel = new Label(composite, SWT.NONE);
      FormData fd_selectAuditReportLabel = new FormData();
      fd_selectAuditReportLabel.bottom = new FormAttachment(0, 22);
      fd_selectAuditReportLabel.top = new FormAttachment(0, 5);
      fd_selectAuditReportLabel.left = new FormAttachment(0, 5);
      selectAuditReportLabel.setLayoutData(fd_selectAuditReportLabel);
      selectAuditReportLabel.setText(Messages.AuditReportDescriptor_1);

      org.eclipse.swt.widgets.Composite composite_1 = new org.eclipse.swt.widgets.Composite(composite, SWT.NONE);
      // The label's right edge lines up with the right edge of the row holding the combo and
      // button.
      fd_selectAuditReportLabel.right = new FormAttachment(composite_1, 0,
         SWT.RIGHT);
      composite_1.setRedraw(true);
      FormData fd_composite_1 = new FormData();
      fd_composite_1.bottom = new FormAttachment(0, 56);
      fd_composite_1.right = new FormAttachment(100, -5);
      fd_composite_1.top = new FormAttachment(0, 23);
      fd_composite_1.left = new FormAttachment(0, 5);
      composite_1.setLayoutData(fd_composite_1);
      composite_1.setLayout(new FormLayout());

      comboAuditReportFile = new Combo(composite_1, SWT.NONE);
      FormData fd_CIReportFile = new FormData();
      fd_CIReportFile.bottom = new FormAttachment(0, 25);
      fd_CIReportFile.top = new FormAttachment(0, 5);
      fd_CIReportFile.left = new FormAttachment(0, 3);
      comboAuditReportFile.setLayoutData(fd_CIReportFile);

      browseComboAuditReportFile = new Button(composite_1, SWT.NONE);
      // The combo stretches to 5 pixels left of the Browse button, and the button is pinned 108 to
      // 8 pixels from the right edge, which makes it 100 pixels wide.
      fd_CIReportFile.right = new FormAttachment(browseComboAuditReportFile,
         -5, SWT.LEFT);
      FormData fd_browseButton = new FormData();
      fd_browseButton.left = new FormAttachment(100, -108);
      fd_browseButton.right = new FormAttachment(100, -8);
      fd_browseButton.bottom = new FormAttachment(browseComboAuditReportFile, 5,
         SWT.BOTTOM);
      fd_browseButton.top = new FormAttachment(browseComboAuditReportFile, 4,
         SWT.TOP);
      browseComboAuditReportFile.setLayoutData(fd_browseButton);
      browseComboAuditReportFile.setText(Messages.SharedLabel_Browse);

      btnIncludeDetails = new Button(composite, SWT.CHECK | SWT.LEFT);
      final FormData fd_IncludeDetailsButton = new FormData();
      // The check boxes stack below the file row, left-aligned with the label.
      fd_IncludeDetailsButton.top = new FormAttachment(composite_1, 6);
      fd_IncludeDetailsButton.left = new FormAttachment(selectAuditReportLabel, 0, SWT.LEFT);
      btnIncludeDetails.setLayoutData(fd_IncludeDetailsButton);
      btnIncludeDetails.setText(Messages.AuditReportDescriptor_2);

      btnViewReports = new Button(composite, SWT.CHECK | SWT.LEFT);
      final FormData fd_ViewReportButton = new FormData();
      fd_ViewReportButton.top = new FormAttachment(btnIncludeDetails, 6);
      fd_ViewReportButton.left = new FormAttachment(selectAuditReportLabel, 0, SWT.LEFT);
      btnViewReports.setLayoutData(fd_ViewReportButton);
      btnViewReports.setText(Messages.AuditReportDescriptor_3);

   }

   /**
    * Sends the parent's Modify listeners an event whose data is "AuditReportDescriptor_Changed",
    * so they can tell this source apart; with no parent, nothing is sent.
    */
   protected void signalModified()
   {
      final org.eclipse.swt.widgets.Composite parent = this.getParent();
      if (parent != null)
      {
         final org.eclipse.swt.widgets.Event evnt = new org.eclipse.swt.widgets.Event();
         final String EVENT_OBJECT = "AuditReportDescriptor_Changed"; //$NON-NLS-1$
         evnt.data = EVENT_OBJECT;
         parent.notifyListeners(SWT.Modify, evnt);
      }
   }

   /**
    * Allows this composite to be subclassed; performs no check.
    */
   protected void checkSubclass()
   {
   }

   /**
    * Adds listeners to the various UI Controls to monitor their manipulations
    */
   protected void addControlListeners()
   {
      // Fires on every keystroke and on any setText, updating the field and notifying the parent
      // each time.
      comboAuditReportFile.addModifyListener(new ModifyListener()
      {
         @Override
         public void modifyText(ModifyEvent e)
         {
            auditReportFile = comboAuditReportFile.getText();
            signalModified();
         }
      });
      browseComboAuditReportFile.addSelectionListener(new SelectionAdapter()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            final FileDialog dlg = new FileDialog(AuditReportDescriptor.this.getShell());
            dlg.setText(Messages.AuditReportDescriptor_4);
            dlg.setFilterExtensions(new String[]
            {"*.html"}); //$NON-NLS-1$
            // A valid file makes the dialog start on that file; otherwise the combo text is tried
            // as the starting directory.
            if (Util.isValidFile(comboAuditReportFile.getText()))
            {
               dlg.setFileName(comboAuditReportFile.getText());
            }
            else
            {
               dlg.setFilterPath(comboAuditReportFile.getText());
            }
            // open returns null on cancel, which leaves the combo and the field untouched.
            final String filename = dlg.open();
            if (filename != null)
            {
               // setText also runs the modify listener above, so the parent gets the Modify event
               // from there as well as from the call below.
               comboAuditReportFile.setText(filename);
               auditReportFile = comboAuditReportFile.getText();
               signalModified();
            }

         }
      });

      // Syncs the box with the field, which copyModelDataToControl may have replaced with a stored
      // value.
      btnIncludeDetails.setSelection(includeDetails);

      btnIncludeDetails.addListener(SWT.Selection, new  Listener(){

		@Override
		public void handleEvent(Event event) {
			// The type check passes every time, since the listener is registered only for
			// SWT.Selection.
			if(event.type == SWT.Selection){
				includeDetails = btnIncludeDetails.getSelection();
			}
		}

      });

      // Same sync as for include details; without a stored value the box starts checked because
      // the field defaults to true.
      btnViewReports.setSelection(viewReports);

      btnViewReports.addListener(SWT.Selection, new Listener(){
    	  	@Override
    	  	public void handleEvent(Event event){
    	  		if(event.type == SWT.Selection){
    	  			viewReports = btnViewReports.getSelection();
    	  		}
    	  	}
      });

   }

   /**
    * Builds an MRU key of the form "[optionName]fileKey".
    */
   private static String makeMRUKey(String optionName, String fileKey)
   {
      // Example: "ViewReport" with file key "auditFile" gives "[ViewReport]auditFile", so each
      // check box gets its own entry derived from the file key.
      final String mruKey = "[" + optionName + "]" + fileKey;
      return mruKey;
   }


   /**
    * Create the composite.
    *
    * @param parent
    * @param style
    */
   public AuditReportDescriptor(org.eclipse.swt.widgets.Composite parent, int style,
         String theAuditFileMRUKey, String theLabel)
   {
      this(parent, style);
      auditFileMRUKey = theAuditFileMRUKey;
      // With a null file key these become "[IncludeDetails]null" and "[ViewReport]null", because
      // string concatenation prints null as text.
      includeDetailsMRUKey = makeMRUKey("IncludeDetails", theAuditFileMRUKey); //$NON-NLS-1$
      viewReportsMRUKey = makeMRUKey("ViewReport", theAuditFileMRUKey); //$NON-NLS-1$
      copyModelDataToControl(theLabel);
      addControlListeners();
   }

   /**
    * Copies data associated with this composite and its controls from the MRU
    */
   protected void copyModelDataToControl(String theLabel)
   {
      // The name, key and size 5 match those in updateMRU, so reading and writing use the same
      // list.
      final MRUList auditFileMRUList = new MRUList(
            "DeploymentManager", auditFileMRUKey, 5); //$NON-NLS-1$
      auditFileMRUList.setMandatoryEntry(theLabel);
      // loadCombo's return value becomes the initial file; a null result turns into empty combo
      // text at the end of this method.
      auditReportFile = auditFileMRUList.loadCombo(comboAuditReportFile);

      if (includeDetailsMRUKey != null) {
    	  final MRUItem mruIncludeDetails = new MRUItem("DeploymentManager", includeDetailsMRUKey); //$NON-NLS-1$
    	  final Boolean bVal = mruIncludeDetails.getBooleanValue();

    	  // A null stored value keeps the field's default (false for details, true for view
    	  // reports) and leaves the box unchanged.
    	  if  (bVal != null)
    	  {
    		  includeDetails = bVal.booleanValue();
    		  mruIncludeDetails.setSelection(btnIncludeDetails);
    	  }
      }

      if (viewReportsMRUKey != null) {
    	  final MRUItem mruViewReports = new MRUItem("DeploymentManager", viewReportsMRUKey); //$NON-NLS-1$
    	  final Boolean bVal = mruViewReports.getBooleanValue();

    	  if (bVal != null)
    	  {
    		  viewReports = bVal.booleanValue();
    		  mruViewReports.setSelection(btnViewReports);
    	  }
      }
      // Sets the combo text last so the displayed text matches auditReportFile after loading.
      comboAuditReportFile.setText(auditReportFile != null ? auditReportFile : ""); //$NON-NLS-1$
   }

   public void copyControlDataToModel()
   {
      // Reads the combo text without notifying the parent.
      auditReportFile = comboAuditReportFile.getText();
   }

   public void updateMRU()
   {
      // Empty file text is not added to the history; the check-box states are saved either way.
      if (auditFileMRUKey != null)
      {
         final String text = comboAuditReportFile.getText();
         if (text.length() > 0)
         {
            final MRUList auditFileMRUList = new MRUList("DeploymentManager", //$NON-NLS-1$
                  auditFileMRUKey, 5);
            auditFileMRUList.addEntry(text);
         }
      }

      if (includeDetailsMRUKey != null)
      {
    	  new MRUItem("DeploymentManager", includeDetailsMRUKey).setValue(btnIncludeDetails); //$NON-NLS-1$
      }

      if (viewReportsMRUKey != null)
      {
    	  new MRUItem("DeploymentManager", viewReportsMRUKey).setValue(btnViewReports); //$NON-NLS-1$
      }

   }

   /**
    * Checks only that some text is present, so an empty string counts as incomplete; the path
    * itself is not checked here.
    */
   public boolean isControlComplete()
   {
      final boolean auditReportFileValid = auditReportFile != null &&
            auditReportFile.length() > 0;
      return auditReportFileValid;
   }

   @Override
   public boolean setFocus()
   {
      return super.setFocus();
   }

}
