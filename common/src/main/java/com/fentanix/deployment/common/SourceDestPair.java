/*
 * Represents one source-to-destination environment pair as a tree node. The pair is backed by a
 * PairConfig.xml file in the pair's folder and owns four data maps: object store, principal,
 * service and connection point. The constructor builds and initialises the maps, first extracting
 * a default connection point map file if the pair has none. refreshData reads the description, the
 * two environment names and six use flags from the XML into fields; the setters change those
 * fields and saveData writes them back into the document reloaded from file, adding some missing
 * entries. remove deletes the pair folder and detaches the pair from its parent list.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;
import java.util.ArrayList;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SourceDestPair extends DeployModelBase implements ITreeNodeAdapter, IRemoveable {

	/**
	 * Ordinals index two lists: the first four constants also index envMapList, while all six
	 * index envMapUseList, so reordering the constants changes which map and which flag each
	 * getter returns.
	 */
	public static enum USE_MAP {
		OBJECT_STORE,
		SECURITY_PRINCIPAL,
		SERVICE,
		CONNECTION_POINT,
		STORAGE_POLICY,
		STORAGE_AREA
	}
	
	private static BaseLogger logger = BaseLogger.getBaseLogger(SourceDestPair.class, SubSystem.FDM);

	/**
	 * The owning list; remove calls back into it, and its parent supplies the deployment tree.
	 */
	private SourceDestPairList parent = null;

	private DeploymentTree deploymentTree = null;
	
	/**
	 * The pair folder name, which is also the tree label and the name the list uses for lookups
	 * and its sorted insert.
	 */
	private String pairName = null;
	private ArrayList<DataMap> envMapList = new ArrayList<DataMap>(); // List of environment objects - ObjectStoreDataMap, etc.  Must be in same order as in USE_MAP enumeration
	
	
	private String description = null;
	private String sourceEnvName = null;
	private String destinationEnvName = null;
	
	/**
	 * Holds six use flags in USE_MAP order and is filled only by refreshData; it is empty until
	 * then, so getUseMap and setUseMap need a prior refresh or they throw
	 * IndexOutOfBoundsException.
	 */
	private ArrayList<Boolean> envMapUseList = new ArrayList<Boolean>();

	/**
	 * These getters index envMapList by ordinal, which works for the four maps added in the
	 * constructor; STORAGE_POLICY and STORAGE_AREA have flags but no map.
	 */
	public DataMap getObjectStoreMap(){
		return envMapList.get(USE_MAP.OBJECT_STORE.ordinal());
	}
	public DataMap getPrincipalMap(){
		return envMapList.get(USE_MAP.SECURITY_PRINCIPAL.ordinal());
	}
	public DataMap getServiceMap(){
		return envMapList.get(USE_MAP.SERVICE.ordinal());
	}
	public DataMap getConnectionPointMap(){
		return envMapList.get(USE_MAP.CONNECTION_POINT.ordinal());
	}
	public String getDescription(){
		return description;
	}
	public String getSourceEnvName(){
		return sourceEnvName;
	}
	public String getDestinationEnvName(){
		return destinationEnvName;
	}
	public boolean getUseMap(USE_MAP type){
		return envMapUseList.get(type.ordinal());
	}

	public void setDescription(String desc){
		description = desc;
	}
	public void setSourceEnvName(String name){
		sourceEnvName = name;
	}
	public void setDestinationEnvName(String name){
		destinationEnvName = name;
	}
	/**
	 * Changes only the in-memory flag; nothing reaches the file until saveData runs.
	 */
	public void setUseMap(USE_MAP type, boolean use){
		envMapUseList.set(type.ordinal(), use);
	}
	
	
	/**
	 * Does not re-run initFileInfo or the map init, which the constructor called with the original
	 * name.
	 */
	public void setPairName(String name){
		pairName = name;
	}
	/**
	 * Constructor
	 * @param parent
	 * @param name - name of the folder containing the data files for this pair
	 * @throws AbortOperationException 
	 */
	public SourceDestPair(SourceDestPairList parent, String name) throws AbortOperationException {

		// The parent's parent must be a DeploymentTree or the cast fails; that tree resolves the
		// pair's config path and connection point map path from the folder name.
		this.parent = parent;
		this.pairName = name;
		deploymentTree = (DeploymentTree)parent.getParent();

		String connectionPointDataMap = deploymentTree.getConnectionPointDataMapPath(name);	

		// Create the fileinfo object
		initFileInfo(deploymentTree.getPairPath(pairName), "PairConfig.xml", "com.fentanix.deployment.common", "res/PairConfig.xsd");

		// Create the actual objects
		envMapList.add(new ObjectStoreDataMap(this));
		envMapList.add(new PrincipalDataMap(this));
		envMapList.add(new ServiceDataMap(this));
		envMapList.add(new ConnectionPointDataMap(this));

		// The default file is extracted before the maps are initialised, so it exists on disk
		// before getConnectionPointMap().init runs.
		if(!Util.fileExists(connectionPointDataMap)) {
			// Pairs without a connection point file get the default one
			Util.extractResourceFile(this, "res/DataMap_ConnectionPoint.xml", connectionPointDataMap);
		}

		// Initialize them
		getObjectStoreMap().init(getDataFolderPath(), "ObjectStore");
		getPrincipalMap().init(getDataFolderPath(), "Principal");
		getServiceMap().init(getDataFolderPath(), "Service");
		getConnectionPointMap().init(getDataFolderPath(), "ConnectionPoint");

	}
	// Override ITreeNodeAdapter interface
	@Override
	public ITreeNodeAdapter.Label getLabel(){
		return new ITreeNodeAdapter.Label(ITreeNodeAdapter.LabelType.LABEL_STRING, pairName);
	}
	@Override
	public String getIconId(){
		return "pair_icon";
	}
	@Override
	public Object getParent(){
		return parent;
	}
	@Override
	public Object[] getChildren(){
		// Exposes the four data maps as tree children, in USE_MAP order.
		return envMapList.toArray();
	}
	public String getText(){
		return pairName;
	}
	/**
	 * item must be a USE_MAP ordinal below four; higher values throw IndexOutOfBoundsException.
	 */
	public DataMap getEnvMapBase(int item){
		return envMapList.get(item);
	}
	/**
	 * refreshData
	 */
	public void refreshData() throws AbortOperationException {

		// Returns at once while the loaded data is current, so repeated refreshes do not reread
		// the XML.
		if(isDataCurrent()) {
			return;
		}
		
		try {
			Document doc=loadDataFromXMLFile();
			Node nodeDescription = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Description");
			Node nodeSourceName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name");
			Node nodeDestName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name");
			// The StoragePolicy and StorageArea flags come from SubMap children of the ObjectStore
			// DataFile entry.
			Node nodeUseObjectStore = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/@use");
			Node nodeUseStoragePolicy = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']/@use");
			Node nodeUseStorageArea = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']/@use");
			
			Node nodeUsePrincipal = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Principal']/@use");
			Node nodeUseService = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Service']/@use");
			Node nodeUseConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']/@use");
			
			description = nodeDescription.getTextContent();
			sourceEnvName = nodeSourceName.getTextContent();
			destinationEnvName = nodeDestName.getTextContent();
						
			// Cleared and refilled so that each successful refresh leaves exactly six flags in
			// USE_MAP ordinal order; the two sub-map flags go last even though they are queried
			// next to the object store.
			envMapUseList.clear();
			
			// A missing use attribute counts as NO, and isYes ignores case, so use="Yes" gives
			// true and use="1" gives false.
			envMapUseList.add(Boolean.valueOf(isYes(nodeUseObjectStore != null ? nodeUseObjectStore.getTextContent() : "NO")));
			envMapUseList.add(Boolean.valueOf(isYes(nodeUsePrincipal != null ? nodeUsePrincipal.getTextContent() : "NO")));
			envMapUseList.add(Boolean.valueOf(isYes(nodeUseService != null ? nodeUseService.getTextContent() : "NO")));
			envMapUseList.add(Boolean.valueOf(isYes(nodeUseConnectionPoint != null ? nodeUseConnectionPoint.getTextContent() : "NO")));
			envMapUseList.add(Boolean.valueOf(isYes(nodeUseStoragePolicy != null ? nodeUseStoragePolicy.getTextContent() : "NO")));
			envMapUseList.add(Boolean.valueOf(isYes(nodeUseStorageArea != null ? nodeUseStorageArea.getTextContent() : "NO")));

			// Reached only if every lookup above succeeded.
			setDataLoaded(true);
		}
		catch(XPathExpressionException e) {
			// XPath errors surface as AbortOperationException, with the original exception as the
			// cause.
			throw new AbortOperationException(e.getMessage(), e);
		}		
	}
	/**
	 * saveData
	 */
	public void saveData() throws AbortOperationException {

		// Reads the document from file again instead of keeping one, so content not held in fields
		// stays as it is on disk and only the nodes below change.
		try {
			Document doc=loadDataFromXMLFile();
			Node nodeDescription = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Description");
			Node nodeSourceName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name");
			Node nodeDestName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name");
			Node nodeUseObjectStore = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/@use");
			Node nodeUseStoragePolicy = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']/@use");
			Node nodeUseStorageArea = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']/@use");
				
			Node nodeUsePrincipal = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Principal']/@use");
			Node nodeUseService = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Service']/@use");
			Node nodeUseConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']/@use");
			Node nodeDataFiles = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles");

			nodeDescription.setTextContent(description);
			nodeSourceName.setTextContent(sourceEnvName);
			nodeDestName.setTextContent(destinationEnvName);
			// Sub-map flags are written only when the ObjectStore entry has a use attribute; in
			// that case a missing StoragePolicy or StorageArea SubMap is first created with
			// use=no.
			if (nodeUseObjectStore != null){
				nodeUseObjectStore.setTextContent(getUseMap(USE_MAP.OBJECT_STORE) ? "yes" : "no");
				
				if (nodeUseStoragePolicy == null)
				{
					Element a_eStoragePolicy = doc.createElement("SubMap");
					a_eStoragePolicy.setAttribute("type", "StoragePolicy");
					a_eStoragePolicy.setAttribute("use", "no");

					Node a_nodeObjectStore = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']");
					a_nodeObjectStore.appendChild(a_eStoragePolicy);
					// Re-queried after the append so that the next block sets the new element's
					// use attribute.
					nodeUseStoragePolicy = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']/@use");
				}
				
				if (nodeUseStoragePolicy != null){
					nodeUseStoragePolicy.setTextContent(getUseMap(USE_MAP.STORAGE_POLICY) ? "yes" : "no");
				}
				
				if (nodeUseStorageArea == null)
				{
					Element a_eStorageArea = doc.createElement("SubMap");
					a_eStorageArea.setAttribute("type", "StorageArea");
					a_eStorageArea.setAttribute("use", "no");

					Node a_nodeObjectStore = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']");
					a_nodeObjectStore.appendChild(a_eStorageArea);
					nodeUseStorageArea = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']/@use");
				}
				
				if (nodeUseStorageArea != null){
					nodeUseStorageArea.setTextContent(getUseMap(USE_MAP.STORAGE_AREA) ? "yes" : "no");
				}
			}
			
			// Principal and connection point flags are written only if their attributes already
			// exist; unlike the service entry, they are never created.
			if (nodeUsePrincipal != null){
				nodeUsePrincipal.setTextContent(getUseMap(USE_MAP.SECURITY_PRINCIPAL) ? "yes" : "no");
			}
			
			// Add the service data file entry if the pair configuration lacks it
			if (nodeUseService == null){
				// Create the service tag and look up nodeUseService again so that it is not null
				Element a_eService = doc.createElement("DataFile");
				a_eService.setAttribute("type", "Service");
				a_eService.setAttribute("use", "no");
				
				// Appended at the end of DataFiles; the re-query then finds its use attribute,
				// which is set from the SERVICE flag.
				nodeDataFiles.appendChild(a_eService);
				nodeUseService = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Service']/@use");
			}
			
			if (nodeUseService != null){
				nodeUseService.setTextContent(getUseMap(USE_MAP.SERVICE) ? "yes" : "no");
			}
			
			if (nodeUseConnectionPoint != null){
				nodeUseConnectionPoint.setTextContent(getUseMap(USE_MAP.CONNECTION_POINT) ? "yes" : "no");
			}
			
			// The fields should have been filled by refreshData first, since every getUseMap call
			// above reads envMapUseList.
			saveDataToXMLFile(doc);
		}
		catch(XPathExpressionException e) {
			throw new AbortOperationException(e.getMessage(), e);
		}
	}
	/**
	 * updateInfo - updates the pair configuration for the given data map's type
	 * @throws AbortOperationException 
	 */
	public void updateInfo(DataMap dataMap) throws AbortOperationException {

		// Maps the DataMap subclass to its MapType; any other DataMap leaves mapType null, and
		// that null is passed to PairConfig.
		DeploymentTree deploymentTree = (DeploymentTree)parent.getParent();

		DeploymentConstants.MapType mapType = null;
		if(dataMap instanceof ObjectStoreDataMap) {
			mapType = DeploymentConstants.MapType.OBJECT_STORE;
		}
		else if(dataMap instanceof PrincipalDataMap) {
			mapType = DeploymentConstants.MapType.PRINCIPAL;
		}
		else if(dataMap instanceof ServiceDataMap) {
			mapType = DeploymentConstants.MapType.SERVICE;
		}
		else if(dataMap instanceof ConnectionPointDataMap) {
			mapType = DeploymentConstants.MapType.CONNECTION_POINT;
		}

		// Builds a new PairConfig from the pair's config path on each call instead of using this
		// object's loaded fields.
		PairConfig pairConfig = new PairConfig(deploymentTree.getPairConfigPath(pairName));
		pairConfig.updateInfo(mapType);
	}
	
	/**
	 * Case-insensitive YES test; null returns false.
	 */
	private boolean isYes (String yesOrNo){
		if (yesOrNo != null && yesOrNo.equalsIgnoreCase("YES")){
			return true;
		}
		return false;
	}
	/**
	 * Deletes the tree's Pairs/<name> folder, logs the outcome, and removes the pair from its list
	 * even when the delete fails.
	 */
	@Override
    public void remove() {
        String target = this.getText();
        String deploymentTreePath = deploymentTree.getDeploymentTreePath();
        // Example: tree path /dt and pair name A give /dt/Pairs/A with Unix separators.
        String pairFolderPath = deploymentTreePath + File.separator + "Pairs" + File.separator + target;
        File pairFolder = new File(pairFolderPath);
        boolean successful = Util.deleteDirectory(pairFolder);
        if (successful) {
            logger.info("Deleted source-destination pair " + target);
        }
        else {
            logger.error("Unable to delete source-destination pair " + target);
        }

    	parent.removePair(this);
    }
    @Override
    public String getDataType() {
        return "source-destination pair";
    }
    @Override
    public boolean isRemoveable() {
        return true;
    }
}
