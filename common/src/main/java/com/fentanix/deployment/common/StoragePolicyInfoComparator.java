/*
 * Orders storage policies by label, then display name, then id, using String.compareTo, so the
 * ordering is case-sensitive by char value. A null counts as an empty string, so null and "" tie.
 * Two policies equal on all three fields compare as 0, and a TreeSet keeps only one of them.
 */
package com.fentanix.deployment.common;

import java.util.Comparator;

public class StoragePolicyInfoComparator implements
		Comparator<StoragePolicyInfo>
{
	@Override
	public int compare(StoragePolicyInfo pol1, StoragePolicyInfo pol2)
	{
		// compare labels
		String label1 = pol1.getLabel();
		String label2 = pol2.getLabel();
		label1 = (label1 != null ? label1 : "");
		label2 = (label2 != null ? label2 : "");
		int compLabel = label1.compareTo(label2);
		if (compLabel != 0)
			return compLabel;

		// compare Display Names
		String displayName1 = pol1.getDisplayName();
		String displayName2 = pol2.getDisplayName();
		displayName1 = (displayName1 != null ? displayName1 : "");
		displayName2 = (displayName2 != null ? displayName2 : "");
		int compDisplayName = displayName1.compareTo(displayName2);
		if (compDisplayName != 0)
			return compDisplayName;

		// compare ids
		String id1 = pol1.getID();
		String id2 = pol2.getID();
		id1 = (id1 != null ? id1 : "");
		id2 = (id2 != null ? id2 : "");
		return id1.compareTo(id2);
	}

}
