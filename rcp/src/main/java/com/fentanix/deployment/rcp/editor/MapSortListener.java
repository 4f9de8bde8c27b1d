/*
 * Sorts the mapping table's rows by a clicked column header. Clicking the column already sorted on
 * flips the direction, and any other column sorts ascending. Rows are compared by their text in
 * that column, recreated in sorted order, and the old rows disposed. Because row positions change,
 * it rebuilds the shared map from each row's column-2 text to its new index, then updates the
 * header's sort indicator.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class MapSortListener implements Listener
{
    private DataMapCellHandler.SharedData sd = null;
    private Table table = null;
    private int numColumns = 0;
    /**
     * Read by the comparator, so it must hold the new direction before sorting starts.
     */
    private int dir = SWT.UP;

    public MapSortListener(DataMapCellHandler.SharedData sd, Table table, int numColumns)
    {
        super();
        this.sd = sd;
        this.table = table;
        this.numColumns = numColumns;
    }

    @Override
    public void handleEvent(Event e)
    {
        TableColumn sortCol = table.getSortColumn();
        TableColumn curCol = (TableColumn) e.widget;
        dir = table.getSortDirection();
        if (sortCol == curCol)
        {
            dir = dir == SWT.UP ? SWT.DOWN : SWT.UP;
        } else
        {
            dir = SWT.UP;
        }
        int index = table.indexOf(curCol);
        TableItem[] tempdata = table.getItems();
        Arrays.sort(tempdata, new Comparator<TableItem>()
        {
            @Override
            public int compare(TableItem a, TableItem b)
            {
                // Plain String ordering, so "10" sorts before "9" and uppercase letters sort
                // before lowercase.
                if (a.getText(index).equals(b.getText(index)))
                    return 0;
                if (dir == SWT.UP)
                {
                    return (a.getText(index)).compareTo(b.getText(index));
                } else
                {
                    return (b.getText(index)).compareTo(a.getText(index));
                }
            }
        });

        // Redraw is suspended while every row is copied and disposed so the table isn't repainted
        // once per row.
        table.setRedraw(false);

        FDMHourglass hourglass = null;

        try
        {
            hourglass = new FDMHourglass(Plugin.getShell());

            HashMap<String, Integer> idIndex = new HashMap<String, Integer>(tempdata.length);

            // Each sorted row is copied into a new item appended at the end, and the old row is
            // disposed at once, so when the loop ends only the new items remain and item i sits at
            // index i. Rows with the same column-2 text keep only the last index in idIndex.
            for (int i = 0; i < tempdata.length; i++)
            {
                TableItem item = new TableItem(table, SWT.NONE);
                for (int j = 0; j < numColumns; j++)
                {
                    item.setForeground(j, tempdata[i].getForeground(j));
                    item.setBackground(j, tempdata[i].getBackground(j));
                    item.setText(j, tempdata[i].getText(j));
                    item.setImage(j, tempdata[i].getImage(j));
                }
                idIndex.put(tempdata[i].getText(2), new Integer(i));
                tempdata[i].dispose();
            }
            sd.tableSrcIdIndex = idIndex;
        } finally
        {
            table.setRedraw(true);
            if (hourglass != null)
                hourglass.clear();
        }
        table.setSortDirection(dir);
        table.setSortColumn(curCol);
    }
}
