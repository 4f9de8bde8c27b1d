/*
 * Abstract base for operations that gather object store, principal, service and connection point
 * mappings into a per-operation Registry and write them out as XML half-map files under the
 * deployment tree's Environments folder for one environment. Constructors fill the environment,
 * and sometimes the map type, from XPath lookups on the operation node. Subclasses register
 * entries through the protected hash-map getters first; a write method is then called with a
 * target file name, often one built by the matching get...HalfMapFileName method. In "overwrite"
 * mode only the registry is serialized, while any other mode first merges the existing file's
 * entries into the same registry, so that registry is changed by the write.
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.ConnectionPointHashMap;
import com.fentanix.deployment.common.ConnectionPointLoader;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ObjectStoreHalfMapLoader;
import com.fentanix.deployment.common.ObjectStoreHashMap;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.ObjectStoreInfoComparator;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.common.PrincipalHashMap;
import com.fentanix.deployment.common.PrincipalLoader;
import com.fentanix.deployment.common.Registry;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.ServiceHashMap;
import com.fentanix.deployment.common.ServiceLoader;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class to help in creating Half-Maps (mapping instances)
 */
public abstract class DeploymentOpCreateHalfMap extends DeploymentOp implements IDeploymentOpCreateHalfMap {

	/////////////////
	// Data
	/////////////////
	
	/**
	 * Indicates the type of half map to create
	 */
	protected DeploymentConstants.MapType mapType;
	
	/**
	 * The mode to apply to the half map, either append or overwrite
	 */
	protected String mode;
	
	/**
	 * The environment in which the half map operates
	 */
	protected String environment;

	/**
	 * Instance containing currently seen mappings
	 */
	private Registry registry;
	
	//////////////////////////////////
	// Constructor(s)
	//////////////////////////////////
	
	protected DeploymentOpCreateHalfMap(DeploymentConstants.MapType mapType) {
		// Without an operation node there is nothing to read, so environment stays null until a
		// subclass assigns the protected field, and half-map paths and config lookups depend on
		// that.
		super(IEnums.InternalOpType.CREATE_HALFMAP);
		registry = new Registry();
		this.mapType = mapType;
		environment = null;
	}
	
	/**
	 * Constructor
	 * @param mapType type of half map to create
	 * @param opNode Node containing attributes and elements for this operation
	 * @param environmentTagName name of XML tag containing environment name
	 * @throws XPathExpressionException no such xpath
	 */
	protected DeploymentOpCreateHalfMap(DeploymentConstants.MapType mapType, Node opNode, String environmentTagName)
			throws XPathExpressionException
	{
		// Each operation gets its own Registry, so mappings registered by one operation never
		// carry over into another operation's half maps.
		super(IEnums.InternalOpType.CREATE_HALFMAP, opNode);
		registry = new Registry();
		this.mapType = mapType;
		// The environment name is read from a child of the operation node found by XPath with the
		// caller's tag name, e.g. "Target" rather than the default "Environment".
		Node nodeEnvironment = XPathUtil.getNodeUsingXPath(opNode, environmentTagName);
		environment = valueOf(nodeEnvironment);
	}

	/**
	 * Shorthand for the common case where the environment name sits under an "Environment" element
	 * of the operation node.
	 */
	protected DeploymentOpCreateHalfMap(DeploymentConstants.MapType mapType, Node opNode) throws XPathExpressionException {
		this(mapType, opNode, "Environment");
	}
	
	/**
	 * Constructor reading the map type from the operation node
	 * @param opNode node from the batchfile.xml file
	 * @param environmentTag which environment to get configuration for; e.g., "Target"
	 * @param mapTypeTagName type of mapping to use; e.g., "MapType"
	 */
	protected DeploymentOpCreateHalfMap(Node opNode, String environmentTag, String mapTypeTagName)
										throws XPathExpressionException
	{
		// Unlike the other node-based constructor, this one takes the map type from the batch file
		// as well as the environment.
		super(IEnums.InternalOpType.CREATE_HALFMAP, opNode);
		registry = new Registry();

        Node nodeEnvironment = XPathUtil.getNodeUsingXPath(opNode, environmentTag);
        environment = valueOf(nodeEnvironment);

        Node nodeMapType = XPathUtil.getNodeUsingXPath(opNode, mapTypeTagName);
        String map = valueOf(nodeMapType);
        // The text is compared with each constant's toString() in turn, SERVICE, PRINCIPAL, then
        // OBJECT_STORE; any text that matches none of them, including null, falls through to
        // CONNECTION_POINT.
        mapType = (DeploymentConstants.MapType.SERVICE.toString().equals(map)) ? DeploymentConstants.MapType.SERVICE : (DeploymentConstants.MapType.PRINCIPAL.toString().equals(map)) ? DeploymentConstants.MapType.PRINCIPAL : (DeploymentConstants.MapType.OBJECT_STORE.toString().equals(map)) ? DeploymentConstants.MapType.OBJECT_STORE : DeploymentConstants.MapType.CONNECTION_POINT;		
	}
	
	
	//////////////////////////////////
	// Methods
	//////////////////////////////////

	/**
	 * Return the type of map we are operating with
	 * @return map type
	 */
	public DeploymentConstants.MapType  getMapType()    { return mapType; }
	
	
	/**
	 * The write methods treat this value case-insensitively: only "overwrite" replaces the file,
	 * and any other value, null included, takes the append path that merges the existing file
	 * first.
	 */
	public final String getMode() { return mode; }
	
		
	/**
	 * Return the name of the current environment
	 */
	public String getEnvironment() {
        // Used both for half-map paths and for picking the environment configuration, so a null
        // here affects both.
        return environment;
	}
	
	/**
	 * get file name of ObjectStore half map
	 * @return fully qualified file name
	 */
	public String getObjectStoreHalfMapFileName()
	{
		// Each of these four getters differs only in the suffix handed to getHalfMapFileName,
		// which decides the file's last name part.
		return getHalfMapFileName("ObjectStore");
	}
	
	/**
	 * get file name of Principal half map
	 * @return fully qualified file name
	 */
	public String getPrincipalHalfMapFileName()
	{
		return getHalfMapFileName("Principal");
	}
	
	/**
	 * get file name of Services half map
	 * @return fully qualified file name
	 */
	public String getServiceHalfMapFileName()
	{
		return getHalfMapFileName("Service");
	}

	/**
	 * get file name of Connection Point half map
	 * @return fully qualified file name
	 */
	public String getConnectionPointHalfMapFileName()
	{
		return getHalfMapFileName("ConnectionPoint");
	}
	
	
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Handling registration of known mappings
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	@Override
	public Registry getRegistry() { return registry;  }
	
	/**
	 * return handle of object store map
	 * @return hashmap of object store info
	 */
	protected ObjectStoreHashMap      getObjectStoreHashMap()      { return registry.getObjectStoreHashMap();       }
	/**
	 * These delegate to the shared registry, so entries a subclass registers here are exactly what
	 * the matching write method later serializes.
	 */
	protected PrincipalHashMap        getPrincipalHashMap()        { return registry.getPrincipalHashMap();         }
	protected ServiceHashMap          getServiceHashMap()          { return registry.getServiceHashMap();           }
	protected ConnectionPointHashMap  getConnectionPointHashMap()  { return registry.getConnectionPointHashMap();   }

	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	// Handling access to Environment configuration data
	// ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

	/**
	 * For the current machine, based on the deployment tree location
	 * and the current environment, get config information
	 * @return configuration of the current environment
	 */
	public EnvironmentXmlConfig getEnvironmentXMLConfig() throws AbortOperationException
	{
		// Combines the inherited deployment tree location with this operation's environment to
		// select which environment's configuration is loaded.
		return getEnvironmentConfig(deploymentTreeLocation, environment);
	}
	
	
	// ////////////////////////////////////////////////////////////
	// Private support
	//   /////////////////////////////////////////////////////////
	
	/**
	 * Helper to get file name
	 * @param dataType type of file (part following underscore)
	 * @return file name
	 */
	private String getHalfMapFileName(String dataType)
	{
		// For example, a tree location of /deploy, environment Dev and data type Principal gives
		// /deploy/Environments/Dev/HalfMap_Principal.xml where the separator is '/'; string
		// concatenation renders a null environment as the text null.
		return getTreeLocation()+File.separator
		     + "Environments"+File.separator
		     + environment+File.separator
		     + "HalfMap_"+dataType+".xml";
	}
	
	
	/**
	 * Writes the registry's object store map to the given file, either replacing the file's
	 * contents or merging old and new entries first.
	 */
	public void writeObjectStoreHalfMapFile(String osmFileName) throws AbortOperationException
    {
        ObjectStoreHashMap objectStoreMap = registry.getObjectStoreHashMap();

        TreeSet<ObjectStoreInfo> tree = null;
        String xmlObjectStoreData = "";

        if ("overwrite".equalsIgnoreCase(mode))
        {
            // The duplicatesRemoved check avoids running the ID-keyed pass again on a map that has
            // already been cleaned.
            if ( ! objectStoreMap.duplicatesRemoved() )
                objectStoreMap.removeDuplicatesKeyedOnID();

            xmlObjectStoreData = ObjectStoreInfo.getObjectStoreDataAsXML(objectStoreMap);
        }
        else
        {
            // append to existing file
            tree = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());
            // The old file is read into a TreeSet ordered by ObjectStoreInfoComparator before
            // anything is written, since the write below replaces that same file.
            tree = ObjectStoreHalfMapLoader.getObjectStoreDataAsTreeSet( osmFileName, tree );
            if (tree != null)
            {
                for(Iterator<ObjectStoreInfo> it = tree.iterator(); it.hasNext(); )
                {
                    ObjectStoreInfo oldObjectStore = it.next();
                    // Old entries go into the live registry map, so after this call the registry
                    // also holds what was previously on disk.
                    objectStoreMap.registerObjectStore(oldObjectStore);
                }
            }

            // Removing duplicates after the merge means an object store present both in the file
            // and in the registry ends up once, keyed on its ID.
            if ( ! objectStoreMap.duplicatesRemoved() )
                objectStoreMap.removeDuplicatesKeyedOnID();

            tree = objectStoreMap.getObjectStoreTreeSet();
            xmlObjectStoreData = ObjectStoreInfo.getObjectStoreDataAsXML(objectStoreMap);
        }

        // The XML text is parsed into a DOM document and written to the same file name, so in
        // append mode the file ends up holding the merged set.
        Document objectStoreDoc = XPathUtil.createXMLDocumentFromString(xmlObjectStoreData);
        XPathUtil.writeXMLDocumentToFile(objectStoreDoc, osmFileName, false);
    }

    /**
     * Same overwrite and append flow as for object stores, but connection points have no
     * duplicate-removal step in either branch.
     */
    public void writeConnectionPointHalfMapFile(String cpFileName) throws AbortOperationException
    {
    	ConnectionPointHashMap connectionPointMap = registry.getConnectionPointHashMap();
    	
    	TreeSet<ConnectionPoint> tree = null;
    	String xmlConnectionPointData = "";
    	
    	if ("overwrite".equalsIgnoreCase(mode))
    	{
    		xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(connectionPointMap);
    	}
    	else
    	{
    		// append to existing file
    		tree = ConnectionPointLoader.loadConnectionPointDataFromHalfMap( cpFileName);
    		if ( tree != null )
    		{
	    		for(Iterator<ConnectionPoint> it = tree.iterator(); it.hasNext(); )
	    		{
	    			ConnectionPoint oldConnectionPoint = it.next();
	    			connectionPointMap.registerConnectionPoint(oldConnectionPoint);
	    		}
    		}
	    		
    		// In append mode the XML is built from the map's tree set, which now holds both the
    		// registered and the loaded connection points.
    		tree = connectionPointMap.getConnectionPointTreeSet();
    		xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(tree);
    	}
    	
        Document connectionPointDoc = XPathUtil.createXMLDocumentFromString(xmlConnectionPointData);
        XPathUtil.writeXMLDocumentToFile(connectionPointDoc, cpFileName, false);
    }

    /**
     * Principals are merged the same way as object stores, but duplicates are removed on SID, so
     * one SID yields one entry even if names differ.
     */
    public void writePrincipalHalfMapFile(String pdFileName) throws AbortOperationException
    {
        PrincipalHashMap principalMap = registry.getPrincipalHashMap();

        TreeSet<Principal> tree = null;
        String xmlPrincipalData = "";
        
        if ("overwrite".equalsIgnoreCase(mode))
        {
            if ( ! principalMap.duplicatesRemoved() )
            	principalMap.removeDuplicatePrincipalsKeyedOnSID();
            
            xmlPrincipalData = Principal.getPrincipalDataAsXML(principalMap);
        }
        else
        {
            // append to existing file
            PrincipalLoader loader = new PrincipalLoader( pdFileName );
            // The loader is built on the target file itself, so in append mode the file's current
            // principals are read before it is rewritten.
            tree = loader.loadPrincipalDataFromHalfMap( );
    		if ( tree != null )
    		{
	    		for(Iterator<Principal> it = tree.iterator(); it.hasNext(); )
	    		{
	    			Principal oldPrincipal = it.next();
	    			principalMap.registerPrincipal(oldPrincipal);
	    		}
    		}
  	
    		// The SID-keyed pass runs after loading, so old and new principals with the same SID
    		// collapse into one.
    		if ( ! principalMap.duplicatesRemoved() )
    			principalMap.removeDuplicatePrincipalsKeyedOnSID();
    		
    		tree = principalMap.getPrincipalTreeSet();
    		xmlPrincipalData = Principal.getPrincipalDataAsXML(tree);
        }

        Document principalDoc = XPathUtil.createXMLDocumentFromString(xmlPrincipalData);
        XPathUtil.writeXMLDocumentToFile(principalDoc, pdFileName, false);
    }

    /**
     * Same logic as writePrincipalHalfMapFile, but with the mode and principal map supplied by the
     * caller rather than taken from this operation's fields and registry.
     */
    protected void writeHalfMapFile(String mode, PrincipalHashMap principalMap, String pdFileName) throws AbortOperationException
    {
        TreeSet<Principal> tree = null;
        String xmlPrincipalData = "";
        
        if ("overwrite".equalsIgnoreCase(mode))
        {
            if ( ! principalMap.duplicatesRemoved() )
            	principalMap.removeDuplicatePrincipalsKeyedOnSID();
            
            xmlPrincipalData = Principal.getPrincipalDataAsXML(principalMap);
        }
        else
        {
            // append to existing file
            PrincipalLoader loader = new PrincipalLoader( pdFileName );
            tree = loader.loadPrincipalDataFromHalfMap( );
    		if ( tree != null )
    		{
	    		for(Iterator<Principal> it = tree.iterator(); it.hasNext(); )
	    		{
	    			Principal oldPrincipal = it.next();
	    			// The caller's map is changed here: in append mode it also holds the file's
	    			// old principals after the call returns.
	    			principalMap.registerPrincipal(oldPrincipal);
	    		}
    		}
  	
    		if ( ! principalMap.duplicatesRemoved() )
    			principalMap.removeDuplicatePrincipalsKeyedOnSID();
    		
    		tree = principalMap.getPrincipalTreeSet();
    		xmlPrincipalData = Principal.getPrincipalDataAsXML(tree);
        }

        Document principalDoc = XPathUtil.createXMLDocumentFromString(xmlPrincipalData);
        XPathUtil.writeXMLDocumentToFile(principalDoc, pdFileName, false);
    }

    /**
     * Static, so callers can write a connection point map with an explicit mode without an
     * operation instance; like the instance version it removes no duplicates.
     */
    public static void writeHalfMapFile(String mode, ConnectionPointHashMap connectionPointMap, String cpFileName) throws AbortOperationException
    {
        TreeSet<ConnectionPoint> tree = null;
        String xmlConnectionPointData = "";
        
        if ("overwrite".equalsIgnoreCase(mode))
        {
            xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(connectionPointMap);
        }
        else
        {
            // append to existing file
    		tree = ConnectionPointLoader.loadConnectionPointDataFromHalfMap( cpFileName);
    		if ( tree != null )
    		{
	    		for(Iterator<ConnectionPoint> it = tree.iterator(); it.hasNext(); )
	    		{
	    			ConnectionPoint oldConnectionPoint = it.next();
	    			connectionPointMap.registerConnectionPoint(oldConnectionPoint);
	    		}
    		}
    		
    		tree = connectionPointMap.getConnectionPointTreeSet();
    		xmlConnectionPointData = ConnectionPoint.getConnectionPointDataAsXML(tree);
        }

        Document connectionPointDoc = XPathUtil.createXMLDocumentFromString(xmlConnectionPointData);
        XPathUtil.writeXMLDocumentToFile(connectionPointDoc, cpFileName, false);
    }

    /**
     * Argument order differs from the other overloads: the map comes first and the mode last.
     */
    public static void writeHalfMapFile(ServiceHashMap serviceMap, String sdFileName, String mode) throws AbortOperationException
    {
    	HashMap<String, TreeSet<Service>> typeMap = null;
        String xmlServiceData = "";

        if ("overwrite".equalsIgnoreCase(mode))
        {
            xmlServiceData = Service.getServiceDataAsXML(serviceMap);
        }
        else
        {
            // The existing file is loaded as a map from service type to the services of that type.
            typeMap = ServiceLoader.loadServiceDataFromHalfMap(sdFileName);
            if (typeMap != null)
            {
                // Types are copied and sorted so old services are registered in a predictable
                // order from run to run, whatever the HashMap's own ordering.
                ArrayList<String> keys = new ArrayList<String>(typeMap.keySet());
                Collections.sort(keys);
            	for ( Iterator<String> itKeys = keys.iterator(); itKeys.hasNext(); )
            	{
	                String type = itKeys.next();
	    			TreeSet<Service> tree = typeMap.get(type);
		    		for(Iterator<Service> itService = tree.iterator(); itService.hasNext(); )
		    		{
		    			Service oldService = itService.next();
		    			serviceMap.registerService(oldService);
		    		}
            	}
            }

            // There is no duplicate-removal step here; the whole service map, old and new entries
            // together, is serialized, leaving any handling of repeats to registerService and
            // getServiceDataAsXML.
            xmlServiceData = Service.getServiceDataAsXML(serviceMap);
        }

        Document serviceDoc = XPathUtil.createXMLDocumentFromString(xmlServiceData);
        XPathUtil.writeXMLDocumentToFile(serviceDoc, sdFileName, false);
    }
    
    /**
     * Instance entry point for services: passes this operation's service map and mode to the
     * static writer, so the registry's service map is changed in append mode.
     */
    public void writeServiceHalfMapFile(String sdFileName) throws AbortOperationException
    {
        writeHalfMapFile(registry.getServiceHashMap(), sdFileName, mode);
    }

} // DeploymentOpCreateHalfMap
