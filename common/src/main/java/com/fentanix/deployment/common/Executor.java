package com.fentanix.deployment.common;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.AnalyzeDeployDataSet;
import com.fentanix.deployment.common.operations.ConvertDeployDataSet;
import com.fentanix.deployment.common.operations.ConvertXMLContent;
import com.fentanix.deployment.common.operations.CreateDeployPackage;
import com.fentanix.deployment.common.operations.ExpandDeployPackage;
import com.fentanix.deployment.common.operations.ExportDeployDataSet;
import com.fentanix.deployment.common.operations.ImportDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveObjectStoreInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveServiceInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.UpgradeDeploymentTree;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;

/**
 * Executes deployment operations in a deployment tree.
 */
public class Executor implements IEnums
{
	// Initialize the appropriate logger.
	public static BaseLogger logger =
		BaseLogger.getBaseLogger(Executor.class,SubSystem.FDM);
	
	/**
	 * Name and version passed to Perf.initializePCHListener by every single-operation entry point
	 * below, so changing them changes what that listener is started with for all of them.
	 */
	private static final String DEPLOYMENT_MANAGER_NAME_FOR_PCH = "Deployment Manager";
	private static final String DEPLOYMENT_MANAGER_VERSION_FOR_PCH = "5.5.7";
	
	/**
	 * Null until execute has resolved a command file; after that it keeps the last run's path,
	 * because nothing resets it.
	 */
	private String logfile=null;
	private String commandFileDir;
	public String getLogFileName()  // returns path and filename of temporarily created log file
	{
		return logfile;
	}
	
	/**
	 * The directory ends with a separator, since it is the absolute command file path with the
	 * file name cut off.
	 */
	public String getCommandFileDir() // returns path of command file dir
	{
		return commandFileDir;
	}
	
	/**
	 * Holds the absolute path of the command file actually run, which may be a fresh copy made by
	 * findCommandFile rather than the name the caller passed.
	 */
	public String commandFile=null;
	
	public String getCommandFile() // returns absolute path and filename of command file
	{
		return commandFile;
	}

	private ModuleLoader moduleLoader = null;
	/**
	 * Assigned before an operation starts, so a caller polling getStatusOfLastOperation during a
	 * run sees the live status of the operation in progress.
	 */
	private Status statusOfCurrentOperation = null;
	
	/**
	 * Public method to determine the overall status of the current
	 * operation that is being executed - or the overall status
	 * of the last operation that was executed.
	 * 
	 * @return the overall status of the current or last operation.
	 */
	public Status getStatusOfLastOperation()
	{
		return statusOfCurrentOperation;
	}
	
	/**
	 * Gets the module loader.
	 * 
	 * @return The module loader.
	 * @throws AbortOperationException
	 */
	public ModuleLoader getModuleLoader() throws AbortOperationException {
		// Returns null if no entry point that creates a loader has run yet.
		if (moduleLoader != null) {
			//
			// If there is a module loader that's being retained from a previous operation,
			// be sure to re-register its object mappers before performing the next operation,
			// in case object mappers registered elsewhere replaced ours.
			//
			moduleLoader.registerObjectMappers();
		}
		return moduleLoader;
	}
	
	/**
	 * Executes all deployment operations in the given deployment operation file.
	 * 
	 * @param commandFilename the name of the deployment operation file, or a deployment tree folder
	 * @param monitor the progress monitor
	 * @param shell the shell to use, if any
	 * @param display the particular display to use when getting focus - normally set to null
	 * @param initialSuccessText the initial text to use in a success completion message
	 * @param initialFailureText the initial text to use in a failure completion message
	 * @param password (only used when it's not possible to prompt for a password)
	 */
	public void execute(String commandFilename,
						IProgressMonitor monitor,
						Shell shell,
						Display display,
						String initialSuccessText,
						String initialFailureText,
						String...password)
	{

		// Variable to hold the deployment operation currently being executed.
		DeploymentOp currentOperation = null;
		
		// Need to replace any existing module loader associated with the
		// previous executor run.
        moduleLoader = new ModuleLoader();

        try
		{   
			// A deployment tree folder is turned into a copy of its most recent
			// DeploymentOperation.xml, so everything below works on a plain file path.
			File cmdFile = findCommandFile(commandFilename);

			if (cmdFile.exists() == false) {
				logger.error(NLS.bind(Messages.Executor_2, new Object[] {commandFilename}));
				return;
			}
        	
			// get the absolute path 
			commandFilename = cmdFile.getAbsolutePath();
				
			// name only
			String name = cmdFile.getName();
			int lenName = name.length();
        	
			int lenCFN = commandFilename.length();
			// Strips the file name to get the folder, keeping the trailing separator. For example,
			// "/x/run/DeploymentOperation.xml" (30 chars) minus "DeploymentOperation.xml" (23
			// chars) leaves "/x/run/", so "deployment.log" can be appended directly.
			commandFileDir = commandFilename.substring(0,(lenCFN - lenName)); 
			
			logfile = commandFileDir + "deployment.log";
			commandFile = commandFilename;
			// Failing to attach the log file is only warned about; the operations still run,
			// logging to the other appenders.
			try
			{		
				ConsoleThread.addFileAppender(logfile);	
			}
			catch(IOException e)
			{
				logger.warn(NLS.bind("Unable to create temp log file: {0}", logfile));
			}


			// ----------------------------------------------------------------
			// Verify that all trees to be accessed indeed exist and use the
			// latest tree structure - i.e. can't process deployment operations
			// against trees that need upgrading.
			// ----------------------------------------------------------------
			
			// First, we need to be sure we start with an empty list of DataMapProcessor instances
			DataMapProcessor.unloadDataMapProcessors(); 
			
			// --------------------------------------------------------------------
			// No display, then we're being run from a command-line,
			// so first we need to validate that all trees exist.
			// --------------------------------------------------------------------
			if(display == null)
			{			
				// First check that all trees exist and are not in need of an upgrade
				boolean hasProblems=false;
				boolean hasOldTree=false;
				
				// This loader only scans for problems. It is used up by the loop, so a second
				// loader reads the file again from the start for the real run.
				OperationLoader opLoader = new OperationLoader(commandFilename);
	
				// Step through each operation in the command file.
				while (opLoader.hasMoreElements())
				{
					currentOperation = opLoader.nextElement();
					String treeLocation = currentOperation.getTreeLocation();
					// Operations without a tree location have no tree to check and are skipped.
					if ((treeLocation != null) && treeLocation.length() > 0)	// then need to check if tree was requested but perhaps tree does not exist
					{
						DeploymentTree tree = new DeploymentTree(treeLocation);
						boolean isValidTreeStructure =tree.validateDeploymentTreePath();
						if(isValidTreeStructure == false)
						{
							String message = NLS.bind("Deployment tree is invalid: {0}", treeLocation);
							logger.error(message);
							hasProblems=true;
						}
						else // check if the tree is for the latest version
						{
							// An upgrade operation is not checked against DEPLOY_OP_VERSION, so a
							// command file can still name an old tree for upgrading.
							if (!(currentOperation instanceof UpgradeDeploymentTree))
							{
								String treeVersion = UpgradeDeploymentTree.getTreeVersionNumber(treeLocation);
								// Exact string match: any tree version that differs from
								// DEPLOY_OP_VERSION is reported as needing an upgrade.
								if (!treeVersion.equals(DeploymentOp.DEPLOY_OP_VERSION))
								{
									String message = NLS.bind("Deployment tree needs to be upgraded to latest version: {0}", treeLocation);
									logger.error(message);
									hasProblems=true;
									hasOldTree=true;
								}
							}
						}
					}
				}
				
				// Every operation is checked before aborting, so all bad trees are logged in one
				// pass, and none of the operations has run yet.
				if (hasProblems)
				{
					// The upgrade hint is only shown when an old tree was found; invalid tree
					// paths alone get no hint.
					if (hasOldTree) // then there are trees out there that could be upgraded
	                {
	                    logger.info("The command line option '-u' can be used to upgrade a deployment tree."); //$NON-NLS-N$
	                    logger.info("Refer to the help screen for usage information."); //$NLS-N$
	                }
					return; // abort the whole process because at least one deployment tree is either old or missing.
				}
			}

			
			// ---------------------------------------------------------------
			// Now we know all trees exist and are the latest version - i.e. do
			// do the rest of the processing
			// ---------------------------------------------------------------
			OperationLoader opLoader = new OperationLoader(commandFilename);

			// Used only to work out how many operations were still pending when one fails.
			int numOperations = opLoader.getNumberOfOperations();
			int numProcessedOperations = 0;
			
			// Step through each operation in the command file.
			boolean errorOccurred = false;
			while (opLoader.hasMoreElements())
			{
				currentOperation = opLoader.nextElement();
				// Captured before the operation starts, so the status seen by callers is that of
				// the running operation, and after a failure it is the failed one.
				statusOfCurrentOperation = currentOperation.getStatus();

				// Start the performance metric associated with performing a deployment operation.
				currentOperation.getStatus().startMeasuringElapsedTime();

				// Execute the deployment operation while noting when it has started and stopped.
				try
				{
					currentOperation.performOperation(this, shell, display, monitor, password);
					currentOperation.getStatus().stopMeasuringElapsedTime();
					// Counts only operations that returned without throwing.
					numProcessedOperations++;
				}
				catch (Exception e)
				{
					currentOperation.getStatus().stopMeasuringElapsedTime();
					currentOperation.getStatus().logCompletionMessage(initialSuccessText, initialFailureText, e, logger);
					errorOccurred = true;
					if (opLoader.hasMoreElements())
					{
						// The failed operation itself is excluded. For example, with 5 operations
						// and the third failing, 2 were processed, so 5 - 2 - 1 = 2 are reported
						// as aborted.
						int numOutstandingOperations = numOperations - numProcessedOperations - 1;
						logger.warn(NLS.bind(
							"Aborting the execution of {0} pending operation(s).", numOutstandingOperations)); //$NON-NLS-1$
					}
					// The first failure stops the run, and the remaining operations are never
					// started.
					break;
				}
			}
			
        	// On success, only the last operation's status logs the overall completion message; on
        	// failure the message was already logged in the catch.
        	if (!errorOccurred && currentOperation != null)
        	{
            	// Generate an overall completion message for last operation.
       			currentOperation.getStatus().logCompletionMessage(initialSuccessText, initialFailureText, null, logger);
        	}
		}
		catch (Exception e)
		{
			// Failures outside the per-operation loop, such as locating, copying or loading the
			// command file, are only logged by message and never reach a status completion
			// message.
			logger.error(e.getMessage());
		}
		finally
		{
			// Runs on early returns too. The appender is removed and the data map processors are
			// unloaded, so the next run starts without either.
			if(logfile!=null)
				ConsoleThread.removeFileAppender(logfile);	
			DataMapProcessor.unloadDataMapProcessors();
		}
	}



	/*
	 * logic to handle the case where a deployment tree has been passed (rather than a DeploymentOperation.XML file)
	 */
	private File findCommandFile(String commandFilename) throws AbortOperationException {
		// Returns the given path unchanged when it is a plain file, or a folder that is not a
		// valid deployment tree.
		File cmdFile = new File(commandFilename);
		if (cmdFile.isDirectory()) {
			String treePath = cmdFile.getAbsolutePath(); 
			DeploymentTree tree = new DeploymentTree(treePath);
			if (tree.validateDeploymentTreePath()) {
				String tempPath = tree.getTempFolderPath();
				logger.info(new StringBuilder("Determining the most recent DeploymentOperation.xml file found within the deployment tree: ").append(treePath).toString()); //$NON-NLS-1$
				File tempFolder = new File(tempPath);
				FileFilter filter = new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						boolean includeThisEntry = false;
						if (pathname.isDirectory()) {
							String folderName = pathname.getName();
							includeThisEntry = folderName.startsWith("Run."); //$NON-NLS-1$
						}
						return includeThisEntry;
					}
				};
				// Only subfolders whose names start with "Run." are candidates.
				File[] folders = tempFolder.listFiles(filter);
				int numFolders = folders.length;
				// A tree with no Run folders has nothing to execute, so the operation aborts.
				if (numFolders == 0) {
					String msg = Messages.Executor_1; 
					throw new AbortOperationException(msg);
				}
				ArrayList<String> listFolders = new ArrayList<String>();
				for (int i=0;i<numFolders;i++) {
					String name = folders[i].getName();
					listFolders.add(name);
				}
				// Plain string sort. The last entry counts as the most recent, so this relies on
				// Run folder names sorting in time order.
				Collections.sort(listFolders);
				String folderName = listFolders.get(numFolders-1);
				String deploymentOperationFilename =  new StringBuilder(tempPath).append(File.separator).append(folderName).append(File.separator).append("DeploymentOperation.xml").toString(); //$NON-NLS-1$
				logger.info(new StringBuilder("The most recent DeploymentOperation.xml file is: ").append(deploymentOperationFilename).toString()); //$NON-NLS-1$
				String tmpFolder = Util.getDateBasedTempFoldername(tempPath);
				File folder = new File(tmpFolder);
				// mkdir also returns false if the folder already exists, so an existing folder
				// aborts the operation rather than being reused.
				if (folder.mkdir() == false) {
					String msg = NLS.bind(Messages.Executor_64, new Object[] {tmpFolder});
					throw new AbortOperationException(msg);
				}
				// The copy is run rather than the original, so execute puts its deployment.log
				// next to the copy in the new folder.
				commandFilename = new StringBuilder(tmpFolder).append(File.separator).append("DeploymentOperation.xml").toString(); //$NON-NLS-1$
				try {
					logger.info(new StringBuilder("Copying DeploymentOperation.xml file to: ").append(commandFilename).toString()); //$NON-NLS-1$
					// A failed copy is wrapped in AbortOperationException with both paths in the
					// message.
					Util.copyFile(deploymentOperationFilename,commandFilename);
				}
				catch (IOException e) {
					String msg = NLS.bind(Messages.Executor_0,new Object[] {deploymentOperationFilename,commandFilename});
					throw new AbortOperationException(msg,e);
				}
				cmdFile = new File(commandFilename);
			}
		}
		return cmdFile;
	}


	/**
	 * Validates a CE deploy data set.
	 * 
	 * @param connection
	 * @param peSession
	 * @param options
	 * @return true if successfully executed, false otherwise.
	 */
	public boolean executeValidateCEDeployDataset(Connection connection, VWSession peSession, ValidateOptions options)
	{
		// ValidateOptions is accepted where an ImportOptionSet is expected, so validation runs
		// exactly the analyze path.
		return executeAnalyze(connection, peSession, options);	// this method does the same thing as the Analyze CE utility
	}
	
	/**
	 * Entry point for the Analyze CE utility.
	 * 
	 * @param connection
	 * @param peSession
	 * @param options
	 * @return true if successful, false if an error occurred.
	 */
	public boolean executeAnalyze(Connection connection, VWSession peSession, ImportOptionSet options)
	{

		// --------------------------------------------------------------------
		// Instantiate the deployment operation that was passed.
		// --------------------------------------------------------------------
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
        // A fresh loader is set before the operation runs, so getModuleLoader returns it during
        // this operation.
        moduleLoader = new ModuleLoader();
	    AnalyzeDeployDataSet currentOperation = new AnalyzeDeployDataSet(options);
	    statusOfCurrentOperation = currentOperation.getStatus();
	
	    // --------------------------------------------------------------------
		// Start the performance metric associated with performing a deployment
		// operation.
	    // --------------------------------------------------------------------
		currentOperation.getStatus().startMeasuringElapsedTime();
	
		// Exceptions are never rethrown to the caller; they are only recorded in the status and
		// its completion message.
		try 
		{
			currentOperation.performOperation2(this, connection, peSession);
			currentOperation.getStatus().stopMeasuringElapsedTime();
	
			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) 
		{
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		// Success comes only from the final status, so an operation that returns normally but
		// leaves another status still yields false.
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}

	
	/**
	 * Entry point for the CreateDeployPackage utility.
	 * 
	 * @param options The options used for creating the package.
	 * @return <code>true</code> if the package was successfully created.
	 */
	public boolean executeCreateDeployPackage(CreateDeployPackageOptions options) 
	{
		CreateDeployPackage currentOperation = new CreateDeployPackage(options);
		
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
		statusOfCurrentOperation = currentOperation.getStatus();

		// Start the performance metric associated with performing a deployment operation.
		currentOperation.getStatus().startMeasuringElapsedTime();

		try {
			currentOperation.performOperation2(this);
			currentOperation.getStatus().stopMeasuringElapsedTime();

			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) {
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}

	
	public boolean executeExpandDeployPackage(ExpandDeployPackageOptions options) 
	{
		// Instantiate the deployment operation that was passed.
		ExpandDeployPackage currentOperation = new ExpandDeployPackage(options);
			
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
		statusOfCurrentOperation = currentOperation.getStatus();
	
		// Start the performance metric associated with performing a deployment operation.
		currentOperation.getStatus().startMeasuringElapsedTime();
	
		try {
			currentOperation.performOperation2(this);
			currentOperation.getStatus().stopMeasuringElapsedTime();
	
			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) {
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}
	
	
	public boolean executeRetrieveHalfMapDataFromCEDeployDataSet(RetrieveOptions options)
	{
		// Passes a null connection; the connection is handed on only to the principal and object
		// store operations.
		return executeRetrieveHalfMapDataFromCEDeployDataSet(null, options);
	}


	
	/**
	 * Entry point for the RetrieveObjectStoreInfo, RetrieveServiceInfo or RetrievePrincipalInfo utilities.
	 * 
	 * @param connection
	 * @param options
	 * @return true if successful, false otherwise.
	 */
	public boolean executeRetrieveHalfMapDataFromCEDeployDataSet(Connection connection, RetrieveOptions options)
	{
        DeploymentOp currentOperation = null;
        RetrieveObjectStoreInfoFromDeployDataSet roifcedds = null;
        RetrieveServiceInfoFromDeployDataSet rsifcedds = null;
        RetrievePrincipalInfoFromDeployDataSet rpifcedds = null;

        // --------------------------------------------------------------------
        // Instantiate the deployment operation that was passed.
        // --------------------------------------------------------------------
        
 		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
        moduleLoader = new ModuleLoader();

        // Only the operation matching the requested map type is instantiated.
        if (options.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
        {
            roifcedds = new RetrieveObjectStoreInfoFromDeployDataSet(options);
            currentOperation = roifcedds;
        }
        else if (options.getMapType() == DeploymentConstants.MapType.SERVICE)
        {
            rsifcedds = new RetrieveServiceInfoFromDeployDataSet(options);
            currentOperation = rsifcedds;
        }
        else if (options.getMapType() == DeploymentConstants.MapType.PRINCIPAL)
        {
            rpifcedds = new RetrievePrincipalInfoFromDeployDataSet(options);
            currentOperation = rpifcedds;
        }

        statusOfCurrentOperation = currentOperation.getStatus();

        // --------------------------------------------------------------------
        // Start the performance metric associated with performing a deployment
        // operation.
        // --------------------------------------------------------------------
        
        currentOperation.getStatus().startMeasuringElapsedTime();

        // --------------------------------------------------------------------
        // Execute the deployment operation while noting when it has started
        // and stopped.
        // --------------------------------------------------------------------

        try 
        {
        	// Dispatches on the same map type as above, so the typed reference used here is the
        	// one that was created.
        	if (options.getMapType() == DeploymentConstants.MapType.SERVICE)
        	{
                rsifcedds.performOperation2(this);
        	}
        	else if (options.getMapType() == DeploymentConstants.MapType.PRINCIPAL)
        	{
                rpifcedds.performOperation2(this, connection);
        	}
        	else if (options.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
        	{
                roifcedds.performOperation2(this, connection);
        	}
            currentOperation.getStatus().stopMeasuringElapsedTime();

            // Generate an overall completion message.
            currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
        }
        catch (Exception e) {
            currentOperation.getStatus().stopMeasuringElapsedTime();
            currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
        }
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}
	
	
	/**
	 * Entry point for the Import utility.
	 * 
	 * @param connection
	 * @param options
	 * @param callback
	 * @return true if successful, false otherwise.
	 */
	public boolean executeImport(Connection connection, ImexImportOptions options, ImportDeployDataSet.ICallback callback)
	{
		// The import options are wrapped in an ImportOptionSet so that both import entry points
		// share one implementation.
		ImportOptionSet optionSet = new ImportOptionSet(options);
		return executeImport(connection, optionSet, callback);
	}

	/**
	 * Imports a deploy data set using the given option set.
	 * 
	 * @param connection
	 * @param options
	 * @param callback
	 * @return true if successful, false otherwise.
	 */
	public boolean executeImport(Connection connection, ImportOptionSet options, ImportDeployDataSet.ICallback callback)
	{
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);

		// --------------------------------------------------------------------
		// Obtain the domain for the connection.
		// --------------------------------------------------------------------
		Domain domain = Factory.Domain.getInstance(connection, null);
		
		// --------------------------------------------------------------------
		// Instantiate the deployment operation that was passed.
		// --------------------------------------------------------------------
        moduleLoader = new ModuleLoader();
		ImportDeployDataSet currentOperation = new ImportDeployDataSet(options, callback);
		statusOfCurrentOperation = currentOperation.getStatus();

		// --------------------------------------------------------------------
		// Start the performance metric associated with performing a deployment
		// operation.
		// --------------------------------------------------------------------
		currentOperation.getStatus().startMeasuringElapsedTime();

		try 
		{
			// The domain obtained above is passed in alongside the connection it came from.
			currentOperation.performOperation2(this, connection, domain);
			currentOperation.getStatus().stopMeasuringElapsedTime();

			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) 
		{
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}

	/**
	 * Entry point for the Export utility.
	 * 
	 * @param connection
	 * @param options
	 * @param callback
	 * @return true if successful, false otherwise.
	 */
	public boolean executeExport(Connection connection, ExportDeployDataSetOptions options, ExportDeployDataSet.ICallback callback)
	{
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
		
		// --------------------------------------------------------------------
		// Instantiate the deployment operation that was passed.
		// --------------------------------------------------------------------
        moduleLoader = new ModuleLoader();
		ExportDeployDataSet currentOperation = new ExportDeployDataSet(options, callback);
		statusOfCurrentOperation = currentOperation.getStatus();

		// --------------------------------------------------------------------
		// Start the performance metric associated with performing a deployment
		// operation.
		// --------------------------------------------------------------------
		currentOperation.getStatus().startMeasuringElapsedTime();

		try 
		{
			currentOperation.performOperation2(this, connection);
			currentOperation.getStatus().stopMeasuringElapsedTime();

			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) 
		{
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}

	
	/**
	 * Entry point for the Convert utility.
	 * 
	 * @param options
	 * @return true if successful, false otherwise.
	 */
	public boolean executeConvert(ConvertOptions options)
	{
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
		
		// --------------------------------------------------------------------
		// Instantiate the deployment operation that was passed.
		// --------------------------------------------------------------------
        moduleLoader = new ModuleLoader();
		ConvertDeployDataSet currentOperation = new ConvertDeployDataSet(options);
		statusOfCurrentOperation = currentOperation.getStatus();

		// --------------------------------------------------------------------
		// Start the performance metric associated with performing a deployment
		// operation.
		// --------------------------------------------------------------------
		currentOperation.getStatus().startMeasuringElapsedTime();

		try 
		{
			currentOperation.performOperation2(this);
			currentOperation.getStatus().stopMeasuringElapsedTime();

			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) 
		{
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}

	
	/**
	 * Entry point for the ConvertXMLContent utility.
	 * 
	 * @param dmp
	 * @param doc Document to convert.
	 * @return true if successful, false otherwise.
	 * @throws XPathExpressionException 
	 */
	public boolean executeConvertCEContent(DataMapProcessor dmp, Document doc) throws XPathExpressionException
	{
		Perf.initializePCHListener(Executor.DEPLOYMENT_MANAGER_NAME_FOR_PCH, Executor.DEPLOYMENT_MANAGER_VERSION_FOR_PCH);
		
		moduleLoader = new ModuleLoader();
		ConvertXMLContent currentOperation = new ConvertXMLContent(dmp);
		statusOfCurrentOperation = currentOperation.getStatus();

		// Start the performance metric associated with performing a deployment operation.
		currentOperation.getStatus().startMeasuringElapsedTime();

		try {
			// Set inside the try, so a failure while loading the document is recorded in the
			// status like any other operation failure.
			currentOperation.setInstanceData(doc);
			currentOperation.performOperation(this);
			currentOperation.getStatus().stopMeasuringElapsedTime();

			// Generate an overall completion message.
			currentOperation.getStatus().logCompletionMessage(null, null, null, logger);
		}
		catch (Exception e) {
			currentOperation.getStatus().stopMeasuringElapsedTime();
			currentOperation.getStatus().logCompletionMessage(null, null, e, logger);
		}
		
		// False whenever the conversion did not end as COMPLETED_SUCCESSFULLY, including when the
		// document could not be set.
		return currentOperation.getStatus().getOpStatus().equals(OpStatus.COMPLETED_SUCCESSFULLY);
	}
}
