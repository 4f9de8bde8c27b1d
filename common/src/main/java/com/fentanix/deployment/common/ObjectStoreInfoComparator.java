/*
 * Orders object stores by label, then display name, then id, using String.compareTo and treating
 * null as the empty string, so a store with a null label sorts before one labelled "A". Returns 0
 * only when all three match.
 */
package com.fentanix.deployment.common;

import java.util.Comparator;

public class ObjectStoreInfoComparator implements Comparator<ObjectStoreInfo>
{
	@Override
	public int compare(ObjectStoreInfo info1, ObjectStoreInfo info2)
	{
		int comp = 0;

		String label1 = info1.getLabel();
		String label2 = info2.getLabel();
		label1 = (label1 != null) ? label1 : "";
		label2 = (label2 != null) ? label2 : "";

		comp = label1.compareTo(label2);
		if (comp == 0)
		{
			String displayName1 = info1.getDisplayName();
			String displayName2 = info2.getDisplayName();
			displayName1 = (displayName1 != null) ? displayName1 : "";
			displayName2 = (displayName2 != null) ? displayName2 : "";

			comp = displayName1.compareTo(displayName2);
			if (comp == 0)
			{
				String id1 = info1.getID();
				String id2 = info2.getID();
				id1 = (id1 != null) ? id1 : "";
				id2 = (id2 != null) ? id2 : "";

				comp = id1.compareTo(id2);
			}
		}

		return comp;
	}
}
