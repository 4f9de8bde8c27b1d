/*
 * Shows a principal half map as an SWT table in which only the first column can be edited, and
 * writes the edits back to the model on save. createPartControl loads the model data if needed and
 * builds the page; createPage sets up the columns; loadTable fills the rows from the working copy
 * and, the first time only, adds the sort and cell-edit listeners. Principal types are shown as
 * localized user and group tags and are turned back into "0" and "1" by writeTableToData before
 * doSave hands the rows to the model. The dirty, somethingIsDirty, data and table fields are
 * shared by the editing handlers, refresh and doSave.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.PrincipalHalfMap;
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

public class PrincipalHalfMapEditor extends HalfMapEditor {

	public static String ID = "com.fentanix.deployment.rcp.editor" + ".PrincipalHalfMapEditor";

	private Table table = null;

    /**
     * Set from the field count in createPage, then reset in loadTable to the table's real column
     * count; the sort and edit listeners read it when they run.
     */
    private int numColumns = 0;
    
    /**
     * Index of the only editable column; the mouse handler opens an editor only for cells in this
     * column.
     */
    private int labelColumn = 0;
    
    private ArrayList<String> fieldNames = null;

	/**
	 * Records whether an edit that was already committed changed a cell, so that ESC can put dirty
	 * back to this value instead of clearing it.
	 */
	private boolean somethingIsDirty = false;

	/**
	 * Working copy of the rows, one list of cell strings per row in field order; doSave replaces
	 * it with the table contents.
	 */
	private ArrayList<ArrayList<String>> data = null;
	
	private TableColumn[] tableCols = null;
	
	/**
	 * Index of the "PrincipalType" field, or -1 if there is none, in which case no value is
	 * converted.
	 */
	private int principalTypeColumn = -1;
	
    private String userTypeTag = null;
    private String groupTypeTag = null;

    /**
     * Colors owned by this editor for the label column; disposeLabelColors releases them before
     * new ones are made and when the table is disposed.
     */
    private Color labelFgColor = null;
    private Color labelBgColor = null;

    /**
     * Keeps loadTable, which refresh calls again, from adding a second set of sort and edit
     * listeners to the same table.
     */
    private boolean listenersAdded = false;
    
	/**
	 * Prefix of the message keys used to look up localized column headings.
	 */
	public static final String PRINCIPAL_LABEL_PREFIX = "HalfMapFieldLabel_Principal_";
	
	@Override
	public void createPartControl(Composite parent) {
			
		Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.fentanix.deployment.rcp.environment_data_editor");
		
		PrincipalHalfMap envDataBase = (PrincipalHalfMap) model;
		
		try {
            // Loads from the model only when its data is not current, so reopening the editor
            // reuses data that is already loaded.
            if (!envDataBase.isDataCurrent()) {
                envDataBase.loadEnvData();
            }
        } catch (AbortOperationException ex) {
            // Returning here leaves top unset, so no page is built for this editor.
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, Messages.HalfMapEditor_0 + ex.getMessage());
            return;
        }
		
		top = new Composite(parent, SWT.NONE);
		top.setLayout(new FormLayout());
		
		createPage(envDataBase);
	}
	
	private void createPage(HalfMap envDataBase) {
	
		// With no data, a label is shown and table stays null; refresh checks for that null and
		// builds the whole page again.
		if (envDataBase.getEnvData().isEmpty()) {
			Label emptyListLabel = new Label(top, SWT.LEFT);
			emptyListLabel.setText(Messages.SharedLabel_No_data);
			return;
	    }

		// Create a working copy of the data
		data = envDataBase.createWorkingCopyOfEnvData2();

		table = new Table(top, SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.HIDE_SELECTION | SWT.BORDER);

		// set up the composite to use form layout, and use the form data to
		// specify how it fits in the layout
		FormData fd_table = new FormData();
		fd_table.bottom = new FormAttachment(100, -10);
		fd_table.right = new FormAttachment(100, -10);
		fd_table.top = new FormAttachment(0, 10);
		fd_table.left = new FormAttachment(0, 10);
		table.setLayoutData(fd_table);

		table.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event e) {
				disposeLabelColors();
			}
		});

		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		// define all the table columns
    	fieldNames = envDataBase.getFieldNames();
    	
    	ArrayList<String> globalizedFieldNames = new ArrayList<String>();
    	for (int i = 0; i < fieldNames.size(); i++) {
    		String originalName = fieldNames.get(i);
    		// Looks up the heading under the prefix plus the raw field name, passing the raw name
    		// as the second argument; the raw names are still compared when finding the type
    		// column.
    		globalizedFieldNames.add(Messages.getString(PRINCIPAL_LABEL_PREFIX + originalName, originalName));
    		if ("PrincipalType".equals(originalName))
    			principalTypeColumn = i;
    	}
		numColumns = Math.max(1, fieldNames.size());
    	
    	tableCols = new TableColumn[fieldNames.size()];
    	Iterator<String> iter = globalizedFieldNames.iterator();
		int idx = 0;
		while( iter.hasNext() ) {
			String fieldName = iter.next();
			tableCols[idx] = new TableColumn(table, SWT.NONE);
			tableCols[idx].setText(fieldName);
			tableCols[idx].setWidth(100);
			tableCols[idx].setMoveable(true);
			idx++;
		}
	
	// These tags replace "0" and "1" on display, and writeTableToData compares cells against them
	// to turn them back.
	userTypeTag  = Messages.DataMapEditor_Principal_Type_User;
	groupTypeTag = Messages.DataMapEditor_Principal_Type_Group;
		
	// populate the table with data
	loadTable();

  }
	
	private void loadTable()
	{
		// Reads the table colors as hue, saturation and brightness so the label background can
		// keep the hue and saturation and only change brightness.
		float[] editFGColor = table.getForeground().getRGB().getHSB();
		float[] editBGColor = table.getBackground().getRGB().getHSB();
		disposeLabelColors();
		Color fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
		// Same hue and saturation as the table background, with brightness fixed at 0.9.
		Color bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0], editBGColor[1], (float) 0.9));
		labelFgColor = fgColor;
		labelBgColor = bgColor;

 		Iterator<ArrayList<String>> itr = data.iterator();

		while( itr.hasNext() ) {
			TableItem item = new TableItem(table, SWT.NONE);

			Iterator<String> itc = itr.next().iterator();
			int col = 0;
			while(  itc.hasNext() ) {
				String value = itc.next();
				// A null cell is skipped and left blank, but the column counter still moves on so
				// later cells stay in their columns.
				if(value != null)
				{
					// Only in the type column: "0" shows the user tag, "1" the group tag, and any
					// other value is shown unchanged.
					if (col == principalTypeColumn) {
						if ("0".equals(value)) {
							value = userTypeTag;
						} else if ("1".equals(value)) {
							value = groupTypeTag;
						}
					}
					item.setText(col, value);
				}
				col++;
			}

			// Only column 0, the editable label column, gets the derived colors.
			item.setBackground(0, bgColor);
			item.setForeground(0, fgColor);
		}
		// Take the column count from the table once it has been filled
		numColumns = table.getColumnCount();
		// resize all table columns
		for (int i = 0; i < numColumns; i++) {
			resizeColumnToContent(table, i);
		}
		// Shows column 0 first, then columns 2 and up, then column 1 last; with four columns the
		// order is [0, 2, 3, 1]. Column indexes are not changed, so getText(col) still follows
		// field order.
		int[] colOrder = new int[numColumns];

		// Keep the first column in place and show the second column last
		colOrder[0] = 0;
		for (int i = 2; i < numColumns; i++) {
			colOrder[i - 1] = i;
		}
		colOrder[numColumns - 1] = 1;
		table.setColumnOrder(colOrder);
		table.setSortDirection(SWT.UP);
		// Marks column index 2 as sorted ascending; the rows themselves are not sorted here.
		table.setSortColumn(tableCols[2]);

		if (listenersAdded)
			return;
		listenersAdded = true;

		Listener sortListener = new Listener() {
			// Sort direction for the current click; the comparator reads it, and the table's sort
			// indicator is set from it afterwards.
			int dir = SWT.UP;
			public void handleEvent(Event e) {
				// get the current sort column and the clicked column
				final TableColumn sortCol = table.getSortColumn();
				final TableColumn curCol = (TableColumn) e.widget;

				// Clicking the column that is already sorted flips the direction; clicking another
				// column always starts ascending.
				dir = table.getSortDirection();
				if (sortCol == curCol) {
					dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
				} else {
					dir = SWT.UP;
				}
			
				final int index = table.indexOf(curCol);
				TableItem[] tempdata = table.getItems();

				// Plain string comparison of the clicked column: ascending puts "a" before "b",
				// and descending swaps the operands.
				Arrays.sort(tempdata, new Comparator<TableItem>() {
					public int compare(TableItem a, TableItem b) {
						if (a.getText(index).equals(b.getText(index))) {
								return 0;
						} else if (dir == SWT.UP) {
								return a.getText(index).compareTo(b.getText(index));
						} else {
								return b.getText(index).compareTo(a.getText(index));
						}
					}
				});

				// Rows cannot be reordered in place, so each sorted row is copied into a new item
				// added at the end and the old item is disposed, leaving only the new items in
				// sorted order.
				table.setRedraw(false);
				FDMHourglass hourglass = null;
				try {
					hourglass = new FDMHourglass(Plugin.getShell());
					for (int i = 0; i < tempdata.length; i++) {
						TableItem item = new TableItem(table, SWT.NONE);
						for (int j = 0; j < numColumns; j++) {
							item.setForeground(j, tempdata[i].getForeground(j));
							item.setBackground(j, tempdata[i].getBackground(j));
							item.setText(j, tempdata[i].getText(j));
						}
						tempdata[i].dispose();
					}
				} finally {
					table.setRedraw(true);
					if (hourglass != null)
						hourglass.clear();
				}
				// Updates the header indicator to match the order just applied.
				table.setSortDirection(dir);
				table.setSortColumn(curCol);
			}
		};
		
		for (int i = 0; i < numColumns; i++) {
			tableCols[i].addListener(SWT.Selection,sortListener);
		}

		// One shared TableEditor holds at most one Text control over a cell at any time.
		final TableEditor editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		table.addMouseListener(new MouseAdapter() {
				// Cell text as it was when editing began; commit and ESC compare against it or
				// restore it.
				String originalText = "";

				public void mouseDown(MouseEvent event) {
					// Dispose any existing editor
					int column = -1;
					// Disposing the old editor first fires its focusLost handler, which commits
					// that edit before a new cell is opened.
					Control old = editor.getEditor();
					if (old != null) old.dispose();

					Point pnt = new Point(event.x, event.y);
					// Determine in which cell the mouse was clicked
					final TableItem item = table.getItem(pnt);
					// Can't do anything if clicked on an empty row
					if(item == null)
						return;

					// Finds the clicked column by testing each cell's bounds against the click
					// point; if none matches, column stays -1 and nothing opens.
					int n = numColumns;
					for (int i = 0; i < n; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pnt)) {
							column = i;
							break;
						}
					}
					
					// Only the label column can be edited
					if(column != labelColumn)
						return;

					// The Text takes the cell's text and color and selects all of it, so typing
					// replaces the value.
					final Text text = new Text(table, SWT.NONE);
					originalText = item.getText(column);
					text.setText(originalText);
					text.setForeground(item.getForeground());
					text.selectAll();
					text.setFocus();
					editor.minimumWidth = text.getBounds().width;
					editor.setEditor(text, item, column);
					final int col = column;

					// Losing focus commits the edit: dirty is raised only if the final text
					// differs from the original, and the result is folded into somethingIsDirty.
					text.addFocusListener(new FocusListener() {
							public void focusGained(FocusEvent e) {
							}
                                    
							public void focusLost(FocusEvent e) {
								if(!originalText.equals(updateTableItem(text, item, col)))
								{
										dirty = true;
										firePropertyChange(IEditorPart.PROP_DIRTY);
								}
								
								somethingIsDirty |= dirty;
                                text.dispose();
							}
					});

                    // Enter commits the same way focus loss does, and then disposes the Text.
                    text.addKeyListener(new KeyListener() {
							public void keyPressed(KeyEvent e) {
								char ch = e.character;
								if(ch == SWT.CR) {
									if(!originalText.equals(updateTableItem(text, item, col)))
									{
										dirty = true;
										firePropertyChange(IEditorPart.PROP_DIRTY);
									}
									somethingIsDirty |= dirty;
                                    text.dispose();
								}

								// ESC puts the original text back into the cell, even though the
								// modify listener has already been writing each keystroke into it.
								if( ch == SWT.ESC )
								{
									// Restore the original text; the dirty state falls back
									// to whether any earlier edit changed something
									item.setText(col, originalText);
									dirty = somethingIsDirty;
									firePropertyChange(IEditorPart.PROP_DIRTY);
	                                text.dispose();
								}
							}

							public void keyReleased(KeyEvent e) {
							}
					});

					// Each keystroke goes straight into the cell and may raise dirty, but never
					// clears it; clearing is left to ESC and to saving.
					text.addModifyListener(new ModifyListener() {
							public void modifyText(ModifyEvent e) {
								String newText = text.getText();
								dirty |= !originalText.equals(newText); //setting 'dirty' bit only
								firePropertyChange(IEditorPart.PROP_DIRTY);
								item.setText(col, text.getText());
							}
					});
				}
		});
	}

	/**
	 * Nulls the fields after disposing so a second call does not dispose the same colors again.
	 */
	private void disposeLabelColors() {
		if (labelFgColor != null)
			labelFgColor.dispose();
		if (labelBgColor != null)
			labelBgColor.dispose();
		labelFgColor = null;
		labelBgColor = null;
	}

	private void resizeColumnToContent(Table table, int column) {
		// The GC is only used to measure text in the table's font and is disposed at the end.
		GC gc = new GC(table.getDisplay().getShells()[0]);
		gc.setFont(table.getFont());
		int numItems = table.getItemCount();
		String colName = table.getColumn(column).getText();
		// The header gets 42 pixels of padding and cells get 12; a 30-pixel header and an 80-pixel
		// cell give a width of max(72, 92) = 92.
		int width = gc.stringExtent(colName).x + 42;
		for (int i = 0; i < numItems; i++) {
			TableItem tableItem = table.getItem(i);
			String text = tableItem.getText(column);
			width = Math.max(width, gc.stringExtent(text).x + 12);
		}
		table.getColumn(column).setWidth(width);
		gc.dispose();
	}

	/**
	 * Used by the commit paths; the returned text is what gets compared with originalText.
	 */
	private String updateTableItem(Text text, TableItem item, int col) {
		String newText = text.getText();
		item.setText(col, newText);
		return newText;
	}

	/**
	 * Rebuilds rows from the table by column index in the table's current row order, so a sort
	 * done in the view is kept when saving, while moving columns on screen does not change field
	 * order.
	 */
	private ArrayList<ArrayList<String>> writeTableToData() {
		ArrayList<ArrayList<String>> newData = new ArrayList<ArrayList<String>>();
		ArrayList<String> newNode = null;
		for (int row=0; row < table.getItemCount(); row++) {
			TableItem tblItem = table.getItem(row);
			newNode = new ArrayList<String>();
			for(int col = 0; col < table.getColumnCount(); col++) {
				String value = tblItem.getText(col);
				// Reverses the display mapping: the user tag becomes "0", the group tag "1", and
				// any other text is saved as shown.
				if (col == principalTypeColumn) {
					if (userTypeTag.equals(value)) {
						value = "0";
					} else if (groupTypeTag.equals(value)) {
						value = "1";
					}
				}
				newNode.add(value);
			}
			newData.add(newNode);
		}
		return newData;
	}

    @Override
    public boolean refresh(boolean silentMode) {
        // Reloads from the model without any check, so unsaved edits in the table are replaced.
        HalfMap halfMap = (HalfMap) model;

        try {
            halfMap.loadEnvData();
        } 
        catch (AbortOperationException e) {
            // If loading fails, the table is left as it was and false is returned.
            return false;
        }

        // A null table means the page was built with no data, so top is rebuilt and laid out again
        // in case rows now exist.
        if (table == null) {
            Composite parent = top.getParent();
            top.dispose();
            top = new Composite(parent, SWT.NONE);
	    top.setLayout(new FormLayout());
            createPage(halfMap);
            parent.layout();
        }
        else {
            // Old items are disposed before loadTable adds new ones, and redraw is turned back on
            // even if loading throws.
            try {
            	table.setRedraw(false);
            	TableItem[] tabItems = table.getItems();
            	for (int i = 0; i < tabItems.length; i++) {
            		tabItems[i].dispose();
            	}
            	data = halfMap.createWorkingCopyOfEnvData2();
            	loadTable();
            }
            finally {
            	table.setRedraw(true);
            }
        }

        // After a reload the table matches the model, so both dirty flags are cleared.
        setDirty(false);
        somethingIsDirty = false;
        
        return true;
    }

	@Override
	public void doSave(IProgressMonitor monitor) {
			
	PrincipalHalfMap envData = (PrincipalHalfMap)model;
	try{
		// The table, not the older working copy, is the source of what gets saved.
		data = writeTableToData();
		envData.useWorkingCopyOfEnvData(data);
		envData.saveEnvData();

		dirty = false;
		somethingIsDirty = false;
		firePropertyChange(IEditorPart.PROP_DIRTY);
		// Tells any open editor of the parent environment that the principal map was saved.
		String editorName = ((Environment)envData.getParent()).getText();
		updateOpenEnvironmentEditor(editorName, DeploymentConstants.MapType.PRINCIPAL.toString());
	} catch (AbortOperationException e) {
		// On failure the dirty flags are left unchanged, so the edits stay marked as unsaved.
		Plugin.openDialog(Plugin.DlgType.ERROR,
				Messages.SharedLabel_Deployment_Manager,
				Messages.EnvironmentDataEditor_2	+ e.getMessage());
	}
  }
}
