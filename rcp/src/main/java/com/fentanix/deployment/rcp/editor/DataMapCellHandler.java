/*
 * Base for table cell handlers of one map editor, which all share a single SharedData instance.
 * init binds a handler to its owner, the shared data and the table, closing any cell editor still
 * open. The lookup helpers binary-search the index arrays, which must already be sorted with
 * sortArray on the same column. The label helpers keep maps from a label to the sorted set of ids
 * carrying it, and changes go back to the editor through DirtyStateHandler.
 */
package com.fentanix.deployment.rcp.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;

public abstract class DataMapCellHandler
{
    /**
     * Callback the owning editor implements so handlers can read and set its dirty state.
     */
    public static interface DirtyStateHandler
    {
        public boolean isDirty();
        public void setIsDirty(boolean isDirty);
    }
    
    /**
     * Orders rows by the string in sortColumn; reverse swaps the operands, and with the defaults
     * here rows compare ascending with String.compareTo.
     */
    public static class StringArrayComparator implements Comparator<ArrayList<String>>
    {
        private int sortColumn = 0;
        private boolean caseInsensitive = true;
        private boolean reverse = false;
        
        public StringArrayComparator(int sortColumn)
        {
            this.sortColumn = sortColumn;
        }
        
        public int compare(ArrayList<String> o1, ArrayList<String> o2)
        {
            if (caseInsensitive)
                return (reverse ? o2.get(sortColumn).compareTo(o1.get(sortColumn)) : o1.get(sortColumn).compareTo(o2.get(sortColumn)));
            else
                return (reverse ? o2.get(sortColumn).compareToIgnoreCase(o1.get(sortColumn)) : o1.get(sortColumn).compareToIgnoreCase(o2.get(sortColumn)));
        }
    }
    
    // Wrapper for map attributes shared between several DataMapCellHandler classes for the same map editor
    public static class SharedData
    {
        /**
         * Index arrays searched by id; findArrayRow needs them sorted on the searched column.
         */
        ArrayList<ArrayList<String>> indexSrcHalfMapData = null;
        ArrayList<ArrayList<String>> indexDestHalfMapData = null;
        ArrayList<ArrayList<String>> sortedSrcHalfMapData = null;
        ArrayList<ArrayList<String>> sortedDestHalfMapData = null;
        HashMap<String, Set<String>> sourceLabels = null;
        HashMap<String, Set<String>> destLabels = null;
        HashMap<String, ArrayList<ArrayList<String>>> mappedDestIds = null;
        HashMap<String, Integer> tableSrcIdIndex = null;
        TableEditor editor = null;
        String[] comboListData = null;
        HashSet<Integer> readOnlyHash = new HashSet<Integer>();
        HashSet<Integer> secureHash = new HashSet<Integer>();
        int comboListColumn = -1;
        /**
         * Column indexes of the id and name fields in source and destination rows, defaulting to 1
         * and 2.
         */
        int sourceUidField = 1;
        int destUidField = 1;
        int sourceNameField = 2;
        int destNameField = 2;
        int sourceLabelColumn = -1;
        int destLabelColumn = -1;
        int sourceTypeColumn = -1;
        int destTypeColumn = -1;
        boolean nToOneSupported = false;
        
        // Images
        Image infoIconImg;
        Image mappedIconImg;
        Image unmappedIconImg;
        Image automappedIconImg;
    }
    
    // Interface methods and data (Owner reference)
    protected DirtyStateHandler owner = null;
    protected SharedData sd = null;
    protected Table table = null;
    
    protected DataMapCellHandler() {}
    
    /**
     * Disposes and detaches any live control on the shared TableEditor, so a newly bound handler
     * starts with no cell being edited.
     */
    protected void init(DirtyStateHandler owner, SharedData sd, Table table)
    {
        this.owner = owner;
        this.sd = sd;
        this.table = table;
        
        if (sd.editor != null)
        {
            Control oldCell = sd.editor.getEditor();
            if ((oldCell != null) && (!oldCell.isDisposed()))
            {
                oldCell.dispose();
                sd.editor.setEditor(null);
            }
        }
    }
    
    protected ArrayList<String> getSourceRowById(String sourceId)
    {
        // Searches column 1 of the source index; a negative result or a row whose column 1 is not
        // exactly sourceId yields null.
        int rowNum = findArrayRow(sd.indexSrcHalfMapData,sourceId,1);
        if (rowNum >= 0)
        {
            ArrayList<String> row = sd.indexSrcHalfMapData.get(rowNum);
            if (sourceId.equals(row.get(1)))
                return row;
        }
        
        // Not found
        return null;
    }
    
    protected ArrayList<String> getDestinationRowById(String destId)
    {
        // Searches on destUidField but confirms the match against column 1 of the found row.
        int rowNum = findArrayRow(sd.indexDestHalfMapData,destId,sd.destUidField);
        if (rowNum >= 0)
        {
            ArrayList<String> row = sd.indexDestHalfMapData.get(rowNum);
            if (destId.equals(row.get(1)))
                return row;
        }
        
        // Not found
        return null;
    }
    
    protected void addLabelToMap(HashMap<String, Set<String>> map, String key, String id)
    {
        // A new key gets a TreeSet, so the ids under each label stay unique and sorted.
        if (map.containsKey(key))
            map.get(key).add(id);
        else
        {
            Set<String> rows = new TreeSet<String>();
            rows.add(id);
            map.put(key, rows);
        }
    }
    
    protected void removeLabelFromMap(HashMap<String, Set<String>> map, String key, String id)
    {
        if (map.containsKey(key))
        {
            Set<String> rows = map.get(key);
            if (rows.contains(id))
                rows.remove(id);
            // Drops a label once its last id is removed, so any key still present has at least one
            // id.
            if (rows.isEmpty())
                map.remove(key);
        }
    }
    
    protected int findArrayRow(ArrayList<ArrayList<String>> dataArray, String searchString, int sortCol)
    {
        // Fills every slot up to sortCol with the search string because the comparator reads only
        // that index; sortCol 1 and "X" give [X, X]. Returns the row index, or -(insertion
        // point)-1 when absent.
        ArrayList<String> searchKey = new ArrayList<String>(sortCol+1);
        for (int i=0; i<=sortCol; i++)
            searchKey.add(searchString);
        int row = Collections.binarySearch(dataArray, searchKey, new StringArrayComparator(sortCol));
        return row;
    }
    
    protected void sortArray(ArrayList<ArrayList<String>> dataArray, int sortCol)
    {
        Collections.sort(dataArray, new StringArrayComparator(sortCol));
    }
}
