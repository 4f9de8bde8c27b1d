/*
 * Opens a combo box editor, supplied by the subclass, on mouse down in an editable cell of the
 * mapping table. It finds the clicked column by testing each cell's bounds, clears the selection,
 * and shows an hourglass while the editor initializes.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public abstract class MapMouseAdapter extends MouseAdapter
{
    private DataMapCellHandler.DirtyStateHandler owner;
    private DataMapCellHandler.SharedData sd = null;
    private Table table = null;

    public MapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner, DataMapCellHandler.SharedData sd, Table table)
    {
        super();
        this.owner = owner;
        this.sd = sd;
        this.table = table;
    }

    public void mouseDown(MouseEvent event)
    {
        Point pnt = new Point(event.x, event.y);
        TableItem item = table.getItem(pnt);
        // Stays 0 if no cell contains the point, which the editable-column test below rejects.
        int column = 0; // in case they click on column 0...
        if (item == null)
            return;
        table.deselectAll();
        int n = table.getColumnCount();
        Rectangle rect;
        for (int i = 0; i < n; i++)
        {
            rect = item.getBounds(i);
            if (rect.contains(pnt))
            {
                column = i;
                break;
            }
        }

        // Only odd columns from 3 up qualify, the ones the hover tip labels as destination values;
        // column 5 opens an editor unless it is the destination type column or listed in
        // readOnlyHash, while column 4 never does.
        if ((column > 1)
                && (column % 2 == 1)
                && (column != sd.destTypeColumn) && !sd.readOnlyHash.contains(column))
        {
            // show an hourglass while the combo box is initialized
            FDMHourglass hourglass = null;
            try
            {
                hourglass = new FDMHourglass(Plugin.getShell());
                getComboBoxHandler().init(owner, sd, table, item, column);
            } finally
            {
                if (hourglass != null)
                    hourglass.clear();
            }
        }
    }

    protected abstract ComboBoxHandler getComboBoxHandler();
}
