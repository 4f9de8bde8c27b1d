/*
 * Reads and edits one environment's XML configuration file through a DOM document kept in memory.
 * load parses the file and can first add a MapFiles section of map-summary records, saving if that
 * changed anything. It then caches the connection-setting nodes that the getters and setters read
 * and write. Setters change only the document; save writes it back to the same filename. The
 * password methods tie together three nodes, and the map-summary methods copy counts between
 * MapFile elements and summary objects. load must run first, since doc and every cached node start
 * as null.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnvironmentXmlConfig
{
    //
    //  Private properties
    //
    Document doc = null;
    /**
     * The single path used for reading, for writing, and for building every map summary object, so
     * load, save and updateInfo all refer to the same file.
     */
    private String environmentConfigFilename = "";

    //
    //  Connection information
    //
    private Node nodeDescription = null;
    /**
     * Target and use are attribute nodes of Connection; load fills these fields with XPath
     * lookups, and until then every getter and setter throws a NullPointerException.
     */
    private Node nodeConnectionTarget = null;
    private Node nodeConnectionUse = null;
    private Node nodeConnectionType = null;
    private Node nodeConnectionAppServer = null;
    private Node nodeConnectionServer = null;
    private Node nodeConnectionPort = null;
    private Node nodeConnectionPath = null;
    private Node nodeConnectionURL = null;
    private Node nodeConnectionUserName = null;
    private Node nodeConnectionPassword = null;
    /**
     * Format and persist are attributes of the Password element, not child elements, so
     * getTextContent returns the attribute value.
     */
    private Node nodeConnectionPasswordFormat = null;
    private Node nodeConnectionPasswordPersist = null;
    /**
     * This is the only cached node that can stay null after load, because no step in load adds the
     * element to a file that lacks it.
     */
    private Node nodeConnectionPEConnectionPoint = null;

    //
    //  Public methods
    //

    //
    //  Get values
    //

    public String getDescription()
    {
        // For an element node, getTextContent joins the text of all its descendants; for attribute
        // nodes it returns the attribute value.
        return nodeDescription.getTextContent();
    }

    public String getTarget()
    {
        return nodeConnectionTarget.getTextContent();
    }

    public String getUse()
    {
        return nodeConnectionUse.getTextContent();
    }

    public String getType()
    {
        return nodeConnectionType.getTextContent();
    }

    public String getApplicationServer()
    {
        return nodeConnectionAppServer.getTextContent();
    }

    public String getServer()
    {
        return nodeConnectionServer.getTextContent();
    }

    public String getPort()
    {
        return nodeConnectionPort.getTextContent();
    }

    public String getPath()
    {
        return nodeConnectionPath.getTextContent();
    }

    public String getURL()
    {
        return nodeConnectionURL.getTextContent();
    }

    public String getUsername()
    {
        return nodeConnectionUserName.getTextContent();
    }

    public String getPasswordFormat()
    {
        return nodeConnectionPasswordFormat.getTextContent();
    }

    public boolean getPasswordPersist()
    {
        // Matches only the text yes, ignoring case: "YES" gives true, while "true", "no" or an
        // empty value give false.
        return "yes".equalsIgnoreCase(nodeConnectionPasswordPersist.getTextContent());
    }

    public String getPEConnectionPoint()
    {
        // Checks for null because the PEConnectionPoint element is optional in the file; callers
        // get null, not an empty string, when it is absent.
        return nodeConnectionPEConnectionPoint != null ? nodeConnectionPEConnectionPoint.getTextContent() : null;
    }

    /**
     * Returns the empty string whenever persist is not yes, whatever text the Password element
     * holds, so callers cannot tell a missing password from an empty one.
     */
    public String getPassword() throws AbortOperationException
    {
        String password = "";

        String passwordFormat = nodeConnectionPasswordFormat.getTextContent();

        if (getPasswordPersist())
        {
            // Format AES256 in any letter case selects decryption; any other format, including
            // empty, returns the stored text unchanged.
            if ("AES256".equalsIgnoreCase(passwordFormat))
            {
                // Encrypted password - decrypt and return.
                String encryptedPassword = nodeConnectionPassword.getTextContent();

                password = AESCipher.decryptText(encryptedPassword);
            }
            else
            {
                password = nodeConnectionPassword.getTextContent();
            }
        }

        return password;
    }

    //
    //  Set attributes
    //

    public void setDescription(String arg)
    {
        // Each setter changes only the in-memory document; nothing reaches disk until save is
        // called.
        nodeDescription.setTextContent(arg);
    }

    public void setTarget(String arg)
    {
        nodeConnectionTarget.setTextContent(arg);
    }

    public void setUse(String arg)
    {
        nodeConnectionUse.setTextContent(arg);
    }

    public void setType(String arg)
    {
        nodeConnectionType.setTextContent(arg);
    }

    public void setApplicationServer(String arg)
    {
        nodeConnectionAppServer.setTextContent(arg);
    }

    public void setServer(String arg)
    {
        nodeConnectionServer.setTextContent(arg);
    }

    public void setPort(String arg)
    {
        nodeConnectionPort.setTextContent(arg);
    }

    public void setPath(String arg)
    {
        nodeConnectionPath.setTextContent(arg);
    }

    public void setURL(String arg)
    {
        nodeConnectionURL.setTextContent(arg);
    }

    public void setUsername(String arg)
    {
        nodeConnectionUserName.setTextContent(arg);
    }

    public void setPEConnectionPoint(String arg)
    {
        // nodeConnectionPEConnectionPoint is null when the loaded file has no PEConnectionPoint
        // element, so this setter needs that element to exist.
        nodeConnectionPEConnectionPoint.setTextContent(arg);
    }

    //  Set password and related attributes
    //
    //  Note: persist and format are set first, since they decide how the password is stored.
    //
    public void setPasswordSettings(String password, String format, boolean persist)
            throws AbortOperationException
    {
        // setPassword reads persist and format back from the document. For example, with persist
        // true and format "AES256" the stored text is the encrypted form, and with persist false
        // it is cleared.
        setPasswordPersist(persist);
        setPasswordFormat(format);
        setPassword(password);
    }

    private void setPasswordPersist(boolean arg)
    {
        // Writes exactly "yes" or "no", the value getPasswordPersist tests for.
        nodeConnectionPasswordPersist.setTextContent(arg ? "yes" : "no");
    }

    private void setPasswordFormat(String arg)
    {
        nodeConnectionPasswordFormat.setTextContent(arg);
    }

    private void setPassword(String arg) throws AbortOperationException
    {
        String password = arg;

        // When persisting is off, the stored password is blanked, so the plain value never remains
        // in the document.
        if (getPasswordPersist())
        {
            // getPasswordFormat returns the format node written by setPasswordFormat just before,
            // in setPasswordSettings.
            if ("AES256".equalsIgnoreCase(getPasswordFormat()))
            {
                password = AESCipher.encryptText(arg);
            }
            nodeConnectionPassword.setTextContent(password);
        }
        else
        {
            nodeConnectionPassword.setTextContent("");
        }
    }

    // config file store is an xml file.
    // filename will usually be EnvironmentConfig.xml

    //
    //  Constructors
    //

    public EnvironmentXmlConfig(String environmentConfigFilename)
    {
        this.environmentConfigFilename = environmentConfigFilename;
    }

    public EnvironmentXmlConfig(String deploymentTreeLocation, String environmentName) {
        // For example, location "/deploy" and environment "Test" give
        // "/deploy/Environments/Test/EnvironmentConfig.xml" where the separator is a slash.
        this(deploymentTreeLocation + File.separator +
             "Environments" + File.separator +
             environmentName + File.separator + "EnvironmentConfig.xml");
    }

    //
    //  Methods to read and load data from Configuration file
    //

    public void load() throws AbortOperationException
    {
        // The no-argument form always self-updates, so loading may rewrite the file on disk.
        load(true);
    }

    public void load(boolean selfUpdate) throws AbortOperationException
    {
        // Verify the xml configuration file exists
        Util.checkFileExists(this.environmentConfigFilename, "",
                Messages.EnvironmentConfig_0);

        // Replaces any previously loaded document; the package name and schema resource path are
        // passed through to XPathUtil with the filename.
        doc = XPathUtil.loadXMLDocFromFile(this.environmentConfigFilename,
                "com.fentanix.deployment.common", "res/EnvironmentConfig.xsd");

        try
        {
            // Fill in any missing MapFiles entries and write the file back if it changed.
            if (selfUpdate) {
                // Runs before the node lookups below, so the cached nodes come from the document
                // as modified; when selfUpdate is false the document is left untouched.
                boolean xmlModified = addMapFilesIfMissing();
                if (xmlModified)
                    save();
            }

            // A missing node is not treated as an error here, except that the optional
            // PEConnectionPoint lookup is expected to come back null.
            nodeDescription = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/Description");
            nodeConnectionTarget = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/Connection/@target");
            nodeConnectionUse = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/Connection/@use");

            nodeConnectionType = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Type");

            nodeConnectionAppServer = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/ApplicationServer");

            nodeConnectionServer = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Server");

            nodeConnectionPort = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Port");

            nodeConnectionPath = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Path");

            nodeConnectionURL = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Url");

            nodeConnectionUserName = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/UserName");

            nodeConnectionPassword = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Password");

            nodeConnectionPasswordFormat = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Password/@format");

            nodeConnectionPasswordPersist = XPathUtil.getNodeUsingXPath(doc,
                    "/EnvironmentConfig/Connection/Password/@persist");

            // Optional element; may be null if not present in the file.
            nodeConnectionPEConnectionPoint = XPathUtil.getNodeUsingXPath(doc,
                        "/EnvironmentConfig/Connection/PEConnectionPoint");
        }
        catch (XPathExpressionException e)
        {
            // Wraps the XPath failure and keeps it as the cause, so callers handle just one
            // exception type.
            throw new AbortOperationException(e.getMessage(), e);
        }
    }

    /**
     * For new connection point map file summary
     * @return  modified True if nodes were added, false if nodes already existed
     * @throws XPathExpressionException 
     */
    private boolean addPEConnectionPointIfMissing() throws XPathExpressionException {
        // Returns true only when it had to append the element; callers would need to save
        // afterwards for the change to reach the file.
        boolean addedNode = false;
        Node nodePEConnectionPoint = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/Connection/PEConnectionPoint");
        if (nodePEConnectionPoint == null) {
            addPEConnectionPoint();
            addedNode = true;
        }
        return addedNode;
    }

    private Node addPEConnectionPoint() throws XPathExpressionException {
        Element elementPEConnectionPoint = doc.createElement("PEConnectionPoint");
        // The new element is empty and goes last under Connection; this assumes a Connection
        // element exists, or appendChild is called on null.
        elementPEConnectionPoint.setTextContent("");
        Node nodeConnection = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/Connection");
        nodeConnection.appendChild(elementPEConnectionPoint);
        return elementPEConnectionPoint;
    }

    /**
     * Overload for plain summaries; counts become strings by concatenation, and use is always
     * written as "yes".
     */
    private void setSummaryAttributes(Element mapFileElement, HalfMapFileSummary mapFileSummary) {
        mapFileElement.setAttribute("entries", 
                mapFileSummary.getEntries() + "");
        mapFileElement.setAttribute("labels", 
                mapFileSummary.getLabels() + "");
        mapFileElement.setAttribute("timeStamp", 
                mapFileSummary.getTimeStampString());
        mapFileElement.setAttribute("type", mapFileSummary.getMapType());
        mapFileElement.setAttribute("use", "yes");
    }

    /**
     * Java picks this overload by the declared type of the argument, so a summary held in a
     * HalfMapFileSummary variable gets the plain overload and no SubMap children.
     */
    private void setSummaryAttributes(Element mapFileElement, ObjectStoreHalfMapFileSummary mapFileSummary) {
        mapFileElement.setAttribute("entries", 
                mapFileSummary.getEntries() + "");
        mapFileElement.setAttribute("labels", 
                mapFileSummary.getLabels() + "");
        mapFileElement.setAttribute("timeStamp", 
                mapFileSummary.getTimeStampString());
        mapFileElement.setAttribute("type", mapFileSummary.getMapType());
        mapFileElement.setAttribute("use", "yes");

        // add/update storage policy map attributes
        Element mapStorageElement = null;
        try {
            // The lookup uses an absolute path in the document, not a path relative to
            // mapFileElement. A MapFile element not yet attached is never found here, so it gets a
            // new SubMap.
            mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']");
        } catch (XPathExpressionException e) {
            // Will create node below.
        }
        if (mapStorageElement == null) {
            // New node
            mapStorageElement = doc.createElement("SubMap");
            mapFileElement.appendChild(mapStorageElement);
        }
        // An existing SubMap is overwritten in place, so repeated calls update one StoragePolicy
        // child rather than adding copies.
        mapStorageElement.setAttribute("entries", 
                mapFileSummary.getStoragePolicyEntries() + "");
        mapStorageElement.setAttribute("labels", 
                mapFileSummary.getStoragePolicyLabels() + "");
        mapStorageElement.setAttribute("type", "StoragePolicy");
        mapStorageElement.setAttribute("use", "yes");

        // add/update storage area map attributes
        mapStorageElement = null;
        try {
            // Same find-or-create step as above, for the StorageArea child.
            mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']/SubMap[@type='StorageArea']");
        } catch (XPathExpressionException e) {
            // Will create node below.
        }
        if (mapStorageElement == null) {
            // New node
            mapStorageElement = doc.createElement("SubMap");
            mapFileElement.appendChild(mapStorageElement);
        }
        mapStorageElement.setAttribute("entries", 
                mapFileSummary.getStorageAreaEntries() + "");
        mapStorageElement.setAttribute("labels", 
                mapFileSummary.getStorageAreaLabels() + "");
        mapStorageElement.setAttribute("type", "StorageArea");
        mapStorageElement.setAttribute("use", "yes");
    }

    /**
     * For new ConnectionPoint map file summary
     * 
     * @return  modified True if nodes were added, false if nodes already existed
     * @throws XPathExpressionException 
     */
    private boolean addMapFilesIfMissing() throws XPathExpressionException {

        // Has three outcomes: it adds a missing ConnectionPoint record, it rebuilds the whole
        // section when summary attributes are missing, or it changes nothing and returns false.
        boolean addedNodes = false;

        // Make sure a 'MapFiles' element exists
        Node mapFilesElement = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles");
        // When MapFiles is missing it is created empty, and the entries lookup below then finds
        // nothing, which leads to the full rebuild.
        if (mapFilesElement == null) {
            Node environmentConfigNode = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig");
            mapFilesElement = doc.createElement("MapFiles");
            environmentConfigNode.appendChild(mapFilesElement);
            addedNodes = true;
        }

        // All of the summary attributes are written together.
        // Any one of them would work, just grab the first one.
        Node entriesAttribute = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[1]/@entries");

        // Only want to modify the document one time.
        // Check if entries attributes exists.
        // If exists, then these changes were done as part of a previous call
        // to this routine.
        if (entriesAttribute != null) {
            // Summary attributes already exist.
            // Verify connection point exists.
            Node connectionPointNode = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ConnectionPoint']");
            // This case covers files that already have summary attributes but lack a
            // ConnectionPoint record; only that one record is appended.
            if (connectionPointNode == null) {
                // Summary attributes exist, but ConnectionPoint not present.
                HalfMapFileSummary mapFileSummary = new ConnectionPointHalfMapFileSummary(this.environmentConfigFilename);
                Element mapFileElement = doc.createElement("MapFile");
                setSummaryAttributes(mapFileElement, mapFileSummary);
                mapFileElement.setAttribute("use", "yes");
                mapFilesElement.appendChild(mapFileElement);
                addedNodes = true;
            } // if (connectionPointNode == null)
            // else: connectionPointNode exists, no need to update/write the file again.
        } else {
            // Missing map file summary attributes.
            // Assume missing all map file summary nodes.
            // Remove any existing MapFile nodes before adding the full set.
            if (!addedNodes) {
                // But this node is not really new.
                NodeList nodeList = mapFilesElement.getChildNodes();
                // Walks backwards because getChildNodes returns a live list. With three children
                // it removes index 2, then 1, then 0, which also clears whitespace text nodes.
                for (int i = nodeList.getLength()-1; i >= 0; i--) {
                    mapFilesElement.removeChild(nodeList.item(i));
                }
            }
            // Declared with its concrete type so the ObjectStore overload of setSummaryAttributes
            // runs and adds both SubMap children.
            ObjectStoreHalfMapFileSummary osMapFileSummary = new ObjectStoreHalfMapFileSummary(this.environmentConfigFilename);
            Element mapFileElement = doc.createElement("MapFile");
            setSummaryAttributes(mapFileElement, osMapFileSummary);
            // The four records are appended in the order ObjectStore, Principal, Service,
            // ConnectionPoint. Each gets counts from a summary object built from the config
            // filename.
            mapFilesElement.appendChild(mapFileElement);

            HalfMapFileSummary mapFileSummary = new PrincipalHalfMapFileSummary(this.environmentConfigFilename);
            mapFileElement = doc.createElement("MapFile");
            setSummaryAttributes(mapFileElement, mapFileSummary);
            mapFilesElement.appendChild(mapFileElement);

            mapFileSummary = new ServiceHalfMapFileSummary(this.environmentConfigFilename);
            mapFileElement = doc.createElement("MapFile");
            setSummaryAttributes(mapFileElement, mapFileSummary);
            mapFilesElement.appendChild(mapFileElement);

            mapFileSummary = new ConnectionPointHalfMapFileSummary(this.environmentConfigFilename);
            mapFileElement = doc.createElement("MapFile");
            setSummaryAttributes(mapFileElement, mapFileSummary);
            mapFilesElement.appendChild(mapFileElement);

            addedNodes = true;
        }

        // False only when the first MapFile has an entries attribute and a ConnectionPoint record
        // already exists, which is what lets load skip saving.
        return addedNodes;

    }

    //
    //  Methods to write and save data to configuration file
    //

    public void save() throws AbortOperationException
    {
        // Does nothing before load, when doc is still null.
        if (doc != null)
        {
            XPathUtil.writeXMLDocumentToFile(doc, this.environmentConfigFilename, true);
        }
    }

    //  Map file information methods.

    /**
     * 
     * @param mapFileSummary  The type of the summary is needed to select the correct entry to read.
     * @return the given summary, filled in from the document where available
     */
    public HalfMapFileSummary getMapFileSummary(HalfMapFileSummary mapFileSummary) {
        try {
            // The map type is placed inside single quotes in the XPath predicate. Any failure
            // leaves the summary as passed in: no matching node, a missing attribute, or a null
            // pointer.
            Node mapFileNode = XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='" + mapFileSummary.getMapType() + "']");
            String entries = mapFileNode.getAttributes().getNamedItem("entries").getTextContent();
            String labels = mapFileNode.getAttributes().getNamedItem("labels").getTextContent();
            String timeStamp = mapFileNode.getAttributes().getNamedItem("timeStamp").getTextContent();
            mapFileSummary.setSummary(entries, labels, timeStamp);
        } catch (Exception e) {
            // Be tolerant of failures, return default map file summary.
        }

        return mapFileSummary;
    }

    public ObjectStoreHalfMapFileSummary getMapFileSummary(ObjectStoreHalfMapFileSummary mapFileSummary) {
        try {
            // The type is fixed to ObjectStore here, whatever getMapType returns on the argument.
            Node mapFileNode = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']");
            String entries = mapFileNode.getAttributes().getNamedItem("entries").getTextContent();
            String labels = mapFileNode.getAttributes().getNamedItem("labels").getTextContent();
            String timeStamp = mapFileNode.getAttributes().getNamedItem("timeStamp").getTextContent();
            // If any of the three main attributes is missing, control jumps to the outer catch,
            // and the SubMap details are not read either.
            mapFileSummary.setSummary(entries, labels, timeStamp);

            // Get storage policy map summary details
            Element mapStorageElement = null;
            try {
                mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']/SubMap[@type='StoragePolicy']");
            } catch (XPathExpressionException e) {
                // Treated as missing below.
            }
            if (mapStorageElement != null) {
                // Element.getAttribute returns an empty string for an absent attribute, so a
                // SubMap without counts passes empty strings on.
                entries = mapStorageElement.getAttribute("entries");
                labels = mapStorageElement.getAttribute("labels");
                mapFileSummary.setStoragePolicySummary(entries, labels);
            }
            // else: use the default, no SubMap map file summary exists.

            // Get storage area map summary details
            mapStorageElement = null;
            try {
                mapStorageElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']/SubMap[@type='StorageArea']");
            } catch (XPathExpressionException e) {
                // Treated as missing below.
            }
            if (mapStorageElement != null) {
                entries = mapStorageElement.getAttribute("entries");
                labels = mapStorageElement.getAttribute("labels");
                mapFileSummary.setStorageAreaSummary(entries, labels);
            }
        } catch (Exception e) {
            // Be tolerant of failures, return default map file summary.
        }

        return mapFileSummary;
    }

    public void setMapFileSummary(HalfMapFileSummary summary) {
        String mapType = summary.getMapType();

        try {
            // Only updates an existing MapFile of that type; if none exists, the null cast makes
            // setSummaryAttributes throw, the catch swallows it, and nothing is added.
            Element mapFileElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='" + mapType + "']");
            setSummaryAttributes(mapFileElement, summary);
        } catch (Exception e) {
            // Be tolerant of failures, continue. Cannot update map file.
        }
    }

    public void setMapFileSummary(ObjectStoreHalfMapFileSummary summary) {
        try {
            // Because a matching MapFile element is found, its existing SubMap children are
            // updated in place rather than appended.
            Element mapFileElement = (Element) XPathUtil.getNodeUsingXPath(doc, "/EnvironmentConfig/MapFiles/MapFile[@type='ObjectStore']");
            setSummaryAttributes(mapFileElement, summary);
        } catch (Exception e) {
            // Be tolerant of failures, continue. Cannot update map file.
        }
    }


    public void updateInfo() throws AbortOperationException
    {
        // Each per-type call also saves, so the file is written after every type and once more
        // after the last.
        updateInfo(DeploymentConstants.MapType.OBJECT_STORE);
        updateInfo(DeploymentConstants.MapType.PRINCIPAL);
        updateInfo(DeploymentConstants.MapType.SERVICE);
        updateInfo(DeploymentConstants.MapType.CONNECTION_POINT);
        save();
    }

    public void updateInfo(DeploymentConstants.MapType mapType) throws AbortOperationException
    {
        // Update the environment config xml document details of map files.
        // Must call save to update the environmentConfig.xml file from document.
        if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
            // Each branch builds a fresh summary from the config filename and uses its concrete
            // type, so the matching setMapFileSummary overload is chosen.
            ObjectStoreHalfMapFileSummary mapFileSummary = new ObjectStoreHalfMapFileSummary(this.environmentConfigFilename);
            setMapFileSummary(mapFileSummary);
        } else if (mapType.equals(DeploymentConstants.MapType.PRINCIPAL)) {
            PrincipalHalfMapFileSummary mapFileSummary = new PrincipalHalfMapFileSummary(this.environmentConfigFilename);
            setMapFileSummary(mapFileSummary);
        } else if (mapType.equals(DeploymentConstants.MapType.SERVICE)) {
            ServiceHalfMapFileSummary mapFileSummary = new ServiceHalfMapFileSummary(this.environmentConfigFilename);
            setMapFileSummary(mapFileSummary);
        } else {
            // Any map type not matched above, including one added to MapType later, is handled as
            // a ConnectionPoint summary.
            ConnectionPointHalfMapFileSummary mapFileSummary = new ConnectionPointHalfMapFileSummary(this.environmentConfigFilename);
            setMapFileSummary(mapFileSummary);
        }
        
        // Writes straight away, so a single-type update reaches the file without a separate save
        // call.
        save();
    }
}
