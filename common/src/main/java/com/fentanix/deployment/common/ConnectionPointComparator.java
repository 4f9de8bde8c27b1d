/*
 * Gives an external Comparator with the same label-then-name order as ConnectionPoint.compareTo.
 */
package com.fentanix.deployment.common;

import java.util.Comparator;

/*
 * Orders connection points by label, then by name.
 */
public class ConnectionPointComparator implements Comparator<ConnectionPoint>
{
    @Override
    public int compare(ConnectionPoint p1, ConnectionPoint p2)
    {
        int compLabel;
        int compName;
        String label1 = p1.getLabel();
        String label2 = p2.getLabel();
        // A null label or name is read as "", so points without labels sort first.
        label1 = (label1 != null) ? label1 : ""; //$NON-NLS-1$
        label2 = (label2 != null) ? label2 : ""; //$NON-NLS-1$
        compLabel = label1.compareTo(label2);
        if (compLabel != 0)
        {
            return compLabel;
        }

        String name1 = p1.getName();
        String name2 = p2.getName();
        name1 = (name1 != null) ? name1 : ""; //$NON-NLS-1$
        name2 = (name2 != null) ? name2 : ""; //$NON-NLS-1$
        compName = name1.compareTo(name2);
        return compName;
    }
}
