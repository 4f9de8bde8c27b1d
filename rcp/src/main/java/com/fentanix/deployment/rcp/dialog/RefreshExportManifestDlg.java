/*
 * Refreshes the rows of an export manifest editor's table by re-fetching the listed objects from
 * the content engine in pages of 500 items. execute builds a progress job. For each page, the job
 * retrieves the objects under the connection's subject, writes fresh names into the shared map,
 * and collects the ids whose retrieval reported an exception. It then posts a UI-thread runnable
 * that copies changed names into the table and removes the collected rows. Outcome is reported
 * through the static status fields and the boolean return value.
 */
package com.fentanix.deployment.rcp.dialog;

import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.util.UserContext;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.ExportManifestEditor;

import java.lang.reflect.InvocationTargetException;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.security.auth.Subject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;

/**
 * All state lives in static fields, so each call to execute overwrites what an earlier call left
 * behind.
 */
public class RefreshExportManifestDlg {

    public static Display display = null;
    public static Shell shell = null;
    public static String title = "";
    /**
     * Starts as FAILED and is reset to FAILED by execute; only the job's normal end sets it to
     * success.
     */
    public static IEnums.OpStatus opStatus = IEnums.OpStatus.FAILED;
    public static String opMessage = ""; //$NON-NLS-1$
    public static int failCount = -1;
    public static int warningCount = 0;
    public static int successCount = -1;
    public static String initialSuccessText = ""; //$NON-NLS-1$
    public static String initialFailureText = ""; //$NON-NLS-1$
    public static Exception exception = null;
    public static Status status = null;

    /**
     * Prints the page ranges that the paging arithmetic yields for item counts 0 through 1010, one
     * block per count.
     */
    public static void main(String[] args) {
        int i, numpages, startIndex, finalIndex, numItems, remain;
        for (int j=0; j<1011; j++) {
            System.out.println("------------------------------------------------------------------------------------------"); //$NON-NLS-1$
            numItems = j;
            // numpages calculation
            int itemsPerPage = 500;
            int numElements = numItems-1; // numElements equals # of element minus 1 (pageNums start with 0)
            // Remainder of the item count over the page size, e.g. 1001 items gives numElements
            // 1000 and remain 1001 % 500 = 1.
            remain = ((int)((1.0 *numElements) + 1)) % itemsPerPage;
            // Full pages plus one partial page if remain is nonzero: 1001 items gives floor(2.002)
            // + 1 = 3 pages, 500 gives exactly 1, and 0 items gives 0 pages, so the loop never
            // runs.
            numpages = (int) Math.floor(((1.0 * numElements) + 1) / itemsPerPage)+ ((remain>0) ? 1 : 0); 
            boolean userAbortedOp = false;
            for (i=0; i<numpages && !userAbortedOp; i++) {
                // retrieve objects for page i
                startIndex = i*itemsPerPage;
                finalIndex = (i+1)*itemsPerPage-1;
                // Clamps the last page to the final element, e.g. page 2 of 1001 items spans 1000
                // to 1000.
                finalIndex = Math.min(finalIndex, numElements);
                System.out.println("numItems: "+numItems+" pagenumber: "+i+" startIndex: "+startIndex+" finalIndex: "+finalIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            }
        }
    }

    /**
     * Returns true only if the job ended without an AbortOperationException and the user did not
     * cancel. mapItems must be keyed by object id and give each row's table index, since both the
     * name sync and the row removal look items up there.
     */
    public static boolean execute(final ExportManifestEditor emEditor, final Vector<ECMDomain.CEDataStruct> items, final CPEDomain cpedom, final LinkedHashMap<String, ExportManifestEditor.MapItem> mapItems) {

        title = "Refreshing Export Manifest"; //$NON-NLS-1$
        opStatus = IEnums.OpStatus.FAILED;
        opMessage = ""; //$NON-NLS-1$
        // Captured once so every page's retrieval runs under the same identity through
        // UserContext.doAs.
        final Subject subject = cpedom.getSubject(); // Get the current subject used by the CPE connection.

        try {
            // A failure to get the plugin shell leaves shell null instead of ending the refresh.
            shell = Plugin.getShell();
        } catch (Exception e) {
            shell = null;
        }

        // SWT returns null here when the caller is not on a UI thread.
        display = Display.getCurrent();
        exception = null;

        final int numItems = items.size();
        // One-element arrays let the anonymous job and the nested privileged action change these
        // flags and counts, which plain locals captured by inner classes cannot.
        boolean userAbortedOp[] = {false};
        int itemsProcessed[] = {0}; 
        boolean abortOperationExceptionThrown[] = {false};

        final IRunnableWithProgress job = new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                int i, numpages, startIndex, finalIndex, remain;

                // Begin the task. Set the title bar based on the title property of
                // dialog box. Pass in the number of items to process.
                if (monitor != null) {
                    // Total work equals the item count; each finished page then reports
                    // itemsPerPage units.
                    monitor.beginTask(title, numItems);
                }

                boolean stop = false;

                // numpages calculation
                int itemsPerPage = 500;
                int numElements = items.size()-1; // numElements equals # of element minus 1 (pageNums start with 0)
                remain = ((int)((1.0 *numElements) + 1)) % itemsPerPage;
                numpages = (int) Math.floor(((1.0 * numElements) + 1) / itemsPerPage)+ ((remain>0) ? 1 : 0); 

                // The loop ends early on user cancellation or once a retrieval has signalled an
                // abort.
                for (i=0; i<numpages && !stop && !abortOperationExceptionThrown[0]; i++) {
                    // retrieve objects for page i
                    startIndex = i*itemsPerPage;
                    finalIndex = (i+1)*itemsPerPage-1;
                    finalIndex = Math.min(finalIndex, numElements);
                    // A new vector per page, so each posted UI runnable removes only the rows that
                    // failed on its own page.
                    Vector<String> idsToRemoveFromTable = new Vector<String>();

                    // subList's end bound is exclusive, hence finalIndex+1; the result is a view
                    // backed by items.
                    List<ECMDomain.CEDataStruct> itemsToRetrieve = items.subList(startIndex, finalIndex+1);

                    try {
                        // An AbortOperationException is caught inside the action and only sets the
                        // flag, so batch comes back null. That page is skipped, its bookkeeping
                        // still runs, and the loop then exits.
                        RetrievingBatch batch = (RetrievingBatch)UserContext.doAs(subject, new PrivilegedExceptionAction<RetrievingBatch>() {
                            public RetrievingBatch run() {
                                RetrievingBatch result = null;
                                try {
                                    result = cpedom.retrieveObjectsByID(itemsToRetrieve);
                                } catch (AbortOperationException e) {
                                    abortOperationExceptionThrown[0] = true;
                                }
                                return result;
                            }
                        });

                        if (batch != null) {
                            List<?> resultObjectList = batch.getBatchItemHandles(null);
                            Iterator<?> iter;
                            if (resultObjectList != null) {
                                iter = resultObjectList.iterator();

                                while (iter.hasNext()) {
                                    BatchItemHandle batchItem = (BatchItemHandle) iter.next();
                                    // Items whose retrieval failed are not renamed; their ids are
                                    // queued for removal from the table.
                                    if (batchItem.hasException()) {
                                        IndependentObject io = batchItem.getObject();
                                        String objId  = io.getObjectReference().getObjectIdentity();
                                        idsToRemoveFromTable.add(objId);

                                    } else {
                                        IndependentObject io = batchItem.getObject();
                                        String objId  = io.getObjectReference().getObjectIdentity();
                                        // The name falls back from Name to DisplayName, and
                                        // finally to the object id.
                                        String name = objId;
                                        if (io.getProperties().isPropertyPresent("Name")) //$NON-NLS-1$
                                            name = io.getProperties().getStringValue("Name"); //$NON-NLS-1$
                                        else
                                            if (io.getProperties().isPropertyPresent("DisplayName")) //$NON-NLS-1$
                                                name = io.getProperties().getStringValue("DisplayName"); //$NON-NLS-1$

                                        ExportManifestEditor.MapItem mapItem = mapItems.get(objId);
                                        if (mapItem != null) {
                                            // An empty or null name renames only a Folder, to the
                                            // root folder label; any other object keeps its
                                            // previous name.
                                            if (name == null || name.length() == 0) {
                                                if (io instanceof Folder) {
                                                    mapItem.setName(Messages.RootFolderNode_0);
                                                }
                                            } else {
                                                mapItem.setName(name);
                                            }
                                        }
                                    }
                                } // while more objects
                            } // results != null

                            // Use the Default Display to properly run the Runnable
                            Display.getDefault().asyncExec(new Runnable() {
                                // Runs later on the UI thread through asyncExec, so the job may
                                // already be fetching the next page; table widgets must only be
                                // touched here, not from the job thread.
                                public void run() {
                                    // Runs as a GUI thread so GUI updates alright !!!

                                    emEditor.getTable().setRedraw(false); // disable updating the table until all entries are added !

                                    String id;
                                    // Scans every table row on each page, reading the id from
                                    // column 3 and the shown name from column 0. Rows whose map
                                    // name differs are updated and mark the editor dirty.
                                    int numItems = emEditor.getTable().getItemCount();
                                    for (int i=0; i<numItems; i++) {
                                        TableItem tblItem = emEditor.getTable().getItem(i);
                                        id = tblItem.getText(3);
                                        String name = tblItem.getText(0);
                                        ExportManifestEditor.MapItem mi	=	mapItems.get(id);
                                        if (mi != null) {
                                            if (name.equals(mi.getName()) == false) { // id name changed, update name in tableitem
                                                // TableItem.setText(String) replaces column 0, the
                                                // name column.
                                                tblItem.setText(mi.getName());
                                                emEditor.setDirty(); // set editor to dirty
                                            }
                                        }
                                    }

                                    int numTableEntriesToRemove = idsToRemoveFromTable.size();
                                    if (numTableEntriesToRemove > 0 ) {
                                        // Row positions come from each MapItem's stored index and
                                        // are removed in a single Table.remove call once all ids
                                        // are gathered.
                                        int[] indices = new int[numTableEntriesToRemove];
                                        int indexCount = 0; 

                                        for (Iterator<String> idsToRemove = idsToRemoveFromTable.iterator(); idsToRemove.hasNext();) {
                                            id = idsToRemove.next();
                                            ExportManifestEditor.MapItem mapItem =	mapItems.get(id);
                                            int index = mapItem.getIndex();
                                            indices[indexCount ++] = index;
                                            // The id is also dropped from the editor's id set, so
                                            // the removed row stays out of the manifest.
                                            emEditor.removeIdFromIdSet(id);
                                            emEditor.setDirty(); // set editor to dirty
                                        }
                                        emEditor.getTable().remove(indices);
                                    }
                                    // Re-enables painting switched off at the start of this
                                    // runnable and forces a repaint.
                                    emEditor.getTable().setRedraw(true);
                                    emEditor.getTable().redraw();
                                    if (emEditor.isDirty())
                                        emEditor.setDirty(true); //mark editor dirty when the loop is finished
                                }
                            });

                        }
                    }catch (Exception e) {
                        // A failure on one page is shown in an error dialog, and the loop goes on
                        // to the next page.
                        Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                                NLS.bind(Messages.ExportManifestEditor_12, e.getLocalizedMessage()));
                    }

                    // the last page may hold fewer items than a full page
                    itemsProcessed[0] = finalIndex + 1;

                    // The monitor is null when the job runs inline for small manifests, so no
                    // progress or cancel check happens then.
                    if (monitor != null) {
                        // Increment the monitor by 500 since each page has 500 items
                        monitor.worked(itemsPerPage);

                        // Set the subTask string based on the current i
                        // value which is incremented in the loop.
                        monitor.subTask("Items processed: " + String.valueOf(itemsProcessed[0]));//$NON-NLS-1$

                        // Allow the user to cancel the job
                        if (monitor.isCanceled()) {
                            // Cancellation is only seen after a whole page has been retrieved and
                            // posted.
                            stop = true;
                            userAbortedOp[0] = true;
                        }
                    }
                } // for numpages

                // Done with the task - call done on the progressMonitor.
                if (monitor != null) {
                    monitor.done();
                }
                // A user cancel still counts as completed here; execute later turns it into a
                // false result.
                if (!abortOperationExceptionThrown[0])
                    opStatus = IEnums.OpStatus.COMPLETED_SUCCESSFULLY;
            } // run
        }; // IRunnableWithProgress

        try {
            // Only more than one page gets a forked, cancelable progress dialog. Up to 500 items
            // run inline on the calling thread with a null monitor.
            if (numItems > 500) { // items > page size
                new ProgressMonitorDialog(Plugin.getShell()).run(true, true, job);
            } else {
                // Run the task directly
                job.run(null);
            }
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps an exception thrown out of the job's run method; its
            // text becomes the operation message.
            opStatus = IEnums.OpStatus.FAILED;
            opMessage = Util.getTextFromException(e);
        } catch (InterruptedException e) {
            opStatus = IEnums.OpStatus.FAILED;
            opMessage = Util.getTextFromException(e);
        }

        boolean success = (opStatus == IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
        if (success == false) {
            // Callers read failure details from the static exception field, built from opMessage.
            exception = new Exception(opMessage);
        } else {
            // After a cancel, the result becomes false and the user is told how many items were
            // refreshed, taken from the last finished page's end index plus one.
            if (userAbortedOp[0]) {
                success = false;
                // if user aborted, set success to false
                MessageDialog.openInformation(Plugin.getShell(), "Refresh Export Manifest", "Refreshed " + itemsProcessed[0] +" items before the processing was aborted."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        initialSuccessText = ""; //$NON-NLS-1$
        initialFailureText = ""; //$NON-NLS-1$

        return success;
    }
}
