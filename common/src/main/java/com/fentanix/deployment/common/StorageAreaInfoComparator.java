/*
 * Orders storage areas by label, then display name, then ID, each compared case-sensitively with
 * null treated as empty. Two objects whose three fields match this way compare equal, so a TreeSet
 * using this comparator keeps only one of them.
 */
package com.fentanix.deployment.common;

import java.util.Comparator;

public class StorageAreaInfoComparator implements Comparator<StorageAreaInfo>{
    
@Override
public int compare (StorageAreaInfo p1, StorageAreaInfo p2){
	String label1 = p1.getLabel();
	String label2 = p2.getLabel();
	
	label1 = label1 != null? label1 :"";
	label2 = label2 != null? label2 :"";

	int compLabel = label1.compareTo(label2);
	
	if (compLabel != 0)
	{
		return compLabel;
	}
	
	String displayName1 = p1.getDisplayName();
	String displayName2 = p2.getDisplayName();
	
	displayName1 = displayName1 != null ? displayName1 : "";
	displayName2 = displayName2 != null ? displayName2 : "";
	
	int compDisplayName = displayName1.compareTo(displayName2);
	if (compDisplayName != 0)
	{
		return compDisplayName;
	}
	

	String id1 = p1.getID();
	String id2 = p2.getID();

	id1 = id1 != null ? id1 : "";
	id2 = id2 != null ? id2 : "";
	
	return id1.compareTo(id2);
		
	}
}
