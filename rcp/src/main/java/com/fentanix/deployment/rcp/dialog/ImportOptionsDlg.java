/*
 * Presents a resizable JFace dialog for editing an ImportOptionSet. It builds radio, check-box and
 * combo controls with SWT FormLayout and fills them from a clone of the caller's set through
 * setOptionControls. getOptionsFromControls reads them back into a fresh set. Shared selection and
 * modify listeners mark the dialog dirty unless suppressDirtyFlag is set; OK and Cancel then
 * prompt, and OK requires a successful savePressed write to an XML file before closing. Choosing
 * the specific-storage-policy option calls retrieveStoragePolicies, which reads the data set
 * catalog, logs into the environment's domain and caches policy name-to-id pairs in
 * mapStoragePolicy for the policies combo.
 */
package com.fentanix.deployment.rcp.dialog;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DataSetCatalog;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;
import com.fentanix.deployment.rcp.wizards.ImportOptionsWizardPageGeneral;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ImportOptionsDlg extends Dialog {
	
	/**
	 * Shared by retrieveStoragePolicies and loginToDomain to record engine and abort errors that
	 * are also shown to the user in a message box.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(ImportOptionsDlg.class, SubSystem.FDM);
	
	// Save path to last loaded option set file to prevent re-loading file repeatedly
	private String previousOptionSetPath = null;
	/**
	 * Data set folder whose catalog is currently held in catalog; retrieveStoragePolicies rereads
	 * the catalog only when the folder differs, and resets this to null after a failed read so the
	 * next call tries again.
	 */
	private String previousDeployDataSet = null;
	
	/**
	 * Recently used report file names, keyed per environment; loadMRULists creates it before the
	 * report combo is built, because createDialogArea fills that combo from it.
	 */
	private MRUList mruReportFileName;
	
	/**
	 * True once any control changes after the dialog is built; change it only through setDirty so
	 * the title marker stays in step with it.
	 */
	private boolean isDirty = false;

	/**
	 * Read-only display of the loaded option set path; its text also seeds the file name and
	 * folder of the save dialog.
	 */
	private Text textOptionSet;
	
	/**
	 * The three update radios share one Group, so the user can pick only one of them; code that
	 * calls setSelection must still clear the other buttons itself.
	 */
	private Group updateOptionsGroup;
	private Button updateIfNewerButton;
	private Button updateAlwaysButton;
	private Button neverUpdateButton;

	/**
	 * neverCreateButton is disabled and cleared whenever neverUpdateButton is selected, so "never
	 * update" always goes with "create if new".
	 */
	private Group createOptionsGroup;
	private Button createIfNewButton;
	private Button neverCreateButton;

	/**
	 * Workflow configuration choice, read as Merge or Overwrite in getOptionsFromControls.
	 */
	private Group workflowOptionsGroup;
	private Button peImportMergeButton;
	private Button peImportOverwriteButton;

	/**
	 * Each check box maps one-to-one to a boolean of ImportOptionSet in both
	 * getOptionsFromControls and setOptionControls.
	 */
	private Button importSecurityWhenButton;
	private Button importRetentionWhenButton;
	private Button removePropertyDefsWhenButton;
	private Button importOwnerWhenButton;
	private Button importObjectIdButton;
	private Button maintainSystemPropertiesButton;
	private Button transferWorkflowsButton;

	/**
	 * The delete-files check box and the report combo live in a separate file options group that
	 * createDialogArea builds, not in auditOptionsGroup.
	 */
	private Group auditOptionsGroup;
	private Button importOnlyButton;
	private Button auditOnlyButton;
	private Button importWithAuditButton;
	private Button deleteFilesOnErrorButton;
	private Combo comboReportFileName;
	
	/**
	 * Enabled only while neverCreateButton is selected; otherwise the buttons are forced to
	 * "update all".
	 */
	private Group updatePropsOptionsGroup;
	private Button updateAllPropsButton;
	private Button updateLocalizedPropsButton;
	
	/**
	 * The option combo index is the StoragePolicyChoice ordinal; the policies combo lists the keys
	 * of mapStoragePolicy and is enabled only for index indexUseStoragePolicy.
	 */
	private Combo comboStoragePolicies;
	private Combo comboStoragePolicyOption;
	
	/**
	 * comboScripts only displays the joined script names; the script lists themselves live in
	 * currentOptionSet and are edited through the browse button.
	 */
	private Combo comboScripts;
	private Button buttonBrowseScripts;

	/**
	 * Cached across retrieveStoragePolicies calls; when the data set changes, ecmdom is logged out
	 * and both are rebuilt.
	 */
	private DataSetCatalog catalog = null;
	private ECMDomain ecmdom = null;

	/**
	 * Working copy owned by this dialog: cloned in the constructor and replaced by clearPressed
	 * and savePressed. It supplies the environment, data set folder and script lists, which have
	 * no controls of their own.
	 */
	private ImportOptionSet currentOptionSet;
	
	private boolean isLoaded = false;
	private boolean isChanged = false;
	
	/**
	 * Selects the window title: Analyze gets ImportOptionsDlg_25, Import gets ImportOptionsDlg_7.
	 */
	private ImportOptionsWizardPageGeneral.Context context = null;

	/**
	 * Maps policy name to id in the order the object store returned them. It stays null until a
	 * fetch succeeds; after that, retrieveStoragePolicies returns at once, so the policies are
	 * fetched at most once per dialog.
	 */
	private LinkedHashMap<String, String> mapStoragePolicy = null;
	
	/**
	 * Looks up the name of the storage policy with the given id.
	 * 
	 * @param id the storage policy id
	 * @return the policy name, or null if it is not known
	 */
	public String getStoragePolicyName(String id)
	{
		// Reverse lookup by a linear scan over the values, where the first match in insertion
		// order wins. For example, with {"Default"->"x1", "Archive"->"x2"} and id "x2", the result
		// is "Archive". A null id or an unfetched map gives null.
		String policyName = null;
		if (mapStoragePolicy != null) {

			Set<String> keySet = mapStoragePolicy.keySet();
			Iterator<String> itKey = keySet.iterator();
			while (itKey.hasNext()) {
				String key = itKey.next();
				String value = mapStoragePolicy.get(key);
				if (id != null && id.equals(value)) {
					policyName = key;
					break;
				}
			}
		}

		return policyName;
	}

	/**
	 * Custom button id for Clear, routed by buttonPressed; it must differ from the standard
	 * IDialogConstants ids.
	 */
	private static final int CLEAR_ID = 1026;

	/**
	 * Call order sets the button order: Clear, then OK, which is the default button, then Cancel.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, CLEAR_ID, Messages.ImportOptionsDlg_1, false);
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Standard ids are sent to this class's own okPressed and cancelPressed, which add the dirty
	 * prompts; any other id is ignored.
	 */
	protected void buttonPressed(int buttonId) {
		switch (buttonId) {
		case IDialogConstants.CANCEL_ID:
			cancelPressed();
			break;
		case IDialogConstants.OK_ID:
			okPressed();
			break;
		case CLEAR_ID:
			clearPressed();
			break;
		}
	}

	/**
	 * This is false intially and then true as soon as any values
	 * are changed.
	 */
	protected void setDirty(boolean dirty) {

		// Acts only on a real change, so repeated setDirty(true) calls from every listener event
		// do not rewrite the title each time.
		if (isDirty != dirty) {
			isDirty = dirty;
			updateDialogTitle(dirty);
		}
	}

	protected void updateDialogTitle(boolean dirty) {

		// Any context other than Analyze, including null, gets the import title here, whereas
		// configureShell shows an empty title for a null context.
		String title = (context == ImportOptionsWizardPageGeneral.Context.Analyze)
				? Messages.ImportOptionsDlg_25 : Messages.ImportOptionsDlg_7;
		if (dirty) {
			// The dirty marker is appended to the title, so title T becomes "T *".
			getShell().setText(
					new StringBuilder(String.valueOf(title)).append(" *") //$NON-NLS-1$
							.toString());
		} else {
			getShell().setText(title);
		}
	}

	protected void okPressed() {

		// A dirty dialog can close with OK only after the user confirms and the options are
		// written to a file; declining either prompt leaves the dialog open.
		if (isDirty) {
			// if the option differ from the loaded option
			// set, ask if they would like to save the changes
			MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.OK
					| SWT.CANCEL | SWT.ICON_WARNING);

			msgBox.setMessage(Messages.ImportOptionsDlg_29); 
			msgBox.setText(Messages.ImportOptionsDlg_30); 
			int retVal = msgBox.open();

			if (retVal != SWT.OK) {
				// cancel currently open
				return;
			} else if (!savePressed()) {
				// cancel selected from file browser
				// return to the dialog
				return;
			}
			// Cleared before closing so the title drops its marker and a second OK press would not
			// prompt again.
			setDirty(false);
		}

		super.okPressed();
	}

	protected void cancelPressed() {

		// The prompt asks whether to discard changes; Cancel in the prompt keeps the dialog open.
		if (isDirty) {
			// if the option differ from the loaded option
			// set, ask if they would like to save the changes
			MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.OK
					| SWT.CANCEL | SWT.ICON_WARNING);
			msgBox.setMessage(Messages.ImportOptionsDlg_31); 
			msgBox.setText(Messages.ImportOptionsDlg_32); 
			int retVal = msgBox.open();

			if (retVal != SWT.OK) {
				return;
			}
			// Resetting the path means a later loadOptionSet call on this instance rereads the
			// file instead of skipping it as already loaded.
			previousOptionSetPath = null;
			super.cancelPressed();
		} else {
			previousOptionSetPath = null;
			super.cancelPressed();
		}
	}

	protected void clearPressed() {

		// reset the option set to the default and update the UI
		// based on the selected environment
		String deployDataSet = currentOptionSet.getDeployDataSet();
		String environment = currentOptionSet.getEnvironment();
		currentOptionSet = new ImportOptionSet(true);
		currentOptionSet.setOptionSetPath(previousOptionSetPath);
		currentOptionSet.setDeployDataSet(deployDataSet);
		currentOptionSet.setEnvironment(environment);
		// Programmatic setSelection sends no SWT selection events, so only text changes in the two
		// combos, through modifyListener, can mark the dialog dirty here.
		setOptionControls(currentOptionSet);
	}

	protected boolean savePressed() {

		// Returns true only when the file was written; a cancelled dialog, a write failure or an
		// AbortOperationException all give false.
		boolean wasSaved = false;
		final String[] FILTER_NAMES = { Messages.ImportOptionsDlg_3, Messages.ImportOptionsDlg_4 }; 

		// Filter extensions pair by index with FILTER_NAMES: XML files first, then all files.
		final String[] FILTER_EXTS = { "*.xml", "*" };

		FileDialog dialog = new FileDialog(Plugin.getShell(), SWT.SAVE);
		dialog.setText(Messages.ImportOptionsDlg_5); 
		dialog.setFilterNames(FILTER_NAMES);
		dialog.setFilterExtensions(FILTER_EXTS);
		String initialFilePath = textOptionSet.getText();
		dialog.setFileName(initialFilePath);
		// The whole current path serves as both the suggested name and the starting folder of the
		// save dialog.
		dialog.setFilterPath(initialFilePath);

		boolean tryAgain = true;
		while (tryAgain) {
			String path = dialog.open();
			if (path != null) {
				// check if it already exists and ask for permission to overwrite
				File file = new File(path);
				// Overwrite confirmation is skipped when the chosen path equals the current one,
				// ignoring case, so saving back to the loaded file asks nothing.
				if (initialFilePath != null
						&& !initialFilePath.equalsIgnoreCase(path)
						&& file.exists()) {
					MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.OK
							| SWT.CANCEL | SWT.ICON_WARNING);
					msgBox.setMessage(NLS.bind(Messages.ImportOptionsDlg_26, path)); 
					msgBox.setText(Messages.ImportOptionsDlg_5); 
					int retVal = msgBox.open();

					if (retVal != SWT.OK) {
						// tryAgain is still true here, so the loop reopens the file dialog for
						// another choice.
						continue;
					}
				}

				try {

					// Nulls are requested so unset values can be detected, then clearGetNull and
					// copyWithDefaults replace them with defaults before writing.
					ImportOptionSet saveOptionSet = getOptionsFromControls(true /* always getNulls when saving */); 
					saveOptionSet.clearGetNull();
					saveOptionSet.copyWithDefaults(saveOptionSet); // replace null with defaults before writing
					// Environment, path and data set come from the wizard at run time, so they are
					// blanked and kept out of the written file.
					saveOptionSet.setEnvironment(null);	// no environment, no path
					saveOptionSet.setOptionSetPath(null);
					saveOptionSet.setDeployDataSet(null);
					if (saveOptionSet.writeOptionsToFile(path)) {
						// After a successful write, the saved values become the working set, with
						// the environment and data set restored and the path pointed at the new
						// file, so getImportOptions returns what was saved.
						ImportOptionSet previousOptionSet = currentOptionSet;
						currentOptionSet = saveOptionSet.clone();
						currentOptionSet.setEnvironment(previousOptionSet.getEnvironment());
						currentOptionSet.setDeployDataSet(previousOptionSet.getDeployDataSet());
						currentOptionSet.setOptionSetPath(path);
						tryAgain = false;
						wasSaved = true;
					} else {
						// error saving the file
						setErrorMessage(Messages.ImportOptionsDlg_6); 
						// With tryAgain false, the continue simply ends the loop and the method
						// returns false.
						tryAgain = false;
						continue;
					}
				} catch (AbortOperationException e) {
					setErrorMessage(e.getLocalizedMessage());
					tryAgain = false;
					continue;
				}

			} else {
				// the user canceled the save file dialog, done
				tryAgain = false;
			}
		}
		return wasSaved;
	}
	
	@Override
	protected void configureShell(Shell shell) {
	    // set icon for dialog
	    ImageDescriptor descriptor = Plugin.getImageDescriptor("res/FN_Deployment_Mgr_multires.ico");
	    Plugin.setShellImage(shell, descriptor);
		if (context == ImportOptionsWizardPageGeneral.Context.Import)
			shell.setText(Messages.ImportOptionsDlg_7);
		else if (context == ImportOptionsWizardPageGeneral.Context.Analyze)
			shell.setText(Messages.ImportOptionsDlg_25);
		else 
			shell.setText("");
		super.configureShell(shell);
	}
	
	public ImportOptionsDlg(Shell parentShell, ImportOptionSet importOptions, ImportOptionsWizardPageGeneral.Context context) 
	{
		// RESIZE is added to the inherited style so the user can enlarge the tall form.
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
	
		// Edits go to a clone, so the caller's set is untouched; callers read the result through
		// getImportOptions.
		this.currentOptionSet = importOptions.clone();
		this.context = context;
	}

	/**
	 * Index of the "specific storage policy on destination" choice in the storage policy option combo.
	 */
	private static final int indexUseStoragePolicy = 2;

	/**
	 * Create contents of the dialog.
	 * 
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Building the controls and calling setText on combos would otherwise fire listeners and
		// mark a fresh dialog dirty; the flag is cleared just before returning.
		suppressDirtyFlag = true;
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FormLayout());

		Control control = null;
		// Must run before the report combo is built, because mruReportFileName.loadCombo fills it
		// further down.
		loadMRULists();

		Label labelOptionSet = new Label(container, SWT.NONE);
		FormData fd_labelOptionSet = new FormData();
		fd_labelOptionSet.top = new FormAttachment(0, 10);
		fd_labelOptionSet.left = new FormAttachment(0, 10);
		fd_labelOptionSet.right = new FormAttachment(100, -5);
		labelOptionSet.setLayoutData(fd_labelOptionSet);
		labelOptionSet.setText(Messages.ImportOptionsDlg_8); 

		textOptionSet = new Text(container, SWT.SINGLE);
		textOptionSet.setEnabled(false);
		FormData fd_textOptionSet = new FormData();
		fd_textOptionSet.left = new FormAttachment(0, 10);
		fd_textOptionSet.right = new FormAttachment(100, -18);
		fd_textOptionSet.top = new FormAttachment(labelOptionSet, 5, SWT.BOTTOM);
		textOptionSet.setLayoutData(fd_textOptionSet);
		textOptionSet.setData(labelOptionSet);
		
		// Created now but laid out later, once standardOptionsGroup exists as the anchor for their
		// FormData; the update and create listeners change their state.
		updatePropsOptionsGroup = new Group(container, SWT.NONE);
		updateAllPropsButton = new Button(updatePropsOptionsGroup, SWT.RADIO);
		updateLocalizedPropsButton = new Button(updatePropsOptionsGroup, SWT.RADIO);

		// update options grouping
		updateOptionsGroup = new Group(container, SWT.NONE);
		updateOptionsGroup.setText(Messages.ImportOptionsWizardPageGeneral_16); 
		FormData fd_updateOptionsGroup = new FormData();
		// The three top groups split the width into thirds, at 33% and 66% with small gaps.
		fd_updateOptionsGroup.right = new FormAttachment(33, -2);

		fd_updateOptionsGroup.top = new FormAttachment(textOptionSet, 6, SWT.BOTTOM);
		fd_updateOptionsGroup.left = new FormAttachment(textOptionSet, 0, SWT.LEFT);
		updateOptionsGroup.setLayoutData(fd_updateOptionsGroup);
		updateOptionsGroup.setLayout(new FormLayout());
		
		updateIfNewerButton = new Button(updateOptionsGroup, SWT.RADIO);
		// These defaults are only shown until setOptionControls applies the option set further
		// down.
		updateIfNewerButton.setSelection(true);
		FormData fd_updateIfNewerButton = new FormData();
		fd_updateIfNewerButton.top = new FormAttachment(0, 5);
		fd_updateIfNewerButton.left = new FormAttachment(0, 5);
		fd_updateIfNewerButton.right = new FormAttachment(100, -5);
		updateIfNewerButton.setLayoutData(fd_updateIfNewerButton);
		updateIfNewerButton.setText(Messages.ImportOptionsWizardPageGeneral_17); 
		// Each radio has two listeners: one adjusts dependent controls, and the shared
		// selectionListener marks the dialog dirty.
		updateIfNewerButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection())
					neverCreateButton.setEnabled(true);
			}
		});
		updateIfNewerButton.addSelectionListener(selectionListener);

		updateAlwaysButton = new Button(updateOptionsGroup, SWT.RADIO);
		FormData fd_updateAlwaysButton = new FormData();
		fd_updateAlwaysButton.top = new FormAttachment(updateIfNewerButton, 5,
				SWT.BOTTOM);
		fd_updateAlwaysButton.left = new FormAttachment(updateIfNewerButton, 0,
				SWT.LEFT);
		fd_updateAlwaysButton.right = new FormAttachment(updateIfNewerButton,
				0, SWT.RIGHT);
		updateAlwaysButton.setLayoutData(fd_updateAlwaysButton);
		updateAlwaysButton.setText(Messages.ImportOptionsWizardPageGeneral_18); 
		updateAlwaysButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (((Button) e.getSource()).getSelection())
					neverCreateButton.setEnabled(true);
			}
		});
		updateAlwaysButton.addSelectionListener(selectionListener);

		neverUpdateButton = new Button(updateOptionsGroup, SWT.RADIO);
		FormData fd_neverUpdateButton = new FormData();
		fd_neverUpdateButton.top = new FormAttachment(updateAlwaysButton, 5,
				SWT.BOTTOM);
		fd_neverUpdateButton.left = new FormAttachment(updateAlwaysButton, 0,
				SWT.LEFT);
		fd_neverUpdateButton.right = new FormAttachment(updateAlwaysButton, 0,
				SWT.RIGHT);
		neverUpdateButton.setLayoutData(fd_neverUpdateButton);
		neverUpdateButton.setText(Messages.ImportOptionsWizardPageGeneral_19); 
		neverUpdateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Selecting "never update" forces "create if new". Programmatic selection does not
				// clear sibling radios, so neverCreateButton is cleared explicitly. The
				// update-properties controls are reset to "update all" and disabled, the same rule
				// setOptionControls applies.
				if (((Button) e.getSource()).getSelection()) {
					neverCreateButton.setSelection(false);
					neverCreateButton.setEnabled(false);
					createIfNewButton.setSelection(true);
					updatePropsOptionsGroup.setEnabled(false);
					updateAllPropsButton.setEnabled(false);
					updateLocalizedPropsButton.setEnabled(false);
					updateAllPropsButton.setSelection(true);
					updateLocalizedPropsButton.setSelection(false);
				}
			}
		});
		neverUpdateButton.addSelectionListener(selectionListener);

		// create options grouping
		createOptionsGroup = new Group(container, SWT.NONE);
		createOptionsGroup.setText(Messages.ImportOptionsWizardPageGeneral_35); 
		FormData fd_createOptionsGroup = new FormData();

		// Top and bottom follow updateOptionsGroup so the three top groups share one row height.
		fd_createOptionsGroup.top = new FormAttachment(updateOptionsGroup, 0,
				SWT.TOP);
		fd_createOptionsGroup.bottom = new FormAttachment(updateOptionsGroup, 0,
				SWT.BOTTOM);
		fd_createOptionsGroup.left = new FormAttachment(33, 3);
		fd_createOptionsGroup.right = new FormAttachment(66, -3);

		createOptionsGroup.setLayoutData(fd_createOptionsGroup);
		createOptionsGroup.setLayout(new FormLayout());

		createIfNewButton = new Button(createOptionsGroup, SWT.RADIO);
		createIfNewButton.setSelection(true);
		FormData fd_createIfNewButton = new FormData();
		fd_createIfNewButton.top = new FormAttachment(0, 5);
		fd_createIfNewButton.left = new FormAttachment(0, 5);
		fd_createIfNewButton.right = new FormAttachment(100, -5);
		createIfNewButton.setLayoutData(fd_createIfNewButton);
		createIfNewButton.setText(Messages.ImportOptionsWizardPageGeneral_36); 
		createIfNewButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// With creation allowed, property update mode does not apply, so the choice is
				// forced to "update all" and locked.
				if (((Button) e.getSource()).getSelection()) {
					updatePropsOptionsGroup.setEnabled(false);
					updateAllPropsButton.setEnabled(false);
					updateLocalizedPropsButton.setEnabled(false);
					updateAllPropsButton.setSelection(true);
					updateLocalizedPropsButton.setSelection(false);
				}
			}
		});
		createIfNewButton.addSelectionListener(selectionListener);

		neverCreateButton = new Button(createOptionsGroup, SWT.RADIO);
		FormData fd_neverCreateButton = new FormData();
		fd_neverCreateButton.top = new FormAttachment(createIfNewButton, 5,
				SWT.BOTTOM);
		fd_neverCreateButton.left = new FormAttachment(createIfNewButton, 0,
				SWT.LEFT);
		fd_neverCreateButton.right = new FormAttachment(createIfNewButton, 0,
				SWT.RIGHT);
		neverCreateButton.setLayoutData(fd_neverCreateButton);
		neverCreateButton.setText(Messages.ImportOptionsWizardPageGeneral_37); 
		neverCreateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Only unlocks the property update controls; whichever of the two radios was
				// selected before stays selected.
				if (((Button) e.getSource()).getSelection()) {
					updatePropsOptionsGroup.setEnabled(true);
					updateAllPropsButton.setEnabled(true);
					updateLocalizedPropsButton.setEnabled(true);
				}
			}
		});
		neverCreateButton.addSelectionListener(selectionListener);

		// workflow options grouping
		workflowOptionsGroup = new Group(container, SWT.NONE);
		workflowOptionsGroup.setText(Messages.ImportOptionsWizardPageGeneral_38); 
		FormData fd_workflowOptionsGroup = new FormData();
		fd_workflowOptionsGroup.left = new FormAttachment(66, 2);

		fd_workflowOptionsGroup.top = new FormAttachment(updateOptionsGroup, 0,
				SWT.TOP);
		fd_workflowOptionsGroup.bottom = new FormAttachment(updateOptionsGroup,
				0, SWT.BOTTOM);
		fd_workflowOptionsGroup.right = new FormAttachment(100, -18);
		workflowOptionsGroup.setLayoutData(fd_workflowOptionsGroup);
		workflowOptionsGroup.setLayout(new FormLayout());
		
		peImportMergeButton = new Button(workflowOptionsGroup, SWT.RADIO);
		peImportMergeButton.setSelection(true);
		FormData fd_peImportMergeButton = new FormData();
		fd_peImportMergeButton.top = new FormAttachment(0, 5);
		fd_peImportMergeButton.left = new FormAttachment(0, 5);
		fd_peImportMergeButton.right = new FormAttachment(100, -5);
		peImportMergeButton.setLayoutData(fd_peImportMergeButton);
		peImportMergeButton.setText(Messages.ImportOptionsWizardPageGeneral_39); 
		peImportMergeButton.addSelectionListener(selectionListener);

		peImportOverwriteButton = new Button(workflowOptionsGroup, SWT.RADIO);
		FormData fd_peImportOverwriteButton = new FormData();
		fd_peImportOverwriteButton.top = new FormAttachment(peImportMergeButton, 5, SWT.BOTTOM);
		fd_peImportOverwriteButton.left = new FormAttachment(peImportMergeButton, 0, SWT.LEFT);
		fd_peImportOverwriteButton.right = new FormAttachment(peImportMergeButton, 0, SWT.RIGHT);
		peImportOverwriteButton.setLayoutData(fd_peImportOverwriteButton);
		peImportOverwriteButton.setText(Messages.ImportOptionsWizardPageGeneral_40); 
		peImportOverwriteButton.addSelectionListener(selectionListener);

		// standard options grouping
		Group standardOptionsGroup = new Group(container, SWT.NONE);
		standardOptionsGroup.setText(Messages.ImportOptionsWizardPageGeneral_11); 
		FormData fd_standardOptionsGroup = new FormData();
		// Left half under the top row; the audit and file groups fill the right half beside it.
		fd_standardOptionsGroup.right = new FormAttachment(50, -3);

		fd_standardOptionsGroup.left = new FormAttachment(updateOptionsGroup, 0,
				SWT.LEFT);
		fd_standardOptionsGroup.top = new FormAttachment(updateOptionsGroup, 5,
				SWT.BOTTOM);
		standardOptionsGroup.setLayoutData(fd_standardOptionsGroup);
		standardOptionsGroup.setLayout(new FormLayout());

		importSecurityWhenButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_importSecurityWhenButton = new FormData();
		fd_importSecurityWhenButton.top = new FormAttachment(0, 5);
		fd_importSecurityWhenButton.left = new FormAttachment(0, 5);
		fd_importSecurityWhenButton.right = new FormAttachment(100, -5);
		importSecurityWhenButton.setLayoutData(fd_importSecurityWhenButton);
		importSecurityWhenButton.setText(Messages.ImportOptionsWizardPageGeneral_12); 
		// Defaults: security, owner, object id and system properties are on; retention, removing
		// property definitions and transferring workflows are off.
		importSecurityWhenButton.setSelection(true);
		importSecurityWhenButton.addSelectionListener(selectionListener);

		importOwnerWhenButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_importOwnerWhenButton = new FormData();
		fd_importOwnerWhenButton.top = new FormAttachment(importSecurityWhenButton, 5, SWT.BOTTOM);
		fd_importOwnerWhenButton.left = new FormAttachment(importSecurityWhenButton, 0, SWT.LEFT);
		fd_importOwnerWhenButton.right = new FormAttachment(importSecurityWhenButton, 0, SWT.RIGHT);
		importOwnerWhenButton.setLayoutData(fd_importOwnerWhenButton);
		importOwnerWhenButton.setText(Messages.ImportOptionsWizardPageGeneral_13); 
		importOwnerWhenButton.setSelection(true);
		importOwnerWhenButton.addSelectionListener(selectionListener);
		
		importObjectIdButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_importObjectIdButton = new FormData();
		fd_importObjectIdButton.top = new FormAttachment(importOwnerWhenButton, 5, SWT.BOTTOM);
		fd_importObjectIdButton.left = new FormAttachment(importOwnerWhenButton, 0, SWT.LEFT);
		fd_importObjectIdButton.right = new FormAttachment(importOwnerWhenButton, 0, SWT.RIGHT);
		importObjectIdButton.setLayoutData(fd_importObjectIdButton);
		importObjectIdButton.setText(Messages.ImportOptionsWizardPageGeneral_14); 
		importObjectIdButton.setSelection(true);
		importObjectIdButton.addSelectionListener(selectionListener);

		maintainSystemPropertiesButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_maintainSystemPropertiesButton = new FormData();
		fd_maintainSystemPropertiesButton.top = new FormAttachment(importObjectIdButton, 5, SWT.BOTTOM);
		fd_maintainSystemPropertiesButton.left = new FormAttachment(importObjectIdButton, 0, SWT.LEFT);
		fd_maintainSystemPropertiesButton.right = new FormAttachment(importObjectIdButton, 0, SWT.RIGHT);
		maintainSystemPropertiesButton.setLayoutData(fd_maintainSystemPropertiesButton);
		maintainSystemPropertiesButton.setText(Messages.ImportOptionsWizardPageGeneral_15); 
		maintainSystemPropertiesButton.setSelection(true);
		maintainSystemPropertiesButton.addSelectionListener(selectionListener);

		importRetentionWhenButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_importRetentionWhenButton = new FormData();
		fd_importRetentionWhenButton.top = new FormAttachment(maintainSystemPropertiesButton, 5, SWT.BOTTOM);
		fd_importRetentionWhenButton.left = new FormAttachment(maintainSystemPropertiesButton, 0, SWT.LEFT);
		fd_importRetentionWhenButton.right = new FormAttachment(maintainSystemPropertiesButton, 0, SWT.RIGHT);
		importRetentionWhenButton.setLayoutData(fd_importRetentionWhenButton);
		importRetentionWhenButton.setText(Messages.ImportOptionsWizardPageGeneral_15_01); 
		importRetentionWhenButton.setSelection(false);
		importRetentionWhenButton.addSelectionListener(selectionListener);

		removePropertyDefsWhenButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_removePropertyDefsWhenButton = new FormData();
		fd_removePropertyDefsWhenButton.top = new FormAttachment(importRetentionWhenButton, 5, SWT.BOTTOM);
		fd_removePropertyDefsWhenButton.left = new FormAttachment(importRetentionWhenButton, 0, SWT.LEFT);
		fd_removePropertyDefsWhenButton.right = new FormAttachment(importRetentionWhenButton, 0, SWT.RIGHT);
		removePropertyDefsWhenButton.setLayoutData(fd_removePropertyDefsWhenButton);
		removePropertyDefsWhenButton.setText(Messages.ImportOptionsWizardPageGeneral_15_03); 
		removePropertyDefsWhenButton.setSelection(false);
		removePropertyDefsWhenButton.addSelectionListener(selectionListener);
		
		transferWorkflowsButton = new Button(standardOptionsGroup, SWT.CHECK);
		FormData fd_transferWorkflowsButton = new FormData();
		fd_transferWorkflowsButton.top = new FormAttachment(removePropertyDefsWhenButton, 5, SWT.BOTTOM);
		fd_transferWorkflowsButton.left = new FormAttachment(removePropertyDefsWhenButton, 0, SWT.LEFT);
		fd_transferWorkflowsButton.right = new FormAttachment(removePropertyDefsWhenButton, 0, SWT.RIGHT);
		transferWorkflowsButton.setLayoutData(fd_transferWorkflowsButton);
		transferWorkflowsButton.setText(Messages.ImportOptionsWizardPageGeneral_15_02); 
		transferWorkflowsButton.setSelection(false);
		transferWorkflowsButton.addSelectionListener(selectionListener);
		
		// audit options grouping
		auditOptionsGroup = new Group(container, SWT.NONE);
		auditOptionsGroup.setText(Messages.ImportOptionsDlg_27); 
		FormData fd_reportOptionsGroup = new FormData();
		fd_reportOptionsGroup.top = new FormAttachment(createOptionsGroup, 5);
		fd_reportOptionsGroup.left = new FormAttachment(standardOptionsGroup, 6);
		fd_reportOptionsGroup.right = new FormAttachment(100, -18);
		auditOptionsGroup.setLayoutData(fd_reportOptionsGroup);
		auditOptionsGroup.setLayout(new FormLayout());
		importOnlyButton = new Button(auditOptionsGroup, SWT.RADIO);
		FormData fd_importOnlyButton = new FormData();
		fd_importOnlyButton.top = new FormAttachment(0, 5);
		fd_importOnlyButton.left = new FormAttachment(0, 5);
		fd_importOnlyButton.right = new FormAttachment(100, -5);
		importOnlyButton.setLayoutData(fd_importOnlyButton);
		importOnlyButton.setText(Messages.ImportOptionsDlg_34); 
		// All three audit radios start unselected; setOptionControls selects one only when the
		// set's audit option is non-null.
		importOnlyButton.setSelection(false);
		importOnlyButton.addSelectionListener(selectionListener);
		// control holds the previous widget so each following radio attaches below it.
		control = importOnlyButton;
		
		importWithAuditButton = new Button(auditOptionsGroup, SWT.RADIO);
		FormData fd_auditPropertiesButton = new FormData();
		fd_auditPropertiesButton.top = new FormAttachment(control, 5, SWT.BOTTOM);
		fd_auditPropertiesButton.left = new FormAttachment(control, 0, SWT.LEFT);
		fd_auditPropertiesButton.right = new FormAttachment(control, 0, SWT.RIGHT);
		importWithAuditButton.setLayoutData(fd_auditPropertiesButton);
		importWithAuditButton.setText(Messages.ImportOptionsDlg_15); 
		importWithAuditButton.setSelection(false);
		importWithAuditButton.addSelectionListener(selectionListener);
		control = importWithAuditButton;
		
		auditOnlyButton = new Button(auditOptionsGroup, SWT.RADIO);
		FormData fd_analyzeOnlyButton = new FormData();
		fd_analyzeOnlyButton.top = new FormAttachment(control, 5, SWT.BOTTOM);
		fd_analyzeOnlyButton.left = new FormAttachment(control, 0, SWT.LEFT);
		fd_analyzeOnlyButton.right = new FormAttachment(control, 0, SWT.RIGHT);
		auditOnlyButton.setLayoutData(fd_analyzeOnlyButton);
		auditOnlyButton.setText(Messages.ImportOptionsDlg_14); 
		auditOnlyButton.setSelection(false);
		auditOnlyButton.addSelectionListener(selectionListener);
		control = auditOnlyButton;
		
		//-- Update Properties Options
		updatePropsOptionsGroup.setText(Messages.ImportOptionsWizardPageSelectProperties_1); 
		FormData fd_optionsGroup = new FormData();
		fd_optionsGroup.right = new FormAttachment(100, -18);
		fd_optionsGroup.left = new FormAttachment(0, 10);
		fd_optionsGroup.top = new FormAttachment(standardOptionsGroup, 5, SWT.BOTTOM);
		updatePropsOptionsGroup.setLayoutData(fd_optionsGroup);
		updatePropsOptionsGroup.setLayout(new FormLayout());
		// Each button is also disabled on its own, so that it looks disabled and not only the
		// group.
		updatePropsOptionsGroup.setEnabled(neverCreateButton.getSelection());
		
		updateAllPropsButton.setSelection(true);
		FormData fd_updateAllPropsButton = new FormData();
		fd_updateAllPropsButton.top = new FormAttachment(0, 5);
		fd_updateAllPropsButton.left = new FormAttachment(0, 5);
		fd_updateAllPropsButton.right = new FormAttachment(100, -5);
		updateAllPropsButton.setLayoutData(fd_updateAllPropsButton);
		updateAllPropsButton.setText(Messages.ImportOptionsWizardPageSelectProperties_10); 
		updateAllPropsButton.setEnabled(neverCreateButton.getSelection());
		updateAllPropsButton.addSelectionListener(selectionListener);

		FormData fd_updateLocalizedPropsButton = new FormData();
		fd_updateLocalizedPropsButton.top = new FormAttachment(updateAllPropsButton, 5, SWT.BOTTOM);
		fd_updateLocalizedPropsButton.left = new FormAttachment(updateAllPropsButton, 0, SWT.LEFT);
		fd_updateLocalizedPropsButton.right = new FormAttachment(updateAllPropsButton, 0, SWT.RIGHT);
		updateLocalizedPropsButton.setLayoutData(fd_updateLocalizedPropsButton);
		updateLocalizedPropsButton.setText(Messages.ImportOptionsWizardPageSelectProperties_20); 
		updateLocalizedPropsButton.setEnabled(neverCreateButton.getSelection());

		// -- Storage Policy Combo
		Label labelStoragePolicyOption = new Label(container, SWT.NONE);
		FormData fd_labelStoragePolicyOption = new FormData();
		fd_labelStoragePolicyOption.top = new FormAttachment(updatePropsOptionsGroup, 5, SWT.BOTTOM);
		fd_labelStoragePolicyOption.left = new FormAttachment(labelOptionSet, 0, SWT.LEFT);
		fd_labelStoragePolicyOption.right = new FormAttachment(100, -5);
		labelStoragePolicyOption.setLayoutData(fd_labelStoragePolicyOption);
		labelStoragePolicyOption.setText(Messages.ImportOptionsWizardPageGeneral_10); 
				
		comboStoragePolicyOption = new Combo(container, SWT.READ_ONLY);
		comboStoragePolicyOption.setData(labelStoragePolicyOption);
		FormData fd_comboStoragePolicyOption = new FormData();
		fd_comboStoragePolicyOption.right = new FormAttachment(100, -18);
		fd_comboStoragePolicyOption.top = new FormAttachment(labelStoragePolicyOption, 5, SWT.BOTTOM);
		fd_comboStoragePolicyOption.left = new FormAttachment(textOptionSet, 0, SWT.LEFT);
		comboStoragePolicyOption.setLayoutData(fd_comboStoragePolicyOption);
		comboStoragePolicyOption.setData(labelStoragePolicyOption);
		// The order of these three items defines the index to StoragePolicyChoice ordinal mapping;
		// index 0 is the default.
		comboStoragePolicyOption.add(Messages.ImportOptionsWizardPageGeneral_24);
		comboStoragePolicyOption.add(Messages.ImportOptionsWizardPageGeneral_25);
		comboStoragePolicyOption.add(Messages.ImportOptionsWizardPageGeneral_26);
		comboStoragePolicyOption.select(0);
		comboStoragePolicyOption.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Rebuilds the policies list: for index 2 it fetches from the server, which can
				// prompt for a password; for other choices it leaves the list empty and disabled.
				populateStoragePolicies(null);				
			}
		});
		
		comboStoragePolicyOption.addSelectionListener(selectionListener);
		
		// -- Storage Policies On Target
		Label labelStoragePoliciesOnTarget = new Label(container, SWT.NONE);
		FormData fd_labelStoragePoliciesOnTarget = new FormData();
		fd_labelStoragePoliciesOnTarget.top = new FormAttachment(comboStoragePolicyOption, 5, SWT.BOTTOM);
		fd_labelStoragePoliciesOnTarget.left = new FormAttachment(comboStoragePolicyOption, 0, SWT.LEFT);
		fd_labelStoragePoliciesOnTarget.right = new FormAttachment(100, -5);
		labelStoragePoliciesOnTarget.setLayoutData(fd_labelStoragePoliciesOnTarget);
		labelStoragePoliciesOnTarget.setText(Messages.ImportOptionsWizardPageGeneral_20); 		

		comboStoragePolicies = new Combo(container, SWT.READ_ONLY);
		comboStoragePolicies.setData(labelStoragePoliciesOnTarget);
		FormData fd_comboStoragePolicies = new FormData();
		fd_comboStoragePolicies.right = new FormAttachment(comboStoragePolicyOption, 0, SWT.RIGHT);
		fd_comboStoragePolicies.top = new FormAttachment(labelStoragePoliciesOnTarget, 5, SWT.BOTTOM);
		fd_comboStoragePolicies.left = new FormAttachment(labelStoragePoliciesOnTarget, 0, SWT.LEFT);
		comboStoragePolicies.setLayoutData(fd_comboStoragePolicies);
		comboStoragePolicies.setData(labelStoragePoliciesOnTarget);
		// At build time index 0 is selected, so the list starts disabled.
		comboStoragePolicies.setEnabled(comboStoragePolicyOption.getSelectionIndex() == indexUseStoragePolicy);
		comboStoragePolicies.addSelectionListener(selectionListener);
		
	    // -- Scripts Control
		Label labelScripts = new Label(container, SWT.NONE);
		FormData fd_labelScripts = new FormData();
		fd_labelScripts.top = new FormAttachment(comboStoragePolicies, 5, SWT.BOTTOM);
		fd_labelScripts.left = new FormAttachment(comboStoragePolicies, 0, SWT.LEFT);
		fd_labelScripts.right = new FormAttachment(100, -5);
		labelScripts.setLayoutData(fd_labelScripts);
		labelScripts.setText(Messages.ImportOptionsDlg_21); 
		
		// DROP_DOWN makes the text editable, and edits mark the dialog dirty through
		// modifyListener. select(0) on the empty combo selects nothing.
		comboScripts = new Combo(container, SWT.DROP_DOWN);
		comboScripts.setData(labelScripts);
		FormData fd_comboScripts = new FormData();
		fd_comboScripts.left = new FormAttachment(0, 10);
		fd_comboScripts.top = new FormAttachment(labelScripts, 5, SWT.BOTTOM);
		comboScripts.setLayoutData(fd_comboScripts);
		comboScripts.setData(labelScripts);
		comboScripts.select(0);
		comboScripts.addSelectionListener(selectionListener);
		comboScripts.addModifyListener(modifyListener);

		buttonBrowseScripts = new Button(container, SWT.PUSH);
		
		FormData fd_buttonBrowseScripts = new FormData();
		fd_buttonBrowseScripts.left = new FormAttachment(100, -138);
		fd_buttonBrowseScripts.right = new FormAttachment(100, -18);
		fd_buttonBrowseScripts.top = new FormAttachment(labelScripts, 5, SWT.BOTTOM);
		buttonBrowseScripts.setLayoutData(fd_buttonBrowseScripts);
		buttonBrowseScripts.setText(Messages.ImportOptionsDlg_22); 
		buttonBrowseScripts.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
				// The scripts dialog edits currentOptionSet directly on OK; getOptionsFromControls
				// then copies the script lists from there, so no control holds them.
				ImportOptionsScriptsDlg dialog = new ImportOptionsScriptsDlg(Plugin.getShell(), currentOptionSet);
				dialog.setBlockOnOpen(true);
				int rc = dialog.open();
				if (rc == Dialog.OK) {
				
					dialog.getScripts(currentOptionSet);
				
					// get the list of script names and display it
				
					comboScripts.setText(getScriptsDisplay(currentOptionSet));
				}

				container.setFocus();
			}

		});
		// Attached only now because buttonBrowseScripts must exist before the combo's right edge
		// can hang off it.
		fd_comboScripts.right = new FormAttachment(buttonBrowseScripts, -5, SWT.LEFT);
		
		// file audit options grouping
		Group fileOptionGroup = new Group(container, SWT.NONE);
		fileOptionGroup.setText(Messages.ImportOptionsDlg_13); 
		FormData fd_fileOptionGroup = new FormData();
		fd_fileOptionGroup.top = new FormAttachment(auditOptionsGroup, 5, SWT.BOTTOM);
		fd_fileOptionGroup.left = new FormAttachment(standardOptionsGroup, 6);
		fd_fileOptionGroup.right = new FormAttachment(100,-18);
		fileOptionGroup.setLayoutData(fd_fileOptionGroup);
		fileOptionGroup.setLayout(new FormLayout());

		deleteFilesOnErrorButton = new Button(fileOptionGroup, SWT.CHECK);
		FormData fd_deleteFilesOnErrorButton = new FormData();
		fd_deleteFilesOnErrorButton.top = new FormAttachment(0, 5);
		fd_deleteFilesOnErrorButton.left = new FormAttachment(0, 5);
		fd_deleteFilesOnErrorButton.right = new FormAttachment(100, -5);
		deleteFilesOnErrorButton.setLayoutData(fd_deleteFilesOnErrorButton);
		deleteFilesOnErrorButton.setText(Messages.ImportOptionsDlg_18); 
		deleteFilesOnErrorButton.setSelection(false);
		deleteFilesOnErrorButton.addSelectionListener(selectionListener);
		control = deleteFilesOnErrorButton;

		// Bottom is aligned with standardOptionsGroup so both right-hand groups end level with the
		// left column.
		fd_fileOptionGroup.bottom = new FormAttachment(standardOptionsGroup, 0, SWT.BOTTOM);

		Label labelReportFileName = new Label(fileOptionGroup, SWT.NONE);
		FormData fd_labelReportFileName = new FormData();
		fd_labelReportFileName.left = new FormAttachment(control, 0, SWT.LEFT);
		labelReportFileName.setLayoutData(fd_labelReportFileName);
		labelReportFileName.setText(Messages.ImportOptionsDlg_19);

		comboReportFileName = new Combo(fileOptionGroup, SWT.DROP_DOWN);
		comboReportFileName.setData(labelReportFileName);
		FormData fd_comboReportFileName = new FormData();
		// The combo starts at 40% of the group width and the label fills the space to its left,
		// aligned to the combo's bottom.
		fd_comboReportFileName.left = new FormAttachment(40, 0);
		fd_comboReportFileName.top = new FormAttachment(control, 5, SWT.BOTTOM);
		fd_comboReportFileName.right = new FormAttachment(control, 0, SWT.RIGHT);
		comboReportFileName.setLayoutData(fd_comboReportFileName);
		mruReportFileName.loadCombo(comboReportFileName);
		comboReportFileName.select(0);
		comboReportFileName.addSelectionListener(selectionListener);
		control = comboReportFileName;

		fd_labelReportFileName.right = new FormAttachment(control, -5, SWT.LEFT);
		fd_labelReportFileName.bottom = new FormAttachment(control, 0, SWT.BOTTOM);
		
		// Setup values for controls
		loadOptionSet(currentOptionSet.getOptionSetPath());
		setOptionControls(currentOptionSet);

		// Preferred size plus 40 by 120 pixels of padding, kept for getInitialSize, which JFace
		// calls after the contents exist; 425 by 875 is used only if it is called earlier.
		Point size = container.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		size.x += 40;
		size.y += 120;
		container.setSize(size);
		initialWidth = size.x;
		initialHeight = size.y;
		// From here on, user changes mark the dialog dirty.
		suppressDirtyFlag = false;

		return container;
	}
	
	/**
	 * Joins names in execution order: pre-import, pre-save, post-save, post-import. For example,
	 * pre-import [a] and post-import [b] give "a", then ImportOptionsDlg_24 bound with "a" and
	 * "b".
	 */
	private String getScriptsDisplay(ImportOptionSet optionSet) {
		
		String scripts = "";
		
		scripts = appendScriptsDisplay(scripts, optionSet.getListScriptsPreImport());
		scripts = appendScriptsDisplay(scripts, optionSet.getListScriptsPreSave());
		scripts = appendScriptsDisplay(scripts, optionSet.getListScriptsPostSave());
		scripts = appendScriptsDisplay(scripts, optionSet.getListScriptsPostImport());
		
		return scripts;
	}
	
	private String appendScriptsDisplay(String scripts, ArrayList<String> scriptList) {

		// A null or empty list leaves the text unchanged, so missing phases add no separator.
		if (scriptList == null || scriptList.isEmpty()) {
			return scripts;
		}
		
		for (String script : scriptList) {
				
			// The first name starts the text with no separator; every later name is joined through
			// the message pattern.
			if (scripts.isEmpty()) {
				scripts = script;
			}
			else {
				scripts = NLS.bind(Messages.ImportOptionsDlg_24, scripts, script);  			
			}
		}
		
		return scripts;
	}

	/**
	 * Fallback size, replaced by the computed size at the end of createDialogArea.
	 */
	private int initialWidth = 425;
	private int initialHeight = 875;

	@Override
	protected Point getInitialSize() {
		return new Point(initialWidth, initialHeight);
	}

	private void loadMRULists() {

		// The key is built per environment, so each environment keeps its own report name history.
		String environmentName = currentOptionSet.getEnvironment();

		String keyReportFile = makeMRUKey(environmentName,
				Messages.ImportOptionsDlg_36); 
		mruReportFileName = new MRUList("DeploymentManager", keyReportFile, 5);
		String reportFileName = currentOptionSet.getReportFileName();
		// The current report name becomes the default entry only when it is non-null.
		if (reportFileName != null) {
			mruReportFileName.setDefaultEntry(currentOptionSet.getReportFileName());
		}
	}

	public void saveMRUValues() {

		// Reads currentOptionSet, not the combo, so it records the last applied or saved value.
		// Null, empty and "_default" (any case) are not recorded.
		String reportFileName = currentOptionSet.getReportFileName();
		if ((reportFileName != null) && (!reportFileName.isEmpty()) && !reportFileName.equalsIgnoreCase("_default")) {
			mruReportFileName.addEntry(reportFileName);
		}
	}

	private static String makeMRUKey(String environment, String species) {

		// Produces "[" + environment + "]" + species; a null environment appends "null", giving
		// "[null]" plus species.
		String mruKey = new StringBuilder("[").append(environment).append("]") //$NON-NLS-1$ //$NON-NLS-2$
				.append(species).toString();
		return mruKey;
	}

	/**
	 * get the import options
	 * 
	 * @return the import options
	 */
	public ImportOptionSet getImportOptions() {

		// The path is copied onto the clone explicitly, so the result carries it no matter what
		// clone copies.
		String path = currentOptionSet.getOptionSetPath();
		ImportOptionSet clone = currentOptionSet.clone();
		clone.setOptionSetPath(path);
		return clone;
	}
	
	public boolean isOptionSetLoaded() {
		return isLoaded;
	}
	
	public boolean isOptionSetChanged() {
		return isChanged;
	}
	
	public ImportOptionSet getOptionsFromControls(boolean includeLoaded) {

		// Starts from a fresh set made with true, so any radio group with no selected button keeps
		// the value that constructor gives.
		ImportOptionSet importOptions = new ImportOptionSet(true);
		
		// only get:
		// the env and data set folder from the currentOptionSet
		// - they are set by the import wizard
		importOptions.setEnvironment(currentOptionSet.getEnvironment());
		importOptions.setDeployDataSet(currentOptionSet.getDeployDataSet());

		if (updateIfNewerButton.getSelection()) {
			importOptions
					.setUpdateOption(ImportOptionSet.UpdateOption.UpdateIfNewer);
		} else if (updateAlwaysButton.getSelection()) {
			importOptions
					.setUpdateOption(ImportOptionSet.UpdateOption.UpdateAlways);
		} else if (neverUpdateButton.getSelection()) {
			importOptions
					.setUpdateOption(ImportOptionSet.UpdateOption.UpdateNotAllowed);
		}
		
		if(importOnlyButton.getSelection()) {
			importOptions.setAuditOption(ImportOptionSet.AuditOption.ImportOnly);
		} else if(importWithAuditButton.getSelection()) {
			importOptions.setAuditOption(ImportOptionSet.AuditOption.ImportWithAudit);
		} else if(auditOnlyButton.getSelection()) {
			importOptions.setAuditOption(ImportOptionSet.AuditOption.AuditOnly);
		}
			
		
		
		if (createIfNewButton.getSelection()) {
			importOptions
					.setCreateOption(ImportOptionSet.CreateOption.CreateAlways);
		} else if (neverCreateButton.getSelection()) {
			importOptions
					.setCreateOption(ImportOptionSet.CreateOption.CreateNotAllowed);
		}

		if (peImportMergeButton.getSelection()) {
			importOptions.setWorkflowConfigurationOption(ImportOptionSet.WorkflowConfigurationOption.Merge);
		} else if (peImportOverwriteButton.getSelection()) {
			importOptions.setWorkflowConfigurationOption(ImportOptionSet.WorkflowConfigurationOption.Overwrite);
		}

		importOptions.setImportSecurity(importSecurityWhenButton.getSelection());
		importOptions.setImportOwner(importOwnerWhenButton.getSelection());
		importOptions.setImportObjectId(importObjectIdButton.getSelection());
		importOptions.setUseOriginalTimestamps(maintainSystemPropertiesButton.getSelection());
		importOptions.setImportRetention(importRetentionWhenButton.getSelection());
		importOptions.setRemovePropertyDefinitions(removePropertyDefsWhenButton.getSelection());
		importOptions.setTransferWorkflows(transferWorkflowsButton.getSelection());
		importOptions.setDeleteCreatedFilesOnError(deleteFilesOnErrorButton.getSelection());
		importOptions.setReportFileName(comboReportFileName.getText());
		// When the property group is disabled, setOptionControls and the create and never-update
		// listeners have cleared this button, so it reads false.
		importOptions.setUpdateLocalizedProps(updateLocalizedPropsButton.getSelection());
		
		// The combo index becomes the StoragePolicyChoice by ordinal, and the policy id is set
		// only for index 2. For example, index 2 with "Archive" selected gives the id stored for
		// "Archive"; with no row selected, the id is null.
		if (comboStoragePolicyOption.getItemCount() > 0) {
			int storagePolicy = comboStoragePolicyOption.getSelectionIndex();
			importOptions.setStoragePolicyChoice(ImportOptionSet.StoragePolicyChoice.values()[storagePolicy]);
			if (storagePolicy == indexUseStoragePolicy) {
				importOptions.setStoragePolicyId(getComboStoragePolicyId());
			}
		}

		importOptions.setListScriptsPreImport(currentOptionSet.getListScriptsPreImport());
		importOptions.setListScriptsPreSave(currentOptionSet.getListScriptsPreSave());
		importOptions.setListScriptsPostSave(currentOptionSet.getListScriptsPostSave());
		importOptions.setListScriptsPostImport(currentOptionSet.getListScriptsPostImport());
		
		return importOptions;
	}

	public void setOptionControls(final ImportOptionSet optionSet) {

		String optionSetPath = optionSet.getOptionSetPath();
		// "_default" is shown as an empty field; a null path leaves the field untouched.
		if (optionSetPath != null) {
			if(optionSetPath.equals("_default"))
				textOptionSet.setText("");
			else
				textOptionSet.setText(optionSetPath);
		}

		ImportOptionSet.UpdateOption updateOption = optionSet.getUpdateOption();
		// A null option leaves the radios as they are; otherwise exactly one radio matches the
		// option.
		if (updateOption != null) {
			updateIfNewerButton
					.setSelection(updateOption == ImportOptionSet.UpdateOption.UpdateIfNewer);
			updateAlwaysButton
					.setSelection(updateOption == ImportOptionSet.UpdateOption.UpdateAlways);
			neverUpdateButton
					.setSelection(updateOption == ImportOptionSet.UpdateOption.UpdateNotAllowed);
			
			
		}
		boolean neverUpdate = neverUpdateButton.getSelection();
		
		ImportOptionSet.CreateOption createOption = optionSet.getCreateOption();
		if (createOption != null) {
			// Keeps the rule that "never update" means "create if new". For example,
			// UpdateNotAllowed with CreateNotAllowed selects createIfNewButton and clears and
			// disables neverCreateButton.
			createIfNewButton.setSelection(neverUpdate || createOption == ImportOptionSet.CreateOption.CreateAlways);
			neverCreateButton.setSelection(!neverUpdate && createOption == ImportOptionSet.CreateOption.CreateNotAllowed);
		}
		
		neverCreateButton.setEnabled(!neverUpdate);
		
		ImportOptionSet.WorkflowConfigurationOption wfConfigOption = 
			optionSet.getWorkflowConfigurationOption();
		if(wfConfigOption != null) {
			peImportMergeButton.setSelection(wfConfigOption == ImportOptionSet.WorkflowConfigurationOption.Merge);
			peImportOverwriteButton.setSelection(wfConfigOption == ImportOptionSet.WorkflowConfigurationOption.Overwrite);
		}
		
		// Boolean getters are applied directly, with no null check, unlike the enum options.
		importSecurityWhenButton.setSelection(optionSet.getImportSecurity());
		importOwnerWhenButton.setSelection(optionSet.getImportOwner());
		importObjectIdButton.setSelection(optionSet.getImportObjectId());
		maintainSystemPropertiesButton.setSelection(optionSet.getUseOriginalTimestamps());
		importRetentionWhenButton.setSelection(optionSet.getImportRetention());
		removePropertyDefsWhenButton.setSelection(optionSet.getRemovePropertyDefinitions());
		transferWorkflowsButton.setSelection(optionSet.getTransferWorkflows());

		ImportOptionSet.AuditOption auditOption = optionSet.getAuditOption();
		if(auditOption != null) {
			importOnlyButton.setSelection(auditOption == ImportOptionSet.AuditOption.ImportOnly);
			importWithAuditButton.setSelection(auditOption == ImportOptionSet.AuditOption.ImportWithAudit);
			auditOnlyButton.setSelection(auditOption == ImportOptionSet.AuditOption.AuditOnly);
		}
		deleteFilesOnErrorButton.setSelection(optionSet.getDeleteCreatedFilesOnError());
		
		// Fires modifyListener; during createDialogArea suppressDirtyFlag stops it from marking
		// the dialog dirty, but later calls such as clearPressed can mark it dirty.
		comboReportFileName.setText(optionSet.getReportFileName());
		comboReportFileName.addModifyListener(modifyListener);
		
		boolean neverCreate = neverCreateButton.getSelection();
		
		// Property controls follow the create choice: disabled and forced to "update all" unless
		// creation is never allowed.
		updatePropsOptionsGroup.setEnabled(neverCreate);
		updateAllPropsButton.setEnabled(neverCreate);
		updateLocalizedPropsButton.setEnabled(neverCreate);
		if(!neverCreate) {
			updateAllPropsButton.setSelection(true);
			updateLocalizedPropsButton.setSelection(false);

		}
		else {
			// A null value leaves both buttons as they are.
			Boolean updateLocalizedProps = optionSet.getUpdateLocalizedProps();
			if(updateLocalizedProps != null) {
				updateAllPropsButton.setSelection(!updateLocalizedProps);
				updateLocalizedPropsButton.setSelection(updateLocalizedProps);
			}
		}
		
		ImportOptionSet.StoragePolicyChoice spChoice = optionSet.getStoragePolicyChoice();
		if (spChoice != null) {
			// The ordinal is used as the combo index, the reverse of the mapping in
			// getOptionsFromControls.
			comboStoragePolicyOption.select(spChoice.ordinal());
		}
		// Finds a name only if the policies were already fetched; on first open the map is null
		// and nothing is set.
		String storedPolicyName = getStoragePolicyName(optionSet.getStoragePolicyId());
		if (storedPolicyName != null) {
			comboStoragePolicies.setText(storedPolicyName);
		}
		
		ArrayList<String> preImportScripts = optionSet.getListScriptsPreImport();
		ArrayList<String> preSaveScripts = optionSet.getListScriptsPreSave();
		ArrayList<String> postSaveScripts = optionSet.getListScriptsPostSave();
		ArrayList<String> postImportScripts = optionSet.getListScriptsPostImport();
		
		// set the scripts in the combo box
		if (preImportScripts != null || preSaveScripts != null || postSaveScripts != null || postImportScripts != null) {
			
			comboScripts.setText(getScriptsDisplay(optionSet));
		}
		
		// if we have stored a storage policy, then connect to the CE and show just that
		if (ImportOptionSet.StoragePolicyChoice.SpecificOnDestination == spChoice) {
			Runnable timer = new Runnable() {
				@Override
				public void run() {
					doit(optionSet);
				}};
				getShell().getDisplay().timerExec(200, timer);
		}
		else {
			clearStoragePolicies();
		}	
	}

	private void doit(final ImportOptionSet optionSet)
	{
		// Stops if the dialog was closed before the timer fired.
		if (comboStoragePolicyOption.isDisposed() || getShell() == null)
			return;
		retrieveStoragePolicies();
		
		String storagePolicyId = optionSet.getStoragePolicyId();
		String storagePolicyName = getStoragePolicyName(storagePolicyId);
		// Populates only when the stored id maps to a known name; otherwise the policies combo
		// stays empty and disabled.
		if (storagePolicyName != null && storagePolicyName.length() > 0) {
			populateStoragePolicies(storagePolicyName);
		}
	}
	
	private String getComboStoragePolicyId() {

		String storagePolicyId = null;
		if (comboStoragePolicyOption.getSelectionIndex() == indexUseStoragePolicy) {
			
			// Returns null unless index 2 is chosen and a row is selected; the displayed name is
			// the key into mapStoragePolicy.
			if (comboStoragePolicies.getSelectionIndex() >= 0) {
				int selectionIndex = comboStoragePolicies.getSelectionIndex();
				String selection = comboStoragePolicies.getItem(selectionIndex);
				storagePolicyId = mapStoragePolicy.get(selection);
			}
		}
		return storagePolicyId;
	}
	
	public boolean validate()
	{
		// The only rule checked: the specific-policy choice needs a selected policy. Failing it
		// opens an error box and returns false.
		if (comboStoragePolicyOption.getSelectionIndex() == indexUseStoragePolicy
			    && comboStoragePolicies.getSelectionIndex() == -1) {
			setErrorMessage(Messages.ImportOptionsWizardPageGeneral_22); 
					return false;
			
		} 
		// setErrorMessage ignores null, so this call has no effect.
		setErrorMessage(null);
				
		return true;
	}

	public void performHelp()
	{
		// Looks up the help context by id and opens help with that context's text.
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.import_options_wizard_pages");
		Help.launchHelp(context.getText());
	}

	private void clearStoragePolicies()
	{
		// Empties the list, removes any selection and disables it, the state used for every choice
		// except index 2.
		comboStoragePolicies.removeAll();
		comboStoragePolicies.select(-1);
		comboStoragePolicies.setEnabled(false);
	}
	
	private void populateStoragePolicies(final String selectedPolicyName)
	{
		// comboStoragePolicies may have been disposed of before the callback comes in
		// (e.g., if the user quits the import dialog immedidatlye after selecting the
		//  import options button withtin the 200 ms the callback waits
		
		if (comboStoragePolicyOption.isDisposed())
			return;
		
		// Always clears the list first; only index 2 refills it.
		boolean enabled = (comboStoragePolicyOption.getSelectionIndex() == indexUseStoragePolicy);

		comboStoragePolicies.removeAll();
		comboStoragePolicies.select(-1);
		comboStoragePolicies.setEnabled(false);
		setErrorMessage(null);

		// Defaults to the first row, so a null or unknown name selects index 0. For example, keys
		// [A, B, C] with "B" select index 1.
		int indexOfSelectedPolicyName = 0;
		
		if (enabled) {

			retrieveStoragePolicies();

			if (mapStoragePolicy != null) {
				Iterator<String> iter;
				int index = 0;
				for (iter = mapStoragePolicy.keySet().iterator(); iter.hasNext(); index++) {
					String policyName = iter.next();
					if (policyName.equals(selectedPolicyName)) {
						indexOfSelectedPolicyName = index;
					}
					comboStoragePolicies.add(policyName);
				}
				if (comboStoragePolicies.getItemCount() > 0) {
					comboStoragePolicies.select(indexOfSelectedPolicyName);
				}
				// Enabled even when the store has no policies, leaving an enabled but empty list.
				comboStoragePolicies.setEnabled(true);
			}
			else {
				// If the fetch produced no map, the option falls back to index 0. Programmatic
				// select sends no event, so this method does not run again.
				comboStoragePolicyOption.select(0);
			}
		}
	}

	private void retrieveStoragePolicies() {
	
		// Once fetched, the map is reused for the life of the dialog, even if the environment or
		// data set changes later.
		if (mapStoragePolicy != null) {
			return;
		}

		String deployDataSet = currentOptionSet.getDeployDataSet();
		
		// only reload the catalog when the data set has changed
		if (previousDeployDataSet == null || !deployDataSet.equals(previousDeployDataSet)) {
			// clear the previous values
			catalog = null;
			if (ecmdom != null) {
				ecmdom.logout();
				ecmdom = null;
			}

			String trimmedFolderName = deployDataSet.trim();
			// A blank folder skips reading, leaving catalog null, which is reported just below.
			if (!trimmedFolderName.isEmpty()) {
				String catalogFilename = new StringBuilder(trimmedFolderName)
						.append(File.separator).append(DataSetCatalog.getDefaultFilename())
						.toString();
				try {
					catalog = DataSetCatalog.readFromFile(catalogFilename);
					// The folder is recorded only after a successful read; a failed read leaves it
					// null so the next call retries.
					previousDeployDataSet = deployDataSet;
					
				} catch (Exception e) {
					catalog = null;
					previousDeployDataSet = null;
				}
			}
		}

		// The message names the expected path, which is the folder followed by the separator and
		// DataSetCatalog's default file name.
		if (catalog == null) {
			String catalogFilename = new StringBuilder(deployDataSet.trim())
					.append(File.separator)
					.append(DataSetCatalog.getDefaultFilename()).toString();
			// error cannot find or read the DataSetCatalog.xml
			setErrorMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_32,catalogFilename));
			comboStoragePolicyOption.select(0);
			return;
		}

		// get the object store name and connect to the CE
		FDMHourglass hourglass = new FDMHourglass(getShell());

		String objectStoreName = catalog.getDestinationPrimaryObjectStoreName();
		// Logs in only when no session is cached; a failed or cancelled login returns with the map
		// still null.
		if (ecmdom == null) {
			if (!loginToDomain()) {
				hourglass.clear();
				return;
			}
		}
		
		try {
			Domain domain = ecmdom.getDomain(false);
			if (domain != null) {
				ObjectStore os = (ObjectStore) domain.fetchObject("ObjectStore",
						objectStoreName, null);
				if (os != null) {

					// Created only when the object store is found, so a missing store leaves the
					// map null and a later call retries.
					mapStoragePolicy = new LinkedHashMap<String, String>();

					StoragePolicySet sps = os.get_StoragePolicies();
					for (Iterator<StoragePolicySet> it = sps.iterator(); it
							.hasNext();) {
						StoragePolicy sp = (StoragePolicy) it.next();

						String spName = sp.get_Name();
						// "%s" formats the id with its toString form, or "null" for a null id.
						String spId = String.format("%s", sp.get_Id());

						mapStoragePolicy.put(spName, spId);
					}
				}
				else {
					setErrorMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_31, objectStoreName));
				}
			}
		}
		catch (EngineRuntimeException e) {
			logger.error(e.getMessage());
			setErrorMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_31, objectStoreName));
			// A server error discards any partly filled map so the next call starts over.
			mapStoragePolicy = null;
		}
		finally {
			hourglass.clear();
		}
}
	
	private boolean loginToDomain() {
		
		boolean success = true;
		String url = "";
		try {

			// In FIPS 140 mode the stored password is never read, and the user is always prompted.
			boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();

			String environmentName = currentOptionSet.getEnvironment();
			// The environment named in currentOptionSet supplies the path to its XML
			// configuration, which holds the URL, user, password settings and application server.
			Environment env = Application.deploymentTree
					.getEnvironment(environmentName);
			String envConfigPath = env.getEnvironmentConfigPath();

			EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(
					envConfigPath);
			environmentConfig.load();

			url = environmentConfig.getURL();
			String username = environmentConfig.getUsername();
			String password = fips140Enabled? "" : environmentConfig.getPassword();
			boolean passwordPersisted = environmentConfig.getPasswordPersist();
			String appServer = environmentConfig.getApplicationServer();

			if (fips140Enabled || !passwordPersisted) {
				EnterPasswordDlg passwordDlg = new EnterPasswordDlg(
						Plugin.getShell(), environmentName, username);
				// Cancelling the prompt returns false without an error message and without
				// touching ecmdom.
				if (passwordDlg.open() != Window.OK) {
					// user canceled
					return false;
				}
				password = passwordDlg.getPassword();
			}

			ecmdom = new ECMDomain(appServer, username, password, url, null);
			// A refused login and an AbortOperationException both end in the same message, which
			// shows the URL; the URL is empty if the failure came before it was read.
			if (!ecmdom.login()) {
				success = false;
			}

		} catch (AbortOperationException e) {
			success = false;
			logger.error(e.getMessage());
		}
		if (!success){
			setErrorMessage(NLS.bind(Messages.ImportOptionsWizardPageGeneral_29, url));
			// Dropped so the next attempt creates a new domain object instead of reusing a failed
			// one.
			ecmdom = null;
		}
		return success;
	}
	
	/**
     * Marks the dialog dirty when a control is selected.
     */
    private SelectionAdapter selectionListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            if (!suppressDirtyFlag) {
                setDirty(true);
            }
        }
    };
    
    /**
     * Public so code outside createDialogArea can silence dirty marking while it changes controls
     * itself.
     */
    public boolean suppressDirtyFlag = false;
    
    /**
     * Covers typed or programmatic text changes in the script and report combos, which selection
     * events do not report.
     */
    private ModifyListener modifyListener = new ModifyListener() {
		public void modifyText(ModifyEvent e) {
			if (!suppressDirtyFlag) {
				setDirty(true);
			}
		}
	};
	
	private void setErrorMessage(String message) {

		// Null means "no error" and is ignored; there is no message area to clear, and each
		// non-null message opens a modal box.
		if (message == null) {
			return;
		}
		MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_ERROR | SWT.OK);
		msgBox.setMessage(message);
		msgBox.setText(Messages.ImportOptionsWizardPageGeneral_28);
		msgBox.open();
	}

	/**
	 * load the option set into currentOptionSet and setOptionControls with it
	 * 
	 * @param optionSetPath
	 */
	private void loadOptionSet(String optionSetPath) {

		// clear any error status that may have been set by the <empty>
		// selection
		setErrorMessage(null);

		// A null or empty path means no file is chosen, so nothing is loaded.
		if (optionSetPath == null || optionSetPath.isEmpty()) {
			return;
		}
		String errorMessage = null;
		// only load the file when it differs from the one loaded last
		if (previousOptionSetPath == null || !optionSetPath.equals(previousOptionSetPath)) {
			try {
				ImportOptionSet loadedOptionSet = new ImportOptionSet(true);
				loadedOptionSet.setOptionSetPath(optionSetPath);
				loadedOptionSet.loadOptionSet(Application.deploymentTree);
				// The loaded values go straight into the controls; the working set is not replaced
				// here.
				setOptionControls(loadedOptionSet);
				previousOptionSetPath = optionSetPath;
			} catch (Exception e) {
				// Any failure, in reading or in applying the values, is reported with the path
				// that failed.
				errorMessage = NLS.bind(Messages.ImportOptionsDlg_23, optionSetPath);
			}
		}

		if (errorMessage != null) {
			setErrorMessage(errorMessage);
		}
	}

}
