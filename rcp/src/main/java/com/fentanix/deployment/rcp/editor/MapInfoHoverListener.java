/*
 * Shows a floating tip under the first cell of a hovered table row, listing the row's values one
 * field per line under a blank-headed name column and source and destination columns. The tip is a
 * separate on-top tool shell with its own three-column table. A key press, mouse movement or
 * disposal of the watched table closes it. Clicking the tip selects the hovered row in the main
 * table, fires a Selection event and closes the tip; moving out of it just closes it. The hovered
 * row reaches the click handler through the tip shell's "_TABLEITEM" data.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.rcp.Messages;

import java.util.ArrayList;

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

public class MapInfoHoverListener implements Listener
{

    /**
     * Current tip shell, or null when none is open; the click and exit handler disposes the shell
     * without clearing this field.
     */
    private Shell tip = null;
    private Table table = null;
    /**
     * Field labels for the tip rows; index 0 is never shown, and each later index i is paired with
     * row columns 2i and 2i+1.
     */
    private ArrayList<String> globalizedFieldNames = null;
    private String srcHeaderTag = Messages.DataMapEditor_Source;
    private String destHeaderTag = Messages.DataMapEditor_Destination;

    public MapInfoHoverListener(Table table, ArrayList<String> globalizedFieldNames)
    {
        super();
        this.table = table;
        this.globalizedFieldNames = globalizedFieldNames;
    }

    /**
     * Handles events on the tip shell itself, which is registered only for MouseExit and
     * MouseDown.
     */
    private final Listener labelListener = new Listener()
    {
        public void handleEvent(Event event)
        {
            Shell shell = (Shell) event.widget;
            switch (event.type)
            {
                case SWT.MouseDown:
                    // Builds a Selection event carrying the hovered row so the table's selection
                    // listeners react as if the user had picked it.
                    Event e = new Event();
                    e.item = (TableItem) shell.getData("_TABLEITEM"); //$NON-NLS-1$
                    table.setSelection(new TableItem[]
                    { (TableItem) e.item });
                    table.notifyListeners(SWT.Selection, e);

                    shell.dispose();
                    table.setFocus();
                    break;
                case SWT.MouseExit:
                    shell.dispose();
                    break;
                default:
                    break;
            }
        }
    };

    public void handleEvent(Event event)
    {
        switch (event.type)
        {
            case SWT.Dispose:
            case SWT.KeyDown:
            case SWT.MouseMove:
            {
                // Mouse movement arrives continually, so with no tip open this case does nothing.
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
                // A tip opens only for a row in a table that has columns, and only when the
                // pointer is inside that row's column 0.
                if ((item == null) || (table.getColumnCount() == 0))
                    return;
                Rectangle rect = item.getBounds(0);
                if (!rect.contains(pnt))
                    return;
                Display display = table.getDisplay();
                if (item != null)
                {
                    // The click or exit handler may already have disposed this shell, so it is
                    // checked before being disposed again.
                    if (tip != null && !tip.isDisposed())
                        tip.dispose();
                    // ON_TOP and NO_FOCUS keep the tip above the editor without taking keyboard
                    // focus from the table.
                    tip = new Shell(display, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);

                    tip.setLayout(new FormLayout());
                    tip.addListener(SWT.MouseExit, labelListener);
                    tip.addListener(SWT.MouseDown, labelListener);
                    Table tiptable = new Table(tip, SWT.NONE);

                    tiptable.setLinesVisible(true);
                    tiptable.setHeaderVisible(true);
                    tiptable.setData("_TABLEITEM", item); // $NON-NLS-1$
                    tip.setData("_TABLEITEM", item); //$NON-NLS-1$

                    TableColumn tableCol = new TableColumn(tiptable, SWT.NONE);
                    tableCol.setText(""); //$NON-NLS-1$
                    tableCol = new TableColumn(tiptable, SWT.LEFT);
                    tableCol.setText(srcHeaderTag);
                    tableCol = new TableColumn(tiptable, SWT.LEFT);
                    tableCol.setText(destHeaderTag);

                    // Pairs field name i with row columns j and j+1; with three names the rows
                    // read name 1 with columns 2 and 3, then name 2 with columns 4 and 5.
                    int i = 1, j = 2;
                    while (i < globalizedFieldNames.size())
                    {
                        TableItem tipitem = new TableItem(tiptable, SWT.NONE);
                        tipitem.setText(0, globalizedFieldNames.get(i));
                        tipitem.setText(1, item.getText(j++));
                        tipitem.setText(2, item.getText(j));
                        i++;
                        j++;
                    }

                    // Packed after all rows exist so each column fits its widest text.
                    for (int i1 = 0; i1 < 3; i1++)
                        tiptable.getColumn(i1).pack();

                    Point size = tip.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                    // Puts the tip's left edge at the start of column 0, clamped to at least 0 and
                    // at most the pointer's x, and its top at the bottom of the row, then converts
                    // to screen coordinates; for example rect.x of -20 and event.x of 15 give x 0.
                    Point pt = table.toDisplay(Math.min(event.x, Math.max(rect.x, 0)), (rect.y + rect.height));
                    tip.setBounds(pt.x, pt.y, size.x, size.y);
                    tip.setVisible(true);
                }
                break;
            }
            default:
                break;
        }
    }
}
