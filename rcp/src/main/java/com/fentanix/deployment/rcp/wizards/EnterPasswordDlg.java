/*
 * Asks for the password of a fixed user account in a named environment, unless Plugin already
 * holds a cached one for that pair; in that case open returns 0 without showing anything, and
 * getPassword returns the cached value. The OK button starts disabled, and the password field's
 * listener turns it on once the field has text; OK closes the dialog and then stores the password
 * in the cache. When a skip message is given, it is shown above the fields, and a Skip button
 * closes the dialog with the code SKIP and a null password.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class EnterPasswordDlg extends Dialog
{
    @Override
	public int open()
	{
		// The cache check comes before super.open, so with a cached password no shell is made and
		// 0, the JFace OK code, is returned directly.
		if (Plugin.getDefault().isPasswordInCache(environment, username))
		{
			password = Plugin.getDefault().getCachedPassword(environment, username);
			return 0;
		}
		
		return super.open();
	}

	private String shellText = Messages.EnterPasswordDlg_7;
    private String username;
    /**
     * Follows the typed text as it changes, and becomes null after Skip, so check the return code
     * before using it.
     */
    private String password = "";
    private String environment = "";
    private String skipMessage = null;
    private Text textPassword;
    private Text textUser;
	
    /**
     * Return code for Skip; 2 differs from the JFace OK (0) and CANCEL (1) codes, so callers can
     * tell all three outcomes apart.
     */
    public final int SKIP=2;
    /**
     * Defaults that createDialogArea replaces with the measured size before getInitialSize reads
     * them.
     */
    private int initialWidth = 399;
    private int initialHeight = 203;
    
    
    public String getPassword()
    {
    	return password;
    }
    
    public EnterPasswordDlg(Shell parentShell, String environment, String userAccount )
    {
		super(parentShell);
		username = userAccount;
		this.environment = environment;
    }
    
    public EnterPasswordDlg(Shell parentShell, String environment, String userAccount, String skipMessage )
    {
		this(parentShell, environment, userAccount);
		this.skipMessage = skipMessage;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        composite.setLayout(new FormLayout());
        Text skipLabel = null;
        if (this.skipMessage != null)
        {
	        skipLabel = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
	        FormData fd_skipLabel = new FormData();
	        fd_skipLabel.top = new FormAttachment(0, 10);
	        fd_skipLabel.left = new FormAttachment(0, 6);
	        skipLabel.setLayoutData(fd_skipLabel);
	        skipLabel.setText(this.skipMessage);
        }
        Group enterPasswordGroup = new Group(composite, SWT.NONE);
        FormData fd_enterPasswordGroup = new FormData();
        // Without a skip message, the group is pinned to the top-left corner instead of sitting
        // below the message.
        if (skipLabel != null)
        {
	        fd_enterPasswordGroup.top = new FormAttachment(skipLabel, 10, SWT.BOTTOM);
	        fd_enterPasswordGroup.left = new FormAttachment(skipLabel, 0, SWT.LEFT);
        }
        else
        {
            fd_enterPasswordGroup.top = new FormAttachment(0, 10);
            fd_enterPasswordGroup.left = new FormAttachment(0, 6);
        }
        fd_enterPasswordGroup.right = new FormAttachment(100, -6);
        fd_enterPasswordGroup.bottom = new FormAttachment(100, -30);
        enterPasswordGroup.setLayoutData(fd_enterPasswordGroup);
        enterPasswordGroup.setText(Messages.EnterPasswordDlg_2);
        
        GridLayout gridLayout_1 = new GridLayout();
        gridLayout_1.numColumns = 2;
        enterPasswordGroup.setLayout(gridLayout_1);
        
        Label userLabel = new Label(enterPasswordGroup, SWT.NONE);
        userLabel.setText(Messages.EnterPasswordDlg_3);
        
        textUser = new Text(enterPasswordGroup, SWT.BORDER);
        // Shown for context only; it is disabled and not editable, so the account cannot be
        // changed here.
        textUser.setEnabled(false);
        textUser.setEditable(false);
        
        GridData gd_textUser = new GridData(GridData.FILL, SWT.CENTER, true, false);
        textUser.setLayoutData(gd_textUser);
        textUser.setText(username);
        
        Label passwordLabel = new Label(enterPasswordGroup, SWT.NONE);
        passwordLabel.setText(Messages.EnterPasswordDlg_4);
        
        textPassword = new Text(enterPasswordGroup, SWT.PASSWORD | SWT.BORDER);
        textPassword.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Each edit updates the stored password and checks the OK button again.
                password = textPassword.getText();
                updateOKButton();
            }
        });

        GridData gd_textPassword = new GridData(GridData.FILL, SWT.CENTER, true, false);
        textPassword.setLayoutData(gd_textPassword);
        
        Point size = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        // Adds 40 by 120 pixels to the measured content; for example, 300x150 becomes 340x270, and
        // the width is then raised to 399.
        size.x = size.x+40;
        size.y = size.y+120;
        // Set minimum width
        size.x = Math.max(size.x, 399);
        
        composite.setSize(size);
        
        // JFace builds the dialog area before it calls getInitialSize, so these are the values the
        // shell opens with.
        this.initialWidth = size.x;
        this.initialHeight = size.y;
        
        return composite;
    }
    
    protected void updateOKButton()
    {
        Button btnOK = getButton(OK);
        // getButton returns null until createButtonsForButtonBar has run.
        if (btnOK != null)
        {
            btnOK.setEnabled(textPassword.getText().length() > 0);
        }
    }
    
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        Button button = createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        // Starts disabled because the password field starts empty; updateOKButton turns it on.
        button.setEnabled(false);
        // Offer a skip button only when a skip message was given.
        if (this.skipMessage != null)
        	createButton(parent, IDialogConstants.SKIP_ID, IDialogConstants.SKIP_LABEL, false);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }
    @Override
    protected Point getInitialSize() {
    	return new Point(this.initialWidth, this.initialHeight);
     }
    
    @Override
    protected void configureShell(Shell newShell)
    {
    	super.configureShell(newShell);
        newShell.setText(shellText);
    }
    
    @Override
    protected void buttonPressed(int buttonId)
    {
        // Any other id is ignored, and the dialog stays open.
        switch (buttonId)
        {
        case IDialogConstants.OK_ID:
            okPressed();
            break;
        case IDialogConstants.CANCEL_ID:
            cancelPressed();
            break;
        case IDialogConstants.SKIP_ID:
            skipPressed();
            break;
        }
    }

    @Override
    protected void okPressed()
    {
        // Runs the base OK handling (return code OK, then close) before caching; Cancel and Skip
        // never write to the cache.
        super.okPressed();
        
        // Save this password in the "remember passwords" cache.
        Plugin.getDefault().addPasswordToCache(environment, username, password);
    }

    protected void skipPressed()
    {
    	// Null, not an empty string, marks a skipped prompt.
    	this.password = null;
    	// Set before close, so open returns SKIP.
    	setReturnCode(SKIP);
    	this.close();
    }
}
