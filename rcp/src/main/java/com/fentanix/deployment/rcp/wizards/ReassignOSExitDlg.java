/*
 * Shows a modal message dialog with a single OK button: a system icon chosen by msgType beside
 * msg, which is rendered as FormText markup inside a scrolling form. The FormToolkit created with
 * the dialog builds the label and text widgets and is disposed once close succeeds. configureShell
 * sets the title and sizes, createDialogArea lays out the icon and text, and
 * createButtonsForButtonBar adds the OK button.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class ReassignOSExitDlg extends Dialog {
    private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignOSExitDlg.class, SubSystem.FDM);
    /**
     * Owns resources for the widgets it creates, and is released in close.
     */
    private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());

    private String msg = "";
    /**
     * Passed straight to Display.getSystemImage, so it should be an SWT icon constant.
     */
    private int msgType = SWT.NONE;
    
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public ReassignOSExitDlg(Shell parentShell, String msg, int msgType) {
		super(parentShell);
        // Makes open() wait until the dialog closes.
        setBlockOnOpen(true);

        this.msg = msg;
        this.msgType = msgType;
	}

    @Override
	protected void configureShell(Shell shell) {
		shell.setText(Messages.DeployAction_ReassignOS_1);
		shell.setSize(600, 400);
		Point sz = this.getInitialSize();
        // The minimum size comes from getInitialSize, 450 by 414.
        shell.setMinimumSize(sz.x, sz.y);
		super.configureShell(shell);
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new FormLayout());
        
        ScrolledForm scrldfrmNewScrolledform = new ScrolledForm(container, SWT.V_SCROLL);
        FormData fd_scrldfrmNewScrolledform = new FormData();
        fd_scrldfrmNewScrolledform.bottom = new FormAttachment(100);
        // The right edge sits 10 pixels in from the container's right edge; the other edges fill
        // the container.
        fd_scrldfrmNewScrolledform.right = new FormAttachment(100, 100, -10);
        fd_scrldfrmNewScrolledform.top = new FormAttachment(0);
        fd_scrldfrmNewScrolledform.left = new FormAttachment(0);
        scrldfrmNewScrolledform.setLayoutData(fd_scrldfrmNewScrolledform);
        scrldfrmNewScrolledform.getBody().setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

        // getSystemImage returns null for ids that are not icon constants, which leaves the label
        // blank.
        Image img = Display.getCurrent().getSystemImage(msgType);

        FormLayout formLayout = new FormLayout();
        formLayout.marginRight = 0;
        scrldfrmNewScrolledform.getBody().setLayout(formLayout);
        
        Label imgStatus = formToolkit.createLabel(scrldfrmNewScrolledform.getBody(), "", SWT.NONE);
        imgStatus.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        FormData fd_imgStatus = new FormData();
        // The icon occupies a 40-pixel square at (10,10); the text starts at x=59, 9 pixels past
        // it.
        fd_imgStatus.top = new FormAttachment(0, 10);
        fd_imgStatus.left = new FormAttachment(0, 10);
        fd_imgStatus.bottom = new FormAttachment(0, 50);
        fd_imgStatus.right = new FormAttachment(0, 50);
        imgStatus.setLayoutData(fd_imgStatus);
        imgStatus.setImage(img);
        
        FormText formText = formToolkit.createFormText(scrldfrmNewScrolledform.getBody(), false);
        formText.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        FormData fd_formText = new FormData();
        fd_formText.width = 500;
        fd_formText.bottom = new FormAttachment(100);
        fd_formText.top = new FormAttachment(0, 25);
        fd_formText.left = new FormAttachment(0, 59);
        formText.setLayoutData(fd_formText);
        formToolkit.paintBordersFor(formText);
        // With parseTags true, msg is parsed as FormText markup rather than shown as plain text;
        // with expandURLs false, bare URLs stay as text.
        formText.setText(msg, true, false);

        container.setFocus();

        return container;
    }

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
	    // This is the only button and the default one, so pressing Enter closes the dialog with
	    // OK.
	    createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}


	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(450, 414);
	}

	@Override
	public boolean close() {
		// The toolkit is disposed only after the shell has actually closed, so its widgets are
		// gone before their shared resources.
		boolean closed = super.close();
		if (closed) {
			formToolkit.dispose();
		}
		return closed;
	}

}
