package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;

import org.eclipse.core.runtime.ListenerList;

public class DeploymentTree implements ITreeNodeAdapter
{
	private static final BaseLogger logger = BaseLogger.getBaseLogger(DeploymentTree.class, SubSystem.FDM);

	private String deploymentTreeFolderName;
	private File folderPath = null;

	private EnvironmentList environments = null;
	private SourceDestPairList pairs = null;
	
	private Object children[] = null;
	
	/**
	 * Alias of this, passed as the owning tree to the environment and pair lists.
	 */
	private DeploymentTree deploymentTree = this;
	private ListenerList<IDeploymentTreeListener> listeners;
	
	public DeploymentTree(String deploymentTreeFolder)
	{
		deploymentTreeFolderName = deploymentTreeFolder;
	}

	public void setDeploymentTreeFolderName(String deploymentTreeFolderName) {
		this.deploymentTreeFolderName = deploymentTreeFolderName;
	}

	/**
	 * Both lookups need loadTree to have run; before that the lists are null.
	 */
	public Environment getEnvironment(String env)
	{
		return environments.getEnvironment(env); 
	}
	
	public SourceDestPair getPair(String pair)
	{
		return pairs.getPair(pair); 
	}
	
	public SourceDestPairList getPairList()
	{
		return pairs;
	}
	
	public void loadTree() throws AbortOperationException
	{
		// Set first because every path getter reads folderPath; before this or
		// validateDeploymentTreePath they throw NullPointerException.
		folderPath = new File(deploymentTreeFolderName);
		
		try
		{
			// Environments load before pairs; a failure in either is logged and rethrown, leaving
			// children as before and no listener notified.
			environments = new EnvironmentList(deploymentTree);
			environments.loadEnvironments(null);
			
			pairs = new SourceDestPairList(deploymentTree);
			pairs.loadSourceDestPairs(null);

			children = new Object[] {environments, pairs};

		}
		catch(Exception e) {
			String msg = e.getLocalizedMessage();
			logger.debug("Exception in DeploymentTree.loadTree(): " + msg, e); //$NON-NLS-1$
			
			throw e;
		}
		
		// Reached only after both lists loaded.
		fireDeploymentTreeChanged();
	}
	
	public EnvironmentList getEnvironmentList()
	{
		return environments;
	}

	/**
	 * Returns the display label for the adapted object.
	 * @return the display label for the adapted object
	 */
	public Label getLabel() {
		return new Label (LabelType.LABEL_STRING, Messages.DeploymentTree_0);
	}

	/**
	 * Returns the display icon for the adapted object.
	 * @return the display icon for the adapted object
	 */
	public String getIconId() {
		return Messages.DeploymentTree_1;
	}

	/**
	 * Returns the parent for the adapted object
	 * @return the parent for the adapted object
	 */
	public Object getParent() {
		// The tree is the root node, so it has no parent.
		return null;
	}

	/**
	 * Returns the children for the adapted object
	 * @return the children for the adapted object
	 */
	public Object[] getChildren() {
		// Null until loadTree succeeds; then environments first, pairs second.
		return children;
	}

	/**
	 * Returns whether the adapted object support the action.
	 * @return true true if supported else false
	 */
	public boolean supportsAction(String actionId) {

		return false;
		/* Not using this method for Deployment Objects */
	}
	
	/**
     * Validate the deployment tree path and check that the expected
     * sub-folders of a deployment tree exist
     */
    public boolean validateDeploymentTreePath() {
    	// Requires only these five subfolders; OptionSets and Scripts, which
    	// createDeploymentTreeStructure also makes, are not checked. A null or empty name gives
    	// false.
    	boolean isValid = false;
    	
        // Check: Invalid deployment tree path
        if(deploymentTreeFolderName != null && deploymentTreeFolderName.length() > 0) {
			// Side effect: folderPath is replaced even when the path is not a directory.
			folderPath = new File(deploymentTreeFolderName);
			if(folderPath.isDirectory()) {
				String deploymentTreePath = folderPath.getAbsolutePath();
				// Check for the structure of the tree - missing any of the sub-folders			
				String environPath = deploymentTreePath + File.separator + "Environments";  //$NON-NLS-1$
				String modulesPath = deploymentTreePath + File.separator + "Modules";		//$NON-NLS-1$
				String pairsPath = deploymentTreePath + File.separator + "Pairs";			//$NON-NLS-1$
				String samplesPath = deploymentTreePath + File.separator + "Samples";		//$NON-NLS-1$
				String tempPath = deploymentTreePath + File.separator + "Temp";				//$NON-NLS-1$
				File environFolder = new File(environPath);
				File modulesFolder = new File(modulesPath);
				File pairsFolder = new File(pairsPath);
				File samplesFolder = new File(samplesPath);
				File tempFolder = new File(tempPath);
				isValid = environFolder.isDirectory() && modulesFolder.isDirectory() 
						&& pairsFolder.isDirectory() && samplesFolder.isDirectory() && tempFolder.isDirectory();
				
			}
        }

        return isValid;
    }
    
    /**
     * Create the Folder and File elements of a deployment tree
     * @return {@code true} if all folders and files were created or already existed,
     * otherwise {@code false} 
     */
    public boolean createDeploymentTreeStructure() {
		// All flags stay false, and the method returns false, when the name is null, empty or not
		// an existing directory.
		boolean createdEnvironmentsFolder = false;
		boolean createdModulesFolder = false;
		boolean createdOptionsFolder = false;
		boolean createdPairsFolder = false;
		boolean createdSamplesFolder = false;
		boolean createdScriptsFolder = false;
		boolean createdTempFolder = false;
		boolean createdVersionFile = false;
		boolean createdOptionsSchemaFile = false;

		// Check: Invalid deployment tree path
    	if(deploymentTreeFolderName != null && deploymentTreeFolderName.length() > 0) {
			File deploymentTreeFolder = new File(deploymentTreeFolderName);
			
			if(deploymentTreeFolder.isDirectory()) {
				String deploymentTreePath = deploymentTreeFolder.getAbsolutePath();
				// Create the folder structure
				String environPath = deploymentTreePath + File.separator + "Environments";  //$NON-NLS-1$
				String modulesPath = deploymentTreePath + File.separator + "Modules";		//$NON-NLS-1$
				String optionsPath = deploymentTreePath + File.separator + "OptionSets";		//$NON-NLS-1$
				String pairsPath = deploymentTreePath + File.separator + "Pairs";			//$NON-NLS-1$
				String samplesPath = deploymentTreePath + File.separator + "Samples";		//$NON-NLS-1$
				String scriptsPath = deploymentTreePath + File.separator + "Scripts";		//$NON-NLS-1$
				String tempPath = deploymentTreePath + File.separator + "Temp";				//$NON-NLS-1$
				File environFolder = new File(environPath);
				File modulesFolder = new File(modulesPath);
				File optionsFolder = new File(optionsPath);
				File pairsFolder = new File(pairsPath);
				File samplesFolder = new File(samplesPath);
				File scriptsFolder = new File(scriptsPath);
				File tempFolder = new File(tempPath);
				// The non-short-circuit | always runs mkdir; for an existing folder mkdir returns
				// false, so isDirectory supplies the true. mkdir makes one level only, which works
				// because the tree folder was checked above.
				createdEnvironmentsFolder = environFolder.isDirectory() | environFolder.mkdir();
				createdModulesFolder = modulesFolder.isDirectory() | modulesFolder.mkdir();
				createdOptionsFolder = optionsFolder.isDirectory() | optionsFolder.mkdir();
				createdPairsFolder = pairsFolder.isDirectory() | pairsFolder.mkdir();
				createdSamplesFolder = samplesFolder.isDirectory() | samplesFolder.mkdir();
				createdScriptsFolder = scriptsFolder.isDirectory() | scriptsFolder.mkdir();
				createdTempFolder = tempFolder.isDirectory() | tempFolder.mkdir();
				
				// Create the version file for the file manifest
				createdVersionFile = TreeVersion.createVersionFile(deploymentTreePath);
				
				// Create the options schema file
				createdOptionsSchemaFile = createOptionsSchemaFile(optionsFolder);
			}
		}
		// True only when all seven folders, the version file and the schema file succeeded.
		return(createdEnvironmentsFolder & createdModulesFolder & createdOptionsFolder & createdPairsFolder 
				& createdSamplesFolder & createdScriptsFolder & createdTempFolder & createdVersionFile & createdOptionsSchemaFile);
    }
    
    
    /**
     * Extracts the deployment options schema file into the option sets folder,
     * creating the folder if needed
     * @param optionSetsDir the option sets folder
     * @return {@code true} if the schema file was extracted, {@code false} otherwise
     */
    public boolean createOptionsSchemaFile(File optionSetsDir) {
        // Create schema file under the option sets folder
        if(!optionSetsDir.exists()) {
        	// mkdirs also creates missing parents; if it fails, no extraction is attempted.
        	if(!optionSetsDir.mkdirs()) {
        		return false;
        	}
        }
        String fileName = "DeploymentOptions.xsd"; //$NON-NLS-1$
        String resourceFile = "res/" + fileName; //$NON-NLS-1$
        // Uses the folder's path string, e.g. "/tree/OptionSets" gives
        // "/tree/OptionSets/DeploymentOptions.xsd".
        String destFile = optionSetsDir + File.separator + fileName;
        try {
			Util.extractResourceFile(this, resourceFile, destFile);
		} catch (AbortOperationException e) {
			return false;
		}
        return true;
    }
    
    public String getDeploymentTreePath() {
    	// Always absolute, even when the tree was named by a relative path.
    	return folderPath.getAbsolutePath();
    }
    
    public String getEnvironmentPath(String environmentName) {
    	String environmentPath;
    	// e.g. tree "/tree" and environment "Dev" give "/tree/Environments/Dev"; the name is not
    	// checked for existence.
    	environmentPath = getDeploymentTreePath() + File.separator + "Environments" + File.separator + environmentName; //$NON-NLS-1$
    	return environmentPath;
    }
    
    public String getTempFolderPath() {
    	String tempPath;
    	tempPath = getDeploymentTreePath() + File.separator + "Temp"; //$NON-NLS-1$
    	return tempPath;
    }
    
    public String getOptionSetsFolderPath() {
    	String optionSetPath;
    	optionSetPath = getDeploymentTreePath() + File.separator + "OptionSets"; //$NON-NLS-1$
    	return optionSetPath;
    }
    
    public String getSamplesFolderPath() {
    	String samplePath;
    	samplePath = getDeploymentTreePath() + File.separator + "Samples"; //$NON-NLS-1$
    	return samplePath;
    }
    
    public String getScriptsFolderPath() {
        String scriptPath;
        scriptPath = getDeploymentTreePath() + File.separator + "Scripts"; //$NON-NLS-1$
        return scriptPath;
    }
    
    public String getEnvironmentConfigPath(String environmentName) {
    	String environmentConfig;
    	environmentConfig = getEnvironmentPath(environmentName) + File.separator + "EnvironmentConfig.xml"; //$NON-NLS-1$
    	return environmentConfig;
    }
    
    public String getExportManifestsFolder(String environmentName) {
    	String environmentConfig;
    	// e.g. "/tree/Environments/Dev/Assets/ExportManifests" for environment "Dev".
    	environmentConfig = getEnvironmentPath(environmentName) + File.separator + "Assets" + File.separator + "ExportManifests"; //$NON-NLS-1$ //$NON-NLS-2$
    	return environmentConfig;
    }
    
    public String getEnvironmentAssetsPath(String environmentName) {
    	String assetsPath;
    	assetsPath = getEnvironmentPath(environmentName) + File.separator + "Assets"; //$NON-NLS-1$
    	return assetsPath;
    }
    
    public String getObjectStoreHalfMapPath(String environmentName) {
    	String objectStoreHalfMapPath;
    	objectStoreHalfMapPath = getEnvironmentPath(environmentName) + File.separator + "HalfMap_ObjectStore.xml"; //$NON-NLS-1$
    	return objectStoreHalfMapPath;
    }
    
    public String getPrincipalHalfMapPath(String environmentName) {
    	String principalHalfMapPath;
    	principalHalfMapPath = getEnvironmentPath(environmentName) + File.separator + "HalfMap_Principal.xml"; //$NON-NLS-1$
    	return principalHalfMapPath;
    }
    
    public String getServiceHalfMapPath(String environmentName) {
        String serviceHalfMapPath;
        serviceHalfMapPath = getEnvironmentPath(environmentName) + File.separator + "HalfMap_Service.xml"; //$NON-NLS-1$
        return serviceHalfMapPath;
    }
    

    public String getConnectionPointHalfMapPath(String environmentName) {
        String connectionPointHalfMapPath;
        connectionPointHalfMapPath = getEnvironmentPath(environmentName) + File.separator + "HalfMap_ConnectionPoint.xml"; //$NON-NLS-1$
        return connectionPointHalfMapPath;
    }


    
    public String getPairPath(String pairName) {
    	String pairPath;
    	// e.g. pair "P1" gives "/tree/Pairs/P1".
    	pairPath = getDeploymentTreePath() + File.separator + "Pairs" + File.separator + pairName; //$NON-NLS-1$
    	return pairPath;
    }
    
    public String getPairConfigPath(String pairName) {
    	String pairConfig;
    	pairConfig = getPairPath(pairName)+ File.separator + "PairConfig.xml"; //$NON-NLS-1$
    	return pairConfig;
    }
    
    public String getObjectStoreDataMapPath(String pairName) {
    	String objectStoreDataMapPath;
    	objectStoreDataMapPath = getPairPath(pairName) + File.separator + "DataMap_ObjectStore.xml"; //$NON-NLS-1$
    	return objectStoreDataMapPath;
    }

    public String getPrincipalDataMapPath(String pairName) {
    	String principalDataMapPath;
    	principalDataMapPath = getPairPath(pairName) + File.separator + "DataMap_Principal.xml"; //$NON-NLS-1$
    	return principalDataMapPath;
    }
    
    public String getConnectionPointDataMapPath(String pairName) {
        String connectionPointDataMapPath;
        connectionPointDataMapPath = getPairPath(pairName) + File.separator + "DataMap_ConnectionPoint.xml"; //$NON-NLS-1$
        return connectionPointDataMapPath;
    }

    public void addDeploymentTreeListener(IDeploymentTreeListener listener)
	{
		if (listeners == null) {
			// Created on first add; ListenerList ignores a listener that is already registered.
			listeners = new ListenerList<IDeploymentTreeListener>();
		}
		listeners.add(listener);
	}
	
	public void removeDeploymentTreeListener(IDeploymentTreeListener listener)
	{
		if (listeners != null) {

			listeners.remove(listener);

			// An emptied list is dropped so fireDeploymentTreeChanged skips it; the next add
			// recreates it.
			if (listeners.isEmpty()) {
				listeners = null;
			}

		}
	}
	
	// notify all registered listeners that the tree has changed
	public void fireDeploymentTreeChanged()
	{
		if  (listeners != null) {
			// getListeners returns a snapshot, so a listener may add or remove listeners during
			// notification.
			Object[] rls = listeners.getListeners();
			for (int i = 0; i < rls.length; i++) {
				IDeploymentTreeListener listener = (IDeploymentTreeListener) rls[i];
				// An exception from one listener propagates and skips the remaining ones.
				listener.deploymentTreeChanged(this);
			}
		}
	}
}
