/*
 * Edits one deployment environment's XML configuration in a two-tab editor. The Overview tab shows
 * the name, file path, an editable description and summaries of the environment's map files. The
 * Connections tab assembles scheme, application server, server, port and path into a URL, and
 * parses a typed URL back into those fields. createPartControl loads an EnvironmentXmlConfig for
 * the part name, builds both tabs and copies the model into the widgets; doSave copies the widgets
 * back into that object and writes it. While code rewrites fields, ignoreEvents is raised so
 * listeners don't feed back into each other, and creatingControls stops construction-time events
 * from marking the editor dirty.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ConnectionPointHalfMapFileSummary;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.HalfMapFileSummary;
import com.fentanix.deployment.common.ObjectStoreHalfMapFileSummary;
import com.fentanix.deployment.common.PrincipalHalfMapFileSummary;
import com.fentanix.deployment.common.ServiceHalfMapFileSummary;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;
import com.fentanix.deployment.rcp.TestConnection;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

public class EnvironmentEditor extends DeployEditorBase {

    /**
     * Initial caption of the four retrieve buttons; copyOverviewModelDataToEditor later gives the
     * object store button a different message.
     */
    private static final String RETRIEVE_DATA = Messages.EnvironmentEditor_18;

    /**
     * These three names are added to connAppServer in the same order as the three default entries
     * of connPort, so one selection index picks the matching default port.
     */
    private static final String WEBSPHERE = "WebSphere";

    private static final String WEBLOGIC = "WebLogic";

    private static final String JBOSS = "JBoss";

    /**
     * Default path for http and https. The scheme listener swaps between this and
     * DEFAULT_EJB_URL_SUFFIX when the current path starts with the other one.
     */
    private static final String DEFAULT_HTTP_URL_SUFFIX = "wsi/FNCEWS40MTOM"; // $NON-NLS-1$

    private static final String DEFAULT_EJB_URL_SUFFIX = "FileNet/Engine"; // $NON-NLS-1$

    public static String ID = "com.fentanix.deployment.rcp.editor.environment";

    private TabFolder tabFolder;

    // Connection Settings tab

    private Combo connConnection;

    /**
     * The str* fields hold the last values loaded from or copied into the model. Those already set
     * when addDirtyBitListener is called are passed to it as baselines.
     */
    private String strType = "";

    private Text connServer;

    private String strServer = "";

    /**
     * Editable drop-down, so its text is either one of the three default entries or a number the
     * user typed; updateURL converts either form into the URL's port.
     */
    private Combo connPort;

    private String strPort = "";

    private Text connPath;

    private String strPath = "";

    /**
     * Editable URL; typing here re-parses it into the component fields through
     * extractURLComponents.
     */
    private Text connURL;

    private String strUrl = "";

    private Combo connAppServer;

    private String strAppServer = "";

    private Text connUsername;

    private String strUserName = "";

    private Text connPassword;

    private String strPassword = "";

    private Button connPersistPassword;

    private Button connTestConnection;

    private Text connStatusMessage;

    private Label passwordLabel;

    /**
     * Mirrors the persist checkbox. It controls whether the password field is usable, whether
     * updateTestButton demands a password, and whether checkConnection prompts for one.
     */
    private boolean persistPassword = false;

    // Overview tab

    private Group envDataGroup;

    private Text overName;

    private Text overFilePath;

    private Text overDescription;
    /**
     * Description as loaded from the model; used as the baseline for the description's dirty
     * listener.
     */
    private String overviewDescription = "";

    private Label overObjectStoreData;

    private Label overStoragePolicyData;

    private Label overStorageAreaData;

    private Label overPrincipalData;

    private Label overServiceData;

    private Label overConnectionPointData;

    private Button overObjectStoreDataRetrieve;

    // Member variables
    private boolean isDefaultPort = true;

    /**
     * Set while code writes into connection fields, so their listeners skip updateURL and
     * extractURLComponents. Without it, writing the URL would re-parse it into the server field,
     * which would rebuild the URL, and so on.
     */
    private boolean ignoreEvents = false;

    private String environmentName = null;

    /**
     * Path of the XML config; also given to each half-map summary constructor and shown as the
     * file path.
     */
    private String environmentConfig = null; // path to xml config

    private DeploymentTree deploymentTree = null;

    /**
     * True only while createPartControl runs. Listeners OR !creatingControls into dirty, so
     * populating fields from the model does not mark the editor dirty.
     */
    private boolean creatingControls = false;

    private EnvironmentXmlConfig environmentConfigObj = null;

    /**
     * Assigned only in the constructor, so a change to the preference is seen only by editors
     * opened afterwards.
     */
    private boolean allowForPasswordPersistance = false;

    public EnvironmentEditor() {
        // Editors start clean; later edits set dirty through listeners and updateURL.
        dirty = false;

        // Determine if password persistance is allowed or not.
        //
        IPreferenceStore preferenceStore = Plugin.getDefault().getPreferenceStore();
        // Persisting a password is allowed only when the bEnableFIPS140Mode preference is false.
        allowForPasswordPersistance = !preferenceStore.getBoolean("bEnableFIPS140Mode");
    }

    /**
     * Applies the password rules after loading and on each checkbox change. If persistence is not
     * allowed, the checkbox is forced off. When not persisting, both strPassword and the field are
     * emptied, and the label and field are disabled. Clearing the field also fires its modify
     * listener, which re-runs updateTestButton.
     */
    public void updatePasswordUI() {
        connPersistPassword.setEnabled(allowForPasswordPersistance);
        if (!allowForPasswordPersistance) {
            connPersistPassword.setSelection(false);
            persistPassword = false;
            strPassword = "";
        }
        if (!persistPassword) {
            strPassword = ""; // Clear the text field
            connPassword.setText(""); //$NON-NLS-1$
        }

        passwordLabel.setEnabled(persistPassword);
        connPassword.setEditable(persistPassword);
        connPassword.setEnabled(persistPassword);
    }

    // Enable the Test button when the username is not empty and the URL is valid.
    //
    public void updateTestButton() {
        // Reads all three fields each time, because it is called from the username, password and
        // URL listeners as well as after loading.
        String name = connUsername.getText();
        String password = connPassword.getText();
        String url = connURL.getText();

        // See if the URL is valid. Until it is, we won't allow the user to test the connection.
        //
        boolean urlIsGood = false;
        try {
            new URL(url);
            urlIsGood = true;
        } catch (MalformedURLException e) {
        }

        // Check if a username is given.
        //
        boolean nameIsGood = name.length() > 0;

        // Check if a password is given.
        //
        boolean passwordIsGood = password.length() > 0;

        // A password is required only when persisting. Otherwise checkConnection asks for it in a
        // dialog, so username and URL are enough. For example, user "a", empty password and a
        // valid URL enables the button only while persistPassword is false.
        if (persistPassword) {
            connTestConnection.setEnabled(nameIsGood && passwordIsGood && urlIsGood);
        }
        else {
            connTestConnection.setEnabled(nameIsGood && urlIsGood);
        }
    }

    /**
     * Copies both tabs into environmentConfigObj and then writes the file. A save failure is only
     * reported in a dialog, and the editor then stays dirty.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
        // The base class runs first; then both tabs are copied into environmentConfigObj, and only
        // the file write decides whether the editor becomes clean.
        super.doSave(monitor);

        // Copy Overview tab data
        copyEditorDataToOverviewModel();

        // Copy Connection tab data
        copyEditorDataToConnectionModel();

        try {
            environmentConfigObj.save();
        } catch (AbortOperationException ex1) {
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_AbortOperationException, ex1.getMessage());
            // Returning here leaves dirty set and no property change fired, so the editor still
            // shows as modified and can be saved again.
            return;
        }

        dirty = false;
        firePropertyChange(IEditorPart.PROP_DIRTY);
    }

    @Override
    public boolean isDirty() {
        return super.isDirty();
    }

    @Override
    public void createPartControl(Composite parent) {
        // Raised before any widget exists and lowered at the end, so the initial setText calls
        // fire listeners without dirtying the editor.
        creatingControls = true;
        
        // Get the environment name and path to XML config file.
        deploymentTree = Plugin.getDefault().getTreeView().getDeploymentTree();
        environmentName = getPartName();
        environmentConfig = deploymentTree.getEnvironmentConfigPath(environmentName);
        
        // Load the XML config file
        environmentConfigObj = new EnvironmentXmlConfig(environmentConfig);
        try {
            // When loading fails, the message is the bound text plus the exception message, plus
            // the cause message only if the root text doesn't already contain it. For example,
            // root "parse error" and cause "file not found" gives both. An empty cause adds
            // nothing, since indexOf of an empty string is 0.
            environmentConfigObj.load();
        } 
        catch (AbortOperationException e) {
            String errMessage = NLS.bind(Messages.EnvironmentEditor_48,environmentName);
            String errRoot = (e.getMessage() == null) ? "" : e.getMessage();
            String errCause = (e.getCause() == null || e.getCause().getMessage() == null) ? "" : e.getCause().getMessage();
            errMessage += errRoot + ((errRoot.indexOf(errCause) < 0) ? errCause : "");
            Plugin.openDialog(DlgType.ERROR, Messages.EnvironmentEditor_51, errMessage);
            // Returning before the TabFolder is built leaves tabFolder null, which setFocus checks
            // for.
            return;
        }

        // Create the tab UI
        tabFolder = new TabFolder(parent, SWT.BOTTOM);
        
        // Create Overview tab page
        TabItem tab = new TabItem(tabFolder, SWT.NONE);
        tab.setText(Messages.SharedLabel_Overview);
        Composite top = new Composite(tabFolder, SWT.NONE);
        tab.setControl(top);
        // The Overview tab is built first. Its copy step may write the config file immediately if
        // map file summaries changed.
        createControlsForOverviewTab(parent, top);
        Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(top, "com.fentanix.deployment.rcp.environment_overview_tab"); // $NON-NLS-1$

        // Create Connections tab page
        tab = new TabItem(tabFolder, SWT.NONE);
        tab.setText(Messages.EnvironmentEditor_4);
        top = new Composite(tabFolder, SWT.NONE);
        tab.setControl(top);
        // Building the Connections tab loads strServer from the model, and the tab selection below
        // depends on it.
        createControlsForConnectionTab(parent, top);
        Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(top, "com.fentanix.deployment.rcp.environment_connections_tab"); // $NON-NLS-1$

        // Show the Overview page if a server is configured, otherwise the Connections page
        tabFolder.setSelection((strServer != null) && !strServer.isEmpty() ? 0 : 1);

        creatingControls = false;
    }

    /**
     * Builds the Connections tab in a scrolled composite: a URL group, a credentials group, the
     * test button and a status line. Listeners are attached before the model is copied in under
     * ignoreEvents, and most dirty-bit listeners are added only after that copy, so they receive
     * the loaded values.
     */
    @SuppressWarnings("nls")
    private void createControlsForConnectionTab(Composite parent, Composite top) {
        top.setLayout(new FillLayout());
        Color background = top.getBackground();

        // Content expands to fill the viewport; the minimum size set at the end makes scroll bars
        // appear only when the area is smaller than the controls.
        final ScrolledComposite sc = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);
        sc.setBackground(background);

        final Composite c = new Composite(sc, SWT.NONE);
        FormData fd_c = new FormData();
        fd_c.left = new FormAttachment(0, 5);
        fd_c.right = new FormAttachment(100, -5);
        fd_c.top = new FormAttachment(0, 5);
        fd_c.bottom = new FormAttachment(100, -5);
        FormLayout fl_c = new FormLayout();
        fl_c.marginBottom = 5;
        c.setLayout(fl_c);
        sc.setContent(c);

        // Within each group, labels are attached from 0% to 20% of the width and fields from 20%
        // to the right edge, which keeps the columns aligned across rows.
        Group connGroup = new Group(c, SWT.SHADOW_NONE);
        FormData fd_connGroup = new FormData();
        fd_connGroup.left = new FormAttachment(0, 5);
        fd_connGroup.right = new FormAttachment(100, -5);
        fd_connGroup.top = new FormAttachment(0, 5);
        fd_connGroup.bottom = new FormAttachment(100, -5);
        connGroup.setLayoutData(fd_connGroup);
        FormLayout fl_connGroup = new FormLayout();
        fl_connGroup.marginBottom = 5;
        connGroup.setLayout(fl_connGroup);
        connGroup.setText(Messages.EnvironmentEditor_7);

        // Decide whether the scroll bars should always be shown.
        sc.setAlwaysShowScrollBars(false);

        // Add listener to grow the form, not shrink it
        addScrollBarPageSizer(sc, parent);

        // The Group box that surrounds the URL information
        Group urlGroup = new Group(connGroup, SWT.SHADOW_NONE);
        FormData fd_urlGroup = new FormData();
        fd_urlGroup.right = new FormAttachment(100, -5);
        fd_urlGroup.top = new FormAttachment(0, 5);
        fd_urlGroup.left = new FormAttachment(0, 5);
        urlGroup.setLayoutData(fd_urlGroup);

        FormLayout fl_urlGroup = new FormLayout();
        fl_urlGroup.marginBottom = 5;
        urlGroup.setLayout(fl_urlGroup);
        urlGroup.setText(Messages.EnvironmentEditor_8);

        // Connection Type
        Label connectionLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_connectionLabel = new FormData();
        fd_connectionLabel.top = new FormAttachment(0, 9);
        fd_connectionLabel.right = new FormAttachment(20, -10);
        fd_connectionLabel.left = new FormAttachment(0, 5);
        connectionLabel.setLayoutData(fd_connectionLabel);
        connectionLabel.setText(Messages.EnvironmentEditor_9);

        // Read-only scheme combo with http at index 0 and https at index 1. updateURL reads its
        // selection index, not its text.
        connConnection = new Combo(urlGroup, SWT.BORDER | SWT.READ_ONLY);
        FormData fd_connConnection = new FormData();
        fd_connConnection.top = new FormAttachment(0, 5);
        fd_connConnection.right = new FormAttachment(40, 0);
        fd_connConnection.left = new FormAttachment(20, 0);
        connConnection.setLayoutData(fd_connConnection);
        connConnection.setText("");
        connConnection.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        connConnection.add("http");
        connConnection.add("https");

        // On a scheme change, only the default paths are swapped: a path starting with the EJB
        // suffix becomes the HTTP suffix under index 0 or 1, and the reverse happens for other
        // indexes. Any other path is kept, and the URL is then rebuilt.
        connConnection.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (!ignoreEvents) {
                    String oldPath = connPath.getText();
                    String sPath = oldPath;

                    switch (connConnection.getSelectionIndex()) {
                        case 0: // HTTP
                        case 1: // HTTPS
                            if (oldPath.startsWith(DEFAULT_EJB_URL_SUFFIX)) {
                                sPath = DEFAULT_HTTP_URL_SUFFIX;
                            }
                            break;

                        default:
                            if (oldPath.startsWith(DEFAULT_HTTP_URL_SUFFIX)) {
                                sPath = DEFAULT_EJB_URL_SUFFIX;
                            }
                            break;
                    }
                    // Setting connPath fires its listener, which already rebuilds the URL; the
                    // explicit updateURL after it produces the same string again.
                    if (!oldPath.equals(sPath)) {
                        connPath.setText(sPath);
                    }
                    updateURL();
                }
            }
        });

        // Application Server
        Label appServerLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_appServerLabel = new FormData();
        fd_appServerLabel.top = new FormAttachment(connConnection, 9, SWT.BOTTOM);
        fd_appServerLabel.right = new FormAttachment(20, -10);
        fd_appServerLabel.left = new FormAttachment(0, 5);
        appServerLabel.setLayoutData(fd_appServerLabel);
        appServerLabel.setText(Messages.EnvironmentEditor_3);

        // Read-only server-type combo; its entries line up index for index with connPort's
        // defaults.
        connAppServer = new Combo(urlGroup, SWT.BORDER | SWT.READ_ONLY);
        FormData fd_connAppServer = new FormData();
        fd_connAppServer.right = new FormAttachment(100, -5);
        fd_connAppServer.top = new FormAttachment(connConnection, 5, SWT.BOTTOM);
        fd_connAppServer.left = new FormAttachment(20, 0);
        connAppServer.setLayoutData(fd_connAppServer);
        connAppServer.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
        connAppServer.add(WEBSPHERE);
        connAppServer.add(WEBLOGIC);
        connAppServer.add(JBOSS);

        // Not gated by ignoreEvents, so it also runs when the model is copied in, and any change
        // resets the status. If the port is blank, the port entry at the same index is selected.
        // indexOf returns -1 for unknown text, and SWT's select ignores out-of-range indexes. It
        // relies on connPort and connStatusMessage, which exist by the time any event fires.
        connAppServer.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                dirty |= !creatingControls;
                if (dirty) {
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                }
                connStatusMessage.setText(Messages.SharedLabel_Not_Tested);
                // Automatically pick the default port of the selected application server
                // when no port has been entered yet.
                String txt = connAppServer.getText(); 
                int index = connAppServer.indexOf( txt );
                // is blank or undefined
                String port =  connPort.getText();
                if ( ( port == null) || port.isEmpty() ) {
                    connPort.select( index );
                }
            }
        });
        // A user selection replaces the port with that server type's default, even if a number was
        // typed, and then rebuilds the URL.
        connAppServer.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (!ignoreEvents) {
                    connPort.select(connAppServer.getSelectionIndex());
                    updateURL();
                }
            }
        });

        // Server
        Label serverLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_serverLabel = new FormData();
        fd_serverLabel.top = new FormAttachment(connAppServer, 9, SWT.BOTTOM);
        fd_serverLabel.right = new FormAttachment(20, -10);
        fd_serverLabel.left = new FormAttachment(0, 5);
        serverLabel.setLayoutData(fd_serverLabel);
        serverLabel.setText(Messages.EnvironmentEditor_10);

        connServer = new Text(urlGroup, SWT.SINGLE | SWT.BORDER);
        FormData fd_connServer = new FormData();
        fd_connServer.right = new FormAttachment(100, -5);
        fd_connServer.top = new FormAttachment(connAppServer, 5, SWT.BOTTOM);
        fd_connServer.left = new FormAttachment(20, 0);
        connServer.setLayoutData(fd_connServer);
        
        // Each keystroke in the server name rebuilds the URL, unless code is writing the field
        // itself.
        connServer.addModifyListener(new ModifyListener() {           
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvents) {
                    updateURL();
                }
            }
        });

        // Port
        Label portLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_portLabel = new FormData();
        fd_portLabel.top = new FormAttachment(connServer, 9, SWT.BOTTOM);
        fd_portLabel.right = new FormAttachment(20, -10);
        fd_portLabel.left = new FormAttachment(0, 5);
        portLabel.setLayoutData(fd_portLabel);
        portLabel.setText(Messages.EnvironmentEditor_11);

        // DROP_DOWN makes the combo editable. The default entries' exact texts are matched in
        // updateURL, so changing them here requires changing them there too.
        connPort = new Combo(urlGroup, SWT.DROP_DOWN);
        FormData fd_connPort = new FormData();
        fd_connPort.right = new FormAttachment(100, -5);
        fd_connPort.top = new FormAttachment(connServer, 5, SWT.BOTTOM);
        fd_connPort.left = new FormAttachment(20, 0);
        connPort.setLayoutData(fd_connPort);
        connPort.add("9080 - WebSphere Default");
        connPort.add("7001 - WebLogic Default");
        connPort.add("8080 - JBoss Default");

        // Rebuild the URL whenever the port value is modified
        connPort.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvents) {
                    updateURL();
                }
            }
        });
                
        // Path
        Label pathLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_pathLabel = new FormData();
        fd_pathLabel.top = new FormAttachment(connPort, 9, SWT.BOTTOM);
        fd_pathLabel.right = new FormAttachment(20, -10);
        fd_pathLabel.left = new FormAttachment(0, 5);
        pathLabel.setLayoutData(fd_pathLabel);
        pathLabel.setText(Messages.EnvironmentEditor_12);

        connPath = new Text(urlGroup, SWT.SINGLE | SWT.BORDER);
        FormData fd_connPath = new FormData();
        fd_connPath.right = new FormAttachment(100, -5);
        fd_connPath.top = new FormAttachment(connPort, 5, SWT.BOTTOM);
        fd_connPath.left = new FormAttachment(20, 0);
        connPath.setLayoutData(fd_connPath);

        connPath.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (!ignoreEvents) {
                    updateURL();
                }
            }
        });

        // URL
        Label urlLabel = new Label(urlGroup, SWT.LEFT);
        FormData fd_urlLabel = new FormData();
        fd_urlLabel.top = new FormAttachment(connPath, 9, SWT.BOTTOM);
        fd_urlLabel.right = new FormAttachment(20, -10);
        fd_urlLabel.left = new FormAttachment(0, 5);
        urlLabel.setLayoutData(fd_urlLabel);
        urlLabel.setText(Messages.EnvironmentEditor_13);

        connURL = new Text(urlGroup, SWT.SINGLE | SWT.BORDER);
        FormData fd_connURL = new FormData();
        fd_connURL.right = new FormAttachment(100, -5);
        fd_connURL.top = new FormAttachment(connPath, 5, SWT.BOTTOM);
        fd_connURL.left = new FormAttachment(20, 0);
        connURL.setLayoutData(fd_connURL);

        // The dirty flag and test-button refresh run for every change. Parsing back into the
        // fields happens only for a non-empty URL that the user typed: when updateURL writes here,
        // ignoreEvents is true, which stops the parse from rewriting the fields it was built from.
        connURL.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                final String strURL = connURL.getText().trim();

                dirty |= !creatingControls;
                if (dirty) {
                    firePropertyChange(IEditorPart.PROP_DIRTY);
                }

                // Whether there is or is not a URL, we begin by assuming the URL is not verified.
                setUrlVerified(false);
                if ((strURL.length() > 0) && !ignoreEvents) {
                    connStatusMessage.setText(Messages.SharedLabel_Not_Tested);
                    connStatusMessage.update();
                    extractURLComponents();
                }

                updateTestButton();
            }
        });

        // Select URL when it gets focus so that it is ready to be typed over or copied
        connURL.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                connURL.selectAll();
            }
        });

        // Credentials
        Group accountGroup = new Group(connGroup, SWT.SHADOW_NONE);
        FormData fd_accountGroup = new FormData();
        fd_accountGroup.right = new FormAttachment(urlGroup, 0, SWT.RIGHT);
        fd_accountGroup.top = new FormAttachment(urlGroup, 5, SWT.BOTTOM);
        fd_accountGroup.left = new FormAttachment(urlGroup, 0, SWT.LEFT);
        accountGroup.setLayoutData(fd_accountGroup);
        FormLayout fl_accountGroup = new FormLayout();
        fl_accountGroup.marginBottom = 5;
        accountGroup.setLayout(fl_accountGroup);
        accountGroup.setText(Messages.EnvironmentEditor_14);

        // User Name
        Label usernameLabel = new Label(accountGroup, SWT.LEFT);
        FormData fd_usernameLabel = new FormData();
        fd_usernameLabel.top = new FormAttachment(0, 9);
        fd_usernameLabel.right = new FormAttachment(20, -10);
        fd_usernameLabel.left = new FormAttachment(0, 5);
        usernameLabel.setLayoutData(fd_usernameLabel);
        usernameLabel.setText(Messages.EnvironmentEditor_15);

        connUsername = new Text(accountGroup, SWT.SINGLE | SWT.BORDER);
        FormData fd_connUsername = new FormData();
        fd_connUsername.right = new FormAttachment(100, -5);
        fd_connUsername.top = new FormAttachment(0, 5);
        fd_connUsername.left = new FormAttachment(20, 0);
        connUsername.setLayoutData(fd_connUsername);

        // Username changes re-evaluate the test button, since an empty name disables it.
        connUsername.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateTestButton();
            }
        });
        
        connUsername.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateTestButton();
            }
        });
        
        // Receives strUserName as it is now, still the initial empty string, because the model is
        // copied in later in this method.
        addDirtyBitListener(connUsername, strUserName);
        
        
        // Password
        passwordLabel = new Label(accountGroup, SWT.LEFT);
        FormData fd_passwordLabel = new FormData();
        fd_passwordLabel.top = new FormAttachment(connUsername, 9, SWT.BOTTOM);
        fd_passwordLabel.right = new FormAttachment(20, -10);
        fd_passwordLabel.left = new FormAttachment(0, 5);
        passwordLabel.setLayoutData(fd_passwordLabel);
        passwordLabel.setEnabled(false);
        passwordLabel.setText(Messages.EnvironmentEditor_16);

        // SWT.PASSWORD masks the typed characters.
        connPassword = new Text(accountGroup, SWT.SINGLE | SWT.PASSWORD | SWT.BORDER);
        FormData fd_connPassword = new FormData();
        fd_connPassword.right = new FormAttachment(connUsername, 0, SWT.RIGHT);
        fd_connPassword.top = new FormAttachment(connUsername, 5, SWT.BOTTOM);
        fd_connPassword.left = new FormAttachment(connUsername, 0, SWT.LEFT);
        connPassword.setLayoutData(fd_connPassword);

        connPassword.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                updateTestButton();
            }
        });

        // Disabled at creation; updatePasswordUI sets the final state once the persist flag has
        // been loaded.
        connPassword.setEnabled(false);
        connPassword.setEditable(false);
        
        connPassword.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateTestButton();
            }
        });

        // persistPassword is still false at this point, so this keeps the field disabled until the
        // model is copied in.
        connPassword.setEnabled(allowForPasswordPersistance && persistPassword);
        connPassword.setEditable(allowForPasswordPersistance && persistPassword);

        // Like the username, this receives strPassword before the model is loaded, so the baseline
        // is the initial empty string.
        addDirtyBitListener(connPassword, strPassword);
        

        // Persist Password checkbox
        connPersistPassword = new Button(accountGroup, SWT.CHECK);
        FormData fd_connPersistPassword = new FormData();
        fd_connPersistPassword.top = new FormAttachment(connPassword, 10, SWT.BOTTOM);
        fd_connPersistPassword.left = new FormAttachment(0, 5);
        connPersistPassword.setLayoutData(fd_connPersistPassword);
        // Greyed out when the bEnableFIPS140Mode preference forbids persisting passwords.
        connPersistPassword.setEnabled(allowForPasswordPersistance);
        
        connPersistPassword.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                //clear cache to avoid previous username or password from appearing in cache
                Plugin.getDefault().removePasswordFromCache(environmentName, connUsername.getText());
                // The cached entry is removed under the current username before the flag flips.
                // Unchecking then clears the field through updatePasswordUI.
                persistPassword = connPersistPassword.getSelection();
                updatePasswordUI();
                updateTestButton();
            }            
        });
        connPersistPassword.setText(Messages.EnvironmentEditor_68);
        connPersistPassword.setSelection(false);
        
        // A checkbox has no text baseline, so null is passed.
        addDirtyBitListener(connPersistPassword, null);
        
        // The Test Connection button
        connTestConnection = new Button(connGroup, SWT.PUSH | SWT.LEFT);
        
        // Tests only a saved configuration: while dirty, an information dialog is shown and
        // nothing runs. Without persisting, the cached password is dropped so checkConnection
        // prompts afresh. The boolean result is ignored because checkConnection writes its own
        // status. Only an AbortOperationException is reported here, as a failure status plus an
        // error dialog with its localized message.
        connTestConnection.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                if (isDirty()) {
                    MessageDialog.openInformation(Plugin.getShell(), Messages.EnvironmentEditor_82, Messages.EnvironmentEditor_83);
                    return;
                }

                // Delete password from cache to make sure the password is fresh when test button is pressed.
                if (!persistPassword) {
                    Plugin.getDefault().removePasswordFromCache(environmentName, connUsername.getText());
                }

                connStatusMessage.setText(Messages.EnvironmentEditor_73);
                connStatusMessage.update();
                try {
                    checkConnection();
                } catch (AbortOperationException e) {
                    connStatusMessage.setText(Messages.EnvironmentEditor_75);
                    String message = Messages.EnvironmentEditor_76;
                    message += "\n\n" + e.getLocalizedMessage();
                    Plugin.openDialog(DlgType.ERROR, Messages.EnvironmentEditor_78, message);
                }
            }
        });
        
        FormData fd_connTestConnection = new FormData();
        fd_connTestConnection.top = new FormAttachment(accountGroup, 10, SWT.BOTTOM);
        fd_connTestConnection.left = new FormAttachment(accountGroup, 0, SWT.LEFT);
        connTestConnection.setLayoutData(fd_connTestConnection);
        connTestConnection.setText(Messages.EnvironmentEditor_17);
        connTestConnection.setAlignment(SWT.CENTER);

        // Test Connection Status message
        connStatusMessage = new Text(connGroup, SWT.READ_ONLY);
        connStatusMessage.setEditable(false);
        FormData fd_connStatusMessage = new FormData();
        fd_connStatusMessage.bottom = new FormAttachment(connTestConnection, -4, SWT.BOTTOM);
        fd_connStatusMessage.right = new FormAttachment(accountGroup, 0, SWT.RIGHT);
        fd_connStatusMessage.left = new FormAttachment(connTestConnection, 5, SWT.RIGHT);
        connStatusMessage.setLayoutData(fd_connStatusMessage);
        connStatusMessage.setText(Messages.SharedLabel_Not_Tested);

        // Set the controls value
        ignoreEvents = true;
        copyConnectionModelDataToEditor();
        ignoreEvents = false;
        // Password rules and button state are applied only now, after persistPassword and the
        // field texts come from the model.
        updatePasswordUI();
        updateTestButton();
        
        // addDirty
        addDirtyBitListener(connConnection, strType);
        // These baselines are the values just loaded. strUrl is the stored URL, which may differ
        // from the one updateURL rebuilt into the field.
        addDirtyBitListener(connAppServer, strAppServer);
        addDirtyBitListener(connServer, strServer);
        addDirtyBitListener(connPort, strPort);
        addDirtyBitListener(connPath, strPath);
        addDirtyBitListener(connURL, strUrl);

        // Set the minimum size of the scrolled content
        sc.setMinSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    // Set the URL control based upon the control settings in the other fields
    //
    @SuppressWarnings("nls")
    private void updateURL() {
        String path;
        String port;
        String errorMsg = null;

        // Raised so that writing connPort or connURL below doesn't re-enter this method or
        // extractURLComponents. It is set to false at the end regardless of its earlier value.
        ignoreEvents = true;
        StringBuilder sb = new StringBuilder();

        // With nothing selected (index -1), the default case applies and the URL uses http.
        switch (connConnection.getSelectionIndex()) {
            case 1: // HTTPS

                sb.append("https://");
                break;
            case 2: // T3
                sb.append("t3://");
                break;

            case 3: // IIOP
                sb.append("iiop://");
                break;

            default: // HTTP
                sb.append("http://");
                break;
        }

        // Without a server, no host is appended and the URL field keeps its old text, since
        // errorMsg blocks the write.
        final String server = connServer.getText();
        if ( ( server != null ) && ( !server.isEmpty() )  ) {
            sb.append(server);
        } else {
            errorMsg = Messages.SharedLabel_Server_Missing;
        }

        port = connPort.getText();
        if (port.isEmpty()) {
            // No port is legal. Though not likely.
            //
            isDefaultPort = false;
        } else if (port.equalsIgnoreCase("9080 - WebSphere Default")) {
            sb.append(":9080");
            isDefaultPort = true;
        } else if (port.equalsIgnoreCase("7001 - WebLogic Default")) {
            sb.append(":7001");
            isDefaultPort = true;
        } else if (port.equalsIgnoreCase("8080 - JBoss Default")) {
            sb.append(":8080");
            isDefaultPort = true;
        } else {
            // This is not one of the selectable port settings. Presumably it's a user entered number.
            //
            if (isDefaultPort) {
                // Strip out all non-numbers if the port was last set from a selection
                //
                port = port.trim().replaceAll("[^0-9]", "");
                connPort.setText(port);
                isDefaultPort = false;
            }
            
            // Ensure the port is a number
            //
            try {
                // Text such as "90a", or a number beyond int range such as "99999999999", throws
                // here and shows the numeric-port error instead of changing the URL.
                Integer nPort = Integer.parseInt(port);
                sb.append(":");
                sb.append(nPort);
            } catch (NumberFormatException e) {
                errorMsg = Messages.SharedLabel_Port_Must_Be_Numeric;
            }
        }

        path = connPath.getText();
        sb.append("/");
        sb.append((path == null) ? "" : path);

        // Only a complete URL is written. Each rebuild resets the status to not tested and marks
        // the editor dirty outside construction.
        if (errorMsg == null)  {
            connURL.setText(sb.toString());
            connStatusMessage.setText(Messages.SharedLabel_Not_Tested); // Not Tested
            
            setUrlVerified(false);
            dirty |= !creatingControls;
            if (dirty) {
                firePropertyChange(IEditorPart.PROP_DIRTY);
            }
        } else  {
            connStatusMessage.setText(errorMsg);
        }

        ignoreEvents = false;
    }

    // Extract the components of the URL
    //
    @SuppressWarnings("nls")
    private void extractURLComponents() {
        ignoreEvents = true;
        URI uri = null;
        try {
            // A syntax error, or a null scheme or path from a relative or opaque URI, throws; the
            // catch below swallows it and leaves the fields set so far unchanged.
            uri = new URI(connURL.getText());
            
            // scheme 
            String sScheme = uri.getScheme();
            if ( sScheme.contains("https") ) {
                connConnection.select(1);
            }
            else if ( sScheme.contains("http") ) {
                connConnection.select(0);
            }
            else if ( sScheme.contains("iiop") ) {
                connConnection.select(3);
            }
            else if ( sScheme.contains("t3") ) {
                connConnection.select(2);
            }

            // path
            String sPath = uri.getPath();
            String query = uri.getQuery();
            final int lenPath = sPath.length();
            sPath = (lenPath > 0) ? sPath.substring(1, lenPath) : "";
            if (query != null) {
                sPath += "?" + query;
            }
            connPath.setText(sPath);

            // server
            final String host = uri.getHost();
            connServer.setText((host != null) ? host : "");

            // port
            switch (uri.getPort()) {
                case 9080: // WebSphere
                    connPort.select(0);
                    break;
                case 7001: // WebLogic
                    connPort.select(1);
                    break;
                case 8080: // JBoss
                    connPort.select(2);
                    break;
                default:
                    // Clear out the selection.
                    int nPort = uri.getPort();
                    nPort = Math.max(nPort, 0);
                    if (nPort == 0) {
                        connPort.setText("");
                    } else {
                        connPort.setText(Integer.toString(nPort));
                    }
                    break;
            }
        } catch (Exception e) {
            // ignore - this is best effort
        }

        // Lowered regardless of whether parsing succeeded, so later user edits are handled again.
        ignoreEvents = false;
    }

    private void setUrlVerified(boolean urlVerified) {
    }

    /**
     * Obtains a password and tests the connection, writing the outcome to the status line. The
     * preference is read here on every call rather than taken from the constructor's value.
     */
    private boolean checkConnection() throws AbortOperationException {
        String password = connPassword.getText();
        boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
        
        //If FIPS is enabled or persist password is not checked, bring up the enter password dialog.  
        if (fips140Enabled || !persistPassword) {
            // If the dialog is cancelled, the status reads aborted and false is returned without
            // an exception; a confirmed dialog supplies the password used instead of the field.
            EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), environmentName, connUsername.getText());
            if (passwordDlg.open() == Window.OK)
                password = passwordDlg.getPassword();
            else {            
                connStatusMessage.setText(Messages.SharedLabel_Operation_Aborted);
                return false;
            }
        }
        
        // The test uses the current field texts, which the caller has ensured are saved. A true
        // result shows success; false shows the internal-error status. Exceptions go to the button
        // listener.
        boolean retVal = TestConnection.testConnection(connAppServer.getText(), connURL.getText(),
                connUsername.getText(), password);
        if (retVal) {
            connStatusMessage.setText(Messages.EnvironmentEditor_74);
        } else {
            connStatusMessage.setText(Messages.SharedLabel_Internal_Error);
        }
        return retVal;
    }

    /**
     * Copies the Connections widgets into the str* fields and into environmentConfigObj, without
     * writing the file; doSave performs the write.
     */
    private void copyEditorDataToConnectionModel() {
        // Save the editor data into local strings.
        strType = connConnection.getText();
        strAppServer = connAppServer.getText();
        strServer = connServer.getText();
        strPort = connPort.getText();
        strPath = connPath.getText();
        strUrl = connURL.getText();
        strUserName = connUsername.getText();
        strPassword = connPassword.getText();
        persistPassword = connPersistPassword.getSelection();

        // Update the configuration object (not yet written to file)
        environmentConfigObj.setType(strType);
        environmentConfigObj.setApplicationServer(strAppServer);
        environmentConfigObj.setServer(strServer);
        environmentConfigObj.setPort(strPort);
        environmentConfigObj.setPath(strPath);
        environmentConfigObj.setURL(strUrl);
        environmentConfigObj.setUsername(strUserName);
        try {
            // The password goes in with the "AES256" setting and the persist flag. When not
            // persisting, updatePasswordUI has already emptied the field, so an empty string is
            // passed. A failure is only reported, and the other settings stay copied.
            environmentConfigObj.setPasswordSettings(strPassword, "AES256", persistPassword);
        } catch (AbortOperationException ex) {
            String message = Messages.EnvironmentEditor_103;
            message += "\n\n" + ex.getMessage();
            Plugin.openDialog(DlgType.ERROR, Messages.EnvironmentEditor_105, message);
        }
    }

    /**
     * Requires the Connections widgets to exist and is called with ignoreEvents raised. It loads
     * the model into str* fields and widgets, fills in defaults for a new environment, then
     * rebuilds the URL.
     */
    private void copyConnectionModelDataToEditor() {
        // Get the data from the configuration file object (it was already read in)
        strType = environmentConfigObj.getType();
        strAppServer = environmentConfigObj.getApplicationServer();
        strServer = environmentConfigObj.getServer();
        strPort = environmentConfigObj.getPort();
        strPath = environmentConfigObj.getPath();
        strUrl  = environmentConfigObj.getURL();
        strUserName = environmentConfigObj.getUsername();
        persistPassword = environmentConfigObj.getPasswordPersist();
        // A stored password is read only when persistence was chosen. If reading it fails, a
        // warning is shown and the field is left empty, so the user must enter it again.
        if (!persistPassword) {
            strPassword = ""; // removed saved contents
        } else {
            try {
                strPassword = environmentConfigObj.getPassword();
            } catch (AbortOperationException e) {
                String message = Messages.EnvironmentEditor_107;
                message += "\n\n"+ e.getMessage();
                Plugin.openDialog(DlgType.WARN, Messages.EnvironmentEditor_109, message);
                strPassword = "";
            }
        }
        
        // Set the controls
        connConnection.setText(strType);
        connAppServer.setText(strAppServer);
        connServer.setText(strServer);
        connPort.setText(strPort);
        connPath.setText(strPath);
        connURL.setText(strUrl);
        connUsername.setText(strUserName);
        connPassword.setText(strPassword);
        connPersistPassword.setSelection(persistPassword);

        // Set some defaults if the data is not set.
        if ("".equals(strServer)) {
            connAppServer.setText(WEBSPHERE);
        }

        if ("".equals(strType)) {
            connConnection.select(0);
        }

        if ("".equals(strPath)) {
            connPath.setText(DEFAULT_HTTP_URL_SUFFIX);
        }
        
        // The URL shown after loading is rebuilt from the component fields whenever the server is
        // set, rather than taken from the stored URL text.
        updateURL();
    }

    /**
     * Builds the Overview tab: a two-column name, path and description group, and a three-column
     * data group. The data group has a header row, then retrieve-button, label and value rows,
     * with rows of spacer labels between sections. It then loads the model's description and map
     * summaries into them.
     */
    private void createControlsForOverviewTab(Composite parent, Composite top) {
        top.setLayout(new FillLayout(SWT.VERTICAL));
        Color background = top.getBackground();

        final ScrolledComposite sc = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
        sc.setExpandHorizontal(true);
        sc.setExpandVertical(true);

        final Composite c = new Composite(sc, SWT.NONE);
        sc.setContent(c);
        sc.setBackground(background);
        c.setLayout(new FillLayout(SWT.VERTICAL));
        GridLayout topLayout = new GridLayout(1, false);
        topLayout.verticalSpacing = 10;
        topLayout.marginHeight = 10;
        topLayout.marginWidth = 10;
        // The grid layout set here is the one in effect for the content composite.
        c.setLayout(topLayout);

        // Name and Path group (but not the description)
        Group namePathGroup = new Group(c, SWT.SHADOW_NONE);
        namePathGroup.setText(Messages.SharedLabel_Overview);
        GridData gdata = new GridData(GridData.FILL_HORIZONTAL);
        namePathGroup.setLayoutData(gdata);
        GridLayout namePathLayout = new GridLayout();
        namePathLayout.numColumns = 2;
        namePathGroup.setLayout(namePathLayout);

        // Add listener to grow the form, not shrink it
        addScrollBarPageSizer(sc, parent);

        // Name
        Label nameLabel = new Label(namePathGroup, SWT.LEFT);
        nameLabel.setText(Messages.SharedLabel_Name);

        overName = new Text(namePathGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        gdata = new GridData();
        gdata.horizontalAlignment = SWT.FILL;
        gdata.minimumWidth = 100;
        gdata.grabExcessHorizontalSpace = true;
        overName.setLayoutData(gdata);

        // File Path
        Label filePathLabel = new Label(namePathGroup, SWT.LEFT);
        filePathLabel.setText(Messages.SharedLabel_File_Path);

        overFilePath = new Text(namePathGroup, SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        gdata = new GridData();
        gdata.horizontalAlignment = SWT.FILL;
        gdata.minimumWidth = 100;
        gdata.grabExcessHorizontalSpace = true;
        overFilePath.setLayoutData(gdata);

        // Description
        // We use SWT.V_SCROLL since the text boxes do not automatically grow.
        Label descriptionLabel = new Label(namePathGroup, SWT.LEFT);
        descriptionLabel.setText(Messages.SharedLabel_Description);
        // Fills the second column of the label's row, so that the two-column description box
        // starts on a row of its own.
        final Label pad1 = new Label(namePathGroup, SWT.LEFT); // invisible filler for the second column
        pad1.setText(Messages.SharedLabel_Description);
        pad1.setVisible(false);

        overDescription = new Text(namePathGroup, SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.MULTI | SWT.BORDER);
        gdata = new GridData();
        gdata.horizontalAlignment = SWT.FILL;
        gdata.horizontalSpan = 2;
        gdata.minimumWidth = 100;
        gdata.grabExcessHorizontalSpace = true;
        // The box is at least one line tall and asks for three, measured with the file-path
        // field's line height.
        gdata.minimumHeight = overFilePath.getLineHeight() * 1;
        gdata.heightHint = overFilePath.getLineHeight() * 3;
        gdata.widthHint = 100;
        overDescription.setLayoutData(gdata);


        // Environment Data group
        envDataGroup = new Group(c, SWT.SHADOW_NONE);
        envDataGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
        envDataGroup.setText(Messages.EnvironmentEditor_24);
        GridLayout envDataLayout = new GridLayout(3, false);
        envDataLayout.horizontalSpacing = 15;
        envDataGroup.setLayout(envDataLayout);

        // Header
        StyledText styledText = new StyledText(envDataGroup, SWT.READ_ONLY | SWT.SINGLE);
        styledText.setText(Messages.EnvironmentEditor_34);
        styledText.setBackground(background);
        StyleRange styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = styledText.getCharCount();
        styleRange.fontStyle = SWT.BOLD;
        styleRange.underline = true;
        styledText.setStyleRange(styleRange);
        styledText.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

        styledText = new StyledText(envDataGroup, SWT.READ_ONLY | SWT.SINGLE);
        styledText.setText(Messages.EnvironmentEditor_32);
        styledText.setBackground(background);
        styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = styledText.getCharCount();
        styleRange.fontStyle = SWT.BOLD;
        styleRange.underline = true;
        styledText.setStyleRange(styleRange);
        styledText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

        styledText = new StyledText(envDataGroup, SWT.READ_ONLY | SWT.SINGLE);
        styledText.setText(Messages.EnvironmentEditor_33);
        styledText.setBackground(background);
        styleRange = new StyleRange();
        styleRange.start = 0;
        styleRange.length = styledText.getCharCount();
        styleRange.fontStyle = SWT.BOLD;
        styleRange.underline = true;
        styledText.setStyleRange(styleRange);
        styledText.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));


        // Object Store, Storage Policy, and Storage Area information

        overObjectStoreDataRetrieve = new Button(envDataGroup, SWT.PUSH);
        // Spans three rows, so one button serves the object store, storage policy and storage area
        // rows beside it.
        gdata = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 3);
        overObjectStoreDataRetrieve.setLayoutData(gdata);
        overObjectStoreDataRetrieve.setText(RETRIEVE_DATA);
        // Each retrieve button passes a fixed index to getEnvDataBase (0 to 3, in button order)
        // and runs the retrieve action. Once run returns, the action is disposed and updateLabels
        // re-reads all four summaries from the config path.
        overObjectStoreDataRetrieve.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                final Environment environment = deploymentTree.getEnvironment(environmentName);
                final HalfMap halfMap = environment.getEnvDataBase(0);
                DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, halfMap);
                action.run();
                action.dispose();
                updateLabels();
            }
        });

        Label objectStoreDataLabel = new Label(envDataGroup, SWT.LEFT);
        objectStoreDataLabel.setText(Messages.EnvironmentEditor_25);

        overObjectStoreData = new Label(envDataGroup, SWT.SHADOW_IN);

        Label storagePolicyDataLabel = new Label(envDataGroup, SWT.LEFT);
        storagePolicyDataLabel.setText(Messages.EnvironmentEditor_21);

        overStoragePolicyData = new Label(envDataGroup, SWT.SHADOW_IN);

        Label storageAreaDataLabel = new Label(envDataGroup, SWT.LEFT);
        storageAreaDataLabel.setText(Messages.EnvironmentEditor_22);

        overStorageAreaData = new Label(envDataGroup, SWT.SHADOW_IN);


        // Principal information

        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer

        Button overPrincipalDataRetrieve = new Button(envDataGroup, SWT.NONE);
        gdata = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        overPrincipalDataRetrieve.setLayoutData(gdata);
        overPrincipalDataRetrieve.setText(RETRIEVE_DATA);
        overPrincipalDataRetrieve.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                final Environment environment = deploymentTree.getEnvironment(environmentName);
                final HalfMap halfMap = environment.getEnvDataBase(1);
                DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, halfMap);
                action.run();
                action.dispose();
                updateLabels();
            }
        });

        Label principalDataLabel = new Label(envDataGroup, SWT.LEFT);
        principalDataLabel.setText(Messages.EnvironmentEditor_26);

        overPrincipalData = new Label(envDataGroup, SWT.SHADOW_IN);


        // Service information

        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer

        Button overServiceDataRetrieve = new Button(envDataGroup, SWT.NONE);
        gdata = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        overServiceDataRetrieve.setLayoutData(gdata);
        overServiceDataRetrieve.setText(RETRIEVE_DATA);
        overServiceDataRetrieve.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                final Environment environment = deploymentTree.getEnvironment(environmentName);
                final HalfMap halfMap = environment.getEnvDataBase(2);
                DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, halfMap);
                action.run();
                action.dispose();
                updateLabels();
            }
        });

        Label serviceDataLabel = new Label(envDataGroup, SWT.LEFT);
        serviceDataLabel.setText(Messages.EnvironmentEditor_27);

        overServiceData = new Label(envDataGroup, SWT.SHADOW_IN);


        // Connection Point information

        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer
        new Label(envDataGroup, SWT.LEFT).setText(""); // dummy label used as a spacer

        Button overConnectionPointDataRetrieve = new Button(envDataGroup, SWT.NONE);
        gdata = new GridData(SWT.CENTER, SWT.CENTER, false, false);
        overConnectionPointDataRetrieve.setLayoutData(gdata);
        overConnectionPointDataRetrieve.setText(RETRIEVE_DATA);
        overConnectionPointDataRetrieve.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                final IWorkbenchWindow window = getSite().getWorkbenchWindow();
                final Environment environment = deploymentTree.getEnvironment(environmentName);
                final HalfMap halfMap = environment.getEnvDataBase(3);
                DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, halfMap);
                action.run();
                action.dispose();
                updateLabels();
            }
        });

        Label connectionPointDataLabel = new Label(envDataGroup, SWT.LEFT);
        connectionPointDataLabel.setText(Messages.EnvironmentEditor_79);

        overConnectionPointData = new Label(envDataGroup, SWT.SHADOW_IN);

        // Retrieve the data from the configuration object and update the controls
        //
        copyOverviewModelDataToEditor();

        // Added after the copy, so the baseline is the loaded description rather than an empty
        // string.
        addDirtyBitListener(overDescription, overviewDescription);
        
        // Set the minimum size of the scrolled content
        sc.setMinSize(c.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    private void copyEditorDataToOverviewModel() {
        // Get data from controls
        final String strDescription = overDescription.getText();
        // Update the configuration object (not yet written to file)
        environmentConfigObj.setDescription(strDescription);
    }

    /**
     * Reads the description and the four map file summaries. For each summary, the display texts
     * are taken first, then readFromFile is called; when it returns true, the summary is stored in
     * the config and a write is flagged.
     */
    private void copyOverviewModelDataToEditor() {
        boolean needToSaveEnvironmentConfigObj = false;

        // Handle Description
        overviewDescription = environmentConfigObj.getDescription();

        // Handle Objects
        ObjectStoreHalfMapFileSummary osMapFileSummary = new ObjectStoreHalfMapFileSummary(environmentConfig);
        String objectStoreData = osMapFileSummary.getDescription();
        String storagePolicyData = osMapFileSummary.getStoragePolicySummary();
        String storageAreaData = osMapFileSummary.getStorageAreaSummary();
        // reading map file updates the map file info in the configuration object
        if (osMapFileSummary.readFromFile()) {
            environmentConfigObj.setMapFileSummary(osMapFileSummary);
            needToSaveEnvironmentConfigObj = true;
        }

        // Handle Principal
        HalfMapFileSummary mapFileSummary = new PrincipalHalfMapFileSummary(environmentConfig);
        String securityPrincipalData = mapFileSummary.getDescription();
        if (mapFileSummary.readFromFile()) {
            environmentConfigObj.setMapFileSummary(mapFileSummary);
            needToSaveEnvironmentConfigObj = true;
        }

        // Handle Service
        mapFileSummary = new ServiceHalfMapFileSummary(environmentConfig);
        String serviceData = mapFileSummary.getDescription();
        if (mapFileSummary.readFromFile()) {
            environmentConfigObj.setMapFileSummary(mapFileSummary);
            needToSaveEnvironmentConfigObj = true;
        }

        // Handle Connection Point
        mapFileSummary = new ConnectionPointHalfMapFileSummary(environmentConfig);
        String connectionPointData = mapFileSummary.getDescription();
        if (mapFileSummary.readFromFile()) {
            environmentConfigObj.setMapFileSummary(mapFileSummary);
            needToSaveEnvironmentConfigObj = true;
        }

        // Now set the control values

        overName.setText(environmentName);
        overFilePath.setText(environmentConfig);
        overDescription.setText(overviewDescription);

        overObjectStoreData.setText(objectStoreData);
        overStoragePolicyData.setText(storagePolicyData);
        overStorageAreaData.setText(storageAreaData);
        overObjectStoreDataRetrieve.setText(Messages.SharedLabel_Retrieve_Data);

        overPrincipalData.setText(securityPrincipalData);
        overServiceData.setText(serviceData);
        overConnectionPointData.setText(connectionPointData);

        // Re-packs the value labels so their new text fits; see updateDataGroup.
        updateDataGroup(new Control[] { overObjectStoreData, overStoragePolicyData, overStorageAreaData,
                overPrincipalData, overServiceData});

        // Any updated summary causes an immediate write during tab creation, and the editor is
        // marked clean even if that write failed and only showed a dialog.
        if (needToSaveEnvironmentConfigObj) {
            // Write out the config file since the map file summaries were updated
            //
            try {
                environmentConfigObj.save();
            } catch (AbortOperationException ex1) {
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_AbortOperationException, ex1.getMessage());
            }
            dirty = false;
            firePropertyChange(IEditorPart.PROP_DIRTY);
        }
    }


    /**
     * tabFolder is null when loading the config failed in createPartControl, hence the check.
     */
    public void setFocus() {
        // Tell the widget to get the focus so that keyboard events go to it
        if ((tabFolder != null) && !tabFolder.isDisposed()) {
            tabFolder.setFocus();
        }
    }

    /**
     * Refreshes all four summary areas, for example after a retrieve action has rewritten map
     * files.
     */
    public void updateLabels() {
        updateLabel(DeploymentConstants.MapType.OBJECT_STORE.toString());
        updateLabel(DeploymentConstants.MapType.PRINCIPAL.toString());
        updateLabel(DeploymentConstants.MapType.SERVICE.toString());
        updateLabel(DeploymentConstants.MapType.CONNECTION_POINT.toString());
    }

    /**
     * Builds a fresh summary from the config path for the named map type and updates its labels.
     * Any name other than the first three, including an unknown one, takes the connection point
     * branch.
     */
    public void updateLabel(final String typeName) {
        if (typeName.equals(DeploymentConstants.MapType.OBJECT_STORE.toString())) {
            ObjectStoreHalfMapFileSummary objectStoreData = new ObjectStoreHalfMapFileSummary(environmentConfig);
            overObjectStoreData.setText(objectStoreData.getDescription());
            overStoragePolicyData.setText(objectStoreData.getStoragePolicySummary());
            overStorageAreaData.setText(objectStoreData.getStorageAreaSummary());
            updateDataGroup(new Control[] { overObjectStoreData, overStoragePolicyData, overStorageAreaData });
        } else if (typeName.equals(DeploymentConstants.MapType.PRINCIPAL.toString())) {
            PrincipalHalfMapFileSummary principalData = new PrincipalHalfMapFileSummary(environmentConfig);
            overPrincipalData.setText(principalData.getDescription());
            updateDataGroup(overPrincipalData);
        } else if (typeName.equals(DeploymentConstants.MapType.SERVICE.toString())) {
            ServiceHalfMapFileSummary serviceData = new ServiceHalfMapFileSummary(environmentConfig);
            overServiceData.setText(serviceData.getDescription());
            updateDataGroup(overServiceData);
        } else {
            ConnectionPointHalfMapFileSummary connectionPointData = new ConnectionPointHalfMapFileSummary(
                    environmentConfig);
            overConnectionPointData.setText(connectionPointData.getDescription());
            updateDataGroup(overConnectionPointData);
        }

    }

    private void updateDataGroup(final Control modifiedControl) {
        updateDataGroup(new Control[] { modifiedControl });
    }

    /**
     * update flushes pending paints and pack(true) resizes each label to its preferred size.
     * changed tells the group's layout that those children's cached sizes are stale before the
     * group itself is re-packed.
     */
    private void updateDataGroup(final Control[] modifiedControls) {
        for (Control modifiedControl : modifiedControls) {
            modifiedControl.update();
            modifiedControl.pack(true);
        }
        envDataGroup.changed(modifiedControls);
        envDataGroup.pack(true);
    }

    /**
     * Reports success without re-reading anything; silentMode is not consulted.
     */
    @Override
    public boolean refresh(final boolean silentMode) {
        return true;
    }

}
