package com.fentanix.deployment.common;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * One user or group: SID, name, short name, display name, principal type ("0" user, "1" group)
 * and label. complete is recomputed by every mutator; the label plays no part in it.
 */
public class Principal
{
    private String sid = null;
    private String name = null;
    private String shortName = null;
    private String displayName = null;
    private String principalType = null;
    private String label = null;
    private boolean complete = false;

    public Principal(String sid, String name, String shortName, String displayName, String principalType, String label)
    {
        this.sid = sid;
        this.name = name;
        this.shortName = shortName;
        this.displayName = displayName;
        this.principalType = principalType;
        this.label = label;
        checkForCompleteness();
    }

    public String getSID() { return sid; }
    public String getName() { return name; }
    public String getShortName() { return shortName; }
    public String getDisplayName() { return displayName; }
    public String getPrincipalType() { return principalType; }
    public String getLabel() { return label; }
    public boolean isComplete() { return complete; }

    public boolean hasMeaningfulLabel()
    {
        return !isEmpty(label);
    }

    public void updatePrincipal(Principal principal)
    {
        updatePrincipal(principal.getSID(), principal.getName(), principal.getShortName(), principal.getDisplayName(),
            principal.getPrincipalType(), principal.getLabel());
    }

    /**
     * Fills in only what is missing: a field takes the argument only when it is null or empty
     * here, so a known value is never overwritten.
     */
    public void updatePrincipal(String sid, String name, String shortName, String displayName, String principalType,
        String label)
    {
        this.sid = updateField(this.sid, sid);
        this.name = updateField(this.name, name);
        this.shortName = updateField(this.shortName, shortName);
        this.displayName = updateField(this.displayName, displayName);
        this.principalType = updateField(this.principalType, principalType);
        this.label = updateField(this.label, label);
        checkForCompleteness();
    }

    private String updateField(String original, String candidateReplacement)
    {
        return isEmpty(original) ? candidateReplacement : original;
    }

    private void checkForCompleteness()
    {
        complete = !isEmpty(sid) && !isEmpty(name) && !isEmpty(shortName) && !isEmpty(displayName)
            && !isEmpty(principalType);
    }

    private boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * Writes the principal as mainTag with a label attribute and the children SID, ShortName,
     * DisplayName, PrincipalType and Name, in that order (the order PrincipalDataMap reads a data
     * map row back in). All five are always written; null becomes empty text. The main tag is
     * indented by numTabsForMainTag tabs and each child by one more.
     */
    public String getAsXML(String mainTag, int numTabsForMainTag)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        String tabs = ""; //$NON-NLS-1$
        for (int i = 0; i < numTabsForMainTag; i++)
        {
            tabs += "\t"; //$NON-NLS-1$
        }

        StringBuilder sb = new StringBuilder();
        sb.append(tabs).append("<").append(mainTag).append(" label=\"").append(XPathUtil.addCleanXMLText(label)) //$NON-NLS-1$ //$NON-NLS-2$
            .append("\">").append(newLine); //$NON-NLS-1$
        appendField(sb, tabs, "SID", sid, newLine); //$NON-NLS-1$
        appendField(sb, tabs, "ShortName", shortName, newLine); //$NON-NLS-1$
        appendField(sb, tabs, "DisplayName", displayName, newLine); //$NON-NLS-1$
        appendField(sb, tabs, "PrincipalType", principalType, newLine); //$NON-NLS-1$
        appendField(sb, tabs, "Name", name, newLine); //$NON-NLS-1$
        sb.append(tabs).append("</").append(mainTag).append(">").append(newLine); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }

    private static void appendField(StringBuilder sb, String tabs, String tag, String value, String newLine)
    {
        sb.append(tabs).append("\t<").append(tag).append(">").append(XPathUtil.addCleanXMLText(value)) //$NON-NLS-1$ //$NON-NLS-2$
            .append("</").append(tag).append(">").append(newLine); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The whole principal half map document. The map is written from its sorted tree set, which
     * merges SID duplicates if that has not been done yet.
     */
    public static String getPrincipalDataAsXML(PrincipalHashMap map)
    {
        return getPrincipalDataAsXML(map.getPrincipalTreeSet());
    }

    /**
     * Writes the principals in the set's own order. A null set still yields the HalfMap and List
     * wrappers, with no items.
     */
    public static String getPrincipalDataAsXML(TreeSet<Principal> tree)
    {
        String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        sb.append("<HalfMap version=\"1\" type=\"Principal\">").append(newLine); //$NON-NLS-1$
        sb.append("\t<List>").append(newLine); //$NON-NLS-1$
        if (tree != null)
        {
            for (Iterator<Principal> it = tree.iterator(); it.hasNext();)
            {
                sb.append(it.next().getAsXML("Item", 2)); //$NON-NLS-1$
            }
        }
        sb.append("\t</List>").append(newLine); //$NON-NLS-1$
        sb.append("</HalfMap>").append(newLine); //$NON-NLS-1$
        return sb.toString();
    }
}
