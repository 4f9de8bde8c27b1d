/*
 * Collects the input for a principal half-map update: one or more realms, an optional principal
 * filter (none, another deployed environment, or a label file), and merge or overwrite mode.
 * Realms are fetched on demand from the configuration of the environment passed to the
 * constructor, and a password dialog is shown first if FIPS 140 mode is on or the password is not
 * persisted. Each widget listener copies its value into a field that the protected getters expose
 * to the wizard, then calls updateButtons so that isPageComplete is evaluated again. A StackLayout
 * shows the settings group of whichever filter radio is chosen. getNextPage returns null, so this
 * page ends the wizard.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.RealmList;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * Page state lives in plain fields that the widget listeners keep in step with the controls;
 * isPageComplete reads the widgets themselves, while the getters read the fields.
 */
public class UpdatePrincipalsHalfMapWizard2Page3 extends WizardPage {
	private Button retrieveRealmsButton;
	private Button browseFileButton;
	private Button selectAllButton;
	private Button deselectAllButton;
	private Text flatFileText;
	private Combo envCombo;
	private List realmList;
	private StackLayout stackLayout;
	private Group noFilterGroup;
	private Group envFilterGroup;
	private Group fileFilterGroup;
	private Button useNoFilterButton;
	private Button useEnvironmentsPrincipalFilterButton;
	private Button useFlatFileFilterButton;
	/**
	 * These two flags are only written together by the three filter radio listeners, so at most
	 * one is true; both false means no filter, which matches the radio selected by default.
	 */
	private boolean useEnvironmentPrincipalHalfMap = false;
	private boolean useLabelledPrincipalFile = false;
	/**
	 * Kept in step with the file text box by its modify listener and by the browse dialog; stays
	 * empty until one of those fires.
	 */
	private String flatFilename = "";
	/**
	 * The environment being updated, set by the constructor; getRealms reads its realms.
	 */
	private String environmentName;
	/**
	 * Set by the environment filter combo and returned by getEnvironmentName.
	 */
	private String filterEnvironmentName;
	/**
	 * False means merge, which matches mergeButton being selected initially; only the two mode
	 * radio listeners change it.
	 */
	private boolean overwriteMode = false;
	/**
	 * Snapshot of the realm list's selection, taken after every action that can change it; null
	 * until the first such action.
	 */
	private String selectedRealms[] = null;

	/**
	 * Copies the snapshot into a new Vector in list order, so callers get an empty Vector, never
	 * null, before any selection; for example {"a","b"} gives [a, b].
	 */
	protected Vector<String> getSelectedRealms(){
		Vector<String> realms = new Vector<String>();
		if (selectedRealms == null){
			return realms;
		}
		else{
			int numItems = selectedRealms.length;
			for (int i=0; i<numItems;i++){
				realms.add(selectedRealms[i]);
			}
			return realms;
		}
	}

	protected boolean getUseEnvironmentsPrincipalHalfMap(){
		return useEnvironmentPrincipalHalfMap;
	}

	protected boolean getUseLabelledPrincipalFile(){
		return useLabelledPrincipalFile;
	}

	protected boolean getUseOverwriteMode(){
		return overwriteMode;
	}

	protected String getLabelFile(){
		return flatFilename;
	}

	/**
	 * Null until the environment combo fires a selection, then the chosen item, or "" if the combo
	 * reports no selection.
	 */
	protected String getEnvironmentName(){
		return filterEnvironmentName;
	}
	/**
	 * Create the wizard page.
	 */
	public UpdatePrincipalsHalfMapWizard2Page3(String environmentName) {
		super("wizardPage3");
		setTitle(Messages.SharedLabel_Update_Principal_Half_Map);
		setDescription(Messages.UpdatePrincipalsHalfMapWizardPage3_4);
		this.environmentName = environmentName;
	}

	/**
	 * Create contents of the wizard page.
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);

		GridLayout gridLayout = new GridLayout();
		gridLayout.verticalSpacing = 10;
		container.setLayout(gridLayout);
		setControl(container);

		//Realm selection
		Composite realmContainer = new Composite(container, SWT.NONE);
		GridData gdata = new GridData();
		gdata.horizontalAlignment=GridData.FILL;
		gdata.minimumWidth=164;
		gdata.grabExcessHorizontalSpace = true;
		realmContainer.setLayoutData(gdata);

		GridLayout realmContainerLayout = new GridLayout();
		realmContainer.setLayout(realmContainerLayout);

		Group selectLdapRealmsGroup = new Group(realmContainer,SWT.NO_RADIO_GROUP);
		GridLayout realmGroupLayout = new GridLayout();
		selectLdapRealmsGroup.setLayout(realmGroupLayout);
		GridData gd_selectLdapRealmsGroup = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_selectLdapRealmsGroup.heightHint = 140;
		gd_selectLdapRealmsGroup.widthHint = 264;
		selectLdapRealmsGroup.setLayoutData(gd_selectLdapRealmsGroup);
		selectLdapRealmsGroup.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_5);

		// SWT.MULTI allows several realms to be selected, and isPageComplete needs at least one.
		realmList = new List(selectLdapRealmsGroup, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER);
		realmList.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				selectedRealms =realmList.getSelection();
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});
		realmList.setLocation(0, 0);
		GridData gd_RealmsListGroup= new GridData();
		gd_RealmsListGroup.horizontalAlignment=GridData.FILL;
		gd_RealmsListGroup.minimumWidth=247;
		gd_RealmsListGroup.grabExcessHorizontalSpace = true;
		gd_RealmsListGroup.minimumHeight=94;
		gd_RealmsListGroup.heightHint = 94;
		gd_RealmsListGroup.widthHint = 247;
		realmList.setLayoutData(gd_RealmsListGroup);

		Composite realmButtonsComposite = new Composite(selectLdapRealmsGroup, SWT.NONE);
		realmButtonsComposite.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		GridLayout realmButtonsLayout = new GridLayout();
		realmButtonsLayout.numColumns = 3;
		realmButtonsComposite.setLayout(realmButtonsLayout);

		retrieveRealmsButton = new Button(realmButtonsComposite, SWT.NONE);
		retrieveRealmsButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// Cleared before fetching so that a cancelled prompt or a failed retrieval
					// leaves an empty list, not realms from an earlier fetch.
					realmList.removeAll();
					Vector<String> realms = getRealms();
					// No realms when the password prompt was cancelled.
					if (realms != null) {
						Iterator<String> it = realms.iterator();
						while (it.hasNext()) {
							final String realm = it.next();
							realmList.add(realm);
						}
					}
					// If there is only one realm then highlight it.
					if (realmList.getItemCount() == 1) {
						realmList.setSelection(0);
					}
					realmList.redraw();
					// removeAll dropped any earlier selection, so the snapshot is taken again;
					// with a single realm it now holds the item auto-selected above.
					selectedRealms =realmList.getSelection();
					//Update the 'next' button to take into account whether a radio button and filter selection are made
					getWizard().getContainer().updateButtons();
				} catch (AbortOperationException ex) {
					// The list was already cleared before the exception, so this snapshot is empty
					// and Next stays disabled while the warning is shown.
					selectedRealms =realmList.getSelection();
					//Update the 'next' button to take into account whether a radio button and filter selection are made
					getWizard().getContainer().updateButtons();
					MessageBox msgBox = new MessageBox(getShell(), SWT.OK | SWT.ICON_WARNING);
					msgBox.setMessage(Messages.UpdatePrincipalsHalfMapWizardPage3_6);
					msgBox.setText(Messages.SharedLabel_Deployment_Manager);
					msgBox.open();
				}
			}
		});
		retrieveRealmsButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_8);

		selectAllButton = new Button(realmButtonsComposite, SWT.NONE);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				realmList.selectAll();
				selectedRealms =realmList.getSelection();
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();

			}
		});
		selectAllButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_9);

		deselectAllButton = new Button(realmButtonsComposite, SWT.NONE);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				realmList.deselectAll();
				selectedRealms =realmList.getSelection();
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();

			}
		});
		deselectAllButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_10);
		// The tab order runs deselect, select all, retrieve, which is the reverse of the creation
		// order.
		realmButtonsComposite.setTabList(new Control[]{deselectAllButton, selectAllButton, retrieveRealmsButton});

		//Filter selection
		Composite filterComposite = new Composite(container, SWT.NONE);
		filterComposite.setLayoutData(new GridData(GridData.FILL, SWT.DEFAULT, true, false));
		filterComposite.setLayout(new GridLayout());

		Group selectFilterGroup = new Group(filterComposite,SWT.NONE);
		GridData gd_selectFilterGroup = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_selectFilterGroup.widthHint = 264;
		selectFilterGroup.setLayoutData(gd_selectFilterGroup);
		selectFilterGroup.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_11);

		GridLayout filterGroupLayout = new GridLayout();
		filterGroupLayout.marginBottom = 5;
		filterGroupLayout.marginTop = 5;
		selectFilterGroup.setLayout(filterGroupLayout);


		// Added to container rather than to filterComposite, so the stack of settings groups sits
		// in its own grid row under the filter radio group.
		final Composite filterStackComposite = new Composite(container, SWT.NONE);
		GridData gd_filterStackComposite = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_filterStackComposite.widthHint = 264;
		filterStackComposite.setLayoutData(gd_filterStackComposite);

		// Only the stack's topControl is visible; the three settings groups created below are all
		// children of filterStackComposite and take turns at the top.
		stackLayout = new StackLayout();
		stackLayout.marginWidth = 5;
		filterStackComposite.setLayout(stackLayout);

		/*
		 * Controls in the Filter Group.
		 * Filter Type (Radio Buttons)
		 */
		useNoFilterButton = new Button(selectFilterGroup,SWT.RADIO);
		// The default selection agrees with both filter flags starting false and with the
		// topControl set after the groups are built.
		useNoFilterButton.setSelection(true);
		useNoFilterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				useEnvironmentPrincipalHalfMap = false;
				useLabelledPrincipalFile = false;
				stackLayout.topControl = noFilterGroup;
				// The stack composite must be laid out again for a change of topControl to show on
				// screen.
				filterStackComposite.layout(true);
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});
		useNoFilterButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_12);

		useEnvironmentsPrincipalFilterButton = new Button(selectFilterGroup,SWT.RADIO);
		useEnvironmentsPrincipalFilterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				useEnvironmentPrincipalHalfMap = true;
				useLabelledPrincipalFile= false;
				stackLayout.topControl = envFilterGroup;
				filterStackComposite.layout(true);
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});
		useEnvironmentsPrincipalFilterButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_13);

		useFlatFileFilterButton = new Button(selectFilterGroup,SWT.RADIO);
		useFlatFileFilterButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				useEnvironmentPrincipalHalfMap = false;
				useLabelledPrincipalFile= true;
				stackLayout.topControl = fileFilterGroup;
				filterStackComposite.layout(true);
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});
		useFlatFileFilterButton.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_14);

		/*
		 * The Filter Group Controls.
		 * Filter Settings (Group)
		 */
		//No filter settings group
		noFilterGroup = new Group(filterStackComposite, SWT.NONE);
		GridData gd_noFilterGroup = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_noFilterGroup.widthHint = 264;
		noFilterGroup.setLayoutData(gd_noFilterGroup);
		noFilterGroup.setText(Messages.SharedLabel_Filter_Settings);
		RowLayout rowLayout = new RowLayout();
		rowLayout.justify = true;
		rowLayout.marginHeight = 20;
		noFilterGroup.setLayout(rowLayout);
		//Environment filter settings group
		envFilterGroup = new Group(filterStackComposite, SWT.NONE);
		envFilterGroup.setLayout(new FormLayout());
		envFilterGroup.setLayoutData(gd_noFilterGroup);
		envFilterGroup.setText(Messages.SharedLabel_Filter_Settings);
		//Flat file filter settings group
		fileFilterGroup = new Group(filterStackComposite, SWT.NONE);
		fileFilterGroup.setLayout(new FormLayout());
		fileFilterGroup.setLayoutData(gd_noFilterGroup);
		fileFilterGroup.setText(Messages.SharedLabel_Filter_Settings);

		//Environment name.
		Label envLabel = new Label(envFilterGroup, SWT.NONE);
		FormData fd_envLabel = new FormData();
		fd_envLabel.bottom = new FormAttachment(0, 21);
		fd_envLabel.top = new FormAttachment(0, 8);
		fd_envLabel.right = new FormAttachment(0, 235);
		fd_envLabel.left = new FormAttachment(0, 5);
		envLabel.setLayoutData(fd_envLabel);
		envLabel.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_18);

		envCombo = new Combo(envFilterGroup, SWT.READ_ONLY);
		FormData fd_envCombo = new FormData();
		fd_envCombo.right = new FormAttachment(100, -11);
		fd_envCombo.bottom = new FormAttachment(0, 47);
		fd_envCombo.top = new FormAttachment(0, 26);
		fd_envCombo.left = new FormAttachment(0, 5);
		envCombo.setLayoutData(fd_envCombo);
		// The combo is filled once, when the page is created, from the environments in the
		// deployment tree at that moment.
		Vector<String> envNames = getEnvironmentNames();
		Iterator<String> itEnvNames = envNames.iterator();
		while (itEnvNames.hasNext()){
			String name = itEnvNames.next();
			envCombo.add(name);
		}
		envCombo.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The combo is read-only, so the index is -1 only when nothing is selected; that
				// case stores "" rather than leaving an old name in place.
				int index = envCombo.getSelectionIndex();
				if (index >=0){
					filterEnvironmentName = envCombo.getItem(index);
				}
				else{
					filterEnvironmentName = "";
				}
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});

		//File containing list of labels for a principle half map.
		Label flatFileLabel = new Label(fileFilterGroup, SWT.NONE);
		FormData fd_flatFileLabel = new FormData();
		fd_flatFileLabel.bottom = new FormAttachment(0, 21);
		fd_flatFileLabel.top = new FormAttachment(0, 8);
		fd_flatFileLabel.right = new FormAttachment(0, 108);
		fd_flatFileLabel.left = new FormAttachment(0, 5);
		flatFileLabel.setLayoutData(fd_flatFileLabel);
		flatFileLabel.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_20);

		final Composite flatFileComposite = new Composite(fileFilterGroup, SWT.NONE);
		flatFileComposite.setLayout(new FormLayout());
		FormData fd_flatFileComposite = new FormData();
		fd_flatFileComposite.bottom = new FormAttachment(100, -5);
		fd_flatFileComposite.right = new FormAttachment(100, -6);
		fd_flatFileComposite.top = new FormAttachment(0, 26);
		fd_flatFileComposite.left = new FormAttachment(0, 5);
		flatFileComposite.setLayoutData(fd_flatFileComposite);

		flatFileText = new Text(flatFileComposite,SWT.BORDER);
		FormData fd_flatFileText = new FormData();
		fd_flatFileText.bottom = new FormAttachment(0, 21);
		fd_flatFileText.top = new FormAttachment(0, 2);
		fd_flatFileText.left = new FormAttachment(0, 0);
		flatFileText.setLayoutData(fd_flatFileText);
		// This fires on typing and also on the setText call made by the browse button, so
		// flatFilename follows both ways of entering a path.
		flatFileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				flatFilename = flatFileText.getText();
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});

		browseFileButton = new Button(flatFileComposite,SWT.NONE);
		// The text's right edge is attached 5 pixels left of the browse button, and the button
		// spans from 35 to 11 pixels in from the right edge (24 pixels wide) and is 23 pixels high
		// from the text's top, so the text stretches with the window.
		fd_flatFileText.right = new FormAttachment(browseFileButton,-5,SWT.LEFT);
		FormData fd_browseFileButton = new FormData();
		fd_browseFileButton.right = new FormAttachment(100, -11);
		fd_browseFileButton.left = new FormAttachment(100, -35);
		fd_browseFileButton.bottom = new FormAttachment(flatFileText, 23, SWT.TOP);
		fd_browseFileButton.top = new FormAttachment(flatFileText, 0, SWT.TOP);
		browseFileButton.setLayoutData(fd_browseFileButton);
		browseFileButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				FileDialog dlg = new FileDialog(getShell());
				dlg.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_21);
				// The first pattern shows only .txt files by default; the second lets the user
				// show all files.
				dlg.setFilterExtensions(new String[] {"*.txt", "*"});
				String retVal = dlg.open();
				// open returns null when the dialog is cancelled; the text and flatFilename are
				// then left as they were, but the buttons are still refreshed.
				if (retVal != null) {
					flatFileText.setText(retVal);
					flatFilename = retVal;
				}
				//Update the 'next' button to take into account whether a radio button and filter selection are made
				getWizard().getContainer().updateButtons();
			}
		});
		browseFileButton.setText("...");
		// Tab order puts the browse button before the text box.
		flatFileComposite.setTabList(new Control[]{browseFileButton, flatFileText});

		//No filter settings
		Label noFilterLabel = new Label(noFilterGroup, SWT.NONE);
		noFilterLabel.setText(Messages.UpdatePrincipalsHalfMapWizardPage3_25);

		//Set the initial stack layout's top level composite
		stackLayout.topControl = noFilterGroup;

		//Mode group
		Composite modeComposite = new Composite(container,SWT.NONE);
		GridData gd_modeComposite = new GridData(GridData.FILL, SWT.CENTER, true, false);
		gd_modeComposite.widthHint = 264;
		modeComposite.setLayoutData(gd_modeComposite);

		GridLayout modeLayout = new GridLayout();
		modeComposite.setLayout(modeLayout);
		Group selectModeGroup = new Group(modeComposite,SWT.NONE);
		GridData gd_selectModeGroup = new GridData(GridData.FILL, SWT.TOP, true, false);
		gd_selectModeGroup.widthHint = 264;
		selectModeGroup.setLayoutData(gd_selectModeGroup);
		selectModeGroup.setText(Messages.SharedLabel_Select_Mode);

		GridLayout modeGroupLayout = new GridLayout();
		modeGroupLayout.marginBottom = 5;
		modeGroupLayout.marginTop = 5;
		modeGroupLayout.marginHeight = 0;
		selectModeGroup.setLayout(modeGroupLayout);

		Button mergeButton = new Button(selectModeGroup,SWT.RADIO);
		mergeButton.setText(Messages.SharedLabel_Merge);
		mergeButton.setSelection(true);
		// The mode radios do not call updateButtons because isPageComplete does not depend on the
		// mode.
		mergeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				overwriteMode = false;
			}
		});

		Button overwriteButton = new Button(selectModeGroup, SWT.RADIO);
		overwriteButton.setText(Messages.SharedLabel_Overwrite);
		overwriteButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				overwriteMode = true;
			}
		});
	}

	/**
	 * Return the realms for the given deployed environment, or null if the password prompt is cancelled.
	 */
	private Vector<String> getRealms() throws AbortOperationException {
		// With FIPS 140 mode on, the stored password is never read, and the user is always asked
		// for it below.
		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		// Realms come from the environment being updated, not from the one picked as a filter.
		Environment env = Application.deploymentTree.getEnvironment(environmentName);
		String envConfigPath = env.getEnvironmentConfigPath();
		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(envConfigPath);
		// The file is loaded before any getter is called, so the getters return values from the
		// file.
		environmentConfig.load();
		String url = environmentConfig.getURL();
		String username = environmentConfig.getUsername();
		String password = fips140Enabled ? "" : environmentConfig.getPassword();
		boolean persistPassword = environmentConfig.getPasswordPersist();
		String appServer = environmentConfig.getApplicationServer();

		// A cancelled dialog returns null, and the retrieve listener then leaves the list empty
		// without a warning; an accepted dialog replaces any stored password.
		if (fips140Enabled || !persistPassword) {
			EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), environmentName, username);
			if (passwordDlg.open()!=Window.OK) {
				return null;
			}
			password = passwordDlg.getPassword();
		}
		// This local RealmList shadows the realmList List widget field for the rest of the method;
		// an AbortOperationException from here reaches the retrieve listener, which shows a
		// warning.
		RealmList realmList = new RealmList(appServer, username, password, url);
		realmList.populateRealmList();
		return realmList.getRealms();
	}


	/**
	 * @return a Vector of String representing the deployed environments.
	 */
	public static Vector<String> getEnvironmentNames() {
		// Names are each environment's getText value, in the order the deployment tree's
		// environment list holds them; it is static, so no page instance is needed.
		Vector<String> envNames = new Vector<String>();
		EnvironmentList list = Application.deploymentTree.getEnvironmentList();
		ArrayList<Environment> envList = list.getEnvironments();
		Iterator<Environment> it = envList.iterator();
		while (it.hasNext()) {
			Environment env = it.next();
			String name = env.getText();
			envNames.add(name);
		}
		return envNames;
	}

	/**
	 * Returning null means the wizard has no next page, so Next stays disabled and this page is
	 * the last one.
	 */
	public IWizardPage getNextPage(){
		return null;
	}

	@Override
	public boolean isPageComplete(){
		// The radio widgets are read directly here rather than the filter flags, so the page state
		// always matches what the user sees.
		boolean useNoFilter = useNoFilterButton.getSelection();
		boolean useEnvFilter = useEnvironmentsPrincipalFilterButton.getSelection();
		boolean useFlatFileFilter = useFlatFileFilterButton.getSelection();
		// Needs at least one realm plus a complete setting for the chosen filter; for example, one
		// realm with the file filter and a path to a directory gives false, while one realm with
		// no filter gives true whatever the combo or file text holds.
		if (
				(realmSettingComplete()) &&
				(
						( useEnvFilter && envFilterComplete()) ||
						( useFlatFileFilter && flatFileFilterComplete()) ||
						useNoFilter
				)
		){
			return true;
		}
		else{
			return false;
		}
	}

	private boolean realmSettingComplete() {
		//Ensure that at least one realm has been selected.
		int count = realmList.getSelectionCount();
		if (count > 0) {
			return true;
		}
		return false;
	}

	private boolean flatFileFilterComplete(){
		// Reads the text box, not flatFilename; the path must name an existing regular file, so a
		// directory or a missing path leaves the page incomplete.
		String filename = flatFileText.getText();
		File file = new File(filename);
		boolean fileExists = file.exists();
		boolean isAFile = file.isFile();
		if (fileExists && isAFile){
			return true;
		}
		return false;
	}

	private boolean envFilterComplete(){
		// Any selected environment is accepted, including the one being updated.
		if (envCombo.getSelectionIndex() >= 0){
			return true;
		}
		return false;
	}
	/**
	 * Open the appropriate page in the help system information center.
	 */
	public void performHelp(){
		// The help context is looked up by this fixed ID, and its text is passed on to launch the
		// help page.
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.update_principal_halfmap_wizard_pages");
		Help.launchHelp(context.getText());
	}
}
