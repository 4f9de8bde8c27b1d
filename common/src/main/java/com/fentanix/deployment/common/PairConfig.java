/*
 * Reads a pair's XML configuration (parsed through XPathUtil with the res/PairConfig.xsd resource)
 * into a description, source and destination names, one use flag per data map type and a list of
 * MapFile entries, then hands that list to DataMapProcessor.getInstance. The document is held in
 * doc, and save, getMapFileSummary and updateInfo all work on it, so load must run first;
 * loadDataMaps calls load itself when no processor exists yet. When load runs with selfUpdate,
 * addMapFilesIfMissing may rebuild or extend the DataFiles section. If it does, the file is saved
 * and read again, and the cached data map processors are released. updateInfo writes freshly
 * computed summary attributes for one map type into the document and then saves the whole file.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * This class represents the <pairname>\pairConfig.xml file.
 * <br>
 * The pairConfig.xml file contains the configuration of a given pair, i.e., it describes a pair.
 * 
 */
public class PairConfig {
    //parsed pair configuration document
    Document doc = null;

    //instance variables
    private String pairConfigFilename = "";

    /**
     * Filled from the Description text and the Source and Destination name attributes in load;
     * save writes them back into the same nodes.
     */
    private String description = "";
    private String sourceName = "";
    private String destinationName = "";

    //tell if the user wants to use object store or not
    private boolean useObjectStore     = true;
    /**
     * These starting values hold only until load runs. Load then sets each flag to true only when
     * its use attribute equals "yes" in any letter case.
     */
    private boolean useStorageArea     = false;
    private boolean useStoragePolicy   = false;
    private boolean usePrincipal       = true;
    private boolean useService         = true;
    private boolean useConnectionPoint = true;

    //Data files and information about them
    private Vector<MapFile> mapFiles = null;

    /** contructor that passes in the filename for the PairConfig.xml file */
    public PairConfig(String pairConfigFilename) {
        // The constructor only records the path, so nothing is read until load or loadDataMaps is
        // called.
        this.pairConfigFilename = pairConfigFilename;

        mapFiles = new Vector<MapFile>();
    }

    //The data map processor manages loading data map files and processing updates to mapped values in the data map files.
    private DataMapProcessor dataMaps = null;

    /**
     * gets the list of data maps
     * @return A reference to the DataMapProcessor object which manages the data map files for this pair.
     * @throws AbortOperationException
     */
    public DataMapProcessor loadDataMaps(Shell shell, Display display, IProgressMonitor monitor, boolean reload) throws AbortOperationException {
        // dataMaps is set only at the very end of a successful load, so a null here means the file
        // was never loaded or the last load threw. Once it is set, the file is not read again
        // here; the reload flag is only passed on to loadMapFiles.
        if (dataMaps == null) {  //pairconfig.xml not loaded?
            load();
        }

        dataMaps.loadMapFiles(shell, display, monitor, reload);
        return dataMaps;
    }

    public Vector<MapFile> getMapFiles() {
        return mapFiles;
    }

    public boolean getUseObjectStore() {
        return useObjectStore;
    }

    public boolean getUseStorageArea() {
        return useStorageArea;
    }

    public boolean getUseStoragePolicy() {
        return useStoragePolicy;
    }

    public boolean getUsePrincipal() {
        return usePrincipal;
    }

    public boolean getUseService() {
        return useService;
    }

    public boolean getUseConnectionPoint() {
        return useConnectionPoint;
    }

    public String getSourceEnvironment() {
        return sourceName;
    }

    public String getDestinationEnvironment() {
        return destinationName;
    }

    /**
     * loads the pairconfig.xml
     * @throws AbortOperationException
     */
    public void load() throws AbortOperationException {
        // The no-argument form always lets load repair the DataFiles section and save the result.
        load(true);
    }

    public void load(boolean selfUpdate) throws AbortOperationException {
        // The file's presence is checked before any parsing is attempted.
        Util.checkFileExists(pairConfigFilename, "", Messages.PairConfig_5);

        doc = XPathUtil.loadXMLDocFromFile(pairConfigFilename, "com.fentanix.deployment.common", "res/PairConfig.xsd");

        try {
            // Every node is looked up before any field changes. Description, Source/@name and
            // Destination/@name are dereferenced without null checks, so the document must contain
            // them or load fails with a NullPointerException.
            Node nodeDescription       = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Description");
            Node nodeSourceName        = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name");
            Node nodeDestName          = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name");
            Node nodeUseObjectStore    = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/@use");
            Node nodeUseStorageArea    = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']/@use");
            Node nodeUseStoragePolicy  = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']/@use");
            Node nodeUsePrincipal      = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Principal']/@use");
            Node nodeUseService        = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Service']/@use");
            Node nodeUseConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']/@use");
            NodeList nodeDataFiles     = XPathUtil.getNodesUsingXPath(doc, "/PairConfig/DataFiles/DataFile");

            description = nodeDescription.getTextContent();
            sourceName = nodeSourceName.getTextContent();
            destinationName = nodeDestName.getTextContent();

            java.lang.String strUseObjectStore = nodeUseObjectStore != null ? nodeUseObjectStore.getTextContent() : null;
            java.lang.String strUseStorageArea = nodeUseStorageArea != null ? nodeUseStorageArea.getTextContent() : null;
            java.lang.String strUseStoragePolicy = nodeUseStoragePolicy != null ? nodeUseStoragePolicy.getTextContent() : null;
            java.lang.String strUsePrincipal = nodeUsePrincipal != null ? nodeUsePrincipal.getTextContent() : null;
            java.lang.String strUseService = nodeUseService != null ? nodeUseService.getTextContent() : null;
            java.lang.String strUseConnectionPoint = nodeUseConnectionPoint != null ? nodeUseConnectionPoint.getTextContent() : "yes";  // default to "yes" when the ConnectionPoint section is missing

            // For example, use="Yes" gives true, while "no", "true" or a missing attribute give
            // false. The one exception is a missing ConnectionPoint attribute, which becomes "yes"
            // above and so gives true.
            useObjectStore = (strUseObjectStore != null) && strUseObjectStore.equalsIgnoreCase("YES");
            useStorageArea = (strUseStorageArea != null) && strUseStorageArea.equalsIgnoreCase("YES");
            useStoragePolicy = (strUseStoragePolicy != null) && strUseStoragePolicy.equalsIgnoreCase("YES");
            usePrincipal = (strUsePrincipal != null) && strUsePrincipal.equalsIgnoreCase("YES");
            useService = (strUseService != null) && strUseService.equalsIgnoreCase("YES");
            useConnectionPoint = (strUseConnectionPoint != null) && strUseConnectionPoint.equalsIgnoreCase("YES");

            // Add missing data file sections to the pair configuration and reload it if it changed
            if (selfUpdate) {
            	// addMapFilesIfMissing changes only the in-memory doc. save then writes the flags
            	// just read, plus the new attributes, back to the file before it is parsed again.
            	boolean xmlModified = addMapFilesIfMissing();
            	if (xmlModified) {
            		save();
                    // reload the updated document and re-read the ConnectionPoint flag
                    doc = XPathUtil.loadXMLDocFromFile(pairConfigFilename, "com.fentanix.deployment.common", "res/PairConfig.xsd");
                    // Only the ConnectionPoint flag and the DataFile list are refreshed from the
                    // rewritten file. The other flags keep the values read before the rewrite.
                    nodeUseConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']/@use");
                    strUseConnectionPoint = nodeUseConnectionPoint != null ? nodeUseConnectionPoint.getTextContent() : null;
                    useConnectionPoint = (strUseConnectionPoint != null) && strUseConnectionPoint.equalsIgnoreCase("YES");

                    // The DataFile list must be queried again because the earlier NodeList belongs
                    // to the document that was just replaced.
                    nodeDataFiles = XPathUtil.getNodesUsingXPath(doc, "/PairConfig/DataFiles/DataFile");

                    //release the static cache top-level data map processor
                    DataMapProcessor.unloadDataMapProcessors();
            	}
            }

            // Clearing the list keeps a repeated load from duplicating entries. getMapFiles
            // returns this same Vector, so callers holding it see the new contents.
            mapFiles.clear();
            int numNodes = nodeDataFiles.getLength();
            for (int i = 0; i < numNodes; i++) {
                Node node = nodeDataFiles.item(i);
                NamedNodeMap map = node.getAttributes();
                Node nodeType = map.getNamedItem("type");
                Node nodeUse = map.getNamedItem("use");

                // Every DataFile must carry both type and use attributes, or this throws. The map
                // file name comes from the type: for example, type ObjectStore gives
                // DataMap_ObjectStore.xml, resolved against the pair config path by
                // Util.buildAbsoluteFileName.
                String type = nodeType.getTextContent();
                String use = nodeUse.getTextContent();
                String dataMap = "DataMap_" + type + ".xml";
                String dataMapFilename = Util.buildAbsoluteFileName(this.pairConfigFilename, dataMap);

                mapFiles.add(new MapFile(type, use, dataMapFilename));
            }

            //Create the top-level data map processor
            dataMaps = DataMapProcessor.getInstance(pairConfigFilename, mapFiles);
        }
        catch (XPathExpressionException e) {
            // XPath errors are wrapped so that callers of load only have to handle
            // AbortOperationException.
            throw new AbortOperationException(e.getMessage(), e);
        }
    }

    /**
     * saves the pairconfig.xml
     * 
     * @throws AbortOperationException
     * @throws XPathExpressionException
     */
    public void save() throws AbortOperationException, XPathExpressionException {
        // Before load has run there is no document, so save does nothing and writes no file.
        if (doc == null)
            return;

        Node nodeDescription       = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Description");
        Node nodeSourceName        = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name");
        Node nodeDestName          = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name");
        Node nodeUseObjectStore    = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/@use");
        Node nodeUseStorageArea    = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']/@use");
        Node nodeUseStoragePolicy  = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']/@use");
        Node nodeUsePrincipal      = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Principal']/@use");
        Node nodeUseService        = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='Service']/@use");
        Node nodeUseConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']/@use");

        // Description, Source and Destination must exist. The use attributes are written only
        // where their sections already exist, so save never creates a missing section.
        nodeDescription.setTextContent(description);
        nodeSourceName.setTextContent(sourceName);
        nodeDestName.setTextContent(destinationName);

        if (nodeUseObjectStore != null)
            nodeUseObjectStore.setTextContent(useObjectStore ? "yes" : "no");
        if (nodeUseStorageArea != null)
            nodeUseStorageArea.setTextContent(useStorageArea ? "yes" : "no");
        if (nodeUseStoragePolicy != null)
            nodeUseStoragePolicy.setTextContent(useStoragePolicy ? "yes" : "no");
        if (nodeUsePrincipal != null)
            nodeUsePrincipal.setTextContent(usePrincipal ? "yes" : "no");
        if (nodeUseService != null)
            nodeUseService.setTextContent(useService ? "yes" : "no");
        if (nodeUseConnectionPoint != null)
            nodeUseConnectionPoint.setTextContent(useConnectionPoint ? "yes" : "no");

        XPathUtil.writeXMLDocumentToFile(doc, pairConfigFilename, true);
    }

    /**
     * Adds missing data file sections into the "DataFiles" node in pairconfig.xml.
     * If the data files carry no summary attributes, all sections are rebuilt;
     * otherwise only a missing "ConnectionPoint" section is added.
     * @return true if the document was modified
     * @throws XPathExpressionException
     */
	private boolean addMapFilesIfMissing() throws XPathExpressionException {
		// The test is whether the first DataFile already has an entries attribute. If it does,
		// only a missing ConnectionPoint section is added. If it does not, or if there is no
		// DataFile at all, the whole section list is rebuilt. The DataFiles element itself must
		// exist, because it is dereferenced below without a check.
		boolean addedNodes = false;
		Node mapFilesElement = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles");
		
		Node entriesAttribute = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[1]/@entries");
		if (entriesAttribute != null) {
            // add the ConnectionPoint section if it is missing
            Node connectionPointNode = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ConnectionPoint']");
            if (connectionPointNode == null) {
            	DataMapFileSummary mapFileSummary = new ConnectionPointDataMapFileSummary(pairConfigFilename);
        		Element mapFileElement = doc.createElement("DataFile");
        		setSummaryAttributes(mapFileElement, mapFileSummary);
        		mapFilesElement.appendChild(mapFileElement);
                // The new element already says use="yes". Setting the flag to true as well makes
                // the following save write "yes" back into it.
                useConnectionPoint = true; //Reset value with default
        		    		
        		addedNodes = true;
            	return addedNodes;
            }
            else {
            	return false;
            }
		}
		
		// Reached only when the first DataFile lacks entries. addedNodes is still false at this
		// point, so the clearing always runs.
		if (addedNodes == false) {
			NodeList nodeList = mapFilesElement.getChildNodes();
	        // getChildNodes returns a live list, so removal runs from the end. Removing from the
	        // front would shift the indexes and skip every other node, whitespace text nodes
	        // included.
	        for (int i = nodeList.getLength() - 1; i >= 0; i--) {
	        	mapFilesElement.removeChild(nodeList.item(i));
	        }
		}
		
		// The rebuilt sections are ObjectStore, Principal, Service and ConnectionPoint, in that
		// order, and each gets use="yes". Overloads are chosen by the declared type at compile
		// time, which is why this variable is declared as ObjectStoreDataMapFileSummary: that
		// selects the overload that also writes the SubMap children.
		ObjectStoreDataMapFileSummary osMapFileSummary = new ObjectStoreDataMapFileSummary(pairConfigFilename);
		Element mapFileElement = doc.createElement("DataFile");
		setSummaryAttributes(mapFileElement, osMapFileSummary);
		mapFilesElement.appendChild(mapFileElement);
		
    	// Declared as DataMapFileSummary, so the overload without SubMap handling is used for this
    	// section and the ones that follow.
    	DataMapFileSummary mapFileSummary = new PrincipalDataMapFileSummary(pairConfigFilename);
		mapFileElement = doc.createElement("DataFile");
		setSummaryAttributes(mapFileElement, mapFileSummary);
		mapFilesElement.appendChild(mapFileElement);
		
		mapFileSummary = new ServiceDataMapFileSummary(pairConfigFilename);
		mapFileElement = doc.createElement("DataFile");
		setSummaryAttributes(mapFileElement, mapFileSummary);
		mapFilesElement.appendChild(mapFileElement);
		
		// add ConnectionPoint DataFile section by default
		mapFileSummary = new ConnectionPointDataMapFileSummary(pairConfigFilename);
		mapFileElement = doc.createElement("DataFile");
		setSummaryAttributes(mapFileElement, mapFileSummary);
		mapFilesElement.appendChild(mapFileElement);
		
		addedNodes = true;
		return addedNodes;
	}

	/**
	 * sets the summary information for the data map file
	 * @param mapFileElement
	 * @param mapFileSummary
	 */
	private void setSummaryAttributes(Element mapFileElement, DataMapFileSummary mapFileSummary) {
		// Counts are turned into strings by concatenation. use is always reset to "yes" here, but
		// a later save overwrites it from the matching flag for every section whose node save
		// looks up.
		mapFileElement.setAttribute("entries", "" + mapFileSummary.getEntries());
		mapFileElement.setAttribute("unmapped", "" + mapFileSummary.getUnmapped());
		mapFileElement.setAttribute("timeStamp", mapFileSummary.getTimeStampString());
		mapFileElement.setAttribute("type", mapFileSummary.getMapType());
		mapFileElement.setAttribute("use", "yes");
	}
	
	/**
	 * sets the summary information for the data map file
	 * @param mapFileElement
	 * @param mapFileSummary
	 */
	private void setSummaryAttributes(Element mapFileElement, ObjectStoreDataMapFileSummary mapFileSummary) {
		mapFileElement.setAttribute("entries", "" + mapFileSummary.getEntries());
		mapFileElement.setAttribute("unmapped", "" + mapFileSummary.getUnmapped());
		mapFileElement.setAttribute("timeStamp", mapFileSummary.getTimeStampString());
		mapFileElement.setAttribute("type", mapFileSummary.getMapType());
		mapFileElement.setAttribute("use", "yes");

		// The lookup searches the whole document, not mapFileElement. During a rebuild the new
		// element is not yet attached and the old one has been removed, so nothing is found and a
		// new SubMap with use="no" is created. From updateInfo, the existing SubMap is found and
		// keeps its use value, and only its counts change. A failed lookup is treated the same as
		// not found.
		Element mapStorageElement = null;
		try {
			mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc,
					"/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']");
		} catch (XPathExpressionException e) {
		}
		if (mapStorageElement == null) {
	        mapStorageElement = doc.createElement("SubMap");
	        mapFileElement.appendChild(mapStorageElement);
			mapStorageElement.setAttribute("type", "StoragePolicy");
			mapStorageElement.setAttribute("use", "no");
		}
		// This runs whether the SubMap was found or just created, so the counts always reflect the
		// summary passed in. StoragePolicy is appended before StorageArea.
		mapStorageElement.setAttribute("entries", "" + mapFileSummary.getStoragePolicyEntries());
		mapStorageElement.setAttribute("unmapped", "" + mapFileSummary.getUnmappedStoragePolicies());
		
		mapStorageElement = null;
		try {
			mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc,
					"/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']");
		} catch (XPathExpressionException e) {
		}
		if (mapStorageElement == null) {
	        mapStorageElement = doc.createElement("SubMap");
	        mapFileElement.appendChild(mapStorageElement);
			mapStorageElement.setAttribute("type", "StorageArea");
			mapStorageElement.setAttribute("use", "no");
		}
		mapStorageElement.setAttribute("entries", "" + mapFileSummary.getStorageAreaEntries());
		mapStorageElement.setAttribute("unmapped", "" + mapFileSummary.getUnmappedStorageAreas());
	}
    
    /**
     * get the summary information for the data map
     * @param mapFileSummary
     * @return
     */
    public DataMapFileSummary getMapFileSummary(DataMapFileSummary mapFileSummary) {
        // The map type is spliced into the XPath. If the section or any of its three attributes is
        // missing, the exception is swallowed and the summary is returned with whatever values it
        // already had.
        try {
            Node mapFileNode = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='" +
                mapFileSummary.getMapType() + "']");
            String entries = mapFileNode.getAttributes().getNamedItem("entries").getTextContent();
            String unmapped = mapFileNode.getAttributes().getNamedItem("unmapped").getTextContent();
            String timeStamp = mapFileNode.getAttributes().getNamedItem("timeStamp").getTextContent();
            mapFileSummary.setSummary(entries, unmapped, timeStamp);
        }
        catch(Exception e) {
            //ignore
        }

        return mapFileSummary;
    }
    
    /**
     * get the summary information for the data map
     * @param mapFileSummary
     * @return
     */
    public ObjectStoreDataMapFileSummary getMapFileSummary(ObjectStoreDataMapFileSummary mapFileSummary) {
        // The top-level attributes are read first. If any of them is missing, the outer catch
        // skips both SubMap reads. A missing SubMap only leaves its own part unset, but a SubMap
        // that lacks entries or unmapped aborts the rest through the outer catch.
        try {
            Node mapFileNode = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']");
            String entries = mapFileNode.getAttributes().getNamedItem("entries").getTextContent();
            String unmapped = mapFileNode.getAttributes().getNamedItem("unmapped").getTextContent();
            String timeStamp = mapFileNode.getAttributes().getNamedItem("timeStamp").getTextContent();
            mapFileSummary.setSummary(entries, unmapped, timeStamp);
            
            Element mapStorageElement = null;
            try {
                mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc,
                        "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']");
            } catch (XPathExpressionException e) {
            }
            if (mapStorageElement != null) {
                entries = mapStorageElement.getAttributes().getNamedItem("entries").getTextContent();
                unmapped = mapStorageElement.getAttributes().getNamedItem("unmapped").getTextContent();
                mapFileSummary.setStoragePolicySummary(entries, unmapped);
            }
            
            mapStorageElement = null;
            try {
                mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc,
                        "/PairConfig/DataFiles/DataFile[@type='ObjectStore']/SubMap[@type='StorageArea']");
            } catch (XPathExpressionException e) {
            }
            if (mapStorageElement != null) {
                entries = mapStorageElement.getAttributes().getNamedItem("entries").getTextContent();
                unmapped = mapStorageElement.getAttributes().getNamedItem("unmapped").getTextContent();
                mapFileSummary.setStorageAreaSummary(entries, unmapped);
            }
        } catch (Exception e) {
            //ignore
        }

        return mapFileSummary;
    }
    
	/**
	 * Changes only the in-memory document. If the section is absent, the null element makes
	 * setSummaryAttributes throw, the exception is ignored, and nothing changes.
	 */
	private void setMapFileSummary(DataMapFileSummary summary) {
		String mapType = summary.getMapType();

        try {
    		Element mapFileElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='" + mapType + "']");
            setSummaryAttributes(mapFileElement, summary);
        } catch(Exception e) {
            //ignore
        }
    }
    
	/**
	 * Same as the general form, but goes through the overload that also refreshes the
	 * StoragePolicy and StorageArea SubMap counts.
	 */
	private void setMapFileSummary(ObjectStoreDataMapFileSummary summary) {
        try {
            Element mapFileElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/PairConfig/DataFiles/DataFile[@type='ObjectStore']");
            setSummaryAttributes(mapFileElement, summary);
    	} catch(Exception e) {
            //ignore
        }
    }

    /**
     * update the details for a data map
     * @param mapType - object store, principal, service or connectionpoint
     * @throws AbortOperationException
     */
    public void updateInfo(DeploymentConstants.MapType mapType) throws AbortOperationException {
    	// update the map's details with current details
        if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
            // A fresh summary for the chosen type is built from the pair config path and copied
            // into the document. Any other MapType value skips straight to saving.
            ObjectStoreDataMapFileSummary mapFileSummary = new ObjectStoreDataMapFileSummary(pairConfigFilename);
        	setMapFileSummary(mapFileSummary);
        }
        else if (mapType.equals(DeploymentConstants.MapType.PRINCIPAL)) {
            PrincipalDataMapFileSummary mapFileSummary = new PrincipalDataMapFileSummary(pairConfigFilename);
        	setMapFileSummary(mapFileSummary);
        }
        else if (mapType.equals(DeploymentConstants.MapType.SERVICE)) {
            ServiceDataMapFileSummary mapFileSummary = new ServiceDataMapFileSummary(pairConfigFilename);
        	setMapFileSummary(mapFileSummary);
        }
        else if (mapType.equals(DeploymentConstants.MapType.CONNECTION_POINT)) {
        	ConnectionPointDataMapFileSummary mapFileSummary = new ConnectionPointDataMapFileSummary(pairConfigFilename);
        	setMapFileSummary(mapFileSummary);
        }
        
    	//save the file
    	try {
    		// save writes the current description, names and flags as well, so every in-memory
    		// value replaces the file's content, not just this map's counts. Before load, save
    		// writes nothing.
    		this.save();
        } catch (XPathExpressionException ex) {
        	throw new AbortOperationException(ex);
        }        
    }
}
