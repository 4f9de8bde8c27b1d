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
 * Editor class for security principal data maps.
 */
public class PrincipalDataMapEditor extends DataMapEditor
{
    public static final String ID = "com.fentanix.deployment.rcp.editor.PrincipalDataMapEditor";

    private Composite parent;
    private Composite top;

    /** Shades of the table colours used for the editable destination cells */
    private Color fgColor, bgColor;

    /** The table containing the data from a single principal map */
    private Table table = null;

    /** Shared data between the data table and event listener */
    private DataMapCellHandler.SharedData sharedData;

    /**
     * These are parallel lists: row i of sourceData and row i of destData form one mapping.
     */
    private ArrayList<ArrayList<String>> sourceData, destData;

    /** The HalfMaps for this Map */
    private HalfMap sourceHalfMap;
    private HalfMap destHalfMap;

    ArrayList<ArrayList<String>> srcHMData;
    ArrayList<ArrayList<String>> dstHMData;
   
    /** The globalized field names used for the columns in the table */
    private ArrayList<String> globalizedFieldNames;

    // The globalized keywords for User and Group PrincipalType values
    private String userTypeTag = Messages.DataMapEditor_Principal_Type_User;
    private String groupTypeTag = Messages.DataMapEditor_Principal_Type_Group;

    protected static final String INFO_ICON = "moreinfo_icon.gif";
    protected static final String MAPPED_ICON = "ismapped_icon.gif";
    protected static final String UNMAPPED_ICON = "notmapped_icon.gif";
    protected static final String AUTOMAPPED_ICON = "automapped_icon.gif";

    /** 
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(Composite parent) {
      this.parent = parent;
      createPartControl(false);
    }

    /** 
     * Method that creates the view
     * @param refresh indicates whether this is a refresh of an existing view.    
     */
    private void createPartControl(boolean refresh) 
    {
        // Create the help context id for the viewer's control
        Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(parent, "com.fentanix.deployment.rcp.environment_map_editor");

        DataMap dataMap = (DataMap)model;

        // load the source and destination half map data and the map data
        try
        {
            sourceHalfMap = dataMap.retrieveSourceHalfMap();
            destHalfMap = dataMap.retrieveDestinationHalfMap();

            if (!sourceHalfMap.isDataCurrent())
                sourceHalfMap.loadEnvData();
            if (!destHalfMap.isDataCurrent())
                destHalfMap.loadEnvData();

            // if the source half map data is empty, give the user the chance to retrieve data
            if (sourceHalfMap.getEnvData().isEmpty()) {
                Environment env = (Environment)sourceHalfMap.getParent();
                String text = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] {Messages.DataMapEditor_Security_Principal, Messages.DataMapEditor_Source.trim(), env.getText()});
                // If the user declines, the half map stays empty, and the map data check below
                // decides whether a table is shown.
                if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data, text)) {
                    // run the retrieve data action
                    IWorkbenchWindow window = this.getSite().getWorkbenchWindow();
                    DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, sourceHalfMap);
                    action.run();
                    action.dispose();

                    // reload the data
                    sourceHalfMap.loadEnvData();
                }
            }
            // if the destination half map data is empty, give the user the chance to retrieve data
            if (destHalfMap.getEnvData().isEmpty()) {
                Environment env = (Environment)destHalfMap.getParent();
                String text = NLS.bind(Messages.DataMapEditor_Retrieve_Data, new Object[] {Messages.DataMapEditor_Security_Principal, Messages.DataMapEditor_Destination.trim(), env.getText()});
                if (MessageDialog.openQuestion(Plugin.getShell(), Messages.DataMapEditor_Retrieve_Half_Map_Data, text)) {
                    // run the retrieve data action
                    IWorkbenchWindow window = this.getSite().getWorkbenchWindow();
                    DeployAction_RetrieveData action = new DeployAction_RetrieveData(window, destHalfMap);
                    action.run();
                    action.dispose();

                    // reload the data
                    destHalfMap.loadEnvData();
                }
            }

            // refresh the source and dest data
            if (!dataMap.isDataCurrent())
                dataMap.loadEnvData();
            sourceData = dataMap.createWorkingCopyOfSourceData();
            destData = dataMap.createWorkingCopyOfDestData();
            Date srcDate = sourceHalfMap.getFileLastModified();
            Date destDate = destHalfMap.getFileLastModified();
            Date mapDate = dataMap.getFileLastModified();

            // if the Map data is empty or out of date, run a create PrincipalMap operation
            if (sourceData.isEmpty() || destData.isEmpty() ||
                mapDate.before(srcDate) || mapDate.before(destDate)) 
            {
                // update the parent
                SourceDestPair pair = (SourceDestPair)dataMap.getParent();
                pair.refreshData();
                SourceDestPairList pairs = (SourceDestPairList)pair.getParent();
                DeploymentTree tree = (DeploymentTree)pairs.getParent();

                // create the map work order
                MapData mapOp = new MapData(pair.getText(), dataMap.getMapType(), "", tree.getDeploymentTreePath());
                mapOp.performOperation(null, null, null, null, new String[] {""});
                Status opStatus = mapOp.getStatus();

                // display an error for non-100% success
                if (opStatus.getOpStatus() != IEnums.OpStatus.COMPLETED_SUCCESSFULLY) {
                    String dlgTitle = "";
                    String dlgText = "";
                    dlgTitle = NLS.bind(Messages.SharedLabel_Create_Principal_Data_Map, pair);
                    dlgText = NLS.bind (Messages.SourceDestPairEditor_63, Integer.valueOf(opStatus.getFailCount())); 
                    dlgText += "\n\n" + opStatus.getOpMessage(); //$NON-NLS-1$
                    Plugin.openDialog(Plugin.DlgType.ERROR, dlgTitle, dlgText); 
                }

                // update the working copies of the data
                dataMap.loadEnvData();
                sourceData = dataMap.createWorkingCopyOfSourceData();
                destData = dataMap.createWorkingCopyOfDestData();
            }
        }
        catch (AbortOperationException e)
        {
            // Nulling the data sends control to the "no data" label below.
            sourceData = null;
            destData = null;
            String errMsg = Messages.DataMapEditor_0 + e.getMessage();
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, errMsg);
        }

        // Create the composite that will contain our label or table for the editor
        if (!refresh)
        {
            top = new Composite(parent, SWT.NONE);
            FormLayout layout = new FormLayout();
            top.setLayout(layout);

            // Initialize our shared data object
            sharedData = new DataMapCellHandler.SharedData();
            // The shared data is built only once. On refresh the column indexes set on the first
            // build are kept.
            sharedData.nToOneSupported = true;
        }

        // enable the table only if the source and destination 2D list data
        // are not null and not empty
        if (sourceData == null || destData == null || sourceData.isEmpty() || destData.isEmpty())
        {
            // Returning here leaves the table null on a first build. setFocus then falls back to
            // the composite.
            Label emptyListLabel = new Label(top, SWT.LEFT);
            emptyListLabel.setText(Messages.SharedLabel_No_data);
            return;
        }

        getHalfMapData();
        // get the list of mapped destination IDs
        sharedData.mappedDestIds = getMappedDestIds(sourceData, destData);

        // Two fixed columns plus a source/destination pair for every field after the first gives
        // 2*size columns. For example, four field names give eight columns.
        int numColumns = Math.max(1, 2*dataMap.getFieldNames().size());
        if (!refresh)
        {
            ArrayList<String> fieldNames = dataMap.getFieldNames();
            globalizedFieldNames = new ArrayList<String>(fieldNames.size());
            for (int i = 0; i < fieldNames.size(); i++)
            {
                String originalName = fieldNames.get(i);
                globalizedFieldNames.add(Messages.getString("DataMapFieldLabel_" + dataMap.getMapType() + "_" + originalName, originalName));
                if ("PrincipalType".equals(originalName)) {
                    // Field i of the field names maps to source column 2*i and destination column
                    // 2*i+1. Columns 0 and 1 are the info and mapped icons, and the first field
                    // gets no column, so field 1 lands on columns 2 and 3. For example,
                    // PrincipalType at index 2 gives columns 4 and 5.
                    sharedData.sourceTypeColumn = 2*i;
                    sharedData.destTypeColumn = sharedData.sourceTypeColumn + 1;
                    // The destination PrincipalType column is registered as read-only.
                    sharedData.readOnlyHash.add(sharedData.sourceTypeColumn + 1);
                }
                else if ("Label".equals(originalName)) {
                    sharedData.sourceLabelColumn = 2*i;
                    sharedData.destLabelColumn = sharedData.sourceLabelColumn + 1;
                }
            }

            // Create the table
            table = new Table(top, SWT.MULTI | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);

            // Create a TableEditor for the Table
            sharedData.editor = new TableEditor(table);
            sharedData.editor.horizontalAlignment = SWT.LEFT;
            sharedData.editor.grabHorizontal = true;

            // Create formdata for the table
            FormData fd_table = new FormData();
            fd_table.bottom = new FormAttachment(100, -10);
            fd_table.right = new FormAttachment(100, -10);
            fd_table.top = new FormAttachment(0, 10);
            fd_table.left = new FormAttachment(0, 10);
            table.setLayoutData(fd_table);

            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            // Create the table columns based on the file field names
            // we need an extra source/dest column for each field name
            TableColumn[] tableCols = new TableColumn[numColumns];

            // Add listeners to table for mouse select and hover
            MapMouseAdapter mouseListener = new PrincipalMapMouseAdapter(this, sharedData, table);
            table.addMouseListener(mouseListener);

            // Listener for show half-map data info.
            table.setToolTipText(""); //$NON-NLS-1$ // empty tooltip so we can use custom listener
            MapInfoHoverListener hoverListener = new MapInfoHoverListener(table, globalizedFieldNames);
            table.addListener(SWT.Dispose, hoverListener);
            table.addListener(SWT.KeyDown, hoverListener);
            table.addListener(SWT.MouseMove, hoverListener);
            table.addListener(SWT.MouseHover, hoverListener);

            // Listener for sorting columns
            MapSortListener sortListener = new MapSortListener (sharedData, table, numColumns);

            // first column is for the 'more info' button
            tableCols[0] = new TableColumn(table, SWT.CENTER);
            tableCols[0].setWidth(25);
            tableCols[0].setMoveable(false);
            tableCols[0].setResizable(true);

            // Add a narrow 'mapped' icon column.
            tableCols[1] = new TableColumn(table, SWT.CENTER);
            tableCols[1].setWidth(18);
            tableCols[1].addListener(SWT.Selection, sortListener); 
            tableCols[1].setMoveable(false);
            tableCols[1].setResizable(true);

            // skip the first field and save off the remaining fields
            Iterator<String> iter = globalizedFieldNames.iterator();
            if (iter.hasNext())
                iter.next();

            // create columns for the fields
            int idx = 2;
            while (iter.hasNext())
            {
                String fieldName = iter.next();
                tableCols[idx] = new TableColumn(table, SWT.NONE);
                tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_11, fieldName));
                tableCols[idx].setWidth(200);
                tableCols[idx].setMoveable(true);
                tableCols[idx].addListener(SWT.Selection, sortListener); 
                ++idx;

                tableCols[idx] = new TableColumn(table, SWT.NONE);
                tableCols[idx].setText(NLS.bind(Messages.DataMapEditor_12, fieldName));
                tableCols[idx].setWidth(200);
                tableCols[idx].setMoveable(true);
                tableCols[idx].addListener(SWT.Selection, sortListener); 
                ++idx;
            }
            if (numColumns > 4) {
                table.setSortDirection(SWT.UP);
                table.setSortColumn(tableCols[4]);
            }

            // move the first pair of field columns to just before the last pair of field columns
            int[] colOrder = table.getColumnOrder();
            // Column 2 and 3 hold the pair for the second field name, so this shift moves that
            // pair to just before the last pair. With numColumns 8 the order goes from
            // [0,1,2,3,4,5,6,7] to [0,1,4,5,2,3,6,7]. The indexes here need numColumns of at least
            // 4, that is, at least two field names.
            for (int i = 4;  i < numColumns - 2; i++)
                colOrder[i - 2] = colOrder[i];
            colOrder[numColumns - 4] = 2;
            colOrder[numColumns - 3] = 3;
            table.setColumnOrder(colOrder);
        }
        addDataToTable(dataMap);

        // expand columns based on header text length    
        for (int i = 2; i < numColumns; i++) {
            resizeColumn(table, i);
        }
    }

    /**
     * Expands column for header text
     * @param table
     * @param column
     */
    private void resizeColumn(Table table, int column) {

        TableColumn tableCol = table.getColumn(column);
        // The column is packed to its content first. It is then widened, never narrowed, to the
        // header text width plus a 42-pixel margin. For example, a 100-pixel header needs 142.
        tableCol.pack();

        // Measure the width of the header text
        GC gc = new GC(table.getDisplay().getShells()[0]);
        gc.setFont(table.getFont());
        String columnHeader = tableCol.getText();
        int headerWidth = gc.stringExtent(columnHeader).x + 42; // TODO find a better way of expanding headers to fit text - no font metric issues?
        gc.dispose();

        int colWidth = tableCol.getWidth();
        if (colWidth < headerWidth) {
            tableCol.setWidth(headerWidth);
        }
    }

    /** 
     * Maintain and index of the source and destination half map data.
     * <ul>
     * <li> source HalfMap data</li>
     * <li> destination HalfMap data</li>
     * <li> source HalfMap data indexed by Id</li>
     * <li> destination HalfMap data indexex by Id</li>
     * <li> source Labels</li>
     * <li> destination Labels</li>
     * </ul>
     */
    private void getHalfMapData()
    {
        // These working copies are what doSave writes back to the half maps.
        srcHMData = sourceHalfMap.createWorkingCopyOfEnvData2();
        dstHMData = destHalfMap.createWorkingCopyOfEnvData2();

        // Make a copy and sort by Id
        sharedData.indexSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
        sortArray(sharedData.indexSrcHalfMapData, 1);
        sharedData.indexDestHalfMapData = new ArrayList<ArrayList<String>>(dstHMData);
        sortArray(sharedData.indexDestHalfMapData, 1);

        // save off copies of the half map data for use in the page editor
        sharedData.sortedSrcHalfMapData = new ArrayList<ArrayList<String>>(srcHMData);
        sharedData.sortedDestHalfMapData = new ArrayList<ArrayList<String>>(dstHMData);

        // Separate out source half map data by Label.
        sharedData.sourceLabels = getLabels(srcHMData);

        // Separate out destination half map data by Label.
        sharedData.destLabels = getLabels(dstHMData);
    }

    /**
     * Returns the destination Ids that are mapped to source principals.
     * 
     * @param srcArray the source data
     * @param destArray the destination data
     * 
     * @returns IDs of Destination Repository principals that are mapped to one or more Source Repository principals.
     */
    private HashMap<String, ArrayList<ArrayList<String>>> getMappedDestIds(ArrayList<ArrayList<String>> srcArray,
        ArrayList<ArrayList<String>> destArray)
    {
        int length = destArray.size();
        assert length == srcArray.size();
        HashMap<String, ArrayList<ArrayList<String>>> idMap = new HashMap<String, ArrayList<ArrayList<String>>>(length);

        for (int i = 0; i < length; ++i)
        {

            ArrayList<String> srcRow = srcArray.get(i);
            ArrayList<String> destRow = destArray.get(i);

            // Row i of the source list and row i of the destination list describe the same
            // mapping. The destination Id at index 1 is trimmed before use, and "###" rows are
            // left out.
            String destId = destRow.get(1).trim();
            if (!destId.equals("###")) {
                // Several source rows can share one destination Id, so each key collects a list of
                // source rows.
                addRowToMap(idMap, destId, srcRow);
            }

        }
        return idMap;
    }

    /**
     * Separated out data by group Label value
     * @param dataArray Source or Destination HalfMap data
     * @return the Ids of the rows for each unique label value
     */
    private HashMap<String, Set<String>> getLabels(ArrayList<ArrayList<String>> dataArray)
    {
        // Column 0 holds the label and column 1 the Id. Null or blank labels are skipped.
        int length = dataArray.size();
        HashMap<String, Set<String>> labelMap = new HashMap<String, Set<String>>();

        for (int i = 0; i < length; ++i)
        {
            ArrayList<String> row = dataArray.get(i);
            String label = row.get(0);
            if(label != null) {
                label = label.trim();
                if (label.length() > 0)
                    addLabelToMap(labelMap, label, row.get(1));
            }
        }
        return labelMap;
    }

    /**
     *  Add label to into labels map
     * @param map 
     * @param key
     * @param id
     */
    protected void addLabelToMap(HashMap<String, Set<String>> map, String key,
        String id)
    {
        if (map.containsKey(key))
            map.get(key).add(id);

        else
        {
            // A TreeSet keeps each label's Ids sorted and drops duplicates.
            Set<String> rows = new TreeSet<String>();
            rows.add(id);
            map.put(key, rows);
        }
    }

    /**
     * Add a row of data to the map.
     * @param map
     * @param key
     * @param row 
     */
    private void addRowToMap(HashMap<String, ArrayList<ArrayList<String>>> map, String key,
        ArrayList<String> row)
    {
        if (map.containsKey(key))
            map.get(key).add(row);

        else
        {
            ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
            rows.add(row);
            map.put(key, rows);
        }
    }

    /**
     * Sort the half-maps.  By default always sort for key column in the array
     * @param dataArray half-map data
     * @param sortCol sort column
     */
    private void sortArray(ArrayList<ArrayList<String>> dataArray, int sortCol)
    {
        Collections.sort(dataArray, new DataMapCellHandler.StringArrayComparator(sortCol));
    }

    /** 
     * Populates the view table with data from the config files.
     */
    private void addDataToTable(DataMap dataMap)
    {
        // Create the icons for the Map Data View
        retrieveImages();

        // create shades of foreground/background
        float[] editFGColor = table.getForeground().getRGB().getHSB();
        float[] editBGColor = table.getBackground().getRGB().getHSB();
        if (fgColor != null)
            fgColor.dispose();
        if (bgColor != null)
            bgColor.dispose();
        fgColor = new Color(table.getDisplay(), new RGB(editFGColor[0], editFGColor[1], editFGColor[2]));
        bgColor = new Color(table.getDisplay(), new RGB(editBGColor[0], editBGColor[1], 0.90f));

        // refresh the working copy data
        sourceData = dataMap.createWorkingCopyOfSourceData();
        destData = dataMap.createWorkingCopyOfDestData();
        Iterator<ArrayList<String>> srcIter = sourceData.iterator();
        Iterator<ArrayList<String>> destDataIter = destData.iterator();
        sharedData.tableSrcIdIndex = new HashMap<>(sourceData.size());
        boolean isMapped = true;
        String sourceLabel = "";

        int rowNum = 0;
        // Rows are paired by position, and the loop stops at the end of the shorter list.
        while (srcIter.hasNext() && destDataIter.hasNext()) {

            TableItem item = new TableItem(table, SWT.NONE);

            // set the info icon
            item.setImage(0, sharedData.infoIconImg);

            // retrieve the source value for us with the 'goto row' command
            Iterator<String> iter = srcIter.next().iterator();

            // set the text value
            int col = 2;

            // skip the first field
            if (iter.hasNext())
                iter.next();

            while (iter.hasNext())
            {
                String value = iter.next();
                if (value != null) {
                    // translate PrincipalType for colums, if necessary
                    if (col == sharedData.sourceTypeColumn)
                    {
                        // Stored PrincipalType "0" and "1" are shown as the localized User and
                        // Group tags. Any other value is shown unchanged. writeTableToData
                        // reverses this.
                        if ("0".equals(value))
                            value = userTypeTag;
                        else if ("1".equals(value))
                            value = groupTypeTag;
                    }

                    // set the source label
                    if (!iter.hasNext())
                        sourceLabel = value;

                    item.setText(col, value);
                }

                // source values go in every other column
                col += 2;
            }

            // Save the id string and row number in the table Id index
            sharedData.tableSrcIdIndex.put(item.getText(2), new Integer(rowNum++));

            // Retrieve the destination row
            Iterator<String> destRowIter = destDataIter.next().iterator();

            // set the text value
            col = 3;

            // skip the first field
            if (destRowIter.hasNext())
                destRowIter.next();

            String value = "";
            boolean firstCol = true;
            while (destRowIter.hasNext())
            {
                value = destRowIter.next();

                if (firstCol) {
                    // determine if the row is mapped
                    if ("###".equals(value))
                        isMapped = false;
                    else
                        isMapped = true;
                    firstCol = false;                    
                }

                if (value != null) {
                    // translate PrincipalType for colums, if necessary
                    if (col == sharedData.destTypeColumn)
                    {
                        if ("0".equals(value))
                            value = userTypeTag;
                        else if ("1".equals(value))
                            value = groupTypeTag;
                    }
                    else {
                        // Destination cells other than the type column get a background at 90%
                        // brightness, marking them as editable.
                        item.setBackground(col, bgColor);
                        item.setForeground(col, fgColor);
                    }

                    // save the value
                    item.setText(col, value);
                }

                // destination values go in every other column
                col += 2;
            }

            // set the mapped icon
            if (!isMapped) 
            {
                item.setImage(1, sharedData.unmappedIconImg);
                item.setText(1, "1");
            }
            else if (!sourceLabel.equals("") && sourceLabel.equals(value))
            {
                item.setImage(1, sharedData.mappedIconImg);
                item.setText(1, "2");
            }
            else
            {
                item.setImage(1, sharedData.automappedIconImg);
                item.setText(1, "3");
            }
            // set the mapped column's text color to its background color so the sort key text is hidden
            item.setForeground(1, item.getBackground(1));
        }
    }

    /**
     * Destroys the table editor and related object, if they exist.
     */
    private void clearSharedDataResources() {
        if (sharedData != null && sharedData.editor != null) {
            // Dispose resources associated with the table, text editor, etc.
            sharedData.editor.dispose();
            sharedData.editor = null;
        }
    }

    /**
     * Retrieve the icons that are placed in the table view
     */
    protected void retrieveImages()
    {
        ImageDescriptor descriptor;
        // Create an icon
        descriptor = Plugin.getImageDescriptorNoPath(MAPPED_ICON);
        // A missing icon file leaves that image null, and its cells show no icon.
        if (sharedData.mappedIconImg != null)
            sharedData.mappedIconImg.dispose();
        sharedData.mappedIconImg = (descriptor != null) ? descriptor.createImage() : null;

        descriptor = Plugin.getImageDescriptorNoPath(UNMAPPED_ICON);
        if (sharedData.unmappedIconImg != null)
            sharedData.unmappedIconImg.dispose();
        sharedData.unmappedIconImg = (descriptor != null) ? descriptor.createImage() : null;

        descriptor = Plugin.getImageDescriptorNoPath(AUTOMAPPED_ICON);
        if (sharedData.automappedIconImg != null)
            sharedData.automappedIconImg.dispose();
        sharedData.automappedIconImg = (descriptor != null) ? descriptor.createImage() : null;

        descriptor = Plugin.getImageDescriptorNoPath(INFO_ICON);
        if (sharedData.infoIconImg != null)
            sharedData.infoIconImg.dispose();
        sharedData.infoIconImg = (descriptor != null) ? descriptor.createImage() : null;
    }

    /**
     * Passing the focus request to the table.
     */
    @Override
    public void setFocus()
    {
        if (table != null && !table.isDisposed()) {
            table.setFocus();
        }
        else if (top != null && !top.isDisposed()) {
            top.setFocus();
        }
    }

    /**
     * Dispose of resources managed by this editor.
     * ({@inheritDoc})
     */
    @Override
    public void dispose() 
    {
        // Dispose resources associated with the table, text editor, etc.
        if (sharedData != null) 
        {
            // Each image is nulled after disposal, so a second dispose call does nothing to it.
            if (sharedData.infoIconImg != null) {
                sharedData.infoIconImg.dispose();
                sharedData.infoIconImg = null;
            }

            if (sharedData.mappedIconImg != null) {
                sharedData.mappedIconImg.dispose();
                sharedData.mappedIconImg = null;
            }

            if (sharedData.unmappedIconImg != null) {
                sharedData.unmappedIconImg.dispose();
                sharedData.unmappedIconImg = null;
            }

            if (sharedData.automappedIconImg != null) {
                sharedData.automappedIconImg.dispose();
                sharedData.automappedIconImg = null;
            }
        }

        if (fgColor != null) {
            fgColor.dispose();
            fgColor = null;
        }
        if (bgColor != null) {
            bgColor.dispose();
            bgColor = null;
        }

        // dispose of table editor resources
        clearSharedDataResources();

        // dispose of managed resources
        super.dispose();
    }

    /**
     * Copy the edited data from the table into the in memory data HalfMap.
     */
    private void writeTableToData()
    {
        int itemCount = table.getItemCount();
        sourceData = new ArrayList<ArrayList<String>>(itemCount);
        destData = new ArrayList<ArrayList<String>>(itemCount);

        // the unmapped data must remain at the top of the source and destination lists,
        // so for unmapped source and destination data we create separate lists that are
        // added to the source and destination data arrays after all other data is written.
        // this maintains the behavior of putting the unmapped data at the top of the data lists
        ArrayList<ArrayList<String>> unmappedSourceData = new ArrayList<ArrayList<String>>(itemCount);
        ArrayList<ArrayList<String>> unmappedDestData = new ArrayList<ArrayList<String>>(itemCount);

        ArrayList<String> newSourceNode = null;
        ArrayList<String> newDestNode = null;
        // Get number of columns
        for (int row = 0; row < itemCount; row++)
        {
            int colCount = table.getColumnCount();
            TableItem tblItem = table.getItem(row);

            newSourceNode = new ArrayList<String>(colCount/2);
            newDestNode = new ArrayList<String>(colCount/2);

            // save off placeholder values for the first field
            newSourceNode.add("Source");
            newDestNode.add("Destination");

            // Each pass handles one source/destination pair. The extra increment below plus the
            // loop increment advance col by 2.
            for (int col=2; col < table.getColumnCount(); col++)
            {
                String value = tblItem.getText(col);

                if (col == sharedData.sourceTypeColumn) {
                    // convert back to the stored PrincipalType values, if necessary
                    if (userTypeTag.equals(value))
                        value = "0";
                    else if (groupTypeTag.equals(value))
                        value = "1";
                }
                newSourceNode.add(value);
                ++col;

                value = tblItem.getText(col);  
                if (col == sharedData.destTypeColumn) {
                    // convert back to the stored PrincipalType values, if necessary
                    if (userTypeTag.equals(value))
                        value = "0";
                    else if (groupTypeTag.equals(value))
                        value = "1";
                }
                newDestNode.add(value);
            }

            // check if this is unmapped data
            if ("1".equals(tblItem.getText(1))) {
                unmappedSourceData.add(newSourceNode);
                unmappedDestData.add(newDestNode);
            }
            else {          
                sourceData.add(newSourceNode);
                destData.add(newDestNode);
            }
        }

        // add the unmapped principals back to the top of the data lists
        sourceData.addAll(0, unmappedSourceData);
        destData.addAll(0, unmappedDestData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        DataMap envData = (DataMap)model;
        try
        {
            // retrieve the changes made to the half-maps and write them to disk
            this.sourceHalfMap.useWorkingCopyOfEnvData(srcHMData);
            this.destHalfMap.useWorkingCopyOfEnvData(dstHMData);
            this.sourceHalfMap.saveEnvData();
            this.destHalfMap.saveEnvData();

            // retrieve the changes made to the map data and write them to disk
            writeTableToData();
            envData.useWorkingCopyOfSourceData(sourceData);
            envData.useWorkingCopyOfDestData(destData);
            envData.saveEnvData();
            setIsDirty(false);
            // update any open Source/Destination Pair Editors
            String editorName = ((SourceDestPair)envData.getParent()).getText();
            updateOpenPairEditor(editorName, envData.getMapType());
        }
        catch (AbortOperationException e)
        {           
            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager, Messages.EnvironmentDataEditor_2 + e.getMessage());           
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean refresh(boolean silentMode) 
    { 
        // refresh the data from the model, then update the display
        try {
            ((DataMap)model).loadEnvData();
        } catch (AbortOperationException e) {
            // A failed reload leaves the display untouched and reports false.
            return false;
        }

        // with no table from the first build, rebuild the whole page
        if (table == null)
        {
            top.dispose();
            createPartControl(false);
            parent.layout();
            setDirty(false);
            return true;
        }

        // use the normal screen creation logic to refresh the page
        try
        {
            // Redraw is off while old rows are disposed and rebuilt. The finally block turns it
            // back on even if the rebuild throws.
            table.setRedraw(false);
            TableItem[] tabItems = table.getItems();
            for (int i = 0; i < tabItems.length; i++)
            {
                tabItems[i].dispose();
            }
            // Rebuilding with refresh set reloads the data and re-adds the rows into the existing
            // table.
            createPartControl(true);
        }
        finally
        {
            table.setRedraw(true);
        }
        setDirty(false);
        return true;
    }

    /**
     * Extend the base MapMouseAdapter class so that we can override getComboBoxHandler.
     */
    public class PrincipalMapMouseAdapter extends MapMouseAdapter {

        /**
         * Create a new PrincipalMapMouseAdapter object
         * @param owner the DataMapEditor that owns this MapMouseAdapter
         * @param sharedData the SharedData object for the table view
         * @param table the Table that we are adapting for
         */
        public PrincipalMapMouseAdapter(DataMapCellHandler.DirtyStateHandler owner, DataMapCellHandler.SharedData sharedData, Table table)
        {
            super(owner, sharedData, table);
        }

        /**
         * Create the ComboBoxHandler used for editing table cells.
         *
         * @return a new ComboBoxHandler object
         */   
        @Override
        protected ComboBoxHandler getComboBoxHandler()
        {
            // Each call returns a new handler.
            return new ComboBoxHandler();
        }
    }
}
