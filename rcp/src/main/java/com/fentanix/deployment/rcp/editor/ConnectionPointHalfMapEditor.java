/*
 * Shows a connection point half map as an SWT table and lets the user edit it in place, then saves
 * it back. createPartControl loads the model's data if it is stale and builds the page. createPage
 * makes the columns from the model's field names and calls loadTable, which fills rows from a
 * working copy and sizes the columns. On its first run only, loadTable also attaches sorting,
 * colour cleanup and a click-to-edit cell editor. Edits land directly in the table items and raise
 * the dirty flags; doSave reads the table back row by row into the model and saves it, while
 * refresh reloads the model, rebuilds the rows and clears both flags.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ConnectionPointHalfMap;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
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
import org.eclipse.ui.IEditorPart;

public class ConnectionPointHalfMapEditor extends HalfMapEditor
{
    public static String ID = "com.fentanix.deployment.rcp.editor.ConnectionPointHalfMapEditor"; //$NON-NLS-1$

	private Table table = null;          // The data table
	private int numColumns = 0;          // Number of columns 
	private int labelColumn = 0;		 // The Label column
	private ArrayList<String> fieldNames = null; // Column names
	/**
	 * Unlike dirty, which an edit in progress can set, this holds whether any edit has been
	 * committed with Enter or focus loss since the last save or refresh; Escape resets dirty to
	 * it.
	 */
	private boolean somethingIsDirty = false; // Flag used to determine if the table, overall, is in a changed state. 									
	
	/**
	 * Rows of the model's working copy, one list of cell strings per row in field order; loadTable
	 * reads it and doSave replaces it with the table's contents.
	 */
	private ArrayList<ArrayList<String>> data = null;
	/**
	 * Indexed in creation order, which is also the index getText and setText use even after the
	 * user drags columns to new positions.
	 */
	private TableColumn[] tableCols = null;
	/**
	 * Both colours belong to this editor: loadTable disposes the previous pair before making new
	 * ones, and the table's dispose listener frees the last pair.
	 */
	private Color fgColor = null;
	private Color bgColor = null;
	/**
	 * Set on the first loadTable call, so the refresh path, which calls loadTable again on the
	 * same table and columns, does not attach a second set of listeners.
	 */
	private boolean listenersAdded = false;

	/**
	 * Same prefix as the literal that createPage prepends to each field name to look up its column
	 * header.
	 */
	public static final String CONNECTIONPOINT_LABEL_PREFIX = "HalfMapFieldLabel_ConnectionPoint_"; //$NON-NLS-1$
	
	@Override
	public void createPartControl(Composite parent) {
		Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.fentanix.deployment.rcp.environment_data_editor"); //$NON-NLS-1$

		ConnectionPointHalfMap envDataBase = (ConnectionPointHalfMap)model;
		
        try
        {
		    // Loads only when the model reports its data is not current, so an editor opened on
		    // already loaded data skips the reload.
		    if(!envDataBase.isDataCurrent())
		        envDataBase.loadEnvData();
        }
        catch (AbortOperationException ex)
        {
        	Plugin.openDialog( Plugin.DlgType.ERROR, 
        					   Messages.SharedLabel_Deployment_Manager,
        					   Messages.HalfMapEditor_0 + ex.getMessage() );
        	// Leaves top and table unset, so no page is built for this editor.
        	return;
        }
		
		// Main container of all un-scrolled elements
		top = new Composite(parent, SWT.NONE);
		top.setLayout(new FormLayout());
		
		createPage(envDataBase);
		
	} // end createPartControl

	/**
	 * When the model has no rows, shows a single label and returns with table still null; refresh
	 * tests that null to decide whether to rebuild the whole page.
	 */
	private void createPage( HalfMap envDataBase ) {		
		
		// Empty envDataBase
		if (envDataBase.getEnvData().isEmpty())
		{
			Label emptyListLabel = new Label(top, SWT.LEFT);
			emptyListLabel.setText(Messages.SharedLabel_No_data);
			return;
		}
		
    	data = envDataBase.createWorkingCopyOfEnvData2();

		// Create the table to display the data
		table = new Table(top, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.HIDE_SELECTION);
		// Attaches the table 10 pixels inside every edge of top, so it fills the editor and
		// resizes with it.
		FormData fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100, -10);
		fd_table.right = new FormAttachment(100, -10);
		fd_table.top = new FormAttachment(0, 10);
		fd_table.left = new FormAttachment(0, 10);
		table.setLayoutData(fd_table);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		// Create table columns using the localized field names
		fieldNames = envDataBase.getFieldNames();
		ArrayList<String> globalizedFieldNames = new ArrayList<String>();
		for ( int i = 0; i < fieldNames.size(); ++i )
		{
		    String originalName = fieldNames.get(i);
		    // Looks up a localized header under the prefix plus the field name and falls back to
		    // the raw field name, so a field named X with no message shows as X.
		    globalizedFieldNames.add(Messages.getString("HalfMapFieldLabel_ConnectionPoint_" + originalName, originalName)); //$NON-NLS-1$
		}
		
		// At least 1 here, but loadTable overwrites it with the table's real column count.
		numColumns = Math.max(1, fieldNames.size());
		tableCols = new TableColumn[fieldNames.size()];
		Iterator<String> iter = globalizedFieldNames.iterator();
		int idx = 0;
		while (iter.hasNext())
		{
			String fieldName = iter.next();
			tableCols[idx] = new TableColumn(table, SWT.NONE);
			tableCols[idx].setText(fieldName);
			tableCols[idx].setWidth(100);
			tableCols[idx].setMoveable(true);

			idx++;
		}

		// Load data into the table; formats column
		loadTable();
		
	} // end createPage
		
	/**
	 * Fills the table from data and styles column 0; it runs from createPage and again from
	 * refresh, after refresh has removed the old rows.
	 */
	private void loadTable()
	{	
		// Background colors and data formatting
		float[] editFGColor = table.getForeground().getRGB().getHSB();
		float[] editBGColor = table.getBackground().getRGB().getHSB();
		// Frees the pair made by an earlier call before replacing it.
		if (fgColor != null) fgColor.dispose();
		if (bgColor != null) bgColor.dispose();
		fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
		// Keeps the background's hue and saturation but sets brightness to 0.9 to mark column 0;
		// the foreground is copied unchanged.
		bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0], editBGColor[1], 0.9f));
						
		Iterator<ArrayList<String>> itr = data.iterator();
		while (itr.hasNext())
		{
			TableItem item = new TableItem(table, SWT.NONE);
			Iterator<String> itc = itr.next().iterator();
			int col = 0;
			while (itc.hasNext())
			{
				String value = itc.next();
				// A null value leaves the cell empty but still advances col, so later values stay
				// in their own columns.
				if (value != null)
					item.setText(col, value);
                col++;
			}

			// mark first column as readonly
			item.setBackground(0, bgColor);
			item.setForeground(0, fgColor);

		} // end while
        
        // Now the actual number of columns created, which the sort copy loop and the click handler
        // rely on.
        numColumns = table.getColumnCount();
        for (int i=0; i<numColumns; i++) {
            resizeColumnToContent(table, i);
        }
        
		
        // Listener makes columns sortable by clicking on them when changing sort direction each time.
		final Listener sortListener = new Listener()
		{
			// Holds the direction of the sort in progress; the comparator reads it while
			// Arrays.sort runs.
			int dir = SWT.UP;
			
			public void handleEvent(Event e) 
			{

				TableColumn sortCol = table.getSortColumn();
				TableColumn curCol = (TableColumn) e.widget;
				// Starts from the table's current indicator: clicking the column already sorted
				// flips the direction, and any other column sorts ascending.
				dir = table.getSortDirection();

				if (sortCol == curCol)
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				else
					dir = SWT.UP;
				
				final int index = table.indexOf(curCol);
				// Sorts a snapshot of the items; the rows are then rebuilt below in this order
				// rather than moved.
				TableItem[] tempdata = table.getItems();
				Arrays.sort(tempdata, new Comparator<TableItem>()
					{
						public int compare(TableItem a, TableItem b) 
						{
							// Compares cell text with String.compareTo, so ordering is
							// case-sensitive and numbers sort as text, e.g. "10" before "9".
							if(a.getText(index).equals(b.getText(index)))
								return 0;
							// Ascending
							if(dir == SWT.UP)
								return a.getText(index).compareTo(b.getText(index));
							else// Descending
								return b.getText(index).compareTo(a.getText(index));
						}
					}
				);

				// Output the contents to the table in the new order.
				table.setRedraw(false);		
				FDMHourglass hourglass = null;
				try {
				    hourglass = new FDMHourglass(Plugin.getShell());
					// Each new item is appended after the existing ones while its source is
					// disposed, so once the loop ends only the new items remain, in sorted order,
					// with colours and text copied for every column.
					for(int i = 0; i<tempdata.length; i++)
					{
						TableItem item = new TableItem(table, SWT.NONE);
						for(int j = 0; j<numColumns; j++)
						{
							item.setForeground(j, tempdata[i].getForeground(j));
							item.setBackground(j, tempdata[i].getBackground(j));
							item.setText(j, tempdata[i].getText(j));
						}
						tempdata[i].dispose();
					} // end for
				}
				finally
				{
					table.setRedraw(true);
					if (hourglass != null) hourglass.clear();
				}
				
				table.setSortDirection(dir);
				table.setSortColumn(curCol);
				
			} // end handleEvent
		}; // end sortListener
		
		// Set sorting indicator on the second column.
		table.setSortDirection(SWT.UP);
		// Shows ascending on the second column without sorting the rows; this needs the map to
		// have at least two fields.
		table.setSortColumn(tableCols[1]);
		
		// Everything below attaches listeners, which would pile up if repeated on refresh.
		if (listenersAdded)
			return;
		listenersAdded = true;
		for (int i=0; i<numColumns; i++)
			tableCols[i].addListener(SWT.Selection, sortListener);
		// Reads the fields at dispose time, so it frees whichever colours the most recent
		// loadTable created.
		table.addListener(SWT.Dispose, new Listener()
		{
			public void handleEvent(Event e)
			{
				if (fgColor != null) fgColor.dispose();
				if (bgColor != null) bgColor.dispose();
			}
		});

		// text editing
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addMouseListener(new MouseAdapter()
		{
			// Text of the cell when its editor opened, used to tell whether an edit changed
			// anything and to restore the cell on Escape.
			String originalText = ""; //$NON-NLS-1$
			
			public void mouseDown(MouseEvent event)
			{
				// Dispose any existing editor
				int column = -1;
				// Any click first closes an open editor, so only one text control exists at a
				// time.
				Control old = editor.getEditor();
				if (old != null)
					old.dispose();
				
				// Determine if the click was on a cell
				Point pnt = new Point(event.x, event.y);
				final TableItem item = table.getItem(pnt);
				if (item == null)
					return;
				
				// Get column location of click
				final int n = numColumns;
				// Finds the clicked column by hit-testing each cell's bounds; column stays -1 for
				// a click outside every cell.
				for (int i = 0; i < n; i++) {
					Rectangle rect = item.getBounds(i);
					if ( rect.contains(pnt) ) {
						column = i;
						break;
					}
				}
				
				// Return if not the label column
				if ( column != labelColumn )
					return;
				
				// Create a text control
				final Text text = new Text(table, SWT.NONE);
				// Only clicks in labelColumn, which is 0, get this far, so every other column is
				// view-only.
				originalText = item.getText(column);
				text.setText(originalText);
				text.setForeground(item.getForeground());
				text.selectAll();
				text.setFocus();
				// Sizes the editor to at least the text control's current width before placing it
				// over the cell.
				editor.minimumWidth = text.getBounds().width;
				editor.setEditor(text, item, column);
				final int col = column;
				
				// listener for editor focus lost
				text.addFocusListener(new FocusListener() {
                    public void focusGained(FocusEvent e) {
                    }
                    // Losing focus commits: the cell takes the text, and the editor is marked
                    // dirty only if the text differs from what it was when editing began.
                    public void focusLost(FocusEvent e) {
                        if (!originalText.equals(updateTableItem(text, item, col))) {
                            dirty = true;
                            firePropertyChange(IEditorPart.PROP_DIRTY);
                        }
                        somethingIsDirty |= dirty;
                        text.dispose();
                    }
				});

				// listener to detect edit and set this/dirty flags
				text.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        String newText = text.getText();
                        // Each keystroke writes into the cell at once and ORs in a change flag, so
                        // typing back to the original text keeps dirty set until the edit ends.
                        dirty |= !originalText.equals(newText);
                        firePropertyChange(IEditorPart.PROP_DIRTY);
                        item.setText(col, text.getText());
                    }
				});

				// listener for key event, specifically 'escape' to cancel and 'return' to complete the edit
				text.addKeyListener(new KeyListener() {
                    public void keyPressed(KeyEvent e) {
                        char ch = e.character;
                        // Enter commits the same way focus loss does.
                        if (ch == SWT.CR) {
                            if (!originalText.equals(updateTableItem(text, item, col))) {
                                dirty = true;
                                firePropertyChange(IEditorPart.PROP_DIRTY);
                            }
                            somethingIsDirty |= dirty;
                            text.dispose();
                        }
                        if (ch == SWT.ESC) {
                            // Escape puts the original text back and sets dirty to whether earlier
                            // committed edits exist; for example, editing "A" to "B" and pressing
                            // Escape with no earlier edits leaves the editor clean.
                            item.setText(col, originalText);
                            dirty = somethingIsDirty;
                            firePropertyChange(IEditorPart.PROP_DIRTY);
                            text.dispose();
                        }
                    }
                    public void keyReleased(KeyEvent e) {
                    }
                });
		
			} // end mouse down event
		});
		
	} // end loadTable()
	
	/**
	 * Sets the column to the widest of its header and its cell texts, measured in the table's
	 * font: a 50 pixel header gives 50+30+12=92, and a 100 pixel cell then gives 100+12=112, so
	 * the column becomes 112 wide.
	 */
	private void resizeColumnToContent(Table table, int column) {
	    // Measures through a GC on the display's first shell, disposed once the width is set.
	    GC gc = new GC(table.getDisplay().getShells()[0]);
	    gc.setFont(table.getFont());
	    int numItems = table.getItemCount();
	    
	    // Get width of column header, since it might be the widest
	    String columnHeader = table.getColumn(column).getText();
	    int width = gc.stringExtent(columnHeader).x + 30 + 12;
	        
	    // Check all rows
	    for (int i=0; i<numItems; i++) {
	        TableItem tableItem = table.getItem(i);
	        String text = tableItem.getText(column);
	        width = Math.max(width, gc.stringExtent(text).x + 12);
	    }
	    
	    // Set column width
	    table.getColumn(column).setWidth(width);
	    gc.dispose();
	}
	
	/**
	 * Copies the editor's text into the cell and returns it so callers can compare it with the
	 * original.
	 */
	private String updateTableItem(Text text, TableItem item, int col) {
		String newText = text.getText();
		item.setText(col,newText);
		return newText;
	} // end updateTableItem()	
	
	// Creates a new array of arraylists to be saved back to the halfmap
	private ArrayList<ArrayList<String>> writeTableToData()
	{
		// Builds rows in the table's current order, which follows the last sort, with cells in
		// column creation order regardless of dragged columns; a cell loaded from a null value
		// comes back as an empty string.
		ArrayList<ArrayList<String>> newData = new ArrayList<ArrayList<String>>();
		ArrayList<String> newNode = null;
		
		for(int row = 0; row < table.getItemCount(); row++)
		{
			TableItem tblItem = table.getItem(row);
			newNode = new ArrayList<String>();
			
			for(int col = 0; col < table.getColumnCount(); col++)
			{
				String value = tblItem.getText(col);
				newNode.add(value);
			}
			newData.add(newNode);
		 } // end outer for
 
		return newData;
	} // end writeTableToData
	
	/**
	 * Reloads the model and redisplays it, discarding unsaved edits; if loading aborts it returns
	 * false and leaves the display as it was.
	 */
	@Override
	public boolean refresh( boolean silentMode ) {
		HalfMap halfMap = (HalfMap)model;
		
	    // Reload the files
        try
        {
            halfMap.loadEnvData();
        }
        catch (AbortOperationException e)
        {
            return false;
        }
		
        // No table means the last page was the empty-data label, so the whole top composite is
        // thrown away and the page rebuilt, which may now create the table.
        if ( table == null ) {
            Composite parent = top.getParent();
            top.dispose();
            top = new Composite(parent, SWT.NONE);
            top.setLayout(new FormLayout());

            createPage( halfMap );
        } else {
            try {
                table.setRedraw(false);
                // Remove the rows
                TableItem[] tabItems = table.getItems();
                for (int i=0; i<tabItems.length; i++)
                {
                    tabItems[i].dispose();
                }
        			
                // Create the records
                data = halfMap.createWorkingCopyOfEnvData2();
                // The old rows were disposed above, so loadTable adds fresh rows to the same
                // columns, and its listener guard skips re-attaching.
                loadTable();
            }
            finally {
                table.setRedraw(true);
            }
        }
        		
		// Both flags are cleared because the display now matches the freshly loaded model.
		setDirty(false);
		somethingIsDirty = false;
		return true;
	} // end refresh()
	
	/**
	 * Copies the table into the model, saves it, clears both dirty flags and updates the open
	 * environment editor named by the model's parent; on abort it shows an error and the flags
	 * stay set.
	 */
	@Override
	public void doSave(IProgressMonitor monitor)
	{
		ConnectionPointHalfMap envData = (ConnectionPointHalfMap)model;
		
		try
		{
			data = writeTableToData();
			envData.useWorkingCopyOfEnvData(data);
			envData.saveEnvData();
			dirty = false;
			somethingIsDirty = false;
			firePropertyChange(IEditorPart.PROP_DIRTY);
			String editorName = ((Environment)envData.getParent()).getText();
			updateOpenEnvironmentEditor( editorName, DeploymentConstants.MapType.CONNECTION_POINT.toString() );
		}
		catch(AbortOperationException e)
		{
			Plugin.openDialog( Plugin.DlgType.ERROR,
							   Messages.SharedLabel_Deployment_Manager,
							   Messages.EnvironmentDataEditor_2 + e.getMessage() );
		}
	} // end doSave()
	
} // end ConnectionPointHalfMapEditor class
