/*
 * Collects the source and destination environment passwords for the OS reassignment wizard and
 * passes them to the wizard before it moves on. The constructor loads each environment's user name
 * and, when the environment persists it, its stored password. createControl then shows the user
 * names read-only beside two password fields. Key listeners on the password fields keep two
 * empty-flags and a status message current and ask the wizard container to refresh its buttons;
 * canFlipToNextPage and isPageComplete read those flags. getNextPage copies the typed passwords
 * into the ReassignOSWizard and returns its object-store page.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ReassignOSWizardPagePassword extends WizardPage {

	private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignOSWizardPagePassword.class, SubSystem.FDM);
	
	private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private Text txtUserS;
	private Text txtPasswordS;
	private Text txtUserD;
	private Text txtPasswordD;
	/**
	 * Both flags start true, so Next stays disabled until a key is released in each password field
	 * while it holds non-blank text.
	 */
	private boolean bPasswordSEmpty = true;
	private boolean bPasswordDEmpty = true;
	/**
	 * These stay "" if loading fails in initialize, and createControl then shows empty user names.
	 */
	private String srcUserName = "";
	private String destUserName = "";
	private String srcPassword = "";
	private String destPassword = "";
	private String srcEnvName = "";
	private String destEnvName ="";
	
	
	/**
	 * initialize runs here, before createControl, because createControl reads the user names and
	 * passwords it fills in.
	 */
	public ReassignOSWizardPagePassword(String srcEnvName, String destEnvName) {
		super("wizardPage");
		setTitle(Messages.ReassignOSWizardPageLogin_text);
		setDescription(Messages.ReassignOSWizardPageLogin_desc);
		this.srcEnvName = srcEnvName;
		this.destEnvName = destEnvName;
		initialize();
	}	


	private void initialize(){
		try {
			// Both environment configs are loaded from the same deployment tree path, held by
			// Application.deploymentTree.
			String deploymentTreePath = Application.deploymentTree.getDeploymentTreePath();
			EnvironmentXmlConfig sourceEnv = getEnvironmentConfig(deploymentTreePath, srcEnvName);
			EnvironmentXmlConfig destEnv = getEnvironmentConfig(deploymentTreePath, destEnvName);
			this.srcUserName = sourceEnv.getUsername();
			this.srcPassword = getPassword(sourceEnv);
			this.destUserName = destEnv.getUsername();
			this.destPassword = getPassword(destEnv);
		} catch (AbortOperationException e) {
			logger.info(ReassignOSWizardPagePassword.class.getCanonicalName().toString() + "initialize() failed " + e.toString());
		}
	}
	
	/**
	 * @wbp.parser.entryPoint
	 */
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		setControl(container);
		container.setLayout(new FormLayout());
		
		Group grpSource = new Group(container, SWT.NONE);
		FormData fd_grpSource = new FormData();
		fd_grpSource.bottom = new FormAttachment(0, 125);
		fd_grpSource.right = new FormAttachment(100, -10);
		fd_grpSource.top = new FormAttachment(0, 10);
		fd_grpSource.left = new FormAttachment(0, 10);
		grpSource.setLayoutData(fd_grpSource);
		grpSource.setText(Messages.ReassignOSWizardPageLogin_1);
		grpSource.setLayout(new FormLayout());
		
		Label lblUserS = formToolkit.createLabel(grpSource, Messages.ReassignOSWizardPageLogin_3, SWT.NONE);
		FormData fd_lblUserS = new FormData();
		fd_lblUserS.bottom = new FormAttachment(0, 48);
		fd_lblUserS.right = new FormAttachment(0, 93);
		fd_lblUserS.top = new FormAttachment(0, 23);
		fd_lblUserS.left = new FormAttachment(0, 19);
		lblUserS.setLayoutData(fd_lblUserS);		
		lblUserS.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		// The user name fields are read-only and disabled because the user name comes from the
		// environment config and is not edited on this page.
		txtUserS = formToolkit.createText(grpSource, this.srcUserName, SWT.READ_ONLY);
		txtUserS.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		FormData fd_txtUserS = new FormData();
		fd_txtUserS.bottom = new FormAttachment(lblUserS, 0, SWT.BOTTOM);
		fd_txtUserS.top = new FormAttachment(lblUserS, 0, SWT.TOP);
		fd_txtUserS.left = new FormAttachment(lblUserS, 6);
		fd_txtUserS.right = new FormAttachment(100, 100, -10);
		txtUserS.setLayoutData(fd_txtUserS);
		txtUserS.setEditable(false);
		txtUserS.setText(this.srcUserName);
		txtUserS.setEnabled(false);

		
		Label lblPasswordS = formToolkit.createLabel(grpSource, Messages.ReassignOSWizardPageLogin_4, SWT.NONE);
		FormData fd_lblPasswordS = new FormData();
		fd_lblPasswordS.bottom = new FormAttachment(0, 88);
		fd_lblPasswordS.right = new FormAttachment(0, 93);
		fd_lblPasswordS.top = new FormAttachment(0, 63);
		fd_lblPasswordS.left = new FormAttachment(0, 19);
		lblPasswordS.setLayoutData(fd_lblPasswordS);	
		lblPasswordS.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		txtPasswordS = formToolkit.createText(grpSource, this.srcPassword, SWT.PASSWORD);
		txtPasswordS.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		txtPasswordS.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Each key release re-checks the whole field. Blank or whitespace-only text sets
				// an error message and marks the source password empty; any other text marks it
				// filled, and the empty OK status clears the message through applyToStatusLine.
				Status status = new Status(IStatus.OK, "not_used", 0, "", null);
				if (!isTextNonEmpty(txtPasswordS)) {
					status = new Status(IStatus.ERROR, "not_used", 0, Messages.ReassignOSWizardPageLogin_Err_1, null);
					bPasswordSEmpty = true;
				}	
				else
				{						
					bPasswordSEmpty = false;	
				}
				applyToStatusLine(status);
				// updateButtons makes the wizard container call canFlipToNextPage again, so the
				// Next button follows the flag just set.
				getWizard().getContainer().updateButtons();
			}
		});	
		FormData fd_txtPasswordS = new FormData();
		// The field's bottom is 25 pixels below the label's top, matching the label's 63 to 88
		// span.
		fd_txtPasswordS.bottom = new FormAttachment(lblPasswordS, 25, SWT.TOP);
		fd_txtPasswordS.top = new FormAttachment(lblPasswordS, 0, SWT.TOP);
		fd_txtPasswordS.right = new FormAttachment(100, 100, -10);
		fd_txtPasswordS.left = new FormAttachment(lblPasswordS, 6);
		txtPasswordS.setLayoutData(fd_txtPasswordS);
		// Clearing the text after creation means a persisted password passed to createText is not
		// shown, so the user types it even when one was loaded; this agrees with bPasswordSEmpty
		// starting true.
		txtPasswordS.setText("");
		
		Group grpDestination = new Group(container, SWT.NONE);
		FormData fd_grpDestination = new FormData();
		fd_grpDestination.left = new FormAttachment(0, 10);
		// The destination group starts 10 pixels below the source group and ends 135 pixels below
		// it, so it is 125 pixels tall.
		fd_grpDestination.bottom = new FormAttachment(grpSource, 135, SWT.BOTTOM);
		fd_grpDestination.right = new FormAttachment(100, -10);
		fd_grpDestination.top = new FormAttachment(grpSource, 10, SWT.BOTTOM);
		grpDestination.setLayoutData(fd_grpDestination);
		grpDestination.setText(Messages.ReassignOSWizardPageLogin_2);
		grpDestination.setLayout(new FormLayout());
		
		Label lblUserD = formToolkit.createLabel(grpDestination, Messages.ReassignOSWizardPageLogin_3, SWT.NONE);
		FormData fd_lblUserD = new FormData();
		fd_lblUserD.bottom = new FormAttachment(0, 48);
		fd_lblUserD.right = new FormAttachment(0, 93);
		fd_lblUserD.top = new FormAttachment(0, 23);
		fd_lblUserD.left = new FormAttachment(0, 19);
		lblUserD.setLayoutData(fd_lblUserD);	
		lblUserD.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		txtUserD = formToolkit.createText(grpDestination, this.destUserName , SWT.READ_ONLY);
		txtUserD.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		FormData fd_txtUserD = new FormData();
		fd_txtUserD.bottom = new FormAttachment(lblUserD, 0, SWT.BOTTOM);
		fd_txtUserD.top = new FormAttachment(lblUserD, 0, SWT.TOP);
		fd_txtUserD.left = new FormAttachment(lblUserD, 6);	
		fd_txtUserD.right = new FormAttachment(100, 100, -10);
		txtUserD.setLayoutData(fd_txtUserD);
		txtUserD.setEditable(false);
		txtUserD.setText(this.destUserName);
		txtUserD.setEnabled(false);
		
	
		Label lblPasswordD = formToolkit.createLabel(grpDestination, Messages.ReassignOSWizardPageLogin_4, SWT.NONE);
		FormData fd_lblPasswordD = new FormData();
		fd_lblPasswordD.bottom = new FormAttachment(0, 88);
		fd_lblPasswordD.right = new FormAttachment(0, 93);
		fd_lblPasswordD.top = new FormAttachment(0, 63);
		fd_lblPasswordD.left = new FormAttachment(0, 19);
		lblPasswordD.setLayoutData(fd_lblPasswordD);
		lblPasswordD.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));

		txtPasswordD = formToolkit.createText(grpDestination, this.destPassword, SWT.PASSWORD);
		txtPasswordD.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				Status status = new Status(IStatus.OK, "not_used", 0, "", null);
				// Same check as the source field, with its own message and flag, so either blank
				// field keeps Next disabled.
				if (!isTextNonEmpty(txtPasswordD)) {
					status = new Status(IStatus.ERROR, "not_used", 0, Messages.ReassignOSWizardPageLogin_Err_2, null);
					bPasswordDEmpty = true;
				}
				else
				{						
					bPasswordDEmpty = false;	
				}
				applyToStatusLine(status);
				getWizard().getContainer().updateButtons();
			}
		});	
		FormData fd_txtPasswordD = new FormData();
		fd_txtPasswordD.top = new FormAttachment(lblPasswordD, 0, SWT.TOP);
		fd_txtPasswordD.bottom = new FormAttachment(lblPasswordD, 25, SWT.TOP);
		fd_txtPasswordD.right = new FormAttachment(100, 100, -10);
		fd_txtPasswordD.left = new FormAttachment(lblPasswordD, 6);
		txtPasswordD.setLayoutData(fd_txtPasswordD);
		txtPasswordD.setText("");
		
	}
	
	/**
	 * @see org.eclipse.jface.wizard.WizardPage#getNextPage()
	 */
	public IWizardPage getNextPage() {
		// The passwords are read from the widgets when the wizard asks for the next page, so the
		// values passed on are whatever the fields hold at that moment.
		this.srcPassword = this.txtPasswordS.getText();
		this.destPassword = this.txtPasswordD.getText();
		
		
		((ReassignOSWizard)this.getWizard()).srcPassword = this.srcPassword;
		((ReassignOSWizard)this.getWizard()).destPassword = this.destPassword;
		  
		// The page's wizard must be a ReassignOSWizard, or the casts throw ClassCastException. The
		// object-store page is returned whatever the passwords are.
		IWizardPage page = ((ReassignOSWizard)this.getWizard()).pageObjectStores;

		return page;
	}	
	
	public boolean canFlipToNextPage() {
		// Returns true only when the last key release in each field left non-blank text.
		if (bPasswordSEmpty || bPasswordDEmpty){
			return false;
		} else {
			return true;
		}
	}	
	
	/**
	 * @see org.eclipse.jface.wizard.WizardPage#isPageComplete()
	 */
	@Override
	public boolean isPageComplete() {
		boolean complete = false;
		if (canFlipToNextPage()) {
			// Clears any error left by a key listener once both passwords are present; when the
			// page is incomplete, the current message is left as it is.
			setErrorMessage(null);
			complete = true;
		}
		return complete;
	}	
	
	
	@Override
	public void dispose() {
		// The page creates this toolkit, so it disposes the toolkit along with the page.
		formToolkit.dispose();
		super.dispose();
	}
	
	private static boolean isTextNonEmpty(Text t) {
		String s = t.getText();
		// For example, "  " trims to length 0 and gives false; null text also gives false.
		if (s != null && s.trim().length() > 0)
			return true;
		return false;
	}
	
	
	private void applyToStatusLine(IStatus status) {
		String message = status.getMessage();
		// An empty message becomes null, so an OK status such as the listeners' blank one clears
		// the message area instead of showing an empty string.
		if (message.length() == 0)
			message = null;
		switch (status.getSeverity()) {
		case IStatus.OK:
			setErrorMessage(null);
			setMessage(message);
			break;
		case IStatus.WARNING:
			setErrorMessage(null);
			setMessage(message, WizardPage.WARNING);
			break;
		case IStatus.INFO:
			setErrorMessage(null);
			setMessage(message, WizardPage.INFORMATION);
			break;
		// ERROR, and any severity not listed above, shows the text as the error message and clears
		// the normal message.
		default:
			setErrorMessage(message);
			setMessage(null);
			break;
		}
	}
	
	
	protected static EnvironmentXmlConfig getEnvironmentConfig(String deploymentTreeLocation, String environmentName) throws AbortOperationException 
	{
		// Each call builds and loads a fresh config; load may throw AbortOperationException, which
		// the caller handles.
		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(deploymentTreeLocation, environmentName);
		environmentConfig.load();
		return environmentConfig;
	}	
	
	protected String getPassword(EnvironmentXmlConfig environmentConfig) throws AbortOperationException {
		String password = "";
		// The stored password is read only when the config says it is persisted; otherwise "" is
		// returned.
		boolean persistPassword = environmentConfig.getPasswordPersist();
		if (persistPassword)
		{
			password = environmentConfig.getPassword();
		} 
		return password;
	}	
	
	
	
}
