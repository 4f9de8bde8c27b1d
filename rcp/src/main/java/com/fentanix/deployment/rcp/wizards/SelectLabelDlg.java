/*
 * Modal dialog that asks how to label something: generate a new label, reuse the source or
 * destination label, or type a new one. The radio buttons for reusing a label appear only when
 * that label is non-blank. Each button's listener records its choice in labelAction and enables
 * the text field only for the typed-label choice. The text field's listener copies every edit into
 * enteredLabel, and callers read getLabelAction and getEnteredLabel after the dialog closes.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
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
import org.eclipse.swt.widgets.Text;

public class SelectLabelDlg extends Dialog {

	public static final int GENERATE_NEW_LABEL = 0;
	public static final int USE_SOURCE_LABEL = 1;
	public static final int USE_DESTINATION_LABEL = 2;
	public static final int ENTER_NEW_LABEL = 3;
	/**
	 * Holds one of the four constants above; it starts as GENERATE_NEW_LABEL to match the radio
	 * button selected by default.
	 */
	private int labelAction = GENERATE_NEW_LABEL;
	private Text enteredLabelText = null;
	/**
	 * Updated on every edit whatever action is chosen, so callers should use it only when
	 * getLabelAction returns ENTER_NEW_LABEL.
	 */
	private String enteredLabel = "";
	private String sourceLabel;
	private String destLabel;

	
	
	public int getLabelAction() { return labelAction; }
	
	public String getEnteredLabel(){ return enteredLabel; }
	
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public SelectLabelDlg(Shell parentShell, String sourceLabel, String destLabel) {
		super(parentShell);
		this.sourceLabel = sourceLabel;
		this.destLabel = destLabel;
	}



	/**
	 * Create contents of the dialog.
	 * @param parent
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		GridLayout gridLayout_1 = new GridLayout();
		gridLayout_1.marginTop = 10;
		gridLayout_1.verticalSpacing = 20;
		container.setLayout(gridLayout_1);
		
		Label objectStoreDataLabel = new Label(container, SWT.WRAP);
		objectStoreDataLabel.setText(Messages.SelectLabelDlg_2);
		objectStoreDataLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Group modeGroup = new Group(container, SWT.NONE);
		modeGroup.setText(Messages.SharedLabel_Select_Mode);
		GridLayout gridLayout = new GridLayout();		
		modeGroup.setLayout(gridLayout);
		
		final Button genNewLabelButton = new Button(modeGroup, SWT.RADIO);
		genNewLabelButton.setSelection(true);
		genNewLabelButton.setText(Messages.SelectLabelDlg_GenerateNew);
		genNewLabelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// SWT sends selection events to radio buttons when they are deselected as well as
				// when they are selected, so listeners check getSelection before setting
				// labelAction.
				if (genNewLabelButton.getSelection()) {
					labelAction = GENERATE_NEW_LABEL;
					// enteredLabelText is assigned only after the buttons are created, so the
					// listeners check that it is not still null.
					if (enteredLabelText != null) {
						enteredLabelText.setEnabled(false);
					}
				}
			}
		});
		
		// A null, empty or whitespace-only source label hides this choice, so USE_SOURCE_LABEL can
		// then never be chosen.
		if (sourceLabel != null && !sourceLabel.trim().isEmpty()) {
			final Button useSourceLabelButton = new Button(modeGroup, SWT.RADIO);
			useSourceLabelButton.setText(NLS.bind(Messages.SelectLabelDlg_UseSource, sourceLabel));
			useSourceLabelButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (useSourceLabelButton.getSelection()) {
						labelAction = USE_SOURCE_LABEL;
					}
					// This listener disables the text field on both the select and the deselect
					// event of its button.
					if (enteredLabelText != null) {
						enteredLabelText.setEnabled(false);
					}
				}
			});
		}
		
		if (destLabel != null && !destLabel.trim().isEmpty()) {
			final Button useDestLabelButton = new Button(modeGroup, SWT.RADIO);
			useDestLabelButton.setText(NLS.bind(Messages.SelectLabelDlg_UseDestination, destLabel));
			useDestLabelButton.addSelectionListener(new SelectionAdapter() {

				@Override
				public void widgetSelected(SelectionEvent e) {
					if (useDestLabelButton.getSelection()) {
						labelAction = USE_DESTINATION_LABEL;
						if (enteredLabelText != null) {
							enteredLabelText.setEnabled(false);
						}
					}
				}
			});
		}
		
		final Button enterNewLabelButton = new Button(modeGroup, SWT.RADIO);
		enterNewLabelButton.setText(Messages.SelectLabelDlg_EnterNew);
		enterNewLabelButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				if (enterNewLabelButton.getSelection()) {
					labelAction = ENTER_NEW_LABEL;
					if (enteredLabelText != null) {
						enteredLabelText.setEnabled(true);
					}
				}
			}
		});
		
		Group enterLabelGroup = new Group(container, SWT.NONE);
		GridLayout gridLayout_2 = new GridLayout(); 
		gridLayout_2.numColumns = 2;
		gridLayout_2.verticalSpacing = 20;
		enterLabelGroup.setLayout(gridLayout_2);
		
		Label labelLabel =  new Label(enterLabelGroup, SWT.NONE);
		labelLabel.setText(Messages.SelectLabelDlg_Label);
		
		enteredLabelText = new Text(enterLabelGroup, SWT.BORDER);
		// The field starts disabled because GENERATE_NEW_LABEL is the initial choice; only the
		// enter-new choice enables it.
		enteredLabelText.setEnabled(false);
		enteredLabelText.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				// Each edit overwrites enteredLabel, so it keeps the last text even after the
				// field is disabled again.
				enteredLabel = enteredLabelText.getText();
			}
		});
		GridData gd_textLabel = new GridData(SWT.FILL, SWT.CENTER, true, false);
		enteredLabelText.setLayoutData(gd_textLabel);	
		
		return container;
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is created as the default button, so pressing Enter closes the dialog with OK.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 500 by 375 pixels, rather than one computed from the contents.
		return new Point(500, 375);
	}
	
	/**
	 * Configure the shell.
	 * @param newShell
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.SelectLabelDlg_1);
	}	
	
}
