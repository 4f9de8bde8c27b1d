/*
 * Builds a wizard page that lists the source object stores in a checkable table and sends the
 * checked ones, plus two option checkboxes, to the reassignment action when the user presses Next.
 * createControl reads environment names, domain names and both object store vectors from fields on
 * the owning ReassignOSWizard, so the wizard must set them before this page's control is created.
 * Each store becomes a three-string row (display name, symbolic name, ID). The table, the
 * destination rows and the checkboxes are shared state read later by the selection getters, by
 * getNextPage and by the validation call. Check and button events update the status line and the
 * wizard's buttons.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.action.DeployAction_Reassign;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class ReassignOSWizardPageObjectStores extends WizardPage {
	private static BaseLogger logger = BaseLogger.getBaseLogger(
			ReassignOSWizardPageObjectStores.class, SubSystem.FDM);
	
	private String srcEnvName = "";
	private String destEnvName = "";
	
	private Vector<ObjectStoreInfo> srcObjectStores = null;
	private Vector<ObjectStoreInfo> destObjectStores = null;
	
	private Table table;
	
	/**
	 * Starts at -1 so that the first getNextPage call raises it to 0 and skips the empty-selection
	 * check; later calls are above 0 and enforce it.
	 */
	private int nInit = -1;
	
	private Shell shell;
	
	/**
	 * Shell geometry captured before the controls are built, so it can be put back after the
	 * page's content changes the shell.
	 */
	private Point shellLoc = null;
	private Point shellSize = null;
	/**
	 * Starts at -1 so that only the first controlResized event, which sees -1 before the
	 * post-increment, restores the saved geometry.
	 */
	private int nResize = -1;
	
	private Composite composite;
	private TableColumn colName;
	private TableColumn colDisplay;
	private TableColumn colId;
	private Button removeFromSourceButton;
	private Button reassignIRsAndEESsButton;
	
	/**
	 * Rows are {display name, symbolic name, ID}, the same column order the table and the
	 * selection getters index into.
	 */
	private ArrayList<String[]> srcItems = new ArrayList<String[]>();
	private ArrayList<String[]> destItems = new ArrayList<String[]>();

	public ReassignOSWizardPageObjectStores() {
		super("wizardPage");
		setTitle(Messages.ReassignOSWizardPageOS_text);
		setDescription(Messages.ReassignOSWizardPageOS_desc);
		initialize();
	}
	
	/**
	 * Create the wizard.
	 */
	public ReassignOSWizardPageObjectStores(String pageName, String title,
			ImageDescriptor titleImage) {
		super(pageName, title, titleImage);
		initialize();
	}

	private void initialize() {
	}
	
	/**
	 * Looks up the page's help context by its id and hands that context's text to the
	 * application's Help launcher.
	 */
	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.reassign_os_wizard_pages");
		Help.launchHelp(context.getText());
	}

	/**
	 * Create contents of the wizard.
	 * 
	 * @param parent
	 */
	public void createControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
		setControl(composite);
		composite.setLayout(new FormLayout());
		
		srcEnvName = ((ReassignOSWizard) getWizard()).srcEnvName;
		destEnvName = ((ReassignOSWizard) getWizard()).destEnvName;
		
		srcObjectStores = ((ReassignOSWizard) getWizard()).srcObjectStores;
		// Without source stores the page stays empty with no table, so getSelectedCount returns 0
		// and the page can never flip forward.
		if (srcObjectStores == null) {
			return;
		}
		
		Iterator<ObjectStoreInfo> it = srcObjectStores.iterator();
		while (it.hasNext()) {
			ObjectStoreInfo objectStore = it.next();
			String[] os = new String[3];
			os[0] = objectStore.getDisplayName();
			os[1] = objectStore.getSymbolicName();
			os[2] = objectStore.getID();
			srcItems.add(os);
		}

		// Destination stores are optional; with none, destItems stays empty and existed reports
		// false for every symbolic name.
		destObjectStores = ((ReassignOSWizard) getWizard()).destObjectStores;
		if (destObjectStores != null) {
			Iterator<ObjectStoreInfo> destIt = destObjectStores.iterator();
			while (destIt.hasNext()) {
				ObjectStoreInfo objectStore = destIt.next();
				String[] os = new String[3];
				os[0] = objectStore.getDisplayName();
				os[1] = objectStore.getSymbolicName();
				os[2] = objectStore.getID();
				destItems.add(os);
			}
		}
		
		// Each domain name is wrapped in single quotes before binding, so a domain named DomA
		// shows as 'DomA' in the description.
		String srcDomainName = new StringBuilder("'").append(((ReassignOSWizard)getWizard()).srcDomainName).append("'").toString();
		String destDomainName = new StringBuilder("'").append(((ReassignOSWizard)getWizard()).destDomainName).append("'").toString();
		setDescription(NLS.bind(Messages.ReassignOSWizardPageOS_desc_domain, srcDomainName, destDomainName));
		
		shell = getShell();
		shellLoc = shell.getLocation();
		shellSize = shell.getSize();
		
		// SWT.CHECK gives each row its own checkbox; the checked state, not the highlighted
		// selection, is what the getters read.
		table = new Table(composite, SWT.BORDER | SWT.MULTI | SWT.CHECK | SWT.V_SCROLL
				| SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ReassignOSWizard wizard;
				Status status = new Status(IStatus.OK, "not_used", 0, "",
						null);
				// Only checkbox toggles can raise the "nothing selected" error; any other
				// selection event resets the status to OK.
				if (e.detail == SWT.CHECK) {
					int count = getSelectedCount();
					if (count == 0) {
						status = new Status(IStatus.ERROR, "not_used", 0,
								Messages.ReassignOSWizardPageOS_Err_1, null);
					}
				}
				applyToStatusLine(status);
				wizard = (ReassignOSWizard) getWizard();
				wizard.getContainer().updateButtons();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
				ReassignOSWizard wizard;
				wizard = (ReassignOSWizard) getWizard();
				wizard.getContainer().updateButtons();
			}
		});
		
		table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				ReassignOSWizard wizard;
				wizard = (ReassignOSWizard) getWizard();
				wizard.getContainer().updateButtons();
			}
		});
		
		// The right inset of 124 leaves room for the 100-pixel-wide buttons placed 15 pixels from
		// the right edge, and the bottom inset of 80 leaves room for the two option checkboxes.
		FormData fd_table = new FormData();
		fd_table.top = new FormAttachment(0, 10);
		fd_table.left = new FormAttachment(0, 10);
		fd_table.bottom = new FormAttachment(100, -80);
		fd_table.right = new FormAttachment(100, -124);
		table.setLayoutData(fd_table);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.pack();
		
		colName = createTableColumn(table, SWT.LEFT, Messages.DataMapFieldLabel_ObjectStore_Name, 220);
		colDisplay = createTableColumn(table, SWT.LEFT, Messages.DataMapFieldLabel_ObjectStore_SymbolicName, 220);
		colId = createTableColumn(table, SWT.LEFT, Messages.DataMapFieldLabel_ObjectStore_ID, 300);
		
		// Rows are added already in ascending display-name order, which matches the sort indicator
		// set on the name column below.
		addTableContents(table, srcItems);
		
		Listener sortListener = new Listener() {
			public void handleEvent(Event e) {
				TableColumn sortColumn = table.getSortColumn();
				TableColumn currentColumn = (TableColumn) e.widget;
				int dir = table.getSortDirection();
				// Clicking the current sort column flips its direction; clicking a different
				// column makes it the sort column and starts ascending.
				if (sortColumn == currentColumn) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					table.setSortColumn(currentColumn);
					dir = SWT.UP;
				}

				// Maps the clicked column to its text index in each row: name 0, symbolic name 1,
				// and any other column (the ID) 2.
				int index = 0;
				if (currentColumn == colName) {
					index = 0;
				}
				else if (currentColumn == colDisplay) {
					index = 1;
				} else {
					index = 2;
				}
				int direction = dir;

				TableItem[] items = table.getItems();
				Collator collator = Collator.getInstance(Locale.getDefault());
				boolean checked = false;
				// Insertion-style sort: row i moves to the first earlier position j where it
				// belongs before row j. With ascending order and rows [b, a], i=1 compares a with
				// b, the collator returns a negative value, so a is reinserted at index 0, giving
				// [a, b].
				for (int i = 1; i < items.length; i++) {
					String value1 = items[i].getText(index);
					for (int j = 0; j < i; j++) {
						String value2 = items[j].getText(index);
						boolean swap = false;
						if (collator.compare(value1, value2) > 0 && direction == SWT.DOWN) {
							swap = true;
						} else if (collator.compare(value1, value2) < 0 && direction == SWT.UP) {
							swap = true;
						}
						if (swap) {
							// SWT cannot move a TableItem, so the row is disposed and recreated at
							// index j. The three texts and the checked state must be copied first,
							// or the user's check would be lost.
							String[] values = { items[i].getText(0), items[i].getText(1), 
									items[i].getText(2) };
							checked = items[i].getChecked();
							items[i].dispose();
							TableItem item = new TableItem(table, SWT.NONE, j);
							item.setText(values);
							item.setChecked(checked);
							
							// Disposal and insertion shift the indices, so the item array is
							// reloaded and the inner scan stops for this i.
							items = table.getItems();
							break;
						}
					}
				}

				table.setSortDirection(dir);
			}
		};
		
		colName.addListener(SWT.Selection, sortListener);
		colDisplay.addListener(SWT.Selection, sortListener);
		colId.addListener(SWT.Selection, sortListener);
		
		table.setSortColumn(colName);
		table.setSortDirection(SWT.UP);
		
		table.pack();
		
		Button btSel = new Button(composite, SWT.NONE);
		btSel.setText(Messages.ReassignOSWizard_SelectAll);
		FormData fd_btSel = new FormData();
		// Select All sits beside the top of the table; Unselect All is chained 10 pixels below it
		// with the same left and right edges.
		fd_btSel.bottom = new FormAttachment(table, 45);
		fd_btSel.top = new FormAttachment(table, 15, SWT.TOP);
		fd_btSel.right = new FormAttachment(100, -15);
		fd_btSel.left = new FormAttachment(100, -115);
		btSel.setLayoutData(fd_btSel);
		btSel.pack();
		
		btSel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int count;
				int i;
				count = table.getItemCount();
				for (i = 0; i < count; i++) {
					TableItem item = table.getItem(i);
					item.setChecked(true);
				}
				ReassignOSWizard wizard;
				Status status = new Status(IStatus.OK, "not_used", 0, "",
						null);
				// After every row is checked the selection cannot be empty, so any earlier error
				// is cleared.
				applyToStatusLine(status);
				wizard = (ReassignOSWizard) getWizard();
				wizard.getContainer().updateButtons();
			}
		});
		
		Button btDeSel = new Button(composite, SWT.NONE);
		btDeSel.setText(Messages.ReassignOSWizard_UnselectAll);
		FormData fd_btDeSel = new FormData();
		fd_btDeSel.bottom = new FormAttachment(btSel, 40, SWT.BOTTOM);
		fd_btDeSel.top = new FormAttachment(btSel, 10, SWT.BOTTOM);
		fd_btDeSel.right = new FormAttachment(btSel, 0, SWT.RIGHT);
		fd_btDeSel.left = new FormAttachment(btSel, 0, SWT.LEFT);
		btDeSel.setLayoutData(fd_btDeSel);
		btDeSel.pack();
		
		btDeSel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				int count;
				int i;
				count = table.getItemCount();
				for (i = 0; i < count; i++) {
					TableItem item = table.getItem(i);
					item.setChecked(false);
				}
				ReassignOSWizard wizard;
				// After unchecking every row nothing is selected, so the error is shown
				// unconditionally, even when the table has no rows.
				Status status = new Status(IStatus.ERROR, "not_used", 0,
						Messages.ReassignOSWizardPageOS_Err_1, null);
				applyToStatusLine(status);
				wizard = (ReassignOSWizard) getWizard();
				wizard.getContainer().updateButtons();
			}
		});
		
		removeFromSourceButton = new Button(composite, SWT.CHECK);
		FormData fd_removeFromSourceButton = new FormData();
		fd_removeFromSourceButton.top = new FormAttachment(table, 15, SWT.BOTTOM);
		fd_removeFromSourceButton.left = new FormAttachment(table, 0, SWT.LEFT);
		removeFromSourceButton.setLayoutData(fd_removeFromSourceButton);
		
		removeFromSourceButton.setText(Messages.ReassignOSWizardPageOS_RemoveFromSource);
		removeFromSourceButton.setSelection(false);
		
		reassignIRsAndEESsButton = new Button(composite, SWT.CHECK);
		FormData fd_reassignIRsAndEESsButton = new FormData();
		fd_reassignIRsAndEESsButton.top = new FormAttachment(removeFromSourceButton, 5, SWT.BOTTOM);
		fd_reassignIRsAndEESsButton.left = new FormAttachment(removeFromSourceButton, 0, SWT.LEFT);
		reassignIRsAndEESsButton.setLayoutData(fd_reassignIRsAndEESsButton);
		
		reassignIRsAndEESsButton.setText(Messages.ReassignOSWizardPageOS_ReassignIRsAndEESs);
		reassignIRsAndEESsButton.setSelection(false);
		// Starts disabled; the listener below enables it only while "Remove From Source" is
		// checked.
		reassignIRsAndEESsButton.setEnabled(false);
		
		// Add listener
		removeFromSourceButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The IR/EES reassignment option is enabled only while
				// "Remove From Source" is checked; otherwise it is cleared.
				if (((Button) e.getSource()).getSelection()) {
					reassignIRsAndEESsButton.setEnabled(true);
				}
				else {
					reassignIRsAndEESsButton.setEnabled(false);
					reassignIRsAndEESsButton.setSelection(false);
				}
			}
		});
		
		// Reapplies the geometry captured before the table and buttons were created.
		shell.setLocation(shellLoc);
		shell.setSize(shellSize);
		shell.addControlListener(new ControlListener() {
			@Override
			public void controlMoved(ControlEvent e) {
			}

			@Override
			public void controlResized(ControlEvent e) {
				// The post-increment compares the old value: -1 < 0 restores and leaves 0, and
				// every later event compares 0 < 0 and does nothing.
				if (nResize++ < 0) {
					// Restore the original shell location and size on the first resize.
					shell.setLocation(shellLoc);
					shell.setSize(shellSize);
				}
			}
			
		});
	}
	
	/**
	 * Next stays disabled until at least one row is checked; the listeners call updateButtons so
	 * this is checked again after each change.
	 */
	public boolean canFlipToNextPage() {
		if (getSelectedCount() == 0) {
			// Make sure some items are checked
			return false;
		}
		return true;
	}
	
	protected TableColumn createTableColumn (Table table, int style, String title, int width) {
		TableColumn tc = new TableColumn(table, style);
		tc.setText(title);
		tc.setResizable(true);
		tc.setWidth(width);
		
		return tc;
	}
	
	/**
	 * Rows are added in order of the display name using String natural ordering, not the locale
	 * collator. For names [x, y, x] the sorted list is [x, x, y]; the second x is skipped, and the
	 * first x pass adds both x rows, so each row appears exactly once.
	 */
	protected void addTableContents (Table table, ArrayList<String[]> items) {
		ArrayList<String> names = new ArrayList<String> ();
		Iterator<String[]> i = items.iterator();
		while (i.hasNext()) {
			String[] item = i.next();
			names.add(item[0]);
		}
		
		Collections.sort(names);
		for (int n = 0; n < names.size(); n++) {
			if (n > 0 && names.get(n).equals(names.get(n - 1))) continue;
			Iterator<String[]> it = items.iterator();
			while (it.hasNext()) {
				String[] item = it.next();
				String name = names.get(n);
				if (name.compareTo(item[0]) == 0) {
					TableItem ti = new TableItem(table, SWT.NONE);
					ti.setText(item);
				}
			}
		}
	}
	
	/**
	 * Matches on the symbolic name, column 1, of the destination rows; a null or missing name is
	 * not handled here.
	 */
	private boolean existed (String item) {
		boolean ret = false;
		if (destItems == null) {
			return ret;
		}
		Iterator<String[]> it = destItems.iterator();
		while (it.hasNext()) {
			String[] destItem = it.next();
			if (destItem[1].compareTo(item) == 0) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Runs the reassignment validation before leaving the page; returning null keeps the wizard on
	 * this page with the status line explaining why.
	 */
	public IWizardPage getNextPage() {
		IStatus status;
		nInit++;
		status = new Status(IStatus.OK, "not_used", 0, "", null);
		if (nInit > 0) {
			int cntChecked;
			cntChecked = getSelectedCount();
			if (cntChecked == 0) {
				status = new Status(IStatus.ERROR, "not_used", 0,
						Messages.ReassignOSWizardPageOS_Err_1, null);
				applyToStatusLine(status);
				return null;
			}
		}
		applyToStatusLine(status);

		if (!doValidation()) {
			logger.debug("Validation returned false.");
			return null;
		}
		
		// A fresh validation page is created and registered on the wizard for every successful
		// call, and the wizard's pageValidation field is pointed at it.
		ReassignOSWizardPageValidation page = new ReassignOSWizardPageValidation ();
		((ReassignOSWizard) getWizard()).pageValidation = page;
		((ReassignOSWizard) getWizard()).addPage(page);

		getShell().setFocus();
		
		return page;
	}
	
	/**
	 * Returns the destination connection page and deletes the properties file named by the action,
	 * so going back discards what validation wrote.
	 */
	public IWizardPage getPreviousPage() {
		ReassignOSWizardPageConnectionDestination page = ((ReassignOSWizard) getWizard()).pageDestConn;
		// Erase the previously created properties file since now we're moving back
		DeployAction_Reassign action = ((ReassignOSWizard) getWizard()).action;
		File propFile = new File (action.getPropertiesFile());
		propFile.delete();
		return page;
	}
	
	private boolean doValidation () {
		// Validate the chosen object stores against the source and destination domains.
		String srcPassword = ((ReassignOSWizard) getWizard()).srcPassword;
		String destPassword = ((ReassignOSWizard) getWizard()).destPassword;
		DeployAction_Reassign action = ((ReassignOSWizard) getWizard()).action;
		if (action != null) {
			// Passes the checked symbolic names, both option flags and both passwords; the call's
			// boolean result decides whether the wizard may advance.
			return action.doReassignObjectStores (2, srcEnvName, destEnvName, getObjectStores(), getRemoveFromSource(), getReassignIRsAndEESs(), srcPassword, destPassword);
		}
		
		return false;
	}

	/**
	 * Counts checked rows, not highlighted ones; 0 when the table was never built.
	 */
	public int getSelectedCount() {
		int count;
		int cnt;
		int i;
		TableItem item;
		
		if (table == null) {
			return 0;
		}
		count = table.getItemCount();
		cnt = 0;
		for (i = 0; i < count; i++) {
			item = table.getItem(i);
			if (item.getChecked()) {
				cnt += 1;
			}
		}
		return cnt;
	}
	public boolean getRemoveFromSource () {
		if (removeFromSourceButton != null) {
			return removeFromSourceButton.getSelection();
		}
		return false;
	}
	public boolean getReassignIRsAndEESs () {
		if (reassignIRsAndEESsButton != null) {
			return reassignIRsAndEESsButton.getSelection();
		}
		return false;
	}
	
	/**
	 * Returns column 1 of each checked row, which holds the symbolic name, in the table's current
	 * display order.
	 */
	public ArrayList<String> getObjectStores () {
		ArrayList<String> selectedOS = new ArrayList<String> ();
		int count, i;
		
		if (table == null) {
			return selectedOS;
		}
		count = table.getItemCount();
		for (i = 0; i < count; i++) {
			TableItem item = table.getItem(i);
			if (item.getChecked()) {
				String id = item.getText(1);
				selectedOS.add(id);
			}
		}
		
		return selectedOS;
	}
	
	/**
	 * An empty message becomes null so the default description shows again. OK, WARNING and INFO
	 * clear the error; every other severity, including ERROR, shows the message as an error and
	 * clears the normal message.
	 */
	private void applyToStatusLine(IStatus status) {
		String message = status.getMessage();
		if (message.length() == 0) {
			message = null;
		}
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
		default:
			setErrorMessage(message);
			setMessage(null);
			break;		
		}
	}
	/**
	 * Checked rows whose symbolic name is absent from the destination list;
	 * getExistingObjectStoreSymbs returns the rest, so together they split every checked row.
	 */
	public ArrayList<String> getObjectStoreSymbs () {
		ArrayList<String> selectedOS = new ArrayList<String> ();
		int count, i;
		
		if (table == null) {
			return selectedOS;
		}
		count = table.getItemCount();
		for (i = 0; i < count; i++) {
			TableItem item = table.getItem(i);
			if (item.getChecked() && !existed(item.getText(1))) {
				String symbName = item.getText(1);
				selectedOS.add(symbName);
			}
		}
		
		return selectedOS;
	}
	/**
	 * Checked rows whose symbolic name already appears among the destination stores, kept in table
	 * order.
	 */
	public ArrayList<String> getExistingObjectStoreSymbs () {
		ArrayList<String> selectedOS = new ArrayList<String> ();
		int count, i;
		
		if (table == null) {
			return selectedOS;
		}
		count = table.getItemCount();
		for (i = 0; i < count; i++) {
			TableItem item = table.getItem(i);
			if (item.getChecked() && existed(item.getText(1))) {
				String symbName = item.getText(1);
				selectedOS.add(symbName);
			}
		}
		
		return selectedOS;		
	}
}
