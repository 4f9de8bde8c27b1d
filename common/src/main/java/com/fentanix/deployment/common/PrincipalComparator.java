package com.fentanix.deployment.common;

import java.util.Comparator;

/**
 * Custom Comparator class for helping sort lists of Principals 
 * by label, short name and SID.
 */
public class PrincipalComparator implements Comparator<Principal>
{
	/**
	 * Compare Principal objects by label, then short name, then SID.
	 */
	@Override
    public int compare(Principal p1, Principal p2)
	{
		// Orders by label, then short name, then SID, using case-sensitive String.compareTo. A
		// null counts as "", so it sorts before any non-empty value.
		String label1 = p1.getLabel();
		String label2 = p2.getLabel();
		
		//Watch out for null Strings
		label1 = (label1 != null) ? label1 : "";
		label2 = (label2 != null) ? label2 : "";
		
		int compLabel = label1.compareTo(label2);
		if(compLabel != 0)
		{
			return compLabel;
		}
		
		String shortName1 = p1.getShortName();
		String shortName2 = p2.getShortName();
		
		//Watch out for null Strings
		shortName1 = (shortName1 != null) ? shortName1 : "";
		shortName2 = (shortName2 != null) ? shortName2 : "";
				
		int compShortName = shortName1.compareTo(shortName2);
		if(compShortName != 0)
		{
			return compShortName;
		}
		
		String sid1 = p1.getSID();
		String sid2 = p2.getSID();
		
		//Watch out for null Strings
		sid1 = (sid1 != null) ? sid1 : "";
		sid2 = (sid2 != null) ? sid2 : "";
				
		// Principals equal in all three fields compare as 0, so a sorted set keeps only one of
		// them.
		return sid1.compareTo(sid2);
	}
}
