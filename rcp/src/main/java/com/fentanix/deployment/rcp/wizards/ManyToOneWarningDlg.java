/*
 * A modal SWT warning dialog, configured through its setters and then shown with open. open builds
 * the shell, centres it over the parent's shell and runs its own event loop until a button
 * disposes the shell. The message depends on which warning setter was called last, and a continue
 * prompt is appended unless it was suppressed. After open returns, callers read getResult and
 * disableManyToOneChecking, which only the OK handler changes.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ManyToOneWarningDlg extends org.eclipse.swt.widgets.Dialog {

	/**
	 * Starts as CANCEL_ID so that closing the window from its title bar, which runs no handler,
	 * reports a cancel on a first open.
	 */
	protected int result = IDialogConstants.CANCEL_ID;
	protected Shell shell;
	/**
	 * Set only when OK is pressed. If the user ticks the checkbox and then cancels, this stays
	 * false.
	 */
	protected boolean disableManyToOneChecking = false;
	/**
	 * When true, createContents leaves out the extra continue paragraph and shows only the warning
	 * text.
	 */
	protected boolean dontShowContinueMsg = false;
	protected boolean displayConnectionPointWarning = false;
	protected boolean displayIsolatedRegionWarning = false;
	
	private Button cancelButton;
	private Button okButton;
	private Button doNotShowButton;
	

	public void dontShowContinueMessage() {
		this.dontShowContinueMsg = true;
	}
	
	/**
	 * This flag and the isolated-region flag are mutually exclusive, so the last of the two
	 * setters called wins. Call it before open, because createContents reads both flags only when
	 * it builds the label.
	 */
	public void setConnectionPointWarning() {
		displayConnectionPointWarning = true;
		displayIsolatedRegionWarning = false;
	}

	public void setIsolatedRegionWarning() {
		displayIsolatedRegionWarning = true;
		displayConnectionPointWarning = false;
	}

	

	/**
	 * Create the dialog.
	 * @param parent
	 * @param style
	 */
	public ManyToOneWarningDlg(Shell parent, int style) {
		super(parent, style);
	}
	
	public int getResult () {
		return result;
	}

	public boolean disableManyToOneChecking() {
		return disableManyToOneChecking;
	}
	
	/**
	 * Create the dialog.
	 * @param parent
	 */
	public ManyToOneWarningDlg(Shell parent) {
		this(parent, SWT.NONE);
	}

	/**
	 * Open the dialog.
	 * @return the result
	 */
	public Object open() {
		// createContents must run first, because shell stays null until it is built there.
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		
		if (shell.getParent() != null) {
		   Shell pShell =  shell.getParent().getShell();
		   if (pShell != null) {
		      Rectangle bounds = pShell.getBounds();
		      Rectangle rect = shell.getBounds();
		      // For example, a parent at x=100 that is 1000 wide and this 440-wide dialog give x =
		      // 100 + (1000-440)/2 = 380. If the dialog is wider than the parent, the difference
		      // is negative and the dialog starts left of the parent.
		      int x = bounds.x + (bounds.width - rect.width) / 2;
		      int y = bounds.y + (bounds.height - rect.height) / 2;
		      shell.setLocation(x, y);
		   }
		}		   
		
		// Blocks the caller while it pumps events, and returns only after a button handler or the
		// window close disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
   
	/**
	 * Create contents of the dialog.
	 */
	protected void createContents() {
		// APPLICATION_MODAL blocks input to other windows of the application while this shell is
		// open. The fixed 440x254 size is what the absolute form offsets below are laid out
		// against.
		shell = new Shell(getParent(),  SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setRedraw(true);
		FormLayout fl_shell = new FormLayout();
		shell.setLayout(fl_shell);
		shell.setSize(440, 254);
		shell.setText(Messages.ManyToOneWarningDlg_0);
		
		Label warningMoreThanLabel = new Label(shell, SWT.WRAP);
		FormData fd_warningMoreThanLabel = new FormData();
		
		fd_warningMoreThanLabel.right = new FormAttachment(0, 420);
		fd_warningMoreThanLabel.top = new FormAttachment(0,15);
		fd_warningMoreThanLabel.left = new FormAttachment(0,20);
        
		warningMoreThanLabel.setLayoutData(fd_warningMoreThanLabel);
		// Isolated-region text takes precedence, connection-point text comes next, and the generic
		// warning is shown when neither setter was called.
		String msg = (displayIsolatedRegionWarning ? Messages.ManyToOneWarningDlg_12 : 
			(displayConnectionPointWarning ? Messages.ManyToOneWarningDlg_11 : 
				 							Messages.ManyToOneWarningDlg_1));
		
		msg = (dontShowContinueMsg ? msg : msg +"\n\n"+Messages.ManyToOneWarningDlg_5);
		warningMoreThanLabel.setText(msg);
		
		doNotShowButton = new Button(shell, SWT.CHECK);
		
		// Attaching the label's bottom to the checkbox's top keeps the wrapped text in the space
		// above the checkbox.
		fd_warningMoreThanLabel.bottom = new FormAttachment(doNotShowButton,0,SWT.TOP);
		FormData fd_doNotShowButton = new FormData();
		fd_doNotShowButton.bottom = new FormAttachment(0,185);
		fd_doNotShowButton.top = new FormAttachment(0,150);
		fd_doNotShowButton.right = new FormAttachment(warningMoreThanLabel,380,SWT.LEFT);
		fd_doNotShowButton.left = new FormAttachment(warningMoreThanLabel, 0, SWT.LEFT);
		doNotShowButton.setLayoutData(fd_doNotShowButton);
		doNotShowButton.setText(Messages.ManyToOneWarningDlg_2);
		
		cancelButton = new Button(shell, SWT.NONE);
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				result = IDialogConstants.CANCEL_ID;
				shell.dispose();
			}
		});
		FormData fd_cancelButton = new FormData();
		fd_cancelButton.left = new FormAttachment(100, -122);
		fd_cancelButton.top = new FormAttachment(100, -40);
		fd_cancelButton.right = new FormAttachment(100, -6);
		cancelButton.setLayoutData(fd_cancelButton);
		cancelButton.setText(Messages.ManyToOneWarningDlg_3);
		
		okButton = new Button(shell, SWT.NONE);
		okButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The checkbox must be read before dispose, because a disposed widget can no
				// longer be queried.
				disableManyToOneChecking = doNotShowButton.getSelection();
				result = IDialogConstants.OK_ID;
				shell.dispose();
			}
		});
		// Ties Cancel's bottom edge to OK's, which sits 10 pixels above the shell bottom, so both
		// buttons share one row that is 30 pixels tall.
		fd_cancelButton.bottom = new FormAttachment(okButton, 0, SWT.BOTTOM);
		FormData fd_okButton = new FormData();
		fd_okButton.right = new FormAttachment(cancelButton, -14, SWT.LEFT);
		fd_okButton.bottom = new FormAttachment(100, -10);
		fd_okButton.top = new FormAttachment(100, -40);
		fd_okButton.left = new FormAttachment(100, -252);
		okButton.setLayoutData(fd_okButton);
		okButton.setText(Messages.ManyToOneWarningDlg_4);
		shell.setTabList(new Control[]{doNotShowButton, okButton, cancelButton});

	}
	
}
