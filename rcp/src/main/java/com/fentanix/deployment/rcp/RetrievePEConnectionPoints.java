package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.engine.AbortOperationException;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Inputs and results pass to and from the progress runnable through static fields, so only one
 * retrieval may run at a time.
 */
public class RetrievePEConnectionPoints
{
  public static String user = ""; //$NON-NLS-1$
  public static String password = ""; //$NON-NLS-1$
  public static String appServer  = ""; //$NON-NLS-1$
  public static String url = ""; //$NON-NLS-1$
  
  public static boolean retVal = false;
  public static AbortOperationException abortException = null;
  public static Vector<ConnectionPoint> peConnectionPointInfo  = new Vector<ConnectionPoint>();

  /**
   * Initialize all values to be used in variables to be a default value.
   */
  private static void clearParams()
  {
    user = ""; //$NON-NLS-1$
    password = ""; //$NON-NLS-1$
    appServer = ""; //$NON-NLS-1$
    url = ""; //$NON-NLS-1$
    retVal = false;
    abortException = null;
  }
  
  /**
   * Retrieve the connection point list from the ProcessEngine
   * @param appServer - Application server type
   * @param url - Connection URL
   * @param user - User name to be used to login to the domain.
   * @param password - Password to be used to login to the domain.
   * @return connection point list
   * @throws AbortOperationException AbortOperationException
   */
  public static Vector<ConnectionPoint> retrieve(String appServer, String url, String user, String password)
  throws AbortOperationException
  {
    // Initialize the return and static values 
    //
    clearParams();
    
    // Save the function parameters to use it in the anonymous class
    // function
    //
    RetrievePEConnectionPoints.user = user;
    RetrievePEConnectionPoints.appServer = appServer;
    RetrievePEConnectionPoints.url = url;
    RetrievePEConnectionPoints.password = password;

    try
    {             
      // With fork true and cancelable false, the runnable runs on a background thread, and this
      // call blocks until it finishes. The static results are therefore set once run returns.
      new ProgressMonitorDialog(Plugin.getShell()).run(true, false, new IRunnableWithProgress()
      {
        @Override
        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
        {
          monitor.beginTask(Messages.RetrievePEConnectionPoints_8, IProgressMonitor.UNKNOWN);

          try
          {
            boolean success = false;

            ECMDomain ecmdom = new ECMDomain(RetrievePEConnectionPoints.appServer,
                                              RetrievePEConnectionPoints.user, 
                                              RetrievePEConnectionPoints.password, 
                                              RetrievePEConnectionPoints.url, 
                                              null); 

            if ( !ecmdom.login() )
            {
              String msg = com.fentanix.deployment.common.Messages.ObjectStoreList_6;
              // Thrown inside the runnable and caught below, so it does not leave run directly.
              throw new AbortOperationException(msg);
            }
            try
            {
              ecmdom.getConnectionPoints(peConnectionPointInfo);
              success = true;
            }
            finally
            {
              // Runs even if getConnectionPoints throws, and retVal then stays false.
              ecmdom.logout();
            }

            RetrievePEConnectionPoints.retVal = success;
          }
          catch (AbortOperationException e)
          {
            // run cannot throw AbortOperationException, so the exception is stored here and
            // rethrown on the calling thread after the dialog closes.
            RetrievePEConnectionPoints.abortException = e;
          }
        }
      });
    }
    catch (InvocationTargetException e)
    {
      // Any other exception thrown inside the runnable arrives here wrapped.
      throw new AbortOperationException(e.getMessage(), e);
    }
    catch (InterruptedException e) 
    {
      throw new AbortOperationException(e.getMessage(), e);
    }
    // Throwing the exception at the calling function if any at this point,
    // as we are outside of the Anonymous class. 
    //
    if(abortException != null)
    {
      throw abortException;
    }

    // Returns the shared static vector filled by getConnectionPoints.
    return peConnectionPointInfo;
  }
   
}
