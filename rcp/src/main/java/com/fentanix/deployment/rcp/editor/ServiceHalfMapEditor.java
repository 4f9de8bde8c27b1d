package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.ServiceHashMap;
import com.fentanix.deployment.common.ServiceLoader;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.model.DeployEditorInput;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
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
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * <p>
 * Service HalfMap Editor
 * <p>
 * Multi-page editor for a service half map file, with one table page
 * per service type found in the file.
 * <p>
 * @see com.fentanix.deployment.rcp.editor.ServiceDataMapEditor
 * @see com.fentanix.deployment.rcp.model.DeployEditorInput
 *
 */
public class ServiceHalfMapEditor extends MultiPageEditorPart implements  ITreeNodes {

	private boolean dirty = false;
	private boolean somethingIsDirty = false;

	@SuppressWarnings ( "unchecked")
	private HashMap<String, TreeSet<Service>> map = null;
	private Vector<String> serviceTypes;
	private String serviceHalfMapFilename;
	private IEditorInput input;
	private Vector<Table> tables = new Vector<Table>();
	public static final String ID =
		"com.fentanix.deployment.rcp.editor.ServiceHalfMapEditor";		//$NON-NLS-1$

	private Vector<Composite> comp = new Vector<Composite>();
    private int numColumns  = 0;
    private static final int MAXCOLS = 100;

	/**
	 * Key prefix for resource properties accessing service fields header labels.
	 */
	public static final String SERVICE_LABEL_PREFIX = "ServiceFieldLabel_";	//$NON-NLS-1$

    private TableColumn[] tableCols = new TableColumn[MAXCOLS];
    private ITreeNodeAdapter primaryTreeNode = null;
    private ITreeNodeAdapter myTreeNode = null;
	/**
	 * Saves the tables to the half map file.
	 * @param monitor ProgressMonitor
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {

        // The dirty state is cleared only when the file was written. On failure an error dialog
        // has already been shown and the editor stays dirty.
        if (writeTablesToDisk()) {
        	clearDirtyState();

		    // Update the deploy editor (if one is open for the active environment/id) to trigger a reload
		    DeployEditorInput inp = (DeployEditorInput) input;
		    HalfMap envData = (HalfMap) inp.getModel();
		    // The environment is the half map's parent, and its text names the deploy editor to
		    // reload.
		    String editorName = ((Environment)envData.getParent()).getText();
		    DeployEditorBase.updateOpenEnvironmentEditor(editorName, DeploymentConstants.MapType.SERVICE.toString());
        }
	}


	@Override
	public void setPrimaryTreeNode(ITreeNodeAdapter pri) {
		primaryTreeNode = pri;
	}

	@Override
	public ITreeNodeAdapter getPrimaryTreeNode() {
		return primaryTreeNode;
	}

	@Override
	public void setMyTreeNode(ITreeNodeAdapter myNode) {
		myTreeNode = myNode;
	}

	@Override
	public ITreeNodeAdapter getMyTreeNode() {
		return myTreeNode;
	}

	private void clearDirtyState() {
	    dirty = false; // no longer dirty
	    somethingIsDirty = false; // no longer dirty
	    firePropertyChange(IEditorPart.PROP_DIRTY);
	}


	/**
	 * (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#doSaveAs()
	 */
	public void doSaveAs() {
		// Nothing is written here; isSaveAsAllowed returns false.
		clearDirtyState();
	}

	/**
	 * (non-Javadoc)
	 * Inititializes the editor part with a site and input.
	 * <p>
	 * Subclasses of <code>EditorPart</code> must implement this method.
	 * This method is automatically called when the editor is initially created;
	 * its implementation is responsible for ensuring that the editor has
	 * been properly initialized with the workbench, page, site and input.
	 *
	 * @param site the editor site
	 * @param input the editor input
	 * @exception PartInitException if this editor was not initialized successfully
	 */
	@Override
	public void init(IEditorSite site, IEditorInput inp) throws PartInitException {
		this.input = inp;
        loadMap();
		// loadMap reads the input from this.input rather than getEditorInput, so the field must be
		// set first. The map must also be loaded before the framework calls createPages.
		super.init(site, inp);
	}

	/**
	 * Removes all editor pages, reloads the half map file and re-creates
	 * the pages. Pending changes are discarded.<br>
	 * @param silentMode not used.
	 * @return <code>true</code>
	 */
	public boolean refresh (boolean silentMode) {

		// 1) Remove all editor pages
		Control tabs[] = getContainer().getTabList();
		Composite tab = tabs[0].getParent();
		if (tab instanceof CTabFolder) {
			CTabItem tabItems[] = ((CTabFolder)tab).getItems();
			for (int i=0; i < tabItems.length; i++)
				tabItems[i].dispose();
			((CTabFolder)tab).setTabHeight (-1);
		}
		// comp and tables must be emptied along with the pages, or their indexes would no longer
		// match the new pages.
		for (int i=0; i < comp.size(); i++)
			comp.get(i).dispose();
		comp.clear();
		for (int i=0; i < tables.size(); i++) {
			Table t = tables.get(i);
			t.dispose();
			t = null;
		}
		tables.clear();

		// 2) Reload the file contents and re-create pages
        loadMap();
		createPages();

		// 3) Reset relevant attributes
		setActivePage(0);
		// createPages always adds at least one page, so index 0 exists.
		comp.get(0).setFocus();
		clearDirtyState();

		return true;
	}

	/**
	 * Loads the Half Map file.
	 */
	public void loadMap() {
	    DeployEditorInput inp = (DeployEditorInput)input;
	    serviceHalfMapFilename = inp.getFilename();
	    serviceTypes = Service.getServiceTypes ();
	    map = ServiceLoader.loadServiceDataFromHalfMap (serviceHalfMapFilename);
	}


    /**
     * <p>
     * Determines if any part of this editor has changed
	 * (non-Javadoc)
	 * @see org.eclipse.ui.ISaveablePart#isDirty()
	 * @return true if editor has changed
	 */
	public boolean isDirty() {
		return dirty;
	}


	/**
	 * <p>
     * Save As is not supported by this editor.
	 * @see org.eclipse.ui.ISaveablePart#isSaveAsAllowed()
	 * @return false
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
     * <p>
	 * Creates the pages of the multi-page editor.
	 */
	@Override
    protected void createPages() {

		Iterator<String> e = serviceTypes.iterator();
		while (e.hasNext()) {
			String serviceType = e.next();
		    // Only types that Service.getServiceTypes lists and that are present in the file get a
		    // page, in the order of that list. Save writes only what the pages' tables hold.
		    if (map.containsKey(serviceType))
		    	comp.add (createPropertiesPage(serviceType));
		}

        updateTitle();

        // If no pages exist, create Information Page
        if (getPageCount() == 0) {
    		// With no service pages, the information page is the only page, so its tab is hidden
    		// by setting the tab height to 0.
    		comp.add(createInformationPage());

    		// Hide tab folder ...
    		Control tabs[] = getContainer().getTabList();
    		Composite tab = tabs[0].getParent();
    		if (tab instanceof CTabFolder)
    			((CTabFolder)tab).setTabHeight (0);
        }
	}

	/**
     * <p>
	 * Creates the Information page shown when the half map holds no
	 * service of a known type
	 *
	 * @return Composite object
	 */
	private Composite createInformationPage() {
		Composite container = new Composite(getContainer(), SWT.NONE);
		container.setLayout(new FormLayout());

		//---------- Information Label ...
		final Label thereIsNoLabel = new Label(container, SWT.NONE);
		FormData fd_thereIsNoLabel = new FormData();
		fd_thereIsNoLabel.bottom = new FormAttachment(0, 23);
		fd_thereIsNoLabel.top = new FormAttachment(0, 10);
		fd_thereIsNoLabel.right = new FormAttachment(0, 292);
		fd_thereIsNoLabel.left = new FormAttachment(0, 10);
		thereIsNoLabel.setLayoutData(fd_thereIsNoLabel);
		thereIsNoLabel.setText(Messages.ServiceHalfMapEditor_0);

		// Store the page number
		int index = addPage(container);
		//------- Add label name to the tab item ...
		setPageText(index, Messages.ServiceHalfMapEditor_1);
		return container;
	}

	/**
     * <p>
	 * Creates the page for the specified service type.
	 * Creates a Composite object, and passes it to the createPage method.<br>
	 * @return Composite object
	 */
	private Composite createPropertiesPage(String property) {
		Composite container = new Composite(getContainer(), SWT.NONE);
		container.setLayout(new FormLayout());

		createPage(container, property); // add the table to the page

		// Store the Page number
		int index = addPage(container);
		setPageText(index, property);
		return container;
	}


    /**
     * <p>
     * Write tables to disk.
     */
   private boolean writeTablesToDisk() {

        // Assemble the user entered values into map object
       ServiceHashMap serviceHashMap = new ServiceHashMap();
        Iterator<Table> tableIt = tables.iterator();
        while (tableIt.hasNext()) {
          	Table tbl = tableIt.next();
          	String serviceType = (String)tbl.getData ();
        	int numColumns = tbl.getColumnCount ();
        	int numRows = tbl.getItemCount();
        	for (int r = 0; r < numRows; r++) {
            	// Create a new definition property map, copy over all the properties and attributes...
        	  HashMap<String, String> propertyMap = Service.getServiceProperties(serviceType);
        	  TableItem tblItem = tbl.getItem(r);
        	  String label = tblItem.getText(0);
        	  for (int c = 1; c < numColumns; c++) {
                String globalizedColumnName = tbl.getColumn(c).getText();
                // Headers hold localized labels, so the property name is recovered by a reverse
                // lookup. getColumn uses creation order, not display order, so columns the user
                // has moved still map to the right property.
                String property = ServiceHalfMapEditor.getOriginalColumnLabel(globalizedColumnName);
                // Sensitive cells show only a mask. Their real (encrypted) value sits in the item
                // data under the column index as a string, so the data wins over the shown text
                // when it is present.
                final String data = (String) tblItem.getData(String.valueOf(c));
				final String value = data != null ? data : tblItem.getText(c);
                propertyMap.put (property, value);
              }
          	  serviceHashMap.registerService (serviceType, label, propertyMap);
        	}
        }


	    //----------------------------------------------------------------------------
	    // Write map to disk ...
		try {
	      	DeploymentOpCreateHalfMap.writeHalfMapFile(serviceHashMap, serviceHalfMapFilename, "overwrite"); //$NON-NLS-1$
		  return true;
		}
		catch (AbortOperationException e) {
			String message = Messages.ServiceHalfMapEditor_3;

		    final Throwable cause = e.getCause();
		    // Three messages are possible: a generic one when there is no cause, the cause's
		    // message when it has a non-empty one, and otherwise the exception's own message.
		    if (cause != null) {
		    	String causeMsg = cause.getMessage();
		    	if (causeMsg != null && causeMsg.length() > 0)
		    		message = NLS.bind (Messages.ServiceHalfMapEditor_4, causeMsg);
		    	else
		    		message = NLS.bind (Messages.ServiceHalfMapEditor_5, e.getMessage());
		    }

		    Plugin.openDialog (Plugin.DlgType.ERROR, Messages.ServiceHalfMapEditor_6, message);
		}

      return false;
    } // write tables to disk

    /** create the label that will appear in the column header
    *
    * @param originalName  the name of the column representing the property.
    * @return the localized table column header label, or the original
    * name if no localized label exists
    */
   public static String getGlobalizedColumnLabel (final String originalName) {
       // The resource key is the prefix plus the name, e.g. "ServiceFieldLabel_Name" for "Name".
       // The name itself is returned when no such key exists.
       final String serviceL = Messages.getString(SERVICE_LABEL_PREFIX + originalName,
               originalName);
       return serviceL;
   }
   /**
    * Reverses getGlobalizedColumnLabel over Service.serviceColumnNames. Returns null when no name
    * matches; if two names share a label, the first one wins.
    */
   public static String getOriginalColumnLabel(final String globalizedName) {
        for (int i=0; i < Service.serviceColumnNames.length; i++) {
           final String originalColumnName = Service.serviceColumnNames[i];

           if (getGlobalizedColumnLabel(originalColumnName).equals(globalizedName))
               return originalColumnName;
        }
        return null;
    }

    private TableColumn addTableColumn(Table table, String header) {
        TableColumn newColumnTableColumn = new TableColumn(table, SWT.NONE);
        newColumnTableColumn.setWidth(100);
        newColumnTableColumn.setText(header);
        newColumnTableColumn.setMoveable(true);

        return newColumnTableColumn;
    }

    private void resizeColumnToContent (Table table, int column) {
        TableColumn tableCol = table.getColumn(column);
        tableCol.pack();

        // Deal with column header label ...
        final GC gc = new GC (table.getDisplay().getShells()[0]);
        gc.setFont(table.getFont());
        final String columnHeader = tableCol.getText ();
        // Extra room beside the header text
        final int headerWidth = gc.stringExtent(columnHeader).x + 32 + 10;
        final int colWidth = tableCol.getWidth();
        if (colWidth < headerWidth) {
         tableCol.setWidth (headerWidth);
        }
        gc.dispose ();
     }

    @SuppressWarnings ( "unchecked")
    /**
     * Creates the service page with the specified serviceType.
     * <br> It creates a table with one row per service and adds it to the given container.
     * <p>
     * @param parent The Composite object in which the table will be contained
     * @param serviceType The service name
     */
    public void createPage(Composite parent, final String serviceType) {

      final boolean prefFIPS140ModeEnabled = Preferences.isFIPS140ModeEnabled();
      HashMap<String, Integer> mapProperties = new HashMap<String, Integer>();
      HashMap<Integer, String> mapInverseProperties = new HashMap<Integer, String>();
      int column = 0;
      final HashMap<String, String> propertyMap = Service.getServiceProperties(serviceType);
      Set<String> propertyKeys = propertyMap.keySet();
      Iterator<String> propertyKeysIt = propertyKeys.iterator();
      String globalizedColumnName;

      //-----------------------------------------------------------------------
      // Add a Table (label in first column, one column per property) to parent...

      final Table table = new Table(parent, SWT.SINGLE | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
      FormData fd_table = new FormData();
      fd_table.bottom = new FormAttachment(100, -10);
      fd_table.right = new FormAttachment(100, -10);
      fd_table.top = new FormAttachment(0, 10);
      fd_table.left = new FormAttachment(0, 10);
      table.setLayoutData(fd_table);
      table.setLinesVisible(true);
      table.setHeaderVisible(true);

      String property = "Label"; //$NON-NLS-1$
      globalizedColumnName = ServiceDataMapEditor.getGlobalizedColumnLabel(property);
      tableCols[0] = addTableColumn(table, globalizedColumnName);
      mapProperties.put (property, new Integer(column));
      mapInverseProperties.put(new Integer(column++), property);

      // Indexed by creation order, like tableCols. Column 0, the label, is never marked read-only.
      final boolean[] columnReadOnly = new boolean[MAXCOLS];

      int idx = 1;
      while(propertyKeysIt.hasNext()) {
          // globalize the returned property name (equivalent column name)
          property = propertyKeysIt.next();
          globalizedColumnName = ServiceDataMapEditor.getGlobalizedColumnLabel(property);
          tableCols[idx] = addTableColumn(table, globalizedColumnName);

          // maintain state ...
          mapProperties.put(property, new Integer(column));
          mapInverseProperties.put(new Integer(column++), property);

          // maintain state for data that cannot be modified...
          if ("R".equals (propertyMap.get(property)) || //$NON-NLS-1$
        	      "S".equals (propertyMap.get(property)) && prefFIPS140ModeEnabled) { //$NON-NLS-1$
              columnReadOnly[idx] = true;
          }
          idx++;
      }

      TableItem row;

      // Add rows to the table
      TreeSet<Service> services = map.get(serviceType);
      if (services != null) {
          // determine colors to be used for the editable cells of the table
          float[] editFGColor = table.getForeground().getRGB().getHSB();
          float[] editBGColor = table.getBackground().getRGB().getHSB();
          final Color fgColor = new Color(table.getDisplay(),
                  new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
          final Color bgColor = new Color(table.getDisplay(),
                  new RGB(editBGColor[0], editBGColor[1], 0.9f));
          table.addListener(SWT.Dispose, new Listener() {
              public void handleEvent(Event e) {
                  fgColor.dispose();
                  bgColor.dispose();
              }
          });
          Iterator<Service> serviceIt = services.iterator();
          // put data into table
          while (serviceIt.hasNext()) {
              Service service = serviceIt.next();
              String label = service.getLabel();
              Set<String> propertySet = service.getPropertySet();
              // create row
              row = new TableItem(table, SWT.NONE);
              // name column
              row.setText(0, label);
              row.setBackground(0, bgColor);
              row.setForeground(0, fgColor);
              // other columns
              if (propertySet != null) {
                  Iterator<String> propertyIt = propertySet.iterator();
                  // for each column in the row...
                  while (propertyIt.hasNext()) {
                      property = propertyIt.next();
                      String value = service.getPropertyValue(property);
                      final Integer columnIndex = mapProperties.get(property);
                      // Properties not in the type's property map have no column. They are not
                      // shown, and the save, which reads only the table, does not carry them over.
                      if (columnIndex != null) {
                          int targetCol = columnIndex.intValue();

                          final String propAttr = propertyMap.get(property);

                          if ("S".equals(propAttr)) { //$NON-NLS-1$
                              // The real value goes into the item data keyed by the column index,
                              // e.g. "3" for column 3, and the cell shows a mask. Saving and
                              // editing read the data, not the text.
                              row.setData(String.valueOf(targetCol), value);
                              value = Messages.ServiceHalfMapEditor_7;
                              // if the FIPS140 mode is on, the value of this column will not be editable
                              if (!prefFIPS140ModeEnabled) {
                                  row.setBackground(targetCol, bgColor);
                                  row.setForeground(targetCol, fgColor);
                              }
                          } else
                          if (!"R".equals(propAttr)) { //$NON-NLS-1$
                              row.setBackground(targetCol, bgColor);
                              row.setForeground(targetCol, fgColor);
                          }

                          row.setText(targetCol, value);
                      }
                  }
              }
          } // For each row...
      }

      // Make columns just the right size...
      numColumns = table.getColumnCount ();
      for (int i = 0; i < numColumns; i++) {
        resizeColumnToContent(table, i);
      }
      // Set initial sort indicator on the first property column...
      table.setSortDirection(SWT.UP);
      // Column 0 is the label, so the first property column is index 1.
      table.setSortColumn(tableCols[1]);

      final Listener sortListener = new Listener() {
          int dir = SWT.UP;

          public void handleEvent(Event e) {
              // toggle the sort direction when the sorted column is clicked again,
              // otherwise sort the clicked column ascending
              final TableColumn sortCol = table.getSortColumn();
              final TableColumn curCol = (TableColumn) e.widget;
              dir = table.getSortDirection ();
              if (sortCol == curCol) {
                dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
              } else {
                dir = SWT.UP;
              }

              int index = table.indexOf(curCol);
              final TableItem[] tempdata = table.getItems ();
              Arrays.sort(tempdata, new Comparator<TableItem>() {

                  @Override
				public int compare(TableItem a, TableItem b) {
                      // Text comparison is case-sensitive and lexicographic, so "10" sorts before
                      // "9".
                      if (a.getText(index).equals(b.getText(index))) {
                          return 0;
                      }
                      if (dir == SWT.UP) {
                          return a.getText(index).compareTo(b.getText(index));
                      }
                      return b.getText(index).compareTo(a.getText(index));
                  }

              });
              // Redraw is turned off while the items are rebuilt and is restored in finally, even
              // if copying fails.
              table.setRedraw(false);
              FDMHourglass hourglass = null;
              try {
                // Re-create the items in sorted order
                for (int i=0; i < tempdata.length; i++) {
                    // New items are appended after the existing ones, and each old item is
                    // disposed right after it is copied, so once the loop ends only the sorted
                    // items remain. Copying the data keeps encrypted values with their rows.
                    TableItem item = new TableItem(table, SWT.NONE);

                    for (int j=0; j < table.getColumnCount(); j++) {
                   	 item.setForeground(j, tempdata[i].getForeground(j));
                   	 item.setBackground(j, tempdata[i].getBackground(j));
                   	 item.setText(j, tempdata[i].getText(j));
                   	 item.setData(String.valueOf(j), tempdata[i].getData(String.valueOf(j)));
                   }
                    tempdata[i].dispose();
                }
              } finally {
            	table.setRedraw(true);
            	if (hourglass != null)
            		hourglass.clear();
              }

              table.setSortDirection(dir);
              table.setSortColumn(curCol);
          }
        };
      for (int i = 0; i < numColumns; i++)
        tableCols[i].addListener(SWT.Selection, sortListener);
      final TableEditor editor = new TableEditor(table);
      // A text editor is placed over an editable cell when the user clicks it
      editor.horizontalAlignment = SWT.LEFT;
      editor.grabHorizontal = true;
      table.addMouseListener(new MouseAdapter() {

        // These fields are shared by all clicks on this table and are reset on each mouseDown. The
        // focus and key listeners read them when they fire, not when they are added.
        String originalText = ""; //$NON-NLS-1$
        boolean sensitiveData = false; // true if content is considered sensitive data

        public void mouseDown(MouseEvent event) {
        	int column = -1;
          // Clean up any previous editor control
          Control old = editor.getEditor();
          if (old != null) {
              old.dispose();
          }

          // Identify which item in what column of the table was selected ...
          Point pnt = new Point(event.x, event.y);
          TableItem item = table.getItem(pnt);
          if (item == null) return;
          for (int i = 0, n = table.getColumnCount(); i < n; i++) {
              Rectangle rect = item.getBounds(i);
              if (rect.contains(pnt)) {
                  // A click on a read-only cell leaves column at -1, so no editor opens, although
                  // any previous editor has already been disposed.
                  if (!columnReadOnly[i]) {
                      column = i;
                  }
                  break;

              }
          }

          if (column < 0) {
	          return;
          }

          final Text text = new Text(table, SWT.NONE);
          String data = (String) item.getData(String.valueOf(column));
          // For a sensitive cell the editor starts empty and masked, and originalText holds the
          // stored encrypted value, so a commit compares an encrypted value with an encrypted
          // value.
          if (data != null) {
          	sensitiveData = true;
          	originalText = data;
              text.setEchoChar('*');
              text.setText("");
          } else {
          	sensitiveData = false;
	          originalText = item.getText(column);
	          text.setText(originalText);
          }
          text.setForeground(item.getForeground());
	      text.selectAll();
          text.setFocus();
          // The control that will be the editor must be a child of the Table  ...
          editor.minimumWidth = text.getBounds().width;
          editor.setEditor(text, item, column);
         final int col = column;
          text.addFocusListener(new FocusListener () {
            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
            	if (sensitiveData && text.getText().length() == 0) {
            		item.setText(col, Messages.ServiceHalfMapEditor_10);
            		dirty = somethingIsDirty;
            		firePropertyChange(IEditorPart.PROP_DIRTY);
            		text.dispose();
            		return;
            	}
            	if (!originalText.equals(updateTableItem(text, item, col, sensitiveData, serviceType, mapInverseProperties.get (new Integer(col))))) {
                  dirty = true;
                  firePropertyChange(IEditorPart.PROP_DIRTY);
            	}
            	// somethingIsDirty remembers every committed change, so a later Escape cannot
            	// clear it.
            	somethingIsDirty = somethingIsDirty | dirty;
                text.dispose();
              }
            });
          text.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent e) {
                    // On Return, set the data and dematerialize the text editor
                    char ch = e.character;
                    if (ch == SWT.CR) {
                    	if (!originalText.equals(updateTableItem(text, item, col, sensitiveData, serviceType, mapInverseProperties.get (new Integer(col))))) {
                            dirty = true;
                            firePropertyChange(IEditorPart.PROP_DIRTY);
                    	}
                    	somethingIsDirty = somethingIsDirty | dirty;
                        text.dispose();
                    }

                    // if escape was entered, then reassert the original data
                    // and dematerializes the text editor...
                    if (ch == SWT.ESC) {
                    	if (sensitiveData)
                    		item.setText(col, Messages.ServiceHalfMapEditor_10);
                    	else
                    		item.setText (col, originalText);
                        // Escape puts back the shown value and returns the dirty flag to whatever
                        // earlier committed edits left, dropping only this edit.
                        dirty = somethingIsDirty;
                        firePropertyChange(IEditorPart.PROP_DIRTY);
                        text.dispose();
                    }
                }

                @Override
				public void keyReleased(KeyEvent e) {
                }
            });
          text.addModifyListener(new ModifyListener() {
              public void modifyText(final ModifyEvent e) {
                  String newText = text.getText();
                  dirty = dirty | !originalText.equals(newText);
                  firePropertyChange(IEditorPart.PROP_DIRTY);
                  // Preliminarily update the table item
                  item.setText (col, text.getText ());
              }
              });
      }});
      // writeTablesToDisk reads the service type back from the table data.
      table.setData (serviceType);
      tables.add(table);
    }

    /**
     * Utility function that replaces a table item text with the
     * text entered by the user. Sensitive data is encrypted, stored
     * as the item's custom data and shown masked.
     * <p>
     * @param text Text object where user enters UI update
     * @param item TableItem object being edited
     * @param col Number of the edited column
     * @param sensitiveData true if the column holds sensitive data
     * @param type The service type
     * @param property The property of the edited column
     * @return the new (possibly encrypted) value
     */
    private String updateTableItem(Text text, TableItem item, int col,
			boolean sensitiveData, String type, String property) {
		String newText = text.getText ();
		if (sensitiveData) {
			// encrypt the entered text, show a masked value
			newText = Service.encryptText(type, property, newText);
            item.setText (col, Messages.ServiceHalfMapEditor_11);

            // Update Custom field data
            item.setData (String.valueOf(col), newText);
		}
		else {
			item.setText (col, newText);
		}

		// For sensitive data this is the encrypted value, which matches what the caller keeps in
		// originalText.
		return newText;
	}

	/**
     * <p>
     * Updates the editor title.
     */
	void updateTitle() {
		IEditorInput input = getEditorInput();
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	/**
	 * (non-Javadoc)
	 * @see org.eclipse.ui.part.MultiPageEditorPart#setFocus()
	 */
	public void setFocus() {
		int activePage = getActivePage();
		if (activePage >=0) {
			// Pages are added in the same order as comp, so the page index and the list index
			// match.
			comp.get(activePage).setFocus();
		}
	}
}
