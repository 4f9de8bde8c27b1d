/*
 * Holds one storage policy's id, display name and label, fills in missing values from later
 * sources, and renders the policy as text or as an XML fragment. Each constructor and updater
 * recomputes the complete flag, which is true only when both id and display name are non-empty.
 * The update methods fill a field only while it is still empty, so the first non-empty value
 * stored is the one kept. The static helper indexes a set of policies into three caller-supplied
 * maps of lists, one map per field.
 */
package com.fentanix.deployment.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class StoragePolicyInfo
{
	/** the unique id in CE */
	private String id = null;

	public String getID()
	{
		return this.id;
	}

	/** the unique name in CE */
	private String displayName = null;

	public String getDisplayName()
	{
		return this.displayName;
	}

	/** label of the storage policy */
	private String label = null;

	public String getLabel()
	{
		return this.label;
	}

	/** indicate if this class is loaded with id and name */
	private boolean complete = false;

	public boolean isComplete()
	{
		return this.complete;
	}

	public StoragePolicyInfo(String id, String name, String label) {
		this.id = id;
		this.displayName = name;
		this.label = label;
		checkForCompleteness();
	}

	public StoragePolicyInfo(String id, String name)
	{
		this.id = id;
		this.displayName = name;
		this.label = null;
		checkForCompleteness();
	}

	private void checkForCompleteness()
	{
		// The label plays no part here: an id of "7" with a display name of "" gives false.
		this.complete = !(isEmpty(getID()) || isEmpty(getDisplayName()));
	}

	public boolean hasMeaningfulLabel()
	{
		return !(isEmpty(getLabel()));
	}

	public void updateStoragePolicy(Node node, XPathExpression expName)
			throws XPathExpressionException
	{
		// Only a null display name is filled from the XPath result. An empty string is kept as it
		// is, unlike in updateField.
		this.displayName = (this.displayName == null ? XPathUtil
				.getXPathValueStatic(node, expName) : this.displayName);
		checkForCompleteness();
	}

	private String updateField(String oldField, String newField)
	{
		// Keeps the old value unless it is null or empty, so later updates never overwrite a value
		// that is already set.
		return (isEmpty(oldField) ? newField : oldField);
	}

	private boolean isEmpty(String field)
	{
		return (field == null || field.length() == 0) ? true : false;
	}

	public void updateStoragePolicy(String label, String id, String name)
	{
		this.label = updateField(this.label, label);
		this.id = updateField(this.id, id);
		this.displayName = updateField(this.displayName, name);
		checkForCompleteness();
	}

	@Override
	public String toString()
	{
		String str = "";
		// Nulls print as empty brackets. For example, label null, name "A" and id "1" give
		// "[][A][1]".
		str += "[" + (getLabel() != null ? getLabel() : "") + "]";
		str += "[" + (getDisplayName() != null ? getDisplayName() : "") + "]";
		str += "[" + (getID() != null ? getID() : "") + "]";
		return str;
	}

	public String getAsXML(String mainTag, int numTabsForMainTag)
	{
		String newLine = System.getProperty("line.separator");
		String xmlSnippet = "";
		String tabs = "";

		for (int t = 0; t < numTabsForMainTag; t++)
			tabs += "\t";

		// <StoragePolicy label="teststoragepolicy">
		if (this.label == null)
		{
			// The label attribute is always written, and is empty when the label is null. The ID
			// and DisplayName elements are left out only when null, so an empty string still
			// yields an empty element. With mainTag "StoragePolicy" and one tab, the child
			// elements sit at two tabs.
			xmlSnippet = tabs + "<" + mainTag + " label=\"\">" + newLine;
		} else
		{
			xmlSnippet = tabs + "<" + mainTag + " label=\""
					+ XPathUtil.addCleanXMLText(this.label) + "\">" + newLine;
		}
		// <ID>{6FC0EF22-FE20-4CA0-B906-A2E85052B52E}</ID>
		if (this.id != null)
		{
			xmlSnippet += tabs + "\t<ID>" + XPathUtil.addCleanXMLText(this.id)
					+ "</ID>" + newLine;
		}
		// <DisplayName>teststoragepolicy</DisplayName>
		if (this.displayName != null)
		{
			xmlSnippet += tabs + "\t<DisplayName>"
					+ XPathUtil.addCleanXMLText(this.displayName)
					+ "</DisplayName>" + newLine;
		}

		xmlSnippet += tabs + "</" + mainTag + ">" + newLine;
		return xmlSnippet;
	}

	static public void fillMapsBasedon_Label_Display_ID(
			TreeSet<StoragePolicyInfo> sortedStoragePolicies,
			HashMap<String, ArrayList<StoragePolicyInfo>> label_map,
			HashMap<String, ArrayList<StoragePolicyInfo>> displayName_map,
			HashMap<String, ArrayList<StoragePolicyInfo>> id_map)
	{

		// Walks the set in its own iteration order, so each list holds policies in that order. The
		// maps are added to, not cleared, and a key shared by several policies collects all of
		// them in one list.
		Iterator<StoragePolicyInfo> spiIt = sortedStoragePolicies.iterator();
		while (spiIt.hasNext())
		{
			StoragePolicyInfo spi = spiIt.next();
			String label = spi.getLabel();
			String displayName = spi.getDisplayName();
			String id = spi.getID();

			// keep all label in a map. label appears only if it is not empty
			if (label != null && !label.isEmpty())
			{
				ArrayList<StoragePolicyInfo> list;
				if (label_map.containsKey(label))
					list = label_map
							.get(label);
				else
				{
					list = new ArrayList<StoragePolicyInfo>();
					label_map.put(label, list);
				}
				list.add(spi);
			}

			// keep all displayname in a map. displayname appears only if it is
			// not empty
			if (displayName != null && !displayName.isEmpty())
			{
				ArrayList<StoragePolicyInfo> list;
				if (displayName_map.containsKey(displayName))
					list = displayName_map
							.get(displayName);
				else
				{
					list = new ArrayList<StoragePolicyInfo>();
					displayName_map.put(displayName, list);
				}
				list.add(spi);
			}

			// keep all id in a map. id appears only if it is not empty
			if (id != null && !id.isEmpty())
			{
				ArrayList<StoragePolicyInfo> list;
				if (id_map.containsKey(id))
					list = id_map.get(id);
				else
				{
					list = new ArrayList<StoragePolicyInfo>();
					id_map.put(id, list);
				}
				list.add(spi);
			}

		}
	}

}
