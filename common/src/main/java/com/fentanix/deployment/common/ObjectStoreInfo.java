/*
 * Holds one object store's identity (id, display name, symbolic name, label) and sorted sets of
 * its storage areas and storage policies, and fills it in step by step from several sources. Each
 * updateObjectStore overload fills only fields that are still unset. Each one ends by recomputing
 * the complete flag, which tracks whether id, display name and symbolic name are all non-empty.
 * Tree merging runs from updateObjectStore(ObjectStoreInfo) through
 * updateStorageAreas/updateStoragePolicies to the register methods, which match entries by display
 * name or id. The getAsXML-style methods write the collected data as indented XML, and the static
 * getObjectStoreDataAsXML wraps a whole map of stores in one sorted list.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

public class ObjectStoreInfo
{
	private String id = null;
	private String displayName = null;
	private String symbolicName = null;
	private String label = null;
	/**
	 * Both sets start empty rather than null and are kept in their comparators' order. The setters
	 * and the merge in updateObjectStore can replace them with sets the caller supplies.
	 */
	private TreeSet<StorageAreaInfo> storageAreaTree = new TreeSet<StorageAreaInfo>(new StorageAreaInfoComparator());
	private TreeSet<StoragePolicyInfo> storagePolicyTree = new TreeSet<StoragePolicyInfo>(new StoragePolicyInfoComparator());

	public ObjectStoreInfo() {}

	public void setId(String id) { this.id = id; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public void setSymbolicName(String symbolicName) { this.symbolicName = symbolicName; }
	public void setLabel(String label) { this.label = label; }

	public TreeSet<StorageAreaInfo> getStorageAreaTree() { return storageAreaTree; }

	public TreeSet<StoragePolicyInfo> getStoragePolicyTree() { return storagePolicyTree; }

	public void addStoragePolicy(StoragePolicyInfo spi) {
		storagePolicyTree.add(spi);
	}

	public void addStorageArea(StorageAreaInfo sai) {
		storageAreaTree.add(sai);
	}

	/**
	 * Set only by checkForCompleteness, so it stays false after the no-argument constructor and
	 * the plain setters, which never recompute it.
	 */
	private boolean complete = false;


	public String getID() { return id; }
	public String getDisplayName() { return displayName; }
	public String getSymbolicName() { return symbolicName; }
	public String getLabel() { return label; }
	public boolean isComplete() { return complete; }

	public void setStorageAreas(TreeSet<StorageAreaInfo> tree) { storageAreaTree = tree; }
	public void setStoragePolicies(TreeSet<StoragePolicyInfo> tree) { storagePolicyTree = tree; }

	/**
	 * Constructors that take identity values compute completeness at once; label plays no part in
	 * it, so a store with no label can still be complete.
	 */
	public ObjectStoreInfo(String id, String displayName, String symbolicName, String label)
	{
		this.id = id;
		this.displayName = displayName;
		this.symbolicName = symbolicName;
		this.label = label;
		checkForCompleteness();
	}

	public ObjectStoreInfo(String id, String displayName, String symbolicName)
	{
		this.id = id;
		this.displayName = displayName;
		this.symbolicName = symbolicName;
		this.label = null;
		checkForCompleteness();
	}

	private void checkForCompleteness()
	{
		// An empty string counts the same as null, so an id of "" leaves the store incomplete.
		complete = !isEmpty(id) && !isEmpty(displayName) && !isEmpty(symbolicName);
	}

	/**
	 * True only for a non-null, non-empty label; "" gives false.
	 */
	public boolean hasMeaningfulLabel()
	{
		if ( (label != null) && (label.length() > 0))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reads name and symbolic name with the two compiled XPath expressions relative to node, but
	 * only for fields that are still null. Unlike the other update paths, an empty string counts
	 * as already set here and is kept.
	 */
	public void updateObjectStore(Node node, XPathExpression expName, XPathExpression expSymbolicName)
			throws XPathExpressionException
   {
		// only fill with data that hasn't been set previously. Will never overwrite data.
		// only name and symbolic name are retrieved from the document.

		displayName = (displayName == null) ? XPathUtil.getXPathValueStatic(node, expName) : displayName;
		symbolicName = (symbolicName == null) ? XPathUtil.getXPathValueStatic(node, expSymbolicName) : symbolicName;
		checkForCompleteness();
   }

	/**
	 * Keeps original unless it is null or empty; e.g. original "" and candidate "OS1" gives "OS1",
	 * while original "OS1" and candidate "OS2" keeps "OS1". A null candidate leaves an empty field
	 * unset.
	 */
	private String updateField(String original, String candidateReplacement)
	{
		return (isEmpty(original)) ? candidateReplacement : original;
	}

	private boolean isEmpty(String field)
	{
		if ( (field == null) || (field.length() == 0)) return true;
		return false;
	}

	/**
	 * Field values from os only fill gaps, while the storage trees are merged entry by entry when
	 * both sides hold data.
	 */
	public void updateObjectStore(ObjectStoreInfo os)
	{
		// only fill with data that hasn't been set previously. Will never overwrite data.

		label = updateField(label, os.getLabel());
		id = updateField(id, os.getID());
		displayName = updateField(displayName, os.getDisplayName());
		symbolicName = updateField(symbolicName, os.getSymbolicName());

		// When this store has no storage areas, it takes over os's set itself rather than a copy,
		// so both objects then share one TreeSet and later additions through either show up in
		// both; the same holds for policies below.
		if (os.storageAreaTree != null && !os.storageAreaTree.isEmpty())
		{
			if (storageAreaTree != null && !storageAreaTree.isEmpty())
			{
				// combine the two trees
				updateStorageAreas(os.storageAreaTree);
			}
			else
			{
				// this one is empty - no data to merge in, so just use the other tree
				storageAreaTree = os.storageAreaTree;
			}
		}

		if (os.storagePolicyTree != null && !os.storagePolicyTree.isEmpty())
		{
			if (storagePolicyTree != null && !storagePolicyTree.isEmpty())
			{
				// combine the two trees
				updateStoragePolicies(os.storagePolicyTree);
			}
			else
			{
				// this one is empty - no data to merge in, so just use the other tree
				storagePolicyTree = os.storagePolicyTree;
			}
		}

		checkForCompleteness();
	}

	/**
	 * Looks for an existing area whose display name or id equals the incoming one. A display name
	 * counts only when non-empty and an id only when Id.isId accepts it, so an area with neither
	 * is always added as new.
	 */
	private void registerStorageArea(StorageAreaInfo storageArea)
	{
		StorageAreaInfo sa = null;
		boolean haveDispName = false;
		boolean haveId = false;
		String displayName = storageArea.getDisplayName();
		String id = storageArea.getID();

		if ( (displayName != null) && !displayName.isEmpty() )
			haveDispName = true;

		if( Id.isId(id) )
			haveId = true;

		// Scans every entry in turn; sa is reset to null on each miss, so after the loop it is
		// non-null only when the loop broke on a match, and the first match wins.
		Iterator<StorageAreaInfo> itTree = storageAreaTree.iterator();
		while(itTree.hasNext())
		{
			// check the id or displayname. If either matches, then merge in the data from the new StorageAreaInfo object
			sa = itTree.next();
			if( (haveDispName && displayName.equals(sa.getDisplayName())) ||
				(haveId && id.equals(sa.getID())))
			{
				break;
			}
			else
				sa = null;
		}
		// On a match, the incoming label, id and display name go to the existing entry's
		// updateStorageArea, and the incoming object itself is not kept.
		if( sa != null )
			// storage area exists in the object store tree
			sa.updateStorageArea(storageArea.getLabel(), id, displayName);
		else
			// storage area does not exist yet in the object store tree so add it
			storageAreaTree.add(storageArea);
	}

	/**
	 * Registers each area of the other tree into this one in that tree's order; a null tree does
	 * nothing.
	 */
	private void updateStorageAreas(TreeSet<StorageAreaInfo> treeStorageAreas)
	{
		if( treeStorageAreas != null )
		{
			Iterator<StorageAreaInfo> itStorageAreas = treeStorageAreas.iterator();
			while(itStorageAreas.hasNext())
			{
				StorageAreaInfo storageArea = itStorageAreas.next();
				registerStorageArea(storageArea);
			}
		}
	}

	/**
	 * Uses the same matching rules as registerStorageArea, applied to storage policies: a
	 * non-empty display name or an id accepted by Id.isId, and the first match wins.
	 */
	private void registerStoragePolicy(StoragePolicyInfo storagePolicy)
	{
		StoragePolicyInfo sp = null;
		boolean haveDispName = false;
		boolean haveId = false;
		String displayName = storagePolicy.getDisplayName();
		String id = storagePolicy.getID();

		if ( (displayName != null) && !displayName.isEmpty() )
			haveDispName = true;

		if( Id.isId(id) )
			haveId = true;

		Iterator<StoragePolicyInfo> itTree = storagePolicyTree.iterator();
		while(itTree.hasNext())
		{
			// check the id or displayname. If either matches, then merge in the data from the new StoragePolicyInfo object
			sp = itTree.next();
			if( (haveDispName && displayName.equals(sp.getDisplayName())) ||
				(haveId && id.equals(sp.getID())))
			{
				break;
			}
			else
				sp = null;
		}
		// On a match, the existing policy receives the incoming label, id and name through
		// updateStoragePolicy; otherwise the incoming object is added to the set.
		if( sp != null )
			// storage policy exists in the object store tree
			sp.updateStoragePolicy(storagePolicy.getLabel(), id, displayName);
		else
			// storage policy does not exist yet in the object store tree so add it
			storagePolicyTree.add(storagePolicy);
	}

	private void updateStoragePolicies(TreeSet<StoragePolicyInfo> treeStoragePolicies)
	{
		if( treeStoragePolicies != null )
		{
			Iterator<StoragePolicyInfo> itStoragePolicies = treeStoragePolicies.iterator();
			while(itStoragePolicies.hasNext())
			{
				StoragePolicyInfo storagePolicy = itStoragePolicies.next();
				registerStoragePolicy(storagePolicy);
			}
		}
	}

	/**
	 * Applies the same fill-only-gaps rule to plain values; passing null or "" for any argument
	 * leaves that field as it was.
	 */
	public void updateObjectStore(String label, String id, String displayName, String symbolicName)
   {
      this.label = updateField(this.label, label);
      this.id = updateField(this.id, id);
      this.displayName = updateField(this.displayName, displayName);
      this.symbolicName = updateField(this.symbolicName, symbolicName);

      checkForCompleteness();
   }

   @Override
   public String toString()
	{
		// Fields appear in the order label, display name, symbolic name, id, with null shown as an
		// empty bracket pair, e.g. "[][Store A][OSA][]".
		String text = "";
		text += "[" + ((label != null) ? label : "") + "]";
		text += "[" + ((displayName != null) ? displayName : "") + "]";
		text += "[" + ((symbolicName != null) ? symbolicName : "") + "]";
		text += "[" + ((id != null) ? id : "") + "]";
		return text;
   }

   /**
    * Each nesting level adds one tab. With numTabsForMainTag 2, the main tag sits at two tabs,
    * ID/Name/SymbolicName and the list tags at three, and each policy or area item at four, since
    * items are written with numTabsForMainTag+2.
    */
   public String getAsXML(String mainTag, int numTabsForMainTag)
   {
   	String newLine = System.getProperty("line.separator");
		String xmlSnippet = "";
		String tabs = "";

		// get the tabs for the XML
		for (int i=0; i<numTabsForMainTag; i++)
			tabs += "\t";

		// The label attribute is always written, empty when label is null, while null id, name or
		// symbolic name elements are left out entirely; empty strings are still written.
		if (label == null)
			xmlSnippet = tabs + "<" + mainTag + " label=\"\">" + newLine;
		else
			xmlSnippet = tabs + "<" + mainTag + " label=\"" + XPathUtil.addCleanXMLText(label) + "\">" + newLine;

		if( id != null )
			xmlSnippet += tabs + "\t" + "<ID>" + XPathUtil.addCleanXMLText(id) + "</ID>" + newLine;
		if( displayName != null )
			xmlSnippet += tabs + "\t" + "<Name>" + XPathUtil.addCleanXMLText(displayName) + "</Name>" + newLine;
		if( symbolicName != null )
			xmlSnippet += tabs + "\t" + "<SymbolicName>" + XPathUtil.addCleanXMLText(symbolicName) + "</SymbolicName>" + newLine;
		// Policies come before areas, each list appears only when its set has entries, and items
		// follow the set's sort order.
		if( !storagePolicyTree.isEmpty() )
		{
			String storagePolicyXML = "";
			Iterator<StoragePolicyInfo> spiIt = storagePolicyTree.iterator();
			while( spiIt.hasNext() )
			{
				StoragePolicyInfo spi = spiIt.next();
				storagePolicyXML += spi.getAsXML("StoragePolicyItem",numTabsForMainTag+2);
			}
			xmlSnippet += tabs + "\t" + "<StoragePolicyList>" + newLine;
			xmlSnippet += storagePolicyXML;
			xmlSnippet += tabs + "\t" + "</StoragePolicyList>" + newLine;
		}
		if( !storageAreaTree.isEmpty() )
		{
			String storageAreaXML = "";
			Iterator<StorageAreaInfo> saiIt = storageAreaTree.iterator();
			while( saiIt.hasNext() )
			{
				StorageAreaInfo sai = saiIt.next();
				storageAreaXML += sai.getAsXML("StorageAreaItem",numTabsForMainTag+2);
			}
			xmlSnippet += tabs + "\t" + "<StorageAreaList>" + newLine;
			xmlSnippet += storageAreaXML;
			xmlSnippet += tabs + "\t" + "</StorageAreaList>" + newLine;
		}

		xmlSnippet += tabs + "</" + mainTag + ">" + newLine;

		return xmlSnippet;
   }

	@Deprecated
	public String getObjectStoreAsXML(String mainTag, int numTabsForMainTag){
		return getAsXML(mainTag, numTabsForMainTag);
	}

   /**
    * Builds a version 1 HalfMap document of type ObjectStore from every store in the map, with the
    * List at one tab and each Item at two.
    */
   public static String getObjectStoreDataAsXML(ObjectStoreHashMap objectStoreHashMap)
   {
      HashMap<String, ObjectStoreInfo> objectStoreList = objectStoreHashMap.getHashMap();
      String newLine = System.getProperty("line.separator");

	   StringBuilder xml = new StringBuilder();
      xml.append("<HalfMap version=\"1\" type=\"ObjectStore\">" + newLine );     // version 1

      xml.append("\t<List>" + newLine);

      // use the comparator to sort the object stores
      TreeSet<ObjectStoreInfo> tree = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());
      // Stores go into a set ordered by ObjectStoreInfoComparator, so output follows label, then
      // name, then id. Two stores equal on all three count as one in the TreeSet, and only the
      // first added is written.
      Set<String> keySet = objectStoreList.keySet();
      Iterator<String> it = keySet.iterator();
      while(it.hasNext())
      {
         String key = it.next();
         ObjectStoreInfo objectStore = objectStoreList.get(key);
         tree.add(objectStore);
      }

      // retrieve the sorted list
      Iterator<ObjectStoreInfo> objectStoreIterator = tree.iterator();
      while (objectStoreIterator.hasNext())
      {
         ObjectStoreInfo objectStore = objectStoreIterator.next();
         String objectStoreXML = objectStore.getAsXML("Item", 2);
         xml.append(objectStoreXML);
      }

      xml.append("\t</List>" + newLine);
      xml.append("</HalfMap>" + newLine);

      String objectStoresXML = xml.toString();
      return objectStoresXML;
   }

   /**
    * Writes the same header and identity elements as getAsXML, but without the storage policy and
    * storage area lists.
    */
   public String getObjectStoreAsMapXML(String mainTag, int numTabsForMainTag)
   {
   	String newLine = System.getProperty("line.separator");
		String xmlSnippet = "";
		String tabs = "";

		// get the tabs for the XML
		for (int i=0; i<numTabsForMainTag; i++)
			tabs += "\t";

		if (label == null)
			xmlSnippet = tabs + "<" + mainTag + " label=\"\">" + newLine;
		else
			xmlSnippet = tabs + "<" + mainTag + " label=\"" + XPathUtil.addCleanXMLText(label) + "\">" + newLine;

		if( id != null )
			xmlSnippet += tabs + "\t" + "<ID>" + XPathUtil.addCleanXMLText(id) + "</ID>" + newLine;
		if( displayName != null )
			xmlSnippet += tabs + "\t" + "<Name>" + XPathUtil.addCleanXMLText(displayName) + "</Name>" + newLine;
		if( symbolicName != null )
			xmlSnippet += tabs + "\t" + "<SymbolicName>" + XPathUtil.addCleanXMLText(symbolicName) + "</SymbolicName>" + newLine;

		xmlSnippet += tabs + "</" + mainTag + ">" + newLine;

		return xmlSnippet;
   }
}
