/*
 * Holds the settings for a convert run: target principal, object store and connection point,
 * source and converted data set paths, destination directory, a delete-on-error flag and an
 * ordered list of map files. Each map-file setter pair goes through addMapFile, which appends one
 * MapFile per call and marks that map type as set.
 */
package com.fentanix.deployment.common;

import java.util.Vector;

/**
 * Defines the options that can be set and get for the "convert" command
 */
public class ConvertOptions {
	private Principal targetPrincipal = null;
	private ObjectStoreInfo targetObjectStore = null;
	private ConnectionPoint targetConnectionPoint = null;
	/**
	 * These path fields start as empty strings rather than null, so their getters return "" until
	 * a setter runs.
	 */
	private String sourceDeployDataSet = "";		// Full path to the source data set file
	private String convertedDeployDataSet = "";		// Full path to the converted data set file
	private String destinationDirectory = "";		// Contains full path to directory where a new import set will be created. 
	/**
	 * True unless setDeleteDestinationFilesOnError(false) is called.
	 */
	private boolean deleteDestinationFilesOnError = true;
	/**
	 * Filled in call order by addMapFile; getMapFiles returns this same Vector, so entries added
	 * later appear in a list already obtained.
	 */
	private Vector<MapFile> mapFiles = new Vector<MapFile>();
	/**
	 * Each flag turns true when the first map of its type is added and is never reset; addMapFile
	 * asserts that it is still false.
	 */
	boolean principalMapSet = false;
	boolean objectStoreMapSet = false;
	boolean serviceMapSet = false;
	boolean connectionPointMapSet = false;

	public String getSourceDeployDataSet() {
		return sourceDeployDataSet;
	}
	
	public String getConvertedDeployDataSet() {
		return convertedDeployDataSet;
	}
	
	public String getDestinationDirectory() {
		return destinationDirectory;
	}
	
    public boolean getDeleteDestinationFilesOnError() {
    	return deleteDestinationFilesOnError;
    }
	
	public Vector<MapFile> getMapFiles() {
		return mapFiles;
	}
	
	public ObjectStoreInfo getTargetObjectStore() {
		return targetObjectStore;
	}
	
	public Principal getTargetPrincipal() {
		return targetPrincipal;
	}
	
	public ConnectionPoint getTargetConnectionPoint() {
		return targetConnectionPoint;
	}
	
	public void setTargetObjectStore(ObjectStoreInfo targetObjectStore) {
		this.targetObjectStore = targetObjectStore;
	}
	
	public void setTargetPrincipal(Principal targetPrincipal) {
		this.targetPrincipal = targetPrincipal;
	}
	
	public void setTargetConnectionPoint(ConnectionPoint targetConnectionPoint) {
		this.targetConnectionPoint = targetConnectionPoint;
	}
	
	public void setSourceDeployDataSet(String deployDataset) {
		this.sourceDeployDataSet = deployDataset;
	}
	
	public void setConvertedDeployDataSet(String convertedDeployDataSet) {
		this.convertedDeployDataSet = convertedDeployDataSet;
	}

	public void setDestinationDirectory(String destinationDirectory) {
		this.destinationDirectory = destinationDirectory;
	}
	
    public void setDeleteDestinationFilesOnError(boolean deleteOnError) {
    	this.deleteDestinationFilesOnError = deleteOnError;
    }
	
	/**
	 * The one-argument form passes use=true, so the map is stored with "YES"; the other three map
	 * types follow the same pattern.
	 */
	public void setConnectionPointMapFile(String mapFilename) {
		setConnectionPointMapFile(true, mapFilename);
	}
	
	public void setConnectionPointMapFile(boolean use, String mapFilename) {
		addMapFile("ConnectionPoint", use, mapFilename);
	}
	
	public void setPrincipalMapFile(String mapFilename) {
		setPrincipalMapFile(true, mapFilename);
	}
	
	public void setPrincipalMapFile(boolean use, String mapFilename) {
		addMapFile("Principal", use, mapFilename);
	}
	
	public void setObjectStoreMapFile(String mapFilename) {
		setObjectStoreMapFile(true, mapFilename);
	}
	
	public void setObjectStoreMapFile(boolean use, String mapFilename) {
		addMapFile("ObjectStore", use, mapFilename);
	}

	public void setServiceMapFile(String mapFilename) {
		setServiceMapFile(true, mapFilename);
	}
	
	public void setServiceMapFile(boolean use, String mapFilename) {
		addMapFile("Service", use, mapFilename);
	}

	/**
	 * Example: setPrincipalMapFile(false, "p.xml") sets principalMapSet and appends
	 * MapFile("Principal", "NO", "p.xml"). The assert runs only when JVM assertions are enabled;
	 * otherwise a repeated type appends a second entry. Any other mapType sets no flag but is
	 * still appended.
	 */
	private void addMapFile(String mapType, boolean use, String mapFilename) {
		if ("Service".equals(mapType)) {
			assert !serviceMapSet : "Only one service map can be set."; 
			serviceMapSet = true;
		} else if ("Principal".equals(mapType)) {
			assert !principalMapSet : "Only one principal map can be set."; 
			principalMapSet = true;
		} else if ("ObjectStore".equals(mapType)) {
			assert !objectStoreMapSet : "Only one object store map can be set."; 
			objectStoreMapSet = true;
		} else if ("ConnectionPoint".equals(mapType)) {
			assert !connectionPointMapSet : "Only one connection point map can be set."; 
			connectionPointMapSet = true;
		} 
		// The use flag is stored as the string "YES" or "NO".
		mapFiles.add(new MapFile(mapType, use ? "YES" : "NO", mapFilename));
	}
}
