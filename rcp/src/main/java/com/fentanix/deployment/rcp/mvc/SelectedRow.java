/*
 * Captures the values one selected node contributes to a row of the selected-items table, then
 * writes them into an SWT table row. Both constructors funnel into init, which walks up the node's
 * parents to find its object store, picks a display name, reads the node-detail strings and stores
 * the include options with their set label. addTableItem then writes five column texts and
 * attaches the non-text values to the row as item data under fixed keys.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.Containable;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.rcp.Messages;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * The purpose of this class is to capture the data that will be associated with
 * each row in the Selected items table.
 *
 */
public class SelectedRow
{
    /**
     * Both tag values equal the item-data keys addTableItem uses, so code reading a row's data can
     * use these constants instead of literals.
     */
    public static final String OIID_TAG = "OIID";
    
    public static final String INCLUDE_OPTIONS_TAG = "IncludeOptions";

    /**
     * Each field starts as an empty string, so a field that init never assigns, such as oiid for a
     * node that is not an OtherNode, stays empty rather than null.
     */
    String name = "";
    String oiid = "";

    String id = "";
    String modifiedBy = "";
    String modifiedDate = "";
    String createdBy = "";
    String createdDate = "";
    String objectStoreName = "";
    String connectionPointName = ""; 
    String baseType = "";
    String isolatedRegionNumber = "";
    Vector <ExportManifestParser.IncludeOption> includeOptions = new Vector<ExportManifestParser.IncludeOption>();
    
    private String includeOptionSet;

    public SelectedRow(GCDNode node)
    {
        // Takes a copy of the default include options for the node's base class. The set is
        // labelled Messages.SelectedRow_8 only when the node reports that it has include options;
        // otherwise the label is empty.
        Vector<ExportManifestParser.IncludeOption> options = ExportManifestParser.getCopyOfDefaultIncludeOptions(
                node.getBaseClass());
        init(node, options, node.getHasIncludeOptions() ? 
                Messages.SelectedRow_8 : "");
    }
    
    public SelectedRow(GCDNode node, Vector<ExportManifestParser.IncludeOption> options, String optionSetName)
    {
        init(node, options, optionSetName);
    }
    
    private void init(GCDNode node, Vector<ExportManifestParser.IncludeOption> options, String optionSetName)
    {
        Node parent;
        if (node instanceof ObjectStoreNode)
            objectStoreName = node.getName();
        else
        {
            parent = node.getParent();
            // Climbs until an ObjectStoreNode is reached; if the top of the tree comes first,
            // objectStoreName keeps its empty default.
            while (parent != null && !(parent instanceof ObjectStoreNode))
                parent = parent.getParent();
            if (parent != null && parent instanceof ObjectStoreNode)
            {
                ObjectStoreNode osn = (ObjectStoreNode) parent;
                objectStoreName = osn.getName();
            }        
        }
      
        this.connectionPointName = node.get_ConnectionPointName();
        this.isolatedRegionNumber = node.get_IsolatedRegion();
        if ((node instanceof DocumentNode) || node instanceof CustomObjectNode)
        {
            try {
                // Any exception from the cast or the name lookup is swallowed and leaves name
                // unchanged, and the Id fallback below then supplies a label.
                Containable ci = (Containable) node.getCurrentObject();
                
                this.name = ci.get_Name();
            } // try
            catch (Exception e)
            {
                // this node threw while fetching the _Name
            } // catch
            if (this.name == null || this.name.length() == 0)
            {
                Id id = node.get_Id();
                if (id != null)
                    this.name = id.toString();
            } // if
            
        } // if
        else
        {
            this.name = node.getName();
        } // else
        
        this.id = node.getNodeDetails(Node.NODE_DETAIL_ID);
        this.modifiedBy = node.getNodeDetails(Node.NODE_DETAIL_MODIFIED_BY);
        this.modifiedDate = node.getNodeDetails(Node.NODE_DETAIL_MODIFIED_DATE);
        this.createdBy = node.getNodeDetails(Node.NODE_DETAIL_CREATED_BY);
        this.createdDate = node.getNodeDetails(Node.NODE_DETAIL_CREATED_DATE);
        
        this.includeOptionSet = optionSetName;
        // The vector is kept by reference, not copied, so later changes made by the caller or by
        // readers of the item data show up in this row.
        this.includeOptions = options;
        this.baseType = node.getBaseClass();
        if (node instanceof OtherNode)
        {
            OtherNode  otherNode = (OtherNode) node;
            this.oiid = otherNode.getOIID();
        } // if
        
    } // init()

    public TableItem addTableItem(Table table)
    {
    	TableItem	item;
        
        item = new TableItem(table, SWT.NONE);
        // Null values become empty strings, so each of the five columns always gets text.
        item.setText(0, this.name != null ? this.name : "");
        item.setText(1, this.baseType != null ? this.baseType : "");
        item.setText(2, this.objectStoreName != null ? this.objectStoreName : "");
        item.setText(3, this.id != null ? this.id : "");        
        item.setText(4, includeOptionSet != null ? includeOptionSet: "");        
        item.setData("connectionPoint", this.connectionPointName);
        item.setData("isolatedRegion", this.isolatedRegionNumber);
        item.setData("IncludeOptions", this.includeOptions);
        item.setData("OIID", this.oiid);
        return item;
    } // addTableItem()

    /**
     * Get the ID of this object.
     * @return the ID of this object.
     */
    public String getId()
    {
        return this.id;
    } // getId()
    
} // class SelectedRow
