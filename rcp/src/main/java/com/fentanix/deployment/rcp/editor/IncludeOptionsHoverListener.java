/*
 * Builds and places a borderless tip shell for the table row under the pointer. handleEvent
 * receives the table's hover, move, key and dispose events: a hover over the last column builds
 * the tip, and the other events close it. The tip stores its row under "_TABLEITEM", so a click on
 * the tip can pass a selection on to the table.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.dialog.IncludeOptionsDlg;

import java.util.HashMap;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a tooltip with the include options of a table row when hovering
 *   over its last column.
 */
public class IncludeOptionsHoverListener implements Listener
{
	/**
	 * The single open tip, because each hover disposes the previous shell before creating a new
	 * one.
	 */
	private Shell tip = null;
	private Table table = null;

	public IncludeOptionsHoverListener(Table table)
	{
		this.table = table;
	}

	public void closeToolTip()
	{
		if (tip != null)
		{
			tip.dispose();
			tip = null;
		}
	}

	/**
	 * Shared by every tip shell: a click becomes a selection of the hovered row, and leaving the
	 * tip closes it.
	 */
	private final Listener labelListener = new Listener()
	{
		public void handleEvent(Event event)
		{
			Shell shell = (Shell) event.widget;
			switch (event.type)
			{
			case SWT.MouseDown:
				// This synthetic Selection event carries the row, so the table's selection
				// listeners react as if the table itself had been clicked.
				Event e = new Event();
				// The row comes from the "_TABLEITEM" data set on the tip shell, which links the
				// tip back to the hovered row.
				e.item = (TableItem) shell.getData("_TABLEITEM");
				//Assuming table is single select, set the selection as if the mouse down event went through to the table.
				table.setSelection(new TableItem[] { (TableItem) e.item });
				table.notifyListeners(SWT.Selection, e);
				shell.dispose();
				table.setFocus();
				break;
			case SWT.MouseExit:
				shell.dispose();
				break;
			}
		}
	};

	/* (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event)
	{
		switch (event.type)
		{
		// Moving the pointer, pressing a key or disposing the table closes any open tip; if none
		// is open there is nothing to do.
		case SWT.Dispose:
		case SWT.KeyDown:
		case SWT.MouseMove:
			{
				if (tip == null)
					break;
				tip.dispose();
				tip = null;
				break;
			}
		case SWT.MouseHover:
			{
				Point pnt = new Point(event.x, event.y);
				TableItem item = table.getItem(pnt);
				int columnCount = table.getColumnCount();
				if (item == null || columnCount == 0)
					return;
				// Only the cell in the last column opens a tip, so a hover elsewhere on the row,
				// on no row, or on a table with no columns returns early.
				Rectangle rect = item.getBounds(columnCount - 1);
				if (!rect.contains(pnt))
					return;
				Display display = table.getDisplay();
				if (tip != null && !tip.isDisposed())
					tip.dispose();
				// The shell stays on top and takes no focus, so the table keeps the keyboard focus
				// while the tip is shown.
				tip = new Shell(display, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
				tip.setLayout(new FormLayout());
				tip.addListener(SWT.MouseExit, labelListener);
				tip.addListener(SWT.MouseDown, labelListener);
				tip.setData("_TABLEITEM", item);

				@SuppressWarnings("unchecked")
				Vector<ExportManifestParser.IncludeOption> options = (Vector<ExportManifestParser.IncludeOption>) item.getData("IncludeOptions");
				
				if (options != null && !options.isEmpty())
				{
					Table tiptable = new Table(tip, SWT.NONE);
					tiptable.setLinesVisible(true);
					tiptable.setHeaderVisible(true);
					tiptable.setData("_TABLEITEM", item);
					
					TableColumn tableCol = new TableColumn(tiptable, SWT.NONE);
					tableCol.setText(Messages.IncludeOptions_Heading);
					
					tableCol = new TableColumn(tiptable, SWT.LEFT);
					tableCol.setText(Messages.IncludeOptions_State);
					
					// Names are mapped to settings so that each option can be looked up in the
					// dialog's fixed order; if a name appears twice, the last setting wins.
					HashMap<String,Boolean> mapIncludeOptions = new HashMap<String,Boolean>();
					for (int i = 0; i < options.size(); i++)
					{
						ExportManifestParser.IncludeOption option = options.get(i);
						mapIncludeOptions.put(option.getName(), option.getSetting());
					}
					
					// Each group gets a heading row followed by one indented row per option, in
					// the order IncludeOptionsDlg defines.
					for (int i = 0; i < IncludeOptionsDlg.optionGroupTags.length; i++)
					{
						TableItem tipitem = new TableItem(tiptable, SWT.NONE);
						tipitem.setText(0, IncludeOptionsDlg.optionGroupTags[i]);
						for (int j = 0; j < IncludeOptionsDlg.optionOrder[i].length; j++)
						{
							String key = IncludeOptionsDlg.optionOrder[i][j];
							// An option missing from the row's list is shown as on.
							boolean state = true;
							if (mapIncludeOptions.containsKey(key))
								state = mapIncludeOptions.get(key).booleanValue();							
							String text = ExportManifestParser.includeOptionNames.get(key);
							tipitem = new TableItem(tiptable, SWT.NONE);
							tipitem.setText(0, "   " + ((text != null) ? text : key));
							tipitem.setText(1, ((state) ? Messages.IncludeOptions_On : Messages.IncludeOptions_Off));
						}
					}
					tiptable.getColumn(0).pack();
					tiptable.getColumn(1).pack();
				}
				else 
				{
					Text msg = new Text(tip, SWT.NONE);
					msg.setText(Messages.IncludeOptionsDlg_15);
					msg.pack();
				}

				Point pt = table.toDisplay(rect.x, rect.y + rect.height);
				Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				Rectangle dispRect = display.getClientArea();
				// Example: with a client area 1920 wide starting at x 0, a tip 300 wide placed at
				// x 1800 would end at 2100, so it shifts to x 1620.
				if (pt.x + size.x > (dispRect.x + dispRect.width))
				{
					pt.x = dispRect.x + dispRect.width - size.x;
				}
				// A tip that would run past the bottom edge is moved above the cell instead, with
				// its bottom at the cell's top.
				if (pt.y + size.y > (dispRect.y + dispRect.height))
				{
					Point pt2 = table.toDisplay(rect.x, rect.y);
					pt.y = pt2.y - size.y;
				}
				tip.setBounds(pt.x, pt.y, size.x, size.y);
				tip.setVisible(true);
			}
		}
	}
}
