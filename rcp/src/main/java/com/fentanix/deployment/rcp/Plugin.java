package com.fentanix.deployment.rcp;

import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.HashMap;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * UI plugin class.
 */

@SuppressWarnings("nls")
public class Plugin
extends AbstractUIPlugin
{
  // Dialog types
  public enum DlgType
  {
    ERROR,
    INFORMATION,
    WARN
  }
  
  private static BaseLogger logger = BaseLogger.getBaseLogger(Plugin.class, SubSystem.FDM);

  // Singleton instance.
  private static Plugin plugin;

  // Status line manager.
  private IStatusLineManager statusLine;

  // Tree view.
  private DeploymentTreeView treeView;

  private static Shell splash = null;

  /*
   *  This hash contains cached passwords for all of the logged in environments.
   *  The key to this map is a combination of the environment name and user name.
   *  The value is the password AS A BASE64 ENCODED VALUE.
   *
   *  It is possible for an environment to have multiple credentials.
   */
  private HashMap<String, String> cachedPasswords = null;
  
  /**
   * Constructor.
   */

  public Plugin()
  {
    // The last constructed instance becomes the singleton that getDefault returns. getShell and
    // getWorkbenchWindow depend on it, and stop clears it.
    plugin = this;
    cachedPasswords = new HashMap<String, String>();
  }

  /**
   *  Static version of the openXXXDialog methods that have a lot less code
   */
  public static void openDialog(Plugin.DlgType type, String title, String message)
  {
    // Defaults writeToLog to true.
    Plugin.openDialog(true, type, title, message);
  }

 /**
   *  Static version of the openConfirmDialog method that have a lot less code.  Return the results of
   *  MessageDialog.openConfirm which is a boolean
   */
  public static boolean openConfirmDialog(boolean writeToLog, String title, String message)
  {
    Shell shell = null;
    Display display = null;
    boolean newDisplay = false;
    boolean result = false;

    // Skip special GUI processing if running in command line mode
    //
    if (Application.runningInGUIMode)
    {
      try
      {
        // getShell throws when the plugin is stopped or no workbench window is active. The
        // exception is ignored, and a new on-top shell is created instead.
        shell = Plugin.getShell();
      }
      catch (Exception e)
      {
      }
      if (shell == null)
      {
        // createDisplay returns the thread's current display when there is one.
        newDisplay = (Display.getCurrent() == null);
        display = PlatformUI.createDisplay();
        shell = new Shell(display, SWT.ON_TOP);
      }
    }

    if (writeToLog)
      logger.info(title + "\n" + message);

    // In command-line mode only the log entry is written and result stays false, so the caller
    // sees a declined confirmation.
    if (Application.runningInGUIMode)
      result = MessageDialog.openConfirm(shell, title, message);

    // Only the fallback shell, and a display created for it, are disposed.
    if (display != null)
    {
      shell.dispose();
      if (newDisplay)
        display.dispose();
    }

    return result;
  }
  /**
   *  Static version of the openXXXDialog methods that have a lot less code
   */
  public static void openDialog(boolean writeToLog, Plugin.DlgType type, String title, String message)
  {
    Shell shell = null;
    Display display = null;
    boolean newDisplay = false;

    // Skip special GUI processing if running in command line mode
    //
    if (Application.runningInGUIMode)
    {
      try
      {
        shell = Plugin.getShell();
      }
      catch (Exception e)
      {
      }
      if (shell == null)
      {
        // createDisplay returns the thread's current display when there is one.
        newDisplay = (Display.getCurrent() == null);
        display = PlatformUI.createDisplay();
        shell = new Shell(display, SWT.ON_TOP);
      }
    }

    // A null type is neither logged nor shown.
    if (type == Plugin.DlgType.ERROR)
    {
      if (writeToLog)
        logger.error(title + "\n" + message);
      if (Application.runningInGUIMode)
        MessageDialog.openError(shell, title, message);
    }
    else if (type == Plugin.DlgType.INFORMATION)
    {
      if (writeToLog)
        logger.info(title + "\n" + message);
      if (Application.runningInGUIMode)
        MessageDialog.openInformation(shell, title, message);
    }
    else if (type == Plugin.DlgType.WARN)
    {
      if (writeToLog)
        logger.warn(title + "\n" + message);
      if (Application.runningInGUIMode)
        MessageDialog.openWarning(shell, title, message);
    }

    // Only the fallback shell, and a display created for it, are disposed.
    if (display != null)
    {
      shell.dispose();
      if (newDisplay)
        display.dispose();
    }
  }

  /**
   *  This method will return the cached password for the specified environment
   *  and user.
   */
  public String getCachedPassword(String environment, String username)
  {
    String key = null;
    String unencodedPassword = null;
    StringBuilder accessChar = new StringBuilder();

    // Example: environment "dev" and user "admin" give the key "[dev][admin]". All four cache
    // methods must build this same format, or lookups miss.
    accessChar.append('[');
    accessChar.append(environment);
    accessChar.append("][");
    accessChar.append(username);
    accessChar.append(']');
    key = accessChar.toString();

    /*
     * Look up password by key
     */
    if (cachedPasswords.containsKey(key))
    {
      // A cached null and a missing key both return null. Use isPasswordInCache to tell the two
      // apart.
      String encodedPassword = cachedPasswords.get(key);
      // return decoded password
      unencodedPassword = ((encodedPassword != null)? (new String(B64.decodeToBytes(encodedPassword))):null);
    }

    return(unencodedPassword);
  }

  /**
   *  Add the password for the environment/user_name combination.
   *  If there is already an existing entry it will be replaced.
   */
  public void addPasswordToCache(String environment, String username, String password)
  {
    String key = null;
    StringBuilder accessChar = new StringBuilder();

    accessChar.append('[');
    accessChar.append(environment);
    accessChar.append("][");
    accessChar.append(username);
    accessChar.append(']');
    key = accessChar.toString();

    // store encoded password in Hash
    String encodedText = ((password != null)? B64.encodeToString(password.getBytes()):null);
    // A null password is stored as a null value, and the key still counts as cached. getBytes here
    // and the decoding in getCachedPassword both use the platform default charset.
    cachedPasswords.put(key, encodedText);
  }

  /**
   * Check whether the specified password is in the cache
   * @param environment  Environment for which to check the password
   * @param username  user name to check for in the cache
   * @return  true: The specified password is in the cache.
   */
  public boolean isPasswordInCache(String environment, String username)
  {
    String key = null;
    StringBuilder accessChar = new StringBuilder();

    accessChar.append('[');
    accessChar.append(environment);
    accessChar.append("][");
    accessChar.append(username);
    accessChar.append(']');
    key = accessChar.toString();

    // Returns true even when the stored password is null.
    return(cachedPasswords.containsKey(key));
  }
  
  /**
   *  Remove an entry for an environment/user_name combination.
   */
  public void removePasswordFromCache(String environment, String username)
  {
    String key = null;
    StringBuilder accessChar = new StringBuilder();

    accessChar.append('[');
    accessChar.append(environment);
    accessChar.append("][");
    accessChar.append(username);
    accessChar.append(']');
    key = accessChar.toString();
    cachedPasswords.remove(key);
  }

  @Override
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
  }

  @Override
  public void stop(BundleContext context) throws Exception
  {
    super.stop(context);
    // After this, getDefault returns null, so getShell and getWorkbenchWindow throw.
    plugin = null;
  }

  /**
   * Set the status line reference in the plugin.
   *
   * @param statusLine
   */

  public void setStatusLine(IStatusLineManager statusLine)
  {
    this.statusLine = statusLine;
  }

  /**
   * Sets the status line message.
   *
   * @param image
   * @param text
   */

  public void setStatusMessage(Image image, String text)
  {
    // Messages are dropped until setStatusLine has been called.
    if (statusLine != null)
      statusLine.setMessage(image, text);
  }

  /**
   * Returns the singleton instance reference.
   *
   * @return singleton instance
   */

  static public Plugin getDefault()
  {
    return plugin;
  }

  /**
   * Returns the shell of the active workbench window.
   *
   * @return active shell
   */

  static public Shell getShell()
  {
    // Throws NullPointerException when there is no default plugin or no active workbench window.
    return Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
  }

  /**
   * Returns the workbench window used for this application's window.
   *
   * @return workbench window or null if none
   */

  static public IWorkbenchWindow getWorkbenchWindow()
  {
    // Returns null when no workbench window is active.
    return Plugin.getDefault().getWorkbench().getActiveWorkbenchWindow();
  }

  /**
   * Returns the splash window shell.
   *
   * @return splash shell or null if none
   */

  public static Shell getSplash()
  {
    return splash;
  }

  /**
   * Sets the splash window shell.
   *
   * @param splash
   */

  public static void setSplash(Shell splash)
  {
    Plugin.splash = splash;
  }

  /**
   *  Gets an image descriptor for an image without a path.
   *
   * @param file image file name
   * @return image descriptor
   */

  public static ImageDescriptor getImageDescriptorNoPath(String file)
  {
    // Example: "tree.gif" resolves to "/res/tree.gif" inside this plugin.
    return Plugin.getImageDescriptor("/res/" + file);
  }

  /**
   * Gets an image descriptor for an image file from a
   * relative path.
   *
   * @param path relative path to the image location
   * @return image descriptor
   */

  public static ImageDescriptor getImageDescriptor(String path)
  {
    // The ID must match this bundle's symbolic name; otherwise the call returns null.
    return imageDescriptorFromPlugin("com.fentanix.deployment.rcp", path);
  }

  /**
   * Sets the descriptor's image, when there is a descriptor, as the shell's icon; the image is
   * disposed with the shell.
   */
  public static void setShellImage(Shell shell, ImageDescriptor descriptor)
  {
    if (descriptor != null)
    {
      final Image image = descriptor.createImage();
      shell.setImage(image);
      shell.addListener(SWT.Dispose, new Listener()
      {
        public void handleEvent(Event e)
        {
          image.dispose();
        }
      });
    }
  }

  /**
   * Sets the tree view.
   * 
   * @param treeView
   */

  public void setTreeView(DeploymentTreeView treeView)
  {
    this.treeView = treeView;
  }

  /**
   * Returns the tree view.
   * 
   * @return treeView
   */

  public DeploymentTreeView getTreeView()
  {
    return this.treeView;
  }
}
