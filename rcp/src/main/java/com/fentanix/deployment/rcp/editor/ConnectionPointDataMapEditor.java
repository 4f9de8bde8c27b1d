/*
 * Shows a connection point data map as an editable SWT table that pairs each source field with its
 * destination field, with two icon columns for more-info and mapping state. When the part is built
 * it loads both half maps and the data map. It offers to retrieve half-map data that comes back
 * empty, and it regenerates a default map when the map is empty or older than either half-map
 * file. State used by the mouse, hover and sort listeners lives in one
 * DataMapCellHandler.SharedData object: half-map row indexes, labels, read-only columns, mapped
 * destination IDs, icons and the cell editor. Saving writes the half maps first, then rebuilds
 * source and destination rows from the table and saves the data map; refresh reloads the model and
 * refills the existing table.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.common.operations.MapData;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The inherited model field must hold a DataMap, since every method that reads it casts it;
 * createPartControl must run before setFocus, doSave or refresh, which use the widgets and half
 * maps it sets up.
 */
public class ConnectionPointDataMapEditor extends DataMapEditor
{

    /**
     * The adapter class for mouse adapters for a connection point data map
     * editor.
     */
    public class ConnectionPointMapMouseAdapter extends MapMouseAdapter
    {
        /**
         * The enclosing editor is passed as the dirty-state owner, and the adapter shares the
         * editor's SharedData and table, so it sees the same indexes and the same cell editor.
         */
        public ConnectionPointMapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner,
                DataMapCellHandler.SharedData sd, Table table)
        {
            super(owner, sd, table);
        }

        @Override
        protected ComboBoxHandler getComboBoxHandler()
        {
            // A new handler is built on each call rather than cached.
            return new ComboBoxHandler();
        }
    }

    public static final String ID = "com.fentanix.deployment.rcp.editor.ConnectionPointDataMapEditor"; //$NON-NLS-1$

    /**
     * Composite supplied by the workbench; kept so refresh can rebuild the whole part inside it.
     */
    private Composite parent;
    
    /**
     * FormLayout container that holds either the table or the "No data" label; created only on a
     * full build, and disposed by refresh when no table was built.
     */
    private Composite top;

    /**
     * Stays null while only the "No data" label is shown; refresh relies on that null to choose
     * between a full rebuild and refilling rows.
     */
    private Table table;

    /**
     * Colors for destination cells, created once in addDataToTable and released in dispose.
     */
    private Color fgColor;
    private Color bgColor;

    /**
     * Created once per full build; a refresh keeps the same instance and recomputes its data
     * lists.
     */
    private DataMapCellHandler.SharedData sd;

    /**
     * Parallel lists: source row i pairs with destination row i. Field 0 of each row is not shown;
     * the remaining fields fill even table columns (source) and odd table columns (destination)
     * from column 2 on.
     */
    private ArrayList<ArrayList<String>> sourceData;
    private ArrayList<ArrayList<String>> destData;

    /**
     * Source and destination half maps of the pair; doSave writes srcHMData and dstHMData back
     * into them.
     */
    private HalfMap sourceHalfMap;
    private HalfMap destHalfMap;
    /**
     * Half-map working copies whose rows hold a label in field 0 and an ID in field 1, as read by
     * getLabels.
     */
    ArrayList<ArrayList<String>> srcHMData;
    ArrayList<ArrayList<String>> dstHMData;

    /**
     * Display names for the data map's field names, looked up by a key built from map type and
     * field name, falling back to the raw name; index i matches field i.
     */
    private ArrayList<String> globalizedFieldNames;

    /**
     * Image file names resolved through Plugin.getImageDescriptorNoPath in retrieveImages.
     */
    protected static final String INFO_ICON = "moreinfo_icon.gif"; //$NON-NLS-1$
    protected static final String MAPPED_ICON = "ismapped_icon.gif"; //$NON-NLS-1$
    protected static final String UNMAPPED_ICON = "notmapped_icon.gif"; //$NON-NLS-1$
    protected static final String AUTOMAPPED_ICON = "automapped_icon.gif"; //$NON-NLS-1$

    /**
     * Default Constructor
     */
    public ConnectionPointDataMapEditor()
    {
        super();
    }

    @Override
    public void createPartControl(Composite aParent)
    {
        // Stored before building, because the build and any later full rebuild create their
        // container inside this composite.
        parent = aParent;
        createPartControl(false);
    }

    /**
     * Create the contents of this part.
     *
     * @param refresh
     *            If <tt>true</tt>, then {@link #createPartControl} was called
     *            by the {@link #refresh(boolean)} method.
     */
    private void createPartControl(boolean refresh)
    {
        Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.fentanix.deployment.rcp.environment_map_editor"); //$NON-NLS-1$

        DataMap dataMap = (DataMap) model;

        try
        {
            // Each half map is loaded only when it reports its data as not current, so unchanged
            // data is not read again.
            sourceHalfMap = dataMap.retrieveSourceHalfMap();
            destHalfMap = dataMap.retrieveDestinationHalfMap();
            if (!sourceHalfMap.isDataCurrent())
            {
                sourceHalfMap.loadEnvData();
            }
            if (!destHalfMap.isDataCurrent())
            {
                destHalfMap.loadEnvData();
            }

            // When the source half map is still empty, the user is asked whether to retrieve it;
            // on yes the retrieve action runs for this half map and the data is loaded again, and
            // on no the build goes on with empty data and ends with the "No data" label.
            if (sourceHalfMap.getEnvData().isEmpty())
            {
                Environment env = (Environment) sourceHalfMap.getParent();
                String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, //
                        new Object[] { Messages.DataMapEditor_Connection_Point,
                                Messages.DataMapEditor_Source.trim(), //
                                env.getText(), });

                if (MessageDialog.openQuestion(Plugin.getShell(),
                        Messages.DataMapEditor_Retrieve_Half_Map_Data, nlsString))
                {
                    IWorkbenchWindow window = getSite().getWorkbenchWindow();
                    DeployAction_RetrieveData action = new DeployAction_RetrieveData(window,
                            sourceHalfMap);
                    action.run();
                    action.dispose();
                    sourceHalfMap.loadEnvData();
                }
            }

            // Same prompt and retrieval as above, for the destination half map.
            if (destHalfMap.getEnvData().isEmpty())
            {
                Environment env = (Environment) destHalfMap.getParent();
                String nlsString = NLS.bind(Messages.DataMapEditor_Retrieve_Data, //
                        new Object[] { Messages.DataMapEditor_Connection_Point,
                                Messages.DataMapEditor_Destination.trim(), //
                                env.getText(), });

                if (MessageDialog.openQuestion(Plugin.getShell(),
                        Messages.DataMapEditor_Retrieve_Half_Map_Data, nlsString))
                {
                    IWorkbenchWindow window = getSite().getWorkbenchWindow();
                    DeployAction_RetrieveData action = new DeployAction_RetrieveData(window,
                            destHalfMap);
                    action.run();
                    action.dispose();
                    destHalfMap.loadEnvData();
                }
            }   

            if (!dataMap.isDataCurrent())
            {
                dataMap.loadEnvData();
            }

            // Working copies are taken so table edits do not touch the model until doSave.
            sourceData = dataMap.createWorkingCopyOfSourceData();
            destData = dataMap.createWorkingCopyOfDestData();
            Date srcDate = sourceHalfMap.getFileLastModified();
            Date destDate = destHalfMap.getFileLastModified();
            Date mapDate = dataMap.getFileLastModified();
            // A default map is generated when either side is empty or when the map file was last
            // modified before either half-map file; for example, a destination half map saved
            // after the map was written makes mapDate.before(destDate) true, and the map is
            // rebuilt.
            if (sourceData.isEmpty() || destData.isEmpty() ||
                    mapDate.before(srcDate) || mapDate.before(destDate))
            {
                /*
                 * Create default connection point data map
                 */

                SourceDestPair pair = (SourceDestPair) dataMap.getParent();
                pair.refreshData();

                SourceDestPairList pairs = (SourceDestPairList) pair.getParent();
                DeploymentTree tree = (DeploymentTree) pairs.getParent();
                // The map operation is run for this pair's name, map type and deployment tree
                // path.
                MapData mapData = new MapData(pair.getText(), //
                        dataMap.getMapType(), "", tree.getDeploymentTreePath()); //$NON-NLS-1$
                mapData.performOperation(null, null, null, null, new String[] { "" }); //$NON-NLS-1$
                Status status = mapData.getStatus();
                // On failure an error dialog reports the fail count and the operation message, but
                // the map is still reloaded below, so whatever data exists is shown.
                if (status.getOpStatus() != IEnums.OpStatus.COMPLETED_SUCCESSFULLY)
                {
                    String title = ""; //$NON-NLS-1$
                    String message = ""; //$NON-NLS-1$
                    title = NLS.bind(
                            Messages.SharedLabel_Create_Connection_Point_Data_Map,
                            pair);
                    message = NLS.bind(Messages.SourceDestPairEditor_83,
                            Integer.valueOf(status.getFailCount()));
                    message += "\n\n" + status.getOpMessage(); //$NON-NLS-1$
                    Plugin.openDialog(Plugin.DlgType.ERROR, title, message);
                }
                dataMap.loadEnvData();
                sourceData = dataMap.createWorkingCopyOfSourceData();
                destData = dataMap.createWorkingCopyOfDestData();
            }
        }
        catch (AbortOperationException ex)
        {
            // Nulling both lists makes the check below show the "No data" label instead of a
            // table.
            sourceData = null;
            destData = null;
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                    Messages.DataMapEditor_0 + ex.getMessage());
        }

        // On refresh the existing container and shared data are reused. nToOneSupported allows
        // several source rows to map to one destination, which getMappedDestIds groups.
        if (!refresh)
        {
            top = new Composite(parent, SWT.NONE);
            
            top.setLayout(new FormLayout());
            
            sd = new DataMapCellHandler.SharedData();
            sd.nToOneSupported = true;
        }

        if (sourceData == null || destData == null || sourceData.isEmpty() || 
                destData.isEmpty())
        {
            Label emptyListLabel = new Label(top, SWT.LEFT);
            emptyListLabel.setText(Messages.SharedLabel_No_data);
        }
        else
        {
            // Load working copies of both half maps.
            getHalfMapData();
            // Recomputed on every build, including refresh, so mapping lookups follow the current
            // rows.
            sd.mappedDestIds = getMappedDestIds(sourceData, destData);
            // Two columns per field: two icon columns plus a source/destination pair for each
            // field after the first. For 4 fields that gives 8 columns: 0 and 1 for icons, then
            // 2-3, 4-5 and 6-7.
            int numColumns = Math.max(1, 2 * dataMap.getFieldNames().size());
            // Headers, listeners and the table itself are built only once; a refresh keeps them
            // and only refills rows.
            if (!refresh)
            {
                ArrayList<String> fieldNames = dataMap.getFieldNames();
                globalizedFieldNames = new ArrayList<String>(fieldNames.size());
                for (int i = 0; i < fieldNames.size(); i++)
                {
                    String originalName = fieldNames.get(i);
                    // Key shape is DataMapFieldLabel_<mapType>_<field>; the raw name is the
                    // fallback when no message exists.
                    globalizedFieldNames.add(Messages.getString(
                            "DataMapFieldLabel_" //$NON-NLS-1$
                                    + dataMap.getMapType() + "_" + originalName, //$NON-NLS-1$
                            originalName));
                    // Field i (i ≥ 1) is shown in column 2i for the source and 2i+1 for the
                    // destination; for "Label" at index 3 that gives source column 6 and
                    // destination column 7.
                    if ("Label".equals(originalName)) //$NON-NLS-1$
                    {
                        // Adjust label column numbers for the columns in the
                        // table
                        sd.sourceLabelColumn = 2 * i;
                        sd.destLabelColumn = sd.sourceLabelColumn + 1;
                    }
                }
                
                // Define read-only cells.
                sd.readOnlyHash.add(5);
                // Both indices, 5 and 7, are odd, so under this layout the read-only cells are
                // destination columns.
                sd.readOnlyHash.add(7);

                table = new Table(top, SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);

                // One TableEditor is shared through sd by all cell editing;
                // clearSharedDataResources disposes it.
                sd.editor = new TableEditor(table);
                // The editor must have the same size as the cell.
                sd.editor.horizontalAlignment = SWT.LEFT;
                sd.editor.grabHorizontal = true;

                // The table fills the container with a 10-pixel margin on each side.
                FormData fd_table = new FormData();
                fd_table.bottom = new FormAttachment(100, -10);
                fd_table.right = new FormAttachment(100, -10);
                fd_table.top = new FormAttachment(0, 10);
                fd_table.left = new FormAttachment(0, 10);
                table.setLayoutData(fd_table);
                table.setLinesVisible(true);
                table.setHeaderVisible(true);

                TableColumn[] tableCols = new TableColumn[numColumns];
                
                MapMouseAdapter mouseListener = new ConnectionPointMapMouseAdapter(this, sd, table);
                table.addMouseListener(mouseListener);

                // Define listeners for tool tips.
                table.setToolTipText(""); //$NON-NLS-1$
                // The hover listener gets the display names for its tooltips and is also
                // registered for Dispose.
                MapInfoHoverListener hoverListener = new MapInfoHoverListener(table, globalizedFieldNames);
                table.addListener(SWT.Dispose, hoverListener);
                table.addListener(SWT.KeyDown, hoverListener);
                table.addListener(SWT.MouseMove, hoverListener);
                table.addListener(SWT.MouseHover, hoverListener);
                
                // Create listener to handle column sorting.
                MapSortListener sortListener = new MapSortListener(sd, table, numColumns);

                // Column 0 shows the info icon; column 1 shows the mapping-state icon over a
                // hidden code "1", "2" or "3" that sorting and writeTableToData read.
                tableCols[0] = new TableColumn(table, SWT.CENTER);
                tableCols[0].setWidth(25);
                tableCols[0].setMoveable(false);
                tableCols[0].setResizable(true);
                tableCols[1] = new TableColumn(table, SWT.CENTER);
                tableCols[1].setWidth(18);
                tableCols[1].addListener(SWT.Selection, sortListener);
                tableCols[1].setMoveable(false);
                tableCols[1].setResizable(true);

                // The first field is skipped to match the rows, which also leave field 0 out.
                Iterator<String> iter = globalizedFieldNames.iterator();
                if (iter.hasNext()) // skip first field
                {
                    iter.next();
                }
                int idx = 2;
                while (iter.hasNext())
                {
                    String fieldName = iter.next();
                    tableCols[idx] = new TableColumn(table, SWT.NONE);
                    tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_11, fieldName));
                    tableCols[idx].setWidth(200);
                    tableCols[idx].setMoveable(true);
                    tableCols[idx].addListener(SWT.Selection, sortListener);
                    idx++;
                    tableCols[idx] = new TableColumn(table, SWT.NONE);
                    tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_12, fieldName));
                    tableCols[idx].setWidth(200);
                    tableCols[idx].setMoveable(true);
                    tableCols[idx].addListener(SWT.Selection, sortListener);
                    idx++;
                }
                // Only marks the first source column as sorted upward; rows are still added in
                // data order.
                if (numColumns > 2)
                {
                    table.setSortDirection(SWT.UP);
                    table.setSortColumn(tableCols[2]);
                }
            }
            addDataToTable(dataMap);
            // Only the data columns are widened; the two icon columns keep their fixed widths.
            for (int i=2; i < numColumns; i++)
            {
                resizeColumn(table, i);
            }
        }
    }

    /**
     * Ensure that the given column in the given table is wide enough for its
     * contents.
     *
     * @param table
     *            The table containing the column.
     * @param column
     *            The number of the column to check and adjust.
     */
    private void resizeColumn(Table table, int column)
    {
        TableColumn tableCol = table.getColumn(column);
        // Packing sizes the column to its cell contents first; the header check below can only
        // widen it.
        tableCol.pack();

        // A GC on the first shell measures the header text in the table font and is disposed once
        // the measurement is done.
        GC gc = new GC(table.getDisplay().getShells()[0]);
        gc.setFont(table.getFont());
        String columnHeader = tableCol.getText();
        // The header width gets 20 pixels on each side plus 2; a 100-pixel header needs 142, so a
        // column packed to 90 is widened to 142.
        int headerWidth = 20 + gc.stringExtent(columnHeader).x + 20 + 2;
        int colWidth = tableCol.getWidth();
        if (colWidth < headerWidth)
        {
            tableCol.setWidth(headerWidth);
        }
        gc.dispose();
    }

    /**
     * Retrieve working copies of the halfmap data plus extra copies, one of
     * them sorted by the second column. Get the labels for both halfmaps.
     */
    private void getHalfMapData()
    {
        // The index copy is sorted by field 1 (the ID) for lookups; the ArrayList copy constructor
        // makes a new list that shares its row objects with srcHMData.
        srcHMData = sourceHalfMap.createWorkingCopyOfEnvData2();
        sd.indexSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
        sortArray(sd.indexSrcHalfMapData, 1);
        
        dstHMData = destHalfMap.createWorkingCopyOfEnvData2();
        sd.indexDestHalfMapData = new ArrayList<ArrayList<String>>(dstHMData);
        sortArray(sd.indexDestHalfMapData, 1);
        
        // These copies are left in their original row order.
        sd.sortedSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
        sd.sortedDestHalfMapData =  new ArrayList<ArrayList<String>>(dstHMData);

        sd.sourceLabels = getLabels(srcHMData);
        sd.destLabels = getLabels(dstHMData);
    }

    /**
     * Group the source rows by the ID of the destination they are mapped to.
     * Unmapped rows are left out.
     * @param srcArray Source rows.
     * @param destArray Destination rows, parallel to the source rows.
     * @return Map from destination ID to the source rows mapped to it.
     */
    private HashMap<String, ArrayList<ArrayList<String>>> getMappedDestIds(
            ArrayList<ArrayList<String>> srcArray, ArrayList<ArrayList<String>> destArray)
    {
        // The assert is checked only when assertions are enabled; the two lists must have equal
        // length for the paired reads below.
        int length = destArray.size(); 
        assert (length == srcArray.size() );
        
        HashMap<String, ArrayList<ArrayList<String>>> idMap = 
            new HashMap<String, ArrayList<ArrayList<String>>>(length);
        
        for (int i = 0; i < length; i++)
        {
            ArrayList<String> srcRow = srcArray.get(i);
            ArrayList<String> destRow = destArray.get(i);
            // Field 1 of a destination row is its first shown value (table column 3); "###" marks
            // an unmapped row, matching the check in addDataToTable.
            String destId = destRow.get(1).trim();
            if (!destId.equals("###")) //$NON-NLS-1$
            {
                // Source rows sharing a destination ID collect under one key; two source rows
                // mapped to "X" give X → [first row, second row].
                addRowToMap(idMap, destId, srcRow);
            }
        }

        return idMap;
    }
    
    /**
     * Maps each trimmed, non-blank label in field 0 to the set of IDs in field 1 that carry it,
     * skipping null or blank labels; rows ("A", "7") and ("A ", "3") give A → {3, 7}.
     */
    private HashMap<String, Set<String>> getLabels(ArrayList<ArrayList<String>> dataArray)
    {
        int length = dataArray.size();  
        HashMap<String, Set<String>> labelMap = new HashMap<String, Set<String>>();
    
        for (int i = 0; i < length; i++)
        {
            ArrayList<String> row = dataArray.get(i);
            String label = row.get(0);
            if (label != null)
            {
                label = label.trim();
                if (label.length() > 0)
                {
                    addLabelToMap(labelMap, label, row.get(1));
                }
            }
        }
        return labelMap;
    }
    
    /**
     * A TreeSet keeps each label's IDs sorted and drops a repeated ID.
     */
    protected void addLabelToMap(HashMap<String, Set<String>> map, String key, String id)
    {
        if (map.containsKey(key))
        {
            // add the id to the existing set
            map.get(key).add(id);
        }
        else
        {
            Set<String> rows = new TreeSet<String>();
            rows.add(id);
            map.put(key, rows);
        }
    }
    
    /**
     * Unlike addLabelToMap, the list keeps insertion order and allows repeated rows.
     */
    private void addRowToMap(HashMap<String, ArrayList<ArrayList<String>>> map, 
            String key, ArrayList<String> row)
    {
        if (map.containsKey(key))
        {
            // add the row to the existing list
            map.get(key).add(row);
        }
        else
        {
            ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
            rows.add(row);
            map.put(key, rows);
        }
    }
    
    /**
     * Sort the arrayList of arrayList of Strings.
     * @param dataArray Array to be sorted.
     * @param sortCol The position of the column to be sorted.
     */
    private void sortArray(ArrayList<ArrayList<String>> dataArray, int sortCol)
    {
        // Sorts the given list in place.
        Collections.sort(dataArray, new DataMapCellHandler.StringArrayComparator(sortCol));
    }
    
    /**
     * Add a row for each entry of the given data map to the table.
     *
     * @param envMapBase
     *            A data map. Information from this data map will be added to
     *            the table (one row for each entry in the data map).
     */
    private void addDataToTable(DataMap envMapBase)
    {
        // Images are created only once, so repeated fills reuse them.
        retrieveImages();

        // The HSB values feed the SWT RGB(hue, saturation, brightness) constructor: fgColor
        // matches the table foreground, and bgColor keeps the background hue and saturation at
        // brightness 0.9.
        float[] editFGColor = table.getForeground().getRGB().getHSB();
        float[] editBGColor = table.getBackground().getRGB().getHSB();

        // Both colors are made on the first fill and reused by every refresh.
        if (fgColor == null)
        {
            fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0],
                    editFGColor[1], editFGColor[2]));
            bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0],
                    editBGColor[1], 0.9f));
        }
        // Reload data.
        sourceData = envMapBase.createWorkingCopyOfSourceData();
        destData = envMapBase.createWorkingCopyOfDestData();

        // The two iterators advance together, and the loop stops at the end of the shorter list.
        Iterator<ArrayList<String>> srcitr = sourceData.iterator();
        Iterator<ArrayList<String>> destitr = destData.iterator();

        // Index table rows by source ID
        sd.tableSrcIdIndex = new HashMap<String, Integer>(sourceData.size());
        
        // rowNum counts table rows from 0 and is stored per source ID below.
        boolean isMapped = true;
        String sourceLabel = ""; //$NON-NLS-1$
        int rowNum = 0;
        // Add data to table
        while (srcitr.hasNext() && destitr.hasNext())
        {
            // Each source/destination row pair becomes one table item with the info icon in column
            // 0.
            TableItem item = new TableItem(table, SWT.NONE);
            item.setImage(0, sd.infoIconImg);

            Iterator<String> iter = srcitr.next().iterator();
            // Source values land in columns 2, 4, 6 and so on; a null value leaves its cell empty
            // but still advances the column.
            int col = 2;
            if (iter.hasNext()) // skip first field
            {
                iter.next();
            }
            while (iter.hasNext())
            {
                String value = iter.next();
                if (value != null)
                {
                    // The last source value is kept as sourceLabel for the mapping-state check
                    // below.
                    if (!iter.hasNext())
                        sourceLabel = value;
                    item.setText(col, value);
                }
                col += 2;
            }
            
            // Rows are indexed by the text of column 2, the first source value; when that text
            // repeats, the later row number replaces the earlier one.
            sd.tableSrcIdIndex.put(item.getText(2), new Integer(rowNum++));
            
            Iterator<String> destitc = destitr.next().iterator();
            // Destination values land in columns 3, 5, 7 and so on, shaded with the colors made
            // above.
            col = 3;
            if (destitc.hasNext()) // skip first field
            {
                destitc.next();
            }
            boolean firstCol = true;
            String value = ""; //$NON-NLS-1$
            while (destitc.hasNext())
            {
                value = destitc.next();
                // Only the first destination value decides whether the row is unmapped ("###").
                if (firstCol)
                {
                    if ("###".equals(value)) //$NON-NLS-1$
                    {
                        isMapped = false;
                    }
                    else
                    {
                        isMapped = true;
                    }
                    firstCol = false;
                }
                if (value != null)
                {
                    item.setBackground(col, bgColor);
                    item.setForeground(col, fgColor);
                    item.setText(col, value);
                }
                col += 2;
            }

            // State code: "1" when unmapped; "2" when the last source value is non-empty and
            // equals the last destination value (source "Host A", destination "Host A"); otherwise
            // "3".
            if (!isMapped)
            {
                item.setImage(1, sd.unmappedIconImg);
                item.setText(1, "1"); //$NON-NLS-1$
            }
            else if (!sourceLabel.equals("") && sourceLabel.equals(value)) //$NON-NLS-1$
            {
                item.setImage(1, sd.mappedIconImg);
                item.setText(1, "2"); //$NON-NLS-1$
            }
            else
            {
                item.setImage(1, sd.automappedIconImg);
                item.setText(1, "3"); //$NON-NLS-1$
            }
            // set foreground to background color and only display image.
            item.setForeground(1, item.getBackground(1));
        }
    }

    /**
     * Dispose any SWT resources used by this data map, except for SWT images.
     * These are disposed elsewhere.
     */
    private void clearSharedDataResources()
    {
        // Dispose the editor object.
        if (sd != null && sd.editor != null)
        {
            // Only the TableEditor is released here; images and colors are released in dispose.
            sd.editor.dispose();
            sd.editor = null;
        }
    }

    /**
     * Get the images that show whether a row has been mapped, unmapped or
     * automapped, and the image that shows that more information is available
     * for a row.
     */
    protected void retrieveImages()
    {
        // Images that indicate the mapping state of the row
        ImageDescriptor descriptor = Plugin.getImageDescriptorNoPath(MAPPED_ICON);
        // Each image is created only when its descriptor resolves and no image exists yet; if a
        // descriptor is not found, that image stays null.
        if (descriptor != null && sd.mappedIconImg == null)
        {
            sd.mappedIconImg = descriptor.createImage();
        }
        descriptor = Plugin.getImageDescriptorNoPath(UNMAPPED_ICON);
        if (descriptor != null && sd.unmappedIconImg == null)
        {
            sd.unmappedIconImg = descriptor.createImage();
        }
        descriptor = Plugin.getImageDescriptorNoPath(AUTOMAPPED_ICON);
        if (descriptor != null && sd.automappedIconImg == null)
        {
            sd.automappedIconImg = descriptor.createImage();
        }
        // Image that indicates that there is additional information.
        descriptor = Plugin.getImageDescriptorNoPath(INFO_ICON);
        if (descriptor != null && sd.infoIconImg == null)
        {
            sd.infoIconImg = descriptor.createImage();
        }
    }

    @Override
    public void setFocus()
    {
        // Focus goes to the table when one exists, otherwise to the container holding the "No
        // data" label.
        if (table != null && !table.isDisposed())
        {
            table.setFocus();
        }
        else if (top != null && !top.isDisposed())
        {
        	top.setFocus();
        }
    }

    @Override
    public void dispose()
    {
        // The state icons and the info image are created by retrieveImages and released only here.
        if (sd != null)
        {
            if (sd.infoIconImg != null)
            {
                sd.infoIconImg.dispose();
                sd.infoIconImg = null;
            }
            if (sd.mappedIconImg != null)
            {
                sd.mappedIconImg.dispose();
                sd.mappedIconImg = null;
            }
            if (sd.unmappedIconImg != null)
            {
                sd.unmappedIconImg.dispose();
                sd.unmappedIconImg = null;
            }
            if (sd.automappedIconImg != null)
            {
                sd.automappedIconImg.dispose();
                sd.automappedIconImg = null;
            }
        }
        if (fgColor != null)
        {
            fgColor.dispose();
            fgColor = null;
        }
        if (bgColor != null)
        {
            bgColor.dispose();
            bgColor = null;
        }
        // Called last so the shared editor is released before the base class dispose runs.
        clearSharedDataResources();
        super.dispose();
    }

    /**
     * Create source and destination array lists for the save data map method
     * from the table rows. Unmapped rows are placed first.
     */
    private void writeTableToData()
    {
        // Reset all data rows to table contents
        int itemCount = table.getItemCount();
        // Rebuilt from the table so that cell edits, not the loaded copies, are what gets saved.
        sourceData = new ArrayList<ArrayList<String>>(itemCount);
        destData = new ArrayList<ArrayList<String>>(itemCount);
        ArrayList<ArrayList<String>> unmappedSourceData = new ArrayList<ArrayList<String>>(itemCount);
        ArrayList<ArrayList<String>> unmappedDestData = new ArrayList<ArrayList<String>>(itemCount);

        ArrayList<String> newSourceNode = null;
        ArrayList<String> newDestNode = null;
        for (int row = 0; row < itemCount; row++)
        {
            // Column 1 holds the state code, and columns 2 and up hold the source/destination
            // pairs.
            int colCount = table.getColumnCount();
            TableItem tblItem = table.getItem(row);

            newSourceNode = new ArrayList<String>(colCount / 2);
            newDestNode = new ArrayList<String>(colCount / 2);

            // A fixed field 0 is written back in the place that display skips.
            newSourceNode.add("Source"); //$NON-NLS-1$
            newDestNode.add("Destination"); //$NON-NLS-1$

            // Each pass reads a source column and its destination neighbor, since col is also
            // incremented inside the loop.
            for (int col = 2; col < table.getColumnCount(); col++)
            {
                String value = tblItem.getText(col);
                newSourceNode.add(value);
                col++;
                value = tblItem.getText(col);
                newDestNode.add(value);
            }
            // Code "1" marks an unmapped row, as set in addDataToTable.
            if ("1".equals(tblItem.getText(1))) //$NON-NLS-1$
            {
                unmappedSourceData.add(newSourceNode);
                unmappedDestData.add(newDestNode);
            }
            else
            {
                sourceData.add(newSourceNode);
                destData.add(newDestNode);
            }
        }
        // Unmapped rows are prepended in table order; rows M1, U1, M2, U2 are saved as U1, U2, M1,
        // M2.
        sourceData.addAll(0, unmappedSourceData);
        destData.addAll(0, unmappedDestData);
    }

    /**
     * Move edited data back to the model.
     *
     * @param monitor
     *            A progress monitor.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        DataMap envData = (DataMap) model;
        try
        {
            // The half maps are written back and saved before the data map.
            sourceHalfMap.useWorkingCopyOfEnvData(srcHMData);
            destHalfMap.useWorkingCopyOfEnvData(dstHMData);
            sourceHalfMap.saveEnvData();
            destHalfMap.saveEnvData();

            writeTableToData();
            envData.useWorkingCopyOfSourceData(sourceData);
            envData.useWorkingCopyOfDestData(destData);
            envData.saveEnvData();

            // Update the dirty flag.
            setIsDirty(false);

            // Notify the appropriate editor so that it will update and pick up
            // any changes.
            String editorName = ((SourceDestPair) envData.getParent()).getText();
            // The open pair editor named by the pair's text is told to update for this map type.
            updateOpenPairEditor(editorName, envData.getMapType());
        }
        catch (AbortOperationException e)
        {
            // An exception skips setIsDirty(false), so the editor stays dirty after a failed save.
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                    Messages.EnvironmentDataEditor_2 + e.getMessage());
        }
    }

    @Override
    public boolean refresh(boolean silentMode)
    {
    	try
    	{
    		((DataMap)model).loadEnvData();
    	}
    	catch (AbortOperationException e)
    	{
    		// On a load failure nothing in the part is changed.
    		return false;
    	}
        if (table == null)
        {
            // Only the "No data" label was built, so the whole part is built again.
            top.dispose();
            createPartControl(false);
            parent.layout();
            // After a rebuild the editor is marked clean, because the part shows freshly loaded
            // data.
            setDirty(false);
            return true;
        }
        try
        {
            // Redraw is off while items are removed and refilled; the finally block turns it back
            // on even if the rebuild throws.
            table.setRedraw(false);
            // Dispose all table items.
            TableItem[] tabItems = table.getItems();
            for (int i = 0; i < tabItems.length; i++)
            {
                // Only the items are disposed; columns, listeners and shared data stay and are
                // reused by createPartControl(true).
                tabItems[i].dispose();
            }
            // Now re-create the table using the new data.
            createPartControl(true);
        }
        finally
        {
            table.setRedraw(true);
        }
        // Mark this editor as clean.
        setDirty(false);

        return true;
    }
}
