package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.ConsoleThread;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Perf;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.operations.CreateSamples;
import com.fentanix.deployment.common.operations.UpgradeDeploymentTree;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.preferences.Preferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {
    /**
     * Also used as the configuration-scope preference node that holds DeploymentTreeDirectory.
     */
    public static final String PLUGIN_ID = "DeploymentManager"; //$NON-NLS-1$
    
    /**
     * The original console streams are captured when the class loads, before start replaces
     * System.out and System.err. The console threads write to these, so they must never be read
     * back from System after capture begins.
     */
    static final PrintStream sysOut = System.out;
    static final PrintStream sysErr = System.err;
    
    public static DeploymentTree deploymentTree = null;
    
    /**
     * Set only in start, before the GUI or operation branch is chosen.
     */
    public static boolean runningInGUIMode = false;
    
    private ConsoleThread tOut = null;
    private ConsoleThread tErr = null;
    
    /**
     * Print usage to console and exit the program
     */
    private void displayUsageAndExit() {
        System.out.println(Messages.Application_1 + Messages.Application_2 + Messages.Application_3);
        System.exit(IApplication.EXIT_OK);        
    }
    
    /**
     * Print version to console and exit the program
     */
    private void displayVersionAndExit() {
        try {
            // Build version from bundle information
            Bundle bundle = Platform.getBundle("com.fentanix.deployment.rcp"); //$NON-NLS-1$
            Path path = new Path("about.mappings"); //$NON-NLS-1$
            InputStream is = FileLocator.openStream(bundle, path, false);
            Properties p = new Properties();
            
            try {
                p.load(is);
                
                // Entries "0" and "1" of about.mappings fill the two placeholders of
                // Application_6. A missing entry is bound as null.
                String buildId = p.getProperty("0"); //$NON-NLS-1$
                String buildDate = p.getProperty("1"); //$NON-NLS-1$

                String strVersion = NLS.bind(Messages.Application_6,buildId,buildDate);
                System.out.println(strVersion);

            } catch (IOException ioe) {
                // do nothing
            }        
        } catch (IOException ioe) {
            // do nothing
        }
        
        // The exit code is 0 even when about.mappings could not be opened or read. In that case
        // nothing is printed.
        System.exit(IApplication.EXIT_OK);                
    }
    
    /**
     * Upgrade the specified deployment tree to a new Deployment Manager version
     * and exit the program
     * @param strDeploymentTreeFolder Path to the deployment tree
     */
    private void upgradeDeploymentTreeAndExit(String strDeploymentTreeFolder) {
        // original deployment tree folder
        File inputFolder = new File(strDeploymentTreeFolder);
        
        // Bail on the upgrade operation if the user specified a file instead of a directory
        if (inputFolder.isFile()) {
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", //$NON-NLS-1$
            		NLS.bind(Messages.Application_36,strDeploymentTreeFolder));
            System.exit(0);
        }
        
        // Bail on the upgrade operation if the user specified a file that does not exist
        if (!inputFolder.exists()) {
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", //$NON-NLS-1$
            		NLS.bind(Messages.Application_37,strDeploymentTreeFolder));
            System.exit(0);
        }
        
        // Get path to deployment tree folder
        String strDeploymentTree = inputFolder.getAbsolutePath();
        // calculate the temp folder for the deployment operation xml file
        String tempFolderPath = strDeploymentTree + (strDeploymentTree.endsWith(File.separator) ? "" : File.separator) + "Temp"; //$NON-NLS-1$
        File temp = new File(tempFolderPath);

        boolean folderOK = temp.exists();
        if (!folderOK)
        {
            // try to create it
            folderOK = temp.mkdirs();
        }

        if (!folderOK) {
            // Couldn't create the Temp folder either
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tempFolderPath)); //$NON-NLS-1$
        }
        
        // The per-run folder is created below with mkdir, not mkdirs, so it depends on the Temp
        // folder prepared above. mkdir also fails if the folder already exists.
        final String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
    
        File folder = new File(tmpFolder);

        // Create the temp folder where the deployment operations xml will be output
        if (!folder.mkdir()){
            // Couldn't create the deployment operations folder
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder)); //$NON-NLS-1$
        }
        else {
            // Path to the deployment operation xml
            String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";  //$NON-NLS-1$

            try {
                UpgradeDeploymentTree.createDeployOpFile(deploymentOperationFilename, strDeploymentTree);     

            }
            catch(AbortOperationException aoe) {
                String msg = Messages.SharedLabel_Unable_to_create_command_file;
                msg += "\n\n" + aoe.getMessage();  //$NON-NLS-1$
                Plugin.openDialog(Plugin.DlgType.ERROR,"FileNet Deployment Manager", msg); //$NON-NLS-1$
                System.exit(0);
            }
            // Create the executor
            Executor executor = new Executor();

            // Run the upgrade operation
            executor.execute(deploymentOperationFilename, null, null, null,
                    "Upgrade operation successfully completed.", "Upgrade operation failed.", new String[0]); //$NON-NLS-1$ //$NON-NLS-2$
        }
        System.exit(0);
    }
    
    /**
     * Generate the deployment tree samples in the Samples directory and exit the program
     */
    private void generateSamplesAndExit() {
        final String strDeploymentTree = ""; //$NON-NLS-1$
        
        String strUserDir = System.getProperty("user.dir"); //$NON-NLS-1$
        // If user.dir already ends in a separator, as with a root directory such as "/", the
        // result is "/Samples" rather than "//Samples".
        final String strSamplesFolder = strUserDir + (strUserDir.endsWith(File.separator) ? "" : File.separator) + "Samples"; //$NON-NLS-1$
        
        // calculate the temp folder for the deployment operation xml file
        String tempFolderPath = strSamplesFolder + File.separator + "Temp"; //$NON-NLS-1$
        File temp = new File(tempFolderPath);

        boolean folderOK = temp.exists();
        if (!folderOK)
        {
            // try to create it
            folderOK = temp.mkdirs();
        }

        if (!folderOK) {
            // Couldn't create the Temp folder either
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tempFolderPath)); //$NON-NLS-1$
        }

        final String tmpFolder = Util.getDateBasedTempFoldername(tempFolderPath);
        File folder = new File(tmpFolder);

        // Create the temp folder where the deployment operations xml will be output
        if (!folder.mkdir()){
            // Couldn't create the deployment operations folder
            Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", NLS.bind(Messages.SharedLabel_Unable_to_create_folder, tmpFolder)); //$NON-NLS-1$
        }
        else {
            // Path to the deployment operation xml            
            final String deploymentOperationFilename = tmpFolder + File.separator + "DeploymentOperation.xml";  //$NON-NLS-1$

            try {
                CreateSamples.createDeployOpFile(deploymentOperationFilename, strDeploymentTree, strSamplesFolder);                
            }
            catch(AbortOperationException aoe) {
                String msg = Messages.SharedLabel_Unable_to_create_command_file;
                msg += "\n\n" + aoe.getMessage();  //$NON-NLS-1$
                Plugin.openDialog(Plugin.DlgType.ERROR, "FileNet Deployment Manager", msg); //$NON-NLS-1$
                Util.deleteDirectory(temp);
                System.exit(0);
            }
            try {
                // Create the executor
                Executor executor = new Executor();
                // Run the samples operation
                executor.execute(deploymentOperationFilename, null, null, null, "Samples Created.", //$NON-NLS-1$
                                "Sample Creation Failed.", new String[0]); //$NON-NLS-1$
            }
            finally {
            	// The whole Samples Temp folder is removed, not just this run's subfolder. This
            	// happens whether execute returns normally or throws.
            	Util.deleteDirectory(temp);
            }
        }
        System.exit(0);
    }
    
    /**
     * Start deployment
     */
    public Object start(IApplicationContext context) {
        String[] args = (String[])context.getArguments().get("application.args"); //$NON-NLS-1$

        Options options = new Options();
        options.addOption("h", "help", false, Messages.Application_13); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("v", "version", false, Messages.Application_16); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("g", "gui", false, Messages.Application_19); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("s", "samples", false, Messages.Application_22); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("o", "operation", true, Messages.Application_25); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("p", "password", true, Messages.Application_28); //$NON-NLS-1$ //$NON-NLS-2$
        options.addOption("w", "password2", true, Messages.Application_29); //$NON-NLS-1$ //$NON-NLS-2$     
        options.addOption("u", "upgrade", true, Messages.Application_35); //$NON-NLS-1$ //$NON-NLS-2$     

        CommandLineParser parser = new GnuParser();
        CommandLine cmdLine = null;
        try {
            // Because the last argument is false, parsing does not stop at the first non-option.
            // An unknown option or a missing value for o, p, w or u raises ParseException, which
            // prints the message and exits with code 1.
            cmdLine = parser.parse(options, args, false);
        }
        catch (ParseException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }
        
        if (cmdLine.hasOption("h")) {//$NON-NLS-1$
            displayUsageAndExit();
        }
        
        if (cmdLine.hasOption("v")) {//$NON-NLS-1$
            displayVersionAndExit();
        }

        // Enable console capture
        ConsoleThread.initializeLoggingSystem();

        // Console capture starts only after the help and version checks. Those two exit early, so
        // their text goes straight to the real console. From here on, System.out and System.err
        // writes pass through the console threads.
        tOut = new ConsoleThread(sysOut,true);
        System.setOut(tOut.getPrintStream());
        tOut.start();
     
        tErr = new ConsoleThread(sysErr,false);
        System.setErr(tErr.getPrintStream());
        tErr.start();
        
        // Samples and upgrade both come after capture is enabled, so their output is captured. On
        // success both end in System.exit, so none of the GUI or operation handling below runs for
        // them.
        if (cmdLine.hasOption("s")) {//$NON-NLS-1$
            generateSamplesAndExit();
        }
        if (cmdLine.hasOption("u")) {//$NON-NLS-1$
            String strDeploymentTree = cmdLine.getOptionValue("u");//$NON-NLS-1$
            upgradeDeploymentTreeAndExit(strDeploymentTree);
        }
        
        // With no arguments at all, or with -g, the application runs in GUI mode. GUI mode takes
        // precedence over -o when both are given.
        if ((args.length) == 0 || (cmdLine.hasOption("g"))) {//$NON-NLS-1$
            runningInGUIMode = true;
        }
        
        // The listener is only initialized when something will actually run. A run that falls
        // through to the usage message never initializes it.
        if (runningInGUIMode || cmdLine.hasOption("o")) {
            // We either want GUI mode or we're running in console mode and kicking off an operation.
            String strVersion = getAppVersion();

            // Initialize PCH
            Perf.initializePCHListener(Messages.SharedLabel_Deployment_Manager,strVersion);            
        }

        if (runningInGUIMode) {
            IEclipsePreferences eclipseStore = ConfigurationScope.INSTANCE.getNode(PLUGIN_ID);

            Display display = PlatformUI.createDisplay();
            try {
                SelectDeploymentTreeDialog dlg = new SelectDeploymentTreeDialog(null,true);

                IPreferenceStore store = Plugin.getDefault().getPreferenceStore();
                Preferences.copyToCLI();

                int rc;
                String directory = null;

                // The stored directory is offered only when prompting is turned off. Otherwise
                // directory stays null. An unset preference yields an empty string, not null.
                if (!store.getBoolean("bPromptForDeploymentTree")) {//$NON-NLS-1$ 
                    directory = eclipseStore.get("DeploymentTreeDirectory","");//$NON-NLS-1$ //$NON-NLS-2$
                }

                rc = dlg.show(directory);

                // Choosing Close ends the run without creating the workbench. The finally block
                // still disposes the display.
                if (rc == IDialogConstants.CANCEL_ID) {
                    // "Close" selected
                    return IApplication.EXIT_OK;
                }

                int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
                // A workbench restart request is mapped to the application restart code so the
                // platform relaunches.
                if (returnCode == PlatformUI.RETURN_RESTART) {
                    return IApplication.EXIT_RESTART;
                }
            }
            finally {
                display.dispose();
            }
        }
        else if (cmdLine.hasOption("o")) {//$NON-NLS-1$  
            String strDeploymentOperation = cmdLine.getOptionValue("o");//$NON-NLS-1$

            // Create the executor
            Executor executor = new Executor();

            // Passwords are passed positionally. -w is only looked at when -p is present, so -w on
            // its own is ignored and an empty array is passed.
            if(cmdLine.hasOption("p")) {//$NON-NLS-1$
                String strPassword = cmdLine.getOptionValue("p");//$NON-NLS-1$
                
                if(cmdLine.hasOption("w")) {//$NON-NLS-1$
                    String strPassword2 = cmdLine.getOptionValue("w");//$NON-NLS-1$
                    executor.execute(strDeploymentOperation,null,null,null,"","",new String[] {strPassword,strPassword2});//$NON-NLS-1$            
                }
                else {
                  executor.execute(strDeploymentOperation,null,null,null,"","",new String[] {strPassword});//$NON-NLS-1$                
                }
            }
            else {
              executor.execute(strDeploymentOperation,null,null,null,"","",new String[] {});//$NON-NLS-1$
            }
        }
        else {
            // Neither GUI mode nor -o was selected, so usage is printed and the program exits with
            // code 0.
            displayUsageAndExit();
        }
        
        return IApplication.EXIT_OK;
    }

    /**
     * (non-Javadoc)
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    public void stop() {

    }

    /**
     * Falls back to "???" when about.mappings cannot be opened or loaded. It returns null if the
     * file loads but has no entry "0".
     */
    private String getAppVersion() {
        String strVersion = "???"; //$NON-NLS-1$
        
        try {
            // Build version from bundle information
            Bundle bundle = Platform.getBundle("com.fentanix.deployment.rcp"); //$NON-NLS-1$
            Path path = new Path("about.mappings"); //$NON-NLS-1$
            InputStream is = FileLocator.openStream(bundle, path, false);
            Properties p = new Properties();
            
            try {
                p.load(is);              

                strVersion = p.getProperty("0"); //$NON-NLS-1$
            } catch (IOException ioe) {
                // do nothing
            }        
            is.close();
        } catch (IOException ioe) {
            // do nothing
        }
        
        return strVersion;
    }
}
