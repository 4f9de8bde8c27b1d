/*
 * Drives one wizard page that either names a new environment or picks an existing one, edits its
 * connection settings, and on Next tests the connection before creating the new environment. The
 * protocol, app server, server, port and path fields and the full URL field feed each other: edits
 * to a component call updateURL, and edits to the URL call extractURLComponents. The ignoreEvents
 * flag stops the writes each one makes from re-entering the other. getNextPage copies the widgets
 * into the str* fields, which Connection and saveConnection read, so those fields must be
 * refreshed before either runs. The nDone counter gates that copy and the connection test, and
 * nLoad skips the first environment-combo change.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Application;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;
import com.fentanix.deployment.rcp.TestConnection;
import com.fentanix.deployment.rcp.action.DeployAction_Reassign;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Wizard page holding the connection widgets and a snapshot of their values. createControl must
 * run before any method that touches a widget, since every widget field stays null until then.
 */
public class ReassignOSWizardPageConnection extends WizardPage {

	/**
	 * Path put into connPath when protocol index 0 or 1 is chosen, and used when a loaded
	 * environment has an empty path.
	 */
	public final String DEFAULT_HTTP_URL_SUFFIX = "wsi/FNCEWS40MTOM";
	/**
	 * Path put into connPath by the protocol listener for index 2, 3 or any other index.
	 */
	public final String DEFAULT_EJB_URL_SUFFIX = "FileNet/Engine";
	
	private static BaseLogger logger = BaseLogger.getBaseLogger(ReassignOSWizardPageConnection.class, SubSystem.FDM);
	
	// Section Controls
	// ----------------
	private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	/**
	 * Outer scrolling host for the page; its bars get their page increment recomputed on every
	 * resize and paint of the parent.
	 */
	private ScrolledComposite scrolledComposite = null;
	private Combo comboEnvs;
	private Text txtNewEnv;
	private Combo connConnection;
	private Text connServer;
	/**
	 * Editable combo: it either shows one of three preset "port - server" labels or a number typed
	 * by the user, which updateURL tells apart by exact label match.
	 */
	private Combo connPort;
	private Text connPath;
	/**
	 * Full URL, rebuilt by updateURL from the component fields or parsed back into them by
	 * extractURLComponents.
	 */
	private Text connURL;
	private Combo connAppServer;
	/**
	 * Shows the error from the last updateURL run; while it shows one, connURL keeps its previous
	 * value.
	 */
	private Text connStatusMessage;
	private Text txtUser;
	private Text txtPassword;
	private Button connPersistPassword;
	private Label lblPassword;
	
	// Section Data
	// ------------
	boolean createNew = true;
	/**
	 * Domain session built by Connection from the str* snapshot; it is logged out again before
	 * Connection returns.
	 */
	ECMDomain ecmdom = null;
	/**
	 * Domain name read during Connection, shown in the success dialog of getNextPage.
	 */
	String domainName = "";
	/**
	 * Configuration of the last environment loaded by loadExistingEnv; saveConnection uses its own
	 * local object instead.
	 */
	private EnvironmentXmlConfig environmentConfigObj = null;	
	
	// Specific Environment's Data 
	// ---------------------------
	private String strType = "";
	private String strAppServer = "";
	private String strServer = "";
	private String strPort = "";
	private String strPath = "";
	protected String strUrl = "";
	private String strUserName = "";
	protected String strPassword = "";
	private boolean persistPassword = false;
	/**
	 * false when the FIPS 140 preference is on; then the persist checkbox stays disabled and
	 * unchecked.
	 */
	private boolean allowForPasswordPersistance = false;
	/**
	 * true while connPort last showed a preset label, so that the first edit to such a label
	 * strips it down to its digits once in updateURL.
	 */
	private boolean isDefaultPort = true;

	/**
	 * Environments of the deployment tree; refilled by setEnvCombo and appended to after a new
	 * environment is created, so isEnvExisted sees it.
	 */
	ArrayList<Environment> envArray = new ArrayList<Environment>();
	/**
	 * Name the page works on: the typed name in create-new mode or the combo text in existing
	 * mode. Listeners compare against it to detect a change.
	 */
	protected String envName = "";
	/**
	 * Action taken from the owning ReassignOSWizard just before a new environment is created.
	 */
	public DeployAction_Reassign action = null;

	/**
	 * Set while updateURL or extractURLComponents write into widgets, so that the modify listeners
	 * of those widgets do not call back into either method.
	 */
	private boolean ignoreEvents = false;
	
	/**
	 * Receives the domain's object stores during Connection; a new vector is made on each test.
	 */
	Vector<ObjectStoreInfo> objectStores = null;
	
	/**
	 * Starts at -1; the post-increment check in the combo's modify listener skips loading on the
	 * first change and loads on every later one.
	 */
	private int nLoad = -1;
	/**
	 * Starts at -1 and the constructor raises it to 0. Each changed environment name raises it
	 * further, and getNextPage reads and tests the fields only once it is above 0.
	 */
	private int nDone = -1;
	
	/**
	 * Values of the app server combo; their order matches the port presets, so one index picks
	 * both a server and its default port.
	 */
	public static final String WEBLOGIC = "WebLogic";
	public static final String JBOSS = "JBoss";
	public static final String WEBSPHERE = "WebSphere";
	
	// Deployment tree this wizard page works on
	protected DeploymentTree deploymentTree;
	
	/**
	 * Result of the last connection test, written from inside the progress runnable and returned
	 * by Connection.
	 */
	Status statusConn = new Status(IStatus.OK, "not_used", 0, "", null); //$NON-NLS-1$

	/**
	 * Create the wizard.
	 */
	public ReassignOSWizardPageConnection()
	{
		// Page name passed to WizardPage; the title and messages are set elsewhere.
		super("wizardPage"); //$NON-NLS-1$
		
		// Uses the application's current deployment tree; it must be non-null before createControl
		// calls setEnvCombo.
		deploymentTree = Application.deploymentTree;
		
		// Check for FIPS compliance level
		IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
		// Password persistence is offered only when the FIPS 140 preference is off.
		allowForPasswordPersistance = !store.getBoolean("bEnableFIPS140Mode");

		// Raises nDone from -1 to 0, which still keeps getNextPage from reading the fields until a
		// name change raises it again.
		nDone++;
	}

	// Sets the page increment of a scroll bar to match its visible thumb size
	private boolean setScrollBarPageSize(ScrollBar bar)
	{
		// Computes the page increment as the value range scaled by the thumb's share of the bar.
		// Example: minimum 0, maximum 100, thumb 20 px on a 200 px bar gives (100 - 0) * 20 / 200
		// = 10. It returns false, leaving the increment untouched, when the bar has no size yet,
		// which avoids a division by zero.
		int style = bar.getStyle();
	    boolean isHorizontal = style == SWT.HORIZONTAL;
	    Rectangle thumbRect = bar.getThumbBounds();
	    int thumbSize = isHorizontal ? thumbRect.width : thumbRect.height;
	    int barSize = isHorizontal ? bar.getSize().x : bar.getSize().y;
	    if (barSize == 0) return false;
	    
	    int barMax = bar.getMaximum();
	    int barMin = bar.getMinimum();
	    int pageInc = (barMax - barMin) * thumbSize / barSize;
	    bar.setPageIncrement(pageInc);
	    return true;
	}
	
	/**
	 * Builds the scrolled container with three stacked groups: the environment choice, the URL
	 * components and the account. It wires the listeners that keep the URL and its components in
	 * step and that clear the status line on edits. setEnvCombo fills the environment list while
	 * the page is being built, and envName is then reset to empty so that create-new mode starts
	 * without a name.
	 */
	@Override
	public void createControl(Composite parent) 
	{
		// Both scroll styles are set, so getHorizontalBar and getVerticalBar below return bars
		// rather than null.
		scrolledComposite = new ScrolledComposite(parent, SWT.V_SCROLL|SWT.H_SCROLL );
		scrolledComposite.setAlwaysShowScrollBars(false);
		scrolledComposite.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		FormData fd_scrolledComposite = new FormData();
		fd_scrolledComposite.bottom = new FormAttachment(100, -10);
		fd_scrolledComposite.right = new FormAttachment(100, -10);
		fd_scrolledComposite.top = new FormAttachment(0, 10);
		fd_scrolledComposite.left = new FormAttachment(0, 10);
		scrolledComposite.setLayoutData(fd_scrolledComposite);
		formToolkit.adapt(scrolledComposite);
		formToolkit.paintBordersFor(scrolledComposite);
		
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		
	    setControl(scrolledComposite);
		
		// Recomputes the page increments after each resize, since the thumb size changes with the
		// visible area.
		parent.addListener(SWT.Resize, new Listener() 
		{
			
			public void handleEvent(Event e) 
			{
				setScrollBarPageSize(scrolledComposite.getHorizontalBar());
				setScrollBarPageSize(scrolledComposite.getVerticalBar());
			}
		});
		
		// Repeats the recomputation on every paint, which also covers layout changes that send no
		// resize.
		parent.addPaintListener(new PaintListener() 
		{
			
			public void paintControl(PaintEvent e) 
			{
				setScrollBarPageSize(scrolledComposite.getHorizontalBar());
				setScrollBarPageSize(scrolledComposite.getVerticalBar());
			}
		});
		
	    // The content composite; its computed size becomes the scroller's minimum size at the end
	    // of this method.
	    Composite container = new Composite(scrolledComposite, SWT.NONE);
	    scrolledComposite.setContent(container);
	    
	    container.setLayout(new FormLayout());
		
		Group grpConn = new Group(container, SWT.SHADOW_NONE);
		FormData fd_grpConn = new FormData();
		fd_grpConn.top = new FormAttachment(0, 10);
		fd_grpConn.left = new FormAttachment(0, 10);
		fd_grpConn.right = new FormAttachment(100, -10);
		// The environment group has a fixed height of 140 px below its 10 px top offset.
		fd_grpConn.bottom = new FormAttachment(0, 150);
		grpConn.setLayoutData(fd_grpConn);
		grpConn.setLayout(new FormLayout());
		Button btnCreateNew = new Button(grpConn, SWT.RADIO);
		// Switches to create-new mode: clears envName, then takes the typed text as the name (the
		// createNew check is always true here). It enables the URL and account fields and clears
		// any message.
		btnCreateNew.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent e) 
			{
				// Set the environment's name 
				createNew = true;
				envName = ""; // $NON-NLS-1$
	
				String evName = txtNewEnv.getText();
				
				if (createNew && (evName.compareTo(envName) != 0)) 
				{
					envName = evName;
				}
				txtNewEnv.setEnabled(true);
				comboEnvs.setEnabled(false);
				
				enableControls(true);
				
				// Deslect any and all error messages
				IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
				applyToStatusLine(status);
			}
		});
		// Matches the initial createNew value of true.
		btnCreateNew.setSelection(true);
		FormData fd_btnCreateNew = new FormData();
		fd_btnCreateNew.top = new FormAttachment(0, 5);
		fd_btnCreateNew.left = new FormAttachment(0, 5);
		btnCreateNew.setLayoutData(fd_btnCreateNew);
		btnCreateNew.setText(Messages.ReassignOSWizardPageConnection_btnCreateNew_text);
	
		txtNewEnv = new Text(grpConn, SWT.BORDER);
		txtNewEnv.addTraverseListener(new TraverseListener() 
		{
			public void keyTraversed(TraverseEvent ev) 
			{
			}
		});
		// Typing a non-empty name clears any error shown for an empty or duplicate name.
		txtNewEnv.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent ev) 
			{
				if (!txtNewEnv.getText().isEmpty())
				{
					// Deslect any and all error messages
					IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
					applyToStatusLine(status);
				}
			}
		});
		// The typed name becomes envName only on focus loss. Each change here raises nDone, which
		// lets getNextPage read and test the fields.
		txtNewEnv.addFocusListener(new FocusAdapter() 
		{
			@Override
			public void focusLost(FocusEvent ev) 
			{
				String evName = txtNewEnv.getText();
				if (createNew && (evName.compareTo(envName) != 0)) 
				{
					envName = evName;
					nDone++;
				}
			}
			
		});
		FormData fd_txtNewEnv = new FormData();
		fd_txtNewEnv.top = new FormAttachment(btnCreateNew, 6);
		fd_txtNewEnv.left = new FormAttachment(0, 30);
		fd_txtNewEnv.right = new FormAttachment(100, -5);
		txtNewEnv.setLayoutData(fd_txtNewEnv);
		txtNewEnv.setText(""); //$NON-NLS-1$
		formToolkit.adapt(txtNewEnv, true, true);
		Button btnSelectFromExisting = new Button(grpConn, SWT.RADIO);
		// Switches to existing mode. If the combo text differs from envName it raises nDone and
		// loads that environment's settings into the fields. It then disables the component
		// fields; enableControls leaves txtPassword alone, so a password can still be typed.
		btnSelectFromExisting.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent ev) 
			{
				createNew = false;
				String evName = comboEnvs.getText();
	            if (evName.compareTo(envName) != 0) 
	            {
	            	nDone++;
	            	envName = evName;
	            	loadExistingEnv(envName);
	            }
	            
				// Deslect any and all error messages
				IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
				applyToStatusLine(status);
				
	            txtNewEnv.setEnabled(false);
				comboEnvs.setEnabled(true);
				enableControls(false);
			}
		});
		FormData fd_btnSelectFromExisting = new FormData();
		fd_btnSelectFromExisting.top = new FormAttachment(btnCreateNew, 40);
		fd_btnSelectFromExisting.left = new FormAttachment(btnCreateNew, 0, SWT.LEFT);
		btnSelectFromExisting.setLayoutData(fd_btnSelectFromExisting);
		btnSelectFromExisting.setText(Messages.ReassignOSWizardPageConnection_btnSeletFromExisting_text);
	
		comboEnvs = new Combo(grpConn, SWT.READ_ONLY);
		comboEnvs.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) 
			{
			}
			
		});
		// Loads the newly chosen environment whenever the combo text changes, except on the first
		// change after construction, which only records the name (see nLoad).
		comboEnvs.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent ev) 
			{
	            String evName = comboEnvs.getText();
	            if (evName.compareTo(envName) != 0) 
	            {
	            	envName = evName;
		            // Trace: nLoad is -1 on the first change, so the test fails and nLoad becomes
		            // 0; on the second change 0 >= 0 holds and the environment loads.
		            if (nLoad++ >= 0) 
		            	loadExistingEnv(envName);
	            }
			}
		});
		FormData fd_combo = new FormData();
		fd_combo.top = new FormAttachment(btnSelectFromExisting, 6);
		fd_combo.left = new FormAttachment(0, 30);
		fd_combo.right = new FormAttachment(100, -5);
		comboEnvs.setLayoutData(fd_combo);
		comboEnvs.setEnabled(false);
		formToolkit.adapt(comboEnvs);
		formToolkit.paintBordersFor(comboEnvs);
	
		// Initialize the available environments 
		setEnvCombo();
	
		// Reset the environment name after filling the combo
		envName = ""; //$NON-NLS-1$
		
		Group grpUrl = new Group(container, SWT.SHADOW_NONE);
		grpUrl.setLayout(new FormLayout());
		FormData fd_grpUrl = new FormData();
		fd_grpUrl.top = new FormAttachment(grpConn, 10, SWT.BOTTOM);
		fd_grpUrl.left = new FormAttachment(0, 10);
		fd_grpUrl.right = new FormAttachment(100, -10);
		// The URL group spans 10 to 223 px below the environment group; the account group below it
		// takes the remaining height.
		fd_grpUrl.bottom = new FormAttachment(grpConn, 223, SWT.BOTTOM);
		grpUrl.setLayoutData(fd_grpUrl);
		grpUrl.setText(Messages.EnvironmentEditor_8);
	
		Group grpAccount = new Group(container, SWT.NONE);
		FormData fd_grpAccount = new FormData();
		fd_grpAccount.bottom = new FormAttachment(100, -10);
		fd_grpAccount.right = new FormAttachment(100, -10);
		fd_grpAccount.top = new FormAttachment(grpUrl, 10, SWT.BOTTOM);
		fd_grpAccount.left = new FormAttachment(0, 10);
		grpAccount.setLayoutData(fd_grpAccount);
		grpAccount.setText(Messages.EnvironmentEditor_14);
		grpAccount.setLayout(new FormLayout());
		
		Label connectionLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_connectionLabel = new FormData();
		fd_connectionLabel.bottom = new FormAttachment(0, 25);
		fd_connectionLabel.top = new FormAttachment(0, 5);
		fd_connectionLabel.right = new FormAttachment(0, 149);
		fd_connectionLabel.left = new FormAttachment(0, 5);
		connectionLabel.setLayoutData(fd_connectionLabel);
		connectionLabel.setText(Messages.EnvironmentEditor_9);
	
		connConnection = new Combo(grpUrl, SWT.READ_ONLY);
		// Any change of protocol clears the status line, including changes made by
		// extractURLComponents while ignoreEvents is set.
		connConnection.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
				applyToStatusLine(status);
			}
		});
		// A user pick of protocol replaces connPath with the matching default suffix and rebuilds
		// the URL, so any custom path is lost on every protocol change.
		connConnection.addSelectionListener(new SelectionAdapter() 
		{
			@Override
			public void widgetSelected(SelectionEvent ev) 
			{
				if (!ignoreEvents) 
				{
					String sPath;
					// Index 0 or 1 picks the web service suffix; any other index falls to the EJB
					// suffix.
					switch (connConnection.getSelectionIndex()) 
					{
					case 0: //  WEB Services  http
					case 1: // WEB Services https
						sPath = DEFAULT_HTTP_URL_SUFFIX;
						break;
					case 2: // JEE EJB RMI t3
					case 3: // JEE EJB IIOP iiop
					default:
						sPath = DEFAULT_EJB_URL_SUFFIX;
					}
					connPath.setText(sPath);

					updateURL();
				}
			}
		});
		FormData fd_connConnection = new FormData();
		fd_connConnection.bottom = new FormAttachment(connectionLabel, 0, SWT.BOTTOM);
		fd_connConnection.top = new FormAttachment(connectionLabel, 0, SWT.TOP);
		fd_connConnection.right = new FormAttachment(0, 211);
		fd_connConnection.left = new FormAttachment(0, 154);
		connConnection.setLayoutData(fd_connConnection);
		connConnection.setText(""); //$NON-NLS-1$
		// Only two protocols are listed, so indices 0 and 1 are the only ones a user can pick
		// here.
		connConnection.add("http"); //$NON-NLS-1$
		connConnection.add("https"); //$NON-NLS-1$
		connConnection.select(0);
	
		Label appServerLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_appServerLabel = new FormData();
		fd_appServerLabel.bottom = new FormAttachment(connectionLabel, 28, SWT.BOTTOM);
		fd_appServerLabel.top = new FormAttachment(connectionLabel, 8, SWT.BOTTOM);
		fd_appServerLabel.right = new FormAttachment(0, 149);
		fd_appServerLabel.left = new FormAttachment(0, 5);
		appServerLabel.setLayoutData(fd_appServerLabel);
		appServerLabel.setText(Messages.EnvironmentEditor_3);
	
		connAppServer = new Combo(grpUrl, SWT.READ_ONLY);
		FormData fd_connAppServer = new FormData();
		fd_connAppServer.right = new FormAttachment(100, -5);
		fd_connAppServer.bottom = new FormAttachment(connConnection, 28, SWT.BOTTOM);
		fd_connAppServer.top = new FormAttachment(connConnection, 8, SWT.BOTTOM);
		fd_connAppServer.left = new FormAttachment(0, 154);
		connAppServer.setLayoutData(fd_connAppServer);
		connAppServer.add(WEBSPHERE);
		connAppServer.add(WEBLOGIC);
		connAppServer.add(JBOSS);
		connAppServer.select(0);
		connAppServer.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) 
			{
			}
		});
		// When the port field is empty, fills in the default port at the same index as the chosen
		// app server. indexOf gives -1 for text not in the list, and Combo.select ignores an
		// out-of-range index.
		connAppServer.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				String txt = connAppServer.getText();
				int index = connAppServer.indexOf(txt);
	            String port = connPort.getText();
	            if (port == null || port.isEmpty())
	            	connPort.select(index);
	            
	            // Deslect any and all error messages
				IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
				applyToStatusLine(status);
			}
		});
		// A user pick of app server always replaces the port with that server's preset label,
		// discarding a typed port, then rebuilds the URL.
		connAppServer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent ev) 
			{
				if (!ignoreEvents) 
				{
					connPort.select(connAppServer.getSelectionIndex());

					updateURL();
				}
			}
		});
	
		Label serverLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_serverLabel = new FormData();
		fd_serverLabel.bottom = new FormAttachment(appServerLabel, 28, SWT.BOTTOM);
		fd_serverLabel.top = new FormAttachment(appServerLabel, 8, SWT.BOTTOM);
		fd_serverLabel.right = new FormAttachment(0, 149);
		fd_serverLabel.left = new FormAttachment(0, 5);
		serverLabel.setLayoutData(fd_serverLabel);
		serverLabel.setText(Messages.EnvironmentEditor_10);
	
		connServer = new Text(grpUrl, SWT.BORDER | SWT.SINGLE);
		FormData fd_connServer = new FormData();
		fd_connServer.right = new FormAttachment(100, -5);
		fd_connServer.bottom = new FormAttachment(connAppServer, 31, SWT.BOTTOM);
		fd_connServer.top = new FormAttachment(connAppServer, 8, SWT.BOTTOM);
		fd_connServer.left = new FormAttachment(0, 154);
		connServer.setLayoutData(fd_connServer);
		
		// Each server edit rebuilds the URL unless the edit came from extractURLComponents.
		connServer.addModifyListener(new ModifyListener() 
		{
			public void modifyText(ModifyEvent e) 
			{
				if (!ignoreEvents) 
				{
					updateURL();
					IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
					applyToStatusLine(status);
				}
			}
		});
	
		Label portLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_portLabel = new FormData();
		fd_portLabel.bottom = new FormAttachment(serverLabel, 28, SWT.BOTTOM);
		fd_portLabel.top = new FormAttachment(serverLabel, 8, SWT.BOTTOM);
		fd_portLabel.right = new FormAttachment(0, 149);
		fd_portLabel.left = new FormAttachment(0, 5);
		portLabel.setLayoutData(fd_portLabel);
		portLabel.setText(Messages.EnvironmentEditor_11);
	
		// DROP_DOWN keeps the combo editable so a custom port can be typed over the presets.
		connPort = new Combo(grpUrl, SWT.DROP_DOWN);
		FormData fd_connPort = new FormData();
		fd_connPort.right = new FormAttachment(100, -5);
		fd_connPort.bottom = new FormAttachment(connServer, 25, SWT.BOTTOM);
		fd_connPort.top = new FormAttachment(connServer, 5, SWT.BOTTOM);
		fd_connPort.left = new FormAttachment(0, 154);
		connPort.setLayoutData(fd_connPort);
		connPort.add("9080 - WebSphere Default"); //$NON-NLS-1$
		connPort.add("7001 - WebLogic Default"); //$NON-NLS-1$
		connPort.add("8080 - JBoss Default"); //$NON-NLS-1$
		connPort.select(0);
		// Each port edit or preset pick rebuilds the URL unless the change came from updateURL or
		// extractURLComponents.
		connPort.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent ev) 
			{
				if (!ignoreEvents) 
				{
					updateURL();
					
					IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
					applyToStatusLine(status);
				}
			}
		});
	
		Label pathLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_pathLabel = new FormData();
		fd_pathLabel.bottom = new FormAttachment(portLabel, 28, SWT.BOTTOM);
		fd_pathLabel.top = new FormAttachment(portLabel, 8, SWT.BOTTOM);
		fd_pathLabel.right = new FormAttachment(0, 149);
		fd_pathLabel.left = new FormAttachment(0, 5);
		pathLabel.setLayoutData(fd_pathLabel);
		pathLabel.setText(Messages.EnvironmentEditor_12);
	
		connPath = new Text(grpUrl, SWT.BORDER | SWT.SINGLE);
		FormData fd_connPath = new FormData();
		fd_connPath.right = new FormAttachment(100, -5);
		fd_connPath.bottom = new FormAttachment(portLabel, 31, SWT.BOTTOM);
		fd_connPath.top = new FormAttachment(portLabel, 8, SWT.BOTTOM);
		fd_connPath.left = new FormAttachment(0, 154);
		connPath.setLayoutData(fd_connPath);
		connPath.setText(DEFAULT_HTTP_URL_SUFFIX);
		// Each path edit rebuilds the URL unless the change came from extractURLComponents.
		connPath.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent ev) 
			{
				if (!ignoreEvents) 
				{
					updateURL();
					
					IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
					applyToStatusLine(status);
				}
			}
		});
	
		Label urlLabel = new Label(grpUrl, SWT.LEFT);
		FormData fd_urlLabel = new FormData();
		fd_urlLabel.bottom = new FormAttachment(pathLabel, 28, SWT.BOTTOM);
		fd_urlLabel.top = new FormAttachment(pathLabel, 8, SWT.BOTTOM);
		fd_urlLabel.right = new FormAttachment(0, 149);
		fd_urlLabel.left = new FormAttachment(0, 5);
		urlLabel.setLayoutData(fd_urlLabel);
		urlLabel.setText(Messages.EnvironmentEditor_13);
	
		connURL = new Text(grpUrl, SWT.BORDER | SWT.SINGLE);
		
		FormData fd_connURL = new FormData();
		fd_connURL.right = new FormAttachment(100, -5);
		fd_connURL.bottom = new FormAttachment(pathLabel, 31, SWT.BOTTOM);
		fd_connURL.top = new FormAttachment(pathLabel, 8, SWT.BOTTOM);
		fd_connURL.left = new FormAttachment(0, 154);
		connURL.setLayoutData(fd_connURL);
		// Clears the status on every change, but splits the URL into the component fields only for
		// a non-blank URL typed by the user; updateURL's own write is skipped through
		// ignoreEvents.
		connURL.addModifyListener(new ModifyListener() 
		{
			@Override
			public void modifyText(ModifyEvent ev) 
			{
				String strURL = connURL.getText().trim();
				
				// Deslect any and all error messages
				IStatus status = new Status(IStatus.OK, "not_used", 0, "", null);
				applyToStatusLine(status);

				if ((strURL.length() > 0) && !ignoreEvents) 
				{
					extractURLComponents();
				}
			}
		});
		// Selecting all on focus lets a typed URL replace the whole value in one go.
		connURL.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) 
			{
				connURL.selectAll();
			}
		});

		connStatusMessage = new Text(grpUrl, SWT.READ_ONLY);
		connStatusMessage.setEditable(false);
		FormData fd_connStatusMessage = new FormData();
		fd_connStatusMessage.top = new FormAttachment(connURL, 5, SWT.BOTTOM);
		fd_connStatusMessage.left = new FormAttachment(connURL, 0, SWT.LEFT);
		fd_connStatusMessage.right = new FormAttachment(100, -5);
		connStatusMessage.setLayoutData(fd_connStatusMessage);
		connStatusMessage.setText(""); //$NON-NLS-1$
		
	
		Label lblUser = formToolkit.createLabel(grpAccount, Messages.ReassignOSWizardPageLogin_3, SWT.NONE);
		FormData fd_lblUser = new FormData();
		fd_lblUser.left = new FormAttachment(0, 5);
		fd_lblUser.right = new FormAttachment(0, 149);
		fd_lblUser.top = new FormAttachment(0, 5);
		fd_lblUser.bottom = new FormAttachment(0, 25);
		lblUser.setLayoutData(fd_lblUser);
		lblUser.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
	
		txtUser = new Text(grpAccount, SWT.BORDER | SWT.SINGLE);
		FormData fd_txtUser = new FormData();
		fd_txtUser.top = new FormAttachment(0, 5);
		fd_txtUser.bottom = new FormAttachment(0, 28);
		fd_txtUser.left = new FormAttachment(0, 154);
		fd_txtUser.right = new FormAttachment(100, -5);
		txtUser.setLayoutData(fd_txtUser);
		txtUser.setText(""); //$NON-NLS-1$
		
		lblPassword = formToolkit.createLabel(grpAccount, Messages.ReassignOSWizardPageLogin_4, SWT.NONE);
		FormData fd_lblPassword = new FormData();
		fd_lblPassword.top = new FormAttachment(lblUser, 8, SWT.BOTTOM);
		fd_lblPassword.left = new FormAttachment(lblUser, 0, SWT.LEFT);
		fd_lblPassword.bottom = new FormAttachment(lblUser, 28, SWT.BOTTOM);
		fd_lblPassword.right = new FormAttachment(0, 149);
		lblPassword.setLayoutData(fd_lblPassword);
		lblPassword.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
		
		txtPassword = new Text(grpAccount, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD);
		// Shows an error after every key release while the password is blank or whitespace only,
		// and clears it once there is text.
		txtPassword.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) 
			{
				IStatus p8PageStatus = new Status(IStatus.OK, "not_used", 0, "", null);
				if (!isTextNonEmpty(txtPassword))
				{
					p8PageStatus = new Status(IStatus.ERROR, "not_used", 0, Messages.ReassignOSWizardPageLogin_Err_1, null);
				}
				applyToStatusLine(p8PageStatus);
			}
		});

		FormData fd_txtPassword = new FormData();
		fd_txtPassword.top = new FormAttachment(txtUser, 8, SWT.BOTTOM);
		fd_txtPassword.left = new FormAttachment(txtUser, 0, SWT.LEFT);
		fd_txtPassword.bottom = new FormAttachment(txtUser, 31, SWT.BOTTOM);
		fd_txtPassword.right = new FormAttachment(100, -5);
		txtPassword.setLayoutData(fd_txtPassword);
		txtPassword.setText(""); //$NON-NLS-1$

		connPersistPassword = new Button(grpAccount, SWT.CHECK);
		FormData fd_connPersistPassword = new FormData();
		fd_connPersistPassword.right = new FormAttachment(0, 240);
		fd_connPersistPassword.bottom = new FormAttachment(lblPassword, 25, SWT.BOTTOM);
		fd_connPersistPassword.top = new FormAttachment(lblPassword, 5, SWT.BOTTOM);
		fd_connPersistPassword.left = new FormAttachment(0, 5);
		connPersistPassword.setLayoutData(fd_connPersistPassword);
		// Checkbox state follows the FIPS setting read in the constructor.
		connPersistPassword.setEnabled(allowForPasswordPersistance);
		// Toggling persistence first drops the password cached for this environment and user. It
		// then records the new choice and refreshes the password field, which clears and disables
		// it when persistence is off.
		connPersistPassword.addSelectionListener(new SelectionAdapter() 
		{

			@Override
			public void widgetSelected(SelectionEvent ev) 
			{
				Plugin.getDefault().removePasswordFromCache(envName, txtUser.getText());
				persistPassword = connPersistPassword.getSelection();
				updatePasswordUI();
			}
		});
		connPersistPassword.setText(Messages.EnvironmentEditor_68);
		connPersistPassword.setSelection(false);
		
		// Set the minSize so that the vertical scroller appears and function when resized
		scrolledComposite.setMinSize(container.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		
		container.layout();
	}
	
	/**
	 * Treats null, empty and whitespace-only text alike as empty.
	 */
	private static boolean isTextNonEmpty(Text t)
	{
		String s = t.getText();
		if (s != null && s.trim().length() > 0)
			return true;
		return false;
	}
	
	/**
	 * Apply the status to the status line of a dialog page.
	 */
	protected void applyToStatusLine(IStatus status) 
	{
		// An empty message becomes null so that setMessage and setErrorMessage clear their area
		// instead of showing a blank line.
		String message = status.getMessage();
		if (message.length() == 0) 
			message = null;
		switch (status.getSeverity())
		{
			case IStatus.OK:
				setErrorMessage(null);
				setMessage(message);
				break;
				
			case IStatus.WARNING:
				setErrorMessage(null);
				setMessage(message, IMessageProvider.WARNING);
				break;
				
			case IStatus.INFO:
				setErrorMessage(null);
				setMessage(message, IMessageProvider.INFORMATION);
				break;
				
			// ERROR, CANCEL and any other severity go to the error message slot, which the wizard
			// shows in place of the normal message.
			default:
				setErrorMessage(message);
				setMessage(null);
				break;
		}
	}
	
	private void updateURL() 
	{
		String errorMsg = null;
		// Set before any widget write so that setting connPort or connURL below does not re-enter
		// this method or extractURLComponents.
		ignoreEvents = true;
		connStatusMessage.setText("");
		StringBuilder sb = new StringBuilder();
		
		// Maps the protocol index to a scheme; any index other than 1, 2 or 3, including -1 for no
		// selection, gives http.
		switch (connConnection.getSelectionIndex()) 
		{
		case 1: // https
			sb.append("https://"); //$NON-NLS-1$
			break;
		case 2: // t3
			sb.append("t3://"); //$NON-NLS-1$
			break;
		case 3: // iiop
			sb.append("iiop://"); //$NON-NLS-1$
			break;
		default: // http
			sb.append("http://"); //$NON-NLS-1$
			break;
		}
		
		String server = connServer.getText();
		if (server == null || server.isEmpty()) 
			errorMsg = Messages.SharedLabel_Server_Missing;
		else
			sb.append(server);

		String port = connPort.getText();
		// An empty port adds no ":port" part, so the URL uses the scheme's default port.
		if (port.isEmpty()) 
		{
			isDefaultPort = false;
		}
		else if (port.equalsIgnoreCase("9080 - WebSphere Default")) //$NON-NLS-1$
		{
			sb.append(":9080"); //$NON-NLS-1$
			isDefaultPort = true;
		}
		else if (port.equalsIgnoreCase("7001 - WebLogic Default")) //$NON-NLS-1$
		{
			sb.append(":7001"); //$NON-NLS-1$
			isDefaultPort = true;
		}
		else if (port.equalsIgnoreCase("8080 - JBoss Default")) //$NON-NLS-1$
		{
			sb.append(":8080"); //$NON-NLS-1$
			isDefaultPort = true;
		} 
		else 
		{
			// The first edit of a preset label keeps only its digits. Example: "9085 - ...
			// Default" becomes "9085" and is written back into the combo. A label with no digits
			// becomes "", which then fails to parse.
			if (isDefaultPort) 
			{
				port = port.trim().replaceAll("[^0-9]", "");
				connPort.setText(port);
				isDefaultPort = false;
			}
			try 
			{
				// Parsing drops leading zeros from the URL, so "0080" is written as ":80"; text
				// with any other character fails and sets the numeric-port error.
				Integer nPort = Integer.parseInt(port);
				sb.append(":"); //$NON-NLS-1$
				sb.append(nPort);
			} 
			catch (NumberFormatException e) 
			{
				errorMsg = Messages.SharedLabel_Port_Must_Be_Numeric;
			}
		}
		
		String path = connPath.getText();
		// The slash is always added, so an empty path still ends the URL with "/".
		sb.append("/"); //$NON-NLS-1$
		sb.append(path == null ? "" : path); //$NON-NLS-1$
		
		// Only a complete URL is written; on error, connURL keeps its previous value.
		if (errorMsg == null)
		{
			connURL.setText(sb.toString());
			connStatusMessage.setText("");
		}
		else
		{
			connStatusMessage.setText(errorMsg);
		}
		
		ignoreEvents = false;
	}
	
	/**
	 * Extracts the components of a complete url and places them into the associated input fields:
	 * protocol, server, port, and path.  Notice that query parameters that are appended to
	 * the path are treated as part of what's sent the path field.
	 */
	private void extractURLComponents() 
	{
		// Splits connURL into protocol, path, server and port. Any parse failure, or a URL without
		// a scheme, ends the method at that step. Fields set before that step keep their new
		// values, and the rest keep their old ones.
		ignoreEvents = true;
		URI uri = null;
		
		try 
		{
			uri = new URI(connURL.getText());
			
			// Extract connection 
			String sScheme = uri.getScheme();
			// "https" is tested before "http" because any scheme containing "https" also contains
			// "http".
			if (sScheme.contains("https"))
				connConnection.select(1);
			else if (sScheme.contains("http"))
				connConnection.select(0);
			else if (sScheme.contains("iiop"))
				connConnection.select(3);
			else if (sScheme.contains("t3"))
				connConnection.select(2);
				
			// Extract Path
			String sPath = uri.getPath();
			String query = uri.getQuery();
			int lenPath = sPath.length();
			// Drops the leading slash and appends any query. Example: "/wsi/X?a=1" becomes
			// "wsi/X?a=1".
			sPath = (lenPath > 0) ? sPath.substring(1, lenPath) : ""; //$NON-NLS-1$
			if (query != null) 
				sPath += "?" + query; //$NON-NLS-1$
			connPath.setText(sPath);
			
			// Extract Server
			String host = uri.getHost();
			connServer.setText((host != null) ? host : ""); //$NON-NLS-1$
			
			// Extract Port 
			switch (uri.getPort()) {
			case 7001:
				connPort.select(1);
				break;
			case 8080:
				connPort.select(2);
				break;
			case 9080:
				connPort.select(0);
				break;
			default: {
				int nPort = uri.getPort();
				nPort = Math.max(nPort, 0);
				if (nPort == 0) 
					connPort.setText(""); //$NON-NLS-1$
				else 
					connPort.setText(Integer.toString(nPort));
			}
			}
		}		
		catch (Exception e) 
		{
		}
		ignoreEvents = false;
	}
	
	/**
	 * Fills the environment combo with the environments of the deployment tree.
	 */
	private void setEnvCombo() 
	{
		// Adds each environment's text to the combo in list order and keeps the list in envArray
		// for isEnvExisted.
		EnvironmentList environmentList = deploymentTree.getEnvironmentList();
		if (environmentList != null)
		{
			envArray = environmentList.getEnvironments();
			// Fill environments combo box
			if (envArray != null) 
			{
				Iterator<Environment> envIterator = envArray.iterator();
				while (envIterator.hasNext()) 
				{
					Environment env = envIterator.next();
					String strEnvironment = env.getText();
					comboEnvs.add(strEnvironment);
				}
			}
		}
		
		// On an empty combo this index is out of range and SWT ignores it, so nothing is selected.
		comboEnvs.select(0);
	}
	
	/**	Tests to see if the provided envName exists
	 */
	private boolean isEnvExisted(String envName) 
	{
		// Matches the exact, case-sensitive environment text against envArray; returns false when
		// the list is null or empty.
		boolean ret = false;
		if (envArray != null) 
		{
			Iterator<Environment> envIterator = envArray.iterator();
			while (envIterator.hasNext()) 
			{
				Environment env = envIterator.next();
				String strEnvironment = env.getText();
				if (strEnvironment.compareTo(envName) == 0) 
				{
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Creates the environment folder tree under the deployment tree path; an abort from
	 * createEnvironment is swallowed, so the caller gets no sign of failure.
	 */
	protected void createNewEnv(String envName) 
	{
		try 
		{
			String treePath = deploymentTree.getDeploymentTreePath();
			createEnvironment(treePath, envName);
		} 
		catch (AbortOperationException e) 
		{
		}
	}
	
	private void createEnvironment(String location, String envName) throws AbortOperationException 
	{
		// The layout is <tree path>/Environments/<envName>, with an Assets subfolder made first.
		String environmentPath = location + File.separator + "Environments" + File.separator + envName;
		File assetFolder = new File(environmentPath + File.separator + "Assets");
		// An Assets folder that already exists is accepted; only a failed creation aborts, with an
		// empty message.
		if (!assetFolder.exists() && !assetFolder.mkdirs())
		{
			String msg = "";
			throw new AbortOperationException(msg);
		}
	
		// Environment Config File
		extractEnvironmentResourceFile(environmentPath, "EnvironmentConfig.xml");
		// Halfmaps Files
		extractEnvironmentResourceFile(environmentPath, "HalfMap_ObjectStore.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Principal.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Service.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_ConnectionPoint.xml");

		// Writes the str* snapshot, so those fields must hold the new environment's values before
		// this call.
		saveConnection(location, envName);
	}
	
	private void extractEnvironmentResourceFile(String environmentPath, String resourceName) throws AbortOperationException 
	{
		// Extracts a bundled resource only when the target file is missing, so existing files are
		// kept. A failure is shown in an error dialog and not rethrown, so createEnvironment goes
		// on with the next file.
		String filePath = environmentPath + File.separator + resourceName;
		try 
		{
			if (!(new File(filePath)).exists())
			{
				Util.extractResourceFile2(deploymentTree, resourceName, filePath);
			}
		} 
		catch (AbortOperationException e) 
		{
			String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, resourceName);
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
		}
	}

	/**
	 * Saves the connection settings to the environment configuration.
	 */
	private void saveConnection(String location, String envName) throws AbortOperationException
	{
		// Loads the environment's config, fills it from the str* snapshot with fixed target and
		// use values, and saves it. Each step reports its own failure, and a failure does not stop
		// the later steps.
		EnvironmentXmlConfig environmentConfigObj = new EnvironmentXmlConfig(location, envName);
		environmentConfigObj.load();
		
		String target = "P8";
		String use = "yes";
		String connectionPoint = "";
		// Converts a preset label to its number; any other text, such as "9443", is stored as it
		// stands.
		String port = strPort;

		if (strPort.equalsIgnoreCase("9080 - WebSphere Default"))
		{
			port = "9080";
		}
		else if (strPort.equalsIgnoreCase("7001 - WebLogic Default"))
		{
			port = "7001";
		}
		else if (strPort.equalsIgnoreCase("8080 - JBoss Default"))
		{
			port = "8080";
		}
		
		// Any exception from these setters is swallowed, so save still runs with whatever values
		// were set.
		try
		{
			environmentConfigObj.setTarget(target);
			environmentConfigObj.setUse(use);
			environmentConfigObj.setType(strType);
			environmentConfigObj.setApplicationServer(strAppServer);
			environmentConfigObj.setServer(strServer);
			environmentConfigObj.setPort(port); 
			environmentConfigObj.setPath(strPath);
			environmentConfigObj.setURL(strUrl);
			environmentConfigObj.setUsername(strUserName);
			environmentConfigObj.setPEConnectionPoint(connectionPoint);
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// Hands the password, the "AES256" label and the persist flag to the config; a failure
			// shows an error dialog and saving still goes ahead.
			environmentConfigObj.setPasswordSettings(strPassword, "AES256", persistPassword);

		} catch (AbortOperationException e) {
			String message = Messages.EnvironmentEditor_103;
			message += ("\n\n" + e.getMessage()); //$NON-NLS-1$

			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.EnvironmentEditor_105, message);	
		}
		
		try
		{
			// Save failures are reported in a dialog, not rethrown to createEnvironment.
			environmentConfigObj.save();
		}
		catch (AbortOperationException e)
		{
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_AbortOperationException, e.getMessage());			
		}			
	}
	
	/**
	 * @param envName - String set from .getText() of the combo box holding the selectable environments text
	 */
	private void loadExistingEnv(String envName) 
	{
		try 
		{
			// Reads the named environment from the deployment tree, copies its values into the
			// str* snapshot, then into the widgets, and rebuilds the URL.
			environmentConfigObj = new EnvironmentXmlConfig(deploymentTree.getDeploymentTreePath(), envName);
		 	environmentConfigObj.load(false);
		 	
	 		// Read the environment specific data
			strType = environmentConfigObj.getType();
			strAppServer = environmentConfigObj.getApplicationServer();
			strServer = environmentConfigObj.getServer();
			strPort = environmentConfigObj.getPort();
			strPath = environmentConfigObj.getPath();
			strUrl = environmentConfigObj.getURL();
			strUserName = environmentConfigObj.getUsername();
			// A password is taken from the config only when it was stored; otherwise the snapshot
			// password is cleared.
			persistPassword = environmentConfigObj.getPasswordPersist();
			
			// The password is only available when it was persisted
			if (!persistPassword) 
			{
				strPassword = "";
			} 
			else 
			{
				strPassword = environmentConfigObj.getPassword();
			}
			
			// Set display with objects envName Specific Data
 			connConnection.setText(strType);
			connAppServer.setText(strAppServer);
			connServer.setText(strServer);
			connPort.setText(strPort);
			connPath.setText(strPath);
			connURL.setText(strUrl);
			txtUser.setText(strUserName);
			txtPassword.setText(strPassword);
			connPersistPassword.setSelection(persistPassword);
			
			// Empty stored values fall back to the first app server, the first protocol and the
			// web service path.
			if ("".equals(strAppServer)) 
			{
				connAppServer.setText(WEBSPHERE);
			}
			
			if ("".equals(strType)) 
			{
				connConnection.select(0);

			}
			
			if ("".equals(strPath)) 
			{

				connPath.setText(DEFAULT_HTTP_URL_SUFFIX);
			}
			
			// Rebuild the URL from its components
			updateURL();
		
		} catch (AbortOperationException e) {
			String message = Messages.EnvironmentEditor_107;
			message += ("\n\n" + e.getMessage()); //$NON-NLS-1$
			Plugin.openDialog(Plugin.DlgType.WARN, Messages.EnvironmentEditor_109, message);
			strPassword = "";
		}
	}
	
	/**
	 * Configuration of the UI based on Password Persistence support/switch
	 */
	public void updatePasswordUI() 
	{
		// FIPS mode forces persistence off first, so the next check also clears the password.
		// Example: with FIPS on, the checkbox ends disabled and unchecked, and the password field
		// ends empty and disabled.
		connPersistPassword.setEnabled(allowForPasswordPersistance);
		if (!allowForPasswordPersistance) 
		{
			connPersistPassword.setSelection(false);
			persistPassword = false;
			strPassword = "";
		}
		if (!persistPassword) 
		{
			strPassword = "";
			txtPassword.setText("");
		}
		// The password label and field are usable only while persistence is on.
		lblPassword.setEnabled(persistPassword);
		txtPassword.setEditable(persistPassword);
		txtPassword.setEnabled(persistPassword);
	}

	/**
	 * Tests the connection with the entered settings and reads the domain's object stores.
	 */
	protected Status Connection() throws AbortOperationException
	{			
		// Logs into the domain with the str* snapshot inside a modal progress dialog and reads its
		// object stores and name. Fork is true and cancel is false, so the runnable runs off the
		// UI thread. That is why it reads only the snapshot fields and never a widget.
		try
		{
			new ProgressMonitorDialog(Plugin.getShell()).run(true, false, new IRunnableWithProgress() 
			{
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
				{
					// Quotes the environment name for the progress message.
					String eName = "'" + envName + "'";
					monitor.beginTask(NLS.bind(Messages.ReassignOSWizardPageConnection_TestConnection, eName), IProgressMonitor.UNKNOWN);

					try
					{
						ecmdom = new ECMDomain(strAppServer, strUserName, strPassword, strUrl, null);
						// A failed login records an error status and throws; the catch below
						// records the same message again.
						if (!ecmdom.login())
						{
							String msg = Messages.ObjectStoreList_6;
							statusConn = new Status(IStatus.ERROR, "not_used", 0, msg, null);
							throw new AbortOperationException(msg);
						}

						objectStores = new Vector<ObjectStoreInfo>();
						try
						{
							// Object stores and the domain name are read while logged in; the
							// finally block logs out whether these reads succeed or not.
							ecmdom.getObjectStoreInfo(objectStores);
							domainName = ecmdom.getDomain(false).get_Name();
						}
						finally
						{
							// Logs out after the object stores and domain name have been read, or
							// reading them failed.
							ecmdom.logout();
						}
						
						statusConn = new Status(IStatus.OK, "not_used", 0, "", null); //$NON-NLS-1$
						// Marks a successful test in a static field of TestConnection.
						TestConnection.retVal=true;
					}
					catch (AbortOperationException e)
					{
						statusConn = new Status(IStatus.ERROR, "not_used", 0, e.getMessage(), null);
					}									 																							
				}
			});
		}
		catch (InvocationTargetException e) 
		{
			// Unchecked exceptions thrown by the runnable reach this point wrapped in
			// InvocationTargetException and are rethrown as an abort.
			throw new AbortOperationException(e.getMessage(), e);
		}
		catch (final InterruptedException e) 
		{
			throw new AbortOperationException(e.getMessage(), e);
		}
		
		// A pending abort held in TestConnection's static field is thrown in place of the status.
		if (TestConnection.abortException != null) 
			throw TestConnection.abortException;

		return statusConn;
	}
	
	/**
	 * Validates the input, tests the connection and creates the new environment if requested.
	 */
	public IWizardPage getNextPage() 
	{
        // Apply the environment name
        envName = envName.trim();		
		
		// If the environment name is empty, there is a problem  
		if (createNew && envName.isEmpty()) {
			// Create-new mode needs a non-blank name, checked after trimming.
			String msg = Messages.ReassignOSWizardPageConnection_Error_Empty_EnvName;
			IStatus status = new Status(IStatus.ERROR, "not_used", 0, msg, null);
			applyToStatusLine(status);
			return null;
		}
		
		// If the environment name already exists, there is a problem  
		if (createNew && isEnvExisted(envName)) {
			// A name already in envArray is refused, including one created by an earlier pass
			// through this method.
			String msg = Messages.ReassignOSWizardPageConnection_Error_Env_Exists;
			IStatus status = new Status(IStatus.ERROR, "not_used", 0, msg, null);
			applyToStatusLine(status);
			return null;
		}
		
		// Skips the snapshot and the connection test when no name change has raised nDone above 0.
		if (nDone > 0) 
		{
			// Copy the user input fields back into the local variables
			strType = connConnection.getText();;
			strAppServer = connAppServer.getText();;
			strServer = connServer.getText();;
			strPort = connPort.getText();
			// A port of "0" becomes empty, and a preset label becomes its number. Example: "8080 -
			// ... Default" becomes "8080"; "9443" stays as typed.
			if (strPort.equalsIgnoreCase("0")) 
			{
				strPort = "";
			}
			else
			{
				if (strPort.equalsIgnoreCase("9080 - WebSphere Default"))
				{
					strPort = "9080";
				}
				else if (strPort.equalsIgnoreCase("7001 - WebLogic Default"))
				{
					strPort = "7001";
				}
				else if (strPort.equalsIgnoreCase("8080 - JBoss Default"))
				{
					strPort = "8080";
				}
			}

			strPath = connPath.getText();
			strUrl = connURL.getText();
			strUserName = txtUser.getText();
			strPassword = txtPassword.getText();
			persistPassword = connPersistPassword.getSelection();
			
			// Ensuring the entire required data set defined above is non-empty
			if (strType.isEmpty() || strAppServer.isEmpty() || strServer.isEmpty() || strPath.isEmpty() || strUrl.isEmpty() || strUserName.isEmpty() || strPassword.isEmpty()) 
			{
	            // The port is not part of this check; every other value, including the password,
	            // must be non-empty.
	            String msg = Messages.ReassignOSWizardPageConnection_Error_Empty;
	            IStatus status = new Status(IStatus.ERROR, "not_used", 0, msg, null);
	            applyToStatusLine(status);
	            return null;
	        }
			
			// Test the connection to verify the entered data
			try 
			{
				// A connection failure comes back either as an ERROR status or as a thrown abort;
				// both end on the error line with the page unchanged.
				statusConn = Connection();
				if (statusConn.getSeverity() == IStatus.ERROR) 
				{
					applyToStatusLine(statusConn);
					return null;
				}
				
				// Report the successful connection with the domain name
				String dName = "'" + domainName + "'";
				// Success is confirmed in a modal dialog naming the quoted domain.
				String msg = NLS.bind(Messages.ReassignOSWizardPageConnection_Connected, dName);
				MessageDialog dlg = new MessageDialog(Plugin.getShell(), Messages.DeployAction_ReassignOS_1, null, msg, MessageDialog.INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
				dlg.open();											}
			catch (AbortOperationException e)
			{ 
				String msg = e.getMessage();
				statusConn = new Status(IStatus.ERROR, "not_used", 0, msg, null);
				applyToStatusLine(statusConn);
	            return null;
			}
		}
		
		// If we created a new environment record (.xml) create it now 
		if ((nDone > 0) && createNew && (envName.length() > 0)) 
		{
			// Creation runs only after a successful test, through the action held by the owning
			// wizard, using the snapshot values.
			action = ((ReassignOSWizard) getWizard()).action;
			action.doCreateEnvironment(envName, strType, strAppServer, strServer, strPort, strPath, strUrl, strUserName, strPassword, persistPassword);

			// Post create update the deploymentTree and the combo box with the new value, this prevents the same environment name from being added again to it
			try 
			{
				// Reloads the tree and records the new name in envArray and the combo, so
				// isEnvExisted refuses it if this method runs again.
				SelectDeploymentTreeDialog.loadTree(Plugin.getShell());
				envArray.add(deploymentTree.getEnvironment(envName));
				comboEnvs.add(envName);
			} 
			catch (AbortOperationException e) 
			{
				// A reload failure is only logged; the environment has already been created.
				logger.error(e.toString());
			}
		}
		
		return this;
	}

	@Override
	public void dispose() 
	{
		// The form toolkit is created by this page, so it is disposed here together with the page.
		super.dispose();
		formToolkit.dispose();
	}

	/**
	 * Next is always enabled; all validation happens in getNextPage, which returns null to stay on
	 * this page.
	 */
	public boolean canFlipToNextPage() 
	{
		return true;
	}

	/**
	 * Enables or disables the URL and account fields except the password, which updatePasswordUI
	 * governs. The persist checkbox is enabled only when persistence is allowed, and disabling
	 * unchecks it.
	 */
	private void enableControls(final boolean enable) 
	{
		connConnection.setEnabled(enable);
		connAppServer.setEnabled(enable);
		connServer.setEnabled(enable);
		connPort.setEnabled(enable);
		connPath.setEnabled(enable);
		connURL.setEnabled(enable);
		txtUser.setEnabled(enable);
		connPersistPassword.setEnabled(enable && allowForPasswordPersistance);
		if (!enable && connPersistPassword.getSelection()) 
		{
			connPersistPassword.setSelection(false);
		}
	}
	
    /**
     * Looks up the page's help context by its fixed id and opens its text.
     */
    public void performHelp() 
    {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.reassign_os_wizard_pages");

		String help = context.getText();
		Help.launchHelp(help);
    }
}
