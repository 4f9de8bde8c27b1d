/*
 * Holds the package path, data set path and file list for creating a deploy package; fields start
 * null, and setters and getters pass values through unchanged.
 */
package com.fentanix.deployment.common;

/**
 * Defines the options that can be set and displayed for the CreateDeployPackage command
 */
public class CreateDeployPackageOptions {

    private String deployPackage = null;
    private String deployDataset = null;
    /**
     * Stored as given and returned as the same array reference by getFileList.
     */
    private String[] fileList = null;
    
    public void setDeployPackage(String deployPackage) {
        this.deployPackage = deployPackage;
    }
    
    public void setDeployDataSet(String deployDataset) {
        this.deployDataset = deployDataset;
    }
    
    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }
    
    public String getDeployPackage() {
        return deployPackage;
    }
    
    public String getDeployDataSet() {
        return deployDataset;
    }
    
    public String[] getFileList() {
        return fileList;
    }

}
