package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Modal dialog that collects the export manifest file, the folder for the deploy data set and the
 * data set name. It remembers recent values per environment in MRU lists. Call open(), then read
 * the getters only when getResult() is 0.
 */
public class ExportOptionsDlg extends Dialog {

	private Label outputFolderForLabel;
	private Label deployDatasetPrefixLabel;
	private Label exportManifestFileLabel;
	private Button cancelButton;
	private Button buttonBrowseDeployDataSetDirectory;
	private Button buttonBrowseExportManifestFile;
	
	// MRU group names (groups the dialog's persistent values by type)
	public static final String MRU_DeployDataSetsDirectory = "DeployDataSetsDirectory";
	public static final String MRU_DeployDataSetName = "DeployDataSetName";
	public static final String MRU_ExportManifestFilePath = "ExportManifestFilePath";
	
	
	private Label status;
	private Button okButton;
	private Combo cmbDeployDataSetDirectory;
	private Combo cmbDeployDataSetName;
	private Combo cmbExportManifestFile;
	/**
	 * 1 means CANCEL and 0 means OK. Only the OK handler sets 0.
	 */
	protected int result = Window.CANCEL;
	protected Shell shell;
	
	MRUList mruddsn;
	MRUList mruddsd;
	MRUList mruemfp;
	
	private String environmentName;
	
	// manifest value the name and folder lists were keyed by in createMRUs
	private String mruKeySetting = null;
	
	// input - the default value of the data set filename without directory name specified
	private String deployDataSetName = null;
	
	// output - the resulting folder user returns as target for the deploy data set path
	private String deployDataSetsFolder = null;

	// output - the resulting filename
	private String exportManifestFileLocation = null;
	

	/**
	 * Call this before open(). The environment name is part of every MRU key and chooses the
	 * assets and manifests folders.
	 */
	public void setEnvironmentName(String envName) {
		environmentName = envName;
	}
	

	/**
	 * set the default filename for the export dataset
	 * @param name base name of the file (no path needed)
	 */
	public void setDeployDataSetName(String name) {
		deployDataSetName = name;
	}
	
	public String getDeployDataSetName() {
		return deployDataSetName;
	}
	
	/**
	 * Gets the location/filename for the export dataset zip file
	 * @return the filename with path for the export dataset file
	 */
	public String getExportDataSetLocation() {
		// build full path name for deploy data set
		if ( ! (deployDataSetsFolder.endsWith("/") || deployDataSetsFolder.endsWith("\\")) )
			deployDataSetsFolder += File.separatorChar;
		// Needs the OK button to have set deployDataSetsFolder first. The field gets a separator
		// appended once, so repeated calls give the same result. On Windows, "C:\sets" and "Set1"
		// give "C:\sets\Set1".
		String fullPathDeployDataSetName
			= deployDataSetsFolder + deployDataSetName;
		return fullPathDeployDataSetName;
	}
	
	
	/**
	 * Gets the filename for the export manifest file
	 * @return the filename for the export manifest file
	 */
	public String getExportManifestFileLocation() {
		return exportManifestFileLocation;
	}


	/**
	 * Sets the filename for the export manifest file
	 * @param filename - name of the export manifest file to use
	 */
	public void setExportManifestFileLocation(String filename) {
		exportManifestFileLocation = filename;
	}


	/**
	 * Result value returned by the open() method: OK (0) or CANCEL (1)
	 * @return the result of the dialog (OK or CANCEL)
	 */
	public int getResult() {
		return result;
	}


	/**
	 * Creates the MRU objects for the GUI lists.
	 * The data set name and directory lists are keyed by the export manifest file
	 * they belong to.
	 */
	private void createMRUs() {
		// Every place that opens these MRU keys uses the same size of 5.
		final int maxMRUItems = 5; // displayed in the list box
		String setting;

		// The ExportManifestFile is the top level, so the data set keys are built like this: [ClassName][ENV][manifest][group]
		mruemfp = new MRUList ( "DeploymentManager", mruMakeKey(environmentName,MRU_ExportManifestFilePath), maxMRUItems, MRUList.IgnoreCase);
		setting = mruemfp.getFirstEntry();
		if (exportManifestFileLocation != null)
			setting = exportManifestFileLocation;	// an explicitly given manifest file takes precedence over the last-used one
		mruKeySetting = setting;
		// The name and folder lists are keyed by the manifest in use: the given location if set,
		// otherwise the last-used manifest. Each manifest therefore remembers its own data set
		// name and folder.
		mruddsn = new MRUList ( "DeploymentManager", mruMakeKey(environmentName,setting,MRU_DeployDataSetName), maxMRUItems, MRUList.IgnoreCase);
		mruddsd = new MRUList ( "DeploymentManager", mruMakeKey(environmentName,setting,MRU_DeployDataSetsDirectory), maxMRUItems, MRUList.IgnoreCase);
	}


	/**
	 * Builds the MRU key value for a dialog value that is to be persisted
	 * @param keys - group of words describing this value
	 * @return string representing a key for the MRU. Format is:
	 * [ClassName][key1][key2]...
	 */
	public static String mruMakeKey(String... keys) {
		// Example: ("Dev", "m.xml", "DeployDataSetName") gives
		// "[com.fentanix.deployment.rcp.wizards.ExportOptionsDlg][Dev][m.xml][DeployDataSetName]".
		// With no keys only the class part remains. A null key becomes "[null]" through string
		// concatenation.
		String keyPhrase = "";
		int lengthOfAry = keys.length;
		for (int i = 0; i < lengthOfAry; i++) {
			String key = keys[i];
			keyPhrase += "[" + key + "]";
		}
		String mruName = "["
				+ ExportOptionsDlg.class.getCanonicalName()
				+ "]"
				+ keyPhrase;
		return mruName;
	}


	/**
	 * Queries the MRU to get the last-used export manifest file
	 * for the given environment
	 * @param environment - environment name to get
	 * @return the first entry showing in this MRU
	 */
	public static String getMRUExportManifest(String environment) {
		final int maxMRUItems = 5; // displayed in the list box
		MRUList mruemfp;
		
		// create the MRU lists
		mruemfp = new MRUList ( "DeploymentManager", mruMakeKey(environment,MRU_ExportManifestFilePath), maxMRUItems, MRUList.IgnoreCase);
		return mruemfp.getFirstEntry();
	}



	/**
	 * Queries the MRU to get the last-used export manifest file.
	 * Uses that to look up the last-used data set filename in that same MRU group.
	 * @param environment - environment name to get
	 * @return the full filename with path pointing to the dataset
	 */
	public static String getMRUDataSet(String environment) {
		final int maxMRUItems = 5; // displayed in the list box
		
		String setting;
		
		// create the MRU lists
		MRUList mruemfp;
		// This repeats the key layout of createMRUs, so both must change together or the stored
		// values will not be found.
		mruemfp = new MRUList ( 
				"DeploymentManager", mruMakeKey(environment, MRU_ExportManifestFilePath), 
				maxMRUItems, MRUList.IgnoreCase);
		
		// to get the DataSets, we need the "currently-active" manifest filename
		setting = mruemfp.getFirstEntry();
		
		// build MRU-formatted key 
		// (this is current export manifest name's DataSetsDirectory key)
		String mruKeyDeployDataSetsDirectory = 
				mruMakeKey(environment, setting, MRU_DeployDataSetsDirectory);
		
		// look up the last data set name used with that filename
		String mruKeyDeployDataSetName = 
				mruMakeKey(environment, setting, MRU_DeployDataSetName);
		
		// get DataSets Path value
		String valueDeployDataSetsDirectory = 
				MRUList.getMRUValue("DeploymentManager", mruKeyDeployDataSetsDirectory);
		
		// get DataSet Name value
		String valueDeployDataSetName = 
				MRUList.getMRUValue("DeploymentManager", mruKeyDeployDataSetName);
		
		// combine the two to return one value
		// build full path name for deploy data set
		if ( valueDeployDataSetsDirectory != null ) 
			if ( ! (valueDeployDataSetsDirectory.endsWith("/") || valueDeployDataSetsDirectory.endsWith("\\")) )
				valueDeployDataSetsDirectory += File.separatorChar;
		// If no name is stored, only the folder is returned. If neither value is stored, the
		// result is null.
		String fullPathDeployDataSetName = 
				(valueDeployDataSetName != null) ?
				valueDeployDataSetsDirectory + valueDeployDataSetName : valueDeployDataSetsDirectory;
		
		// return the result
		return fullPathDeployDataSetName;
	}


	/**
	 * Save the current values in the dialog export dialog boxes to the MRU list
	 * so user is defaulted to these next time dialog is run. Saves the full
	 * dataset path and filename
	 */
	private void saveMRUValues() {
		
		// if we have a new export manifest file value, then the data set lists must be rekeyed to it
		if (exportManifestFileLocation != null && ! (exportManifestFileLocation.equalsIgnoreCase(mruemfp.getFirstEntry()) && exportManifestFileLocation.equalsIgnoreCase(mruKeySetting)) ) {
			// The comparison uses the current first entry, so it must run before mruemfp.addEntry
			// below. A changed manifest moves the name and folder lists to that manifest's keys.
			// If the manifest is the last-used one and the one the lists were opened under in
			// createMRUs, those lists are kept.
			final int maxMRUItems = 5; // displayed in the list box
			String setting;
			setting = exportManifestFileLocation;	// use the last value user selected in the dialog so we can save changes to correct values below
			mruddsn = new MRUList ( "DeploymentManager", mruMakeKey(environmentName,setting,MRU_DeployDataSetName), maxMRUItems, MRUList.IgnoreCase);
			mruddsd = new MRUList ( "DeploymentManager", mruMakeKey(environmentName,setting,MRU_DeployDataSetsDirectory), maxMRUItems, MRUList.IgnoreCase);
			
			// the most recently used export manifest value is to be saved as the first entry
			mruemfp.addEntry(exportManifestFileLocation);
		}
		
		// save current data set name configuration
		mruddsn.addEntry(deployDataSetName);
		// The folder is saved exactly as typed, without the separator that
		// getExportDataSetLocation adds later.
		mruddsd.addEntry(deployDataSetsFolder);
	}
	
	/**
	 * Initializes the combo boxes with MRU entries.
	 */
	private void loadMRUValues() {

		// Make sure the default values are always offered in the combo boxes,
		// even if they are not in the MRU list.
		String assetsFolder = Application.deploymentTree.getEnvironmentAssetsPath(environmentName);
		// Mandatory entries stay offered in the combos even when the MRU history lacks them.
		mruddsd.setMandatoryEntry(assetsFolder);
		if (exportManifestFileLocation != null) {
			mruemfp.setMandatoryEntry(exportManifestFileLocation);
			mruemfp.setDefaultEntry(exportManifestFileLocation);
		} else {
			mruemfp.setMandatoryEntry(Application.deploymentTree.getExportManifestsFolder(environmentName));
		}

		
		// DeployDataSetName is the last entry combo chosen, or the one provided as
		// the default value for persistent storage
		if (mruddsn.getList().size() == 0) {
			// put the deployDataSetName in the combo box
			if ( deployDataSetName == null )
				deployDataSetName = "Set1";
			// This runs only when the name history for this manifest is empty. The combo then
			// offers the caller's name, or "Set1" when none was given.
			mruddsn.loadCombo(cmbDeployDataSetName, deployDataSetName, null);
		}
		else mruddsn.loadCombo(cmbDeployDataSetName);
		mruddsd.loadCombo(cmbDeployDataSetDirectory);
		mruemfp.loadCombo(cmbExportManifestFile);
	}
	
	
	/**
	 * Creates a new dialog with the given parent shell and all other default
	 * styles.
	 * 
	 * @param parent
	 *            the parent shell of the dialog
	 */
	public ExportOptionsDlg(Shell parent) {
		this(parent, 0);
	}

	/**
	 * Creates a new dialog with the given parent shell and given style.
	 * 
	 * @param parent
	 *            the parent shell of the dialog
	 * @param style
	 *            the style the dialog which can be one of the following values:
	 *            {@link SWT#APPLICATION_MODAL},
	 *            {@link SWT#PRIMARY_MODAL},
	 *            {@link SWT#SYSTEM_MODAL}. Note that the modal
	 *            styles are only implemented on certain operating systems (e.g.
	 *            the SYSTEM_MODAL may be treated as PRIMARY_MODAL)
	 */
	public ExportOptionsDlg(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Makes the dialog visible.
	 * 
	 * @return the result of the dialog (OK or CANCEL)
	 */
	public Object open() {

		// Reset on every open, so closing by Cancel or the window frame reports CANCEL.
		result = Window.CANCEL;

		// The MRU lists must exist before loadMRUValues, and the combos it fills are created in
		// createContents. loadMRUValues runs after the shell opens. Filling the combos fires the
		// modify listeners, which need okButton and status already built.
		createMRUs();
		createContents();
		centerDialog(getParent(), shell);
		shell.open();
		shell.layout();
		
		// load values (MRU combo) for dialog box fields
		loadMRUValues();

		// Dispatch events until shell is disposed
		Display display = getParent().getDisplay();
		// This blocks the caller until Cancel or OK disposes the shell or the user closes it.
		while (!shell.isDisposed()) {
			// While no events are ready to be processed, sleep.
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	/**
	 * Creates the contents of the modal dialog.
	 */
	protected void createContents() {
		shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		// The minimum size keeps the fixed top offsets of the fields from overlapping the
		// bottom-anchored buttons and status line.
		shell.setMinimumSize(new Point(460, 266));
		shell.setLayout(new FormLayout());
		
		ImageDescriptor descriptor = Plugin.getImageDescriptor("res/FN_Deployment_Mgr_multires.ico");
		Plugin.setShellImage(shell, descriptor);

		// create our dialog
		shell.setSize(460, 275);
		shell.setText(Messages.ExportOptionsDlg_6);
		
		exportManifestFileLabel = new Label(shell, SWT.NONE);
		FormData fd_exportManifestFileLabel = new FormData();
		fd_exportManifestFileLabel.bottom = new FormAttachment(0, 23);
		fd_exportManifestFileLabel.top = new FormAttachment(0, 10);
		fd_exportManifestFileLabel.left = new FormAttachment(0, 5);
		exportManifestFileLabel.setLayoutData(fd_exportManifestFileLabel);
		exportManifestFileLabel.setText(Messages.ExportOptionsDlg_7);
		
		cmbExportManifestFile = new Combo(shell, SWT.NONE);
		cmbExportManifestFile.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOKButton();
			}
		});
		FormData fd_cmbExportManifestFile = new FormData();
		fd_cmbExportManifestFile.left = new FormAttachment(0, 5);
		fd_cmbExportManifestFile.bottom = new FormAttachment(0, 54);
		fd_cmbExportManifestFile.top = new FormAttachment(0, 33);
		cmbExportManifestFile.setLayoutData(fd_cmbExportManifestFile);
		
		buttonBrowseExportManifestFile = new Button(shell, SWT.NONE);
		buttonBrowseExportManifestFile.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String[] FILTER_NAMES = {Messages.ExportOptionsDlg_8, Messages.ExportOptionsDlg_9};
				String[] FILTER_EXTS  = {"*.xml", "*"}; //$NON-NLS-1$ // //$NON-NLS-2$
				
				// A text that names a valid file is preselected in the dialog. Any other text is
				// used as the starting folder.
				FileDialog dialog = new FileDialog(Plugin.getShell(), SWT.NONE);
				dialog.setText(Messages.DeployAction_Export_5);
				dialog.setFilterNames(FILTER_NAMES);
				dialog.setFilterExtensions(FILTER_EXTS);
				
				// place the current export manifest filename as a default in the dialog
				if( Util.isValidFile( cmbExportManifestFile.getText()) ) {
					dialog.setFileName(cmbExportManifestFile.getText());
				} else {
					dialog.setFilterPath (cmbExportManifestFile.getText());
				}
				String path = dialog.open();
		
				if (path != null) {
					File file = new File(path);
					// Only an existing regular file is accepted. Any other result leaves the combo
					// unchanged.
					if (file.isFile()) {
						cmbExportManifestFile.setText(file.toString());
					}
				}
				// Focus returns to the dialog after the native chooser closes.
				shell.setFocus();
			}
		});
		// The right edge is attached to the browse button, so it can only be set once that button
		// exists. The same applies to the directory combo and the name combo below.
		fd_cmbExportManifestFile.right = new FormAttachment(buttonBrowseExportManifestFile, -5, SWT.LEFT);
		
		FormData fd_buttonBrowseExportManifestFile = new FormData();
		fd_buttonBrowseExportManifestFile.left = new FormAttachment(100, -89);
		fd_buttonBrowseExportManifestFile.bottom = new FormAttachment(0, 56);
		fd_buttonBrowseExportManifestFile.right = new FormAttachment(100, -7);
		fd_buttonBrowseExportManifestFile.top = new FormAttachment(0, 30);
		buttonBrowseExportManifestFile.setLayoutData(fd_buttonBrowseExportManifestFile);
		buttonBrowseExportManifestFile.setText(Messages.ExportOptionsDlg_12);

		deployDatasetPrefixLabel = new Label(shell, SWT.NONE);
		FormData fd_deployDatasetPrefixLabel = new FormData();
		fd_deployDatasetPrefixLabel.left = new FormAttachment(0, 7);
		fd_deployDatasetPrefixLabel.top = new FormAttachment(0, 117);
		fd_deployDatasetPrefixLabel.bottom = new FormAttachment(0, 130);
		fd_deployDatasetPrefixLabel.right = new FormAttachment(100, -137);
		deployDatasetPrefixLabel.setLayoutData(fd_deployDatasetPrefixLabel);
		deployDatasetPrefixLabel.setText(Messages.ExportOptionsDlg_13);
		
		cmbDeployDataSetName = new Combo(shell, SWT.NONE);
		cmbDeployDataSetName.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOKButton();
			}
		});
		FormData fd_cmbManifestFilePrefix = new FormData();
		fd_cmbManifestFilePrefix.left = new FormAttachment(0, 7);
		fd_cmbManifestFilePrefix.top = new FormAttachment(0, 144);
		fd_cmbManifestFilePrefix.bottom = new FormAttachment(0, 165);
		cmbDeployDataSetName.setLayoutData(fd_cmbManifestFilePrefix);
		
		outputFolderForLabel = new Label(shell, SWT.NONE);
		FormData fd_outputFolderForLabel = new FormData();
		fd_outputFolderForLabel.top = new FormAttachment(0, 64);
		fd_outputFolderForLabel.left = new FormAttachment(cmbExportManifestFile, 0, SWT.LEFT);
		outputFolderForLabel.setLayoutData(fd_outputFolderForLabel);
		outputFolderForLabel.setText(Messages.ExportOptionsDlg_14);
		
		cmbDeployDataSetDirectory = new Combo(shell, SWT.NONE);
		cmbDeployDataSetDirectory.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				updateOKButton();
			}
		});
		FormData fd_cmbDeployDataSetDirectory = new FormData();
		fd_cmbDeployDataSetDirectory.left = new FormAttachment(0, 5);
		fd_cmbDeployDataSetDirectory.top = new FormAttachment(0, 87);
		fd_cmbDeployDataSetDirectory.bottom = new FormAttachment(0, 108);
		cmbDeployDataSetDirectory.setLayoutData(fd_cmbDeployDataSetDirectory);
		
		buttonBrowseDeployDataSetDirectory = new Button(shell, SWT.NONE);
		buttonBrowseDeployDataSetDirectory.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				DirectoryDialog dlg = new DirectoryDialog(shell);
				// The typed text goes through Util.getValidDirectoryName before it is used as the
				// chooser's start folder.
				dlg.setFilterPath (Util.getValidDirectoryName(cmbDeployDataSetDirectory.getText()));
				dlg.setText (Messages.ExportOptionsDlg_15);
				dlg.setMessage (Messages.ExportOptionsDlg_16);
				String dir = dlg.open();
				if (dir != null) {
					cmbDeployDataSetDirectory.setText(dir);
				}
				shell.setFocus();
			}
		});
		fd_cmbDeployDataSetDirectory.right = new FormAttachment(buttonBrowseDeployDataSetDirectory, -5, SWT.LEFT);
		
		FormData fd_buttonBrowseDeployDataSetDirectory = new FormData();
		fd_buttonBrowseDeployDataSetDirectory.right = new FormAttachment(100, -7);
		fd_buttonBrowseDeployDataSetDirectory.left = new FormAttachment(100, -89);
		fd_buttonBrowseDeployDataSetDirectory.bottom = new FormAttachment(0, 110);
		fd_buttonBrowseDeployDataSetDirectory.top = new FormAttachment(0, 84);
		buttonBrowseDeployDataSetDirectory.setLayoutData(fd_buttonBrowseDeployDataSetDirectory);
		buttonBrowseDeployDataSetDirectory.setText(Messages.ExportOptionsDlg_17);
		
		// create standard buttons

		cancelButton = new Button(shell, SWT.NONE);
		// The name combo ends 5 pixels left of Cancel, which shares the directory browse button's
		// right edge.
		fd_cmbManifestFilePrefix.right = new FormAttachment(cancelButton, -5, SWT.LEFT);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		FormData fd_cancelButton = new FormData();
		fd_cancelButton.left = new FormAttachment(100, -89);
		fd_cancelButton.top = new FormAttachment(100, -56);
		fd_cancelButton.bottom = new FormAttachment(100, -30);
		fd_cancelButton.right = new FormAttachment(buttonBrowseDeployDataSetDirectory, 0, SWT.RIGHT);
		cancelButton.setLayoutData(fd_cancelButton);
		cancelButton.setText(Messages.ExportOptionsDlg_18);
		
		okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// grab here, before shell is disposed
				deployDataSetName 		= cmbDeployDataSetName.getText();
				deployDataSetsFolder 	= cmbDeployDataSetDirectory.getText();
				// These fields keep their values after the shell is disposed, so the getters still
				// work once open() returns.
				exportManifestFileLocation = cmbExportManifestFile.getText();
				

				// update the MRU here
				saveMRUValues();

				shell.dispose();
				// This is set after dispose. The event loop checks isDisposed only after the
				// handler returns, so open() still sees 0.
				result = Window.OK;
			}
		});
		FormData fd_okButton = new FormData();
		fd_okButton.left = new FormAttachment(100, -179);
		fd_okButton.bottom = new FormAttachment(100, -30);
		fd_okButton.top = new FormAttachment(100, -56);
		fd_okButton.right = new FormAttachment(cancelButton, -5, SWT.LEFT);
		okButton.setLayoutData(fd_okButton);
		okButton.setText(Messages.ExportOptionsDlg_19);
		
		status = new Label(shell, SWT.BORDER | SWT.HORIZONTAL);
		FormData fd_status = new FormData();
		fd_status.right = new FormAttachment(100, -7);
		fd_status.left = new FormAttachment(0, 3);
		fd_status.top = new FormAttachment(100, -22);
		fd_status.bottom = new FormAttachment(100, -5);
		status.setLayoutData(fd_status);

		// set ordering in tab list
		shell.setTabList( new Control[] { 
			cmbExportManifestFile, buttonBrowseExportManifestFile, cmbDeployDataSetDirectory, buttonBrowseDeployDataSetDirectory,
			cmbDeployDataSetName, okButton, cancelButton, status,
			exportManifestFileLabel, outputFolderForLabel, deployDatasetPrefixLabel
		} );

	}
	
	/**
	 * Centers the shell on the parent shell.
	 * 
	 * @param parent
	 *            - the parent shell of this dialog
	 * @param shell
	 *            - the shell of this dialog
	 */
	public static void centerDialog(Shell parent, Shell shell) {
		Rectangle parentSize = parent.getBounds();
		Rectangle mySize = shell.getBounds();
		// Example: a parent at x=100 with width 1000 and a dialog 460 wide gives (1000-460)/2+100
		// = 370. A dialog wider than its parent gets a negative offset and starts left of the
		// parent's edge.
		int locationX = (parentSize.width - mySize.width) / 2 + parentSize.x;
		int locationY = (parentSize.height - mySize.height) / 2 + parentSize.y;
		shell.setLocation(new Point(locationX, locationY));
	}

	/**
	 * update the Ok button enabled/disabled status based on the fields
	 * currently selected and entered
	 */
	private void updateOKButton() {
		boolean isComplete = false;
		boolean isExportManifestFileLocationOk = false;
		String msg;		// reusable for each field error message
		boolean isDeployDataSetFolderOk = false;
		boolean isDeployDataSetNameOk = false;

		// make sure export manifest filename is present and valid
		String exportManifestFileLocation = cmbExportManifestFile.getText();
		// The checks run in order, so the status line shows the first failing field only. A later
		// field is not checked until the earlier ones pass.
		isExportManifestFileLocationOk = Util.isValidFile( exportManifestFileLocation );
		if (!isExportManifestFileLocationOk) {
			msg = Messages.ExportOptionsDlg_20;
			status.setText(msg);
		} else {

			String deployDatasetFolder = cmbDeployDataSetDirectory.getText();
			isDeployDataSetFolderOk = Util.isValidFolder( deployDatasetFolder );
			if (!isDeployDataSetFolderOk) {
				msg = Messages.ExportOptionsDlg_21;
				status.setText(msg);
			} else {
				// make sure deploy data set name is present - must be some length
				String deployDatasetName = cmbDeployDataSetName.getText();
				// Only an empty name is rejected. Whitespace passes, and it is not checked as a
				// file name.
				isDeployDataSetNameOk = deployDatasetName.length() > 0;
				if (!isDeployDataSetNameOk) {
					msg = Messages.ExportOptionsDlg_22;
					status.setText(msg);
				}
			}
		}

		// All operands are plain booleans with no side effects, so the single & gives the same
		// value as &&.
		isComplete = isExportManifestFileLocationOk
		&& isDeployDataSetFolderOk &
		isDeployDataSetNameOk;

		// if all fields OK, clear the completion status string
		if (isComplete) {
			// Clearing the status here removes a message left by an earlier check, because a
			// failing branch is the only place that sets it.
			status.setText("");
		}
		
		// enable button if OK so user can proceed
		okButton.setEnabled(isComplete);
		
	} // updateOKButton()


}
