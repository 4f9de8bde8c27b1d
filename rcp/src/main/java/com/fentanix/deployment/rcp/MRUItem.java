package com.fentanix.deployment.rcp;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.swt.widgets.Button;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A single preference value stored under key in the configuration-scope node. Booleans are stored
 * as the strings "yes" and "no".
 */
public class MRUItem
{
  private String node = null;
  private String key = null;

  public MRUItem(String node, String key)
  {
    this.node = node;
    this.key = key;
  }

  public String getValue()
  {
    return getMRUValue(node, key);
  }

  public void setValue(String value)
  {
    setMRUValue(node, key, value);
  }

  public Boolean getBooleanValue()
  {
    Boolean retVal = null;
    String value = getMRUValue(node, key);
    if (value != null)
    {
      // Any stored string other than "yes", including "no", reads as false. A null result means
      // the key was never set.
      retVal = ("yes".equals(value)) ? true : false; // $NON-NLS-1$
    }
    return retVal;
  }

  // Same as setValue, but pass in a Boolean rather than a String
  //
  public void setValue(Boolean value)
  {
    if (value != null)
    {
      setMRUValue(node, key, (value.booleanValue()) ? "yes" : "no"); // $NON-NLS-1$ //$NON-NLS-2$
    }
    else
    {
      setMRUValue(node, key, null);
    }
  }

  private String getMRUValue(String node, String key)
  {
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    String mruValue = preferences.get(key, null);
    return mruValue;
  }

  /**
   * Set the specified MRU value in Eclipse PrefStore
   * 
   * @param node The MRU identifier.
   * @param key The key under which the value is stored.
   * @param value - Value to be saved in the Eclipse Preference Store
   */
  private void setMRUValue(String node, String key, String value)
  {
    IEclipsePreferences preferences = ConfigurationScope.INSTANCE.getNode(node);
    if (value != null)
    {
      preferences.put(key, value);
    }
    else
    {
      preferences.remove(key);
    }
    try 
    {
      // flush writes the value through to the backing store immediately. A BackingStoreException
      // is only printed, so the value may stay in memory without being persisted.
      preferences.flush();
    }
    catch (BackingStoreException e) 
    {
      e.printStackTrace();
    }
  }

  /**
   * Set the selection status of the check box from the Preferences
   * @param btn - Check Box button whose selection status needs to be set.
   */
  public void setSelection(Button btn)
  {
    // Check if there is Key-Value pair in the store
    //
    if (getValue() != null)
    {
      // Set the selection status of the button from preference store
      //
      btn.setSelection(getBooleanValue());
    }
  }

  /**
   * Store the selection status of the Button in the preferences.
   * @param btn - Check Box button whose selection status is stored.
   */
  public void setValue(Button btn)
  {
    // The boolean is autoboxed, so this calls setValue(Boolean) and stores "yes" or "no".
    boolean selection = btn.getSelection();
    // Save selection status of the button in preferences store
    //
    setValue(selection);
  }

}
