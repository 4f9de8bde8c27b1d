package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.MRUList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard page used to select the dataset and source environment from which
 * a deployment package is created.
 * 
 */
public class CreateDeployPackageWizardPage1 extends WizardPage
{
    // ******************************************************************
    // * Members
    // ******************************************************************

    private DeploymentTree deploymentTree;
    /**
     * Environment chosen before the page opens. When it is non-null it overrides a missing
     * environment in setEnvironmentControls, and it can replace the MRU dataset default in
     * setDatasetComboMRUList.
     */
    private String selectionEnvironment;

    /**
     * Set only by createControl, so updateMRU must not be called before the page controls exist.
     */
    private MRUList mruList1;

    private Shell shell;

    // page controls
    private Combo datasetPath;
    private Button datasetPathBrowseButton;
    private Combo sourceEnvironment;
    private Text packagePath;
    private Button packagePathChangeButton;

    /**
     * Minimum shell size. createControl only grows it, using the composite's preferred size.
     */
    private static final int PAGE_WIDTH = 670;
    private static final int PAGE_HEIGHT = 375;
    private int pageWidth;
    private int pageHeight;

    // ******************************************************************
    // * Constructors
    // ******************************************************************

    /**
     * Constructor which sets up the page information.
     */
    public CreateDeployPackageWizardPage1()
    {
        super("wizardPage"); //$NON-NLS-1$
        setTitle(Messages.CreateDeployPackageWizardPage1_0);
        setDescription(Messages.CreateDeployPackageWizardPage1_1);
    }

    // ******************************************************************
    // * Getters & Setters
    // ******************************************************************

    /**
     * Set the deployment tree information.
     * 
     * @param deploymentTree
     *        Deployment tree object.
     */
    protected void setDeploymentTree(final DeploymentTree deploymentTree)
    {
        this.deploymentTree = deploymentTree;
    }

    /**
     * Set the selected environment text.
     * 
     * @param selectionEnvironment
     *        Source environment text.
     */
    protected void setSelectionEnvironment(String selectionEnvironment)
    {
        this.selectionEnvironment = selectionEnvironment;
    }

    /**
     * Retrieve the source environment selection.
     * 
     * @return Source environment that is selected.
     */
    public String getSourceEnvironment()
    {
        // Each getter returns an empty string until createControl has built its control, so
        // isPageComplete is false before then.
        if (sourceEnvironment != null)
            return sourceEnvironment.getText();
        else
            return ""; //$NON-NLS-1$
    }

    /**
     * Retrieve the source dataset that is used.
     * 
     * @return Source dataset location.
     */
    public String getDatasetPath()
    {
        if (datasetPath != null)
            return datasetPath.getText();
        else
            return ""; //$NON-NLS-1$
    }

    /**
     * Retrieve the target deployment package that is used.
     * 
     * @return Deployment package that will be created.
     */
    public String getPackagePath()
    {
        if (packagePath != null)
            return packagePath.getText();
        else
            return ""; //$NON-NLS-1$
    }

    // ******************************************************************
    // * Formating
    // ******************************************************************

    /**
     * Creation of the wizard page content for the new wizard.
     * 
     * @param parent
     *        Parent control to add the new page
     */
    @Override
    public void createControl(final Composite parent)
    {
        // setDeploymentTree must be called before this. The dataset MRU load and
        // getEnvironmentFromPath dereference deploymentTree without a null check.
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new FormLayout());

        // dataset path that will be used
        final Label datasetPathLabel = new Label(composite, SWT.LEFT);
        datasetPathLabel.setText(Messages.CreateDeployPackageWizardPage1_2);
        final FormData fd_datasetPathLabel = new FormData();
        fd_datasetPathLabel.left = new FormAttachment(0, 5);
        fd_datasetPathLabel.top = new FormAttachment(0, 5);
        datasetPathLabel.setLayoutData(fd_datasetPathLabel);

        datasetPath = new Combo(composite, SWT.DROP_DOWN);
        final FormData fd_datasetPath = new FormData();
        fd_datasetPath.left = new FormAttachment(datasetPathLabel, 0,
                SWT.LEFT);
        fd_datasetPath.right = new FormAttachment(100, -10);
        fd_datasetPath.top = new FormAttachment(datasetPathLabel, 5);
        datasetPath.setLayoutData(fd_datasetPath);

        // add listener to control
        datasetPath.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(final ModifyEvent e)
            {
                final String dataset = datasetPath.getText();
                // Only a folder holding deployDataSet1.xml updates the other fields. Typed partial
                // paths leave the environment and package path as they were.
                if (isDatasetFolder(dataset))
                {
                    // update the environment selection and package path
                    // controls
                    setEnvironmentControls(getEnvironmentFromPath(dataset));
                    // The package is named after the dataset folder, for example
                    // C:\deploy\Prod\ds1 gives C:\deploy\Prod\ds1.zip. Because packagePath and
                    // sourceEnvironment are used here, the combo lists are loaded only at the end
                    // of createControl, after both controls exist.
                    packagePath.setText("" + dataset + ".zip"); //$NON-NLS-1$ //$NON-NLS-2$
                }

                // Runs on every edit, even for a non-dataset folder, so isPageComplete can turn
                // Next/Finish off again.
                getWizard().getContainer().updateButtons();
            }
        });

        datasetPathBrowseButton = new Button(composite, SWT.NONE);
        datasetPathBrowseButton
                .addSelectionListener(new SelectionAdapter()
                {

                    @Override
                    public void widgetSelected(final SelectionEvent e)
                    {
                        final DirectoryDialog dlg = new DirectoryDialog(
                                getShell());
                        dlg.setFilterPath(Util
                                .getValidDirectoryName(datasetPath.getText()));
                        dlg.setText(Messages.CreateDeployPackageWizardPage1_3);
                        dlg.setMessage(Messages.CreateDeployPackageWizardPage1_4);

                        // keep prompting until a valid dataset directory is
                        // chosen or the dialog is cancelled
                        String dataset = null;
                        // A folder without deployDataSet1.xml reopens the dialog with no message.
                        // Only a dataset folder or Cancel (null) ends the loop.
                        do
                        {
                            dataset = dlg.open();
                            if (isDatasetFolder(dataset))
                            {
                                // accept the given dataset
                                datasetPath.setText(dataset);
                                break;
                            }
                        } while (dataset != null);
                        composite.setFocus();
                    }
                });
        // Replaces the right attachment set above, so the combo now stops 6 pixels left of the
        // Browse button.
        fd_datasetPath.right = new FormAttachment(datasetPathBrowseButton, -6,
                SWT.LEFT);
        final FormData fd_datasetPathBrowseButton = new FormData();
        fd_datasetPathBrowseButton.left = new FormAttachment(100, -80);
        fd_datasetPathBrowseButton.right = new FormAttachment(100, -4);
        fd_datasetPathBrowseButton.top = new FormAttachment(datasetPath, -2,
                SWT.TOP);
        datasetPathBrowseButton.setLayoutData(fd_datasetPathBrowseButton);
        datasetPathBrowseButton.setText(Messages.CreateDeployPackageWizardPage1_5);

        // source environment to use to base deployment on
        final Label sourceEnvironmentLabel = new Label(composite, SWT.NONE);
        sourceEnvironmentLabel.setText(Messages.CreateDeployPackageWizardPage1_6);
        final FormData fd_sourceEnvironmentLabel = new FormData();
        fd_sourceEnvironmentLabel.left = new FormAttachment(datasetPath, 0,
                SWT.LEFT);
        fd_sourceEnvironmentLabel.top = new FormAttachment(datasetPath, 15);
        sourceEnvironmentLabel.setLayoutData(fd_sourceEnvironmentLabel);

        // Read-only combo. SWT setText only selects an existing item here, so environment names
        // that are not in the list do not appear.
        sourceEnvironment = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
        final FormData fd_sourceEnvironment = new FormData();
        fd_sourceEnvironment.left = new FormAttachment(datasetPath, 0,
                SWT.LEFT);
        fd_sourceEnvironment.right = new FormAttachment(datasetPath, 0,
                SWT.RIGHT);
        fd_sourceEnvironment.top = new FormAttachment(sourceEnvironmentLabel, 7);
        sourceEnvironment.setLayoutData(fd_sourceEnvironment);

        // package path that will be created
        final Label packagePathLabel = new Label(composite, SWT.LEFT
                | SWT.SHADOW_NONE);
        packagePathLabel.setText(Messages.CreateDeployPackageWizardPage1_7);
        final FormData fd_packagePathLabel = new FormData();
        fd_packagePathLabel.left = new FormAttachment(datasetPath, 0,
                SWT.LEFT);
        fd_packagePathLabel.top = new FormAttachment(sourceEnvironment, 15);
        packagePathLabel.setLayoutData(fd_packagePathLabel);

        // Read-only for typing. It changes only through the dataset listener or the Change button.
        packagePath = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        packagePath.addModifyListener(new ModifyListener()
        {

            @Override
            public void modifyText(final ModifyEvent e)
            {
                getWizard().getContainer().updateButtons();
            }
        });
        final FormData fd_packagePath = new FormData();
        fd_packagePath.left = new FormAttachment(datasetPath, 0,
                SWT.LEFT);
        fd_packagePath.right = new FormAttachment(datasetPath, 0,
                SWT.RIGHT);
        fd_packagePath.top = new FormAttachment(packagePathLabel, 7);
        packagePath.setLayoutData(fd_packagePath);
        packagePathChangeButton = new Button(composite, SWT.NONE);
        packagePathChangeButton
                .addSelectionListener(new SelectionAdapter()
                {

                    @Override
                    public void widgetSelected(final SelectionEvent e)
                    {
                        final String[] FILTER_NAMES = new String[]
                        { Messages.CreateDeployPackageWizardPage1_8,
                                Messages.CreateDeployPackageWizardPage1_9 };

                        final String[] FILTER_EXTS = new String[]
                        { "*.zip", "*" }; //$NON-NLS-1$ //$NON-NLS-2$

                        // A SAVE dialog, so a file that does not exist yet can be chosen. The "*"
                        // filter allows names without a .zip extension.
                        final FileDialog dialog = new FileDialog(
                                Plugin.getShell(), SWT.SAVE);
                        dialog.setText(Messages.CreateDeployPackageWizardPage1_10);
                        dialog.setFilterNames(FILTER_NAMES);
                        dialog.setFilterExtensions(FILTER_EXTS);
                        // Both the file name and the start folder come from the current package
                        // path.
                        dialog.setFileName(packagePath.getText());
                        dialog.setFilterPath(packagePath.getText());

                        final String path = dialog.open();
                        // Cancel returns null and leaves the package path unchanged.
                        if (path != null)
                        {
                            final File file = new File(path);
                            packagePath.setText(file.getPath());
                        }
                        composite.setFocus();
                    }
                });

        fd_packagePath.right = new FormAttachment(packagePathChangeButton,
                -6, SWT.LEFT);
        final FormData fd_packagePathChangeButton = new FormData();
        fd_packagePathChangeButton.left = new FormAttachment(
                datasetPathBrowseButton, 0, SWT.LEFT);
        fd_packagePathChangeButton.right = new FormAttachment(
                datasetPathBrowseButton, 0, SWT.RIGHT);
        fd_packagePathChangeButton.top = new FormAttachment(packagePath, -2,
                SWT.TOP);
        packagePathChangeButton.setLayoutData(fd_packagePathChangeButton);
        packagePathChangeButton
                .setText(Messages.CreateDeployPackageWizardPage1_11);

        // load environment list
        setEnvironmentComboList();

        // load the dataset MRU combo
        setDatasetComboMRUList();

        shell = getShell();
        // The preferred size is taken before the shell is forced to the default size, so the two
        // can be compared.
        Point defaultSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT,
                true);

        // now set size to default
        shell.setSize(PAGE_WIDTH, PAGE_HEIGHT);

        // get current size to see if it changed
        Point newSize = composite.getSize();

        // The difference is added to the default. For example, preferred width 700 and actual
        // width 640 at 670 give 730. The result never drops below PAGE_WIDTH.
        pageWidth = Math.max(PAGE_WIDTH,
                PAGE_WIDTH + (defaultSize.x - newSize.x));
        pageHeight = Math.max(PAGE_HEIGHT,
                PAGE_HEIGHT + (defaultSize.y - newSize.y));

        // now set to computed size
        shell.setSize(pageWidth, pageHeight);

        // Every resize snaps the shell back to the computed size, so the user cannot resize the
        // wizard while this page has set the listener.
        shell.addControlListener(new ControlAdapter()
        {
            @Override
            public void controlResized(ControlEvent e)
            {
                shell.setSize(pageWidth, pageHeight);
            }
        });

        setControl(composite);
    }

    /**
     * Handler for wizard help.
     */
    @Override
    public void performHelp()
    {
        // The context id must match the help contexts declared for the plug-in. If it does not,
        // context is null and getText throws.
        final IContext context = HelpSystem
                .getContext("com.fentanix.deployment.rcp.create_deploy_package_wizard_pages"); //$NON-NLS-1$
        Help.launchHelp(context.getText());
    }

    // ******************************************************************
    // * Properties
    // ******************************************************************

    /**
     * Retrieve the Content Engine deploy dataset folder that was last used.
     * 
     * @param environment
     *        Environment passed on to the MRU key generation.
     * @return Last used dataset folder.
     */
    private static String getMRUDeployDataSet(final String environment)
    {
        // The environment argument has no effect on the key, so every environment shares one
        // dataset MRU list.
        final String mruKeyDeployDataSet = makeMRUKey(environment,
                "CEDeployDataSet"); //$NON-NLS-1$
        final String valueDeployDataSet = MRUList.getMRUValue("DeploymentManager", //$NON-NLS-1$
                mruKeyDeployDataSet);
        return valueDeployDataSet;
    }

    /**
     * If the wizard finishes successfully, update the MRU.
     */
    public void updateMRU()
    {
        // Stores whatever text the dataset combo holds at finish, in the list created by
        // setDatasetComboMRUList.
        mruList1.addEntry(getDatasetPath());
    }

    // ******************************************************************
    // * Helper methods
    // ******************************************************************

    /**
     * Generate an MRU key. The environment text is currently not part of the
     * key; only the sub key is used.
     * 
     * @param environment
     *        Environment text.
     * @param species
     *        Sub-key used as the MRU key.
     * @return MRU key.
     */
    private static String makeMRUKey(final String environment, final String species)
    {
        // Returns only species. Callers that pass different environments still read and write the
        // same MRU entry.
        return species;
    }

    /**
     * Builds a list of MRUs for the dataset path combo. We want the best guess
     * first, which would be the last selected dataset. If the last dataset was
     * from an environment different from the currently selected environment,
     * then we will default to the selected environment's assets path.
     */
    private void setDatasetComboMRUList()
    {
        // check for most recently used for the given selection environment
        String defaultItem = getMRUDeployDataSet(selectionEnvironment);

        String environment = null;
        // Derives the environment of the last used dataset so it can be compared with the
        // preselected one.
        if (defaultItem != null && !defaultItem.isEmpty())
        {
            environment = getEnvironmentFromPath(defaultItem);
        }

        // A preselected environment wins when it differs from the last dataset's environment. In
        // that case the default becomes that environment's assets folder. When nothing is
        // preselected, the MRU value is kept.
        if (selectionEnvironment != null
                && !selectionEnvironment.isEmpty()
                && !selectionEnvironment.equals(environment))
        {
            // use the environment assets path as a default
            defaultItem = deploymentTree
                    .getEnvironmentAssetsPath(selectionEnvironment);
        }

        // Always have a mandatory entry for the deployment tree path.
        String mandatoryItem = deploymentTree.getDeploymentTreePath();

        // With no usable default, the deployment tree path takes its place and is not added a
        // second time as a mandatory entry.
        if (defaultItem == null || defaultItem.isEmpty())
        {
            defaultItem = mandatoryItem;
            mandatoryItem = null;
        }

        // save the list of MRU for later reference by updateMRU
        mruList1 = new MRUList("DeploymentManager", //$NON-NLS-1$
                makeMRUKey(environment, "CEDeployDataSet"), //$NON-NLS-1$
                5);

        // load combo box
        mruList1.loadCombo(datasetPath, defaultItem, mandatoryItem);
    }

    /**
     * Builds a list of environments that can be selected as the source
     * environment of the created package.
     */
    private void setEnvironmentComboList()
    {
        // add to combo list
        if (deploymentTree != null)
        {
            // Each level may be null. In that case the combo stays empty and isPageComplete fails
            // on the empty environment.
            final EnvironmentList environmentList = deploymentTree
                    .getEnvironmentList();
            if (environmentList != null)
            {
                final ArrayList<Environment> envArray = environmentList
                        .getEnvironments();
                if (envArray != null)
                {
                    final Iterator<Environment> envIterator = envArray
                            .iterator();
                    while (envIterator.hasNext())
                    {
                        final Environment env = envIterator.next();
                        final String strEnvironment = env.getText();
                        sourceEnvironment.add(strEnvironment);
                    }
                }
            }
        }
        // With no environment passed, this falls back to the preselected environment, or else to
        // the first list item.
        setEnvironmentControls(null);
    }

    /**
     * Select the given environment as the source environment and set the
     * environment controls.
     * 
     * @param environment
     *        Environment to set as the source environment.
     */
    private void setEnvironmentControls(final String environment)
    {
        // set selected environment if exists
        if (environment != null && !environment.isEmpty())
        {
            // An unknown name leaves the current selection unchanged, because the combo is
            // read-only.
            sourceEnvironment.setText(environment);
        }
        else if (selectionEnvironment != null)
        {
            sourceEnvironment.setText(selectionEnvironment);
        }
        else
        {
            // Clearing the text has no effect on a read-only combo. The select(0) call picks the
            // first environment and does nothing when the list is empty.
            sourceEnvironment.setText(""); //$NON-NLS-1$
            sourceEnvironment.select(0);
        }
    }

    /**
     * Retrieve the environment text from the given dataset path.
     * 
     * @param datasetPath
     *        Absolute path to a dataset folder.
     * @return Environment text associated with the dataset.
     */
    private String getEnvironmentFromPath(final String datasetPath)
    {
        // look at the path of the dataset and determine the environment
        // from the path
        final File deployment = new File(deploymentTree.getEnvironmentPath("")); //$NON-NLS-1$
        // Walks up from the dataset's parent until it reaches the environments root. A dataset
        // outside that root gives an empty string.
        File datasetParent = new File(datasetPath).getParentFile();
        while (datasetParent != null)
        {
            // File.equals compares abstract paths, so the root and the ancestor must be spelled
            // the same way to match.
            if (deployment.equals(datasetParent))
            {
                // attempt to get the folder that follows the deployment path
                try
                {
                    final String datasetCPath = new File(datasetPath)
                            .getCanonicalPath();

                    // find the folder under deployment path for this environment
                    // text
                    int startOfEnvName = deployment.getCanonicalPath()
                            .length() + 1;
                    // The environment is the first folder below the root. For example, root
                    // C:\deploy\envs and dataset C:\deploy\envs\Prod\ds1 give start 16 and the
                    // name "Prod".
                    int endOfEnvName = datasetCPath.indexOf(File.separatorChar,
                            startOfEnvName);
                    // A dataset sitting directly in the root has no further separator, so indexOf
                    // returns -1. substring then throws, and the catch below returns an empty
                    // string.
                    return datasetCPath.substring(startOfEnvName, endOfEnvName);
                }
                catch (final Exception e)
                {
                    // fall through to the empty result
                }
                return ""; //$NON-NLS-1$
            }
            else
            {
                // get the parent
                datasetParent = datasetParent.getParentFile();
            }
        }

        return ""; //$NON-NLS-1$
    }

    /**
     * Check if the given directory is the root of a deployment dataset
     * 
     * @param datasetFolder
     *        Absolute path to a folder
     * @return {@code true} if the given directory is a dataset, {@code false}
     *         otherwise.
     */
    private boolean isDatasetFolder(final String datasetFolder)
    {
        // if no folder is specified, report incorrect folder
        if (datasetFolder == null || datasetFolder.isEmpty())
        {
            return false;
        }
        else
        {
            // check necessary files exist in the given directory
            final File exportFile = new File(datasetFolder + File.separator
                    + "deployDataSet1.xml"); //$NON-NLS-1$
            // The marker must be a regular file. A directory with that name does not count.
            if (exportFile.exists() && exportFile.isFile())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Logic to prevent progressing past the 1st page if there is no given
     * dataset, no source environment, or no given deploy package name.
     */
    @Override
    public boolean isPageComplete()
    {
        // Completion checks the file system on every updateButtons call, so deleting the dataset
        // marker makes the page incomplete.
        final String deployDataset = getDatasetPath();
        final String environment = getSourceEnvironment();
        final String deployPackage = getPackagePath();

        // all fields must be non-empty
        if (!isDatasetFolder(deployDataset) || environment == null
                || environment.isEmpty() || deployPackage == null
                || deployPackage.isEmpty())
        {
            return false;
        }
        else
        {
            // at this point should be all Ok
            return true;
        }

    }
}
