/*
 * The MapData deployment operation builds the data map for one pair of environments. It joins the
 * source and destination half-map files of one kind (object store, principal, service or
 * connection point) into one DataMap file in the pair's folder. The operation is set up either
 * from a parsed operation XML node or from plain arguments, and createDeployOpFile writes the XML
 * that the node constructor later reads back. performOperation picks one of four build methods by
 * mapType. Each build method loads PairConfig.xml to find the two environments, runs the matching
 * file creator, copies its result into the inherited status, calls PairConfig.updateInfo, then
 * reloads the map and runs checkForDuplicates on it.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPMFileCreator;
import com.fentanix.deployment.common.ConnectionPointDataMap;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.OSMFileCreator2;
import com.fentanix.deployment.common.ObjectStoreDataMap;
import com.fentanix.deployment.common.PMFileCreator;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.PrincipalDataMap;
import com.fentanix.deployment.common.SMFileCreator;
import com.fentanix.deployment.common.ServiceDataMap;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MapData extends DeploymentOp {

    private static BaseLogger logger = BaseLogger.getBaseLogger(MapData.class, SubSystem.FDM);

    /**
     * Stays null when the type string matches none of the four names ObjectStore, Principal,
     * Service or ConnectionPoint; performOperation calls equals on it, so callers must supply one
     * of those names.
     */
    protected DeploymentConstants.MapType mapType;
    protected String pairName;
    /**
     * Both storage flags start true and are read only by buildObjectStoreDataMap. Only the node
     * constructor can clear them, and only for an ObjectStore type, so an operation built with the
     * string constructor always maps both.
     */
    protected boolean mapStoragePolicies = true;
    protected boolean mapStorageAreas = true;
    
    /**
     * Holds the simple class name, MapData. createDeployOpFile uses it as the element name, which
     * is the element the node constructor finds at /DeploymentOperation/MapData.
     */
    public static String OPERATION_NAME = MapData.class.getSimpleName();

    /**
     * Result that each file creator returns. setStatus copies its counts and message into the
     * operation status and derives the final state from them.
     */
    public static class MapCreateStatus {
        public String message;
        public int successCount;
        public int failCount;
        
        public MapCreateStatus(final String message, final int successCount, final int failCount) {
            this.message = message;
            this.successCount = successCount;
            this.failCount = failCount;
        }
    }

    public String getPairName() {
        return pairName;
    }
    
    /**
     * Pair is found relative to the given node, while the type attribute and the storage flags are
     * found by absolute paths rooted at DeploymentOperation. The node is therefore expected to sit
     * in a document shaped like the one createDeployOpFile writes.
     */
    public MapData(Node node) throws XPathExpressionException {
        super(IEnums.InternalOpType.MAP_DATA, node);

        Node nodePair = XPathUtil.getNodeUsingXPath(node, "Pair");
        pairName = valueOf(nodePair);

        Node nodeType = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/MapData/@type");
        String typeValue = valueOf(nodeType);
        
        if (typeValue.equals("ObjectStore")) {
            // Storage policy and storage area mapping is on unless the attribute says otherwise
            mapType = DeploymentConstants.MapType.OBJECT_STORE;
            // The storage flags are attributes on the MapData element itself, so its attribute map
            // is searched by name.
            Node nodeMapDataOp = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/MapData");
            NamedNodeMap attr = nodeMapDataOp.getAttributes();
            if (attr != null) {
                Node value = attr.getNamedItem("mapStoragePolicies");
                if (value != null) {
                    String val = value.getNodeValue();
                    // A missing attribute leaves the flag on, but any present value other than
                    // true turns it off. The match ignores case, so TRUE keeps the flag on, while
                    // false, no or an empty value all clear it.
                    if (!"true".equalsIgnoreCase(val)) {
                        mapStoragePolicies=false;
                    }
                }
                value = attr.getNamedItem("mapStorageAreas");
                if (value != null) {
                    String val = value.getNodeValue();
                    if (!"true".equalsIgnoreCase(val)) {
                        mapStorageAreas=false;
                    }
                }
            }
        } else if ("Principal".equals(typeValue)) {
            mapType = DeploymentConstants.MapType.PRINCIPAL;
        } else if ("Service".equals(typeValue)) {
            mapType = DeploymentConstants.MapType.SERVICE;
        } else if ("ConnectionPoint".equals(typeValue)) {
            mapType = DeploymentConstants.MapType.CONNECTION_POINT;
        }
    }
    
    /**
     *  Construct a MapData object
     * @param pairName   Pair name.
     * @param type       Type of Data Map to be built: ObjectStore, Principal, Service or ConnectionPoint.
     * @param version    Deployment file/tree file version.
     * @param tree       Deployment tree location.
     */
    public MapData(String pairName, String type, String version, String tree) {
       // Uses the same four type names as the node constructor, but no attributes are read here,
       // so mapStoragePolicies and mapStorageAreas keep their true defaults.
       super(IEnums.InternalOpType.MAP_DATA, version, tree);
       this.pairName = pairName;
       
       if ("ObjectStore".equals(type)) {
           mapType = DeploymentConstants.MapType.OBJECT_STORE;
       } else if ("Principal".equals(type)) {
           mapType = DeploymentConstants.MapType.PRINCIPAL;
       } else if ("Service".equals(type)) {
           mapType = DeploymentConstants.MapType.SERVICE;
       } else if ("ConnectionPoint".equals(type)) {
           mapType = DeploymentConstants.MapType.CONNECTION_POINT;
       }
    }
    
    /**
     * Passes false for both storage flags. For an object store map the written file then carries
     * mapStoragePolicies="false" and mapStorageAreas="false", and an operation built from that
     * file maps neither.
     */
    public static void createDeployOpFile (String deploymentOperationFilename,
            String deploymentTreeLocation, DeploymentConstants.MapType mapType, String pair) throws AbortOperationException {
        createDeployOpFile(deploymentOperationFilename, deploymentTreeLocation, mapType, pair, false, false);
    }
    
    public static void createDeployOpFile (String deploymentOperationFilename,
            String deploymentTreeLocation, DeploymentConstants.MapType mapType, String pair, 
            boolean mapStoragePolicies, boolean mapStorageAreas) throws AbortOperationException {
        // Line breaks follow the platform separator, so the file's line endings depend on the
        // system that writes it.
        String newLine = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        
        // header
        sb.append(getOperationXmlHeader(deploymentTreeLocation));
        
        // The storage flag attributes are written only for OBJECT_STORE, matching the node
        // constructor, which reads them only for ObjectStore. For the file to read back,
        // mapType.toString() must give one of the four names the constructor compares against.
        if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
            sb.append("\t<").append(OPERATION_NAME).append(" type=\"").append(mapType.toString()).append("\" mapStoragePolicies=\"").append(mapStoragePolicies).append("\" mapStorageAreas=\"").append(mapStorageAreas).append("\">").append(newLine);
        } else {
            sb.append("\t<").append(OPERATION_NAME).append(" type=\"").append(mapType.toString()).append("\">").append(newLine);
        }
        // This is the Pair child element that the node constructor reads by the relative path Pair
        // to fill pairName.
        sb.append("\t\t<Pair>").append(XPathUtil.addCleanXMLText(pair)).append("</Pair>").append(newLine);
        sb.append("\t</").append(OPERATION_NAME).append(">").append(newLine);
        
        // footer
        sb.append(getOperationXmlFooter());
        
        // write the file out
        String xmlContent = sb.toString();
        // The header, the MapData element and the footer are all built in memory first and written
        // out in one call.
        writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
    }
    
    @Override
    public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
        // The base class handling runs before the dispatch below.
        super.performOperation(executor, shell, display, monitor, passwords);

        logger.info("In performOperation of MapData\nmap type: " + mapType + "\npair: " + getPairName());

        // A non-null mapType that matches none of these branches builds nothing, and the status is
        // left as the base call left it.
        if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
            buildObjectStoreDataMap();
        } else if (mapType.equals(DeploymentConstants.MapType.PRINCIPAL)) {
            buildPrincipalDataMap();
        } else if (mapType.equals(DeploymentConstants.MapType.SERVICE)) {
            buildServiceDataMap();
        } else if (mapType.equals(DeploymentConstants.MapType.CONNECTION_POINT)) {
            buildConnectionPointDataMap();
        }
    }

    /**
     * Data flows from PairConfig.xml to the environment names, then to the half-map paths, then
     * through OSMFileCreator2 into DataMap_ObjectStore.xml, and then the new map is reloaded for
     * checking.
     */
    protected void buildObjectStoreDataMap() throws AbortOperationException {
        MapCreateStatus mapResult;
        // build the Object Store Data Map
        String pair = getPairName();
        // For example, with tree /t, pair P, source environment Src and separator /, the paths are
        // /t/Pairs/P/PairConfig.xml, /t/Environments/Src/HalfMap_ObjectStore.xml and
        // /t/Pairs/P/DataMap_ObjectStore.xml.
        String deploymentTreePath = getTreeLocation();
        
        // Read further information from the PairConfig.xml to find the Source and Destination environments
        String pairConfigFilename = deploymentTreePath + File.separator + "Pairs" + File.separator +
                                    getPairName() + File.separator + "PairConfig.xml";
        PairConfig pairConfig = new PairConfig(pairConfigFilename);
        
        // A load failure is rethrown with Messages.ExportDataProcessor_7 placed before the
        // original message, and the cause is kept. The other three build methods use
        // ExportDataProcessor_16 here.
        try {
            pairConfig.load();
        } catch (AbortOperationException e) {
            String message = Messages.ExportDataProcessor_7;
            message += e.getMessage();
            throw new AbortOperationException(message,e);            
        }
        
        String sourceEnv = pairConfig.getSourceEnvironment();
        String destEnv = pairConfig.getDestinationEnvironment();
        
        String sourceObjectStoreHalfMap = deploymentTreePath + File.separator + 
                                          "Environments" + File.separator +
                                          sourceEnv + File.separator +
                                          "HalfMap_ObjectStore.xml";
        String destObjectStoreHalfMap = deploymentTreePath + File.separator +
                                        "Environments" + File.separator +
                                        destEnv + File.separator +
                                        "HalfMap_ObjectStore.xml";
        String objectStoreDataMap = deploymentTreePath + File.separator +
                                    "Pairs" + File.separator +
                                    pair + File.separator +
                                    "DataMap_ObjectStore.xml";
        
        //===============================================
        // OSM
        //===============================================

        OSMFileCreator2 objectStoreDataMapCreator = new OSMFileCreator2(
                                                        sourceObjectStoreHalfMap, 
                                                        destObjectStoreHalfMap,
                                                        objectStoreDataMap );
        
        // The object store creator is the only one that takes the two storage flags.
        mapResult = objectStoreDataMapCreator.createOSMFile(mapStoragePolicies, mapStorageAreas); 
        // The status is set before updateInfo and the reload. If a later step throws, the
        // creator's counts and message are already recorded.
        setStatus(mapResult);
        
        pairConfig.updateInfo(DeploymentConstants.MapType.OBJECT_STORE);
        
        //loading existing Data maps
        ObjectStoreDataMap objectStoreMap = new ObjectStoreDataMap();
        // Init gets the pair folder and the kind name ObjectStore, the same pair folder that the
        // creator above wrote DataMap_ObjectStore.xml into.
        objectStoreMap.init(deploymentTreePath + File.separator + "Pairs" + File.separator + pair, "ObjectStore");
        objectStoreMap.loadEnvData();
        // Principal and service maps use these same arguments; the connection point map uses
        // different ones.
        objectStoreMap.checkForDuplicates(false, 1, 2);
        
        objectStoreMap = null;
        logger.info("Done building object store data map for pair: " + pair);
    }
    
    /**
     * The counts and message are copied as they are. The state is COMPLETED_WITH_ERRORS only when
     * there are failures and the message is not null. For example, failCount 3 with a message
     * gives errors, failCount 3 with a null message gives success, and failCount 0 with a message
     * also gives success.
     */
    private void setStatus(MapCreateStatus result) {
        status.setSuccessCount(result.successCount);
        status.setFailCount(result.failCount);
        status.setOpMessage(result.message);
        status.setOpStatus(result.failCount > 0 && result.message != null ? IEnums.OpStatus.COMPLETED_WITH_ERRORS : IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
    }

    /**
     * Follows the same steps as the object store build, using HalfMap_Principal.xml and
     * DataMap_Principal.xml and a PMFileCreator that takes no storage flags.
     */
    protected void buildPrincipalDataMap() throws AbortOperationException {
        MapCreateStatus mapResult;
        // build the Principal Data Map
        String pair = getPairName();
        String deploymentTreePath = getTreeLocation();

        // Read further information from the PairConfig.xml to find the Source and Destination environments
        String pairConfigFilename = deploymentTreePath + File.separator + "Pairs" + File.separator +
                                    getPairName() + File.separator + "PairConfig.xml";
        PairConfig pairConfig = new PairConfig(pairConfigFilename);

        try {
            // A load failure is rethrown with Messages.ExportDataProcessor_16 placed before the
            // original message.
            pairConfig.load();
        } catch (AbortOperationException e) {
            String message = Messages.ExportDataProcessor_16;
            message += e.getMessage();
            throw new AbortOperationException(message,e);            
        }

        String sourceEnv = pairConfig.getSourceEnvironment();
        String destEnv = pairConfig.getDestinationEnvironment();

        String sourcePrincipalHalfMap = deploymentTreePath + File.separator + 
                                        "Environments" + File.separator + 
                                        sourceEnv + File.separator + 
                                        "HalfMap_Principal.xml";
        String destPrincipalHalfMap = deploymentTreePath + File.separator +
                                      "Environments" + File.separator +
                                      destEnv + File.separator +
                                      "HalfMap_Principal.xml";
        String principalDataMap = deploymentTreePath + File.separator +
                                  "Pairs" + File.separator +
                                  pair + File.separator +
                                  "DataMap_Principal.xml";
  
        //===============================================
        // PM
        //===============================================
        PMFileCreator principalDataMapCreator = new PMFileCreator(
                sourcePrincipalHalfMap, 
                destPrincipalHalfMap, 
                principalDataMap );
    
        
        
        mapResult = principalDataMapCreator.createPMFile();
        setStatus(mapResult);
        
        // updateInfo is called only after the principal map file has been created and its result
        // recorded.
        pairConfig.updateInfo(DeploymentConstants.MapType.PRINCIPAL);
        
        //loading existing Principal
        PrincipalDataMap principalMap = new PrincipalDataMap();
        // The kind name Principal goes to init together with the pair folder that now holds
        // DataMap_Principal.xml.
        principalMap.init((deploymentTreePath + File.separator + "Pairs" + File.separator + pair), "Principal");

        principalMap.loadEnvData();
        principalMap.checkForDuplicates(false, 1, 2);
        
        principalMap = null;
        logger.info("Done building principal data map for pair: " + pair);
    }

    /**
     * Follows the same steps using the ConnectionPoint half maps, but runs two duplicate checks at
     * the end instead of one.
     */
    protected void buildConnectionPointDataMap() throws AbortOperationException {
        MapCreateStatus mapResult;
        // build the Connection Point Data Map
        String pair = getPairName();
        String deploymentTreePath = getTreeLocation();

        // Read further information from the PairConfig.xml to find the Source and Destination environments
        String pairConfigFilename = deploymentTreePath + File.separator + "Pairs" + File.separator +
                                    getPairName() + File.separator + "PairConfig.xml";
        PairConfig pairConfig = new PairConfig(pairConfigFilename);

        try {
            // Uses the same ExportDataProcessor_16 prefix as the principal and service builds when
            // PairConfig.xml cannot be loaded.
            pairConfig.load();
        } catch (AbortOperationException e) {
            String message = Messages.ExportDataProcessor_16;
            message += e.getMessage();
            throw new AbortOperationException(message,e);            
        }

        String sourceEnv = pairConfig.getSourceEnvironment();
        String destEnv = pairConfig.getDestinationEnvironment();

        String sourceConnectionPointHalfMap = deploymentTreePath + File.separator + 
                                        "Environments" + File.separator + 
                                         sourceEnv + File.separator + 
                                         "HalfMap_ConnectionPoint.xml";
        String destConnectionPointHalfMap = deploymentTreePath + File.separator +
                                      "Environments" + File.separator +
                                      destEnv + File.separator +
                                      "HalfMap_ConnectionPoint.xml";
        String connectionPointDataMap = deploymentTreePath + File.separator +
                                  "Pairs" + File.separator +
                                  pair + File.separator +
                                  "DataMap_ConnectionPoint.xml";
  
        //===============================================
        // CPM
        //===============================================
        CPMFileCreator connectionPointDataMapCreator = new CPMFileCreator(
                sourceConnectionPointHalfMap, 
                destConnectionPointHalfMap, 
                connectionPointDataMap );
       
        // CPMFileCreator takes its three paths in the constructor and reads them when
        // createCPMFile runs.
        mapResult = connectionPointDataMapCreator.createCPMFile();
        setStatus(mapResult);
        
        pairConfig.updateInfo(DeploymentConstants.MapType.CONNECTION_POINT);

        //loading existing ConnectionPoint
        ConnectionPointDataMap connectionPointMap = new ConnectionPointDataMap();
        connectionPointMap.init((deploymentTreePath + File.separator + "Pairs" + File.separator + pair), "ConnectionPoint");

        // The environment data is loaded once, and both checks below run against it.
        connectionPointMap.loadEnvData();
        connectionPointMap.checkForDuplicates(false, 1, 3);  // Include in options duplicate dest object name
        connectionPointMap.checkForDuplicates(false, false, true, 3, -1);  // Include in options missing src symbolic name

        connectionPointMap = null;
        logger.info("Done building connection point data map for pair: " + pair);
    }
    
    /**
     * Follows the same steps using the Service half maps; unlike the other creators, SMFileCreator
     * gets its three paths on the createSMFile call, not in its constructor.
     */
    protected void buildServiceDataMap() throws AbortOperationException {
        MapCreateStatus mapResult;
        // build the Service Data Map
        String pair = getPairName();
        String deploymentTreePath = getTreeLocation();

        // Read further information from the PairConfig.xml to find the Source and Destination environments
        String pairConfigFilename = deploymentTreePath + File.separator + "Pairs" + File.separator +
                                    getPairName() + File.separator + "PairConfig.xml";
        PairConfig pairConfig = new PairConfig(pairConfigFilename);

        try {
            pairConfig.load();
        } catch (AbortOperationException e) {
            // The failure message uses the same ExportDataProcessor_16 prefix as the principal and
            // connection point builds.
            String message = Messages.ExportDataProcessor_16;
            message += e.getMessage();
            throw new AbortOperationException(message,e);            
        }

        String sourceEnv = pairConfig.getSourceEnvironment();
        String destEnv = pairConfig.getDestinationEnvironment();

        String sourceServiceHalfMap = deploymentTreePath + File.separator + 
                                      "Environments" + File.separator + 
                                      sourceEnv + File.separator + 
                                      "HalfMap_Service.xml";
        String destServiceHalfMap = deploymentTreePath + File.separator +
                                    "Environments" + File.separator +
                                    destEnv + File.separator +
                                    "HalfMap_Service.xml";
        String serviceDataMap = deploymentTreePath + File.separator +
                                "Pairs" + File.separator +
                                pair + File.separator +
                                "DataMap_Service.xml";
  
        //===============================================
        // SM
        //===============================================
        
        SMFileCreator serviceDataMapCreator = new SMFileCreator();
        mapResult = serviceDataMapCreator.createSMFile(sourceServiceHalfMap, destServiceHalfMap, serviceDataMap);
        
        // The status is set from the service creator's result before updateInfo and the duplicate
        // check run.
        setStatus(mapResult);

        pairConfig.updateInfo(DeploymentConstants.MapType.SERVICE);

        //loading existing Services
        ServiceDataMap serviceMap = new ServiceDataMap();
        serviceMap.init(deploymentTreePath + File.separator + "Pairs" + File.separator + pair, "Service");

        serviceMap.loadEnvData();
        // The service map gets the single check with the same arguments as the principal and
        // object store maps.
        serviceMap.checkForDuplicates(false, 1, 2);

        serviceMap = null;

        logger.info("Done building service data map for pair: " + pair);
    }
}
