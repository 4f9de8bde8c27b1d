/*
 * Holds one storage area's label, display name and ID, and tracks whether it is complete, meaning
 * ID and display name are both non-empty; the label does not count. Each constructor and each
 * update method recomputes completeness after changing fields. The update methods only fill gaps
 * and never overwrite values that are already set. getAsXML and toString render the fields, and
 * fillMapsBasedon_Label_Display_ID indexes a set of these objects by each of the three fields.
 */
package com.fentanix.deployment.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Storage Area information
 *
 */
public class StorageAreaInfo {
    private String id = null;
    private String displayName = null;
    private String label = null;
    /**
     * There is no setter; the flag stays in step because every field change calls
     * checkForCompleteness.
     */
    private boolean complete = false;
    
    public String getID(){
    	return this.id;
    }
    public String getDisplayName(){
    	return this.displayName;
    }
    public String getLabel(){
    	return this.label;
    }
    public boolean isComplete(){
    	return this.complete;
    }
    public StorageAreaInfo (String id, String displayName, String label){
        this.id = id;
        this.displayName = displayName;
        this.label = label;
        
        checkForCompleteness();
    }
    
    public StorageAreaInfo (String id, String displayName)
    {
    	this.id = id;
        this.displayName = displayName;
        this.label = null;
        checkForCompleteness();
    }
    private void checkForCompleteness(){
	   	this.complete = !isEmpty(id) && !isEmpty(displayName);
    }
    
    /**
     * Returns whether the label is meaningful.
     * 
     */
    public boolean hasMeaningfulLabel()
    {
    	return !isEmpty(label);
    }
       
    /**
     * Fills in the display name from the node if it is not set yet.
     */
    
    public void updateStorageArea(Node node, XPathExpression expName) throws XPathExpressionException {
    	// Only a null display name is filled; an empty string is kept, unlike the three-argument
    	// update, which also replaces empty values.
    	displayName = displayName == null ? XPathUtil.getXPathValueStatic(node, expName) : displayName;
    	checkForCompleteness();
    }
    
    /**
     * Keeps original unless it is null or empty; the candidate is taken as is, even if it is null
     * too.
     */
    private String updateField (String original, String candidateReplacement)
    {
    	if (isEmpty (original)){
    		return candidateReplacement;
    	}
    	else
    		return original;
    }
    private boolean isEmpty(String field){
    	if (field == null || field.length() == 0){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Add all values that are not set (null or empty) in this object
     * to those values that are set in the argument
     */
    
    public void updateStorageArea (String newLabel, String newID, String newDisplayName){
    	// Example: label "" with newLabel "Gold" becomes "Gold", while id "7" with newID "9" stays
    	// "7".
    	label = updateField (label, newLabel);
    	id = updateField (id, newID);
    	displayName = updateField (displayName, newDisplayName);
    	
    	checkForCompleteness();
    }
    
    @Override
    public String toString(){
    	String text = "";
    	// Nulls print as empty brackets; for example label null, display name A and ID 1 give
    	// [][A][1].
    	text += "[" + (label != null? label : "") +"]";
    	text += "[" + (displayName != null? displayName : "") +"]"; 
    	text += "[" + (id != null? id : "") + "]";
    	return text;
    }
    
    
    
	
    public String getAsXML (String mainTag, int numTabsForMainTag)
    {
    	String newLine = System.getProperty("line.separator");
    	String xmlSnippet = "";
    	
        String tabs = "";
        // numTabsForMainTag sets the indent of the opening and closing tags, and the child
        // elements get one tab more. Example: tag Area, one tab, label L, ID 7 and no display name
        // give a one-tab <Area label="L">, a two-tab <ID>7</ID> and a one-tab </Area>, each ending
        // in the platform line separator.
        for(int i=0; i<numTabsForMainTag; i++)
        	tabs += "\t";
        
    	// The label attribute is always written, empty when the label is null; ID and DisplayName
    	// elements are left out when null, and all text goes through XPathUtil.addCleanXMLText.
    	if (label == null)
    		xmlSnippet += tabs + "<" + mainTag + " label=\"" + "\">" + newLine;
    	else 
    		xmlSnippet += tabs + "<" + mainTag + " label=\"" + XPathUtil.addCleanXMLText (label) + "\">" + newLine;
    	
        if (id != null)
        {
        	xmlSnippet += tabs + "\t" + "<ID>" + XPathUtil.addCleanXMLText (id) + "</ID>" +newLine;
        }
        if (displayName != null)
        {
        	xmlSnippet += tabs + "\t" + "<DisplayName>" + XPathUtil.addCleanXMLText (displayName) + "</DisplayName>" + newLine;
        }
        xmlSnippet += tabs + "</" + mainTag + ">" + newLine;
        
    	return xmlSnippet;
    }

	/*
	 * Helper that builds 3 maps where label/displayname/id are keys for collections of storage areas.
	 */
	static public void fillMapsBasedon_Label_Display_ID (
			TreeSet<StorageAreaInfo> tree,
			HashMap<String, ArrayList<StorageAreaInfo>> labelMap,
			HashMap<String, ArrayList<StorageAreaInfo>> displayNameMap,
			HashMap<String, ArrayList<StorageAreaInfo>> idMap
	){
		
		// Entries are added to the existing maps without clearing them; each list keeps the set's
		// iteration order, and one object can appear under all three maps.
		Iterator<StorageAreaInfo> saiIt = tree.iterator();
		while(saiIt.hasNext()){
			StorageAreaInfo sai = saiIt.next();
			
			String label = sai.getLabel();
			String displayName = sai.getDisplayName();
			String id = sai.getID();
			
			ArrayList<StorageAreaInfo> storageAreas;

			// Null and empty keys are skipped, so an object with no label is absent from labelMap.
			if (label != null && !label.isEmpty()){
				if (labelMap.containsKey(label)){
					storageAreas = labelMap.get(label);
				}
				else {
					storageAreas = new ArrayList<StorageAreaInfo>();
					labelMap.put (label, storageAreas);
				}
				storageAreas.add(sai);
			}

			if (displayName != null && !displayName.isEmpty()){
				if (displayNameMap.containsKey(displayName)){
					storageAreas = displayNameMap.get(displayName);
				}
				else {
					storageAreas = new ArrayList<StorageAreaInfo>();
					displayNameMap.put (displayName, storageAreas);
				}
				storageAreas.add(sai);
			}
			if (id != null && !id.isEmpty()){
				if (idMap.containsKey(id)){
					storageAreas = idMap.get(id);
				}
				else {
					storageAreas = new ArrayList<StorageAreaInfo>();
					idMap.put (id, storageAreas);
				}
				storageAreas.add(sai);
			}
		}
	}

}
