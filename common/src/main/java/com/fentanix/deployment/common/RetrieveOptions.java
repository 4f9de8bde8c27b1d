/*
 * Holds the retrieve choices a user makes: the dataset and map file names, a mode string, whether
 * storage areas and policies are included, and one map type. The defaults are overwrite mode, both
 * includes off and the service map type, and both file names stay null until set. Mode is kept as
 * a plain string that its setters limit to "overwrite" or "merge".
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.DeploymentConstants;

/**
 * 
 * Class that manages retrieve options selected by user
 */
public class RetrieveOptions
{

    /**
     * Getters return null for either file name until its setter has been called.
     */
    private String deployDataset = null;
    private String mapFile = null;

    // init with defaults
    private String mode = "overwrite";
    private boolean includeStorageAreas = false;
    private boolean includeStoragePolicies = false;
    /**
     * The four map type setters each replace this one field, so whichever was called last decides
     * the map type.
     */
    private DeploymentConstants.MapType mapType = DeploymentConstants.MapType.SERVICE;

    // Getters
    public String getDeployDataSet()
    {
        return deployDataset;
    }

    public String getMapFile()
    {
        return mapFile;
    }

    public String getMode()
    {
        return mode;
    }

    public boolean getIncludeStorageAreas()
    {
        return includeStorageAreas;
    }

    public boolean getIncludeStoragePolicies()
    {
        return includeStoragePolicies;
    }

    public DeploymentConstants.MapType getMapType()
    {
        return mapType;
    }

    // Map Type setters
    public void setServiceMapType()
    {
        this.mapType = DeploymentConstants.MapType.SERVICE;
    }

    public void setPrincipalMapType()
    {
        this.mapType = DeploymentConstants.MapType.PRINCIPAL;
    }

    public void setObjectStoreMapType()
    {
        this.mapType = DeploymentConstants.MapType.OBJECT_STORE;
    }

    public void setConnectionPointMapType()
    {
        this.mapType = DeploymentConstants.MapType.CONNECTION_POINT;
    }

    // Setters
    public void setDeployDataSet(String filename)
    {
        this.deployDataset = filename;
    }

    public void setMapFile(String filename)
    {
        this.mapFile = filename;
    }

    public void setModeOverwrite()
    {
        this.mode = "overwrite";
    }

    public void setModeMerge()
    {
        this.mode = "merge";
    }

    public void setIncludeStorageAreas(boolean includeStorageAreas)
    {
        this.includeStorageAreas = includeStorageAreas;
    }

    public void setIncludeStoragePolicies(boolean includeStoragePolicies)
    {
        this.includeStoragePolicies = includeStoragePolicies;
    }

}
