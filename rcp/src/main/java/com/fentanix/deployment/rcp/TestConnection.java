/*
 * Tests a connection to an ECM domain behind a modal progress dialog. testConnection copies its
 * arguments into static fields, runs a forked, non-cancelable runnable that builds an ECMDomain
 * from them, and reads the outcome back from static result fields.
 */
package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.engine.AbortOperationException;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;

public class TestConnection
{
	public static String user = "";
	public static String password = "";
	public static String appServer = "";
	public static String url = "";
	public static boolean retVal = false;
	public static AbortOperationException abortException = null;
	
	private static void clearParams()
	{
		user = "";
		password = "";
		appServer = "";
		url = "";
		retVal = false;
		abortException = null;
	}
	
	public static boolean testConnection(String appServer, String url, String user, String password) throws AbortOperationException
	{
		// Resets the previous call's result and exception, so a stale success or failure is never
		// reported.
		clearParams();
		TestConnection.user = user;
		TestConnection.appServer = appServer;
		TestConnection.url = url;
		TestConnection.password = password;
		
		try 
		{
			// Forks the work off the UI thread without a cancel button; run blocks until the
			// runnable ends, so the results are set before they are read.
			new ProgressMonitorDialog(Plugin.getShell()).run(true, false,
				new IRunnableWithProgress()
				{
					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
					{
						monitor.beginTask(Messages.EnvironmentEditor_17, IProgressMonitor.UNKNOWN);
						try
						{
							ECMDomain ecmdom = new ECMDomain(TestConnection.appServer, TestConnection.user,
									TestConnection.password, TestConnection.url, null);
							ecmdom.testConnection();
							TestConnection.retVal = true;
						}
						catch(AbortOperationException e)
						{
							// Kept rather than thrown, so the caller gets the original exception
							// after the dialog closes.
							TestConnection.abortException = e;
						}
					}
				});
		}
		catch (InvocationTargetException e) 
		{
			// Other failures in the runnable arrive wrapped and are rewrapped as
			// AbortOperationException.
			throw new AbortOperationException(e.getMessage(), e);
		} 
		catch (InterruptedException e) 
		{
			throw new AbortOperationException(e.getMessage(), e);
		} 
		
		if (abortException != null)
			throw abortException;
		
		return retVal;
	}	
}
