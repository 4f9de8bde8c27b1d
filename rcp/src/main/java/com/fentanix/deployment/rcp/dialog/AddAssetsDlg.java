package com.fentanix.deployment.rcp.dialog;

import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.api.collection.CmChangePreprocessorActionSet;
import com.fentanix.api.collection.DocumentClassificationActionSet;
import com.fentanix.api.collection.DocumentLifecycleActionSet;
import com.fentanix.api.collection.DocumentLifecyclePolicySet;
import com.fentanix.api.collection.EventActionSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.api.collection.SecurityPolicySet;
import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.collection.XMLPropertyMappingScriptSet;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.mvc.AbsPersistNode;
import com.fentanix.deployment.rcp.mvc.AbsQueNode;
import com.fentanix.deployment.rcp.mvc.AbsSeqNode;
import com.fentanix.deployment.rcp.mvc.AdapterFactory;
import com.fentanix.deployment.rcp.mvc.ClassesNode;
import com.fentanix.deployment.rcp.mvc.DocumentClassNode;
import com.fentanix.deployment.rcp.mvc.DomainNode;
import com.fentanix.deployment.rcp.mvc.FoldersAndDocumentsNode;
import com.fentanix.deployment.rcp.mvc.GCDListLabelProvider;
import com.fentanix.deployment.rcp.mvc.GCDNode;
import com.fentanix.deployment.rcp.mvc.GCDNodesLabelProvider;
import com.fentanix.deployment.rcp.mvc.GCDTreeContentProvider;
import com.fentanix.deployment.rcp.mvc.MyObservable;
import com.fentanix.deployment.rcp.mvc.Node;
import com.fentanix.deployment.rcp.mvc.ObjectStoreNode;
import com.fentanix.deployment.rcp.mvc.ObjectStoresNode;
import com.fentanix.deployment.rcp.mvc.OtherClassNode;
import com.fentanix.deployment.rcp.mvc.OtherClassesNode;
import com.fentanix.deployment.rcp.mvc.PropTemplatesNode;
import com.fentanix.deployment.rcp.mvc.ReplicableClassDefintionNode;
import com.fentanix.deployment.rcp.mvc.RootFolderNode;
import com.fentanix.deployment.rcp.mvc.SavedSearchDocumentNode;
import com.fentanix.deployment.rcp.mvc.SearchNode;
import com.fentanix.deployment.rcp.mvc.SelectedRow;
import com.fentanix.deployment.rcp.mvc.ViewFilter;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.security.auth.Subject;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

/**
 * Dialog window used to add assets to the export manifest.
 *
 */
public class AddAssetsDlg extends Dialog implements Observer
{
	private static final BaseLogger logger = BaseLogger.getBaseLogger(AddAssetsDlg.class, SubSystem.FDM);

	 private final FormToolkit formToolkit = new FormToolkit(Display.getDefault());
	private final MyObservable observable = new MyObservable();
	private int ignoredSearchObjects = 0;



	public void notifyObservers(Vector<SelectedRow> rows) {
		// The changed flag is set first, because java.util.Observable skips notification without
		// it.
		this.observable.setChanged();
		this.observable.notifyObservers(rows);
	}

	/*
	 * Used to convert objects from the tree into the correct types used in the export manifest
	 */
	private IAdapterFactory adapterFactory = new AdapterFactory();

	/*
	 * This iterator is used to retrieve more search results without having to rerun the query.
	 */
	private PageIteratorEnh itPageIndependentObject = null;

	/*
	 * Stores the node that was last selected in the tree control. If this node is a saved search document node
	 * or a SQL search node, its cached search results are removed when a different node is selected in the tree.
	 */
	private Node previouslySelectedNode = null;
	/**
	 * This counts the nodes added for the current search across all pages. It is reset on each
	 * tree selection and each Run.
	 */
	private int counterSearchResults = 0;
	/**
	 * This is overwritten from the max results field each time Run is pressed.
	 */
	private int maxSearchResults = 500; // Holds the current max number of results allowed.
	public int getMaxSearchResults() {
		return this.maxSearchResults;
	}
	public int getCounterSearchResults() {
		return this.counterSearchResults;
	}

	private TreeViewer treeViewer = null;
	private TableViewer tableViewer = null;

	public TableViewer getTableViewer() {
		return this.tableViewer;
	}
	private Composite rhsContentPanel = null;
	private StackLayout stackLayoutRHSContentPanel = null;
	private CTabFolder tabFolder = null;
	private CTabItem tabItemSavedSearch = null;
	private CTabItem tabItemSearchResults = null;
	private StackLayout stackLayoutResultsStackContainer = null;
	private Composite resultsStackContainer = null;
	private Composite resultsPanel = null;
	private Table table;
	private Composite exceptionPanel = null;
	private Label lblException = null;
	private Text txtException;
	private Composite warningPanel = null;
	private Label lblNumResultsMsg = null;


	/*
	 * System Model Information
	 */
	private CPEDomain cpedom = null;
	private DomainNode root = null;

	/*
	 * Export Manifest Information
	 */
	private String envName = "";					// Label for the environment section of the export manifest
	private String exportManifest = "";				// The name of the export manifest


	/*
	 * Buttons
	 */
	private Button btnAdd;
	private Button btnAddAll;
	private Button btnMore;
	private Button btnRun;
	private Point initialLocation;

	/*
	 * Table Properties
	 */
	private final String containerNameWidth = "ContainerNameWidth";
	/**
	 * This must match the index passed to createTableColumn for the container column. The same
	 * holds for symbolicNameCol and its column.
	 */
	private final int containerNameCol = 3;
	private final String symbolicNameWidth = "SymbolicNameWidth";
	private final int symbolicNameCol = 1;

	/*
	 * SQL Panel
	 */
	private Text sqlText;
	private Text maxResultsText;

	/*
	 * Tab height is saved off so it can be set back after the tabs have been hidden.
	 */
	private int tabHeight;

	/*
	 * Page size used for queries. Defaults to 500 and can be overridden with the system property
	 * "com.fentanix.deployment.QueryPageSize".
	 */
	protected static final int queryPageSize = Integer.parseInt(System.getProperty("com.fentanix.deployment.QueryPageSize", "500"));

	/**
	 * Constructor
	 */
	public AddAssetsDlg(Shell parentShell, CPEDomain cpedom, String envName,
			String exportManifest, Observer observer, Point location) {

		super(parentShell);
		this.cpedom = cpedom;
		this.envName = envName;
		this.exportManifest = exportManifest;
		this.observable.addObserver(observer);
		this.initialLocation = location;

		/*
		 * Resizable dialog whose open() does not block.
		 */
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setBlockOnOpen(false);
	}


	/**
	 * Gets the subject of the current session with the Content Engine. This can be used to make other
	 * calls to the Content Engine using the same subject as that of the resource overview view.
	 *
	 * @return Subject connected to Content Engine
	 */
	public Subject getSubject() {
		return cpedom.getSubject();
	}

	@Override
	protected void setShellStyle(int newShellStyle) {
		/*
		 * Remove the SWT.APPLICATION_MODAL flag to make this a modeless dialog.
		 */
		int newstyle = newShellStyle & ~SWT.APPLICATION_MODAL;
		newstyle |= SWT.NONE;
		super.setShellStyle(newstyle);
	}

	/**
	 * Search a Content Engine Object Store based on a SQL Query.
	 *
	 * @param objStore
	 *            Object Store to search
	 * @param sqlStatement
	 *            SQL Statement to query
	 *
	 * @return Set of independent Content Engine objects returned from the query.
	 */
	private IndependentObjectSet searchCEObjectSet(ObjectStore objStore, String sqlStatement) {

		/*
		 * Create a search scope with the passed object store.
		 */
		SearchScope ss = new SearchScope(objStore);

		/*
		 * Now query the object store using the passed in SQL statement.
		 */
		SearchSQL sql = new SearchSQL(sqlStatement);

		/*
		 * Fetch the objects without a property filter. The page size is the smaller of the maximum number of
		 * results and queryPageSize.
		 */
		int pageSize = maxSearchResults < queryPageSize ? maxSearchResults : queryPageSize;
		// The page size is the smaller of the result limit and queryPageSize, so a small limit
		// never fetches a larger page. For example, a limit of 50 with the default 500 gives pages
		// of 50, and a limit of 2000 gives pages of 500. Boolean.TRUE asks for a continuable
		// result set, which the page iterator used for More and Add All depends on.
		IndependentObjectSet ios = ss.fetchObjects(sql, pageSize, null, Boolean.TRUE);

		return ios;
	}

	/**
	 * Setup the Dialog's display (title) properties.
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(NLS.bind(Messages.AddAssetsDlg_0, envName, this.exportManifest));
	}

	protected void setRunButtonState() {
		// Either text field may not exist yet while the dialog area is being built, so a missing
		// field counts as empty. Run needs both fields to be non-empty.
		boolean hasMaxResultsData = this.maxResultsText != null ? this.maxResultsText.getText().length() > 0 : false;
		boolean hasSQLData = this.sqlText != null ? this.sqlText.getText().length() > 0 : false;
		boolean enableRunBtn = hasMaxResultsData && hasSQLData;

		if(this.btnRun != null)
			this.btnRun.setEnabled(enableRunBtn);
	}

	/**
	 * Creates the Dialog's main area data entry region
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		final Shell shell = parent.getShell();
		shell.addListener(SWT.Dispose, new Listener() {
			@Override
			public void handleEvent(Event event) {
				formToolkit.dispose();
			}
		});

		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new FormLayout());

		SashForm sash = new SashForm(container, SWT.NONE);
		FormData fd_sash = new FormData();
		fd_sash.bottom = new FormAttachment(100, 0);
		fd_sash.right = new FormAttachment(100, -10);
		fd_sash.left = new FormAttachment(0, 5);
		fd_sash.top = new FormAttachment(0);
		sash.setLayoutData(fd_sash);

		/*
		 * This registers the AdapterFactory instance as an adapter factory for objects of type Node
		 */
		Platform.getAdapterManager().registerAdapters(this.adapterFactory, Node.class);

		/*
		 * Tree of the domain's objects
		 */
		treeViewer = new TreeViewer(sash, SWT.V_SCROLL | SWT.BORDER);
		treeViewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));

		/*
		 * Filter so that only models for the Add Assets Dialog appear.
		 */
		treeViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				boolean retVal = true;
				// Every element in the tree must be a Node, or this cast fails.
				ViewFilter vf = ((Node) element).getViewFilter();
				if(vf.has(ViewFilter.EXPLORER)) {
					retVal = true;
				} else {
					retVal = false;
				}

				return retVal;
			}
		});

		treeViewer.setContentProvider(new GCDTreeContentProvider());
		treeViewer.setLabelProvider(new GCDNodesLabelProvider());

		/*
		 * Sort the children of all nodes by category. Nodes sharing a negative category are sorted by their label.
		 */
		treeViewer.setComparator(new ViewerComparator() {
			// This has to be done before casting the element to a Node to avoid throwing
			// a class cast exception during sorting
			@Override
			public int category(Object element) {
				if(element instanceof Node) {
					return ((Node) element).getCategory();
				}

				// Elements that are not of the type Node are assumed to have a category of 0
				return 0;
			}

			/*
			 * (non-Javadoc)
			 *
			 * @see
			 * org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer
			 * , java.lang.Object, java.lang.Object)
			 */
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				int cat1 = category(e1);
				int cat2 = category(e2);

				if(cat1 != cat2) {
					// Lower categories come first.
					return cat1 - cat2;
				}

				// Non-negative categories are not sorted by name
				if(cat1 >= 0) {
					return 0;
				}

				// They are both in the same category,
				// so sort them using the viewer's label provider
				String name1 = null;
				String name2 = null;

				if(viewer == null) {
					name1 = e1.toString();
					name2 = e2.toString();
				} else {
					IBaseLabelProvider prov = ((ContentViewer) viewer).getLabelProvider();

					if(prov instanceof ILabelProvider) {
						ILabelProvider lprov = (ILabelProvider) prov;
						name1 = lprov.getText(e1);
						name2 = lprov.getText(e2);
					} else {
						name1 = e1.toString();
						name2 = e2.toString();
					}
				}

				// A null label is treated as empty, so it sorts before all named elements.
				if(name1 == null)
					name1 = "";

				if(name2 == null)
					name2 = "";

				return name1.compareToIgnoreCase(name2);
			}
		});

		/*
		 * When a node is selected in the tree, run through the children and add them all to the table
		 */
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				ObjectStore os = null;
				String sql = "";
				int maxResults = 500;

				boolean showContainerColumn = false;
				TableColumn containerColumn = tableViewer.getTable().getColumn(AddAssetsDlg.this.containerNameCol);

				/*
				 * Remember the column width between selections
				 */
				if(containerColumn.getWidth() != 0) {
					tableViewer.setData(AddAssetsDlg.this.containerNameWidth,new Integer(containerColumn.getWidth()));
				}

				boolean showSymNameColumn = false;
				TableColumn symNameColumn = tableViewer.getTable().getColumn(AddAssetsDlg.this.symbolicNameCol);

				/*
				 * Remember the column width between selections
				 */
				if(symNameColumn.getWidth() != 0) {
					tableViewer.setData(AddAssetsDlg.this.symbolicNameWidth,new Integer(symNameColumn.getWidth()));
				}

				// Determine what to show
				boolean showSearchTab = false;
				boolean showWarning = false;

				/*
				 * Disable the Add button until a row is selected in the table.
				 */
				btnAdd.setEnabled(false);

				/*
				 * Clear the list in the table
				 */
				if(event.getSelection().isEmpty()) {
					tableViewer.setItemCount(0);
					containerColumn.setWidth(0);
					containerColumn.setResizable(false);
					symNameColumn.setWidth(0);
					symNameColumn.setResizable(false);
					return;
				}


				TreeSelection sel = (TreeSelection) treeViewer.getSelection();
				Object obj = sel.getFirstElement();

				// Loop through all the tree paths to find the type of node that was selected
				TreePath[] paths = sel.getPathsFor(obj);
				// Node types are recognised by their depth in the path. The container column needs
				// a FoldersAndDocumentsNode path longer than 3 segments. An ObjectStoresNode
				// counts only when it is the whole one-segment path. A SearchNode needs exactly 3
				// segments and a SavedSearchDocumentNode exactly 4.
				for(TreePath p : paths)
				{
					int numSegments = p.getSegmentCount();
					for(int j = 0; j < numSegments; j++)
					{
						Object ob = p.getSegment(j);
						if(ob instanceof FoldersAndDocumentsNode && numSegments > 3) {
							showContainerColumn = true;
							break;
						} else if(ob instanceof ObjectStoresNode && numSegments == 1) {
							showSymNameColumn = true;
							break;
						} else if((ob instanceof ClassesNode)
								|| (ob instanceof PropTemplatesNode)) {
							showSymNameColumn = true;
							break;
						} else if(ob instanceof SearchNode && numSegments == 3) {
							showSearchTab = true;
							sqlText.setText("");
							maxResultsText.setText("500");
							final SearchNode node = (SearchNode) ob;
							table.setData("SearchNode", node);
							table.setData("SavedSearchDocumentNode", null);
							break;
						} else if(ob instanceof SavedSearchDocumentNode && numSegments == 4) {
							showSearchTab = true;
							SavedSearchDocumentNode node = (SavedSearchDocumentNode) ob;
							String sqlQuery = node.get_SQLQuery();


							if(sqlQuery != null) {
								sql = XPathUtil.unescapeXMLText(sqlQuery);
									sqlText.setText(sql);
								}
							 else {
								// A SQL Query is required for saved search documents
								showWarning = true;
							}

							maxResults = node.get_MaxResults();
							maxResultsText.setText(String.valueOf(maxResults));
							table.setData("SearchNode", null);
							table.setData("SavedSearchDocumentNode", node);
							break;
						} else if(ob instanceof ObjectStoreNode) {
							ObjectStoreNode osNode = (ObjectStoreNode) ob;
							os = osNode.getObjectStore();
						}
					}
				}

				if(showContainerColumn == true) {
					Integer val = (Integer) tableViewer.getData(AddAssetsDlg.this.containerNameWidth);
					int width = val.intValue();
					containerColumn.setWidth(width);
					containerColumn.setResizable(true);
				} else {
					containerColumn.setWidth(0);
					containerColumn.setResizable(false);
				}

				if(showSymNameColumn == true) {
					Integer val = (Integer) tableViewer.getData(AddAssetsDlg.this.symbolicNameWidth);
					int width = val.intValue();
					symNameColumn.setWidth(width);
					symNameColumn.setResizable(true);
				} else {
					symNameColumn.setWidth(0);
					symNameColumn.setResizable(false);
				}

				// Determine what to show
				if(showWarning)
				{
					selectWarningTab();
				}
				else if(showSearchTab)
				{
					selectSavedSearchTab(os, sql, maxResults);
				}
				else
				{
					selectResultsTab();
				}

				Node nd = (Node) obj;
				// The loading message is shown before setInput, which is when the children get
				// loaded into the table.
				if(nd.areChildrenLoaded() == false) {
					displayLoadingMsg();
				}

				/*
				 * Show the children of the selected node in the table.
				 */
				tableViewer.setInput(obj);

				/*
				 * Remove any search results fetched for the previously selected search node.
				 */
				itPageIndependentObject = null;
				counterSearchResults = 0;
				// Cached results belong only to search nodes. They are dropped after the new input
				// is set, and the iterator and counter above no longer refer to them.
				if (previouslySelectedNode != null
					&& (previouslySelectedNode instanceof SearchNode
						|| previouslySelectedNode instanceof SavedSearchDocumentNode)) {
					previouslySelectedNode.removeChildren();
					tableViewer.refresh(previouslySelectedNode);
				}
				previouslySelectedNode = nd;

				/*
				 * The More and Add All buttons are only shown for search nodes.
				 */
				boolean isSearchNode = nd instanceof SearchNode || nd instanceof SavedSearchDocumentNode;
				showMoreAndAddAllButtons(isSearchNode);

				/*
				 * Update the number of results message. This will also disable/enable the Add All button based on there
				 * being results to add to the export manifest.
				 */
				boolean hasMoreChildren = nd.hasMoreChildren();
				updateNumberOfResultsMsg(hasMoreChildren);
			}
		});


		/*
		 * Popup menu of the Table
		 */
		final Menu menu = new Menu(getShell(), SWT.POP_UP);

		/*
		 *  Popup Sub Menus and Actions
		 */

		final MenuItem openItem = new MenuItem(menu, SWT.PUSH);
		openItem.setText(Messages.AddAssetsDlg_2);
		openItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event event) {
				int index = table.getSelectionIndex();

				if(index == -1) {
					return;
				}

				addAssets();
			}
		});

		/*
		 * Sorts the table by the column whose header was clicked. The column data holds the column number.
		 */
		SelectionListener listener = new SelectionAdapter()
			{

				/*
				 * (non-Javadoc)
				 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
				 */
				@Override
				public void widgetSelected(SelectionEvent event) {
					TableColumn tableCol = (TableColumn)event.widget;
					// The column index was stored as an Integer by createTableColumn. The sorter
					// set on the table viewer must be an AddAssetsSorter.
					int column = ((Integer) tableCol.getData()).intValue();
					((AddAssetsSorter) tableViewer.getSorter()).doSort(column);
					tableViewer.getTable().setSortColumn(tableCol);
					tableViewer.refresh();
				}
			};

		stackLayoutRHSContentPanel = new StackLayout();
		rhsContentPanel = new Composite(sash, SWT.NONE);
		formToolkit.adapt(rhsContentPanel);
		formToolkit.paintBordersFor(rhsContentPanel);
		rhsContentPanel.setLayout(stackLayoutRHSContentPanel);
		sash.setWeights(new int[] {1, 1});

		tabFolder = new CTabFolder(rhsContentPanel, SWT.BORDER);
		formToolkit.adapt(tabFolder);
		formToolkit.paintBordersFor(tabFolder);
		tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));

		// The real tab height is saved before it is set to 0, because showTabs restores tabs by
		// setting this value back.
		this.tabHeight = tabFolder.getTabHeight();
		tabFolder.setTabHeight(0);    // Hide tabs

		tabItemSavedSearch = new CTabItem(tabFolder, SWT.NONE);
		tabItemSavedSearch.setText(Messages.AddAssetsDlg_tbtmSavedSearchSql_text);

		Composite searchContainer = new Composite(tabFolder, SWT.NONE);
		tabItemSavedSearch.setControl(searchContainer);
		formToolkit.adapt(searchContainer);
		formToolkit.paintBordersFor(searchContainer);
		searchContainer.setLayout(new FormLayout());

		Label lblConstructAQuery = new Label(searchContainer, SWT.NONE);
		FormData fd_lblConstructAQuery = new FormData();
		fd_lblConstructAQuery.top = new FormAttachment(0, 10);
		fd_lblConstructAQuery.left = new FormAttachment(0, 10);
		lblConstructAQuery.setLayoutData(fd_lblConstructAQuery);
		formToolkit.adapt(lblConstructAQuery, true, true);
		lblConstructAQuery.setText(Messages.AddAssetsDlg_19);

		Label lblSqlStatement = new Label(searchContainer, SWT.NONE);
		FormData fd_lblSqlStatement = new FormData();
		fd_lblSqlStatement.top = new FormAttachment(lblConstructAQuery, 21);
		fd_lblSqlStatement.left = new FormAttachment(0, 10);
		lblSqlStatement.setLayoutData(fd_lblSqlStatement);
		formToolkit.adapt(lblSqlStatement, true, true);
		lblSqlStatement.setText(Messages.AddAssetsDlg_20);

		sqlText = new Text(searchContainer, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		FormData fd_sqlText = new FormData();
		fd_sqlText.top = new FormAttachment(lblConstructAQuery, 18);
			fd_sqlText.left = new FormAttachment(lblSqlStatement, 43);
			fd_sqlText.right = new FormAttachment(100, -10);
		sqlText.setLayoutData(fd_sqlText);

		formToolkit.adapt(sqlText, true, true);
		sqlText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				setRunButtonState();
			}
		});

		final Label lblMaximumResultLimit = new Label(searchContainer, SWT.NONE);
		FormData fd_lblMaximumResultLimit = new FormData();
		fd_lblMaximumResultLimit.bottom = new FormAttachment(100, -86);
		fd_lblMaximumResultLimit.left = new FormAttachment(lblConstructAQuery, 0, SWT.LEFT);
		lblMaximumResultLimit.setLayoutData(fd_lblMaximumResultLimit);
		formToolkit.adapt(lblMaximumResultLimit, true, true);
		lblMaximumResultLimit.setText(Messages.AddAssetsDlg_21);

		maxResultsText = new Text(searchContainer, SWT.BORDER);
			fd_sqlText.bottom = new FormAttachment(maxResultsText, -6);
		FormData fd_maxResultsText = new FormData();
		fd_maxResultsText.right = new FormAttachment(lblMaximumResultLimit, 97, SWT.RIGHT);
			fd_maxResultsText.left = new FormAttachment(lblMaximumResultLimit, 7);
		fd_maxResultsText.top = new FormAttachment(lblMaximumResultLimit, -3, SWT.TOP);
		maxResultsText.setLayoutData(fd_maxResultsText);

		formToolkit.adapt(maxResultsText, true, true);
		maxResultsText.addListener(SWT.Verify, new Listener() {

			@Override
			public void handleEvent(Event e) {
				String maxResults = e.text;

				/*
				 * Once the text has 10 characters, prevent further insertions
				 */
				if(maxResults.length() > 0) {
					String text = ((Text) e.widget).getText();
					if(text.length() >= 10) {
						e.doit = false;
						return;
					}
				}

				char[] chars = new char[maxResults.length()];
				maxResults.getChars(0, chars.length, chars, 0);

				// Only digits are allowed
				for(int i = 0; i < chars.length; i++) {
					if(!('0' <= chars[i] && chars[i] <= '9')) {
						e.doit = false;
						return;
					}
				}
			}
		});

		maxResultsText.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				setRunButtonState();
			}
		});

		Label lblResults = new Label(searchContainer, SWT.NONE);
		FormData fd_lblResults = new FormData();
		fd_lblResults.left = new FormAttachment(maxResultsText, 6);
		fd_lblResults.top = new FormAttachment(lblMaximumResultLimit, 0, SWT.TOP);
		lblResults.setLayoutData(fd_lblResults);
		formToolkit.adapt(lblResults, true, true);
		lblResults.setText(Messages.AddAssetsDlg_22);

		btnRun = new Button(searchContainer, SWT.NONE);
		final FormData fd_btnRun = new FormData();
		fd_btnRun.right = new FormAttachment(100, -10);
		fd_btnRun.bottom = new FormAttachment(100, -10);
		btnRun.setLayoutData(fd_btnRun);
		formToolkit.adapt(btnRun, true, true);
		btnRun.setText(Messages.AddAssetsDlg_23);
		btnRun.setEnabled(false);
		btnRun.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				logger.debug("Entering widgetSelected in AddAssetsDlg SQL Search Run button.");

				// The wait cursor is restored and disposed in the finally block, which also runs
				// on the early return from the catch block.
				Cursor current = shell.getCursor();
				Cursor wait = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
				shell.setCursor(wait);

				// The object store was stored on the tab folder by selectSavedSearchTab when the
				// search node was selected.
				ObjectStore os = (ObjectStore)tabFolder.getData("ObjectStore");
				String sql = sqlText.getText();
				maxSearchResults = (int) Math.min(Long.parseLong(maxResultsText.getText()), Integer.MAX_VALUE);
				// A limit of 0 means "no explicit limit" and is replaced by a cap of 50000. This
				// value then also caps the page size in searchCEObjectSet and the row count in
				// addCEObjectsToTable.
				maxSearchResults = (maxSearchResults == 0) ? 50000 : maxSearchResults;

				stackLayoutResultsStackContainer.topControl = resultsPanel;


				/*
				 * Initialize the page iterator for the search results to null prior to querying the Content
				 * Engine, so that the iterator from the previous query is not kept if the query fails.
				 */
				IndependentObjectSet ios = null;
				// sqlNotRunYet tells a failure of the query itself apart from a failure while
				// reading the first page. Each case gets its own label on the exception panel.
				boolean sqlNotRunYet = true;
				// The iterator and counter are reset before querying, so that a failed query
				// leaves no page iterator from the previous run. hasMoreSearchResults then reports
				// false in the catch block below.
				itPageIndependentObject = null;
				counterSearchResults = 0;
				// previouslySelectedNode was set to the selected tree node at the end of the tree
				// selection listener. Run is only reachable after such a selection, so it is
				// expected to be non-null here. Its cached results are cleared along with those of
				// the current search node.
				previouslySelectedNode.removeChildren();
				GCDNode parent = getCurrentSearchNode();
				parent.removeChildren();
				tableViewer.refresh(parent);
				displayLoadingMsg();

				logger.debug(NLS.bind(Messages.AddAssetsDlg_17, sql));

				try {
					ignoredSearchObjects = 0;

						ios = searchCEObjectSet(os, sql);
						sqlNotRunYet = false;

						if(ios != null) {
							counterSearchResults = 0;
						itPageIndependentObject = new PageIteratorEnh(ios.pageIterator());;
						addMoreSearchResults();
							selectSearchResultsTab();
						}

				} catch(Exception ex) {
					String label = sqlNotRunYet ? Messages.AddAssetsDlg_28 : Messages.AddAssetsDlg_29;
					String msg = ex.getMessage();
					// When the exception has no message, the text of its cause is shown instead.
					if (msg == null) {
						msg =  ex.getCause() != null ? ex.getCause().toString() : ex.toString();
					}
					logger.debug(msg, ex);
					selectExceptionTab(label, msg);

					/*
					 * Update the number of results message and set enablement of buttons.
					 */
					boolean hasMoreChildren = hasMoreSearchResults();
					updateNumberOfResultsMsg(hasMoreChildren);

					logger.debug("Exiting widgetSelected in AddAssetsDlg SQL Search Run button after exception.");
					return;

				} finally {
					shell.setCursor(current);
					wait.dispose();
				}
				logger.debug("Exiting widgetSelected in AddAssetsDlg SQL Search Run button.");
			}
		});

		tabItemSearchResults = new CTabItem(tabFolder, SWT.NONE);
		tabItemSearchResults.setText(Messages.AddAssetsDlg_tbtmResults_text);

		resultsStackContainer = new Composite(tabFolder, SWT.NONE);
		tabItemSearchResults.setControl(resultsStackContainer);
		formToolkit.adapt(resultsStackContainer);
		formToolkit.paintBordersFor(resultsStackContainer);
		stackLayoutResultsStackContainer = new StackLayout();
		resultsStackContainer.setLayout(stackLayoutResultsStackContainer);

		resultsPanel = new Composite(resultsStackContainer, SWT.NONE);
		formToolkit.adapt(resultsPanel);
		formToolkit.paintBordersFor(resultsPanel);
		resultsPanel.setLayout(new FillLayout(SWT.HORIZONTAL));

		tableViewer = new TableViewer(resultsPanel, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(new GCDTreeContentProvider());
		tableViewer.setLabelProvider(new GCDListLabelProvider());
		tableViewer.setSorter(new AddAssetsSorter());

		table = tableViewer.getTable();
		table.setHeaderVisible(true);

		table.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
				// A double-click adds rows only when exactly one row is selected.
				int count = table.getSelectionCount();
					if(count != 1) {
					return;
					}
				int index = table.getSelectionIndex();
				if(index == -1) {
					return;
				}

				addAssets();
			}
			@Override
			@SuppressWarnings("boxing")
			public void mouseDown(MouseEvent e) {
				int index = table.getSelectionIndex();

				// If there is no selection then hide the popup menu
				if(index == -1) {
					table.setMenu(null);
					return;
				}

				int numAssetsSelected = table.getSelectionCount();
				// Set the label text based on the number of rows selected
				if(numAssetsSelected > 1) {
					openItem.setText(Messages.AddAssetsDlg_3);
				} else {
					openItem.setText(Messages.AddAssetsDlg_4);
				}

				// Show the popup menu
				table.setMenu(menu);
			}
		});

		/*
		 * Create the columns for the table
		 */
		createTableColumn(table, Messages.AddAssetsDlg_5, true, 120, 0, listener);
		createTableColumn(table, Messages.AddAssetsDlg_14, true, 120, 1, listener);
		createTableColumn(table, Messages.AddAssetsDlg_6, true, 120, 2, listener);
		createTableColumn(table, Messages.AddAssetsDlg_1, true, 120, 3, listener);
		createTableColumn(table, Messages.AddAssetsDlg_7, true, 120, 4, listener);
		createTableColumn(table, Messages.AddAssetsDlg_8, true, 120, 5, listener);
		createTableColumn(table, Messages.AddAssetsDlg_9, true, 120, 6, listener);
		createTableColumn(table, Messages.AddAssetsDlg_10, true, 120, 7, listener);
		// These two columns are hidden, with width 0, cannot be moved, and have no sort listener.
		createTableColumn(table, "Connection Point", false, 0, 8, null);
		createTableColumn(table, "Isolated Region", false, 0, 9, null);
		// GTK reports width 0 until the table is laid out, so the widths to restore start known.
		tableViewer.setData(containerNameWidth, Integer.valueOf(120));
		tableViewer.setData(symbolicNameWidth, Integer.valueOf(120));


		/*
		 * Filter so that only selections from models for the table appear
		 */
		tableViewer.addFilter(new ViewerFilter() {
			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				boolean retVal = true;
				ViewFilter vf = ((Node) element).getViewFilter();
				if(vf.has(ViewFilter.RESULT)) {
					retVal = true;
				} else {
					retVal = false;
				}

				return retVal;
			}
		});

		tableViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				/*
				 * Enable the Add button where there is a selection, disable it when there is not.
				 */
				if(event.getSelection().isEmpty()) {
					btnAdd.setEnabled(false);
				} else {
					btnAdd.setEnabled(true);
				}
			}
		});
		// Exception Panel
		exceptionPanel = new Composite(resultsStackContainer, SWT.NONE);
		formToolkit.adapt(exceptionPanel);
		formToolkit.paintBordersFor(exceptionPanel);
		exceptionPanel.setLayout(new FormLayout());

		lblException = new Label(exceptionPanel, SWT.NONE);
		FormData fd_lblException = new FormData();
		fd_lblException.right = new FormAttachment(100, -12);
		fd_lblException.left = new FormAttachment(0, 8);
		fd_lblException.top = new FormAttachment(0, 26);
		lblException.setLayoutData(fd_lblException);
		formToolkit.adapt(lblException, true, true);
		lblException.setText(Messages.AddAssetsDlg_28);

		txtException = new Text(exceptionPanel, SWT.BORDER | SWT.WRAP | SWT.MULTI);
		FormData fd_txtException = new FormData();
		fd_txtException.right = new FormAttachment(100, -10);
		fd_txtException.left = new FormAttachment(0, 8);
		fd_txtException.top = new FormAttachment(lblException, 6);
		fd_txtException.bottom = new FormAttachment(100, -10);
		txtException.setLayoutData(fd_txtException);
		txtException.setEditable(false);
		formToolkit.adapt(txtException, true, true);

		warningPanel = new Composite(rhsContentPanel, SWT.NONE);
		formToolkit.adapt(warningPanel);
		formToolkit.paintBordersFor(warningPanel);

		Label lblSavedSearchDoes = new Label(warningPanel, SWT.WRAP | SWT.HORIZONTAL);
		lblSavedSearchDoes.setBounds(10, 10, 394, 278);
		formToolkit.adapt(lblSavedSearchDoes, true, true);
		lblSavedSearchDoes.setText(Messages.AddAssetsDlg_lblSavedSearchDoes_text);

		// Now that the tree has been created, populate it with the nodes for this domain
		root = new DomainNode(cpedom, this);

		treeViewer.setInput(root);

		selectResultsTab();

		return parent;
	}

	/**
	 * Adds the next page of search results to the table, unless the maximum number of results has been reached or
	 * no more results are available.
	 *
	 */
	private boolean addOnePageOfCEObjectsToTable(GCDNode parent) {
		logger.debug(new StringBuilder("Entering addOnePageOfCEObjectsToTable in AddAssetsDlg with counterSearchResults = ").append(counterSearchResults).append(".").toString());

		boolean addedPage = true;
		// This requires itPageIndependentObject to be non-null. Once the limit is reached, no
		// further page is fetched even if the server has more.
		if(counterSearchResults < maxSearchResults && itPageIndependentObject.hasNext()) {
			itPageIndependentObject.nextPage();
			Object[] ceObjects = itPageIndependentObject.getCurrentPage();
			addCEObjectsToTable(parent, ceObjects);
		} else {
			addedPage = false;
		}

		logger.debug(new StringBuilder("Exiting addOnePageOfCEObjectsToTable in AddAssetsDlg with addedPage = ").append(addedPage).append(".").toString());
		return addedPage;
	}

	/**
	 * Adds the CE Objects in the passed array to the table, up to the maximum number of search results.
	 *
	 * @param ceObjects array of document objects
	 * @return number of objects passed in
	 */
	private int addCEObjectsToTable(GCDNode parent, Object[] ceObjects) {
		logger.debug(new StringBuilder("Entering addCEObjectsToTable in AddAssetsDlg with ceObjects.length = ").append(ceObjects.length).append(".").toString());

		GCDNode node = null;

		try {
			int numCEObjects = ceObjects.length;
			// The loop stops when the page runs out or when the result limit is reached, whichever
			// comes first. For example, with counterSearchResults at 480, a limit of 500 and a
			// page of 50, only 20 nodes are added and the rest of the page is dropped.
			for(int i = 0; i < numCEObjects & counterSearchResults < maxSearchResults; i++) {
				IndependentObject ceObject = (IndependentObject) ceObjects[i];

				node = GCDNode.GCDNodeFactory.create(parent, ceObject);

				/*
				 * Load the id and class description of the node, then add it to the parent and count it.
				 * Objects for which no node can be created are logged and skipped.
				 */
				if(node != null) {
					node.get_Id();
					node.get_ClassDescription();
					parent.add_Child(node);
					counterSearchResults++;
				} else {
					ignoredSearchObjects++;
					// The first nine skipped objects are each logged with their class and
					// identity. The tenth logs a single summary message, and later ones are
					// silent. The counter is reset only when Run is pressed.
					if (ignoredSearchObjects < 10) {
					String msg = NLS.bind(Messages.AddAssetsDlg_15, ceObject.getClassName(), ceObject.getObjectReference().getObjectIdentity());
					logger.warn(msg);
					}
					else if (ignoredSearchObjects == 10) {
						logger.warn(Messages.AddAssetsDlg_16);
					}
				}
			}

			/*
			 * Update the table once with all of the children.
			 */
			this.tableViewer.refresh(parent);

			logger.debug(new StringBuilder("Exiting addCEObjectsToTable in AddAssetsDlg with counterSearchResults = ").append(counterSearchResults).append(".").toString());
			// This returns the length of the array passed in, not the number of nodes added.
			// Skipped objects and objects past the limit are still counted in it.
			return numCEObjects;
		} catch(RuntimeException re) {
			logger.debug("Exiting addCEObjectsToTable in AddAssetsDlg with exception.", re);
			throw re;
		}
	}

	private GCDNode getCurrentSearchNode() {
		// The tree selection listener sets one of these keys and clears the other, so at most one
		// is non-null. SearchNode is checked first.
		GCDNode parent = (GCDNode) table.getData("SearchNode");
		if (parent == null) {
			parent = (GCDNode) table.getData("SavedSearchDocumentNode");
		}
		return parent;
	}

	/**
	 * Adds more search results to the table, if available.
	 */
	public void addMoreSearchResults() {
		FDMHourglass hourglass = null;

		logger.debug("Entering addMoreSearchResults in AddAssetsDlg.");
		try {
			hourglass = new FDMHourglass(getShell());

			displayLoadingMsg();

			GCDNode parent = getCurrentSearchNode();
			addOnePageOfCEObjectsToTable(parent);

			/*
			 * Update the number of results message.
			 */
			boolean hasMoreChildren = hasMoreSearchResults();
			updateNumberOfResultsMsg(hasMoreChildren);
		} finally {
			if(hourglass != null)
				hourglass.clear();

			logger.debug("Exiting addMoreSearchResults in AddAssetsDlg.");
		}
	}

	/**
	 * Sets up the attributes of the table columns.
	 *
	 * @param parent the table that the column will be added to.
	 * @param label the column's label
	 * @param resizeable whether or not the column can be moved by the user
	 * @param width the width of the columns
	 * @param data the columns index.
	 * @param listener the Sorter listener for the table columns
	 * @return the column added to the table
	 */
	private TableColumn createTableColumn(Table parent, String label, boolean resizeable,
			int width, int data, SelectionListener listener) {
		TableColumn col = new TableColumn(parent, SWT.LEFT); // Aligns the column to the left.
		col.setText(label); // Title on the columns.
		// The flag controls whether the user can drag the column to a new position.
		col.setMoveable(resizeable);
		col.setWidth(width);
		col.setData(Integer.valueOf(data));

		if (listener != null)
		col.addSelectionListener(listener);

		return col;
	}

	private void forceContentPanelRedraw() {
		// Shrinking the tab folder by 5 pixels and restoring it forces a relayout after the tab
		// height changes. Setting the same bounds twice would not trigger one.
		Rectangle b = rhsContentPanel.getClientArea();
		b.width -= 5;
		b.height -= 5;
		tabFolder.setBounds(b);
		b.width += 5;
		b.height += 5;
		tabFolder.setBounds(b);
	}

	private void showTabs() {
		tabFolder.setTabHeight(this.tabHeight);
		forceContentPanelRedraw();
	}

	private void hideTabs() {
		tabFolder.setTabHeight(0);
		forceContentPanelRedraw();
	}

	/**
	 * Displays a warning in the result set panel.
	 */
	public void selectWarningTab() {
		stackLayoutRHSContentPanel.topControl = warningPanel;
		rhsContentPanel.layout();
	}

	public void selectResultsTab() {
		stackLayoutRHSContentPanel.topControl = tabFolder;
		rhsContentPanel.layout();

		this.tabFolder.setFocus();
		this.treeViewer.getTree().setFocus();

		// The results tab is selected with its tabs hidden, so the plain tree-children view shows
		// no tab strip.
		tabFolder.setSelection(this.tabItemSearchResults);
		stackLayoutResultsStackContainer.topControl = resultsPanel;

		hideTabs();
	}

	public void selectExceptionTab(String label, String msg) {
		this.lblException.setText(label);
		this.txtException.setText(msg);

		stackLayoutRHSContentPanel.topControl = tabFolder;
		rhsContentPanel.layout();

		this.tabFolder.setFocus();
		this.treeViewer.getTree().setFocus();

		tabFolder.setSelection(this.tabItemSearchResults);
		stackLayoutResultsStackContainer.topControl = exceptionPanel;

		// Tabs are shown so the user can switch back to the SQL tab after a failure.
		showTabs();
	}

	/**
	 * selectResultsTab resets the panels first. The saved-search tab is then selected over it with
	 * tabs visible.
	 */
	public void selectSavedSearchTab(ObjectStore os, String sql, int maxResults) {
		selectResultsTab();

		this.sqlText.setText(sql);
		this.maxResultsText.setText(Integer.toString(maxResults));

		tabFolder.setData("ObjectStore", os);
		tabFolder.setData("SQL", sql);
		tabFolder.setData("MaxResults", maxResults);

		showTabs();

		stackLayoutRHSContentPanel.topControl = tabFolder;
		stackLayoutResultsStackContainer.topControl = resultsPanel;
		tabFolder.setSelection(this.tabItemSavedSearch);
		rhsContentPanel.layout();
		tabFolder.setFocus();
		treeViewer.getTree().setFocus();
	}

	/**
	 * Show Results panel of Add Assets dialog
	 */
	public void selectSearchResultsTab() {
		this.stackLayoutRHSContentPanel.topControl = tabFolder;
		this.stackLayoutResultsStackContainer.topControl = resultsPanel;
		tabFolder.setTabHeight(this.tabHeight);
		tabFolder.setSelection(this.tabItemSearchResults);
		this.rhsContentPanel.layout();
		tabFolder.setFocus();
		this.treeViewer.getTree().setFocus();
		showTabs();
	}

	/**
	 * A button bar is where all the buttons of the dialog are grouped together.
	 */
	@Override
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.makeColumnsEqualWidth = false;
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_CENTER);
		composite.setLayoutData(data);
		composite.setFont(parent.getFont());

		createButtonsForButtonBar(composite);

		return composite;
	}

	private void displayLoadingMsg() {
		final String msg = "Loading...";

		/*
		 * Disable the More button
		 */
		this.btnMore.setEnabled(false);

		/*
		 * Show the loading message in the panel
		 */
		this.lblNumResultsMsg.setText(msg);
		this.lblNumResultsMsg.setVisible(true);
		this.lblNumResultsMsg.redraw();
	}

	private void showMoreAndAddAllButtons(final boolean show) {
		this.btnMore.setVisible(show);
		this.btnAddAll.setVisible(show);
	}

	private void updateNumberOfResultsMsg(final boolean hasMoreChildren) {

		/*
		 * Create the message
		 */
		int numResults = tableViewer.getTable().getItemCount();
		// The count is the number of rows the table currently shows after filtering, not
		// counterSearchResults.
		String msg = NLS.bind(Messages.AddAssetsDlg_26, Integer.valueOf(numResults));

		/*
		 * Enable or disable the More button
		 */
		this.btnMore.setEnabled(hasMoreChildren);

		/*
		 * Show the number of results in the panel
		 */
		this.lblNumResultsMsg.setText(msg);
		this.lblNumResultsMsg.setVisible(true);
		this.lblNumResultsMsg.redraw();

		/*
		 * Update the enablement of the Add all button
		 */
		btnAddAll.setEnabled(numResults>0);
	}

	/**
	 * Creates the More, Add All, Add and Close buttons on the button bar
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		lblNumResultsMsg = new Label(parent, SWT.CENTER);
		lblNumResultsMsg.setText(Messages.AddAssetsDlg_30);
		lblNumResultsMsg.setVisible(false);

		// These IDs are mapped in buttonPressed: NEXT_ID is More, SELECT_ALL_ID is Add All and
		// PROCEED_ID is Add. Cancel falls through to Dialog's default handling.
		btnMore = createButton(parent, IDialogConstants.NEXT_ID, Messages.AddAssetsDlg_25, false);
		btnAddAll = createButton(parent, IDialogConstants.SELECT_ALL_ID, Messages.AddAssetsDlg_24, false);
		btnAdd = createButton(parent, IDialogConstants.PROCEED_ID, Messages.AddAssetsDlg_11, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
		this.btnMore.setEnabled(false);
		this.btnAdd.setEnabled(false);
		btnAddAll.setEnabled(false);
	}

	/**
	 * The buttonPressed() method is used to determine how to respond when a button is pressed.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		switch(buttonId)
		{
		case IDialogConstants.PROCEED_ID:
			addAssets();
			break;
		case IDialogConstants.NEXT_ID:
			addMoreResultsToTable();
			break;
		case IDialogConstants.SELECT_ALL_ID:
			// Add All asks for confirmation first and reminds the user that the current result
			// limit still applies.
			boolean confirmed = MessageDialog.openQuestion(Plugin.getShell(), "Add All Results to Export Manifest",
				new StringBuilder("Are you sure you want to add all of the results from the query into the export manifest, including any results not yet displayed?\n\nUp to the maximum of ")
				.append(this.maxSearchResults).append(" results will be added.").toString());
			if (confirmed) this.addAllAssets();
			break;
				default:
				super.buttonPressed(buttonId);
			break;
		}
	}

	/**
	 * Set the initial size of the dialog window
	 */
	@Override
	protected Point getInitialSize() {
		return new Point(900, 600);
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		return initialLocation != null ? initialLocation : super.getInitialLocation(initialSize);
	}

	/**
	 * The dialog is resizable to allow for resizing of the table's viewing area
	 */
	@Override
	protected boolean isResizable() {
		return true;
	}


	/**
	 * Open the dialog
	 */
	@Override
	public int open() {
		// The dialog does not block in open() (see the constructor). The Add button can only be
		// disabled once super.open() has created it. pumpMessages then runs the event loop until
		// the shell is disposed, so this method returns only after the dialog closes.
		int retVal = super.open();
		btnAdd.setEnabled(false);
		pumpMessages();
		return retVal;
	}

	protected void pumpMessages ()
	{
		Shell sh = getShell ();
		Display disp = sh.getDisplay ();

		// This dispatches events until the dialog shell is disposed, sleeping whenever the queue
		// is empty.
		while (!sh.isDisposed ()) {
			if (!disp.readAndDispatch ())
				disp.sleep ();
		}
		disp.update ();
	}

	/**
	 * Adds all of the remaining results of a search to the export manifest, using the saved page iterator.
	 */
	public void addAllAssets() {
		FDMHourglass hourglass = null;

		logger.debug("Entering addAllAssets in AddAssetsDlg.");
		try {
			hourglass = new FDMHourglass(getShell());

			addRemainingSearchResultsToManifest();
		} finally {
			if(hourglass != null)
				hourglass.clear();

			logger.debug("Exiting addAllAssets in AddAssetsDlg.");
		}
	}


	/**
	 * Selects all the table entries and adds them to the export manifest.
	 */
	public void addAllTableEntriesToManifest() {
		logger.debug("Entering addAllTableEntriesToManifest in AddAssetsDlg.");

		tableViewer.getTable().selectAll();

		// When the last object-store prompt is refused, the selection is left in place and this
		// returns early.
		boolean confirmed = addAssets();
		if (!confirmed) {
			logger.debug("Exiting addAllTableEntriesToManifest in AddAssetsDlg with confirmed = false.");
			return;
		}

		tableViewer.getTable().deselectAll();

		logger.debug("Exiting addAllTableEntriesToManifest in AddAssetsDlg.");
	}

	/**
	 * Adds the search results of the node selected in the tree to the export manifest, continuing from the saved page
	 * iterator.
	 */
		public void addRemainingSearchResultsToManifest() {
		logger.debug("Entering addRemainingSearchResultsToManifest in AddAssetsDlg.");

		final TreeSelection sel = (TreeSelection) treeViewer.getSelection();
		GCDNode node = (GCDNode)sel.getFirstElement();
		// The node comes from the tree selection, and the saved iterator continues from wherever
		// paging stopped.
		AddAllResultsDlg.execute3(this, node, itPageIndependentObject);

		logger.debug("Exiting addRemainingSearchResultsToManifest in AddAssetsDlg.");
	}

	/**
	 * Indicates whether or not search results are available to retrieve and are under the specified maximum.
	 */
	public boolean hasMoreSearchResults() {

		// More results are only available when all three hold: the limit has not been reached, a
		// query has produced an iterator, and the iterator has another page.
		boolean hasMoreResults = counterSearchResults < this.maxSearchResults && itPageIndependentObject != null && itPageIndependentObject.hasNext();
		return hasMoreResults;
	}

	/**
	 * Adds another page of results to the table and scrolls to the first new row.
	 */
	public void addMoreResultsToTable() {
		FDMHourglass hourglass = null;

		try {
			hourglass = new FDMHourglass(getShell());

			displayLoadingMsg();

			// For example, with 500 rows before and 1000 after, the table scrolls so that row 500
			// is at the top. Nothing scrolls when no rows were added.
			int numItemsBeforeAdding = tableViewer.getTable().getItemCount();

			addMoreSearchResults();

			int numItemsAfterAdding = tableViewer.getTable().getItemCount();
			if(numItemsAfterAdding > numItemsBeforeAdding) {
				tableViewer.getTable().setTopIndex(numItemsBeforeAdding);
			}
		} finally {
			if(hourglass != null)
				hourglass.clear();
		}
	}

	/**
	 * Adds the rows selected in the table to the export manifest. For a selected object store the user is asked to
	 * confirm before its assets are added; the last answer is returned.
	 */
	public boolean addAssets() {
		logger.debug("Entering addAssets in AddAssetsDlg.");

		// This holds the answer to the last object-store prompt. Other selected rows are always
		// added, and observers are notified even when no rows were collected.
		boolean confirmed = true;

		FDMHourglass hourglass = null;
		try {
			hourglass = new FDMHourglass(getShell());

			Vector<SelectedRow> rows = new Vector<SelectedRow>();
			IStructuredSelection a = (IStructuredSelection) tableViewer.getSelection();
			Iterator<GCDNode> it = a.iterator();
			while(it.hasNext()) {
				GCDNode node = it.next();
				if(node instanceof ObjectStoreNode) {
					String msg = NLS.bind(Messages.AddAssetsDlg_12, node.getName());
					 // Each selected object store is confirmed separately. Refusing one skips only
					 // that store's assets.
					 confirmed = MessageDialog.openQuestion(getShell(), Messages.AddAssetsDlg_13, msg);
					if (confirmed) {
						this.addManifestRows(rows, (ObjectStoreNode) node);
					}
				} else {
					SelectedRow row = new SelectedRow(node);
					rows.add(row);
				}
			}

			this.observable.setChanged();
			this.observable.notifyObservers(rows);
		} finally {
			if(hourglass != null)
				hourglass.clear();
		}

		logger.debug("Exiting addAssets in AddAssetsDlg with confirmed = " + confirmed + ".");
		return confirmed;
	}

	@SuppressWarnings("boxing")
	private void addManifestRows(Vector<SelectedRow> rows, ObjectStoreNode node) {
		FDMHourglass hourglass = null;

		try {
			hourglass = new FDMHourglass(getShell());

			// Asset categories are added in this fixed order, all with the object store node as
			// parent.
			ObjectStore lib = node.getObjectStore();

			// Add choicelists
			ChoiceListSet cvls = lib.get_ChoiceLists();
			addManifestRows(rows, node, cvls);

			// Add global property definitions
			PropertyTemplateSet globalPropDefs = lib.get_PropertyTemplates();
			addManifestRows(rows, node, globalPropDefs);

			// Add all Class Definitions
			Object[] classes = new ClassesNode(node).getChildren();
			addManifestRows(rows, node, classes);

			// Add Folders and Documents
			RootFolderNode folderNode = new RootFolderNode(node);
			addManifestRow(rows, folderNode);

			// Add XML Property Mapping Scripts
			XMLPropertyMappingScriptSet XPMSs = lib.get_XMLPropertyMappingScripts();
			addManifestRows(rows, node, XPMSs);

			// Add Change Preprocessor Actions
			try
			{
				CmChangePreprocessorActionSet changePreprocessorActions = lib.get_ChangePreprocessorActions();
				addManifestRows(rows, node, changePreprocessorActions);
			}
			catch (EngineRuntimeException e)
			{
				// ExceptionCode.API_PROPERTY_NOT_IN_CACHE is ignored; any other exception is rethrown.
				if (e.getExceptionCode() != ExceptionCode.API_PROPERTY_NOT_IN_CACHE)
				{
					throw e;
				}
			}

			// Add document lifecycle actions
			DocumentLifecycleActionSet lifecycleActions = lib.get_DocumentLifecycleActions();
			addManifestRows(rows, node, lifecycleActions);
			DocumentLifecyclePolicySet lifecyclePolicies = lib.get_DocumentLifecyclePolicies();
			addManifestRows(rows, node, lifecyclePolicies);

			// Add Event Actions
			EventActionSet events = lib.get_EventActions();
			addManifestRows(rows, node, events);

			// Add Storage Policies
			StoragePolicySet StoragePolicies = lib.get_StoragePolicies();
			addManifestRows(rows, node, StoragePolicies);

			// Add Document Classification Actions
			DocumentClassificationActionSet docClassificationActions = lib.get_DocumentClassificationActions();
			addManifestRows(rows, node, docClassificationActions);

			// Add Security Policies
			SecurityPolicySet secPolicies = lib.get_SecurityPolicies();
			addManifestRows(rows, node, secPolicies);
		}
		finally {
			if(hourglass != null)
				hourglass.clear();
		}
	}

	/**
	 * Wraps objects retrieved from the CPE in a node and adds them to the manifest.
	 *
	 * @param rows vector of selected rows to add
	 * @param parent FNRCP parent node for the object
	 * @param set collection of objects to add to the export manifest
	 */
	@SuppressWarnings("boxing")
	private void addManifestRows(Vector<SelectedRow> rows, GCDNode parent, IndependentObjectSet set) {
		Iterator<IndependentObject> itSet = set.iterator();
		while(itSet.hasNext()) {
			IndependentObject obj = itSet.next();
			GCDNode node = GCDNode.GCDNodeFactory.create(parent, obj);
			addManifestRow(rows, node);
		}
	}

	/**
	 * Receives an array of FNRCP nodes and recursively adds them to the manifest.
	 *
	 * @param rows vector of selected rows to add
	 * @param parent FNRCP parent node for the object
	 * @param classes collection of FNRCP nodes to add to the export manifest
	 */
	@SuppressWarnings("boxing")
	private void addManifestRows(Vector<SelectedRow> rows, GCDNode parent, Object[] classes) {
		// Grouping nodes are flattened recursively, and all their leaves are added under the same
		// parent. Elements of any other type are skipped without notice.
		for(int i = 0; i < classes.length; i++) {
			Object node = classes[i];
			if(node instanceof ReplicableClassDefintionNode) {
				addManifestRow(rows, (ReplicableClassDefintionNode)node);
			} else if(node instanceof OtherClassNode) {
				addManifestRow(rows, (OtherClassNode)node);
			} else if(node instanceof DocumentClassNode) {
				addManifestRow(rows, (DocumentClassNode)node);
			} else if(node instanceof OtherClassesNode) {
				OtherClassesNode otherNode = (OtherClassesNode)node;
				Object[] otherClasses = otherNode.getChildren();
				addManifestRows(rows, parent, otherClasses);
			} else if (node instanceof AbsPersistNode) {
				AbsPersistNode otherNode = (AbsPersistNode)node;
				Object[] otherClasses = otherNode.getChildren();
				addManifestRows(rows, parent, otherClasses);
			} else if (node instanceof AbsQueNode) {
				AbsQueNode otherNode = (AbsQueNode)node;
				Object[] otherClasses = otherNode.getChildren();
				addManifestRows(rows, parent, otherClasses);
			} else if (node instanceof AbsSeqNode) {
				AbsSeqNode otherNode = (AbsSeqNode)node;
				Object[] otherClasses = otherNode.getChildren();
				addManifestRows(rows, parent, otherClasses);
			}
		}
	}

	/**
	 * Add a single node (from one of the above functions).
	 *
	 * @param rows vector of selected rows to add
	 * @param node FNRCP node
	 */
	private void addManifestRow(Vector<SelectedRow> rows, GCDNode node) {
		// A null node, which the factory can return, adds no row.
		if(node != null) {
			SelectedRow row = new SelectedRow(node, ExportManifestParser.allIncludeOptions, Messages.ExportManifestEditor_6);
			rows.add(row);
		}
	}


	/**
	 * Does nothing.
	 */
	public synchronized void handleTreeRefreshEvent() {
	}



	/**
	 * Waits until the tree is idle, then updates the changed element in the UI thread.
	 *
	 * @param o
	 *            the changed element
	 * @param arg
	 *            unused
	 */

	@Override
	public void update(Observable o, Object arg) {

		new Job("Test") {

			@Override
			protected IStatus run(IProgressMonitor progress) {

				// This polling runs in a background job, so waiting for the tree does not block
				// the UI thread. An interrupt is ignored and the wait goes on.
				while (treeViewer.isBusy()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						// Do nothing
					}
				}

				// The tree is updated in a UIJob because SWT widgets may only be accessed on the
				// UI thread.
				UIJob updateJob = new UIJob("UI Job") {

					@Override
					public IStatus runInUIThread(
						IProgressMonitor monitor) {

						// The observed object itself is the element refreshed in the tree.
						treeViewer.update(o, null);

						return Status.OK_STATUS;
					}
				};
				updateJob.schedule();

				return Status.OK_STATUS;
			}

		}.schedule();
	}

}
