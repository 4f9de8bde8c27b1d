package com.fentanix.deployment.rcp.dialog;

import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.common.ExportManifestParser.IncludeOption;
import com.fentanix.deployment.common.State;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

/**
 * Edits the include options of several table items together, showing one tri-state check box per
 * option.
 */
public class IncludeOptionsDlg extends Dialog
{

	/**
	 * Option name to TRUE, FALSE or MIXED, combined over all items in tableItems. It is rebuilt
	 * whenever it is populated from the items or from defaults.
	 */
	private LinkedHashMap<String,State> mapIncludeOptions = null;
	private TableItem[] tableItems = new TableItem[0];
	private boolean defaultsUsed = false;
	private final Vector<Button> buttons = new Vector<Button>();
	private int initialWidth = 425;
	private int initialHeight = 875;

	/**
	 * Entry i labels the group of options in optionOrder[i]. createCheckBoxes walks optionOrder by
	 * this array's length, so optionOrder needs at least as many rows.
	 */
	public static String[] optionGroupTags = {
												Messages.IncludeOptionsDlg_10,
												Messages.IncludeOptionsDlg_11,
												Messages.IncludeOptionsDlg_12,
												Messages.IncludeOptionsDlg_13,
												Messages.IncludeOptionsDlg_14,
												Messages.IncludeOptionsDlg_16
											  };

    public static String[][] optionOrder = {
                                        {"IncludeObjects",                    //$NON-NLS-1$
                                         "IncludeSecurityObjects",            //$NON-NLS-1$
                                         "IncludeMarkingSets",                //$NON-NLS-1$
                                         "IncludeEventActions"},              //$NON-NLS-1$
                                        {"IncludeSubFolders",                 //$NON-NLS-1$
                                         "IncludeContentOfFolder",            //$NON-NLS-1$
                                         "IncludeRelationshipsToContainingFolders",//$NON-NLS-1$
                  						 "IncludeParentFolders"},             //$NON-NLS-1$
                                        {"IncludeDocVers",                    //$NON-NLS-1$
                                         "IncludeCompoundDocs",               //$NON-NLS-1$
                                         "IncludeAnnotations",                //$NON-NLS-1$
                                         "IncludeUserThumbnails"},            //$NON-NLS-1$
 									    {"IncludeSubClasses",                 //$NON-NLS-1$
                                         "IncludeClasses",                    //$NON-NLS-1$
 									     "IncludeSystemClasses",              //$NON-NLS-1$
 									     "IncludeGlobalPropDefs",             //$NON-NLS-1$
                                         "IncludeCVLs"},                      //$NON-NLS-1$
 									    {"IncludeSubscriptions",              //$NON-NLS-1$
 									     "IncludeChangePreprocessorActions",  //$NON-NLS-1$
                                         "IncludeLifeCyclePolicies",          //$NON-NLS-1$
                                         "IncludeLifeCycleActions"},          //$NON-NLS-1$
                                        {"IncludeDocumentComments",           //$NON-NLS-1$
                                         "IncludeFollowers",                  //$NON-NLS-1$
                                         "IncludeRecommendations",            //$NON-NLS-1$
                                         "IncludeTags"}                       //$NON-NLS-1$
                                      };

	/**
	 * Buttons must be read into the map before the map is copied to the items. MIXED options keep
	 * each item's own setting unless Default was pressed, in which case each item takes its
	 * category's default.
	 */
	@Override
	protected void okPressed()
	{
		// Save the setting of each check box in the map.
		populateMapFromButtons();

		// Copy the saved settings to all the table items, but if defaults were
		// selected and the map contains the mixed state, reset to the default
		// setting.
		populateTableItemsFromMap(defaultsUsed);

		// Call the parent to close the dialog.
		super.okPressed();
	}

	@Override
	protected void configureShell(Shell shell)
	{
		// Update the window icon.
	    ImageDescriptor descriptor = Plugin.getImageDescriptor("res/FN_Deployment_Mgr_multires.ico");  //$NON-NLS-1$
	    Plugin.setShellImage(shell, descriptor);

	    // Update the window title.
	    shell.setText(Messages.IncludeOptionsDlg_2);

		super.configureShell(shell);
	}

	public IncludeOptionsDlg(Shell parentShell)
	{
		super(parentShell);
		// Resizing is allowed so the scrolled option list can be enlarged or shrunk.
		setShellStyle(super.getShellStyle() |  SWT.RESIZE);
	}

	/**
	*
	* Initializes the table item list to be shared by the dialog box.
	*
	* @param tableItems the array of items in the table being modified.
	*
	*/
	public void setTableItems(TableItem[] tableItems)
	{
		// The array is kept as given and must be set before the dialog opens. With the default
		// empty array, every box starts checked and OK changes no item.
		this.tableItems = tableItems;

	}

	/**
	*
	* This method updates the map with the current settings displayed by
	* the dialog box.
	*
	*/
	private void populateMapFromButtons()
	{
		Iterator<Button> itButton = buttons.iterator();
		while (itButton.hasNext())
		{
			Button btn = itButton.next();
			String name = (String)btn.getData();

			State state = null;
			// Selected and grayed means mixed. A grayed but unselected button is recorded as
			// FALSE.
			if (btn.getSelection() && btn.getGrayed())
			{
				state = State.MIXED;
			}
			else if (btn.getSelection() && !btn.getGrayed())
			{
				state = State.TRUE;
			}
			else
			{
				state = State.FALSE;
			}

			mapIncludeOptions.put(name, state);
		}
	}

	/**
	*
	* This method updates each table item setting based on the settings
	* in the map.
	*
	* @param defaultSettingsWereSelected updates settings based on defaults
	* if this variable is true and the value in the map is State.MIXED.
	* Otherwise settings with the value State.MIXED are not altered.
	*
	*/
	private void populateTableItemsFromMap(boolean defaultSettingsWereSelected)
	{
		// Every item must carry an IncludeOptions list here, since it is iterated without a null
		// check.
		for (TableItem item : tableItems)
		{
			// Get the category name from column two of the table item.
			String category = item.getText(1);

			// Get the list of options for the particular module.
			@SuppressWarnings("unchecked")
			Vector<IncludeOption> includeOptions = (Vector<IncludeOption>)item.getData("IncludeOptions");  //$NON-NLS-1$

			// Search the list of options for the preference that is being set.
			Iterator<IncludeOption> itIncludeOptions = includeOptions.iterator();
			while (itIncludeOptions.hasNext())
			{
				IncludeOption option = itIncludeOptions.next();
				String name = option.getName();

				// Found the option in the map ... set it.
				if (mapIncludeOptions.containsKey(name))
				{
					State curVal = mapIncludeOptions.get(name);
					if (curVal != State.MIXED)
					{
						// This changes the IncludeOption objects held in the item's data in place,
						// so the table owner sees the new settings without any copy-back.
						option.setSetting((curVal == State.TRUE) ? true : false);
					}
					else if (defaultSettingsWereSelected)
					{
						// Reset the value to the default setting.
						Boolean defaultVal = ExportManifestParser.getDefaultIncludeOption(category, name);
						// If there is no default for this category and option, the item keeps its
						// current setting.
						if (defaultVal != null)
						{
							boolean val = defaultVal.booleanValue();
							option.setSetting(val);
						}
					}
				}
			}
		}
	}

	/**
	*
	* Scans all the selected table items and populates the map of option states for
	* display in the dialog box.  This function will instead use the default
	* values if the flag is set to true.
	*
	* @param useDefaults set to true if default values are to be populated
	* instead of those captured in each table item.
	*
	*/
	private void populateIncludeOptionsMap(boolean useDefaults)
	{
		// Initialize the include options map
		mapIncludeOptions = new LinkedHashMap<String, State>();

		for (TableItem item : tableItems)
		{
			Vector<IncludeOption> includeOptions = null;
			if (useDefaults)
			{
				// Get the category name from column two of the table item.
				String category = item.getText(1);

				// Get the default list of options for the particular module.
				includeOptions = ExportManifestParser.getCopyOfDefaultIncludeOptions(category);
			}
			else
			{
				// Get the list of options for the particular module.
				@SuppressWarnings("unchecked")
				Vector<IncludeOption> list =(Vector<IncludeOption>)item.getData("IncludeOptions"); //$NON-NLS-1$
				includeOptions = list;
			}

			// Items with no option list contribute nothing, so they never cause a MIXED result.
			if (includeOptions != null)
			{
				Iterator<IncludeOption> itIncludeOptions = includeOptions.iterator();
				while (itIncludeOptions.hasNext())
				{
					IncludeOption option = itIncludeOptions.next();
					String name = option.getName();
					boolean setting = option.getSetting();

					// Found the option in the map ... set it.  NOTE: This is where
					// the include options are consolidated from the selected table
					// items.
					if (mapIncludeOptions.containsKey(name))
					{
						State curVal = mapIncludeOptions.get(name);

						// The first item fixes TRUE or FALSE, and any later disagreement makes the
						// entry MIXED, which then never reverts. For example, three items with
						// settings true, false, true give TRUE, then MIXED, then MIXED.
						if (((setting) && (curVal == State.FALSE)) ||
							((!setting) && (curVal == State.TRUE)))
						{
							curVal = State.MIXED;
							mapIncludeOptions.put(name, curVal);
						}
					}
					else
					{
						State val = (setting) ? State.TRUE : State.FALSE;
						mapIncludeOptions.put(name, val);
					}
				}
			}
		}
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// Initialize the container and set the layout.
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FormLayout());

		// Create the "Select" group
		Group grpSelect = new Group(container, SWT.NONE);
		FormData fd_grpSelect = new FormData();
		fd_grpSelect.top = new FormAttachment(0, 10);
		fd_grpSelect.right = new FormAttachment(100, -10);
		fd_grpSelect.left = new FormAttachment(0, 10);
		grpSelect.setLayoutData(fd_grpSelect);
		grpSelect.setText(Messages.IncludeOptionsDlg_5);

		// Create the "ALL" button in the "Select" group.
		Button btnAll = new Button(grpSelect, SWT.NONE);
		btnAll.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Update all check boxes to reflect all items selected and not grayed.
				Iterator<Button> itButtons = buttons.iterator();
				while (itButtons.hasNext())
				{
					Button btn = itButtons.next();
					btn.setSelection(true);
					btn.setGrayed(false);
				}
			}
		});
		btnAll.setBounds(10, 16, 68, 23);
		btnAll.setText(Messages.IncludeOptionsDlg_6);

		// Create the "None" button in the "Select" group.
		Button btnNone = new Button(grpSelect, SWT.NONE);
		btnNone.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Update all check boxes to reflect all items cleared and not grayed.
				Iterator<Button> itButtons = buttons.iterator();
				while (itButtons.hasNext())
				{
					Button btn = itButtons.next();
					btn.setSelection(false);
					btn.setGrayed(false);
				}
			}
		});
		btnNone.setBounds(84, 16, 68, 23);
		btnNone.setText(Messages.IncludeOptionsDlg_7);

		// Create the "Default" button in the "Select" group.
		Button btnDefault = new Button(grpSelect, SWT.NONE);
		btnDefault.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// defaultsUsed is never cleared, so after one Default click, OK resolves MIXED
				// entries to defaults even if the user changed boxes afterwards. Items of
				// different categories may still yield MIXED defaults.
				defaultsUsed = true;
				populateIncludeOptionsMap(true);
				updateCheckBoxes();
			}
		});
		btnDefault.setBounds(158, 16, 68, 23);
		btnDefault.setText(Messages.IncludeOptionsDlg_8);

		// Create the "Include Options" group.
		Group grpIncludeOptions = new Group(container, SWT.NONE);
		grpIncludeOptions.setText(Messages.IncludeOptionsDlg_9);
		FormData fd_grpIncludeOptions = new FormData();
		fd_grpIncludeOptions.top = new FormAttachment(grpSelect, 10);
		fd_grpIncludeOptions.bottom = new FormAttachment(100, -10);
		fd_grpIncludeOptions.right = new FormAttachment(100, -10);
		fd_grpIncludeOptions.left = new FormAttachment(0, 10);
		grpIncludeOptions.setLayoutData(fd_grpIncludeOptions);
		grpIncludeOptions.setLayout(new FillLayout(SWT.HORIZONTAL));

		// Create a scrolled composite to manage the main composite area so
		// that scroll bars are provided when necessary.
		ScrolledComposite scrolledComposite = new ScrolledComposite(grpIncludeOptions, SWT.H_SCROLL | SWT.V_SCROLL);
		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		composite.setLayout(new FormLayout());

		// Populate the map of options based on the items selected
		// in the table.  NOTE: defaults are not used here ... the map
		// is built just by reading the table items.
		populateIncludeOptionsMap(false);

		// Create the check buttons.
		createCheckBoxes(composite);

		// A ScrolledComposite shows its content at the size set here, and the scroll bars appear
		// when the group is smaller.
		composite.setSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		scrolledComposite.setContent(composite);

		// Set the size of the container to the final computed size.
		container.setSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// These values replace the fixed 425 by 875 start size. getInitialSize returns them, which
		// only works because the dialog area is built first.
		initialWidth = container.getSize().x + 8;
		initialHeight = container.getSize().y + 64;

		return container;
	}

	/**
	 *
	 * Update the state of each button in the dialog box.
	 *
	 */
	private void updateCheckBoxes()
	{
		Iterator<Button> itButtons = buttons.iterator();
		while (itButtons.hasNext())
		{
			Button btn = itButtons.next();
			String name = (String)btn.getData();
			State state = mapIncludeOptions.get(name);
			setButtonState(btn, state);
		}
	}

	/**
	 *
	 * Create the check buttons used in the dialog box.
	 *
	 * @param composite the composite being used to contain the buttons.
	 *
	 */
	private void createCheckBoxes(Composite composite)
	{
		Control previousControl = null;

		// Iterate through each of the groups
		for (int i = 0; i < optionGroupTags.length; i++)
		{
			// Create and position the label for the group
			Label label = createLabel(composite, previousControl, optionGroupTags[i]);
			previousControl = label;

			// Iterate through each of the buttons for this group
			for (int j = 0; j < optionOrder[i].length; j++)
			{
				String key = optionOrder[i][j];
				// An option that no selected item carries is shown checked but left out of the
				// map. On OK, populateMapFromButtons adds it, yet it only changes items whose
				// lists contain that name.
				State state = State.TRUE;

				// Get the state of the check button.  NOTE: If the key is not in the map,
				// default to true but do not change the map.
				if (mapIncludeOptions.containsKey(key))
				{
					state = mapIncludeOptions.get(key);
				}

				// Create and position the check button.
				Button button = createCheckBox(composite, previousControl, key, state);
				// The list order follows optionOrder. The All, None and OK handlers and
				// updateCheckBoxes all walk this list.
				buttons.add(button);
				previousControl = button;
			}
		}

	}

	/**
	 *
	 * Update the state of a check box in the dialog box.  Handle the tri-state condition where
	 * the parameter state indicates neither selected nor cleared, shown as a button that is
	 * selected and grayed.
	 *
	 * @param button the button widget that is being updated.
	 * @param state State object used to determine how to set the button.
	 *
	 */
	private void setButtonState(Button button, State state)
	{
		// A null state, such as a button whose key is absent from the map after Default, falls
		// through to the mixed branch.
		if (state == State.TRUE)
		{
			button.setSelection(true);
			button.setGrayed(false);
		}
		else if (state == State.FALSE)
		{
			button.setSelection(false);
			button.setGrayed(false);
		}
		else
		{
			// Add a listener to handle the grayed/not-grayed scenario.
			// When the user first clicks the button, its state clears
			// and is not grayed.  The next click selects it, and the
			// click after that returns it to the selected and grayed state.
			button.setSelection(true);
			button.setGrayed(true);
			// SWT flips the selection before this listener runs, so it sees the post-click state.
			// Mixed goes to cleared (the grayed flag is dropped). Cleared goes to selected, which
			// needs no change. Selected goes to mixed (the selection is restored and grayed). Only
			// buttons that start out mixed get the third state.
			if (button.getData("TriStateListener") == null) //$NON-NLS-1$
			{
			button.setData("TriStateListener", Boolean.TRUE); //$NON-NLS-1$
			button.addSelectionListener(new SelectionListener() {

				public void widgetDefaultSelected(SelectionEvent e) {

				}

				public void widgetSelected(SelectionEvent e) {
					if (e.getSource() instanceof Button)
					{
						Button btn = (Button) e.getSource();
						boolean selection = btn.getSelection();
						boolean grayed = btn.getGrayed();

						if (!selection && grayed)
						{
							btn.setGrayed(false);
						}
						else if (!selection && !grayed)
						{
							btn.setSelection(true);
							btn.setGrayed(true);
						}
					}
				}
			});
			}

		}
	}

	/**
	 *
	 * Create a label.
	 *
	 * @param composite the composite used to manage the label.
	 * @param previousControl used to position the label as the last
	 * control in the dialog box.
	 * @param text the text to be displayed in the label.
	 *
	 * @return Label widget that was created.
	 */
	private Label createLabel(Composite composite, Control previousControl, String text)
	{
		// Create the label.
		Label label = new Label(composite, SWT.LEFT);
		FormData fd_label = new FormData();

		// Set the position of the label.
		if (previousControl != null)
		{
			fd_label.top = new FormAttachment(previousControl, 15);
		}
		else
		{
			fd_label.top = new FormAttachment(0, 5);
		}
		fd_label.right = new FormAttachment(100, -10);
		fd_label.left = new FormAttachment(0, 10);

		// Set the text displayed in the label.
		label.setLayoutData(fd_label);
		label.setText(text);

		return label;
	}


	/**
	 *
	 * Create a check box to be added to the dialog box.
	 *
	 * @param composite the composite used to manage the button.
	 * @param previousControl used to position the button as the last
	 * control in the dialog box.
	 * @param key the string value used to get the text displayed by the button.
	 * @param state the initial state of the button.
	 *
	 * @return Button widget that was created.
	 */
	private Button createCheckBox(Composite composite, Control previousControl, String key, State state)
	{
		// Get the text value for the button from the map of option names.
		String text = ExportManifestParser.includeOptionNames.get(key);

		// Create the buttton.
		Button button = new Button(composite, SWT.CHECK);
		FormData fd_button = new FormData();

		// Set the position of the button.
		if (previousControl != null)
		{
			fd_button.top = new FormAttachment(previousControl, 5);
		}
		else
		{
			fd_button.top = new FormAttachment(0, 5);
		}
		fd_button.right = new FormAttachment(100, -10);
		// Check boxes are indented 20 against 10 for labels, so each group's options sit under its
		// heading.
		fd_button.left = new FormAttachment(0, 20);
		button.setLayoutData(fd_button);

		// Set the text displayed by the button and state.
		button.setText(text);
		// The key stored here is what populateMapFromButtons and updateCheckBoxes cast back to
		// String.
		button.setData(key);
		setButtonState(button, state);

		return button;
	}

	@Override
	 protected void createButtonsForButtonBar(Composite parent) {
	  createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
	    true);
	  createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL,
	      false);
	 }

	@Override
	protected Point getInitialSize() {
	 return new Point(initialWidth, initialHeight);
	}
}
