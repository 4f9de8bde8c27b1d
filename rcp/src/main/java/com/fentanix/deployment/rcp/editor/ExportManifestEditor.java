package com.fentanix.deployment.rcp.editor;

import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.ECMDomain.CEDataStruct;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.common.ExportManifestParser.IncludeOption;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;
import com.fentanix.deployment.rcp.dialog.IncludeOptionsDlg;
import com.fentanix.deployment.rcp.dialog.RefreshExportManifestDlg;
import com.fentanix.deployment.rcp.mvc.GCDNode;
import com.fentanix.deployment.rcp.mvc.SelectedRow;
import com.fentanix.deployment.rcp.preferences.Preferences;
import com.fentanix.deployment.rcp.wizards.EnterPasswordDlg;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.services.IEvaluationService;

/**
 * FileNet Deployment Export Manifest editor view.
 */
public class ExportManifestEditor extends DeployEditorBase implements Observer
{
	final Observer obs = this;
	// Logger
	private static final BaseLogger logger = BaseLogger.getBaseLogger(ExportManifestEditor.class, SubSystem.FDM);
	public final String DEFAULT_URL_SUFFIX = "wsi/FNCEWS40MTOM/";
	
	/**
	 * The ID of this editor class.
	 */
	public static String ID = "com.fentanix.deployment.rcp.editor.exportmanifesteditor";
    private IncludeOptionsHoverListener hoverListener = null;

    /**
	 * Top-level object for the tab folder.
	 */
	private Composite parent = null;
	private Composite top = null;
	
	// table widget
	private Table table = null;

	public Table getTable() {
		return table; }
	
	// Table columns
	private TableColumn[] tableCols = null;
	
	/**
	 * A lookup from the ObjectStore GUID to ObjectStore name.
	 */
	private HashMap<String, String> lookup = new HashMap<String,String>();
	
	private AddAssetsDlg dlg;

	/**
	 * Used to prevent duplicates from being added to the table view.
	 */
	private HashSet<String> idSet = new HashSet<String>();
	
	/**
	 * Contains the name of the export manifest.
	 */
	private String exportManifest = "";

    /**
     * Used when the Add Assets dlg fails when launched.
     * @param id  The id of the item to remove from the global set
     *            we use to remove duplicates from the table view.
     */
    public void removeIdFromIdSet(String id) {
    	idSet.remove(id);
    }

	protected String environmentName = null;
	
	private boolean hasEditableOptions = false;
	
	public void deleteAsset(){
		FDMHourglass hourglass = null;
		try {
			hourglass = new FDMHourglass(Plugin.getShell());
			
			int numItemsSelected = table.getSelectionCount();
			if (numItemsSelected == 0) {
				Plugin.openDialog(Plugin.DlgType.INFORMATION, Messages.ExportManifestEditor_17, Messages.ExportManifestEditor_10);
				return;
			}
			if (numItemsSelected != 1) {
				// Redraw is turned off during the bulk removal and turned back on before this
				// branch ends.
				table.setRedraw(false);				
				
				int index, maxIndex = -1;
				// NOTE: Indexes are 0-based
				int[] indices = table.getSelectionIndices();
				int numIndices = indices.length;
				for (int i: indices) {
					index = i;
					TableItem item = table.getItem(index);
					// Column 3 is the row's key in idSet, and removing it lets the same asset be
					// added again later.
					String id = item.getText(3);		// Get ID value from column 3
					idSet.remove(id);
					
					maxIndex = (index > maxIndex) ? index : maxIndex;
				}
				
				table.remove(indices); // Remove the selected items from the table
				
				// The row after the last deleted one moves up by the number of deleted rows, so it
				// lands at maxIndex - (numIndices - 1). For example, deleting rows 2, 5 and 7
				// gives 7 - 2 = 5, which is where the old row 8 now sits.
				maxIndex -= (numIndices - 1);
				int numItems = table.getItemCount();
				// If maxIndex is not below the new count, the last row was among those deleted and
				// no row took its place, so nothing is selected.
				if (maxIndex < numItems) {
					table.setSelection(maxIndex);		// Select item in place of the last one deleted
				} else {
					table.deselectAll();	// if we deleted all items
				}
				table.setRedraw(true);
				table.redraw();
				
				dirty = true;
				firePropertyChange(ISaveablePart.PROP_DIRTY);
			} else {
				int index = table.getSelectionIndex();
				int numItems = table.getItemCount();
				
				// if some selected
				if (index != -1) {
					// get array containing all items selected - NOTE: Indexes are 0-based
					TableItem[] ti = table.getSelection(); 
					
					String id = ti[0].getText(3);		// Get ID value from column 3
					idSet.remove(id);
					table.remove(index);				// Remove the selected item from the table
					// numItems is the count before removal, so index < numItems - 1 means a row
					// followed the deleted one and has now moved into index. Otherwise the
					// previous row is selected, or nothing once the table is empty.
					if (index < numItems - 1) {
						table.setSelection(index);		// Select item in place of the last one deleted
					} else if (index > 0) {
						table.setSelection(index - 1);
					} else {
						table.deselectAll();	// if we deleted all items
					}
					
					dirty = true;
					firePropertyChange(ISaveablePart.PROP_DIRTY);
				}			
			} // end if numItemsSelected..else
            updatePropertyTesters();
		} finally {
			if ( hourglass != null )
				hourglass.clear();
		}
	} // deleteAsset()
	
	public void setAddAssetsDlg(AddAssetsDlg assetsDlg){
		dlg = assetsDlg;
	}
	
	public void launchIncludeOptionDlg() {
        if ( hoverListener != null ) {
            hoverListener.closeToolTip();
        }

		TableItem[] tableItems = table.getSelection();
		if (tableItems.length <= 0) {
			Plugin.openDialog(Plugin.DlgType.INFORMATION, Messages.ExportManifestEditor_9, Messages.ExportManifestEditor_10);
			return;
		}

		// Highlight the selected items that have include options while the dialog is open
		Display display = getSite().getShell().getDisplay();
	    Color clr = table.getBackground();
	    Color grayedColor = display.getSystemColor(SWT.COLOR_LIST_SELECTION);
		boolean noOptionsFound = true;
		for (TableItem item : tableItems) {
		    // Only rows with at least one include option are highlighted. Rows without options are
		    // still passed to the dialog.
		    Vector<IncludeOption> includeOptions = (Vector<IncludeOption>) item.getData("IncludeOptions");
		    if (includeOptions == null || includeOptions.isEmpty()) continue;
		    noOptionsFound = false;
		    item.setBackground(0, grayedColor);
		    item.setBackground(1, grayedColor);
		    item.setBackground(2, grayedColor);
		    item.setBackground(3, grayedColor);
		    item.setBackground(4, grayedColor);
		}
		if (noOptionsFound) {
			Plugin.openDialog(Plugin.DlgType.INFORMATION,
					Messages.ExportManifestEditor_9,
					Messages.IncludeOptionsDlg_15);
			return;
		}

		IncludeOptionsDlg dlg = new IncludeOptionsDlg(getSite().getShell());
		dlg.setTableItems(tableItems);
		dlg.setBlockOnOpen(true);
		int retVal = dlg.open();
		if (retVal == Dialog.OK) {
			setDirty(true);
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		}

		// The original background is restored whether the dialog was accepted or cancelled. Column
		// 4 is recomputed because the dialog may have changed the options stored on each row.
		for (TableItem item : tableItems) {
		    item.setBackground(0, clr);
		    item.setBackground(1, clr);
		    item.setBackground(2, clr);
		    item.setBackground(3, clr);
		    item.setBackground(4, clr);
		    String type = item.getText(1);
		    Vector<IncludeOption> includeOptions = (Vector<IncludeOption>) item.getData("IncludeOptions");
		    String includeText = getIncludeOptionText(type, includeOptions);
		    item.setText(4, includeText);
		}
	}
	
	public void launchAddAssetsDlg(){
		// Ensure only ever one Add dialog is active...
		if ((dlg != null) && (dlg.getShell() != null)) {
			Shell shell = dlg.getShell();
			if (shell != null) shell.setFocus();
			return;
		}
		
		dlg = null;
		
		CPEDomain cpedom = null;
		Shell sh = getSite().getShell(); 
		
		Cursor current = sh.getCursor();
		Cursor wait = new Cursor(sh.getDisplay(),SWT.CURSOR_WAIT);
		sh.setCursor(wait);
		cpedom = getDomain();
		
		if (cpedom != null) {
			Rectangle tableArea = table.getClientArea();
			// The dialog opens 60 pixels right of the table's client area and three rows down from
			// its top.
			Point location = table.toDisplay(tableArea.x + 60, tableArea.y + 3 * table.getItemHeight());
			dlg = new AddAssetsDlg(parent.getShell(), cpedom, environmentName, exportManifest, this, location);
			dlg.open();
		}
		sh.setCursor(current);
		wait.dispose();
	} // launchAddAssetsDlg()

	/**
	 * Returns null when the password prompt is cancelled, when the connection yields no domain, or
	 * when any exception occurs. On failure the cached password for the environment and user is
	 * dropped.
	 */
	private CPEDomain getDomain() {
		CPEDomain cpedom = null;
		PasswordData passwordData = null;
		
		try {
			passwordData = getPassword();
			if (passwordData == null) {
				cpedom = null;
			} else {
				cpedom = connectToServer(passwordData.password);
				if (cpedom == null) {
					Plugin.openDialog(Plugin.DlgType.WARN, Messages.SharedLabel_Deployment_Manager, Messages.ExportManifestEditor_11);
					Plugin.getDefault().removePasswordFromCache(passwordData.envName, passwordData.userName);
				}
			}
		} catch (Exception e) {
			Plugin.openDialog(Plugin.DlgType.WARN, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_11,e.getLocalizedMessage()));
			if(passwordData != null){
				Plugin.getDefault().removePasswordFromCache(passwordData.envName, passwordData.userName);
			}
			return null;
		}
		return cpedom;
	}
	
	public class MapItem
	{
		String name = "";
		/**
		 * index is the row's position when the map was built and is only valid until rows are
		 * removed or re-sorted.
		 */
		int index = -1;
		
		MapItem(String name, int index) { 
			this.name = name;
			this.index = index;
		}
		
		public void setName(String name) { this.name = name; }
		public String getName() { return this.name; }
		public int getIndex() { return this.index; }
	}
	
	public void launchRefreshPE(CPEDomain cpedom) throws AbortOperationException {
		
		// Create Process Engine objects instance
		PEObjects peObjects = new PEObjects(cpedom);
		Vector<String> idsToRemoveFromTable = new Vector<String>();	
		LinkedHashMap<String, MapItem> mapItems = new LinkedHashMap<String, MapItem>();
		Vector<TableItem> items = new Vector<TableItem>();
		int index = 0;
		String id;
		
		// Get all rows from table
		TableItem[] tempdata = table.getItems();
		
		// Get all PE items from table, and associate in map with their table index
		for (TableItem item : tempdata) {
			// Determine whether item is in the Process Engine
			String cp = (String)item.getData("connectionPoint");
			if (cp != null) {
				items.add(item);
				id = item.getText(3);
				String name = item.getText(0);
				// index counts every row, not just PE rows, so MapItem.index is the row's true
				// table position for the removal below.
				mapItems.put(id, new MapItem(name, index));
			}
			index++;
		}
		
		// Collect all rows corresponding to items no longer in Process Engine
		Iterator<TableItem> itTableItems = items.iterator();
		while (itTableItems.hasNext()) {
			TableItem item = itTableItems.next();
			id = item.getText(3);
			String name = item.getText(0);
			String category = item.getText(1);
			String cp = (String)item.getData("connectionPoint");
			// Only PE rows, those carrying a connection point, are checked against the Process
			// Engine.
			boolean objStillExists = peObjects.doesObjectExist( cp, name, category);
			if (!objStillExists) {
				idsToRemoveFromTable.add(id);
			}
		}

		table.setRedraw( false );
		
		// Delete all table rows we identified as no longer being valid
		int numTableEntriesToRemove = idsToRemoveFromTable.size();
		if (numTableEntriesToRemove > 0) {
			// All indices are taken from the map built before any row was removed, and they are
			// removed in a single call so none of them shifts in between.
			int[] indices = new int[numTableEntriesToRemove];
			int indexCount = 0;
			Iterator<String> idsToRemove = idsToRemoveFromTable.iterator();
			while (idsToRemove.hasNext()) {
				id = idsToRemove.next();
				
				// Get the table item from the map by id
				MapItem mapItem = mapItems.get(id);
				// Get the item's index from the map item 
				index = mapItem.index;
				// Add item's index to the rows to delete
				indices[indexCount++] = index;
				// Remove item's id from the id set
				idSet.remove(id);
				dirty = true;
			}
			// Delete all table entries
			table.remove(indices);
		}
		
		table.setRedraw( true );
		table.redraw();
			
		// dirty may already be true from earlier edits, in which case the change is announced even
		// when nothing was removed here.
		if ( dirty ) {
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		}
	} // launchRefreshPE()
	
	public void launchRefresh() throws AbortOperationException {
		// put up an hourglass-- this may wait for a password entry!
		FDMHourglass hourglass = null;
		try {
			hourglass = new FDMHourglass(Display.getDefault().getActiveShell());

			CPEDomain cpedom = null;
			PasswordData passwordData = null;
			try{
				passwordData = getPassword();
				if(passwordData == null){
					return;
				}else{
					cpedom = connectToServer(passwordData.password);
					if (cpedom == null) {
						Plugin.openDialog(Plugin.DlgType.WARN, Messages.SharedLabel_Deployment_Manager, Messages.ExportManifestEditor_11);
						Plugin.getDefault().removePasswordFromCache(passwordData.envName, passwordData.userName);
						return;
					}
				}
			} catch (Exception e) {
					Plugin.openDialog(Plugin.DlgType.WARN, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_11,e.getLocalizedMessage()));
					if(passwordData != null){
						Plugin.getDefault().removePasswordFromCache(passwordData.envName, passwordData.userName);
					}
					return;
			}
			
			LinkedHashMap<String, MapItem> mapItems = new LinkedHashMap<String, MapItem>();
			
			String id;
			TableItem[] tempdata = table.getItems();
			Vector<CEDataStruct> items = new Vector<CEDataStruct>();
			
			int index = 0;
			for (TableItem item : tempdata) {
				// Determine whether item is in the Content Engine
				String cp = (String)item.getData("connectionPoint");
				// CE rows are the ones with no connection point. Only these go to the refresh
				// dialog, and PE rows are handled by launchRefreshPE.
				if (cp == null) {
					items.add(new CEDataStruct(item));
					id = item.getText(3);
					String name = item.getText(0);
					mapItems.put(id, new MapItem(name, index));
				}
				index++;
			}
			
			// Refresh only if CE items in table
			boolean retVal = true;
			
			// This launches the Refresh dialog and displays it, showing
			// its analysis results. It returns whether we can do a
			// non-lossy refresh.
			if (items.size() > 0) {
				// With no CE rows, retVal stays true and the PE refresh runs without the dialog.
				retVal = RefreshExportManifestDlg.execute(this, items, cpedom, mapItems);
			}
			
			// If refresh dialog has determined user can continue, then
			// refresh the Process Engine portion of the table
			if (retVal == true) {
				launchRefreshPE(cpedom);
				
				// index holds the number of rows in the table before the PE pass removed any, CE
				// and PE together.
				MessageDialog.openInformation(Plugin.getShell(), 
                        "Refresh Export Manifest", 
                        "Refreshed " + index + " items.");
			}
		} finally {
			if ( hourglass != null )
				hourglass.clear();
		} // finally
	}	

	@Override
	public void doSave(IProgressMonitor monitor){
		try {
			save();
			// The dirty flag is cleared only when save() does not throw. On failure the editor
			// stays dirty and an error is shown.
			dirty = false;
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		} catch (AbortOperationException e) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_13,e.getLocalizedMessage()));
		}
	}

	@Override
	public boolean isDirty() {
		return super.isDirty();
	}
	
	private TableColumn createTableColumn(Table table, int style, String text, int width, boolean moveable)
	{
		TableColumn tableCol = new TableColumn(table, style);
		tableCol.setText(text);
		tableCol.setWidth(width);
		tableCol.setMoveable(moveable);
		
		return tableCol;
	}
	
	private Table createTable(Composite parent){
		table = new Table(parent, SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		FormData fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100, -10);
		fd_table.right = new FormAttachment(100, -10);
		fd_table.top = new FormAttachment(0, 10);
		fd_table.left = new FormAttachment(0, 10);
		table.setLayoutData(fd_table);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		final Menu menu = new Menu(getSite().getShell(), SWT.POP_UP);
		final MenuItem includeOptions = new MenuItem(menu, SWT.PUSH);
		includeOptions.setText(Messages.ExportManifestEditor_15);
		includeOptions.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event)
			{
				launchIncludeOptionDlg();
			}
		});
		new MenuItem(menu, SWT.SEPARATOR);
		
		final MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
		deleteItem.setText(Messages.ExportManifestEditor_16);
		deleteItem.addListener(SWT.Selection, new Listener(){
            public void handleEvent(Event event)
            {
            	int index = table.getSelectionIndex();
            	if(index == -1){
            		return;
            	}
            	deleteAsset();
            }
        });
		
		table.addKeyListener(new KeyListener(){
			
			public void keyPressed(KeyEvent e) {
            	char key = e.character;
				// The Delete key runs the same path as the context menu's delete entry.
				if(key == SWT.DEL)
				{
					deleteAsset();
				}
			} 

			@SuppressWarnings("synthetic-access")
			public void keyReleased(KeyEvent e) {
			}
			
		});

        table.addMouseListener(new MouseAdapter(){
			
			public void mouseDown(MouseEvent e){
				
				int index = table.getSelectionIndex();
				// With no row selected the context menu is removed, so right-clicking empty space
				// shows nothing.
				if(index == -1){
					// no row selected, no context menu
					table.setMenu(null);
					return;
				}
				
				table.getItem(index);
				
				int numAssetsSelected = table.getSelectionCount();
				// The delete entry's label switches between the singular and plural form to match
				// the selection.
				if (numAssetsSelected > 1){
					deleteItem.setText(Messages.ExportManifestEditor_17);
				}
				else{
					deleteItem.setText(Messages.ExportManifestEditor_18);
				}
				table.setMenu(menu);
			}
			
		});
        table.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent arg0) {
            }
            public void widgetSelected(SelectionEvent arg0) {
                // Selection changes re-run the property testers, so commands that need a selection
                // or editable options enable or disable as it changes.
                updatePropertyTesters();
            }
        });

		return table;
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	@Override
	public void createPartControl(Composite parent){
		this.parent = parent;
		top = new Composite(parent, SWT.NONE);
		top.setLayout(new FormLayout());

		table = createTable(top);

		tableCols = new TableColumn[5];
		tableCols[0] = createTableColumn(table, SWT.NONE, Messages.ExportManifestEditor_0, 200, true);
		tableCols[1] = createTableColumn(table, SWT.NONE, Messages.ExportManifestEditor_1, 200, true);
		tableCols[2] = createTableColumn(table, SWT.NONE, Messages.ExportManifestEditor_4, 200, true);
		tableCols[3] = createTableColumn(table, SWT.NONE, Messages.ExportManifestEditor_2, 200, true);
		tableCols[4] = createTableColumn(table, SWT.NONE, Messages.ExportManifestEditor_3, 200, true);
		// Column 1 is marked as the ascending sort column before any click, so the first click on
		// it sorts descending.
		table.setSortDirection(SWT.UP);
		table.setSortColumn(tableCols[1]);
		
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;

		// Listen for table column header selection in order to sort items
		Listener sortListener = new Listener() {
			int dir = SWT.UP;
			
			public void handleEvent(Event e) {
				int index;
				
				table.setRedraw( false );
				
				TableColumn sortCol = table.getSortColumn();
				TableColumn curCol = (TableColumn) e.widget;
				dir = table.getSortDirection();
				// Clicking the current sort column toggles its direction. Clicking any other
				// column starts it ascending.
				if (sortCol == curCol) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					dir = SWT.UP;
				}

				// Get the index of the selected column
				index = table.indexOf(curCol);

				// Get array containing all items in the table
				TableItem[] tempdata = table.getItems();

                Arrays.sort(tempdata, new Comparator<TableItem>() {
                    @Override
                    public int compare(TableItem a, TableItem b) {
                        // Compare two items using strings
                        if (a.getText(index).equals(b.getText(index))) {
                            return 0;
                        }

                        if (dir == SWT.UP) {
                            return a.getText(index).compareTo(b.getText(index));
                        } 
                        else {
                            return b.getText(index).compareTo(a.getText(index));
                        }
                    }
                });

				// Build new table items from sorted array
				for ( int i = 0; i < tempdata.length; i++) {
					TableItem item = new TableItem(table, SWT.NONE);				
					for ( int j = 0; j < tableCols.length; j++ ) {
						item.setText(j, tempdata[i].getText(j));
					}
					Vector<IncludeOption> includeOptions = (Vector<IncludeOption>) tempdata[i].getData("IncludeOptions");
					String oiid = (String)tempdata[i].getData("OIID");
					item.setData("IncludeOptions", includeOptions);
					item.setData("OIID", oiid);
					item.setData("connectionPoint", tempdata[i].getData("connectionPoint"));
					item.setData("isolatedRegion", tempdata[i].getData("isolatedRegion"));
					tempdata[i].dispose();
				}

				// Update sort column and direction
				table.setSortDirection(dir);
				table.setSortColumn(curCol);
				
				table.setRedraw( true );
				updatePropertyTesters();
			}
		};

		// Add sort listeners to all table column headers
		for (int i = 0; i < tableCols.length; i++) {
			tableCols[i].addListener(SWT.Selection, sortListener);
		}
		
		loadData();
		table.setToolTipText("");
	    // Only respond to these events
	    hoverListener = new IncludeOptionsHoverListener(table);
	    table.addListener(SWT.Dispose, hoverListener);
	    table.addListener(SWT.KeyDown, hoverListener);
	    table.addListener(SWT.MouseMove, hoverListener);
	    table.addListener(SWT.MouseHover, hoverListener);
	}

	private void updatePropertyTesters() {
	    // Report on table selection and changes
	    setHasEditableOptions();
	    IEvaluationService evalSvc = 
	        getSite().getService(IEvaluationService.class);
	    evalSvc.requestEvaluation("com.fentanix.deployment.rcp.editor.ExportManifestEditor.hasSelection");
	    evalSvc.requestEvaluation("com.fentanix.deployment.rcp.editor.ExportManifestEditor.hasEditableOptions");
	}
	
	private void loadOSHashMap(ExportManifestTreeNode em) throws AbortOperationException {

		lookup = new HashMap<String,String>();

		// get the current environment
		Environment env = em.getEnvironment();
				
		// get the objectStore half map database for the current environment
		HalfMap objStoreHalfMap = env.getObjectStoreHalfMapDataBase();
		
		// get the ObjectStore data
		objStoreHalfMap.refreshData();
		ArrayList<ArrayList<String>> envData = objStoreHalfMap.getEnvData();
		
		Iterator<ArrayList<String>> itEnvData = envData.iterator();
		while(itEnvData.hasNext()){
		
			ArrayList<String> entry = itEnvData.next();
			// Each env data entry holds the GUID at position 1 and the name at position 2. Entries
			// missing either are skipped.
			String guid = entry.get(1);
			String name = entry.get(2);
			if ((guid == null) || (name == null))
				continue;

			lookup.put(guid, name);
		
		}
	}
	
	private void loadData(){
		// For efficiency, we'll create a hashmap with the key being the guid for the object store and the
		// value is the name of the object store.
		ExportManifestTreeNode em = (ExportManifestTreeNode) model;
		
		exportManifest = em.getText();
		String file = em.getExportManifestFile();
		ExportManifestParser.ExportManifest expManifest;
		try {
			// The object store lookup must be filled before rows are built, since column 2 reads
			// from it. If it fails, the table stays empty.
			loadOSHashMap(em);
		} catch (AbortOperationException e1) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_14,e1.getLocalizedMessage()));
			return;
		}
		try {
			expManifest = ExportManifestParser.getExportManifest(file);
			// The parsed manifest and its path are kept on the table because save() reads both
			// back from there.
			table.setData("ExportManifest",expManifest);
			table.setData("File", file);
			loadData(expManifest);
		} catch( FileNotFoundException e1 ) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_19,file,e1.getLocalizedMessage()));
			return;
		} catch (XMLStreamException e2) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_20,file, e2.getLocalizedMessage()));
			return;
		} catch (Exception e3) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, NLS.bind(Messages.ExportManifestEditor_20,file, e3.getLocalizedMessage()));
			return;
		}
	}

	private void loadWorkflowData(ExportManifestParser.ExportManifest expManifest){
		
		HashMap<String, Vector<ExportManifestParser.WorkflowInstance>> wflInstances = expManifest.getWorkflowInstances();
		
		if(wflInstances != null){
			Set<String> keySet = wflInstances.keySet();
			Iterator<String> itKeySet = keySet.iterator();
			while(itKeySet.hasNext()){
				String connectionPoint = itKeySet.next();
				
				Vector<ExportManifestParser.WorkflowInstance> listInstances = wflInstances.get(connectionPoint);
				
				Iterator<ExportManifestParser.WorkflowInstance> itWorkflowInstances = listInstances.iterator();
				while(itWorkflowInstances.hasNext()){
					
					ExportManifestParser.WorkflowInstance wflInstance = itWorkflowInstances.next();
					
					String isolatedRegion = wflInstance.getIsolatedRegion();
					String objectStore = wflInstance.getObjectStore();
					
					if(wflInstance.getIncludeUserInfo()){
						
						TableItem item = new TableItem(table, SWT.NONE);
						
						String name = Messages.ExportManifest_IncludeUserInformation;
						String altId = getAltId(connectionPoint, isolatedRegion, name);
					
						item.setText(0, name);
						item.setText(1, "IncludeUserInformation");
						item.setText(2, objectStore);
						item.setText(3, altId);
						item.setText(4, "");
						item.setData( "connectionPoint", connectionPoint );
						item.setData( "isolatedRegion", isolatedRegion );
						idSet.add(altId);
					}
					
					if(wflInstance.getIncludeSystemAdministration()){
						
						TableItem item = new TableItem(table, SWT.NONE);
						
						String name = Messages.ExportManifest_IncludeSystemAdministration;
						String altId = getAltId(connectionPoint, isolatedRegion, name);
					
						item.setText(0, name);
						item.setText(1, "IncludeSystemAdministration");
						item.setText(2, objectStore);
						item.setText(3, altId);
						item.setText(4, "");
						item.setData( "connectionPoint", connectionPoint );
						item.setData( "isolatedRegion", isolatedRegion );
						idSet.add(altId);
					}
					
					if(wflInstance.getIncludeRegionProperties()){
						
						TableItem item = new TableItem(table, SWT.NONE);
						
						String name = Messages.ExportManifest_IncludeRegionProperties;
						String altId = getAltId(connectionPoint, isolatedRegion, name);
					
						item.setText(0, name);
						item.setText(1, "IncludeRegionProperties");
						item.setText(2, objectStore);
						item.setText(3, altId);
						item.setText(4, "");
						item.setData( "connectionPoint", connectionPoint );
						item.setData( "isolatedRegion", isolatedRegion );
						idSet.add(altId);
					}
					
					
					Vector<String> workQueues = wflInstance.getWorkQueues();
					addListOfItemsToTable(workQueues, connectionPoint, isolatedRegion, objectStore, "WorkQueue");
					
					Vector<String> componentQueues = wflInstance.getComponentQueues();
					addListOfItemsToTable(componentQueues, connectionPoint, isolatedRegion, objectStore, "ComponentQueue");
					
					Vector<String> userQueues = wflInstance.getUserQueues();
					addListOfItemsToTable(userQueues, connectionPoint, isolatedRegion, objectStore, "UserQueue");
					
					Vector<String> rosters = wflInstance.getRosters();
					addListOfItemsToTable(rosters, connectionPoint, isolatedRegion, objectStore, "Roster");
					
					Vector<String> eventLogs = wflInstance.getEventLogs();
					addListOfItemsToTable(eventLogs, connectionPoint, isolatedRegion, objectStore, "EventLog");
					
					Vector<String> applicationSpaces = wflInstance.getApplicationSpaces();
					addListOfItemsToTable(applicationSpaces, connectionPoint, isolatedRegion, objectStore, "ApplicationSpace");
				}
			}
		}
	}
	
	private void addListOfItemsToTable(Vector<String> list, String connectionPoint, String isolatedRegion, String objectStore, String category){
		
		if(list != null){
			Iterator<String> itList = list.iterator();
			while (itList.hasNext()){
				
				String name = itList.next();
				String altId = addItemToTable(name, connectionPoint, isolatedRegion, objectStore, category);
				idSet.add(altId);
			}
		}
	}
	
	private String addItemToTable(String name, String connectionPoint, String isolatedRegion, String objectStore, String category){

		String altId = getAltId(connectionPoint, isolatedRegion, name);
		
		TableItem item = new TableItem(table, SWT.NONE);
		item.setText(0, name);
		item.setText(1, category);
		item.setText(2, objectStore);
		item.setText(3, altId);
		item.setText(4, "");
		item.setData( "connectionPoint", connectionPoint );
		item.setData( "isolatedRegion", isolatedRegion );
		
		return altId;
	}
	
	/**
	 * Builds the duplicate key for a PE row as connection point, isolated region in brackets, then
	 * the name, because workflow names alone are not unique. For example, "CP1", "2" and "Q" give
	 * "CP1[2] Q", and a null region gives "CP1[] Q".
	 */
	public String getAltId(String cp, String ir, String name){
		// Create unique ID for a PE table entry:
		// connection point name + [ + isolated region number + ] + name (as workflow names are not unique)

		String irNumText = (ir != null) ? ir.toString() : "";
		String altId = cp + "[" + irNumText + "] " + name;
		return altId;
	}
	
	private void loadData(ExportManifestParser.ExportManifest expManifest){
		
		Vector<ExportManifestParser.TypeInstances> types = expManifest.getTypeInstancesList();
		
		Iterator<ExportManifestParser.TypeInstances> itTypes = types.iterator();
		while (itTypes.hasNext()){
			
			ExportManifestParser.TypeInstances typeInsts = itTypes.next();
		
			Vector<ExportManifestParser.Instance> instances = typeInsts.getInstances();
			
			Iterator<ExportManifestParser.Instance> itInstance = instances.iterator();
			while(itInstance.hasNext()){
				ExportManifestParser.Instance instance = itInstance.next();
				
				TableItem item = new TableItem(table, SWT.NONE);
				String type = instance.getType();
				String name = instance.getName();
				item.setText(0, name != null ? name : "");
				item.setText(1, type);
				
				String osGUID = instance.getObjectStore();	
				String osName = lookup.get(osGUID);
				
				// Column 2 shows the object store name when the lookup knows the GUID, otherwise
				// the GUID, otherwise "".
				String txt = (osName != null && osName.length() > 0) ? osName : osGUID;
				
				txt = (txt != null) ? txt : "";
				item.setText(2, txt);
                // Column 3 holds the key used in idSet, so deletes and refreshes can find the same
                // row by it.
                String id = "";

				// Other objects can only be imported and exported on the
				// basis of their OIID, from which we parse a GUID.
				if (type.equals("Other")) {
					String oiid = instance.getOIID();
                    item.setData("OIID", oiid);
					// The ID is the text between the first '=' and the first '&' of the OIID,
					// wrapped in braces, so "a=XYZ&b" gives "{XYZ}". The OIID must contain '='
					// before '&', or substring throws.
					id = "{" + oiid.substring(oiid.indexOf('=') + 1, oiid.indexOf('&')) + "}";
				} else {
					// otherwise its #ID attribute suffices
                    id = instance.getId();
				}
                item.setText(3, id);
                
                // Add this ID to global set we use to remove duplicates
                idSet.add(id);
				
				Vector<IncludeOption> includeOptions = instance.getIncludeOptions();
				String includeOptionText = getIncludeOptionText(type, includeOptions);
				item.setText(4, includeOptionText);
				item.setData("IncludeOptions", instance.getIncludeOptions());
			}
		}
		
		loadWorkflowData(expManifest);
		
		int numColumns = table.getColumnCount();
		for ( int i = 0; i < numColumns; i++ ) {
			resizeColumnToContent(table, i);
		}
	}
	
	private void save() throws AbortOperationException {

		ExportManifestParser.ExportManifest expManifest; 
		String file;
		
		expManifest = (ExportManifestParser.ExportManifest)table.getData("ExportManifest");
		file = (String)table.getData("File");
		if (expManifest == null) {
			return;
		}
		
		int rows = table.getItemCount();

		String primaryObjectStore = expManifest.getPrimaryObjectStore();
		
		// Create a map of the current assets in each asset type class
		HashMap<String, ExportManifestParser.TypeInstances> baseTypeMap = new HashMap<String, ExportManifestParser.TypeInstances>();
		Vector<ExportManifestParser.TypeInstances> types = expManifest.getTypeInstancesList();
		Iterator<ExportManifestParser.TypeInstances> itTypes = types.iterator();
		while (itTypes.hasNext()){
			ExportManifestParser.TypeInstances type = itTypes.next();
			// Instances are cleared and rebuilt from the table rows in row order, so the saved
			// manifest always mirrors the table. Types with no rows left stay in the list with no
			// instances.
			type.clearInstances();
			String baseType = type.getType();
			baseTypeMap.put(baseType, type);
		}

		// Create a map of workflow assets items in each Process Engine Connection Point
		HashMap<String, ExportManifestParser.WorkflowInstance> peAssets = null;
		TableItem tblItem = null;
		String name = null;
		String clazz = null;
		String objectStore = null;
		String baseType = null;
		String connectionPoint = null;
		String isolatedRegion = null;
		String firstOSMentionedByCEAssets = null;
		String firstOSMentionedByPEAssets = null;
		
		// Group all distinct asset types per connection point found. 
		// Also keep track of the first OS we encounter (in the order items appear
		// in the table). The order of preference for the primary OS is:
		// 
		// 1.  the OS named by the first CE asset, if one exists
		// 2.  the OS named by the first PE asset, if one exists
		// 3.  the first OS name in the lookup, or else the first OS
		//     of the domain
		//
		for (int row = 0; row < rows; row++) {
			tblItem = table.getItem(row);
			
			// See if this is a Content Engine asset or a Process Engine asset by looking for a connection point.
			// A connection point is only associated with Process Engine assets
			name = tblItem.getText(0);
			clazz = tblItem.getText(1);
			objectStore = tblItem.getText(2);
			
			connectionPoint = (String)tblItem.getData( "connectionPoint" );
			isolatedRegion = (String)tblItem.getData("isolatedRegion");

			// If this is a CE asset, check for OS
			// else this is a PE asset, check for OS
			if (connectionPoint == null || connectionPoint.length() == 0) {
				if (firstOSMentionedByCEAssets == null
				&&  objectStore != null
				&&  objectStore.length() > 0)
					firstOSMentionedByCEAssets = objectStore;
			} else {
				if (firstOSMentionedByPEAssets == null
				&&  objectStore != null
				&&  objectStore.length() > 0)
					firstOSMentionedByPEAssets = objectStore;
			}
			
			// Now compute the best estimate of what OS name should be.
			// Go with order of preference:  CE OS, then PE OS, then "".
			primaryObjectStore =
				(firstOSMentionedByCEAssets != null)
				? firstOSMentionedByCEAssets
				: ((firstOSMentionedByPEAssets != null)
				 ? firstOSMentionedByPEAssets
				 : "");

			if (connectionPoint == null || connectionPoint.length() == 0) {
				// CE asset: group by its export manifest category
				baseType = GCDNode.getExportManifestCategory( clazz );
				ExportManifestParser.TypeInstances tp = baseTypeMap.get(baseType);
				if(tp == null){
					// Create 
					tp = new ExportManifestParser.TypeInstances(baseType, new Vector<>(), new Vector<>());
					baseTypeMap.put(baseType, tp);
					expManifest.addTypeInstances(tp);
				}	
				
				Vector<IncludeOption> includeOptions = (Vector<IncludeOption>) tblItem.getData("IncludeOptions");
				String oiid = (String)tblItem.getData("OIID");
				
				objectStore = tblItem.getText(2);
				
				if ((primaryObjectStore == null || primaryObjectStore.length() == 0) &&
					objectStore != null && objectStore.length() > 0) {
					primaryObjectStore = objectStore;
				}
				
				// The object store written is the column 2 text, which is the looked-up name when
				// one was found and the GUID otherwise.
				ExportManifestParser.Instance in = new ExportManifestParser.Instance(baseType, clazz, objectStore, tblItem.getText(0), tblItem.getText(3), oiid,includeOptions);
				tp.addInstance(in);

			} else {
				// PE asset: group by its connection point and isolated region
				if (peAssets == null) {
					peAssets = new HashMap<String, ExportManifestParser.WorkflowInstance>();
				}

				// See if we already have an entry for the connection point and its isolated region
				String peKey = getAltId(connectionPoint, isolatedRegion, "");
				if(!peAssets.containsKey(peKey)){
					peAssets.put(peKey, new ExportManifestParser.WorkflowInstance(connectionPoint, isolatedRegion, objectStore));
				}
				
				ExportManifestParser.WorkflowInstance workflowInstance = peAssets.get(peKey);
				workflowInstance.addItem(clazz, name);
			}
		}
		
		if(expManifest != null){

			// Nothing is written, and the editor stays dirty, when no file was stored on the table
			// by loadData.
			if (file != null) {
				if ((primaryObjectStore == null || primaryObjectStore.length() == 0)) {
					
					// The fallback when no row names an object store is any name from the lookup,
					// since HashMap order is not fixed. Otherwise it is the first object store of
					// the domain, which needs getDomain and may prompt for a password during save.
					if (!lookup.isEmpty()) {
						Collection<String> names = lookup.values();
						primaryObjectStore = names.iterator().next();
					} else {
						CPEDomain cpedom = getDomain();
						Domain dom = (cpedom != null) ? cpedom.getDomain(true) : null;
						if (dom != null) {
							ObjectStoreSet osList = dom.get_ObjectStores();
							if (osList != null && !osList.isEmpty()) {
								ObjectStore os = (ObjectStore) osList.iterator().next();
								primaryObjectStore = os.get_Name();
							}
						}
					}
				}
				expManifest.setPrimaryObjectStore(primaryObjectStore);
				
				// peAssets stays null when the table has no PE rows.
				expManifest.setWorkflowInstances(peAssets);
				
                expManifest.save(file);

				dirty = false;
			}
		}
	}
	
	private String getIncludeOptionText(String type, Vector<IncludeOption> includeOptions) {
		boolean stateDefault = true;
		boolean stateAll = true;
		boolean stateNone = true;
		boolean stateCustom = true;
		boolean noDefaultAvailable = false;
		// The state starts as Default, All and None at once, and each option rules some of them
		// out. The first state still standing wins in the order Default, All, None, Custom.
		// stateCustom is never cleared, so Custom is the fallback.
		HashMap<String, IncludeOption> optionsMap = ExportManifestParser.Instance.getIncludeOptionsAsHashMap(includeOptions, true);
		Vector<IncludeOption> defaultOptions = ExportManifestParser.defaultIncludeOptions.get(type);
		if (defaultOptions != null) {
			Iterator<IncludeOption> itDefaultOption = defaultOptions.iterator();
			while (itDefaultOption.hasNext()) {
				IncludeOption defaultOption = itDefaultOption.next();
				String nameDefaultOption = defaultOption.getName();
				boolean valDefaultOption = defaultOption.getSetting();
				IncludeOption instanceOption = optionsMap.get(nameDefaultOption);
				if (instanceOption != null) {
					instanceOption.setFlag();
					boolean valInstanceOption = instanceOption.getSetting();
					// A default option that is on: an instance value of off rules out Default and
					// All, and on rules out None. A default option that is off: on rules out
					// Default and None, and off rules out All.
					if (valDefaultOption) {
						if (!valInstanceOption) {
							stateDefault = false;
							stateAll = false;
						} else {
							stateNone = false;
						}
					} else {
						if (valInstanceOption) {
							stateDefault = false;
							stateNone = false;
						} else {
							stateAll = false;
						}
					}
				} else {
					// A default option missing from the instance counts as off, so it only rules
					// out Default when the default is on.
					if (valDefaultOption) {
						stateDefault = false;
					}
				}
			}
			Collection<IncludeOption> options = optionsMap.values();
			Iterator<IncludeOption> itOptions = options.iterator();
			while (itOptions.hasNext()) {
				IncludeOption option = itOptions.next();
				// Options flagged above have already been compared with a default. Only the
				// options the type has no default for are counted here.
				if (option.getFlag())
					continue;
				// At least one of the options that isn't a default option is being used,
				// so this can't be None. IncludeRCRs and IncludeDocs are not counted.
				if (!option.getName().contentEquals("IncludeRCRs") &&
						!option.getName().contentEquals("IncludeDocs") &&
						option.getSetting()) {
					stateNone = false;
					stateDefault = false;
				}
			}
		} else {
			// With no defaults for the type, the text can only be All, None or Custom. The
			// trailing "." at the end marks that case.
			stateDefault = false;
			noDefaultAvailable = true;
			Collection<IncludeOption> options = optionsMap.values();
			Iterator<IncludeOption> itOptions = options.iterator();
			while (itOptions.hasNext()) {
				IncludeOption option = itOptions.next();
				if (option.getSetting()) {
					stateNone = false;
				} else {
					stateAll = false;
				}
			}
		}
		String msg = "";
		if (stateDefault) {
			msg = Messages.ExportManifestEditor_5;
		} else if (stateAll) {
			msg = Messages.ExportManifestEditor_6;
		} else if (stateNone) {
			msg = Messages.ExportManifestEditor_7;
		} else if (stateCustom) {
			msg = Messages.ExportManifestEditor_8;
		}
		if (noDefaultAvailable)
			msg += ".";
		return msg;
	}
	private void resizeColumnToContent(Table table, int column) {
		// Get an instance of a GC object to pass to stringExtent method
		GC gc = new GC(table.getDisplay().getShells()[0]);
		gc.setFont(table.getFont());
		
		// Get the number of rows
		int numItems = table.getItemCount();
		String columnHeader = table.getColumn(column).getText();
		
		// Start with the width of the column header
		int width = gc.stringExtent(columnHeader).x + 42;
		for (int i = 0; i < numItems; i++) {
			TableItem tableItem = table.getItem(i);
			String text = tableItem.getText(column);
			width = Math.max(width, gc.stringExtent(text).x + 12);
		}
		
		// Get the current (preferred) column width
		int currentWidth = table.getColumn(column).getWidth();
		
		// If the current width is larger just leave it alone; otherwise set the new width
		if (width > currentWidth) {
			table.getColumn(column).setWidth(width);
		}
		
		gc.dispose();
	}

	/**
	 * Asking the control to give focus.
	 */
	@Override
	public void setFocus() {
		if (top != null && !top.isDisposed()){
			top.setFocus();
		}
	}

	/**
	 * Adds all items selected in tree to the export manifest table.
	 */
	@Override
	public void update(Observable observable, Object data) {
		logger.debug("Entering update method in ExportManifestEditor.");	            //$NON-NLS-1$
		int firstRow = table.getItemCount();

        logger.debug("First row in Export Manifest editor is " + firstRow + ".");  //$NON-NLS-1$ //$NON-NLS-2$
        try {
		    table.setRedraw(false);
	        // data must be a Vector of SelectedRow. Rows whose ID is already in idSet are skipped,
	        // so the same asset is never listed twice.
	        Vector<SelectedRow> rows = (Vector<SelectedRow>) data;
	        logger.debug("In Export Manifest editor, data " + ((rows != null) ? ("size is " + rows.size()) : "rows is null"));      //$NON-NLS-1$ //$NON-NLS-2$
	        Iterator<SelectedRow> itRows = rows.iterator();
	        while( itRows.hasNext() ) {
	            SelectedRow row = itRows.next();
	            if (!idSet.contains(row.getId())) {
	                row.addTableItem( table );
	                idSet.add( row.getId() );
	                setDirty(true);
	            } else {
	            	logger.debug("IdSet already contains id: " + row.getId());    //$NON-NLS-1$
	            }
	        }
	        int lastRow = table.getItemCount();
	        // Newly appended rows, from firstRow to the end, are selected and the last one is
	        // scrolled into view.
	        if( firstRow < lastRow ) {
	            table.setSelection(firstRow, lastRow - 1);
	            table.showItem(table.getItem(lastRow - 1));
	        }
	        int numColumns = table.getColumnCount();
	        for ( int i = 0; i < numColumns; i++ ) {
	            resizeColumnToContent(table, i);
	        }
	        updatePropertyTesters();
            logger.debug("Last row in Export Manifest editor is " + lastRow + "."); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (RuntimeException re) {
	        logger.debug("Exception in ExportManifestEditor.update", re);              //$NON-NLS-1$
	        throw re;
		} finally {
		    // Redraw is restored even when a row fails to add. The exception is logged and then
		    // rethrown.
		    table.setRedraw(true);
		    logger.debug("Exiting update method in ExportManifestEditor.");            //$NON-NLS-1$
		}
	}
	
	/**
	 * Disposes this part.
	 */
	@Override
	public void dispose(){
		// An open Add dialog is closed with the editor so it cannot add rows to a disposed table.
		if(dlg != null){
			dlg.close();
			dlg = null;
		}			
		// Remove this export manifest editor from the list of editors so it 
		// isn't notified of changes
		Plugin.getDefault().getTreeView().removeExportManifestEditor(this);
		
		super.dispose();
	}
	
	private class PasswordData{
		String password = "";
		String envName = "";
		String userName = "";
		
		PasswordData(String environmentName, String userName, String password){
			envName = environmentName;
			this.userName = userName;
			this.password = password;
		}
	}
	
	protected PasswordData getPassword() throws AbortOperationException {

        String password = "";

        String username = "";
        
		PasswordData passwordData = null;
		ExportManifestTreeNode em = (ExportManifestTreeNode) model;
        Environment env = em.getEnvironment();
        // Sets environmentName as a side effect, which launchAddAssetsDlg passes to the Add
        // dialog.
        environmentName = env.getText();
        
        String envConfigPath = env.getEnvironmentConfigPath();
        EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(envConfigPath);
		
		// Get FIPS 140-2 mode status
		boolean fips140Enabled = Preferences.isFIPS140ModeEnabled();
		boolean passwordPersisted = false;
		
		envConfig.load(false);

		// Retrieve username from environment configuration
		username = envConfig.getUsername();
		
		passwordPersisted = envConfig.getPasswordPersist();
		// A stored password is used only when FIPS 140-2 mode is off and the environment persists
		// it. Otherwise the user is prompted, and cancelling returns null.
		if (!fips140Enabled && passwordPersisted) {

			if (passwordPersisted) {
				// Retrieve password from environment configuration
				password = envConfig.getPassword();
			}
			
		} else {
			EnterPasswordDlg passwordDlg = new EnterPasswordDlg(Plugin.getShell(), env.getText(), username);
			
			// Prompt user to enter password
			if (passwordDlg.open() != Dialog.OK) return null;
			
			password = passwordDlg.getPassword();
		}
			
		passwordData = new PasswordData(environmentName, username, password);
        return passwordData;
	}
	
    /**
     * Connects to the server of the current environment, using the user name,
     * application server and URL from the environment's configuration.
     * 
     * @param password the password to log in with
     * @return the logged-in domain
     * @throws AbortOperationException if the configuration cannot be loaded or the login fails
     */
    protected CPEDomain connectToServer(String password) throws AbortOperationException
    {
        CPEDomain cpedom = null;
    	ExportManifestTreeNode em = (ExportManifestTreeNode) model;
        Environment env = em.getEnvironment();
        environmentName = env.getText();
        
        String envConfigPath = env.getEnvironmentConfigPath();
    	EnvironmentXmlConfig envConfig = new EnvironmentXmlConfig(envConfigPath);
		
		// Get username, application server and URL from env config xml file associated with current environment

        String username = "";
        String url = "";
        String appServer = "";

		envConfig.load(false);
		username = envConfig.getUsername();
		appServer = envConfig.getApplicationServer();
		url = envConfig.getURL();
                
    	// login() may throw, so callers treat any exception as a failed connection.
    	cpedom = new CPEDomain(appServer, username, password, url, null);
        cpedom.login();	
        
        return cpedom;
    }
    
	@Override
	public boolean refresh(boolean silentMode) {
		return true;
	}

    /**
     * Used by property testers to get whether something is selected.
     */
    boolean hasSelection() {
        // table is null until createPartControl runs, which counts as no selection.
        return (table == null) ? false : (table.getSelectionCount() > 0);
    }

    /**
     * Used by property testers to get whether something selected has editable options.
     */
    boolean hasEditableOptions() {
        return this.hasEditableOptions;
    }
    
    /**
     * Sets hasEditableOptions to whether any selected table item has include options.
     */
    private void setHasEditableOptions() {
        this.hasEditableOptions = false;
        if ( this.table != null ) {
            TableItem[] items = this.table.getSelection();
            if ( items != null ) {
                for ( TableItem item : items ) {
                    Vector<IncludeOption> includeOptions = (Vector<IncludeOption>) item.getData("IncludeOptions");
                    if( includeOptions != null && !includeOptions.isEmpty()){
                        this.hasEditableOptions = true;
                        break;
                    }
                }
            }
        }
    }

}
