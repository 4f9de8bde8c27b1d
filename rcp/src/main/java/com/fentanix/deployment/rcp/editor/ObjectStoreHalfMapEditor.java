/*
 * Builds a multi-page workbench editor that shows object store half-map data in tables and lets
 * the user edit only the first (label) column. During init the model is loaded. createPages then
 * builds an object store page, plus storage policy and storage area pages when the model reports
 * field names for them, all from working copies of the model's data; when the environment data is
 * empty it builds a single information page instead. Mouse, sort, move, resize, scroll and expand
 * handlers keep the many per-object-store tables in step, and each storage page's table list holds
 * a shared header-only heading table at index 0. doSave copies edited labels back into the working
 * copies using the row index stored on each table item, hands the copies to the model and saves,
 * while refresh disposes every widget and rebuilds from the model.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ObjectStoreHalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.model.DeployEditorInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * The ObjectStoreHalfMap editor is a multi-page editor that the user may
 * use to update ObjectStoreHalfMap data for an Environment.
 */
public class ObjectStoreHalfMapEditor extends MultiPageEditorPart implements
		ITreeNodes {

	/**
	 * The ID for this editor.
	 */
	public static String ID = "com.fentanix.deployment.rcp.editor.ObjectStoreHalfMapEditor";
	/**
	 * Model behind the editor input; set by loadMap and used for field names, working copies and
	 * saving.
	 */
	private ObjectStoreHalfMap envDataBase;
	/**
	 * Top composite of each page, added in the same order as the pages, so setFocus can index it
	 * by the active page number.
	 */
	private Vector<Composite> comp = new Vector<Composite>();
	private Table osTable = null;
	/**
	 * For each storage page: index 0 is the header-only heading table, followed by one data table
	 * per object store; sortTables may replace these lists with reordered ones.
	 */
	private ArrayList<Table> spTables = null;
	private ArrayList<Table> saTables = null;
	private ArrayList<String> globalizedOSFieldNames = null;
	private ArrayList<String> globalizedSPFieldNames = null;
	private ArrayList<String> globalizedSAFieldNames = null;
	/**
	 * Working copy with one row of strings per object store: column 0 is the editable label,
	 * column 1 is the object store ID matched by sortTables, and column 2 is the value shown in
	 * each storage page strip.
	 */
	private ArrayList<ArrayList<String>> osData = null;
	/**
	 * Indexed first by object store number, then by storage entry row, then by column.
	 */
	private ArrayList<ArrayList<ArrayList<String>>> spData = null;
	private ArrayList<ArrayList<ArrayList<String>>> saData = null;
	/**
	 * The only column in which MouseHandler opens an editor.
	 */
	private int labelColumn = 0;
	/**
	 * somethingIsDirty records whether any committed edit changed a label; dirty is what isDirty
	 * reports, and Escape resets it to somethingIsDirty.
	 */
	private boolean somethingIsDirty = false;
	private boolean dirty = false;
	private Image expandIconImg = null;
	private Image contractIconImg = null;
	private IEditorInput input;
	private ITreeNodeAdapter primaryTreeNode = null;
	private ITreeNodeAdapter myTreeNode = null;

	/**
	 * Prefixes of message keys that turn raw field names into column headings.
	 */
	private static final String OBJECTSTORE_LABEL_PREFIX = "HalfMapFieldLabel_ObjectStore_";
	private static final String STORAGEPOLICY_LABEL_PREFIX = "HalfMapFieldLabel_StoragePolicy_";
	private static final String STORAGEAREA_LABEL_PREFIX = "HalfMapFieldLabel_StorageArea_";
	private static final String EXPAND_ICON = "expand_icon.gif";
	private static final String CONTRACT_ICON = "contract_icon.gif";
	/**
	 * Keys used with Table.setData on each storage data table, holding its object store number,
	 * its object store ID and its heading strip table.
	 */
	private static final String OBJECT_STORE_NUMBER = "OSNum";
	private static final String OBJECT_STORE_ID = "OSID";
	private static final String HEADING_TABLE = "HdgTbl";
	
	/**
	 * Initializes this editor from the informaton provided by the editor input.
	 * 
	 * @param site
	 *            the site for this editor
	 * @param input
	 *            the editor input for this editor
	 * @throws PartInitException
	 */
	public void init(IEditorSite site, IEditorInput input)
	throws PartInitException {
		// loadMap reads this field, so it must be set before that call.
		this.input = input;
		loadMap();
		super.init(site, input);

	}

	/**
	 * Use common code for data or data editor to load local variables.
	 */
	public void loadMap() {
		DeployEditorInput inp = (DeployEditorInput) input;
		// The editor input must be a DeployEditorInput whose model is an ObjectStoreHalfMap, or
		// the casts throw.
		this.envDataBase = (ObjectStoreHalfMap) inp.getModel();
			try {
				// Loads only when isDataCurrent returns false. On AbortOperationException an error
				// dialog is shown and the editor still opens with whatever the model holds.
				if (!this.envDataBase.isDataCurrent()) {
					this.envDataBase.loadEnvData();
				}
				return;
			} catch (AbortOperationException ex) {
				Plugin.openDialog(Plugin.DlgType.ERROR,
						Messages.SharedLabel_Deployment_Manager,
						Messages.HalfMapEditor_0 + ex.getMessage());
				return;
			}
	}

	/**
	 * Creates the pages of the editor. self contained.
	 */
	protected void createPages() {
		//Create the content for each tab.
		Plugin.getDefault().getWorkbench().getHelpSystem()
		.setHelp(this.getContainer(), "com.fentanix.deployment.rcp.environment_data_editor");
		// Images are disposed and created again on every call because refresh runs createPages
		// again.
		this.disposeImages();
		this.retrieveImages();
		this.updateTitle();

		Composite parent = this.getContainer();

		// With no environment data only an information page is added, and a tab height of 0 hides
		// the tab strip; refresh restores the default height.
		if (envDataBase.getEnvData().isEmpty()) {
			comp.add(this.createInformationPage());

			Control[] tabs = parent.getTabList();
			Composite tab = tabs[0].getParent();
			if (tab instanceof CTabFolder) {
				((CTabFolder) tab).setTabHeight(0);
			}
		} else {
			Composite top = new Composite(parent, SWT.NONE);
			ArrayList<String> osFieldNames = envDataBase.getFieldNames();
			// The pages edit copies, so changes reach the model only in doSave.
			osData = envDataBase.createWorkingCopyOfEnvData2();
			globalizedOSFieldNames = this.getGlobalizedFieldNames(OBJECTSTORE_LABEL_PREFIX, osFieldNames);
			createObjectStorePage(top);
			int index = addPage(top);
			setPageText(index, Messages.SharedLabel_OSMapTab_Object_Stores);
			// comp receives each top composite in page order, so comp index and page index match.
			comp.add(top);
			
			/*
			 * Add the storage policy tab if there are storage policies.
			 */
			ArrayList<String> spFieldNames = envDataBase.getStoragePolicyFieldNames();
			// Storage policy and storage area pages are added only when the model reports field
			// names for them; otherwise spData/spTables or saData/saTables stay null.
			if (!spFieldNames.isEmpty()) {
				top = new Composite(parent, SWT.NONE);
				spData = envDataBase.createWorkingCopyOfStoragePolicyData2();
				this.globalizedSPFieldNames = this.getGlobalizedFieldNames(STORAGEPOLICY_LABEL_PREFIX, spFieldNames);
				spTables = createStoragePage(top, spData, globalizedSPFieldNames, true);
				comp.add(top);
				index = addPage(top);
				setPageText(index, Messages.SharedLabel_OSMapTab_Storage_Policies);
			}
			
			/*
			 * Add the storage area tab if there are storage areas.
			 */
			ArrayList<String> saFieldNames = envDataBase.getStorageAreaFieldNames();
			if (!saFieldNames.isEmpty()) {
				top = new Composite(parent, SWT.NONE);
				saData = envDataBase.createWorkingCopyOfStorageAreaData2();
				this.globalizedSAFieldNames = this.getGlobalizedFieldNames(STORAGEAREA_LABEL_PREFIX, saFieldNames);
				saTables = createStoragePage(top, saData, globalizedSAFieldNames, false);
				comp.add(top);
				index = addPage(top);
				setPageText(index, Messages.SharedLabel_OSMapTab_Storage_Areas);
			}

		}
	}

	/**
	 * Builds the page shown when there is no data: one label at a fixed position, added as its own
	 * page and returned so it can go into comp.
	 */
	private Composite createInformationPage() {
		final Composite container = new Composite(getContainer(), SWT.NONE);
		FormLayout fl_container = new FormLayout();
		container.setLayout(fl_container);

		Label thereIsNoLabel = new Label(container, SWT.NONE);
		FormData fd_thereIsNoLabel = new FormData();
		fd_thereIsNoLabel.bottom = new FormAttachment(0, 23);
		fd_thereIsNoLabel.top = new FormAttachment(0, 10);
		fd_thereIsNoLabel.right = new FormAttachment(0, 292);
		fd_thereIsNoLabel.left = new FormAttachment(0, 10);
		thereIsNoLabel.setLayoutData(fd_thereIsNoLabel);
		thereIsNoLabel.setText(Messages.SharedLabel_No_data);
		
		int index = addPage(container);
		setPageText(index,
				Messages.HalfMapEditor_1);
		return container;
	}

	/**
	 * Fills the object store page with one table whose columns follow globalizedOSFieldNames in
	 * order, each 100 pixels wide and movable, then loads the rows.
	 */
	private void createObjectStorePage(Composite top) {
		FormData fd_table;
		top.setLayout(new FormLayout());

		osTable = new Table(top, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100, -10);
		fd_table.right = new FormAttachment(100, -10);
		fd_table.top = new FormAttachment(0, 10);
		fd_table.left = new FormAttachment(0, 10);
		osTable.setLayoutData(fd_table);
		osTable.setLinesVisible(true);
		osTable.setHeaderVisible(true);
		TableColumn[] osTableCols = new TableColumn[globalizedOSFieldNames
				.size()];
		Iterator<String> iter = globalizedOSFieldNames.iterator();
		int idx = 0;
		while (iter.hasNext()) {
			String fieldName = iter.next();
			osTableCols[idx] = new TableColumn(osTable, SWT.NONE);
			osTableCols[idx].setText(fieldName);
			osTableCols[idx].setWidth(100);
			osTableCols[idx].setMoveable(true);
			idx++;
		}

		this.loadOSTable();
	}

	/**
	 * Maps each raw field name to Messages.getString(prefix + name, name), keeping the size and
	 * order of the input; for example, prefix HalfMapFieldLabel_ObjectStore_ with name X looks up
	 * key HalfMapFieldLabel_ObjectStore_X.
	 */
	private ArrayList<String> getGlobalizedFieldNames(String labelPrefix, ArrayList<String> fieldNames) {
		ArrayList<String> globalizedFieldNames = new ArrayList<String>();

		for (int j = 0; j < fieldNames.size(); j++) {
			String originalName = fieldNames.get(j);
			globalizedFieldNames.add(Messages.getString(labelPrefix + originalName, originalName));
		}
		return globalizedFieldNames;
	}
	
	/**
	 * Builds a storage page with expand-all and close-all buttons, a fixed header-only heading
	 * table, and below it a scrolling area holding, for each object store, a four-column strip
	 * followed by its storage data table. Entry n of storageData is paired with osData row n. The
	 * returned list (heading table first, then the data tables) is shared by the sort, move and
	 * resize handlers, so one action on a heading column affects every table.
	 */
	private ArrayList<Table> createStoragePage(Composite top, ArrayList<ArrayList<ArrayList<String>>> storageData, ArrayList<String> fieldNames,
			boolean isStoragePolicy) {
		FormData formData;
		Color background = top.getBackground();
		// Both lists start empty. The handlers created next keep these same list objects, so they
		// also see the tables added later in this method.
		ArrayList<Table> tables = new ArrayList<Table>(storageData.size()+1);
		ArrayList<Table> headingTables = new ArrayList<Table>(storageData.size()+1);
		
		top.setLayout(new FormLayout());
		
		Button expandAllButton = new Button(top, SWT.PUSH);
		expandAllButton.setText(Messages.HalfMapEditor_10);
		expandAllButton.addListener(SWT.Selection,
				new ExpandHandler(tables, headingTables, true, expandIconImg, contractIconImg));
		formData = new FormData();
		formData.top = new FormAttachment(0, 15);
		formData.left = new FormAttachment(0, 15);
		expandAllButton.setLayoutData(formData);
		
		Button closeAllButton = new Button(top, SWT.PUSH);
		closeAllButton.setText(Messages.HalfMapEditor_12);
		ExpandHandler closeAllHandler = new ExpandHandler(tables, headingTables,
				false, expandIconImg, contractIconImg);
		closeAllButton.addListener(SWT.Selection, closeAllHandler);
		formData = new FormData();
		formData.left = new FormAttachment(expandAllButton, 10, SWT.RIGHT);
		formData.top = new FormAttachment(expandAllButton, 0, SWT.TOP);
		closeAllButton.setLayoutData(formData);
		
		/*
		 * Create a scroll container for the heading table/
		 */
		ScrolledComposite headingScrollContainer = new ScrolledComposite(top, SWT.NO_SCROLL);
		formData = new FormData();
		formData.top = new FormAttachment(expandAllButton, 10, SWT.BOTTOM);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, -10);
		headingScrollContainer.setLayoutData(formData);
		FormLayout formLayout = new FormLayout();
		formLayout.marginBottom = 0;
		headingScrollContainer.setLayout(formLayout);
		headingScrollContainer.setExpandHorizontal(true);
		headingScrollContainer.setExpandVertical(true);
		headingScrollContainer.setMinSize(0, 0);
		
		/*
		 * Place the scrolled area inside the scroll contaainer.
		 */
		Composite headingScrollArea = new Composite(headingScrollContainer, SWT.NONE);
		formData = new FormData();
		formData.top = new FormAttachment(0, 0);
		formData.left = new FormAttachment(0, 0);
		formData.right = new FormAttachment(100, 0);
		headingScrollArea.setLayoutData(formData);
		
		GridLayout gridLayout = new GridLayout(1, true);
		gridLayout.marginBottom = 0;
		headingScrollArea.setLayout(gridLayout);
		
		headingScrollContainer.setContent(headingScrollArea);

		/*
		 * Create the heading table.
		 */
		GridData gridData;

		// Added first so it is index 0 of tables, the table from which every handler reads sort
		// state, column order and widths.
		Table headingTable = new Table(headingScrollArea, SWT.SINGLE | SWT.NO_SCROLL | SWT.BORDER
				| SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		tables.add(headingTable);
		
		gridData = new GridData();
		gridData.horizontalAlignment = SWT.FILL;
		gridData.grabExcessHorizontalSpace = true;
		headingTable.setLayoutData(gridData);
		headingTable.setLinesVisible(true);
		headingTable.setHeaderVisible(true);
		
		int numColumns = fieldNames.size();
		TableColumn[] tableCols = new TableColumn[numColumns];
		Iterator<String> iter = fieldNames.iterator();
		int idx = 0;
		while (iter.hasNext()) {
			String fieldName = iter.next();
			tableCols[idx] = new TableColumn(headingTable, SWT.NONE);
			tableCols[idx].setText(fieldName);
			tableCols[idx].setWidth(100);
			tableCols[idx].setMoveable(true);
			idx++;
		}
		// Loaded with no rows, so it only receives the column order and sort indicator that the
		// data tables get.
		loadStorageTable(headingTable, new ArrayList<ArrayList<String>>(0));
		
		ScrolledComposite scrollContainer = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
		formData = new FormData();
		formData.top = new FormAttachment(headingScrollContainer, 0, SWT.BOTTOM);
		formData.left = new FormAttachment(0, 10);
		formData.right = new FormAttachment(100, -10);
		formData.bottom = new FormAttachment(100, -10);
		scrollContainer.setLayoutData(formData);
		formLayout = new FormLayout();
		formLayout.marginTop = 0;
		scrollContainer.setLayout(new FormLayout());
		scrollContainer.setExpandHorizontal(true);
		scrollContainer.setExpandVertical(true);
		
		scrollContainer.getHorizontalBar().setEnabled(true);
		scrollContainer.getVerticalBar().setEnabled(true);
		
		/*
		 * Add the composite area for all the data tables.
		 */
		Composite scrollArea = new Composite(scrollContainer, SWT.NONE);
		formData = new FormData();
		formData.right = new FormAttachment(100, 0);
		formData.bottom = new FormAttachment(100, 0);
		scrollArea.setLayoutData(formData);
		gridLayout = new GridLayout(1, true);
		gridLayout.marginTop = 0;
		scrollArea.setLayout(gridLayout);
		scrollContainer.setContent(scrollArea);
		// Horizontal scrolling of the data area shifts the heading table by the same amount so its
		// columns stay aligned.
		scrollContainer.getHorizontalBar().addListener(
				SWT.Selection, new ScrollSelectionHandler(scrollArea, false,
						headingTable));
		
		/*
		 * Add a pair of tables for each ObjectStore -- one heading table styled like the
		 * environment data table, one storage table with no heading.
		 */
		Table table;
		ArrayList<String> data;
		for (int osNum = 0; osNum < storageData.size(); osNum++) {
			/*
			 * Create a small table for just the heading of the real data for this object store.
			 */
			Table osTable = new Table(scrollArea, SWT.SINGLE | SWT.NO_SCROLL
					| SWT.HIDE_SELECTION);
			headingTables.add(osTable);
			// The strip stores its object store number as plain data; headingTables index osNum
			// pairs with tables index osNum + 1.
			osTable.setData(new Integer(osNum));
			osTable.setLinesVisible(false);
			osTable.setHeaderVisible(false);
			osTable.setBackground(background);
			
			/*
			 * Add an icon column and three text columns, and fill the
			 * first icon column.
			 */
			int osCols = 4;
			tableCols = new TableColumn[osCols];
			for (int i = 0; i < osCols; i++) {
				tableCols[i] = new TableColumn(osTable, SWT.NONE);
				tableCols[i].setWidth(100);
				tableCols[i].setMoveable(false);
			}
			TableItem item = new TableItem(osTable, SWT.NONE);
			// Strips start with the contract icon; the close-all call at the end switches tables
			// that have rows to the expand icon.
			item.setImage(0, contractIconImg);
			osTable.getColumn(0).setWidth(20);
			
			/*
			 * Fill in the text columns with a label, the name of this object
			 * store and the number of storage entries it has.
			 */
			data = osData.get(osNum);
			item.setText(1, Messages.HalfMapEditor_14);
			item.setText(2, NLS.bind(Messages.HalfMapEditor_16, data.get(2)));
			item.setText(3, NLS.bind((isStoragePolicy ? Messages.HalfMapEditor_18
					: Messages.HalfMapEditor_20), storageData.get(osNum).size()));
			
			/*
			 * Resize all columns to fit their heading.
			 */
			for (int i = 1; i < osTable.getColumnCount(); i++) {
				osTable.getColumn(i).pack();
			}
			
			/*
			 * Add the actual storage data table. It has the same number of columns
			 * as the heading data table, but shows no header.
			 */
			table = new Table(scrollArea, SWT.SINGLE | SWT.NO_SCROLL | SWT.BORDER
					| SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
			// writeLabelsToStorageData reads the number, and sortTables reads the ID and the
			// strip.
			table.setData(OBJECT_STORE_NUMBER, new Integer(osNum));
			table.setData(OBJECT_STORE_ID, data.get(1));
			table.setData(HEADING_TABLE, osTable);
			tables.add(table);
			// A click on this strip's icon cell toggles only this data table.
			ExpandHandler expHandler = new ExpandHandler(table, osTable, this.expandIconImg, this.contractIconImg);
			osTable.addListener(SWT.MouseDown, expHandler);			
			gridData = new GridData(SWT.DEFAULT, SWT.DEFAULT);
			gridData.horizontalAlignment = SWT.FILL;
			gridData.grabExcessHorizontalSpace = true;
			table.setLayoutData(gridData);
			table.setLinesVisible(true);
			table.setHeaderVisible(false);
		
			tableCols = new TableColumn[numColumns];
			for (int i = 0; i < numColumns; i++) {
				tableCols[i] = new TableColumn(table, SWT.NONE);
				tableCols[i].setWidth(100);
				tableCols[i].setMoveable(true);
			}
			loadStorageTable(table, storageData.get(osNum));
		}
		
		// Each column gets one width across the heading table and every data table, so their
		// columns line up.
		for (int i = 0; i < numColumns; i++) {
			resizeColumnToContent(tables, i);
		}
		
		ColumnSortHandler sortListener = new ColumnSortHandler(tables);
		ColumnMoveHandler moveListener = new ColumnMoveHandler(tables);
		ColumnResizeHandler resizeListener = new ColumnResizeHandler(tables);
		// Only the heading table's columns get listeners; each handler applies the change to every
		// table in the list.
		for (TableColumn col : headingTable.getColumns()) {
			col.addListener(SWT.Selection, sortListener);
			col.addListener(SWT.Move, moveListener);
			col.addListener(SWT.Resize, resizeListener);
		}
		
		Point headingSize = headingScrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point scrollSize = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		// The minimum width is the wider of the heading and data areas, so the horizontal scroll
		// range also covers the heading table.
		scrollContainer.setMinSize(Math.max(headingSize.x, scrollSize.x), scrollSize.y);
		
		/*
		 * Manually Contract all the object stores.
		 */
		Event event = new Event();
		event.widget = closeAllButton;
		event.type = SWT.KeyUp;
		closeAllHandler.handleEvent(event);
		
		return tables;
	}

	/**
	 * Loads osData into osTable, shades the label column, sizes every column to its content, moves
	 * the ID column to the end, sets the sort indicator, and attaches the sort and in-place edit
	 * handlers.
	 */
	private void loadOSTable() {
		TableItem item;
		int itemNum = 0;
		
		// fgColor rebuilds the table's own foreground from its HSB values. bgColor keeps the
		// background's hue and saturation but sets brightness to 0.9, so a white background
		// (brightness 1.0) becomes a light gray that marks the editable column 0.
		float[] editFGColor = osTable.getForeground().getRGB().getHSB();
		float[] editBGColor = osTable.getBackground().getRGB().getHSB();
		Color fgColor = new Color(osTable.getDisplay(), new RGB(
				editFGColor[0], editFGColor[1], editFGColor[2]));
		Color bgColor = new Color(osTable.getDisplay(), new RGB(
				editBGColor[0], editBGColor[1], (float)0.9));
		// These colors are created per table and released when that table is disposed.
		osTable.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				fgColor.dispose();
				bgColor.dispose();
			}
		});
			
		// Each item's data is its row index in osData. The index survives sorting and lets
		// writeLabelsToOSData find the source row; null cells are left blank.
		for (Iterator<ArrayList<String>> itr = osData.iterator(); itr.hasNext();) {
			item = new TableItem(osTable, SWT.NONE);
			item.setData(new Integer(itemNum++));
			int col = 0;
			for (Iterator<String> itc = itr.next().iterator(); itc.hasNext();) {
				String value = itc.next();
				if (value != null)
					item.setText(col, value);
				col++;
			}
			item.setBackground(0, bgColor);
			item.setForeground(0, fgColor);
		}
		
		/*
		 * Resize all columns to fit their heading and data rows.
		 */
		int numColumns = osTable.getColumnCount();
		for (int i = 0; i < numColumns; i++) {
			this.resizeColumnToContent(osTable, i);
		}
		
		/*
		 * Move the object store ID column to the end.
		 */
		int[] colOrder = new int[numColumns];
		colOrder[0] = 0;
		for (int i = 2; i < numColumns; i++) {
			colOrder[i-1] = i;
		}
		colOrder[numColumns-1] = 1;
		osTable.setColumnOrder(colOrder);
		
		/*
		 * Sort initially on the third column.
		 */
		osTable.setSortDirection(SWT.UP);
		osTable.setSortColumn(osTable.getColumn(2));
		
		// One handler serves every column. In this single-table mode it also reorders the storage
		// pages' tables to match.
		ColumnSortHandler sortListener = new ColumnSortHandler(osTable);
		for (int i = 0; i < numColumns; i++) {
			osTable.getColumn(i).addListener(SWT.Selection, sortListener);
		}
		
		osTable.addMouseListener(new MouseHandler(osTable));
	}
	
	/**
	 * Applies the same row loading, shading and column reordering as loadOSTable to one storage
	 * table, but without resizing or sort listeners, because createStoragePage adds those once
	 * through the heading table. Item data is the row index within data, which
	 * writeLabelsToStorageData uses.
	 */
	private void loadStorageTable(Table table, ArrayList<ArrayList<String>> data) {
		TableItem item;
		int itemNum = 0;

		float[] editFGColor = table.getForeground().getRGB().getHSB();
		float[] editBGColor = table.getBackground().getRGB().getHSB();
		Color fgColor = new Color(table.getDisplay(), new RGB(
				editFGColor[0], editFGColor[1], editFGColor[2]));
		Color bgColor = new Color(table.getDisplay(), new RGB(
				editBGColor[0], editBGColor[1], (float)0.9));
		table.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				fgColor.dispose();
				bgColor.dispose();
			}
		});
		

		for (Iterator<ArrayList<String>> itr = data.iterator(); itr.hasNext();) {
			item = new TableItem(table, SWT.NONE);
			item.setData(new Integer(itemNum++));
			int col = 0;
			for (Iterator<String> itc = itr.next().iterator(); itc.hasNext();) {
				String value = itc.next();
				if (value != null)
					item.setText(col, value);
				col++;
			}
			item.setBackground(0, bgColor);
			item.setForeground(0, fgColor);
		}

		/*
		 * Move the second column to the end.
		 */
		int numColumns = table.getColumnCount();
		int[] colOrder = new int[numColumns];
		colOrder[0] = 0;
		for (int i = 2; i < numColumns; i++) {
			colOrder[i-1] = i;
		}
		colOrder[numColumns-1] = 1;
	
		table.setColumnOrder(colOrder);
		
		/*
		 * Sort initially on the third column.
		 */
		table.setSortDirection(SWT.UP);
		table.setSortColumn(table.getColumn(2));

		// Each table gets its own in-place editor for column 0 cells.
		table.addMouseListener(new MouseHandler(table));
	}
	
	/**
	 * Wraps a single table so the object store page uses the same width calculation as the storage
	 * pages.
	 */
	private void resizeColumnToContent(Table table, int column) {
		ArrayList<Table> tables = new ArrayList<Table>();
		tables.add(table);
		this.resizeColumnToContent(tables, column);
	}
	
	/**
	 * Computes one width for a column across all tables: the first table's header text width plus
	 * 42, or the widest cell text plus 12 if that is larger. For a 50-pixel header and a 100-pixel
	 * cell the result is max(92, 112) = 112. The GC is created on the display's first shell and
	 * disposed at the end.
	 */
	private void resizeColumnToContent(ArrayList<Table> tables, int column) {
		Table firstTable = tables.get(0);
		GC gc = new GC(firstTable.getDisplay().getShells()[0]);
		gc.setFont(firstTable.getFont());
		String columnHeader = firstTable.getColumn(column).getText();
		int width = gc.stringExtent(columnHeader).x + 30 + 12;
		
		for (Table table : tables) {
			int numItems=table.getItemCount();
			for (int i=0; i < numItems; i++) {
				TableItem tableItem = table.getItem(i);
				String text = tableItem.getText(column);
				width = Math.max(width, gc.stringExtent(text).x + 12);
			}
		}
		
		for (Table table : tables) {
			table.getColumn(column).setWidth(width);
		}
		gc.dispose();
	}
	/**
	 * Copies the editor text into the cell and returns it so callers can compare it with the
	 * original text.
	 */
	private String updateTableItem(Text text, TableItem item, int col) {
		String newText = text.getText();

		item.setText(col, newText);
		return newText;
	}

	/**
	 * Uses each item's stored row index, so labels reach the right osData row whatever the current
	 * sort order.
	 */
	private void writeLabelsToOSData() {
		for (TableItem tblItem : osTable.getItems()) {
			int row = ((Integer) tblItem.getData()).intValue();
			ArrayList<String> osItem = osData.get(row);
			osItem.set(0, tblItem.getText(0));
		}
	}
	
	/**
	 * Returns at once when the page was not created. Otherwise it skips index 0 (the heading
	 * table, which has no rows), maps each data table to its storage list by object store number,
	 * and maps each item by its stored row index.
	 */
	private void writeLabelsToStorageData(ArrayList<ArrayList<ArrayList<String>>> storageData,
			ArrayList<Table> tables) {
		if (tables == null || storageData == null) {
			return;
		}
		
		boolean isFirst = true;
		for (Table table : tables) {
			if (isFirst) {
				isFirst = false;
				continue;
			}
			int itemNum = ((Integer) table.getData(OBJECT_STORE_NUMBER)).intValue();
			ArrayList<ArrayList<String>> storageItems = storageData.get(itemNum);
			for (TableItem tblItem : table.getItems()) {
				int row = ((Integer) tblItem.getData()).intValue();
				ArrayList<String> osItem = storageItems.get(row);
				osItem.set(0, tblItem.getText(0));
			}
		}
	}
	
	/*
	 * Clear caches on refresh.
	 */
	public boolean refresh(boolean silentMode) {
		// Disposes every tab item and restores the default tab height in case the information page
		// hid it. It then disposes the tables and page composites so createPages starts from empty
		// widget state.
		Control[] tabs = getContainer().getTabList();
		Composite tab = tabs[0].getParent();
		if (tab instanceof CTabFolder) {
			CTabItem[] tabItems = ((CTabFolder) tab).getItems();
			for (int i=0; i<tabItems.length; i++) {
				tabItems[i].dispose();
			}
			((CTabFolder) tab).setTabHeight(SWT.DEFAULT);
		}
		if (this.osTable != null) {
			this.osTable.clearAll();
			this.osTable.dispose();
			this.osTable = null;
		}
		if (this.spTables != null) {
			for (Table table : this.spTables) {
				table.clearAll();
				table.dispose();
			}
			this.spTables.clear();
		}
		if (this.saTables != null) {
			for (Table table : this.saTables) {
				table.clearAll();
				table.dispose();
			}
			this.saTables.clear();
		}
		for (int i=0; i < comp.size(); i++)
			comp.get(i).dispose();
		this.comp.clear();
		
		// Reloads the model and rebuilds the pages, then focuses page 0 and clears the dirty
		// flags; always returns true.
		loadMap();
		this.createPages();
		this.setActivePage(0);
		comp.get(0).setFocus();
		clearDirtyState();
		return true;
	}
	
	public void doSave(IProgressMonitor monitor) {
		try {
			// Labels must be copied into the working copies before the copies are handed to the
			// model and saved.
			writeLabelsToOSData();
			writeLabelsToStorageData(spData, this.spTables);
			writeLabelsToStorageData(saData, this.saTables);
			envDataBase.useWorkingCopyOfEnvData(osData);
			envDataBase.useWorkingCopyOfStoragePolicyData(spData);
			envDataBase.useWorkingCopyOfStorageAreaData(saData);
			envDataBase.saveEnvData();
			// Dirty flags are cleared only when no AbortOperationException occurs; on failure an
			// error dialog is shown and the editor stays dirty.
			dirty = false;
			somethingIsDirty = false;
			firePropertyChange(PROP_DIRTY);//reset tab indicators
			// The parent environment's text names the open environment editor that is told about
			// the object store map change.
			String editorName = ((Environment) envDataBase.getParent()).getText();
			DeployEditorBase.updateOpenEnvironmentEditor(editorName,
					DeploymentConstants.MapType.OBJECT_STORE.toString());
		} catch (AbortOperationException e) {
			Plugin.openDialog(Plugin.DlgType.ERROR,
					Messages.SharedLabel_Deployment_Manager,
					Messages.EnvironmentDataEditor_2 + e.getMessage());
		}
	}

	/**
	 * locate and retrieve image resources
	 */
	protected void retrieveImages() {
		// Each image is created only when its descriptor is found; otherwise its field stays null.
		ImageDescriptor descriptor = Plugin
		.getImageDescriptorNoPath(EXPAND_ICON);
		if (descriptor != null) {
			expandIconImg = descriptor.createImage();
		}
		descriptor = Plugin
		.getImageDescriptorNoPath(CONTRACT_ICON);
		if (descriptor != null) {
			contractIconImg = descriptor.createImage();
		}
	}

	/**
	 * disposal of image resources
	 */
	public void disposeImages() {
		// Setting the fields to null makes a second call do nothing.
		if (expandIconImg != null) {
			expandIconImg.dispose();
			expandIconImg = null;
		}
		if (contractIconImg != null) {
			contractIconImg.dispose();
			contractIconImg = null;
		}
	}

	/**
	 * Stores the principal node that manages the selected node's editor.
	 * 
	 * @param primary
	 *            the principal node that managed the selected node's editor
	 */
	public void setPrimaryTreeNode(ITreeNodeAdapter primary) {
		this.primaryTreeNode = primary;
	}

	public ITreeNodeAdapter getPrimaryTreeNode() {
		return this.primaryTreeNode;
	}

	/**
	 * Stores a reference to the TreeNode node that is the self node for the
	 * editor.
	 * 
	 * @param self
	 *            the TreeNode node that is self node for the editor
	 */
	public void setMyTreeNode(ITreeNodeAdapter self) {
		this.myTreeNode = self;
	}

	/**
	 * 
	 * @return myTreeNode the TreeNode node that is self node for the editor
	 */
	public ITreeNodeAdapter getMyTreeNode() {
		return this.myTreeNode;
	}
	
	/**
	 * Resets both flags together and fires PROP_DIRTY so the tab marker updates.
	 */
	private void clearDirtyState() {
		dirty = false;
		this.somethingIsDirty = false;
		firePropertyChange(PROP_DIRTY);
	}
	/**
	 * Save As is not supported; does nothing.
	 */
	public void doSaveAs() {

	}

	/**
	 * The status of the editor data
	 * 
	 * @return dirty true if editor data is dirty; otherwise, false
	 */
	public boolean isDirty() {
		return dirty;
	}

	/**
	 * The save as capability
	 * 
	 * @return false no save as capability is allowed
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Updates the title from the editor input.
	 */
	void updateTitle() {
		IEditorInput input = getEditorInput();
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	/**
	 * Implemented for Eclipse IWorkbenchPart interface; sends focus to the
	 * composite of the active page.
	 */
	public void setFocus() {
		int activePage = getActivePage();
		// getActivePage returns a negative value when no page exists, which would be an invalid
		// index into comp.
		if (activePage >= 0) {
			comp.get(activePage).setFocus();
		}
	}

	/*
	 * Private classes to handle binding of tables to data.
	 */

	private class MouseHandler extends MouseAdapter {
		String originalText = ""; //$NON-NLS-1$
		Table table;
		TableEditor editor;
		int numColumns;
		public MouseHandler(Table table) {
			this.table = table;
			// The column count is read once here; both load methods create the columns before
			// constructing this handler.
			numColumns = table.getColumnCount();
			editor = new TableEditor(table);
			editor.horizontalAlignment = SWT.LEFT;
			editor.grabHorizontal = true;
		}
		public void mouseDown(MouseEvent event) {
			final TableItem item;
			final int col;
			int column = -1;

			// Only one editor control exists per table at a time, so any click disposes the
			// previous one.
			final Control old = editor.getEditor();
			if (old != null) old.dispose();

			Point pnt = new Point(event.x, event.y);
			item = table.getItem(pnt);
			if (item == null) return;
			// column stays -1 when the point lies in no cell, and -1 never equals labelColumn.
			for (int i = 0, n = numColumns; i < n; i++) {
				Rectangle rect = item.getBounds(i);
				if (rect.contains(pnt)) {
					column = i;
					break;
				}
			}
			// Only the label column is editable
			col = column; 
			if (col != labelColumn)
				return;


			/*
			 * Build up the dynamic components required to accept user
			 * input.
			 */
			final Text text = new Text(table, SWT.NONE);

			originalText = item.getText(col);
			text.setText(originalText);
			text.setForeground(item.getForeground());
			text.selectAll();
			text.setFocus();

			editor.minimumWidth = text.getBounds ().width;
			editor.setEditor(text, item, col);

			text.addFocusListener( new FocusListener() {
				public void focusGained(FocusEvent e) {
					//Do nothing
				}
				public void focusLost(FocusEvent e) {
					// A change from the text at the start of the edit sets dirty and refreshes the
					// tab's dirty marker.
					if (!originalText.equals(updateTableItem(text, item, col))) {
						dirty = true;
						firePropertyChange(PROP_DIRTY); // put "*" on tab to indicate dirty state
					}
					// Records the committed state so a later Escape can restore it.
					somethingIsDirty = somethingIsDirty | dirty;
					text.dispose();
				}
			});

			text.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					char ch = e.character;
					if (ch == SWT.CR) {
						if (!originalText.equals(updateTableItem(text, item, col))) {
							dirty = true;
							firePropertyChange(PROP_DIRTY); // put "*" on tab to indicate dirty state
						}
						somethingIsDirty = somethingIsDirty | dirty;
						text.dispose();
					}
					if (ch == SWT.ESC) { //revert on escape
						item.setText(col, originalText);
						// Escape undoes this edit's effect on dirty but keeps any earlier
						// committed change.
						dirty = somethingIsDirty;
						firePropertyChange(PROP_DIRTY); // update the tab's dirty indicator
						text.dispose();
					}
				}
				public void keyReleased(KeyEvent e) {
					// Do nothing
				}
			});
			text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					String newText = text.getText();
					// dirty is only raised here, never cleared, so typing back to the original
					// text leaves it set until Escape, save or refresh.
					dirty |= !originalText.equals(newText);
					firePropertyChange(PROP_DIRTY); // put "*" on tab to indicate dirty state
					item.setText(col, text.getText());
				}
			});
		}
	}

	/*
	 * Private class to support ascending and descending sorting for the data table columns. 
	 */
	private class ColumnSortHandler implements Listener {
		private Table table = null;
		private ArrayList<Table> tables = null;	// table[0] is the heading table.
		
		public ColumnSortHandler(Table table) {
			this.table = table;
		}
		
		public ColumnSortHandler(ArrayList<Table> tables) {
			this.tables = tables;
		}
		
		public void handleEvent(Event e) {
			Table headingTable;
			if (this.table != null) {
				headingTable = this.table;
			} else {
				headingTable = this.tables.get(0);
			}
			TableColumn currentSortCol = headingTable.getSortColumn();
			TableColumn newSortCol = (TableColumn) e.widget;
			int dir = headingTable.getSortDirection();

			// Clicking the current sort column flips the direction; any other column starts
			// ascending. For example, a column sorted UP becomes DOWN when clicked again.
			if (currentSortCol == newSortCol) {
				// Switch between the two sort directions
				dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
			} else {
				dir = SWT.UP;
			}
			// The index comes from the heading table and is applied to every table, since they all
			// share one column layout.
			final int index = headingTable.indexOf(newSortCol);

			if (this.table != null) {
				sortColumn(this.table, index, dir);
			} else {
				for (Table table : this.tables) {
					sortColumn(table, index, dir);
				}
				headingTable.setSortDirection(dir);
				headingTable.setSortColumn(newSortCol);
				return;
			}

			/*
			 * If the table list for Storage Policies or Storage Areas exist, sort their
			 * constituent tables identically to the heading table (the object store table).
			 */
			if (spTables != null) {
				spTables = sortTables(spTables);
			}
			
			if (saTables != null) {
				saTables = sortTables(saTables);
			}
		}
		
		/**
		 * Empty tables are left untouched. Otherwise the items are sorted, then re-created in
		 * sorted order with their colors, text and data, and the sort indicator is updated.
		 */
		private void sortColumn(Table table, int index, int dir) {
			TableItem[] tempdata;

			if (table.getItemCount() <=0) return; // empty tables are acceptable
			tempdata = table.getItems();

			// Sort the items, then rebuild the table in the sorted order.
			Arrays.sort(tempdata, new Comparator<TableItem>() {
				// Uses plain String comparison, so "10" sorts before "9"; equal texts compare as
				// 0.
				public int compare(TableItem a, TableItem b) {
					if (a.getText(index).equals(b.getText(index)))
						return 0;
					if (dir == SWT.UP)
						return a.getText(index).compareTo(b.getText(index));
					else
						return b.getText(index).compareTo(a.getText(index));
				}
			});
			FDMHourglass hourglass = null;
			try {
				hourglass = new FDMHourglass(Plugin.getShell());
				table.setRedraw(false);

				int numColumns = table.getColumnCount();
				/*
				 * Rebuild the entire table, for simplicity.
				 */
				for (int i = 0; i < tempdata.length; i++) {
					TableItem item = new TableItem(table, SWT.NONE);
					for (int j = 0; j < numColumns; j++) {
						item.setForeground(j, tempdata[i].getForeground(j));
						item.setBackground(j, tempdata[i].getBackground(j));
						item.setText (j, tempdata[i].getText(j));
					}
					// Keeps the row index that links the item to its data row.
					item.setData(tempdata[i].getData());
					tempdata[i].dispose();
				}
			} finally {
				table.setRedraw(true);
				if (hourglass != null) {
					hourglass.clear();
				}
			}
			table.setSortDirection(dir);
			table.setSortColumn(table.getColumn(index));
		}

		/**
		 * Reorders a storage page's widgets to follow the object store table's current row order.
		 * Rows and tables are matched by object store ID: column 1 of the object store table
		 * against OBJECT_STORE_ID on each data table. Expects tables to hold the heading table
		 * plus one data table per object store row. Each strip and its data table are moved below
		 * the previous data table, and a new list in the new order is returned.
		 */
		private ArrayList<Table> sortTables(ArrayList<Table> tables) {
			int osCount = this.table.getItemCount();
			int tableCount = osCount + 1;
			
			Table nextHdgTable;
			
			/*
			 * Create a map of old locations by object store id.
			 */
			HashMap<String, Integer> oldLocs = new HashMap<String, Integer>(osCount);
			for (int i = 1; i < tableCount; i++) {
				Table nextTable = tables.get(i);
				String osId = (String) nextTable.getData(OBJECT_STORE_ID);
				oldLocs.put(osId, i);
			}
			
			ArrayList<Table> newTables = new ArrayList<Table>(tableCount);
			
			/*
			 * Position the heading table first.
			 */
			Table previousTable = tables.get(0);
			newTables.add(previousTable);
			
			for (int i = 0; i < osCount; i++) {
				TableItem osItem = this.table.getItem(i);
				int oldLoc = oldLocs.get(osItem.getText(1)).intValue();
				Table nextTable = tables.get(oldLoc);
				nextHdgTable = (Table) nextTable.getData(HEADING_TABLE);
				nextHdgTable.moveBelow(previousTable);
				nextTable.moveBelow(nextHdgTable);
				previousTable = nextTable;
				newTables.add(nextTable);
			}
			
			/*
			 * Lay out the composite holding the reordered tables again.
			 */
			previousTable.getParent().layout(true);
			
			return newTables;
		}
	}
	
	/**
	 * Copies the heading table's column order, changed by dragging a header, to every table in the
	 * list, including the heading table itself.
	 */
	private class ColumnMoveHandler implements Listener {
		private ArrayList<Table> tables = null;
		
		public ColumnMoveHandler(ArrayList<Table> tables) {
			this.tables = tables;
		}

		public void handleEvent(Event event) {
			Table headingTable = this.tables.get(0);
			int[] colOrder = headingTable.getColumnOrder();
			for (Table table : this.tables) {
				table.setColumnOrder(colOrder);
				table.setRedraw(true);
			}
		}
		
	}
	
	private class ColumnResizeHandler implements Listener {
		private ArrayList<Table> tables = null;
		// Under GTK the pack and layout below fire Resize on the heading columns again, inside this handler.
		private boolean resizing = false;
		
		public ColumnResizeHandler(ArrayList<Table> tables) {
			this.tables = tables;
		}
		
		/*
		 * If the column width shrinks below the minimum measure width, resize it
		 * to fit is contents for all tables. Otherwise just resize all columns
		 * in all the tables to the same size as the column being resized.
		 */
		public void handleEvent(Event event) {
			// Nested Resize events raised while this handler runs are ignored.
			if (resizing) return;
			resizing = true;
			try {
				resize(event);
			} finally {
				resizing = false;
			}
		}

		private void resize(Event event) {
			TableColumn col = (TableColumn) event.widget;
			int newSize = col.getWidth();
			Integer oldSizeInt = (Integer) col.getData();
			int oldSize = (oldSizeInt == null ? -1 : oldSizeInt.intValue());
			// A column narrower than 41 pixels snaps to its content width, unless the change from
			// the last recorded width is 5 pixels or less. Example: dragging from 100 to 30 is a
			// change of 70, so it snaps; going from a recorded 38 to 36 instead copies the widths
			// to all tables.
			if ((newSize < 41) && ((oldSize < 0) || (Math.abs(newSize - oldSize) > 5))) {
				TableColumn[] columns;
				columns = tables.get(0).getColumns();
				for (int columnNum = 0; columnNum < columns.length; columnNum++) {
					if (col == columns[columnNum]) {
						resizeColumnToContent(tables, columnNum);
						// Records the snapped width so the next small drag is measured against it.
						col.setData(new Integer(col.getWidth()));
						break;
					}
				}
				
				for (Table table : this.tables) {
					resetScrollArea(table);
				}
			} else {
				resizeColumnInAllTables();
			}
		}
		
		/**
		 * Stores each heading column's width in its data and applies the widths by position to
		 * every table, then repacks each table and updates the scroll width.
		 */
		private void resizeColumnInAllTables() {
			Table headingTable = this.tables.get(0);
			int[] colSize = new int[headingTable.getColumnCount()];
			int i = 0;
			for (TableColumn tableCol: headingTable.getColumns()) {
				int width = tableCol.getWidth();
				tableCol.setData(new Integer(width));
				colSize[i++] = width;
			}
			for (Table table : this.tables) {
				i=0;
				for (TableColumn tableCol : table.getColumns()) {
					tableCol.setWidth(colSize[i++]);
				}
				table.setRedraw(true);
				table.pack(true);
				resetScrollArea(table);
			}
		}
		
		/**
		 * Lays out the table's parent and sets the enclosing ScrolledComposite's minimum width to
		 * the content width. The parent's parent must be a ScrolledComposite, which is true for
		 * both the heading table and the data tables.
		 */
		private void resetScrollArea(Table table) {
			Composite scrollArea = table.getParent();
			scrollArea.layout(new Control[] {table}, SWT.CHANGED | SWT.ALL);
			ScrolledComposite scroller = (ScrolledComposite) scrollArea.getParent();
			Point size = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			scroller.setMinWidth(size.x);
		}
	}
	
	/**
	 * Keeps the heading table aligned with the horizontally scrolled data area. The data area's x
	 * becomes negative by the scroll offset, so the heading table moves to its first-seen x plus
	 * that value: a table starting at x 5 and scrolled 120 pixels is placed at -115. Only the
	 * horizontal case does anything.
	 */
	private class ScrollSelectionHandler implements Listener {
		private Composite scrollArea;
		private boolean vertical;
		private Table table;
		private int initialX = -1;
		
		public ScrollSelectionHandler(Composite scrollArea, boolean vertical, Table table) {
			this.scrollArea = scrollArea;
			this.vertical = vertical;
			this.table = table;
		}
		
		public void handleEvent(Event event) {
			ScrollBar bar = (ScrollBar) event.widget;
			if (bar.isVisible()) {
				Point currentLocation = this.scrollArea.getLocation();
				if (!this.vertical) {
					Point headingLocation = this.table.getLocation();
					if (this.initialX < 0) {
						this.initialX = headingLocation.x;
					}
					this.table.setLocation(this.initialX + currentLocation.x, headingLocation.y);
					this.table.pack(true);
				}
			}
		}
	}
	
	/**
	 * Shows or hides storage data tables. Built with a single table and its strip, it handles
	 * mouse-down events on the strip. Built with lists and a flag, it expands or collapses every
	 * data table, pairing tables index i with iconTables index i-1 because tables index 0 is the
	 * heading table.
	 */
	private class ExpandHandler implements Listener {
		private Table table = null;
		private Table iconTable = null;
		private ArrayList<Table> tables = null;
		private ArrayList<Table> iconTables = null;
		private boolean expand;
		private Image contractIconImage = null;
		private Image expandIconImage = null;
		
		public ExpandHandler(Table table, Table iconTable, Image expandIconImage, Image contractIconImage) {
			this.table = table;
			this.iconTable = iconTable;
			this.expandIconImage = expandIconImage;
			this.contractIconImage = contractIconImage;
		}
		
		public ExpandHandler(ArrayList<Table> tables, ArrayList<Table> iconTables,
				boolean expand, Image expandIconImage, Image contractIconImage) {
			this.tables = tables;
			this.iconTables = iconTables;
			this.expand = expand;
			this.expandIconImage = expandIconImage;
			this.contractIconImage = contractIconImage;
		}
		
		public void handleEvent(Event event) {
			if (this.table == null) {
				for (int i = 1; i < tables.size(); i++) {
					this.setVisibility(this.tables.get(i), this.iconTables.get(i-1), this.expand);
				}
				return;
			} 
			// In single mode the event comes from the strip's MouseDown, and only a click inside
			// the icon cell toggles the table.
			Table osTable = (Table) event.widget;
			Point pnt = new Point(event.x, event.y);
			TableItem item = osTable.getItem(pnt);
			if (item == null) {
				return;
			}
			Rectangle rect = item.getBounds(0);
			if (rect.contains(pnt)) {
				this.setVisibility(this.table, this.iconTable, !this.table.isVisible());
			}
		}
		
		private void setVisibility(Table table, Table iconTable, boolean visible) {
			// Tables with no rows are left as they are, and so is their strip's contract icon.
			if (table.getItemCount() > 0) {
				table.setVisible(visible);
				Point neededSize;
				Point parentSize = table.getParent().getSize();
				GridData gridData = (GridData) table.getLayoutData();
				if (visible) {
					neededSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					table.setSize(parentSize.x, neededSize.y);
					table.pack(true);
					iconTable.getItem(0).setImage(0, this.contractIconImage);
					// exclude tells GridLayout to skip a hidden table so it takes no space, and to
					// lay out a shown one again.
					gridData.exclude = false;
				} else {
					table.setSize(parentSize.x, 0);
					table.pack(true);
					iconTable.getItem(0).setImage(0, this.expandIconImage);
					gridData.exclude = true;
				}
				// Clears the selection that a click on the strip would leave.
				iconTable.deselectAll();
				Composite scrollArea = table.getParent();
				scrollArea.layout(new Control[] {table}, SWT.CHANGED | SWT.ALL);
				ScrolledComposite scroller = (ScrolledComposite) scrollArea.getParent();
				Point size = scrollArea.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				// The scroller's minimum height follows the new content height, so the scroll
				// range matches the visible tables.
				scroller.setMinHeight(size.y);
			}
		}

	}
}
