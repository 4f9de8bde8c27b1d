package com.fentanix.deployment.rcp;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Combo;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A most-recent-first list stored as key0, key1, ... in one configuration-scope node. The time of
 * the last addEntry is stored under key + "TimeStamp".
 */
public class MRUList
{
  public static boolean IgnoreCase = true;
  public static boolean CaseSensitive = false;
  
  private static final String TIMESTAMP = "TimeStamp";
  
  private String node = null;
  private String key = null;

  /**
   * Only addEntry applies this cap; setList stores a list of any length. A value of 0 or less
   * makes addEntry leave the stored list empty.
   */
  private int maxEntries;
  /**
   * Affects only duplicate detection in addEntry. loadCombo always compares without regard to
   * case.
   */
  private boolean ignoreCase;
  private String defaultEntry = null; 
  private String mandatoryEntry = null; 
  
  public void setDefaultEntry(String defaultEntry) {
	this.defaultEntry = defaultEntry;
}

public void setMandatoryEntry(String mandatoryEntry) {
	this.mandatoryEntry = mandatoryEntry;
}

public MRUList(String node, String key, int maxEntries)
  {
    this(node, key, maxEntries, false);
  }

  public MRUList(String node, String key, int maxEntries, boolean ignoreCase)
  {
    this.node = node;
    this.key = key;
    this.maxEntries = maxEntries;
    this.ignoreCase = ignoreCase;
  }

  public String[] getStringArray()
  {
    // Never returns null. The result is an empty array when nothing is stored.
    String[] items = new String[0];
    List<String> mrus = getList();
    if (mrus != null && mrus.size() > 0)
    {
      items = new String[mrus.size()];
      mrus.toArray(items);
    }
    return items;
  }

  public String getFirstEntry()
  {
    List<String> mrus = getList();
    if (mrus.size() > 0)
    {
      return mrus.get(0);
    }
    else
    {
      return null;
    }
  }
  
  public List<String> getList()
  {
    return getMRUList(node, key);
  }
  
  public void setList(List<String> mruList)
  {
    setMRUList(node, key, mruList);
  }

  public void addEntry(String value)
  {
    addEntryToMRU(node, key, value, maxEntries);
  }
  
  private List<String> getMRUList(String node, String key)
  {
    int index = 0;
    String mruKey = key + Integer.toString(index);
    String mruValue = null;

    List<String> mruList = new ArrayList<String>();

    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    mruValue = preferences.get(mruKey, null);
    // Reading stops at the first missing index, so entries after a gap are never returned.
    while (mruValue != null)
    {
      mruList.add(mruValue);
      mruKey = key + Integer.toString(++index);
      mruValue = preferences.get(mruKey, null);
    }

    return mruList;
  }

  public static String getMRUValue(String node, String key)
  {
    // Reads only index 0, the most recent entry.
    String mruKey = key + Integer.toString(0);
    String mruValue = null;
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    mruValue = preferences.get(mruKey, null);
    return mruValue;
  }
  
  /**
   * Set the specified MRU list in Eclipse PrefStore. The list is saved with identifier string and
   * index of the each element in the MRU list.
   * 
   * @param node The MRU identifier.
   * @param key The MRU key prefix; each entry is stored under the prefix plus its index (0 for the 1st, 1 for the 2nd...)
   * @param mruList - Elements to be saved in the Eclipse Preference Store
   */
  private void setMRUList(String node, String key, List<String> mruList)
  {
    int index = 0;
    Iterator<String> mruIterator = null;
    if (mruList != null)
    {
      mruIterator = mruList.iterator();
    }

    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    while (mruIterator != null && mruIterator.hasNext())
    {
      preferences.put(key + Integer.toString(index++), mruIterator.next());
    }

    // Remove the remaining preference store index entries
    while (preferences.get(key + Integer.toString(index), null) != null)
    {
      // Continues from the first index past the new list, so a shorter list deletes the leftover
      // tail. Example: 5 entries stored and 3 saved removes key3 and key4.
      preferences.remove(key + Integer.toString(index++));
    }
    try 
    {
      preferences.flush();
    } 
    catch (BackingStoreException e) 
    {  
      e.printStackTrace();
    }
  }
  
  private void addEntryToMRU(String node, String key, String value, int maxEntries)
  {
    List<String> mruList = getMRUList(node, key);
    
    // First see if already in MRU list
    //
    Iterator<String> it = mruList.iterator();
    while(it.hasNext())
    {
      String content = it.next();
      // Check if content is the same string as the value to store
      //
      if (value.equals(content) || (ignoreCase && value.equalsIgnoreCase(content)))
      {
        // already in MRU so remove it
        //
        it.remove();
        break;
      }
    }
    // add at the top of mruList
    //
    mruList.add(0, value);

    int mruSize;
    // Remove elements exceeding the maxEntries
    //
    while((mruSize = mruList.size()) > maxEntries)
    {
      mruList.remove(mruSize - 1);
    }
    // Save the most recently used list
    //
    setMRUList(node, key, mruList);
    // Only addEntry writes the timestamp; setList does not.
    updateTimeStamp();
  }
  
  public static long getMRUTimeStamp(String node, String key)
  {
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    // A missing timestamp reads as 0. Stored text that is not numeric makes Long.valueOf throw
    // NumberFormatException.
    String ts = preferences.get(key + TIMESTAMP, "0"); // $NON-NLS-1$
    long mSec = Long.valueOf(ts);
    return mSec;
  }
  
  public long getMRUTimeStamp()
  {
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    String ts = preferences.get(key + TIMESTAMP, "0"); // $NON-NLS-1$
    long mSec = Long.valueOf(ts);
    return mSec;
  }
  
  private void updateTimeStamp()
  {
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    
    // Save current date and time
    //
    Date now = new Date();
    long mSec = now.getTime();
    preferences.put(key + TIMESTAMP, Long.toString(mSec));
    try 
    {
      preferences.flush();
    } 
    catch (BackingStoreException e) 
    {  
      e.printStackTrace();
    }
  }
  
  public String loadCombo(Combo combo)
  {
    return loadCombo(combo, defaultEntry, mandatoryEntry);
  }
  /**
   * Fill the combo with items stored in the Eclipse MRU string list store.
   * @param combo Combo to pre populate with the elements from MRU
   * @return - Default selected value.
   */
  public String loadCombo(Combo combo, String defaultItem, String mandatoryItem)
  {
    String value;
    int indexDefault = -1;
    
    // default selected is the supplied default item, or empty if none was supplied
    //
    String currentSelection = (defaultItem != null)? defaultItem: ""; //$NON-NLS-1$
    
    boolean foundDefault = false;
    boolean foundMandatoryItem = false;
    // The combo is expected to start empty. indexDefault is a list index and is passed to
    // combo.remove, so it matches only if nothing was added to the combo before.
    for (int idx = 0, size = getList().size(); idx < size; idx++)
    {
      value = getList().get(idx);
      combo.add(value);
      
      // If more than one item matches, the last match overwrites indexDefault, so only that one is
      // moved to the top.
      if ( defaultItem != null && value.compareToIgnoreCase(defaultItem) == 0 )
      {
        foundDefault = true;
        indexDefault = idx;
      }
      
      if ( mandatoryItem != null && value.compareToIgnoreCase(mandatoryItem) == 0 )
      {
        foundMandatoryItem = true;
      }
    }
    
    // if we have a defaultItem that is not blank, move it to the top of the list
    // 
    if (defaultItem != null)
    {
      if (foundDefault)
      {
        // it was found in the MRU list, so remove it from its previous position
        //
        combo.remove(indexDefault);
      }
      // add the default to the top
      //
      combo.add(defaultItem,0);
    }
    
    // We have a mandatory item that is not blank and was not found in the MRU list
    // or is not the defaultItem, just add the mandatory item to the bottom
    //
    if ( mandatoryItem != null && !foundMandatoryItem 
        && ( defaultItem == null || mandatoryItem.compareToIgnoreCase(defaultItem) != 0 ) )
    {
      // we can now add the mandatoryItem to the end of the list.
      //          
      int count = combo.getItemCount();
      // The mandatory item goes last, so it never displaces the first entry, which is the one
      // selected.
      combo.add(mandatoryItem,count);
    }

    if (combo.getItemCount() > 0)
    {
      // by default, get the first item selected in the combo box
      //
      combo.select(0);
      // Returns the default item when one was given, otherwise the most recent entry. An empty
      // string is returned only if the combo stays empty.
      currentSelection = combo.getItem(0);
    }
    
    return currentSelection;
  }
}
