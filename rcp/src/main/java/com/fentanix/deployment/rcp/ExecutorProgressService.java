package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.base.Status;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

//--------------------------------------------------------------------------
/**
 * Helper class to run the Executor (i.e. run a deployment task).  This class has a progress
 * dialog that appears until the task completes.
 */
public class ExecutorProgressService {
	/**
	 * All state is static and shared, so task runs must not overlap: a second run overwrites the
	 * first run's inputs and results.
	 */
	public static Display display = null;
	public static Shell shell = null;
	public static String deploymentOperationFilename = "";
	public static String title = "";
	public static IEnums.OpStatus opStatus = IEnums.OpStatus.FAILED;
	public static String opMessage = "";
	public static String[] password = null;
	/**
	 * The counts are set only when the runnable finishes normally. After a failure by exception
	 * they keep the values from the previous run, and -1 if there was none.
	 */
	public static int failCount = -1;
	public static int warningCount = 0;
	public static int successCount = -1;
	//Success and failure text specific to the executor
	public static String initialSuccessText = "";
	public static String initialFailureText = "";
	public static Exception exception = null;
	public static Status status = null;

	/**
	 * Inputs are passed through static fields because the runnable runs on a worker thread.
	 * Returns true only for COMPLETED_SUCCESSFULLY.
	 */
	public static boolean executeTask(String filename, String title, String... password) {
		//Set global values so when the executor is run via ProgressMonitorDialog.run, we can use these values.
		ExecutorProgressService.deploymentOperationFilename = filename;
		ExecutorProgressService.title = title;
		ExecutorProgressService.opStatus = IEnums.OpStatus.FAILED;
		ExecutorProgressService.opMessage = "";
		ExecutorProgressService.password = password;

		try {
			// If no shell is available, the executor gets null. The dialog asks Plugin.getShell()
			// again on its own.
			shell = Plugin.getShell();
		}
		catch (Exception e) {
			shell = null;
		}

        // The display is captured here on the calling UI thread, because Display.getCurrent()
        // returns null on the worker thread that runs the executor.
        display = Display.getCurrent();

		exception = null;
		// run(true, true) forks to a non-UI thread and allows cancelling. Exceptions thrown by the
		// runnable arrive as InvocationTargetException.
		try {
			//Display dialog and then run the executor
			new ProgressMonitorDialog(Plugin.getShell()).run(true, true,
			   new IRunnableWithProgress(){
			       @Override
			       public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
			       {
			    	    // The number of steps is not known in advance, so the progress is
			    	    // indeterminate.
			    	    monitor.beginTask(ExecutorProgressService.title, IProgressMonitor.UNKNOWN);

			    	    //Execute the deployment task with a new executor.
				        Executor executor = new Executor();
				        executor.execute(deploymentOperationFilename, monitor, shell, display, initialSuccessText, initialFailureText, ExecutorProgressService.password);
				        monitor.done();

				        //Save results of operation for dialog to be displayed later
				        Status status = executor.getStatusOfLastOperation();
				        successCount = status.getSuccessCount();
				        failCount = status.getFailCount();
				        warningCount = status.getWarningCount();
				        opStatus = status.getOpStatus();
				        opMessage = status.getOpMessage();
			       }
			   });
		}
		catch (InvocationTargetException e) {
			opStatus = IEnums.OpStatus.FAILED;
			opMessage = Util.getTextFromException(e);
		}
		catch (InterruptedException e) {
			opStatus = IEnums.OpStatus.FAILED;
			opMessage = Util.getTextFromException(e);
		}
		catch (RuntimeException e) {
			opStatus = IEnums.OpStatus.FAILED;
			opMessage = Util.getTextFromException(e);
		}

		//Keep track of error status
		boolean success = (opStatus == IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
		if (!success) {
			// exception is left null after a successful run.
			exception = new Exception(opMessage);
		}
		// The initial texts are cleared after every run so they cannot carry over to the next
		// call. The two wrappers set them just before calling executeTask.
		initialSuccessText = "";
		initialFailureText = "";
		return (success);
	}

	//--------------------------------------------------------------------------
	/**
	 * Runs the executor after displaying the progress dialog and then displays a dialog box
	 * with the operation message, as information on success and as error on failure.
	 *
	 * @param filename
	 * @param progressTitle
	 * @param dialogTitle
	 * @return true if the operation completed successfully
	 */
	public static boolean executeTask2(String filename, String progressTitle, String dialogTitle, String initialSuccessText, String initialFailureText, String... password) {
		// These must be set before executeTask, which reads them and then clears them.
		ExecutorProgressService.initialSuccessText = initialSuccessText;
		ExecutorProgressService.initialFailureText = initialFailureText;

		boolean success = false;
        if (executeTask(filename, progressTitle, password)) {
    		Plugin.openDialog(Plugin.DlgType.INFORMATION, dialogTitle, opMessage);
    		success = true;
        }
        else {
        	//Display error on dialog box
			Plugin.openDialog(Plugin.DlgType.ERROR, dialogTitle, opMessage);
        }

		return(success);
	}

	//--------------------------------------------------------------------------
	/**
	 * Runs the executor after displaying the progress dialog without showing a result dialog.
	 * The caller is expected to report the result using the stored status values.
	 *
	 * @param filename
	 * @param progressTitle
	 * @param dialogTitle
	 * @return true if the operation completed successfully
	 */
	public static boolean executeTaskCustomDialog(String filename, String progressTitle, String dialogTitle, String initialSuccessText, String initialFailureText, String... password) {
		ExecutorProgressService.initialSuccessText = initialSuccessText;
		ExecutorProgressService.initialFailureText = initialFailureText;

		//Run the executor task
        boolean success = executeTask(filename, progressTitle, password);
		return(success);
	}
}
