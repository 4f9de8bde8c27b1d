/*
 * Adds every remaining search result to the export manifest while a cancelable progress dialog is
 * shown. execute3 first queues the rows already in the table for adding. It then pages through the
 * result iterator under the caller's Subject, builds a SelectedRow for each object and passes each
 * page's batch to the dialog on the UI thread. Paging stops when pages run out, the user cancels
 * or the total reaches the dialog's maximum. The outcome is held in static fields (opStatus,
 * opMessage, exception), so runs share that state and callers read exception after a false return.
 */
package com.fentanix.deployment.rcp.dialog;

import com.fentanix.api.collection.PageMark;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.UserContext;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.mvc.GCDNode;
import com.fentanix.deployment.rcp.mvc.SelectedRow;

import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedExceptionAction;
import java.util.Vector;

import javax.security.auth.Subject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AddAllResultsDlg {

  static BaseLogger logger = BaseLogger.getBaseLogger(AddAllResultsDlg.class, SubSystem.FDM);
  
  public static Display display = null;
  public static Shell shell = null;
	public static String title = "";
	/**
	 * Reset to FAILED on each call and set to COMPLETED_SUCCESSFULLY only on the last line of the
	 * runnable, so any exception inside it leaves the run marked failed.
	 */
	public static IEnums.OpStatus opStatus = IEnums.OpStatus.FAILED;
	public static String opMessage = "";//$NON-NLS-1$
	public static int failCount = -1;
	public static int warningCount = 0;
	public static int successCount = -1;
	public static String initialSuccessText = "";//$NON-NLS-1$
	public static String initialFailureText = "";//$NON-NLS-1$
  /**
   * Cleared at the start of each call and set to an Exception carrying opMessage only when the run
   * fails.
   */
  public static Exception exception = null;
	public static Status status = null;

	/**
	 * Returns true when the runnable finishes without throwing, including when the user cancels
	 * part way; on success it also shows a message box with the number of results added.
	 */
	public static boolean execute3(final AddAssetsDlg addAssetsDlg, final GCDNode parent, final PageIteratorEnh itPage) {

    logger.debug("Entering execute3 in AddAllResultsDlg.");
	  
	  // Set critical variables.
	  title = "Adding up to " + addAssetsDlg.getMaxSearchResults() + " search results to the export manifest."; //$NON-NLS-1$
		opStatus = IEnums.OpStatus.FAILED;
		opMessage = "";//$NON-NLS-1$
		
		// Save the subject on this thread.
    final Subject subject = addAssetsDlg.getSubject();

		// Save the shell and display on this thread.
    try {
      // Plugin.getShell may throw here, in which case the stored shell falls back to null.
      shell = Plugin.getShell();
    }
    catch (Exception e) {
      shell = null;
    }
    display = Display.getCurrent();

		// Reset the static exception field.
		exception = null;

    // Results already in the table; they count toward the maximum, so only the difference is
    // fetched from further pages.
    final int counterSearchResults = addAssetsDlg.getCounterSearchResults();
    final int maxSearchResults = addAssetsDlg.getMaxSearchResults();
    // Held in one-element arrays because the anonymous classes can capture only final locals; the
    // counts are read after the dialog returns to build the summary.
    final int additionalResults[] = new int[1]; additionalResults[0] = 0;
    final boolean userAbortedOp[] = new boolean[1]; userAbortedOp[0] = false;
    
		// Execute the task in a progress dialog.
		try {
			// fork=true runs the runnable on a separate thread and cancelable=true shows a Cancel
			// button; run blocks until it ends, so all widget work inside goes through asyncExec.
			new ProgressMonitorDialog(Plugin.getShell()).run(true, true,
					new IRunnableWithProgress() { 
						public void run(IProgressMonitor monitor)
							throws InvocationTargetException, InterruptedException {
					    logger.debug("Entering ProgressMonitorDialog.run in execute3 in AddAllResultsDlg.");

							// Indicate how many tasks need to be performed.
						  monitor.beginTask(title, maxSearchResults);

              // Holds the current page of content engine objects.
              Object[] ceObjects = null;
							
							boolean stop = false;
              
              // Queued on the UI thread without waiting for it to finish, so the paging below can
              // start before these rows are added.
              Display.getDefault().asyncExec(new Runnable() {
                  public void run() {
					          addAssetsDlg.addAllTableEntriesToManifest();
                  }
              });
              // Saved so the iterator can be rewound to this position once paging ends.
              PageMark pageMark = itPage.getPageMark();
              // Counts existing results as done; with 50 of a 200 maximum the bar starts a quarter
              // full.
              monitor.worked(counterSearchResults);  
              String itemsAdded = "Results added to the manifest: " + counterSearchResults;//$NON-NLS-1$
              monitor.subTask(itemsAdded);

							// Process as many tasks as we can within the designated constraints.
							while (!stop && 
							      (ceObjects = (Object[])UserContext.doAs(subject,
	                  new PrivilegedExceptionAction<Object[]> () {
	                    public Object[] run () {
	                      logger.debug("Entering PrivilegedExceptionAction.run in execute3 while loop in AddAllResultsDlg.");
	                      Object[] ceObjects = null;
	                      
	                      if (itPage.nextPage()) {
	                        ceObjects = itPage.getCurrentPage();
	                      }
	                      
	                      logger.debug("Exiting PrivilegedExceptionAction.run in execute3 while loop in AddAllResultsDlg with ceObjects.length = " +
	                                    ((ceObjects != null) ? ceObjects.length : "null") + ".");
	                      return ceObjects;
	                    }
	                  })) != null) 
	          {
							
	              logger.debug("Start of while loop in execute3 in AddAllResultsDlg.");

	              final int numCEObjects = ceObjects.length;
	              final Vector<SelectedRow> rows = new Vector<SelectedRow>();

	              // Normal iteration.
	              for (int i=0; i < numCEObjects && counterSearchResults + additionalResults[0] < maxSearchResults; i ++) {
	  
	                // Cancel is checked once per object; stop ends the outer loop and the flag
	                // selects the "aborted" wording of the summary.
	                if (monitor.isCanceled()) {
	                  stop = true;
	                  userAbortedOp[0] = true;
	                  break;
	                }
	  
	                IndependentObject ceObject = (IndependentObject)ceObjects[i];
	                
	                GCDNode node = GCDNode.GCDNodeFactory.create(parent, ceObject);
	                
	                // Create the new SelectedRow.
	                SelectedRow row = new SelectedRow(node);
	                rows.add(row);
	                additionalResults[0]++;
	  
	                // Show current progress for the designated task.
	                monitor.worked(1);
	                
	                int totalResults = counterSearchResults + additionalResults[0];
	                itemsAdded = "Results added to the manifest: " + totalResults;//$NON-NLS-1$
	                monitor.subTask(itemsAdded);
	              }
	  
	              // Each page gets its own Vector, so clearing it after notifyObservers cannot
	              // affect rows from later pages.
	              Display.getDefault().asyncExec(new Runnable() {
	                  public void run() {
	                    logger.debug("Entering Display.getDefault().asyncExec.run in execute3 while loop in AddAllResultsDlg.");
	                    addAssetsDlg.notifyObservers(rows);
	                    logger.debug("Clearing rows array with " + rows.size() + " entries.");
	                    rows.clear();
	                    logger.debug("Exiting Display.getDefault().asyncExec.run in execute3 while loop in AddAllResultsDlg."); 
	                  }
	              });
	              
	              // Stops before another page is fetched once the total reaches the maximum.
	              stop = stop  || (counterSearchResults + additionalResults[0]) >= maxSearchResults;
	              logger.debug("End of while loop in execute3 in AddAllResultsDlg with count = " + (counterSearchResults + additionalResults[0]) + ".");
							}
					       // Allow the monitor dialog to refresh if there are no objects to process.
		            Thread.sleep(2000);
              // Rewinds the iterator to the mark taken before paging began.
              itPage.reset(pageMark);
              monitor.done();
              
              // Set the operation completion status.
              opStatus = IEnums.OpStatus.COMPLETED_SUCCESSFULLY;
              logger.debug("Exiting ProgressMonitorDialog.run in execute3 in AddAllResultsDlg.");
						}
					});
		  }
		catch (InvocationTargetException e) {
			// Wraps any exception thrown inside the runnable; its text becomes opMessage and later
			// the message of the exception field.
			opStatus = IEnums.OpStatus.FAILED;
			opMessage = Util.getTextFromException(e);
	    logger.debug("Exiting ProgressMonitorDialog.run in execute3 in AddAllResultsDlg with exception.", e);
		}
		catch (InterruptedException e) {
			opStatus = IEnums.OpStatus.FAILED;
			opMessage = Util.getTextFromException(e);
      logger.debug("Exiting ProgressMonitorDialog.run in execute3 in AddAllResultsDlg with exception.", e);
		}
		finally {
      logger.debug("Exited ProgressMonitorDialog.run in execute3 in AddAllResultsDlg.");
		}

		// Determine success or failure.
		boolean success = (opStatus == IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
		// A failed run shows no dialog; the caller gets false and the published exception instead.
		if (!success)
			exception = new Exception(opMessage);
		else {
		  if (userAbortedOp[0]) {
  		  MessageDialog.openInformation(Plugin.getShell(),
          "Add All","Added " + (counterSearchResults + additionalResults[0]) + " results to the export manifest before the processing was aborted.");
		  }
		  else {
        MessageDialog.openInformation(Plugin.getShell(),
            "Add All","Added " + (counterSearchResults + additionalResults[0]) + " results to the export manifest.");
		  }
		}

		// Clear variables for next run.
		initialSuccessText = ""; //$NON-NLS-1$
		initialFailureText = ""; //$NON-NLS-1$
		logger.debug("Exiting execute3 in AddAllResultsDlg with success = " + success + ".");
		return success;
	}
}
