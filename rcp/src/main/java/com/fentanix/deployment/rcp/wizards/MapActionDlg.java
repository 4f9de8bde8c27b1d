/*
 * A JFace dialog that asks how a mapping should be applied: to one item or to all, and whether to
 * append to or replace existing destinations. askIfAll and askIfReplace decide which of the two
 * radio groups appear. Each radio listener updates its own group's flag and combines it with the
 * other group's flag to recompute mapAction. getMapAction reports only the radio choice, so
 * whether the user pressed OK or Cancel comes from the return code of open.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MapActionDlg extends Dialog {
	public enum MapAction {
		CANCEL_MAP, APPEND_ONE, APPEND_ALL, REPLACE_WITH_ONE, REPLACE_WITH_ALL
	}

	/**
	 * replace and all_items record the current choice in each group. A listener in one group reads
	 * the other group's flag, so mapAction always reflects both choices.
	 */
	private boolean 	replace = false;
	private boolean  	all_items = false;
	/**
	 * These two flags are set once in the constructor and decide which groups createDialogArea
	 * builds and which size getInitialSize returns.
	 */
	private boolean  	askIfAll = true;
	private boolean		askIfReplace = true;
	private String 		sourceId = null;
	private String 		oldDestId = null;
	private String 		newDestId = null;
	/**
	 * The default matches the preselected radios, single and append. If a group is hidden, its
	 * flag stays false, so the choice is limited to the ONE or APPEND variants.
	 */
	private MapAction   mapAction = MapAction.APPEND_ONE;


	public MapAction getMapAction() {
		return mapAction;
	}

	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public MapActionDlg(Shell parentShell, boolean askIfAll, boolean askIfReplace, 
			String sourceId, String oldDestId, String newDestId) {
		super(parentShell);

		this.askIfAll = askIfAll;
		this.askIfReplace = askIfReplace;
		this.sourceId = sourceId;
		this.oldDestId = oldDestId;
		this.newDestId = newDestId;

	}

	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// super supplies the standard dialog-area composite. Its layout is replaced with a grid
		// that has a 10-pixel top margin and 20 pixels between rows.
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginTop = 10;
		gridLayout_1.verticalSpacing = 20;
		container.setLayout(gridLayout_1);

		Label mapActionMsg1 = new Label(container, SWT.WRAP);
		mapActionMsg1.setText(Messages.MapActionDlg_Heading);
		mapActionMsg1.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		if (askIfAll) {
			Group dialogGroup = new Group(container, SWT.NONE);
			dialogGroup.setText(Messages.MapActionDlg_SourceIsNto1Mapped);
			GridLayout gridLayout = new GridLayout();
			dialogGroup.setLayout(gridLayout);
			
			final Button singleButton = new Button(dialogGroup, SWT.RADIO);
			// NLS.bind fills placeholders {0}, {1} and {2} of the message with sourceId, oldDestId
			// and newDestId, in that order.
			String nlsString = NLS
					.bind(Messages.MapActionDlg_MapOnlySingleItem,
							new Object[] { sourceId, oldDestId, newDestId });
			// A programmatic setSelection sends no selection event, so mapAction keeps its
			// APPEND_ONE default until the user clicks.
			singleButton.setSelection (true);
			singleButton.setText(nlsString);
			singleButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// SWT notifies both the radio being deselected and the one being selected. The
					// getSelection check makes only the newly chosen button update the state.
					if (singleButton.getSelection()) {
						all_items = false;
						if (replace)
							mapAction = MapAction.REPLACE_WITH_ONE;
						else
							mapAction = MapAction.APPEND_ONE;
					}
				}
			});
			final Button allButton = new Button(dialogGroup, SWT.RADIO);
			String nlsString1 = NLS.bind(Messages.MapActionDlg_MapAllItems,
					new Object[] { sourceId, oldDestId, newDestId });
			allButton.setText(nlsString1);
			allButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (allButton.getSelection())
					{
						// For example, if Replace was chosen earlier, choosing All gives
						// REPLACE_WITH_ALL, and with Append still chosen it gives APPEND_ALL.
						all_items = true;
						if (replace)
							mapAction = MapAction.REPLACE_WITH_ALL;
						else
							mapAction = MapAction.APPEND_ALL;
					}
				}
			});
		}

		// If asking yes/no to replace existing destinations, then ask the question
		if (askIfReplace) {
			Group dialogGroup2 = new Group(container, SWT.NONE);
			dialogGroup2.setText(Messages.MapActionDlg_DestinationIsAlreadyMapped);
			GridLayout gridLayout_2 = new GridLayout();
			dialogGroup2.setLayout(gridLayout_2);
			final Button appendButton = new Button(dialogGroup2, SWT.RADIO);
			String nlsString3 = NLS.bind(
					Messages.MapActionDlg_AppendToDestinationItems, new Object[] {
							sourceId, oldDestId, newDestId });
			appendButton.setSelection (true);
			appendButton.setText(nlsString3);
			appendButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Mirrors the single/all listeners: with all_items true, choosing Append
					// yields APPEND_ALL, otherwise APPEND_ONE.
					if (appendButton.getSelection()) {
						replace = false;
						if (all_items)
							mapAction = MapAction.APPEND_ALL;
						else
							mapAction = MapAction.APPEND_ONE;
					}
				}
			});
			final Button replaceButton = new Button(dialogGroup2, SWT.RADIO);
			String nlsString4 = NLS.bind(
					Messages.MapActionDlg_ReplaceAllDestinationItems, new Object[] {
							sourceId, oldDestId, newDestId });
			replaceButton.setText(nlsString4);
			replaceButton.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					if (replaceButton.getSelection()) {
						replace = true;
						if (all_items)
							mapAction = MapAction.REPLACE_WITH_ALL;
						else
							mapAction = MapAction.REPLACE_WITH_ONE;
					}
				}
			});
		}

		return container;
	}
	
	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter confirms.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getInitialSize() {
		// Both groups shown gives 700x300, only the replace group gives 500x200, and the
		// all/single group alone or no group gives 700x200.
		if (askIfReplace)
			if (askIfAll)
				return new Point(700, 300);
			else
				return new Point(500, 200);
		else
			return new Point(700,200);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.MapActionDlg_Title);
	}
}
