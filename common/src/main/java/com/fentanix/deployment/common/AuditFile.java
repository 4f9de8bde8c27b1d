/*
 * Writes and reads a deployment import audit as XML. In create mode the constructor opens the main
 * file and writes the XML declaration and ImportAudit opening tag. Callers then add Configuration
 * and Summary elements through writeConfiguration and writeSummary, and close appends the closing
 * tag. In read mode the constructor parses the main file with XPath into the configuration and
 * summary fields, which the getters return. In both modes, per-object records go to or come from a
 * second file handled by the inner ImexImportAuditFile, and AuditIterator pulls those records in
 * batches. Errors on opening or parsing are logged rather than thrown, so a failed open leaves
 * null streams and unset fields.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.ImportDeployDataSet;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.imex.ImportAuditRecord;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Handles Deployment import audit. If created with create set, this class writes the
 * configuration and summary to the given file and the object audit to a separate ".xao" file.
 * Otherwise, this class reads in the audit from the given file and its object audit file.
 */
public class AuditFile
{
    /**
        Iterator used to step through audit records in the audit file
     */
    public class AuditIterator implements Iterator<ImportAuditRecord>
    {
        /**
         * Starts past the end, but because items is null the first hasNext call fetches a batch
         * anyway; afterwards currentItem indexes the next record to hand out within items.
         */
        private int currentItem = ITEMS_TO_READ;
        private ImportAuditRecord[] items = null;

        /**
         * Fetches a new batch only once the current one is used up, so repeated hasNext calls
         * without next skip no records. Every iterator pulls from the same importObjectFile, so
         * two iterators share one read position. Example: if getAuditRecords returns 10 records,
         * then 3, then an empty array, next yields 13 records and then hasNext turns false.
         */
        private void getNextBatch()
        {
            if (importObjectFile != null &&
                (items == null || currentItem >= items.length))
            {
                items = importObjectFile.getAuditRecords();
                currentItem = 0;
            }
        }

        @Override
        public boolean hasNext()
        {
            getNextBatch();
            if (items != null && items.length > 0)
                return true;
            return false;
        }

        @Override
        public ImportAuditRecord next()
        {
            // Returns null instead of throwing NoSuchElementException once records run out, so
            // callers loop on hasNext or test for null.
            if (hasNext())
                return items[currentItem++];
            return null;
        }
        
        @Override
        public void remove()
        {
            throw new RuntimeException("Remove not supported.");
        }
    }

    private static BaseLogger logger = BaseLogger.getBaseLogger(
                                        ImportDeployDataSet.class, SubSystem.FDM);

    /**
     * Batch size asked of readObjects on each getAuditRecords call.
     */
    private static final int ITEMS_TO_READ = 10;
    private static final String  newLine = System.getProperty("line.separator");
    /**
     * Dates are written and parsed as UTC timestamps with milliseconds; the literal Z in the
     * pattern is only accurate because the static block fixes the zone to GMT. One instance is
     * shared for both writing and reading.
     */
    private static final DateFormat DATE_FORMAT = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * outputStream is set only in create mode and inputStream only in read mode; the write methods
     * test outputStream, so in read mode they update fields without writing anything.
     */
    private FileOutputStream outputStream = null;
    private FileInputStream inputStream = null;        
    /**
     * Handles the .xao object records; null if the main file could not be opened or loaded, and
     * null again after close.
     */
    private ImexImportAuditFile importObjectFile = null;
    /**
     * configFileName keeps the constructor argument; objectFileName starts as the derived .xao
     * name, but in read mode loadData replaces it with the name stored in the audit.
     */
    private String configFileName = null;
    private String objectFileName = null;

    // Configuration
    private Date dateCreated;
    private String createdOnHost;
    private String deployDataSetPath;
    private Date deployDataSetDate;
    private OperationInfo operationInfo;
    private String deploymentOperationXML;
    private String environmentName;
    private ConnectionInfo connectionInfo;
    private HashMap<String,String> objectStores;
    private ImportOptionSet savedOptionSet;
    private ImportOptionSet mergedOptionSet;

    // Summary
    private long objectsCreated;
    private long objectsUpdated;
    private long objectsSkipped;
    private long objectsWithError;
    private long elapsedTime;
    private String resultStatus;

    public AuditFile(String fileName)
    {
        this(fileName, false);
    }

    public AuditFile(String fileName, boolean create)
    {
        configFileName = fileName;
        // The object file name is whatever Util.getFilenameWithoutExtension returns for the main
        // name, with .xao appended.
        objectFileName = Util.getFilenameWithoutExtension(fileName) + ".xao";
        try
        {
            if (create)
            {
                outputStream = new FileOutputStream(fileName);
                // Writes the declaration and root opening tag at once, so the Configuration and
                // Summary added later land inside the root element.
                writeAuditStart();
            }
            else
            {
                inputStream = new FileInputStream(fileName);
                // loadData may replace objectFileName with the name recorded in the audit, which
                // is why the object file is opened only after this step.
                loadData();
            }
            // ImexImportAuditFile catches its own open errors, so this yields a non-null object
            // even when the .xao file is missing; the line is skipped only when opening or loading
            // the main file throws.
            importObjectFile = new ImexImportAuditFile(objectFileName, create);                
        }
        catch (FileNotFoundException e)
        {
            // Neither exception is rethrown; the instance is still built with null streams and a
            // null importObjectFile, so iterator returns null and the write methods do nothing.
            inputStream = null;
            outputStream = null;
            logger.error("File not found exception on opening audit file: ", e);
            e.printStackTrace();
        }
        catch (AbortOperationException e)
        {
            // The input stream was already open when parsing failed, so it is closed here before
            // being dropped.
            Util.closeQuietly(inputStream);
            inputStream = null;
            outputStream = null;
            logger.error("Not able to open or read XML from audit file: ", e);
            e.printStackTrace();
        }
    }

    public Date getDateCreated()
    { return dateCreated; }

    public String getCreatedOnHost()
    { return createdOnHost; }

    public String getDeployDataSetPath()
    { return deployDataSetPath; }

    public Date getDeployDataSetDate()
    { return deployDataSetDate; }

    public OperationInfo getOperationInfo()
    { return operationInfo; }

    /**
     * Filled only by writeConfiguration; loadData does not set it, so an audit opened for reading
     * returns null here.
     */
    public String getDeploymentOperation()
    { return deploymentOperationXML; }

    public String getEnvironmentName()
    { return environmentName; }

    public ConnectionInfo getConnectionInfo()
    { return connectionInfo; }

    /**
     * Returns the stored map itself, so changes by the caller affect this audit's state.
     */
    public HashMap<String,String> getObjectStores()
    { return objectStores; }

    public ImportOptionSet getSavedOptionSet()
    { return savedOptionSet; }

    public ImportOptionSet getMergedOptionSet()
    { return mergedOptionSet; }

    public long getObjectsCreated()
    { return objectsCreated; }

    public long getObjectsUpdated()
    { return objectsUpdated; }

    public long getObjectsSkipped()
    { return objectsSkipped; }

    public long getObjectsWithError()
    { return objectsWithError; }

    public long getElapsedTime()
    { return elapsedTime; }

    public String getResultStatus()
    { return resultStatus; }

    /**
     * These package-private setters change fields only and write nothing to the file.
     */
    void setDateCreated(Date dateCreated)
    { this.dateCreated = dateCreated; }

    void setCreatedOnHost(String createdOnHost)
    { this.createdOnHost = createdOnHost; }

    void setDeployDataSetPath(String deployDataSetPath)
    { this.deployDataSetPath = deployDataSetPath; }

    void  setDeployDataSetDate(Date deployDataSetDate)
    { this.deployDataSetDate = deployDataSetDate; }

    void setOperationInfo(OperationInfo operationInfo)
    { this.operationInfo = operationInfo; }

    void setDeploymentOperation(String deploymentOperation)
    { this.deploymentOperationXML = deploymentOperation; }

    void setEnvironmentName(String environmentName)
    { this.environmentName = environmentName;  }

    void setConnectionInfo(ConnectionInfo connectionInfo)
    { this.connectionInfo = connectionInfo; }

    void setObjectStores(HashMap<String,String> objectStores)
    { this.objectStores = objectStores; }

    void setSavedOptionSet(ImportOptionSet savedOptionSet)
    { this.savedOptionSet = savedOptionSet; }

    void setMergedOptionSet(ImportOptionSet mergedOptionSet)
    { this.mergedOptionSet = mergedOptionSet; }

    void setObjectsCreated(long objectsCreated)
    { this.objectsCreated = objectsCreated; }

    void setObjectsUpdated(long objectsUpdated)
    { this.objectsUpdated = objectsUpdated; }

    void setObjectsSkipped(long objectsSkipped)
    { this.objectsSkipped = objectsSkipped; }

    void setObjectsWithError(long objectsWithError)
    { this.objectsWithError = objectsWithError; }

    void setElapsedTime(long elapsedTime)
    { this.elapsedTime = elapsedTime; }

    void setResultStatus(String resultStatus)
    { this.resultStatus = resultStatus; }

    /**
     * Returns null rather than an empty iterator when no object file is open, so callers must
     * check for null.
     */
    public AuditIterator iterator()
    {
        if (importObjectFile != null)
        {
            return new AuditIterator();
        }
        return null;
    }

    /**
     * Reads the whole main file into a DOM and fills the configuration and summary fields; XPath
     * errors become AbortOperationException, which the constructor catches.
     */
    private void loadData() throws AbortOperationException
    {
        InputSource inputSource = new InputSource(inputStream);
        Document cmdDoc = XPathUtil.loadXMLDocument(inputSource, false, false);
        try
        {
            Node nodeAudit = XPathUtil.getNodeUsingXPath(cmdDoc, "/ImportAudit");
            String version = valueOf(XPathUtil.getNodeUsingXPath(nodeAudit, "@version"));
            // A version mismatch is only logged; loading goes on with whatever elements match.
            if (!"5.2.1".equals(version))
            {
                logger.error("Incorrect version of audit file.  May not be properly loaded.");
            }
            Node nodeConfig = XPathUtil.getNodeUsingXPath(nodeAudit, "Configuration");
            // Overwrites the derived name, so the object file opened afterward is the one recorded
            // in the audit.
            objectFileName = valueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "AuditedObjectsFileName"));
            dateCreated = dateValueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "DateCreated"));
            createdOnHost = valueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "CreatedOnHost"));
            deployDataSetPath = valueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "DeployDataSetPath"));
            deployDataSetDate = dateValueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "DeployDataSetDate"));
            Node nodeOperation = XPathUtil.getNodeUsingXPath(nodeConfig, "DeploymentOperation");
            // A missing or empty DeploymentOperation element leaves operationInfo null; when
            // present, its options stay null unless an ImportDeployDataSet child exists.
            if (nodeOperation != null && nodeOperation.hasChildNodes())
            {
                operationInfo = new OperationInfo(valueOf(XPathUtil.getNodeUsingXPath(nodeOperation, "@version")),
                                                  valueOf(XPathUtil.getNodeUsingXPath(nodeOperation, "@deploymentTreeLocation")),
                                                  null);
                ImportOptionSet operationOptions = null;
                Node nodeImport = XPathUtil.getNodeUsingXPath(nodeOperation, "ImportDeployDataSet");
                if (nodeImport != null)
                {
                    operationOptions = new ImportOptionSet(true);
                    operationOptions.loadOptionsFromNode(nodeImport);
                    operationInfo.setOperationOptions(operationOptions);
                }
            }
            else
            {
                operationInfo = null;
            }
            environmentName = valueOf(XPathUtil.getNodeUsingXPath(nodeConfig, "EnvironmentName"));
            Node nodeConnectionInfo = XPathUtil.getNodeUsingXPath(nodeConfig, "ConnectionInfo");
            // An absent Port element gives a null port, which matches writeConfiguration leaving
            // out an empty port.
            if (nodeConnectionInfo != null && nodeConnectionInfo.hasChildNodes())
            {
                connectionInfo = new ConnectionInfo(valueOf(XPathUtil.getNodeUsingXPath(nodeConnectionInfo, "UserName")),
                                                    valueOf(XPathUtil.getNodeUsingXPath(nodeConnectionInfo, "ApplicationServerType")),
                                                    valueOf(XPathUtil.getNodeUsingXPath(nodeConnectionInfo, "Server")),
                                                    valueOf(XPathUtil.getNodeUsingXPath(nodeConnectionInfo, "Port")),
                                                    valueOf(XPathUtil.getNodeUsingXPath(nodeConnectionInfo, "URL")));
            }
            else
            {
                connectionInfo = null;
            }            
            // Object stores without an Id are skipped, a missing Name is stored as an empty
            // string, and a repeated Id keeps the last Name seen.
            NodeList nodeObjectStores = XPathUtil.getNodesUsingXPath(nodeConfig, "ObjectStoreInfo/ObjectStore");
            int numOSes = nodeObjectStores.getLength();
            objectStores = new HashMap<String,String>(numOSes);
            for (int i = 0; i < numOSes; i++)
            {
                Node nodeOS = nodeObjectStores.item(i);
                String id = valueOf(XPathUtil.getNodeUsingXPath(nodeOS, "Id"));
                String name = valueOf(XPathUtil.getNodeUsingXPath(nodeOS, "Name"));
                if (id != null)
                {
                    objectStores.put(id, name != null ? name : "");
                }
            }
            // Both option sets come back null when their element is missing or empty, so callers
            // must test before use.
            Node nodeMergedOptionSet = XPathUtil.getNodeUsingXPath(nodeConfig, "MergedOptionSet");
            if (nodeMergedOptionSet != null && nodeMergedOptionSet.hasChildNodes())
            {
                mergedOptionSet = new ImportOptionSet(true);
                mergedOptionSet.loadOptionsFromNode(nodeMergedOptionSet);
            }
            else
            {
                mergedOptionSet = null;
            }                
            Node nodeSavedImportOptionSet = XPathUtil.getNodeUsingXPath(nodeConfig, "SavedImportOptionSet");
            if (nodeSavedImportOptionSet != null && nodeSavedImportOptionSet.hasChildNodes())
            {
                savedOptionSet = new ImportOptionSet(true);
                savedOptionSet.loadOptionsFromNode(nodeSavedImportOptionSet);
            }
            else
            {
                savedOptionSet = null;
            }                
            Node nodeSummary = XPathUtil.getNodeUsingXPath(nodeAudit, "Summary");
            // Missing or non-numeric counts become -1 through longValueOf, so -1 here marks an
            // unreadable value rather than a count.
            objectsCreated = longValueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ObjectsCreated"));
            objectsUpdated = longValueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ObjectsUpdated"));
            objectsSkipped = longValueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ObjectsSkipped"));
            objectsWithError = longValueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ObjectsWithError"));
            elapsedTime = longValueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ElapsedTime"));
            resultStatus = valueOf(XPathUtil.getNodeUsingXPath(nodeSummary, "ResultStatus"));
        }
        catch (XPathExpressionException e)
        {
            throw new AbortOperationException(e.getMessage(), e);
        }
    }

    /**
     * Gives null when the XPath matched nothing, which lets callers treat absent elements as null.
     */
    private static String valueOf(Node node)
    {
        return node != null ? node.getTextContent() : null;
    }

    /**
     * Ampersands are replaced first so the ampersands added by the later replacements are not
     * escaped again; for example a<b&c becomes a&lt;b&amp;c.
     */
    private static String escapeXml(String s)
    {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    
    /**
     * Returns null both for a missing element and for text that does not match DATE_FORMAT.
     */
    private static Date dateValueOf(Node node)
    {
        String val = valueOf(node);
        if (val == null)
            return null;
        try
        {
            return DATE_FORMAT.parse(val);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Example: text 42 gives 42, while a missing node or text such as 4.2 gives -1.
     */
    private static long longValueOf(Node node)
    {
        String val = valueOf(node);
        if (val == null)
            return -1;
        
        try
        {
            return new Long(val);
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    
    /**
     * Stores the values in the fields and then serializes them, so the getters match what was
     * written. Each call appends another Configuration element to the file.
     */
    public void writeConfiguration(Date dateCreated, String createdOnHost, 
            String deployDataSetPath, Date deployDataSetDate,
            String operation, String environmentName,
            ConnectionInfo connectionInfo, HashMap<String,String> objectStores,
            ImportOptionSet savedOptionSet, ImportOptionSet mergedOptionSet)
    {
        this.dateCreated = dateCreated;
        this.createdOnHost = createdOnHost;
        this.deployDataSetPath = deployDataSetPath;
        this.deployDataSetDate = deployDataSetDate;
        this.deploymentOperationXML = operation;
        this.environmentName = environmentName;
        this.connectionInfo = connectionInfo;
        // The caller's map is kept by reference and iterated when the configuration is written.
        this.objectStores = objectStores;
        // Make sure we have a full option set
        this.mergedOptionSet = new ImportOptionSet();
        // The merged set is always a fresh object, so a null argument still produces a
        // MergedOptionSet element; only a non-null argument is copied in through copyWithDefaults.
        if (mergedOptionSet != null)
        {
            this.mergedOptionSet.copyWithDefaults(mergedOptionSet);
        }
        if (savedOptionSet != null)
        {
            // A null argument clears any earlier saved set, so no SavedImportOptionSet element is
            // written.
            this.savedOptionSet = savedOptionSet.clone();
        }
        else
        {
            this.savedOptionSet = null;
        }            

        writeConfiguration();
    }

    
    /**
     * Both dates must be non-null here, since DATE_FORMAT.format fails on null. File name, host,
     * data set path and object stores are escaped, other values are inserted as they are, and a
     * null string is written as the text "null".
     */
    private void writeConfiguration()
    {        
        // Does nothing in read mode or when the file could not be created, since outputStream is
        // then null.
        if (outputStream != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Configuration>");
            sb.append("<AuditedObjectsFileName>" + escapeXml(objectFileName) + "</AuditedObjectsFileName>");
            sb.append("<DateCreated>" + DATE_FORMAT.format(dateCreated) + "</DateCreated>");
            sb.append("<CreatedOnHost>" + escapeXml(createdOnHost) + "</CreatedOnHost>");
            sb.append("<DeployDataSetPath>" + escapeXml(deployDataSetPath) + "</DeployDataSetPath>");
            sb.append("<DeployDataSetDate>" + DATE_FORMAT.format(deployDataSetDate) + "</DeployDataSetDate>");
            // Only the text from the first <DeploymentOperation onward is inserted, which drops
            // any leading prefix such as an XML declaration; if the marker is absent, nothing is
            // written for the operation. The inserted text is not escaped, so it must already be
            // well-formed XML.
            if (deploymentOperationXML != null)
            {
                int start = deploymentOperationXML.indexOf("<DeploymentOperation");
                if (start >= 0)
                {
                    sb.append(deploymentOperationXML.substring(start));
                }
            }
            sb.append("<EnvironmentName>" + environmentName + "</EnvironmentName>");
            if (connectionInfo != null)
            {
                sb.append("<ConnectionInfo>");
                sb.append("<UserName>" + connectionInfo.getUserName() + "</UserName>");
                sb.append("<ApplicationServerType>" + connectionInfo.getApplicationServerType() + "</ApplicationServerType>");
                sb.append("<Server>" + connectionInfo.getServer() + "</Server>");
                String port = connectionInfo.getPort();
                // The Port element is left out for a null or empty port, and loadData then reads
                // the port back as null.
                if (port != null && !port.isEmpty())
                {
                    sb.append("<Port>" + connectionInfo.getPort() + "</Port>");
                }
                sb.append("<URL>" + connectionInfo.getUrl() + "</URL>");
                sb.append("</ConnectionInfo>");
            }
            if (objectStores != null)
            {
                sb.append("<ObjectStoreInfo>");
                // HashMap iteration order sets the ObjectStore order in the file; loadData reads
                // them back into a map by Id, so the order carries no meaning.
                Iterator<Map.Entry<String,String>> iterOS = objectStores.entrySet().iterator();
                while (iterOS.hasNext())
                {
                    Map.Entry<String, String> osEntry= iterOS.next();
                    sb.append("<ObjectStore>");
                    sb.append("<Id>" + escapeXml(osEntry.getKey()) + "</Id>");
                    sb.append("<Name>" + escapeXml(osEntry.getValue()) + "</Name>");
                    sb.append("</ObjectStore>");
                }
                sb.append("</ObjectStoreInfo>");
            }
            if (mergedOptionSet != null)
            {
                sb.append("<MergedOptionSet>");
                mergedOptionSet.makeOptionNodeStrings(sb, "");
                sb.append("</MergedOptionSet>");
            }
            if (savedOptionSet != null)
            {
                sb.append("<SavedImportOptionSet>");
                savedOptionSet.makeOptionNodeStrings(sb, "");
                sb.append("</SavedImportOptionSet>");
            }
            sb.append("</Configuration>");
            writeToAudit(sb.toString());
        }
    }

    /**
     * status must be non-null; the name of its operation status enum is stored as resultStatus,
     * the string loadData later reads back. Each call appends another Summary element.
     */
    public void writeSummary(
            long objectsCreated, long objectsUpdated, 
            long objectsSkipped, long objectsWithError, 
            long elapsedTime, Status status)
    {
        this.objectsCreated = objectsCreated;
        this.objectsUpdated = objectsUpdated;
        this.objectsSkipped = objectsSkipped;
        this.objectsWithError = objectsWithError;
        this.elapsedTime = elapsedTime;
        this.resultStatus = status.getOpStatus().name();
        writeSummary();
    }

    private void writeSummary()
    {
        if (outputStream != null)
        {
            StringBuffer sb = new StringBuffer();
            sb.append("<Summary>");
            sb.append("<ObjectsCreated>" + objectsCreated + "</ObjectsCreated>");
            sb.append("<ObjectsUpdated>" + objectsUpdated + "</ObjectsUpdated>");
            sb.append("<ObjectsSkipped>" + objectsSkipped + "</ObjectsSkipped>");
            sb.append("<ObjectsWithError>" + objectsWithError + "</ObjectsWithError>");
            sb.append("<ElapsedTime>" + elapsedTime + "</ElapsedTime>");
            sb.append("<ResultStatus>" + resultStatus + "</ResultStatus>");
            sb.append("</Summary>");
            writeToAudit(sb.toString());
        }
    }

    /**
     * Encodes as UTF-8 to match the declaration written by writeAuditStart. IO errors are logged
     * and swallowed, so callers never see a failed write. Callers guard outputStream against null,
     * except writeAuditStart, which runs right after the stream is opened.
     */
    private void writeToAudit(String text)
    {
        try
        {
            outputStream.write(text.getBytes("UTF-8"));
        }
        catch (IOException e)
        {
            logger.error("IO error in WriteAuditConfiguration: ", e);
            e.printStackTrace();
        }
    }

    private void writeAuditStart()
    {
        writeToAudit("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
        // This version string is the one loadData checks for when reading.
        writeToAudit("<ImportAudit version=\"5.2.1\">" + newLine);
    }

    /**
     * Called only from close, so the root element is closed once, just before the stream itself is
     * closed.
     */
    private void writeAuditEnd()
    {
        writeToAudit("</ImportAudit>");
    }

    /**
     * Closes first so the streams are released and the root tag is written before both files are
     * removed; exceptions from close are ignored so deletion is still attempted.
     */
    public void delete()
    {
        try
        {
            close();
        }
        catch (Exception e)
        {
        }
        // In read mode this is the object file name recorded in the audit, not the one derived
        // from the main file name.
        if (objectFileName != null && Util.fileExists(objectFileName))
        {
            Util.fileDelete(objectFileName);
        }
        if (configFileName != null && Util.fileExists(configFileName))
        {
            Util.fileDelete(configFileName);
        }
    }

    /**
     * Closes the object file, then the input, then the output; each field is set to null after
     * closing, so a second call skips streams already closed.
     */
    public void close()
    {
        try
        {
            if (importObjectFile != null)
            {
                importObjectFile.close();
                importObjectFile = null;
            }
            if (inputStream != null)
            {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null)
            {
                // The closing root tag must be written while the stream is still open; once
                // outputStream is null, later write calls write nothing.
                writeAuditEnd();
                outputStream.close();
                outputStream = null;                
            }
        }
        catch (IOException e)
        {
            logger.error("IO Exception on closing audit file: ", e);
            e.printStackTrace();
        }
    }

    /**
     * Null when the main file could not be opened or loaded, and after close.
     */
    public ImportAuditFile getImportObjectFile() {
        return importObjectFile;
    }

    /**
     * Holds the version, deployment tree location and optional import options from a
     * DeploymentOperation element; loadData creates it with null options and sets them only when
     * an ImportDeployDataSet child is present.
     */
    public static class OperationInfo
    {
        private String version;
        private String deploymentTreeLocation;
        private ImportOptionSet operationOptions;

        OperationInfo(String version, String deploymentTreeLocation,
                ImportOptionSet operationOptions)
        {
            this.version = version;
            this.deploymentTreeLocation = deploymentTreeLocation;
            this.operationOptions = operationOptions;
        }

        public String getVersion() { return version; }

        public String getDeploymentTreeLocation() { return deploymentTreeLocation; }

        public ImportOptionSet getOperationOptions() { return operationOptions; }

        void setVersion(String version) { this.version = version; }

        void setDeploymentTreeLocation(String deploymentTreeLocation)
        { this.deploymentTreeLocation = deploymentTreeLocation; }

        void setOperationOptions(ImportOptionSet operationOptions) 
        { this.operationOptions = operationOptions; }
    }

    /**
     * Holds connection details written to and read from the ConnectionInfo element; every value is
     * kept as a string, including the port, which may be null or empty.
     */
    public static class ConnectionInfo
    {
        private String userName;
        private String applicationServerType;
        private String server;
        private String port;
        private String url;

        public ConnectionInfo(String userName, String applicationServerType,
                String server, String port, String url)
        {
            this.userName = userName;
            this.applicationServerType = applicationServerType;
            this.server = server;
            this.port = port;
            this.url = url;
        }

        public String getUserName() { return userName; }

        public String getApplicationServerType() { return applicationServerType; }

        public String getServer() { return server; }

        public String getPort() { return port; }

        public String getUrl() { return url; }

        void setUserName(String userName) { this.userName = userName; }

        void setApplicationServerType(String applicationServerType)
        {
            this.applicationServerType = applicationServerType;
        }

        void setServer(String server) { this.server = server; }

        void setPort(String port) { this.port = port; }

        void setUrl(String url) { this.url = url; }
    }

    /**
     * Subclass of ImportAuditFile over the .xao object file; it owns the stream passed to init and
     * gives AuditIterator batched reads through getAuditRecords, using the outer class's logger
     * and batch size.
     */
    public class ImexImportAuditFile extends ImportAuditFile
    {
        private FileOutputStream fileOutputStream = null;
        private FileInputStream fileInputStream = null;
        

        ImexImportAuditFile(String fileName)
        {
            this(fileName, false);
        }
        
        /**
         * In create mode the stream is handed to init for writing, otherwise for reading. Open and
         * XML errors are logged, not thrown, so the object is built even when the file cannot be
         * used, and its streams are then null.
         */
        ImexImportAuditFile(String fileName, boolean create)
        {
            try
            {
                if (create)
                {
                    fileOutputStream = new FileOutputStream(fileName);
                    init(fileOutputStream);
                }
                else
                {
                    fileInputStream = new FileInputStream(fileName);
                    init(fileInputStream);
                }
            }
            catch (FileNotFoundException e)
            {
                fileInputStream = null;
                fileOutputStream = null;
                logger.error("File not found exception on opening audit file: ", e);
                e.printStackTrace();
            }
            catch(XMLStreamException e)
            {
                // Either stream may be the one opened before init failed, so both are closed
                // quietly.
                Util.closeQuietly(fileInputStream);
                Util.closeQuietly(fileOutputStream);
                fileInputStream = null;
                fileOutputStream = null;
                logger.error("XML Exception on opening audit file: ", e);
                e.printStackTrace();
            }
        }

        /**
         * Asks readObjects for ITEMS_TO_READ records; the method is private, but AuditIterator can
         * reach it because both are nested in the same outer class.
         */
        private ImportAuditRecord[] getAuditRecords()
        {
            ImportAuditRecord[] objects = readObjects(ITEMS_TO_READ);
            return objects;
        }

        /**
         * Closes the base class first, then whichever stream this object opened.
         */
        @Override
        protected void close() 
        {
            try
            {
                super.close();
                if (fileInputStream != null)
                    fileInputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
            catch(XMLStreamException e)
            {
                logger.error("XML Exception on closing audit file: ", e);
                e.printStackTrace();
            }
            catch (IOException e)
            {
                logger.error("IO Exception on closing audit file: ", e);
                e.printStackTrace();
            }
        }
    }
}
