package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.DeployEditorBase;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * Wizard for expanding a deployment package.
 */
public class ExpandDeployPackageWizard extends Wizard implements INewWizard, IWizard
{
	private IWorkbench workbench;
	private IStructuredSelection selection;
	private ExpandDeployPackageWizardPage1 mainPage;
	private DeploymentTree deploymentTree;
	
	private String packagePath;
	private String sourceEnvironment;
	private String halfMapMode;
	private String datasetPath;
	private boolean createEnvironment;

	
	/**
	 * @param deploymentTree Deployment tree passed to the wizard page.
	 */
	public ExpandDeployPackageWizard(DeploymentTree deploymentTree)
	{
		this.deploymentTree = deploymentTree;
	}
	
	/**
	 * We will accept the selection in the workbench to see if we can initialize from it.
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {

		this.workbench = workbench;
		this.selection = selection;
		
		if (selection != null)
		{
			Object item = selection.getFirstElement();
			// The instanceof test already rejects null. Any other selection leaves
			// sourceEnvironment null.
			if (item != null && item instanceof Environment)
				this.sourceEnvironment = ((Environment)item).getText();
		}
		setWindowTitle(Messages.ExpandDeployPackageWizard_0);
	}

	/**
	 * Add the single page of the wizard.
	 */
	public void addPages()
	{
		mainPage = new ExpandDeployPackageWizardPage1();
		mainPage.setDeploymentTree(this.deploymentTree);
		mainPage.setSelectionEnvironment(sourceEnvironment);
		addPage(mainPage);
	}

	/**
	 * This method is called when 'Finish' button is pressed in the wizard. It collects the
	 * page values and checks that the dataset folder can be used.
	 */
	public boolean performFinish()
	{
		// The wizard getters return null until Finish has run.
		this.packagePath = mainPage.getPackagePath();
		this.sourceEnvironment = mainPage.getSourceEnvironment();
		this.halfMapMode = mainPage.getHalfMapMode();
		this.datasetPath = mainPage.getDatasetPath();
		this.createEnvironment = mainPage.getCreateEnvironment();
		
		// An existing non-empty directory or a plain file is rejected. An empty directory or a
		// missing path is accepted.
		File deployDatasetFolder = new File(this.datasetPath);
		
		// Check if the specified Deploy Dataset and/or folder already exist.
		if(deployDatasetFolder.exists())
		{
		    if(deployDatasetFolder.isDirectory())
		    {
		        File[] files = deployDatasetFolder.listFiles();
		        int numFiles = (files != null) ? files.length : 0;
		        if (files == null || numFiles > 0)
		        {
                    Plugin.openDialog(Plugin.DlgType.ERROR,
                            Messages.DeployAction_ExpandDeployPackage_2,
                            NLS.bind(Messages.DeployAction_ExpandDeployPackage_6, this.datasetPath));
		            return false;
		        }
		    }
		    else if(deployDatasetFolder.isFile())
		    {
                Plugin.openDialog(Plugin.DlgType.ERROR,
                        Messages.DeployAction_ExpandDeployPackage_2,
                        NLS.bind(Messages.DeployAction_ExpandDeployPackage_7, this.datasetPath));
		        return false;
		    }
		}

		// If any editors are dirty then acknowledge them and make sure the user wants
		// to save them before continuing.  If the user continues then the user's changes
		// will be used for the operation.
		boolean result = false;
		// All three editor names combine the source environment with a data label. A null
		// environment is formatted as "null".
		String objectStoreEditorName = NLS.bind(Messages.EnvironmentEditor_0, String.format("%1$s", this.sourceEnvironment), //$NON-NLS-1$
				String.format("%1$s", Messages.Label_ObjectStoreData)); //$NON-NLS-1$
		String principalEditorName = NLS.bind(Messages.EnvironmentEditor_0, String.format("%1$s", this.sourceEnvironment), //$NON-NLS-1$
				String.format("%1$s", Messages.Label_PrincipalData)); //$NON-NLS-1$
		String serviceEditorName = NLS.bind(Messages.EnvironmentEditor_0, String.format("%1$s", this.sourceEnvironment), //$NON-NLS-1$
				String.format("%1$s", Messages.Label_ServiceData)); //$NON-NLS-1$
		// A false result keeps the wizard open, and the MRU is left unchanged.
		result = DeployEditorBase.okToProceedWithDirtyEditors(objectStoreEditorName, principalEditorName, serviceEditorName);
		
		if(result)
		{
			// The MRU is updated only once the user chooses to proceed.
			mainPage.updateMRU();

		}
		return result;
	}

	/**
	 * @return the packagePath
	 */
	public String getPackagePath() {
		return packagePath;
	}

	/**
	 * @return the sourceEnvironment
	 */
	public String getSourceEnvironment() {
		return sourceEnvironment;
	}

	/**
	 * @return the halfMapMode
	 */
	public String getHalfMapMode() {
		return halfMapMode;
	}

	/**
	 * @return the datasetPath
	 */
	public String getDatasetPath() {
		return datasetPath;
	}
	
	/**
	 * @return true if an environment should be created from the package, else false.
	 */
	public boolean getCreateEnvironment() {
		return this.createEnvironment;
	}
	
}
