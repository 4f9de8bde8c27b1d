/*
 * Models one connection point as text fields (name, PE server name, isolated region, object store
 * symbolic name, label) and keeps a completeness flag current after every change. Missing values
 * can be filled in later from another point through updateConnectionPoint or mergeWith; neither
 * overwrites a value that is already present. getAsXML writes one point as an element, and the
 * static getConnectionPointDataAsXML methods sort a whole collection with compareTo and wrap it in
 * a HalfMap list. compareTo and ConnectionPointComparator use the same label-then-name order.
 */
package com.fentanix.deployment.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds one connection point: name, PE server name, isolated region, object store and label.
 * complete is recomputed by every mutator and takes part in equals and hashCode, so changing a
 * field can change equality.
 */
public class ConnectionPoint implements Comparable<ConnectionPoint>
{
    private String name = null;

    /**
     * Only the five-argument constructors set this; the four-argument ones store "" here. It takes
     * no part in equals, hashCode, completeness or the XML output.
     */
    private String peServerName;

    private String isolatedRegion;

    private String osSymbolicName = null;

    private String label = null;

    /**
     * Derived state: it is true only when name, label, object store and region are all non-null
     * and non-empty.
     */
    private boolean complete = false;

    public String getName()
    {
        return name;
    }

    public String getPEServerName()
    {
        return peServerName;
    }

    /**
     * "###" maps to -1; any other text goes to Integer.parseInt, which throws
     * NumberFormatException for null, empty or non-numeric text. Example: "12" gives 12.
     */
    public int getPEIsolatedRegion()
    {
        if ("###".equals(isolatedRegion))
            return -1;
        else
            return Integer.parseInt(isolatedRegion);
    }

    public String getIsolatedRegion()
    {
        return isolatedRegion;
    }

    public String getObjectStoreName()
    {
        return osSymbolicName;
    }

    public String getLabel()
    {
        return label;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public void setName(String name)
    {
        this.name = name;
        checkForCompleteness();
    }

    public void setObjectStore(String osSymbolicName)
    {
        this.osSymbolicName = osSymbolicName;
        checkForCompleteness();
    }

    public void setLabel(String label)
    {
        this.label = label;
        checkForCompleteness();
    }
 
    /**
     * All fields start null (peServerName too), so this always leaves complete false; the call
     * just keeps every constructor going through the same rule.
     */
    public ConnectionPoint()
    {
        checkForCompleteness();
    }

    public ConnectionPoint(String name, String osSymbolicName, int isolatedRegion,
            String label)
    {
        // The int is stored as text, so 5 becomes "5" and counts as a present region; -1 becomes
        // "-1", not "###".
        String isolatedRegionText = String.valueOf(isolatedRegion);
        this.name = name;
        this.peServerName = "";
        this.isolatedRegion = isolatedRegionText;
        this.osSymbolicName = osSymbolicName;
        this.label = label;
        checkForCompleteness();
    }

    public ConnectionPoint(String name, String osSymbolicName, String isolatedRegion,
            String label)
    {
        this.name = name;
        this.peServerName = "";
        this.isolatedRegion = isolatedRegion;
        this.osSymbolicName = osSymbolicName;
        this.label = label;
        checkForCompleteness();
    }

    /**
     * Builds a new object through the five-argument String constructor, so all five fields are
     * carried over and complete is recomputed rather than copied.
     */
    public ConnectionPoint clone()
    {
        ConnectionPoint cp = new ConnectionPoint(this.name,
                this.peServerName, this.isolatedRegion, this.osSymbolicName,
                this.label); 
        return cp;
    }

    public ConnectionPoint(String name, String peServerName,
            String peIsolatedRegion, String osSymbolicName, String label)
    {
        this.name = name;
        this.peServerName = peServerName;
        this.isolatedRegion = peIsolatedRegion;
        this.osSymbolicName = osSymbolicName;
        this.label = label;
        checkForCompleteness();
    }

    public ConnectionPoint(String name, String peServerName,
            int peIsolatedRegion, String osSymbolicName, String label)
    {
        this.name = name;
        this.peServerName = peServerName;
        this.isolatedRegion = String.valueOf(peIsolatedRegion);
        this.osSymbolicName = osSymbolicName;
        this.label = label;
        checkForCompleteness();
    }

    /**
     * Mixes complete, object store, label and name only, matching equals. Points that differ only
     * in PE server name or isolated region hash and compare equal.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (complete ? 1231 : 1237);
        result = prime * result
                + ((osSymbolicName == null) ? 0 : osSymbolicName.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConnectionPoint other = (ConnectionPoint) obj;
        // Comparing complete first means the same name, label and object store can still be
        // unequal when one side lacks a region.
        if (complete != other.complete)
            return false;
        if (label == null)
        {
            if (other.label != null)
                return false;
        }
        else if (!label.equals(other.label))
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        if (osSymbolicName == null)
        {
            if (other.osSymbolicName != null)
                return false;
        }
        else if (!osSymbolicName.equals(other.osSymbolicName))
            return false;
        return true;
    }

    /**
     * Only name, object store, region and label are taken from the argument; its PE server name is
     * ignored. The argument must not be null.
     */
    public void updateConnectionPoint(ConnectionPoint connectionPoint)
    {
        updateConnectionPoint(connectionPoint.getName(),
                connectionPoint.getObjectStoreName(), connectionPoint.getIsolatedRegion(), 
                connectionPoint.getLabel()); 
    }

    /**
     * Fills in only what is missing. Name, object store and label take the argument only when null
     * or empty here. The region is replaced when it is null, empty or holds "###".
     * Example: name "A" with an empty label, updated with name "B" and label "L", keeps "A" and
     * gains "L".
     */
    public void updateConnectionPoint(String name,
            String osSymbolicName, String isolatedRegion, String label)
    {
        this.name = (this.name == null || this.name.length() == 0) ? name
                : this.name;
        this.osSymbolicName = (this.osSymbolicName == null || this.osSymbolicName
                .length() == 0) ? osSymbolicName : this.osSymbolicName;
        this.label = (this.label == null || this.label.length() == 0) ? label
                : this.label;
        // Unlike the other three fields, "###" here also counts as missing. Example: a region of
        // "###" updated with "7" becomes "7", while "3" stays "3".
        this.isolatedRegion = (isEmpty(this.isolatedRegion) || "###".equals(this.isolatedRegion)) ? isolatedRegion : this.isolatedRegion; 
        checkForCompleteness();
    }

    private void checkForCompleteness()
    {
        // "###" is non-empty, so a point whose region is "###" can still be complete.
        complete = !isEmpty(name) && !isEmpty(label) && !isEmpty(osSymbolicName) && !isEmpty(isolatedRegion); 
    }

    public boolean hasMeaningfulLabel()
    {
        return !isEmpty(label);
    }

    private boolean isEmpty(String s)
    {
        if (s == null || s.length() == 0)
            return true;
        else
            return false;
    }

    public String getAsXML(String mainTag, int numTabsForMainTag)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        String xmlSnippet = ""; //$NON-NLS-1$

        String tabs = ""; //$NON-NLS-1$
        for (int i = 0; i < numTabsForMainTag; i++)
        {
            tabs += "\t"; //$NON-NLS-1$
        }

        // A null label becomes an empty label attribute so the element always carries one.
        // Example: mainTag "Item" with 2 tabs gives a line of two tabs followed by <Item
        // label="L">, with the child elements one tab deeper.
        if (label == null)
            xmlSnippet = tabs + "<" + mainTag + " label=\"\">" + newLine; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        else
            xmlSnippet = tabs + "<" + mainTag + " label=\"" + //$NON-NLS-1$ //$NON-NLS-2$
                    XPathUtil.addCleanXMLText(label) + "\">" + newLine; //$NON-NLS-1$
        // The PE server name is never written, so it is lost in an XML round trip.
        xmlSnippet += tabs + "\t<Name>" + XPathUtil.addCleanXMLText(name) + "</Name>" + newLine; //$NON-NLS-1$ //$NON-NLS-2$
        xmlSnippet += tabs + "\t<ObjectStore>" + XPathUtil.addCleanXMLText(osSymbolicName) + "</ObjectStore>" + newLine; //$NON-NLS-1$ //$NON-NLS-2$
        xmlSnippet += tabs + "\t<IsolatedRegion>" + XPathUtil.addCleanXMLText(isolatedRegion) + "</IsolatedRegion>" + newLine; //$NON-NLS-1$ //$NON-NLS-2$
        xmlSnippet += tabs + "</" + mainTag + ">" + newLine; //$NON-NLS-1$ //$NON-NLS-2$
        return xmlSnippet;
    }

    /**
     * @deprecated instead use {@link #getAsXML}
     */
    @Deprecated
    public String getConnectionPointAsXML(String mainTag, int numTabsForMainTag)
    {
        return getAsXML(mainTag, numTabsForMainTag); 
    }

    public static String getConnectionPointDataAsXML(
                                                   ConnectionPointHashMap map) 
    {
        // The TreeSet orders by compareTo, so two map entries with the same label and name
        // collapse into one and only the first one iterated is written.
        TreeSet <ConnectionPoint> treeSortedOnLabelAndName = new TreeSet<ConnectionPoint> ();
        HashMap <String, ConnectionPoint> connectionPointsKeyedOnName = map
                .getConnectionPointsList(); 
        Set <String> keySet = connectionPointsKeyedOnName.keySet();
        Iterator <String> it = keySet.iterator();
        while (it.hasNext())
        {
            String key = it.next();
            ConnectionPoint connectionPoint = connectionPointsKeyedOnName.get(key);
            treeSortedOnLabelAndName.add(connectionPoint);
        }
        return getConnectionPointDataAsXML(treeSortedOnLabelAndName);
    }

    public static String getConnectionPointDataAsXML(
            TreeSet <ConnectionPoint> connectionPointTreeSortedOnLabelAndName)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$

        StringBuilder sb = new StringBuilder();
        sb.append("<HalfMap version=\"1\" type=\"ConnectionPoint\">") //$NON-NLS-1$
                .append(newLine);
        sb.append("\t<List>").append(newLine); //$NON-NLS-1$

        // A null set still yields the HalfMap and List wrapper with no Item elements.
        if (connectionPointTreeSortedOnLabelAndName != null)
        {
            Iterator <ConnectionPoint> connectionPointSortedOnLabelIterator = 
                connectionPointTreeSortedOnLabelAndName.iterator();  

            while (connectionPointSortedOnLabelIterator.hasNext())
            {
                ConnectionPoint connectionPoint = connectionPointSortedOnLabelIterator.next();
                // Items sit two tabs deep so they nest inside the one-tab List element.
                String connectionPointXML = connectionPoint.getAsXML("Item", 2); //$NON-NLS-1$
                sb.append(connectionPointXML);
            }
        }
        sb.append("\t</List>").append(newLine); //$NON-NLS-1$
        sb.append("</HalfMap>").append(newLine); //$NON-NLS-1$

        String connectionPointsXML = sb.toString();
        return connectionPointsXML;
    }

    /**
     * Unlike updateConnectionPoint, this never touches the region or PE server name, and a label
     * or name of "###" counts as present. older must not be null.
     */
    public void mergeWith(ConnectionPoint older)
    {
        if (isEmpty(label) && !isEmpty(older.label))
            label = older.label;
        if (isEmpty(name) && !isEmpty(older.name))
            name = older.name;
        if (isEmpty(osSymbolicName) && !isEmpty(older.osSymbolicName))
            osSymbolicName = older.osSymbolicName;
        checkForCompleteness();
    }

    @Override
    public int compareTo(ConnectionPoint p2)
    {
        int compLabel;
        int compName;
        String label1 = this.getLabel();
        String label2 = p2.getLabel();
        // A null label or name sorts as "", which puts it before any non-empty value.
        label1 = (label1 != null) ? label1 : ""; //$NON-NLS-1$
        label2 = (label2 != null) ? label2 : ""; //$NON-NLS-1$
        // String.compareTo compares by character code, so it is case-sensitive. Example: label "B"
        // sorts before "a" because 'B' is 66 and 'a' is 97.
        compLabel = label1.compareTo(label2);
        if (compLabel != 0)
        {
            return compLabel;
        }

        String name1 = this.getName();
        String name2 = p2.getName();
        name1 = (name1 != null) ? name1 : ""; //$NON-NLS-1$
        name2 = (name2 != null) ? name2 : ""; //$NON-NLS-1$
        compName = name1.compareTo(name2);
        return compName;
    }
}
