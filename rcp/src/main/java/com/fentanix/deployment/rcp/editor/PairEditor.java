/*
 * Builds and runs the editor for one source/destination environment pair. When the part is
 * created, it loads the pair's configuration file and builds a scrollable form with an overview,
 * the two environment names and a four-column grid of data maps. The form is filled from the
 * SourceDestPair model and from per-type data map file summaries read next to the pair
 * configuration path. Saving writes the description and the editable map-use check boxes back to
 * the model and persists it, clearing the dirty flag only when that save succeeds. The "map data"
 * buttons start a DeployAction_MapData on one of the pair's environment maps, but only while the
 * editor has no unsaved changes.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ConnectionPointDataMapFileSummary;
import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.DataMapFileSummary;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.ObjectStoreDataMapFileSummary;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.PrincipalDataMapFileSummary;
import com.fentanix.deployment.common.ServiceDataMapFileSummary;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.action.DeployAction_MapData;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * This class provides the editor for environment pairing information.
 */
public class PairEditor extends DeployEditorBase
{
	// The ID of this object within the overall application.
	public static String ID = "com.fentanix.deployment.rcp.editor.sourcedestpair";

	/**
	 * This is the Text name of the Pair.
	 */
	private Text name;

	/**
	 * This is the Text file path of the Pair.
	 */
	private Text filePath;
	
	/**
	 * This is the Text description of the Pair.
	 */
	private Text description;

	/**
	 * This is the Text source environment.
	 */
	private Text sourceEnvironment;

	/**
	 * This is the Text destination environment.
	 */
	private Text destinationEnvironment;
	
	/**
	 * This is the Label object store map file.
	 */
	private Label objectStoreMap;

	/**
	 * This is the Label storage policy map file.
	 */
	private Label storagePolicyMap;

	/**
	 * This is the Label storage area map file.
	 */
	private Label storageAreaMap;

	/**
	 * This is the Label security principal map file.
	 */
	private Label principalMap;

	/**
	 * This is the Label service map file.
	 */
	private Label serviceMap;

	/**
	 * This is the Label connection point map file.
	 */
	private Label connectionPointMap;

	/**
	 * Group of data maps
	 */
	private Group mapGroup;
	
	/**
	 * Determines if the object store map should be used
	 */
	private Button btnUseObjectStoreMap;
	
	/**
	 * Determines if the storage policy map should be used
	 */
	private Button btnUseStoragePolicyMap;
		
	/**
	 * Determines if the storage area map should be used
	 */
	private Button btnUseStorageAreaMap;
		
	/**
	 * Determines if the principal map should be used
	 */
	private Button btnUsePrincipalMap;
	
	/**
	 * Determines if the service map should be used
	 */
	private Button btnUseServiceMap;
	
	/**
	 * Determines if the connection point map should be used
	 */
	private Button btnUseConnectionPointMap;	
	
	/**
	 * This is the Button update for the object store map file.
	 */
	private Button objectStoreMapUpdate;

	/**
	 * This is the Button update for the principal map file.
	 */
	private Button principalMapUpdate;
	
	/**
	 * This is the Button update for the service map file.
	 */
	private Button serviceMapUpdate;

	/**
	 * This is the Button update for the connection point map file.
	 */
	private Button connectionPointMapUpdate;
	
	/**
	 * Original description value.
	 */
	private String origDescription = "";

	/**
	 * Name of the pair represented in this editor.
	 */
	private String pairName = null;
	
	/**
	 * The path of the pair configuration file represented in this editor.
	 */
	private String pairConfigPath = null;

	/**
	 * Pair configuration object.
	 */
	private PairConfig pairConfig = null;

	/**
	 * Deployment tree object.
	 */
	private DeploymentTree deploymentTree = null;

	/**
	 * Determines if the data has been modified so the data can be externalized when
	 * necessary.
	 */
	@Override
	public boolean isDirty()
	{
		// Dirty state is kept entirely by the base class; the map data button handlers use this to
		// refuse to run while edits are unsaved.
		return super.isDirty();
	}

	/**
	 * Deployment tree accessor.
	 */
	public DeploymentTree getDeploymentTree()
	{
		// Set from the application-wide tree when the part control is created, so this returns
		// null before createPartControl runs.
		return deploymentTree;
	}

	/**
	 * This is called to create the contents of the editor GUI.
	 */
	@Override
	public void createPartControl(Composite parent)
	{
		// Obtain the model data for this editor.
		deploymentTree = Application.deploymentTree;
		// The editor's part name doubles as the pair's key, both for finding its configuration
		// path here and for looking the pair up again in the map data button handlers.
		pairName = getPartName();
		pairConfigPath = deploymentTree.getPairConfigPath(pairName);
		try
		{
			// The loaded PairConfig supplies the initial state of every map-use check box, so it
			// must load before any of them are created.
			pairConfig = new PairConfig(pairConfigPath);
			pairConfig.load();
		}
		catch (Exception e)
		{
			// Without a loaded pair configuration the map check boxes cannot be set up.
			String message = NLS.bind(Messages.SourceDestPairEditor_33, pairConfigPath);
			// The exception text is appended after a blank line so the formatted message and the
			// cause read as two paragraphs.
			message += "\n\n" + e.getMessage();
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SourceDestPairEditor_35, message);
			// Returning here leaves every widget field null, which is why setFocus checks
			// description for null.
			return;
		}

		Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent,
		  "com.fentanix.deployment.rcp.source_destination_pair_editor");

		// Create required containers for the layout.
		ScrolledComposite scrollTop = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		// The scrolled composite shows only this one child, which is sized explicitly near the end
		// of this method.
		Composite top = new Composite(scrollTop, SWT.BORDER);
		GridLayout topLayout = new GridLayout(1, false);
		topLayout.marginHeight = 10;
		topLayout.marginWidth = 10;
		topLayout.verticalSpacing = 20;
		top.setLayout(topLayout);
		// The composite's background is reused for the read-only styled headers so they blend into
		// the form instead of looking like input fields.
		Color background = top.getBackground();

		// Create the group and labels for the name and path.
		Group namePathGroup = new Group(top, SWT.SHADOW_NONE);
		namePathGroup.setText(Messages.SharedLabel_Overview);
		GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
		namePathGroup.setLayoutData(gdata);

		// Two columns make each label share a row with its field.
		GridLayout namePathLayout = new GridLayout();
		namePathLayout.numColumns = 2;
		namePathGroup.setLayout(namePathLayout);

		Label nameLabel = new Label(namePathGroup, SWT.LEFT);
		nameLabel.setText(Messages.SharedLabel_Name);

		name = new Text(namePathGroup, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		gdata = new GridData();
		gdata.horizontalAlignment = GridData.FILL;
		gdata.minimumWidth = 100;
		gdata.grabExcessHorizontalSpace = true;
		name.setLayoutData(gdata);

		Label filePathLabel = new Label(namePathGroup, SWT.LEFT);
		filePathLabel.setText(Messages.SharedLabel_File_Path);

		filePath = new Text(namePathGroup, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		gdata = new GridData();
		gdata.horizontalAlignment = GridData.FILL;
		gdata.minimumWidth = 100;
		gdata.grabExcessHorizontalSpace = true;
		filePath.setLayoutData(gdata);
		
		Label descriptionLabel = new Label(namePathGroup, SWT.LEFT);
		descriptionLabel.setText(Messages.SharedLabel_Description);

		// This invisible label fills the second column of the description label's row, so the
		// multi-line description field below starts a fresh row and can span both columns.
		Label pad1 = new Label(namePathGroup, SWT.LEFT);
		pad1.setText(Messages.SharedLabel_Description);
		pad1.setVisible(false);
		
		description = new Text(namePathGroup, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		gdata = new GridData();
		gdata.horizontalAlignment = GridData.FILL;
		gdata.horizontalSpan = 2;
		gdata.minimumWidth = 100;
		// Sizes are derived from the single-line field's line height; with a 15-pixel line, the
		// field is at least 15 pixels tall and prefers 45, which is three lines.
		gdata.minimumHeight = filePath.getLineHeight() * 1;
		gdata.heightHint = filePath.getLineHeight() * 3;
		gdata.widthHint = 100;

		description.setLayoutData(gdata);

		// Create the group and labels for the source/destination environments.
		Group sourceDestGroup = new Group(top, SWT.SHADOW_NONE);
		sourceDestGroup.setText(Messages.SourceDestPairEditor_6);
		GridLayout sourceDestLayout = new GridLayout();
		sourceDestLayout.numColumns = 2;
		sourceDestGroup.setLayout(sourceDestLayout);

		Label sourceEnvironmentLabel = new Label(sourceDestGroup, SWT.LEFT);
		sourceEnvironmentLabel.setText(Messages.SourceDestPairEditor_7);

		sourceEnvironment = new Text(sourceDestGroup, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		gdata = new GridData();
		gdata.horizontalAlignment = GridData.FILL;
		gdata.minimumWidth = 50;
		sourceEnvironment.setLayoutData(gdata);

		Label destinationEnvironmentLabel = new Label(sourceDestGroup, SWT.LEFT);
		destinationEnvironmentLabel.setText(Messages.SourceDestPairEditor_8);

		destinationEnvironment = new Text(sourceDestGroup, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		gdata = new GridData();
		gdata.horizontalAlignment = GridData.FILL;
		gdata.minimumWidth = 50;
		destinationEnvironment.setLayoutData(gdata);
		
		// Create the group and labels for the data map files.
		mapGroup = new Group(top, SWT.SHADOW_NONE);
		mapGroup.setText(Messages.SourceDestPairEditor_9);

		// The four columns are map data button, map name, file summary and use check box, matching
		// the four header cells created below.
		GridLayout mapLayout = new GridLayout(4, false);
		mapLayout.horizontalSpacing = 15;
		mapGroup.setLayout(mapLayout);

		StyledText styledText = new StyledText(mapGroup, SWT.SINGLE | SWT.READ_ONLY);
		styledText.setText(Messages.SourceDestPairEditor_4);
		styledText.setBackground(background);
		StyleRange styleRange = new StyleRange();
		styleRange.start = 0;
		// The range covers the whole header text, so the full header is bold and underlined.
		styleRange.length = styledText.getCharCount();
		styleRange.fontStyle = SWT.BOLD;
		styleRange.underline = true;
		styledText.setStyleRange(styleRange);
		styledText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		
		styledText = new StyledText(mapGroup, SWT.SINGLE | SWT.READ_ONLY);
		styledText.setText(Messages.SourceDestPairEditor_2);
		styledText.setBackground(background);
		styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = styledText.getCharCount();
		styleRange.fontStyle = SWT.BOLD;
		styleRange.underline = true;
		styledText.setStyleRange(styleRange);
		styledText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		styledText = new StyledText(mapGroup, SWT.SINGLE | SWT.READ_ONLY);
		styledText.setText(Messages.SourceDestPairEditor_3);
		styledText.setBackground(background);
		styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = styledText.getCharCount();
		styleRange.fontStyle = SWT.BOLD;
		styleRange.underline = true;
		styledText.setStyleRange(styleRange);
		styledText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		
		styledText = new StyledText(mapGroup, SWT.SINGLE | SWT.READ_ONLY);
		styledText.setText(Messages.SourceDestPairEditor_1);
		styledText.setBackground(background);
		styleRange = new StyleRange();
		styleRange.start = 0;
		styleRange.length = styledText.getCharCount();
		styleRange.fontStyle = SWT.BOLD;
		styleRange.underline = true;
		styledText.setStyleRange(styleRange);
		styledText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		
		objectStoreMapUpdate = new Button(mapGroup, SWT.PUSH);
		// This spans three rows, so the button fills column one of the object store, storage
		// policy and storage area rows. That is why the next two rows add only three controls
		// each.
		GridData gridData2 = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 3);
		objectStoreMapUpdate.setLayoutData(gridData2);
		objectStoreMapUpdate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The map action is started only when this editor has no unsaved changes;
				// otherwise the user is asked to save first.
				if (PairEditor.this.isDirty())
				{
					Plugin.openDialog(Plugin.DlgType.WARN,
						Messages.SharedLabel_Pair_Editor_Dirty,
						Messages.SharedLabel_Save_changes_before_use_option);
				}
				else
				{
					IWorkbenchWindow window = getSite().getWorkbenchWindow();
					// The pair is fetched fresh from the deployment tree by name on each click
					// rather than taken from the editor's model.
					SourceDestPair pair = deploymentTree.getPair(pairName);
					// Environment map index 0: object store map
					DataMap dataMap = pair.getEnvMapBase(0);
					DeployAction_MapData action = new DeployAction_MapData(window, dataMap);
					action.run();
					action.dispose();
				}
			}
		});
		
		Label objectStoreMapLabel = new Label(mapGroup, SWT.LEFT);
		objectStoreMapLabel.setText(Messages.SourceDestPairEditor_10);

		objectStoreMap = new Label(mapGroup, SWT.SHADOW_IN);
		
		btnUseObjectStoreMap = new Button(mapGroup, SWT.CHECK);
		btnUseObjectStoreMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// The object store check box only displays the configured value. copyEditorDataToModel
		// never writes it back, so it cannot change through this editor.
		btnUseObjectStoreMap.setEnabled(false);
		btnUseObjectStoreMap.setSelection(pairConfig.getUseObjectStore());
		
		new Label(mapGroup, SWT.RIGHT).setText(Messages.SourceDestPairEditor_14);
		storagePolicyMap = new Label(mapGroup, SWT.SHADOW_IN);
		btnUseStoragePolicyMap = new Button(mapGroup, SWT.CHECK);
		btnUseStoragePolicyMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		btnUseStoragePolicyMap.setEnabled(true);
		btnUseStoragePolicyMap.setSelection(pairConfig.getUseStoragePolicy());
		// The empty handler does nothing; dirty tracking for this box comes from
		// addDirtyBitListener.
		btnUseStoragePolicyMap.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {	
            }
        });	
		// The null second argument contrasts with the description field, which is registered with
		// its original text.
		addDirtyBitListener(btnUseStoragePolicyMap, null);
		
		new Label(mapGroup, SWT.RIGHT).setText(Messages.SourceDestPairEditor_16);
		storageAreaMap = new Label(mapGroup, SWT.SHADOW_IN);
		btnUseStorageAreaMap = new Button(mapGroup, SWT.CHECK);
		btnUseStorageAreaMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		btnUseStorageAreaMap.setEnabled(true);
		btnUseStorageAreaMap.setSelection(pairConfig.getUseStorageArea());
		btnUseStorageAreaMap.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {	
            }
        });		
		addDirtyBitListener(btnUseStorageAreaMap, null);

		// Dummy labels to fill four columns
		new Label(mapGroup, SWT.LEFT).setText("");
		// Together these four empty cells make one blank spacer row between map groups.
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		
		principalMapUpdate = new Button(mapGroup, SWT.PUSH);
		principalMapUpdate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (PairEditor.this.isDirty())
				{
					Plugin.openDialog(Plugin.DlgType.WARN,
						Messages.SharedLabel_Pair_Editor_Dirty,
						Messages.SharedLabel_Save_changes_before_use_option);
				}
				else
				{
					IWorkbenchWindow window = getSite().getWorkbenchWindow();
					SourceDestPair pair = deploymentTree.getPair(pairName);
					// Environment map index 1: security principal map
					DataMap dataMap = pair.getEnvMapBase(1);
					DeployAction_MapData action = new DeployAction_MapData(window, dataMap);
					action.run();
					action.dispose();
				}
			}
		});
		
		Label principalMapLabel = new Label(mapGroup, SWT.LEFT);
		principalMapLabel.setText(Messages.SourceDestPairEditor_11);

		principalMap = new Label(mapGroup, SWT.SHADOW_IN);

		// Unlike the object store and service boxes, this one is editable, and its value is saved
		// as the SECURITY_PRINCIPAL use flag.
		btnUsePrincipalMap = new Button(mapGroup, SWT.CHECK);
		btnUsePrincipalMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		btnUsePrincipalMap.setEnabled(true);
		btnUsePrincipalMap.setSelection(pairConfig.getUsePrincipal());
		btnUsePrincipalMap.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {	
            }
		});
		addDirtyBitListener(btnUsePrincipalMap, null);
		
		
		// Dummy labels to fill four columns
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		
		serviceMapUpdate = new Button(mapGroup, SWT.PUSH);
		serviceMapUpdate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (PairEditor.this.isDirty())
				{
					Plugin.openDialog(Plugin.DlgType.WARN,
						Messages.SharedLabel_Pair_Editor_Dirty,
						Messages.SharedLabel_Save_changes_before_use_option);
				}
				else
				{
					IWorkbenchWindow window = getSite().getWorkbenchWindow();
					SourceDestPair pair = deploymentTree.getPair(pairName);
					// Environment map index 2: service map
					DataMap dataMap = pair.getEnvMapBase(2);
					DeployAction_MapData action = new DeployAction_MapData(window, dataMap);
					action.run();
					action.dispose();
				}
			}
		});
		
		Label serviceMapLabel = new Label(mapGroup, SWT.LEFT);
		serviceMapLabel.setText(Messages.SourceDestPairEditor_12);

		serviceMap = new Label(mapGroup, SWT.SHADOW_IN);

		btnUseServiceMap = new Button(mapGroup, SWT.CHECK);
		btnUseServiceMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// The service box is disabled and is not written back by copyEditorDataToModel, so it only
		// mirrors the loaded configuration.
		btnUseServiceMap.setEnabled(false);
		btnUseServiceMap.setSelection(pairConfig.getUseService());
		
		// Dummy labels to fill four columns
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		new Label(mapGroup, SWT.LEFT).setText("");
		
		connectionPointMapUpdate = new Button(mapGroup, SWT.PUSH);
		connectionPointMapUpdate.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				if (PairEditor.this.isDirty())
				{
					Plugin.openDialog(Plugin.DlgType.WARN,
						Messages.SharedLabel_Pair_Editor_Dirty,
						Messages.SharedLabel_Save_changes_before_use_option);
				}
				else
				{
					IWorkbenchWindow window = getSite().getWorkbenchWindow();
					SourceDestPair pair = deploymentTree.getPair(pairName);
					// Environment map index 3: connection point map
					DataMap dataMap = pair.getEnvMapBase(3);
					DeployAction_MapData action = new DeployAction_MapData(window, dataMap);
					action.run();
					action.dispose();
				}
			}
		});
		
		Label connectionPointMapLabel = new Label(mapGroup, SWT.LEFT);
		connectionPointMapLabel.setText(Messages.SourceDestPairEditor_13);

		connectionPointMap = new Label(mapGroup, SWT.SHADOW_IN);
		
		btnUseConnectionPointMap = new Button(mapGroup, SWT.CHECK);
		btnUseConnectionPointMap.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));
		// No setEnabled call is made here, so the box keeps SWT's default enabled state and can be
		// changed, and it is saved as the CONNECTION_POINT flag.
		btnUseConnectionPointMap.setSelection(pairConfig.getUseConnectionPoint());
		btnUseConnectionPointMap.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {	
            }
		});
		addDirtyBitListener(btnUseConnectionPointMap, null);

		// This fills the widgets and captures origDescription, so it must run before the
		// description dirty listener is registered below and before the composite's size is
		// computed.
		copyModelDataToEditor();

		// Set the size of the top composite.
		Point idealSize = top.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The composite is given its preferred size so the scrolled composite has real content
		// dimensions to scroll over.
		top.setSize(idealSize);

		// Configure the scrolled composite.
		scrollTop.setContent(top);
		// Scroll bars appear once the visible area is smaller than this ideal size; the content
		// stretches to the available width but keeps its computed height.
		scrollTop.setMinSize(idealSize);
		scrollTop.setExpandHorizontal(true);
		scrollTop.setExpandVertical(false);

		// origDescription now holds the description loaded by copyModelDataToEditor, which is the
		// baseline this listener is given.
		addDirtyBitListener(description, origDescription);
		addDirtyBitListener(btnUsePrincipalMap, null);
		addDirtyBitListener(btnUseStoragePolicyMap, null);
		addDirtyBitListener(btnUseStorageAreaMap, null);
		addScrollBarPageSizer(scrollTop, parent, top);
	}
	
	/**
	 * Update the model instance with the changes in the GUI.
	 */
	private boolean copyEditorDataToModel()
	{
		// The model field comes from the base class and is assumed to hold a SourceDestPair for
		// this editor.
		SourceDestPair pair = (SourceDestPair) model;
		pair.setDescription(description.getText());
		// Only the principal, storage policy, storage area and connection point flags are written;
		// the object store and service boxes are left out.
		pair.setUseMap(SourceDestPair.USE_MAP.SECURITY_PRINCIPAL, btnUsePrincipalMap.getSelection());
		pair.setUseMap(SourceDestPair.USE_MAP.STORAGE_POLICY, btnUseStoragePolicyMap.getSelection());
		pair.setUseMap(SourceDestPair.USE_MAP.STORAGE_AREA, btnUseStorageAreaMap.getSelection());
		pair.setUseMap(SourceDestPair.USE_MAP.CONNECTION_POINT, btnUseConnectionPointMap.getSelection());
		
		try
		{
			// On failure the pair's in-memory values have already been changed above, even though
			// the file save did not complete.
			pair.saveData();
		}
		catch (AbortOperationException e)
		{
			String message = NLS.bind(Messages.SourceDestPairEditor_30, pair.getDataFilePath());
			message += "\n\n" + e.getMessage();
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SourceDestPairEditor_32, message);
			// Returning false stops doSave from clearing the dirty flag, so the editor still shows
			// unsaved changes.
			return false;
		}
		return true;
	}

	/**
	 * Update the editor GUI with information from the model object.
	 */
	private boolean copyModelDataToEditor()
	{
		SourceDestPair pair = (SourceDestPair) model;
		try
		{
			// Reloading the pair first means the widgets show what is on disk. If the reload
			// fails, the widgets keep their previous contents.
			pair.refreshData();
		}
		catch (AbortOperationException e)
		{
			String message = NLS.bind(Messages.SourceDestPairEditor_33, pair.getDataFilePath());
			message += "\n\n" + e.getMessage();
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SourceDestPairEditor_35, message);
			return false;
		}
		// The description is captured as the baseline before it is placed in the text field.
		origDescription = pair.getDescription();
		name.setText(pairName);
		filePath.setText(pair.getDataFilePath());
		description.setText(pair.getDescription());
		sourceEnvironment.setText(pair.getSourceEnvName());
		destinationEnvironment.setText(pair.getDestinationEnvName());
		objectStoreMapUpdate.setText(Messages.SharedLabel_Map_Data);
		principalMapUpdate.setText(Messages.SharedLabel_Map_Data);
		serviceMapUpdate.setText(Messages.SharedLabel_Map_Data);
		connectionPointMapUpdate.setText(Messages.SharedLabel_Map_Data);
		// The map summary labels come from separate data map files under the pair configuration
		// path, not from the pair model.
		updateLabels();
		
		return true;
	}

	@Override
	public void setFocus()
	{
		// Focus may be requested after a failed load, when the widgets were never created, or
		// after the part is disposed.
		if (description != null && !description.isDisposed())
		{
			description.setFocus();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// The base class save runs first; the dirty flag is cleared here only if writing the model
		// also succeeds.
		super.doSave(monitor);
		if (copyEditorDataToModel())
		{
			dirty =  false;
			// Firing PROP_DIRTY lets the workbench refresh the editor's dirty marker after the
			// flag is cleared.
			firePropertyChange(PROP_DIRTY);
		}
	}

	public boolean updateLabels()
	{
		// Non-short-circuit operators so that every label gets updated.
		if (!updateLabel(DeploymentConstants.MapType.OBJECT_STORE.toString())
				& !updateLabel(DeploymentConstants.MapType.PRINCIPAL.toString())
				& !updateLabel(DeploymentConstants.MapType.SERVICE.toString())
				& !updateLabel(DeploymentConstants.MapType.CONNECTION_POINT.toString()))
		{
			// With bitwise AND of negations, this branch is reached only when all four updates
			// return false. For example, results of true, false, false, false give false, true,
			// true, true, which AND to false, so the method returns true.
			return false;
		}
		return true;
	}

	public boolean updateLabel(String typeName)
	{
		// This stays false for a type name that matches none of the four map types, and then no
		// label changes.
		boolean needToUpdatePairConfigObj = false;
		if (typeName.equals(DeploymentConstants.MapType.OBJECT_STORE.toString()))
		{
			ObjectStoreDataMapFileSummary mapFileSummary = new ObjectStoreDataMapFileSummary(pairConfigPath);
			// The label text below is set whether or not the read succeeds; the read result only
			// decides the return value.
			if (mapFileSummary.readFromFile())
			{
				needToUpdatePairConfigObj = true;
			}

			// One object store summary file supplies all three labels, which are then relaid
			// together.
			objectStoreMap.setText(mapFileSummary.getDescription());
			storagePolicyMap.setText(mapFileSummary.getStoragePolicySummary());
			storageAreaMap.setText(mapFileSummary.getStorageAreaSummary());
			updateDataGroup(new Control[] {objectStoreMap, storagePolicyMap, storageAreaMap});
		}
		else if (typeName.equals(DeploymentConstants.MapType.PRINCIPAL.toString()))
		{
			// Each summary object is built from the pair configuration path, so it reads the map
			// file that belongs to this pair.
			DataMapFileSummary mapFileSummary = new PrincipalDataMapFileSummary(pairConfigPath);
			if (mapFileSummary.readFromFile())
			{
				needToUpdatePairConfigObj = true;
			}

			principalMap.setText(mapFileSummary.getDescription());
			updateDataGroup(principalMap);
		}
		else if (typeName.equals(DeploymentConstants.MapType.SERVICE.toString()))
		{
			DataMapFileSummary mapFileSummary = new ServiceDataMapFileSummary(pairConfigPath);
			if (mapFileSummary.readFromFile())
			{
				needToUpdatePairConfigObj = true;
			}

			serviceMap.setText(mapFileSummary.getDescription());
			updateDataGroup(serviceMap);
		}
		else if (typeName.equals(DeploymentConstants.MapType.CONNECTION_POINT.toString()))
		{
			DataMapFileSummary mapFileSummary = new ConnectionPointDataMapFileSummary(pairConfigPath);
			if (mapFileSummary.readFromFile())
			{
				needToUpdatePairConfigObj = true;
			}

			connectionPointMap.setText(mapFileSummary.getDescription());
			updateDataGroup(connectionPointMap);
		}
		
		// A true result means at least the file read succeeded for the given type.
		return needToUpdatePairConfigObj;
	}

	public void updateDataGroup(Control modifiedControl)
	{
		// A single control is wrapped so both overloads share one relayout path.
		updateDataGroup(new Control[] { modifiedControl });
	}

	private void updateDataGroup(Control[] modifiedControls)
	{
		for (Control modifiedControl : modifiedControls)
		{
			// Each control is repainted and packed to fit its new text before the group is told
			// which children changed.
			modifiedControl.update();
			modifiedControl.pack(true);
		}
		// Marking exactly these children as changed makes the group recompute their sizes, and
		// packing the group then fits it to the new contents.
		mapGroup.changed(modifiedControls);
		mapGroup.pack(true);
	}
	
	/**
	 * This method is a stub that always reports success.
	 */
	@Override
	public boolean refresh(boolean silentMode)
	{
		// Callers always get success, and the model is never reloaded through this path.
		return true;
	}
}
