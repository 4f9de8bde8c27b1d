/*
 * Collects the inputs for expanding a deploy package: the package file, the source environment (a
 * new name or one listed by the deployment tree), a half-map mode and an empty or not-yet-existing
 * staging folder. Each widget listener recomputes the defaults that depend on it and then calls
 * updateButtons, so the wizard calls isPageComplete again. Choosing a package file under an
 * environment folder switches the radios to that existing environment and proposes a staging
 * folder inside its assets path. setDeploymentTree must be called before createControl, because
 * building the page reads the tree without a null check. Until the widgets exist, the public
 * getters return empty strings.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ExpandDeployPackageWizardPage1 extends WizardPage {

	/**
	 * Null until setDeploymentTree; setPackageComboMRUList and getEnvironmentFromPath dereference
	 * it, so it must be set before createControl.
	 */
	private DeploymentTree deploymentTree = null;
	/**
	 * Environment chosen by the caller; used to look up the remembered package, to pick a default
	 * package location and as the initial text of the existing-environment combo.
	 */
	private String selectionEnvironment;
	/**
	 * Created in setPackageComboMRUList during createControl, so updateMRU relies on createControl
	 * having run first.
	 */
	private MRUList mruList;
	/**
	 * Kept so the resize listener can force the shell back to the computed page size.
	 */
	private Shell shell;

	// Widgets for first group.
	private Combo packagePath;
	private Button packagePathBrowseButton;
	
	// Widgets for second group.
	private Button existingEnvButton;
	private Combo existingEnvironment;		// Enabled when existing env button selected
	private Button newEnvButton;			// Selection is default (existing env not selected)
	private Text newEnvironment;			// Enabled when existing env button is not selected

	/**
	 * Its item list is rebuilt by setHalfMapModeComboList whenever the radio choice changes;
	 * getHalfMapMode maps the shown label to a keyword.
	 */
	private Combo halfMapMode;				// Mutually exclusive values
	
	private Text datasetPath;
	private Button datasetPathChangeButton;
	
	/**
	 * Nominal page size; pageWidth and pageHeight grow beyond it when the laid-out content needs
	 * more room.
	 */
	private static final int PAGE_WIDTH = 685;
	private static final int PAGE_HEIGHT = 520;
	private int pageWidth;
	private int pageHeight;
	
	public ExpandDeployPackageWizardPage1() {
		super("wizardPage"); //$NON-NLS-1$
		setTitle(Messages.ExpandDeployPackageWizardPage1_0);
		setDescription(Messages.ExpandDeployPackageWizardPage1_1);
	}

	/**
	 * Call before createControl, since control creation reads the tree.
	 */
	protected void setDeploymentTree(DeploymentTree deploymentTree) {
		this.deploymentTree = deploymentTree;
	}
	
	protected void setSelectionEnvironment(String selectionEnvironment) {
		this.selectionEnvironment = selectionEnvironment;
	}

	/**
	 * Returns the text of whichever radio's input is selected, or an empty string if neither is
	 * selected or the widgets are not built yet; isPageComplete treats an empty result as
	 * incomplete.
	 */
	public String getSourceEnvironment() {
		if ((existingEnvButton != null) && existingEnvButton.getSelection()) {
			if (existingEnvironment != null) {
				return existingEnvironment.getText();
			}
		} else if ((newEnvButton != null) && newEnvButton.getSelection()) {
			if (newEnvironment != null) {
				return newEnvironment.getText();
			}
		}
		return ""; //$NON-NLS-1$
	}
	
	public String getPackagePath() {
		if (packagePath != null) {
			return packagePath.getText();
		}
		return ""; //$NON-NLS-1$
	}

	/**
	 * The existing-environment choice offers three labels (merge, overwrite, leaveAsIs) and the
	 * new-environment choice two (overwrite, leaveAsIs). For example, with the new radio selected
	 * and the combo showing message 18, the result is "overwrite". Text matching no label for the
	 * current radio gives an empty string, which blocks page completion.
	 */
	public String getHalfMapMode() {
		String comboVal = getHalfMapModeComboValue(); 
		if ((existingEnvButton != null) && existingEnvButton.getSelection()) {
			if (comboVal.equals(Messages.ExpandDeployPackageWizardPage1_15)) {
				return "merge";
			} else if (comboVal.equals(Messages.ExpandDeployPackageWizardPage1_16)) {
				return "overwrite";
			} else if (comboVal.equals(Messages.ExpandDeployPackageWizardPage1_17)) {
				return "leaveAsIs";
			}
		} else if ((newEnvButton != null) && newEnvButton.getSelection()) {
			if (comboVal.equals(Messages.ExpandDeployPackageWizardPage1_18)) {
				return "overwrite";
			} else if (comboVal.equals(Messages.ExpandDeployPackageWizardPage1_19)) {
				return "leaveAsIs";
			}
		}
		return ""; //$NON-NLS-1$
	}
	
	private String getHalfMapModeComboValue() {
		if (halfMapMode != null) {
			return halfMapMode.getText();
		}
		return ""; //$NON-NLS-1$
	}
	
	public String getDatasetPath() {
		if (datasetPath != null) {
			return datasetPath.getText();
		}
		return ""; //$NON-NLS-1$
	}
	
	public boolean getCreateEnvironment() {
		// True iff new environment name is to be used, rather than an existing one.
		if (newEnvButton != null) {
			return newEnvButton.getSelection();
		}
		return false;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		// Every control below is placed with FormAttachments relative to the page edges or to a
		// previously created control, so creation order matters.
		composite.setLayout(new FormLayout());

		Label packagePathLabel = new Label(composite, SWT.LEFT);
		packagePathLabel.setText(Messages.ExpandDeployPackageWizardPage1_2);
		FormData fd_packagePathLabel = new FormData();
		fd_packagePathLabel.left = new FormAttachment(0, 5);
		fd_packagePathLabel.top = new FormAttachment(0, 5);
		packagePathLabel.setLayoutData(fd_packagePathLabel);

		packagePath = new Combo(composite, SWT.DROP_DOWN);
		FormData fd_packagePath = new FormData();
		fd_packagePath.left = new FormAttachment(packagePathLabel, 0, SWT.LEFT);
		fd_packagePath.right = new FormAttachment(100, -10);
		fd_packagePath.top = new FormAttachment(packagePathLabel, 5);
		packagePath.setLayoutData(fd_packagePath);
		// The environment and staging folder are only inferred once the text names an existing
		// file; updateButtons runs on every edit so completeness is re-checked even for partial
		// paths.
		packagePath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				String pkgPath = packagePath.getText();
				if (new File(pkgPath).isFile()) {
					setEnvironmentControls(getEnvironmentFromPath(pkgPath));
					setDefaultDatasetPath();
				}
				getWizard().getContainer().updateButtons();
			}
		});

		packagePathBrowseButton = new Button(composite, SWT.NONE);
		packagePathBrowseButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String[] FILTER_NAMES = {
						Messages.ExpandDeployPackageWizardPage1_3,
						Messages.ExpandDeployPackageWizardPage1_4};
				final String[] FILTER_EXTS = { "*.zip", "*" }; //$NON-NLS-1$ //$NON-NLS-2$

				FileDialog dialog = new FileDialog(Plugin.getShell(), SWT.OPEN);

				dialog.setText(Messages.ExpandDeployPackageWizardPage1_5);
				dialog.setFilterNames(FILTER_NAMES);
				dialog.setFilterExtensions(FILTER_EXTS);
				dialog.setFileName(packagePath.getText());
				dialog.setFilterPath(packagePath.getText());

				String path;
				File file;
				// Reopens the dialog until the user picks an existing regular file or cancels
				// (open returns null). Setting the combo text fires the modify listener above,
				// which infers the environment and staging folder.
				do {
					path = dialog.open();
					if (path != null) {
						file = new java.io.File(path);
						if (file.isFile()) {
							packagePath.setText(file.toString());
							break;
						}
					}
				} while (path != null);
				// Returns focus to the page after the dialog closes.
				composite.setFocus();
			}
		});
		// Replaces the earlier right attachment now that the button exists, so the combo ends 6
		// pixels left of the Browse button.
		fd_packagePath.right = new FormAttachment(packagePathBrowseButton, -6, SWT.LEFT);
		FormData fd_packagePathBrowseButton = new FormData();
		fd_packagePathBrowseButton.left = new FormAttachment(100, -80);
		fd_packagePathBrowseButton.right = new FormAttachment(100, -4);
		fd_packagePathBrowseButton.top = new FormAttachment(packagePath, -2, SWT.TOP);
		packagePathBrowseButton.setLayoutData(fd_packagePathBrowseButton);
		packagePathBrowseButton.setText(Messages.ExpandDeployPackageWizardPage1_6);

		Group sourceEnvGroup = new Group(composite, SWT.LEFT | SWT.SHADOW_NONE);
		sourceEnvGroup.setText(Messages.ExpandDeployPackageWizardPage1_7);
		sourceEnvGroup.setLayout(new FormLayout());
		FormData fd_sourceEnvGroup = new FormData();
		fd_sourceEnvGroup.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_sourceEnvGroup.right = new FormAttachment(packagePath, 0, SWT.RIGHT);
		fd_sourceEnvGroup.top = new FormAttachment(packagePath, 15);
		sourceEnvGroup.setLayoutData(fd_sourceEnvGroup);
		
		// The new-environment radio starts selected, and the existing one starts cleared, matching
		// the disabled state of the existing-environment combo.
		newEnvButton = new Button(sourceEnvGroup, SWT.RADIO);
		FormData fd_newEnvButton = new FormData();
		fd_newEnvButton.left = new FormAttachment(0, 5);
		fd_newEnvButton.top = new FormAttachment(0, 5);
		newEnvButton.setLayoutData(fd_newEnvButton);
		newEnvButton.setText(Messages.ExpandDeployPackageWizardPage1_9);
		newEnvButton.setSelection(true);
		newEnvButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Swaps which input is editable, then rebuilds the mode list and staging folder
				// because both depend on the radio choice.
				existingEnvironment.setEnabled(false);
				newEnvironment.setEnabled(true);
				setHalfMapModeComboList();
				setDefaultDatasetPath();
				getWizard().getContainer().updateButtons();
			}
		});
		
		newEnvironment = new Text(sourceEnvGroup, SWT.BORDER);
		FormData fd_newEnvironment = new FormData();
		fd_newEnvironment.left = new FormAttachment(0, 20);
		fd_newEnvironment.right = new FormAttachment(100, -5);
		fd_newEnvironment.top = new FormAttachment(newEnvButton, 10);
		newEnvironment.setLayoutData(fd_newEnvironment);
		newEnvironment.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				// A changed environment name can move the proposed staging folder into a different
				// assets path.
				setDefaultDatasetPath();
				getWizard().getContainer().updateButtons();
			}
		});
		

		existingEnvButton = new Button(sourceEnvGroup, SWT.RADIO);
		FormData fd_existingEnvButton = new FormData();
		fd_existingEnvButton.left = new FormAttachment(0, 5);
		fd_existingEnvButton.top = new FormAttachment(newEnvironment, 20);
		existingEnvButton.setLayoutData(fd_existingEnvButton);
		existingEnvButton.setText(Messages.ExpandDeployPackageWizardPage1_8);
		existingEnvButton.setSelection(false);
		existingEnvButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				existingEnvironment.setEnabled(true);
				newEnvironment.setEnabled(false);
				setHalfMapModeComboList();
				setDefaultDatasetPath();
				getWizard().getContainer().updateButtons();
			}
		});
		
		// Read-only, so the user can only pick from the environments added by
		// setEnvironmentComboList.
		existingEnvironment = new Combo(sourceEnvGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
		FormData fd_existingEnvironment = new FormData();
		fd_existingEnvironment.left = new FormAttachment(0, 20);
		fd_existingEnvironment.right = new FormAttachment(100, -5);
		fd_existingEnvironment.top = new FormAttachment(existingEnvButton, 5);
		fd_existingEnvironment.bottom = new FormAttachment(100, -10);
		existingEnvironment.setLayoutData(fd_existingEnvironment);
		existingEnvironment.setEnabled(false);			// Enabled when existingEnvButton is selected.
		existingEnvironment.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				setDefaultDatasetPath();
				getWizard().getContainer().updateButtons();
			}
		});
		
		Label halfMapModeLabel = new Label(composite, SWT.LEFT);
		halfMapModeLabel.setText(Messages.ExpandDeployPackageWizardPage1_10);
		FormData fd_halfMapModeLabel = new FormData();
		fd_halfMapModeLabel.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_halfMapModeLabel.top = new FormAttachment(sourceEnvGroup, 15);
		halfMapModeLabel.setLayoutData(fd_halfMapModeLabel);
		halfMapMode = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		FormData fd_halfMapMode = new FormData();
		fd_halfMapMode.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_halfMapMode.right = new FormAttachment(packagePath, 0, SWT.RIGHT);
		fd_halfMapMode.top = new FormAttachment(halfMapModeLabel, 5);
		halfMapMode.setLayoutData(fd_halfMapMode);
		// At this point the new-environment radio is selected, so the combo gets the two
		// new-environment labels with the first one chosen.
		setHalfMapModeComboList();

		Label datasetPathLabel= new Label(composite, SWT.LEFT | SWT.SHADOW_NONE);
		datasetPathLabel.setText(Messages.ExpandDeployPackageWizardPage1_11);
		FormData fd_datasetPathLabel = new FormData();
		fd_datasetPathLabel.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_datasetPathLabel.top = new FormAttachment(halfMapMode, 15);
		datasetPathLabel.setLayoutData(fd_datasetPathLabel);
		
		// Read-only; its text changes only through setDefaultDatasetPath or the Change dialog
		// below.
		datasetPath = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
		FormData fd_datasetPath = new FormData();
		fd_datasetPath.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_datasetPath.top = new FormAttachment(datasetPathLabel, 5);
		datasetPath.setLayoutData(fd_datasetPath);
		datasetPath.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				getWizard().getContainer().updateButtons();
			}
		});
		
		datasetPathChangeButton = new Button(composite, SWT.NONE);
		datasetPathChangeButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				final String[] FILTER_NAMES = { Messages.ExpandDeployPackageWizardPage1_13};
				final String[] FILTER_EXTS = { "" }; //$NON-NLS-1$

				// A SAVE dialog lets the user type the name of a folder that does not exist yet.
				FileDialog dialog = new FileDialog(Plugin.getShell(), SWT.SAVE);

				// Select, create, or name a new empty folder to contain the expanded contents.
				dialog.setText(Messages.ExpandDeployPackageWizardPage1_12);
				dialog.setFilterNames(FILTER_NAMES);
				dialog.setFilterExtensions(FILTER_EXTS);
				dialog.setFileName(datasetPath.getText());
				dialog.setFilterPath(Util.getValidDirectoryName(datasetPath.getText()));

				String dir = null;
				// Accepts an empty folder or a path that does not exist. A non-empty or unlistable
				// directory, or an existing file, brings up an error dialog, and the dialog
				// reopens until an accepted path is chosen or the user cancels.
				do {
					dir = dialog.open();
					if (dir == null) {
						break;
					}
					if (isEmptyFolder(dir) || !new File(dir).exists()) {
						datasetPath.setText(dir);
						break;
					} else {
						File deployDatasetFolder = new File(dir);
						if (deployDatasetFolder.isDirectory()) {
							File[] files = deployDatasetFolder.listFiles();
							int numFiles = (files == null) ? 0 : files.length;
							if (files == null || numFiles > 0) {
								Plugin.openDialog(Plugin.DlgType.ERROR, Messages.ExpandDeployPackageWizardPage1_20,
										NLS.bind(Messages.ExpandDeployPackageWizardPage1_21, dir));
							}
						} else if (deployDatasetFolder.isFile()) {
							Plugin.openDialog(Plugin.DlgType.ERROR, Messages.ExpandDeployPackageWizardPage1_20,
									NLS.bind(Messages.ExpandDeployPackageWizardPage1_22, dir));
						}
					}
					// Resets the proposed name to the current staging path before reopening.
					dialog.setFileName(datasetPath.getText());
				} while (dir != null);
				composite.setFocus();
			}
		});
		fd_datasetPath.right = new FormAttachment(datasetPathChangeButton, -6, SWT.LEFT);
		FormData fd_datasetPathChangeButton = new FormData();
		// Lines the Change button up with the Browse button so both columns match.
		fd_datasetPathChangeButton.left = new FormAttachment(packagePathBrowseButton, 0, SWT.LEFT);
		fd_datasetPathChangeButton.right = new FormAttachment(packagePathBrowseButton, 0, SWT.RIGHT);
		fd_datasetPathChangeButton.top = new FormAttachment(datasetPath, -2, SWT.TOP);
		datasetPathChangeButton.setLayoutData(fd_datasetPathChangeButton);
		datasetPathChangeButton.setText(Messages.ExpandDeployPackageWizardPage1_14);
		
		Label datasetPathWarningLabel= new Label(composite, SWT.LEFT | SWT.SHADOW_NONE);
		datasetPathWarningLabel.setText(Messages.ExpandDeployPackageWizardPage1_23);
		FormData fd_datasetPathWarnLabel = new FormData();
		fd_datasetPathWarnLabel.left = new FormAttachment(packagePath, 0, SWT.LEFT);
		fd_datasetPathWarnLabel.top = new FormAttachment(datasetPath, 5);
		datasetPathWarningLabel.setLayoutData(fd_datasetPathWarnLabel);
		
		// The environment list is filled and the radios reset first, then the package combo is
		// loaded. setDefaultDatasetPath runs last so it sees both the package path and the chosen
		// environment.
		setEnvironmentComboList();
		setPackageComboMRUList();
		setDefaultDatasetPath();

		// Force the page to be at least as big as originally intended.
		shell = getShell();
		// Measures the preferred size, sets the shell to the nominal size and reads the composite
		// size that results. The shortfall is added to the nominal size. For example, a preferred
		// height of 560 with a composite of 440 inside a 520 shell gives max(520, 520 + 120) =
		// 640.
		Point defaultSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		shell.setSize(PAGE_WIDTH, PAGE_HEIGHT);
		Point newSize = composite.getSize();
		pageWidth = Math.max(PAGE_WIDTH, ((PAGE_WIDTH + (defaultSize.x - newSize.x))));
		pageHeight = Math.max(PAGE_HEIGHT, ((PAGE_HEIGHT + (defaultSize.y - newSize.y))));
		shell.setSize(pageWidth, pageHeight);
		// Every resize snaps the shell back to the computed size, so the user cannot shrink or
		// enlarge it.
		shell.addControlListener(new ControlAdapter() {
			@Override
		   public void controlResized(ControlEvent e) {
				shell.setSize(pageWidth, pageHeight);
		   }
		});
    	
		setControl(composite);
	}

	public void performHelp() {
		// Looks up the page's help context by id and hands its text to Help.launchHelp.
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.expand_deploy_package_wizard_pages");
		Help.launchHelp(context.getText());		
	}

	/**
	 * Reads the remembered package path from the DeploymentManager MRU store under the key built
	 * by makeMRUKey with the CEDeployPackage species.
	 */
	public static String getMRUDeployPackage(String environment) {
		String mruKeyDeployPackage = makeMRUKey(environment, "CEDeployPackage");

		String valueDeployPackage = MRUList.getMRUValue("DeploymentManager", mruKeyDeployPackage);

		return valueDeployPackage;
	}
	
	public void updateMRU() {
		mruList.addEntry(getPackagePath());
	}

	private static String makeMRUKey(String environment, String species) {
		String mruKey = species;

		return mruKey;
	}

	/**
	 * Default item: the remembered package, unless a caller environment is set and the remembered
	 * package does not lie in it. In that case the default is that environment's assets path. For
	 * example, a remembered package under environment Prod with Test selected gives Test's assets
	 * path. The deployment tree path is passed as the mandatory item, or becomes the default
	 * itself when no other default exists. In that case no mandatory item is passed. The list
	 * keeps at most 5 entries.
	 */
	private void setPackageComboMRUList() {
		String environment = null;	// The environment associated with an import package to display.
		String defaultItem = getMRUDeployPackage(selectionEnvironment);
		if ((defaultItem != null) && !defaultItem.isEmpty()) {
			environment = getEnvironmentFromPath(defaultItem);
		}
		if ((selectionEnvironment != null) && !selectionEnvironment.isEmpty()) {
			if (!selectionEnvironment.equals(environment)) {
				defaultItem = deploymentTree.getEnvironmentAssetsPath(selectionEnvironment);
			}
		}
		String mandatoryItem = deploymentTree.getDeploymentTreePath();
		if ((defaultItem == null) || defaultItem.isEmpty()) {
			defaultItem = mandatoryItem;
			mandatoryItem = null;
		}
		mruList = new MRUList("DeploymentManager", makeMRUKey(environment, "CEDeployPackage"),
				5);
		mruList.loadCombo(packagePath, defaultItem, mandatoryItem);
	}

	/**
	 * Adds the display text of each environment in the tree's list, in list order; a missing tree,
	 * list or array leaves the combo empty.
	 */
	private void setEnvironmentComboList() {
		if (deploymentTree != null) {
			EnvironmentList environmentList = deploymentTree.getEnvironmentList();
			if (environmentList != null) {
				ArrayList<Environment> envArray = environmentList.getEnvironments();
				if (envArray != null) {
					Iterator<Environment> envIterator = envArray.iterator();
					while (envIterator.hasNext()) {
						Environment env = envIterator.next();
						String strEnvironment = env.getText();
						existingEnvironment.add(strEnvironment);
					}
				}
			}
		}

		// Starts with the new-environment radio selected, as no package path has been examined
		// yet.
		setEnvironmentControls(null);
	}
	
	/**
	 * A non-empty environment switches to the existing-environment radio and shows that name.
	 * Otherwise it reverts to the new-environment radio, pre-filling the disabled combo with the
	 * caller's environment, or with the first listed environment when none was given. The mode
	 * list is rebuilt either way, since it depends on the radio.
	 */
	private void setEnvironmentControls(String environment) {
		if ((environment != null) && !environment.isEmpty()) {
			existingEnvironment.setText(environment);
			existingEnvironment.setEnabled(true);
			existingEnvButton.setSelection(true);
			newEnvironment.setEnabled(false);
			newEnvButton.setSelection(false);
		} else {
			if (selectionEnvironment != null) {
				existingEnvironment.setText(selectionEnvironment);
			} else {
				existingEnvironment.setText(""); //$NON-NLS-1$
				existingEnvironment.select(0);
			}
			existingEnvironment.setEnabled(false);
			existingEnvButton.setSelection(false);
			newEnvironment.setEnabled(true);
			newEnvButton.setSelection(true);
		}
		setHalfMapModeComboList();
	}
	
	private void setHalfMapModeComboList() {
		// Clears first so switching radios never mixes the two label sets; select(0) makes a mode
		// chosen by default.
		halfMapMode.removeAll();
		if (existingEnvButton.getSelection()) {
			halfMapMode.add(Messages.ExpandDeployPackageWizardPage1_15);
			halfMapMode.add(Messages.ExpandDeployPackageWizardPage1_16);
			halfMapMode.add(Messages.ExpandDeployPackageWizardPage1_17);
			halfMapMode.select(0);
		} else if (newEnvButton.getSelection()) {
			halfMapMode.add(Messages.ExpandDeployPackageWizardPage1_18);
			halfMapMode.add(Messages.ExpandDeployPackageWizardPage1_19);
			halfMapMode.select(0);
		}
	}
	
	/**
	 * Does nothing unless the package path names an existing file. With no environment, it
	 * proposes a unique folder named after the package without its extension. With an environment,
	 * it keeps a staging path already set when the package itself lies in that environment, or
	 * when the staging path already lies in it. Otherwise it proposes the environment's assets
	 * path plus the package base name. For example, with Test selected, a package in Prod and no
	 * staging path, the result is assets(Test)/pkg, or pkg(1) if that is taken.
	 */
	private void setDefaultDatasetPath() {
		String packagePath = getPackagePath();
		String environment = getSourceEnvironment();

		if (new File(packagePath).isFile()) {
			if (environment.isEmpty()) {
				// Need either environment to exist for package or a unique staging folder name.
				datasetPath.setText(makeUniquePath(Util.getFilenameWithoutExtension(packagePath)));
			} else	{
				// Use the existing staging folder path if present from the same or matching environment;
				// assume the user has already set the path.
				//
				String pkgEnv = getEnvironmentFromPath(packagePath);
				if (!environment.equals(pkgEnv) || getDatasetPath().isEmpty()) {
					// Don't clobber existing staging folder that already has the environment on the path.
					if (!environment.equals(getEnvironmentFromPath(getDatasetPath()))) {
						// Infer the staging folder path if not set or from a different environment.
						// The staging folder must be in a matching environment folder.
						String dsetName = Util.getFilenameWithoutExtension(packagePath);

						// Strip off any file path portion:
						int startName = Math.max(dsetName.lastIndexOf('/'), dsetName.lastIndexOf('\\')) + 1;
						// When no separator is found, lastIndexOf returns -1, so startName is 0
						// and the name is kept whole.
						if (startName > 0) {
							dsetName = dsetName.substring(startName);
						}
						String assets = deploymentTree.getEnvironmentAssetsPath(environment);
						String dsetPath = assets + File.separator +  dsetName;
						datasetPath.setText(makeUniquePath(dsetPath));
					}
				}
			}
		}
	}
	
	/**
	 * Appends (1), (2) and so on to the original path until a candidate is an empty folder or does
	 * not exist. For example, a non-empty pkg and a missing pkg(1) give pkg(1). Suffixes are not
	 * compounded, because each candidate is built from path.
	 */
	private String makeUniquePath(String path) {
		int suffixInt = 0;
		String newPath = path;
		while (!isEmptyFolder(newPath) && new File(newPath).exists()) {
			newPath = path + "(" + ++suffixInt + ")";
		}
		return newPath;
	}

	/**
	 * Walks up the parents of the path until one equals the folder from getEnvironmentPath, then
	 * returns the next name segment of the canonical path. For example, a root of /d/envs and
	 * /d/envs/Prod/sub/pkg.zip gives Prod. File.equals compares path strings, so the root must be
	 * spelled the same way. If no ancestor matches, the result is an empty string. A file directly
	 * in the root has no following separator, so substring throws and the catch returns an empty
	 * string.
	 */
	private String getEnvironmentFromPath(String packagePath) {
		File deployment = new File(deploymentTree.getEnvironmentPath("")); //$NON-NLS-1$
		File packageParent = new File(packagePath).getParentFile();
		while (packageParent != null) {
			if (deployment.equals(packageParent)) {
				try {
					String packageCPath = new File(packagePath).getCanonicalPath();
					int startOfEnvName = deployment.getCanonicalPath().length() + 1;
					int endOfEnvName = packageCPath.indexOf(File.separatorChar, startOfEnvName);
					return packageCPath.substring(startOfEnvName, endOfEnvName);
				} catch (Exception e) {
					return ""; //$NON-NLS-1$
				}
			}
			packageParent = packageParent.getParentFile();
		}
		return ""; //$NON-NLS-1$
	}
	
	private boolean isPackageFile(String packagePath) {
		// True only for a non-empty path naming an existing regular file.
		if ((packagePath != null) && !packagePath.isEmpty()) {
			File packageFile = new File(packagePath);
			if (packageFile.exists() && packageFile.isFile()) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean isEmptyFolder(String folderPath) {
		// True only for an existing directory whose listing succeeds and has no entries; null,
		// empty, unlistable or missing paths give false.
		if ((folderPath != null) && !folderPath.isEmpty()) {
			File folder = new File(folderPath);
			String[] names = folder.list();
			if (folder.exists() && folder.isDirectory() && (names != null) && (names.length == 0)) {
				return true;
			}
			return false;
		}
		return false;
	}


	@Override
	public boolean isPageComplete() {
		// This is called by wizard so must be public.
		String deployPackage = getPackagePath();
		String environment = getSourceEnvironment();
		String halfMapMode = getHalfMapMode();
		String deployDataset = getDatasetPath();
		
		// Requires an existing package file, a non-empty environment, a mode label that maps to a
		// keyword, and a staging path that is either an empty folder or not yet present.
		if (!isPackageFile(deployPackage)) {
			return false;
		}
		if ((environment == null) || environment.isEmpty()) {
			return false;
		}
		if ((halfMapMode == null) || halfMapMode.isEmpty()) {
			return false;
		}
		if (!isEmptyFolder(deployDataset) && new File(deployDataset).exists()) {
			return false;
		}

		return true;
	}
}
