/*
 * Reusable SWT composite that edits the settings of a validation report. It offers the change
 * impact report path as an editable combo filled from an MRU list, with a Browse button, plus a
 * maximum failures count and two check boxes. The fields changeImpactFile, failuresLimit,
 * usingIncludeDetails and usingViewReports are the model, and listeners copy each edit into them.
 * Path and limit edits also fire SWT.Modify on the parent so an enclosing page can refresh. The
 * four-argument constructor builds the widgets, loads the default path and MRU items, and only
 * then attaches listeners.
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
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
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
import org.eclipse.swt.widgets.Text;

public class ValidationReportDescriptor extends Composite {

	protected String changeImpactMRUKey = null;
	protected String changeImpactFile = "";
	/**
	 * Defaults to 100; 0 is stored when the limit field is emptied and means no limit.
	 */
	protected Long failuresLimit = 100L;
	protected boolean usingIncludeDetails = false;
	protected boolean usingViewReports = true;
	protected Text textFailuresLimit;
	protected Combo comboChangeImpactReportFile;
	protected Button browseComboChangeImpactReportFile;
	protected Button btnIncludeDetails;
	protected Button btnViewReports;

	public boolean getUseIncludeDetailsInReport() {
		return usingIncludeDetails;
	}

	public long getFailuresLimit() {
		return failuresLimit;
	}

	public boolean getUseViewReports() {
		return usingViewReports;
	}

	public String getChangeImpactFile() {
		return changeImpactFile;
	}

	public void setChangeImpactMRUKey(String key) {
		changeImpactMRUKey = key;
	}

	/**
	 * Create the composite.
	 * 
	 * @param parent
	 * @param style
	 */
	public ValidationReportDescriptor(Composite parent, int style) {
		// Builds the widgets only; listeners and initial values come from the four-argument
		// constructor, so a composite made with this constructor alone never updates its model
		// from user edits.
		super(parent, style);
		FormLayout formLayout = new FormLayout();
		setLayout(formLayout);
		this.setRedraw(true);

		Composite composite = new Composite(this, SWT.NONE);
		FormData fd_composite = new FormData();
		// The inner area spans 5 to 150 pixels from the top, and its rows are stacked by fixed
		// offsets: title label 5-22, path row 23-56, failures limit near 61, include details at 85
		// and view reports at 110.
		fd_composite.bottom = new FormAttachment(0, 150);
		fd_composite.right = new FormAttachment(100, -7);
		fd_composite.top = new FormAttachment(0, 5);
		fd_composite.left = new FormAttachment(0, 5);
		composite.setLayoutData(fd_composite);
		composite.setRedraw(true);
		composite.setLayout(new FormLayout());

		Label selectCIReportLabel = new Label(composite, SWT.NONE);
		FormData fd_selectCIReportLabel = new FormData();
		fd_selectCIReportLabel.bottom = new FormAttachment(0, 22);
		fd_selectCIReportLabel.top = new FormAttachment(0, 5);
		fd_selectCIReportLabel.left = new FormAttachment(0, 5);
		selectCIReportLabel.setLayoutData(fd_selectCIReportLabel);
		selectCIReportLabel.setText(Messages.ValidationReportDescriptor_1);

		// Change Impact Report text box composite
		Composite fileComposite = new Composite(composite, SWT.NONE);
		fd_selectCIReportLabel.right = new FormAttachment(fileComposite, 0, SWT.RIGHT);
		fileComposite.setRedraw(true);
		FormData fd_fileComposite = new FormData();
		fd_fileComposite.bottom = new FormAttachment(0, 56);
		fd_fileComposite.right = new FormAttachment(100, -5);
		fd_fileComposite.top = new FormAttachment(0, 23);
		fd_fileComposite.left = new FormAttachment(0, 5);
		fileComposite.setLayoutData(fd_fileComposite);
		fileComposite.setLayout(new FormLayout());

		comboChangeImpactReportFile = new Combo(fileComposite, SWT.NONE);
		FormData fd_CIReportFile = new FormData();
		fd_CIReportFile.bottom = new FormAttachment(0, 25);
		fd_CIReportFile.top = new FormAttachment(0, 5);
		fd_CIReportFile.left = new FormAttachment(0, 3);
		comboChangeImpactReportFile.setLayoutData(fd_CIReportFile);

		// Now add the Browse button
		browseComboChangeImpactReportFile = new Button(fileComposite, SWT.NONE);
		fd_CIReportFile.right = new FormAttachment(browseComboChangeImpactReportFile, -5, SWT.LEFT);
		FormData fd_browseButton = new FormData();
		// Browse is pinned to the right edge and is 52 pixels wide (57 to 5 pixels before the
		// edge); the combo stretches up to 5 pixels left of it.
		fd_browseButton.left = new FormAttachment(100, -57);
		fd_browseButton.right = new FormAttachment(100, -5);
		fd_browseButton.bottom = new FormAttachment(browseComboChangeImpactReportFile, 23, SWT.TOP);
		fd_browseButton.top = new FormAttachment(browseComboChangeImpactReportFile, 4, SWT.TOP);
		browseComboChangeImpactReportFile.setLayoutData(fd_browseButton);
		browseComboChangeImpactReportFile.setText(Messages.SharedLabel_Browse);

		btnIncludeDetails = new Button(composite, SWT.LEFT | SWT.CHECK);
		FormData fd_IncludeDetailsButton = new FormData();
		fd_IncludeDetailsButton.top = new FormAttachment(0, 85);
		fd_IncludeDetailsButton.left = new FormAttachment(0, 5);
		btnIncludeDetails.setLayoutData(fd_IncludeDetailsButton);
		btnIncludeDetails.setText(Messages.ValidationReportDescriptor_7);

		btnViewReports = new Button(composite, SWT.LEFT | SWT.CHECK);
		FormData fd_ViewReportButton = new FormData();
		fd_ViewReportButton.left = new FormAttachment(0, 5);
		fd_ViewReportButton.top = new FormAttachment(0, 110);
		btnViewReports.setLayoutData(fd_ViewReportButton);
		btnViewReports.setText(Messages.ValidationReportDescriptor_8);

		// Maximum Number of failures
		Label maximumNumberOfLabel = new Label(composite, SWT.NONE);
		FormData fd_maximumNumberOfLabel = new FormData();
		fd_maximumNumberOfLabel.top = new FormAttachment(0, 63);
		fd_maximumNumberOfLabel.left = new FormAttachment(0, 5);
		maximumNumberOfLabel.setLayoutData(fd_maximumNumberOfLabel);
		maximumNumberOfLabel.setText(Messages.ValidationReportDescriptor_5);

		textFailuresLimit = new Text(composite, SWT.BORDER);
		FormData fd_text = new FormData();
		fd_text.top = new FormAttachment(0, 61);
		fd_text.left = new FormAttachment(maximumNumberOfLabel, 5, SWT.DEFAULT);
		textFailuresLimit.setLayoutData(fd_text);

	}

	/**
	 * Sends SWT.Modify with no event data to the parent's listeners, where the hosting wizard page
	 * refreshes its buttons; check-box changes do not call this.
	 */
	protected void signalModified() {
		Composite parent = this.getParent();
		if (parent != null) {
			parent.notifyListeners(SWT.Modify, null);
		}
	}

	protected void addControlListeners() {
		comboChangeImpactReportFile.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				changeImpactFile = comboChangeImpactReportFile.getText();
				signalModified();
			}
		});

		browseComboChangeImpactReportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell());
				dlg.setText(Messages.ValidationReportDescriptor_4);
				dlg.setFilterExtensions(new String[] { "*.xml" });
				// An existing file is preselected in the dialog; any other text is used as the
				// starting folder.
				if (Util.isValidFile(comboChangeImpactReportFile.getText()))
					dlg.setFileName(comboChangeImpactReportFile.getText());
				else
					dlg.setFilterPath(comboChangeImpactReportFile.getText());

				String filename = dlg.open();
				if (filename != null) {
					comboChangeImpactReportFile.setText(filename);
					changeImpactFile = comboChangeImpactReportFile.getText();
					signalModified();
				}
			}
		});

		textFailuresLimit.setText(failuresLimit.toString());
		textFailuresLimit.addVerifyListener(new VerifyListener() {
			@Override
			public void verifyText(VerifyEvent e) {
				// Only digits, Backspace and Delete are accepted from typed keys; pasted or set text
				// must be all digits.
				e.doit = e.character == SWT.DEL || // Delete
						e.character == '\b' || // Backspace
						(e.character >= '0' && e.character <= '9') || // 0-9
						(e.character == 0 && e.text != null && e.text.matches("[0-9]*")); // pasted or set text
			}
		});
		textFailuresLimit.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String txt = textFailuresLimit.getText();
				// Only digits reach here, but Long.parseLong throws NumberFormatException for
				// values above 9223372036854775807.
				if (txt != null && !txt.equalsIgnoreCase("")) {
					failuresLimit = Long.parseLong(txt);
				} else {
					failuresLimit = 0L; // no limit
				}
				signalModified();
			}
		});

		// Widget state is filled from the model before listeners are attached; the check boxes
		// update only the model and do not signal the parent.
		btnIncludeDetails.setSelection(usingIncludeDetails);
		btnIncludeDetails.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.type == SWT.Selection) {
					usingIncludeDetails = btnIncludeDetails.getSelection();
				}
			}
		});

		btnViewReports.setSelection(usingViewReports);
		btnViewReports.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.type == SWT.Selection) {
					usingViewReports = btnViewReports.getSelection();
				}
			}
		});
	}

	public ValidationReportDescriptor(Composite parent, int style, String changeImpactMRUKey, String defaultChangeImpactFile) {
		this(parent, style);
		this.changeImpactMRUKey = changeImpactMRUKey;
		// updateControl runs before addControlListeners, so filling the combo and limit field here
		// changes no model value and sends no SWT.Modify.
		updateControl(defaultChangeImpactFile);
		addControlListeners();
	}

	public void updateControl(String defaultValue) {
		initializeDefaultValues(defaultValue);
		copyModelDataToControl();
	}

	/**
	 * Initializes the default values. The defaultValue passed in parameter is used
	 * as the change impact report file when that file is still empty.
	 */
	protected void initializeDefaultValues(String defaultValue) {
		// Only a null or empty path is replaced: after construction with an empty default, the
		// hosting page's first call supplies its proposed path, and later calls keep whatever the
		// user chose.
		if (changeImpactFile == null || changeImpactFile.length() == 0) {
			changeImpactFile = defaultValue;
		}
	}

	protected void copyModelDataToControl() {

		String temp = changeImpactFile;

		if (changeImpactMRUKey != null) {
			// Reads the stored entries for this key; when there are any, they become the combo's
			// drop-down items, otherwise the items stay as they were.
			MRUList mruList = new MRUList("DeploymentManager", changeImpactMRUKey, 5);
			String[] mruArray = mruList.getStringArray();
			if (mruArray.length > 0) {
				comboChangeImpactReportFile.setItems(mruArray);
				if ((changeImpactFile == null || changeImpactFile.isEmpty()) && temp != null && !temp.isEmpty()) {
					changeImpactFile = temp;
				}
			}
		}
		// Once listeners are attached, setting the combo text fires its modify listener, which
		// copies the same value back into changeImpactFile and signals the parent.
		comboChangeImpactReportFile.setText((changeImpactFile != null) ? changeImpactFile : "");
		textFailuresLimit.setText(failuresLimit.toString());
	}

	/**
	 * Pulls the current widget values into the model using the limit field's parse rule; the check
	 * boxes are not read here.
	 */
	public void copyControlDataToModel() {
		// Change Impact Report
		changeImpactFile = comboChangeImpactReportFile.getText();
		String txt = textFailuresLimit.getText();
		if (txt != null && !txt.equalsIgnoreCase("")) {
			failuresLimit = Long.parseLong(txt);
		} else {
			failuresLimit = 0L; // no limit
		}
	}

	/**
	 * Records the current combo text as a recent entry; nothing is stored when no MRU key was
	 * given or the combo is empty.
	 */
	public void updateMRU() {
		if (changeImpactMRUKey != null) {
			String text = comboChangeImpactReportFile.getText();
			if (!"".equals(text)) {
				MRUList mruList = new MRUList("DeploymentManager", changeImpactMRUKey, 5);
				mruList.addEntry(text);
			}
		}
	}

	public boolean isControlComplete() {
		// The path is checked on the model but the limit on the raw field text, so an emptied
		// limit field makes the control incomplete even though failuresLimit reads 0.
		boolean changeImpactFileValid = (changeImpactFile.length() > 0);
		boolean failuresLimitValid = (textFailuresLimit.getText().length() > 0);

		if (changeImpactFileValid && failuresLimitValid) {
			return true;
		}
		return false;
	}

	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public boolean setFocus() {
		// Implement this method it this class needs to set the focus on a proper
		// control
		return super.setFocus();
	}
}
