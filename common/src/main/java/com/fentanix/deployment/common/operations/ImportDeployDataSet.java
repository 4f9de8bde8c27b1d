/*
 * Imports a deployment dataset into a target environment in two phases: workflow configuration
 * files from the dataset folder are loaded into workflow sessions, then the objects in
 * deployDataSet1.xml are imported through an Importer. performOperation reads the environment
 * settings, logs in through CPEDomain, and runs importPEAssets and then processImport, logging out
 * afterwards whatever happens. processImport turns the ImportOptionSet into import flags, may look
 * up a storage policy named through the dataset catalog, may write an audit file, and runs object
 * scripts before and after the import. Both phases add to one shared status, so the items changed
 * by the workflow phase count toward the final success total. performOperation2 runs only the
 * object import, on a connection and domain the caller supplies, and createDeployOpFile writes an
 * operation file that names the environment, option set path and dataset.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ImportStream;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.AuditFile;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.DataSetCatalog;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImexImportController;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.ObjectStoreHalfMapLoader;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.ScriptManager;
import com.fentanix.deployment.common.SequentialFilesIterator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XSLTUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpWithCPEDomain;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.imex.ImportOptions;
import com.fentanix.imex.ImportUpdate;
import com.fentanix.imex.Importer;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWXMLConfiguration;
import filenet.vw.base.VWString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**

 Import Deployment Dataset Operation
 
 Imports a deployment dataset, including its workflow configuration,
 into the target environment.
 
 */
public class ImportDeployDataSet
        extends DeploymentOpWithCPEDomain implements IEnums {
    //--------------------------------------------------------------------------
    // Inner Class: ICallback
    //--------------------------------------------------------------------------
    /**
     
     Callback used for reporting the progress of an import.
     */
    public static interface ICallback {
        /**
         
         When an import is in progress, this callback
         provides status about the state of the import.
         
         @param count total count of objects
         @param i current index
         @param importSuccessCount count of objects import successfully
         @param filterFailCount count of objects that failed to be filtered
         @param importFailCount count of objects that failed to be imported
         */
        public void callback(
                long count,
                long i,
                long importSuccessCount,
                long filterFailCount,
                long importFailCount);
    }

    /**
     
     Returns the current callback object.
     */
    public ICallback getCallBack() {
        // Returns the callback given to the two-argument constructor; it is null for the
        // single-argument and Node constructors, which never assign it.
        return callback;
    }

    /*
     ----------------------------------------
     Variables
     ----------------------------------------
     */
    protected ICallback callback = null;
    private static BaseLogger logger = BaseLogger.getBaseLogger(ImportDeployDataSet.class,
            SubSystem.FDM);
    /**
     * Used as the element name of the operation written by createDeployOpFile, so renaming the
     * class changes the tag it writes.
     */
    public static String OPERATION_NAME = ImportDeployDataSet.class.
            getSimpleName();
    /**
     * Filled by loadDataSetCatalog from the catalog file beside the dataset XML, and null when
     * that file is absent; processImport reads it to find the object store that holds the storage
     * policy.
     */
    private DataSetCatalog catalog = null;
    /**
     * Created by initializeAuditFile only for the AuditOnly and ImportWithAudit options;
     * processImport closes it in its finally block and may delete it when the import did not
     * succeed.
     */
    private AuditFile auditFile = null;
    protected VWSession vwSession = null;
    /**
     * Chunk size, in characters, for reading the executor's command file into the audit
     * configuration.
     */
    private static final int BUFFER_SIZE = 1024;



    public VWSession getVWSession() {
        return this.vwSession;
    }

    /** Constructor for deserialization.

     */
    public ImportDeployDataSet(Node argNode)
            throws XPathExpressionException,
            AbortOperationException {
        // Builds the operation from an XML node through the superclass; no callback is set on this
        // path.
        super(InternalOpType.IMPORT, argNode);
    }

    /**
     
     Constructor
     
     @param options Import options to use
     */
    public ImportDeployDataSet(ImportOptionSet options) {
        // Delegates with a null callback, so progress is not reported through an ICallback.
        this(options,
                null);
    }

    //--------------------------------------------------------------------------
    // Constructor
    //--------------------------------------------------------------------------

    /**
     
     Constructor
     
     @param options Import options to use
     @param callback Callback used for reporting progress
     */
    public ImportDeployDataSet(ImportOptionSet options,
                               ICallback callback) {
        super(InternalOpType.IMPORT);
        // The option set is loaded before it is stored, so options must not be null; a null value
        // throws a NullPointerException here.
        options.loadOptionSet();
        this.options = options;
        this.callback = callback;
    }

    /**
     
     @param operationsFile
     @param treeLocation
     @param environment
     @param io
     @throws AbortOperationException
     */
    public static void createDeployOpFile(String operationsFile,
                                          String treeLocation,
                                          String environment,
                                          ImportOptionSet io)
            throws AbortOperationException {
        // write xml header with the tree location
        io.setEnvironment(environment);
        // The platform line separator ends each element line, so the written file uses the local
        // line ending.
        String nl = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        sb.append(DeploymentOp.getOperationXmlHeader(treeLocation));
        // Opens the operation element across two lines, writing "\t<" plus OPERATION_NAME plus a
        // newline, then ">" plus a newline on the next append.
        sb.append(new StringBuilder("\t<").append(OPERATION_NAME).append(nl).
                toString());
        sb.append(new StringBuilder(">").append(nl).toString());
        // write out only the basic import options
        ImportOptionSet minimalOptionSet = new ImportOptionSet();
        // set the basic ones: env, optionSetPath, and deployDataSet
        minimalOptionSet.setEnvironment(io.getEnvironment());
        // Only the environment, option-set path and dataset path are copied; other values held in
        // io are not written to the file.
        minimalOptionSet.setOptionSetPath(io.getOptionSetPath());
        minimalOptionSet.setDeployDataSet(io.getDeployDataSet());
        // The option nodes are indented by two tabs so that they sit inside the operation element.
        minimalOptionSet.makeOptionNodeStrings(sb,
                "\t\t");
        // write xml footer
        sb.append(new StringBuilder("\t</").append(OPERATION_NAME).append(">").
                append(nl).toString());
        sb.append(DeploymentOp.getOperationXmlFooter());
        String fileData = sb.toString();
        // The header, operation element and footer are written as one string to operationsFile.
        writeDeploymentOperationFile(operationsFile,
                fileData);
    }

    /**
     * Runs the superclass step, reads the environment named by the options, logs in, and then runs
     * the workflow phase and the object import in that order.
     */
    @Override
    public void performOperation(Executor ex,
                                 Shell shell,
                                 Display disp,
                                 IProgressMonitor monitor,
                                 String... passwordParms)
            throws AbortOperationException {
        super.performOperation(ex,
                shell,
                disp,
                monitor,
                passwordParms);
        // get xml config information (environment set by -e)
        environmentConfig = this.getEnvironmentConfig(getTreeLocation(),
                options.getEnvironment());
        // retrieve information of the given environment
        String p8URL = environmentConfig.getURL();
        String username = environmentConfig.getUsername();
        String password = this.getPassword(environmentConfig);
        String appServer =
                environmentConfig.getApplicationServer();
        // create the CPEDomain object
        cpedom = new CPEDomain(appServer,
                username,
                password,
                p8URL,
                monitor);
        // login is important
        boolean loggedin = cpedom.login();
        // Nothing is imported unless login succeeds; a failed login raises an abort whose message
        // carries the URL and username.
        if (loggedin) {
            logger.debug("\n\tSuccessfully logged in");
            Connection conn = cpedom.getConnection();
            Domain domain = cpedom.getDomain(false);
            options.getTransferWorkflows().booleanValue();
            // The finally block logs out once login has succeeded, even when either phase throws.
            try {
                // transfer the PE data
                try {
                    // The workflow phase runs first, and an abort from it is wrapped in a
                    // phase-specific message so the caller can tell which phase failed.
                    importPEAssets(cpedom,
                            options);
                }
                catch (AbortOperationException e) {
                    String errorMsg = Messages.ImportDeployDataSet_0;
                    throw new AbortOperationException(errorMsg,
                            e);
                }
                // The object import is skipped when the status is already FAILED at this point.
                if (status.getOpStatus() != OpStatus.FAILED) {
                    try {
                        // if the PE import did not fail, import into the target store
                        processImport(conn,
                                domain,
                                options);

                    }
                    catch (AbortOperationException e) {
                        String errorMsg = Messages.ImportDeployDataSet_1;
                        throw new AbortOperationException(errorMsg,
                                e);
                    }
                }
            }
            finally {
                if (cpedom != null) {
                    // Ends the session opened by cpedom.login above.
                    cpedom.logout();
                }
            }
        }
        else {
            String msg = NLS.
                    bind(Messages.ExportDataProcessor_73,
                    p8URL,
                    username);
            throw new AbortOperationException(msg);
        }
    }

    //--------------------------------------------------------------------------
    // Handle process workflows
    //--------------------------------------------------------------------------

    /**
     This method imports the workflow configuration files of the dataset
     @param cpEDom
     @param importOptions
     @throws com.fentanix.deployment.engine.AbortOperationException
     */
    private void importPEAssets(CPEDomain cpEDom,
                                ImportOptionSet importOptions)
            throws AbortOperationException {
        // One workflow session is looked up for each file, because each file names its own
        // connection point.
        VWSession session;
        String resourceString;
        // check the audit only option
        if (importOptions != null) {
            // If Audit only is selected, do not transfer workflows
            if (ImportOptionSet.AuditOption.AuditOnly == importOptions.
                    getAuditOption()) {
                // In an audit-only run no workflow configuration is changed; the method returns
                // before touching any file.
                logger.info(Messages.ImportDeployDataSet_2);
                return;
            }
        }
        // iterate over the sequentially numbered PE files of the dataset
        String nameOfFileFromDeployExport = "deployDataSetPE";
        String nameSuffix = "xml";
        String deployDatasetPath = importOptions.getDeployDataSet();
        // Walks the dataset folder for files built from the prefix "deployDataSetPE" and the
        // suffix "xml", stopping when hasNext reports false.
        SequentialFilesIterator sqfi =
                new SequentialFilesIterator(deployDatasetPath,
                nameOfFileFromDeployExport,
                nameSuffix);
        while (sqfi.hasNext()) {
            File f = sqfi.next();
            String importFile = f.getAbsolutePath();
            // The connection point comes from the sourceCP attribute on the file's root
            // eProcessConfiguration element, so files from different sources go to different
            // sessions.
            String connectionPointName =
                    XSLTUtil.getStringValFromXMLFileUsingXSLString(importFile,
                    "/eProcessConfiguration/@sourceCP");
            session =
                    cpEDom.
                    getVWSessionForConnectionPointName(connectionPointName);
            int option;
            // Overwrite maps to option 1 and Merge to option 2; any other value aborts the whole
            // phase with an exception that has no message.
            if (importOptions.getWorkflowConfigurationOption()
                    == ImportOptionSet.WorkflowConfigurationOption.Overwrite) {
                option = 1;
            }
            else if (importOptions.getWorkflowConfigurationOption()
                    == ImportOptionSet.WorkflowConfigurationOption.Merge) {
                option = 2;

            }
            else {
                // shouldn't ever happen.
                throw new AbortOperationException();
            }
            // The import returns human-readable progress text, from which the count of changed
            // items is parsed below.
            String progress = VWXMLConfiguration.importConfigurationFromFile(session,
                    importFile,
                    option);
            // extract the number of changed items from the progress text
            int numItemsChanged = 0;
            // The localized message template has a "{0}" placeholder where the count appears; it
            // becomes a "(.*)" capture group. For example, a template "Changed: {0}" becomes
            // "Changed: (.*)", which matches "Changed: 12" with group "12".
            resourceString = VWString.getStringFromKey(
                    "vw.api.VWXMLConfiguration.NumberOfChangedItems");
            // replace the part thats not constant with regex wildcard
            resourceString = resourceString.replace("{0}",
                    "(.*)");
            String pattern = resourceString;
            try {
                // MULTILINE lets any line anchors in the template match at each line of multi-line
                // progress text; "." still stops at a line end, so the capture runs only to the
                // end of its line.
                Pattern pat = Pattern.compile(pattern,
                        Pattern.MULTILINE);
                Matcher m = pat.matcher(progress);
                // Only the first match is used; with no match the count stays 0.
                if (m.find()) {
                    String text = m.group(1);
                    try {
                        // The greedy group takes everything after the template prefix on that
                        // line, so text such as "12 items" fails to parse, is logged, and counts
                        // as 0.
                        numItemsChanged = Integer.parseInt(text);
                    }
                    catch (NumberFormatException nfe) {
                        logger.error(NLS.bind(Messages.ImportDeployDataSet_5,
                                text));
                    }
                }
            }
            catch (Exception pe) {
                logger.error(NLS.bind(Messages.ImportDeployDataSet_6,
                        pattern));
            }
            // Adds to the shared status success count, which processImport keeps across its own
            // import run.
            status.incrementSuccessCount(numItemsChanged);
            // The full progress text for each file is logged at info level.
            logger.info(progress);
        }
    }

    /**
     * Looks for the catalog in the directory that contains the dataset XML, using the catalog's
     * default filename.
     */
    private void loadDataSetCatalog(String dataSetPath)
            throws AbortOperationException {
        logger.debug("\n\tLoading dataset catalog: " + dataSetPath);
        File dataSetFile = new File(dataSetPath);
        logger.debug(new StringBuilder("\n\tdataSetFile.getParent():").append(
                dataSetFile.
                getParent()).toString());
        logger.debug(new StringBuilder("\n\tDataSetCatalog.getDefaultFilename():").
                append(DataSetCatalog.getDefaultFilename()).toString());
        // For a path such as "/data/ds/deployDataSet1.xml" the parent is "/data/ds", so the
        // catalog must sit in the dataset folder.
        File catalogFile = new File(dataSetFile.getParent(),
                DataSetCatalog.getDefaultFilename());
        logger.debug("\n\tInstantiated catalogFile object");
        // A missing catalog, or a directory with that name, is not an error; only a file that
        // exists but cannot be read aborts.
        if ((catalogFile.exists()) && (catalogFile.isFile())) {
            logger.debug("\n\tcatalogFile exists, and is a file.");
            try {
                logger.debug(new StringBuilder(
                        "\n\tcatalogfile.getAbsolutePath():").
                        append(catalogFile.getAbsolutePath()).toString());
                this.catalog =
                        DataSetCatalog.readFromFile(catalogFile.
                        getAbsolutePath());
            }
            catch (Exception e) {
                logger.debug(Messages.CEImport_9,
                        e);
                String mssg =
                        Messages.CEImport_9;
                throw new AbortOperationException(mssg,
                        e);
            }
        }
        else {
            // Clearing the field keeps a catalog from an earlier call from being reused when this
            // dataset has none.
            this.catalog = null;
        }
    }

    /**
     * Returns null unless the store name and policy id are both non-empty, the domain is given,
     * and the store is fetched; the store is fetched by name and the policy by id, with a null
     * property filter on both calls.
     */
    private StoragePolicy getStoragePolicy(String osName,
                                           String id,
                                           Domain domain)
            throws AbortOperationException {
        StoragePolicy sp = null;
        if ((osName != null) && (osName.length() > 0) && (id != null) &&
                (id.length() > 0)) {
            if (domain != null) {
                ObjectStore os =
                        (ObjectStore) domain.fetchObject("ObjectStore",
                        osName,
                        null);
                if (os != null) {
                    sp =
                            (StoragePolicy) os.fetchObject("StoragePolicy",
                            id,
                            null);
                }
            }
        }
        return sp;
    }

    /**
     
     @throws AbortOperationException
     */
    public void performOperation2(Executor ex,
                                  Connection connection,
                                  Domain domain)
            throws AbortOperationException {
        // Runs only the object import, with no login and no workflow phase; the caller owns the
        // connection and domain and their lifetime.
        super.performOperation(ex);
        processImport(
                connection,
                domain,
                options);
    }

    private void processImport(Connection conn,
                               Domain domain,
                               ImportOptionSet options)
            throws AbortOperationException {
        // Start time in milliseconds, used for the elapsed time written to the audit summary.
        long lStartTime = new Date().getTime();
        ScriptManager scriptManager = new ScriptManager();
        // A failure is held here so that the finally block can release streams and the audit file
        // before it is rethrown.
        AbortOperationException aoe = null;
        FileInputStream fileInputStream = null;
        ImportStream importStream = null;
        String auditFileName = null;
        // The object data is always read from the first dataset file; for dataset "/data/ds" this
        // gives "/data/ds/deployDataSet1.xml", and a null dataset gives "null/deployDataSet1.xml",
        // which then fails to open.
        String deployDataSetXMLFile = new StringBuilder(String.valueOf(options.getDeployDataSet())).
                append(File.separator).append("deployDataSet1.xml").toString();
        try {
            // A missing file raises FileNotFoundException, which the first catch turns into an
            // abort without changing the status.
            fileInputStream = new FileInputStream(new File(deployDataSetXMLFile));
            importStream = new ImportStream(fileInputStream,
                    "ExportedObjects",
                    conn);
            // Get the ImportReader.
            ImportReader importReader = new ImportReader(importStream);
            // The content folder path is passed to the importer through the contentDirectory
            // config entry set further down.
            String contentFolderPath = Util.buildAbsoluteFileName(
                    deployDataSetXMLFile,
                    "Content");
            // Collects import flags from the option set; it is turned into an array once all flags
            // are added.
            ArrayList<ImportOptions.ImportOption> arrayOptions = new ArrayList<ImportOptions.ImportOption>();
            ImportOptionSet.AuditOption auditOption = null;
            // A null audit option adds no audit flag, and any value other than the two audit
            // choices falls to the default case.
            if ((auditOption = options.getAuditOption()) != null) {
                switch (auditOption) {
                    case ImportWithAudit: {
                        arrayOptions.add(ImportOptions.ImportOption.AUDIT_WITH_IMPORT);
                        break;
                    }
                    case AuditOnly: {
                        arrayOptions.add(ImportOptions.ImportOption.AUDIT_ONLY);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Each boolean option below adds one flag; note that "use original timestamps" maps to
            // IMPORT_SYSTEM_PROPERTIES.
            if (options.getImportSecurity()) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_PERMISSION_LIST);
            }
            if (options.getImportOwner()) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_OWNER);
            }
            if (options.getImportObjectId()) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_OBJECT_ID);
            }
            if (options.getImportRetention()) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_INSTANCE_RETENTION);
            }
            if (options.getRemovePropertyDefinitions()) {
                arrayOptions.add(ImportOptions.ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS);
            }
            if (options.getUseOriginalTimestamps()) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_SYSTEM_PROPERTIES);
            }
            // load the dataset catalog; it names the object store
            // in which the storage policy is looked up.
            StoragePolicy storagePolicy = null;
            // The catalog is read from the same dataset folder as the XML file.
            loadDataSetCatalog(deployDataSetXMLFile);
            // Without a catalog the storage policy stays null, whatever the option set asks for.
            if (catalog != null) {
                String osName = catalog.
                        getDestinationPrimaryObjectStoreName();
                // The policy is looked up in the catalog's destination primary object store, using
                // the id from the options.
                storagePolicy =
                        getStoragePolicy(osName,
                        options.getStoragePolicyId(),
                        domain);
            }
            // This flag is added only for PropertyOnExportedObject, while the policy object found
            // above is passed to the importer in every case.
            if (options.getStoragePolicyChoice() == ImportOptionSet.StoragePolicyChoice.PropertyOnExportedObject) {
                arrayOptions.add(ImportOptions.ImportOption.IMPORT_STORAGE_POLICY);
            }
            ImportOptions.ImportOption[] importOptionArray =
                    arrayOptions.toArray(new ImportOptions.ImportOption[0]);
            ImportUpdate impUpdate;
            // Maps the update choice to the importer's mode; any value not listed falls back to
            // IF_NEWER.
            switch (options.getUpdateOption()) {
                case UpdateIfNewer: {
                    impUpdate = ImportUpdate.IF_NEWER;
                    break;
                }
                case UpdateAlways: {
                    impUpdate = ImportUpdate.ALWAYS;
                    break;
                }
                case UpdateNotAllowed: {
                    impUpdate = ImportUpdate.NEVER;
                    break;
                }
                default: {
                    impUpdate = ImportUpdate.IF_NEWER;
                    break;
                }
            }
            // Only CreateNotAllowed gives ImportCreate.NEVER; every other value, null included,
            // gives ALWAYS.
            ImportOptions importOptions =
                    new ImportOptions(
                    importOptionArray,
                    impUpdate,
                    options.getCreateOption() == ImportOptionSet.CreateOption.CreateNotAllowed ?
                    ImportOptions.ImportCreate.NEVER : ImportOptions.ImportCreate.ALWAYS);
            // audit configurations.
            if ((auditOption != null) && ((auditOption.equals(ImportOptionSet.AuditOption.AuditOnly)) ||
                    (auditOption.equals(ImportOptionSet.AuditOption.ImportWithAudit)))) {
                // The audit file goes in the dataset directory as the report name plus ".xau"; a
                // report name "run1" gives "<dataset dir>/run1.xau".
                auditFileName =
                        new StringBuilder(String.valueOf(Util.
                        getValidDirectoryName(options.getDeployDataSet()))).
                        append("/").append(options.getReportFileName()).append(
                        ".xau").toString();
                initializeAuditFile(auditFileName);
            }
            HashMap<String, String> configOptions =
                    new HashMap<String, String>();
            // Passed to the importer so that content files are read from the dataset's content
            // folder.
            configOptions.put("com.fentanix.imex.contentDirectory",
                    contentFolderPath);
            // load the import scripts
            if (!scriptManager.loadObjectScripts(options.
                    getListScriptsPreImport(),
                    ScriptManager.ScriptOpType.preImport)) {
                status.setOpStatus(OpStatus.FAILED);
            }
            else if (!scriptManager.loadObjectScripts(options.
                    getListScriptsPostImport(),
                    ScriptManager.ScriptOpType.postImport)) {
                status.setOpStatus(OpStatus.FAILED);
            }
            else if (!scriptManager.loadObjectScripts(options.
                    getListScriptsPreSave(),
                    ScriptManager.ScriptOpType.preSave)) {
                status.setOpStatus(OpStatus.FAILED);
            }
            else if (!scriptManager.loadObjectScripts(options.
                    getListScriptsPostSave(),
                    ScriptManager.ScriptOpType.postSave)) {
                status.setOpStatus(OpStatus.FAILED);
            }
            else if (!scriptManager.execPreImportScripts(domain)) {
                status.setOpStatus(OpStatus.FAILED);
            }
            else {
                // The controller gets this operation, the options, the loaded scripts and the
                // monitor; the audit object file is passed only when an audit file was created.
                Importer importer =
                        Importer.createImporterInstance(
                        importReader,
                        importOptions,
                        null,
                        new ImexImportController(this,
                        options,
                        scriptManager,
                        monitor),
                        storagePolicy,
                        configOptions,
                        auditFile != null ? auditFile.getImportObjectFile() : null);
                // These branches only log the workflow-transfer and localized-property settings;
                // neither flag changes the arguments built here.
                if (options.getTransferWorkflows()) {
                    logger.debug("\n\tOption to transfer workflows after import is set");
                }
                else {
                    logger.debug(
                            "\n\tOption to transfer workflows after import is NOT set");
                }
                if (options.getUpdateLocalizedProps()) {
                    if (options.getCreateOption() ==
                            ImportOptionSet.CreateOption.CreateNotAllowed) {
                        logger.debug(
                                "\n\tOption to update only localized properties is set");
                    }
                    else {
                        logger.warn(
                                "\n\tOption to update only localized properties is ignored");
                        logger.warn(
                                "\n\tCreate Option must be set to Never Create to update only localized properties");
                    }
                }
                else {
                    logger.debug(
                            "\n\tOption to update only localized properties is NOT set");
                }
                // run the actual import, keeping the success count gathered so far aside
                int successCount = status.getSuccessCount();
                status.setSuccessCount(0);
                importer.runImport();
                // add the earlier success count back to the import's count
                status.incrementSuccessCount(successCount);
                // set the status back to this object.
                switch (importer.getStatus().getValue()) {
                    case 1: {
                        if (status.getFailCount() > 0) {
                            status.setOpStatus(OpStatus.COMPLETED_WITH_ERRORS);
                        }
                        else {
                            status.setOpStatus(OpStatus.COMPLETED_SUCCESSFULLY);
                        }
                        break;
                    }
                    case 3: {
                        status.setOpStatus(OpStatus.CANCELLED_BY_USER);
                        break;
                    }
                    default: {
                        status.setOpStatus(OpStatus.FAILED);
                        break;
                    }
                }
                // end the audit stuff.
                if ((auditOption != null) &&
                        ((auditOption.equals(ImportOptionSet.AuditOption.
                        AuditOnly)) || (auditOption.equals(ImportOptionSet.AuditOption.ImportWithAudit)))) {
                    // Elapsed time in milliseconds since the method began, written with the
                    // importer's counts into the audit summary.
                    long lElapsedTime =
                            new Date().getTime() - lStartTime;
                    completeAuditFile(importer,
                            lElapsedTime,
                            status);
                }
            }
            // Post-import scripts run only after a completed import; their failure lowers the
            // result to COMPLETED_WITH_ERRORS instead of failing it.
            if (((status.getOpStatus() == OpStatus.COMPLETED_SUCCESSFULLY) || (status.
                    getOpStatus() == OpStatus.COMPLETED_WITH_ERRORS)) &&
                    (!scriptManager.execPostImportScripts(domain))) {
                status.setOpStatus(OpStatus.COMPLETED_WITH_ERRORS);
            }
        }
        catch (FileNotFoundException fnf) {
            String msg = fnf.getMessage();
            aoe = new AbortOperationException(msg,
                    fnf);
        }
        catch (EngineRuntimeException ere) {
            // Engine errors and any other exception mark the operation FAILED and are wrapped for
            // the rethrow after cleanup.
            status.setOpStatus(OpStatus.FAILED);
            ere.printStackTrace();
            aoe = new AbortOperationException(ere.getMessage(),
                    ere);
        }
        catch (Exception e) {
            status.setOpStatus(OpStatus.FAILED);
            e.printStackTrace();
            aoe = new AbortOperationException(e.getMessage(),
                    e);
        }
        finally {
            //----- close the audit file if open
            if (auditFile != null) {
                // Closing the audit file here ensures it is finished on success, failure or
                // cancel.
                auditFile.close();
            }
            //----- Free the resources hanging on the Importer
            try {
                // The import stream is closed before the file stream that lies under it; close
                // errors are only logged.
                if (importStream != null) {
                    importStream.close();
                }
            }
            catch (XMLStreamException ex) {
                logger.error(ex.getMessage(),
                        ex);
            }
            catch (IOException ex) {
                logger.error(ex.getMessage(),
                        ex);
            }
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
            catch (IOException ex) {
                logger.error(ex.getMessage(),
                        ex);
            }
            // For any outcome other than COMPLETED_SUCCESSFULLY or COMPLETED_WITH_WARNINGS,
            // including COMPLETED_WITH_ERRORS, the audit file is deleted when the delete-on-error
            // option is set.
            if ((status.getOpStatus() != OpStatus.COMPLETED_SUCCESSFULLY) &&
                    (status.getOpStatus() != OpStatus.COMPLETED_WITH_WARNINGS)) {
                if ((options.getDeleteCreatedFilesOnError() == Boolean.TRUE) &&
                        (auditFile != null)) {
                    auditFile.delete();
                }
            }
        }
        // rethrow any failure captured above
        if (aoe != null) {
            // Rethrown only after all cleanup above has run.
            throw aoe;
        }
    }

    private void initializeAuditFile(String auditFileName) {
        // Creates the audit file and writes its configuration section: host, dataset, command
        // text, environment, connection, object stores and options.
        auditFile = new AuditFile(auditFileName,
                true);
        String hostName;
        try {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e) {
            // When the host name cannot be resolved, a message string stands in for it.
            hostName = Messages.ImportDeployDataSet_7;
        }
        String deployDataSetXMLFile = new StringBuilder(String.valueOf(options.
                getDeployDataSet())).append(File.separator).append(
                "deployDataSet1.xml").toString();
        File dataSetXMLFile = new File(deployDataSetXMLFile);
        // The dataset's creation time is the XML file's last-modified time; a missing file gives
        // 0, the start of the epoch.
        Date creationTime = new Date(dataSetXMLFile.lastModified());
        StringBuffer operation = new StringBuffer();
        FileInputStream fis;
        BufferedReader br = null;
        try {
            // The executor's command file, when there is one, is copied into the audit record in
            // chunks of BUFFER_SIZE characters.
            if (executor.getCommandFile() != null) {
                fis = new FileInputStream(executor.getCommandFile());
                InputStreamReader isr = new InputStreamReader(fis);
                br = new BufferedReader(isr);
                char[] buf = new char[BUFFER_SIZE];
                String s;
                int n = 0;
                while ((n = br.read(buf,
                        0,
                        BUFFER_SIZE)) > 0) {
                    // The whole buffer becomes a string, but only the first n characters are kept,
                    // so characters left from a longer earlier read are dropped; a 200-character
                    // final read keeps 200.
                    s = new String(buf);
                    operation.append(s.substring(0,
                            n));
                }
            }
        }
        catch (IOException ioe) {
            // A read failure is logged at debug level and the audit goes on with whatever text was
            // read so far.
            String msg = ioe.getMessage();
            logger.debug(msg,
                    ioe);
        }
        finally {
            if (br != null) {
                try {
                    // Closing the buffered reader also closes the reader and file stream under it.
                    br.close();
                }
                catch (IOException e) {
                }
            }
        }
        // connection info of the environment (optional)
        AuditFile.ConnectionInfo connectionInfo = null;
        // Connection details are optional; if the environment cannot be read, they stay null.
        try {
            // retrieve environment data
            EnvironmentXmlConfig envConfig = getEnvironmentConfig();
            connectionInfo =
                    new AuditFile.ConnectionInfo(envConfig.getUsername(),
                    envConfig.getApplicationServer(),
                    envConfig.getServer(),
                    envConfig.getPort(),
                    envConfig.getURL());
        }
        catch (AbortOperationException ex) {
            // ignored; the audit file is written without connection info
        }
        // OSs
        HashMap<String, String> objectStores = new HashMap<String, String>();
        // The object store map is read from
        // "<tree>/Environments/<environment>/HalfMap_ObjectStore.xml".
        String objStoreHMPath =
                new StringBuilder(String.valueOf(getTreeLocation())).append(File.separator).
                append("Environments").append(File.separator).
                append(options.getEnvironment()).append(File.separator).
                append("HalfMap_ObjectStore.xml").toString();
        try {
            HashMap<String, ObjectStoreInfo> mapOSInfo =
                    ObjectStoreHalfMapLoader.getObjectStoreDataAsMap(
                    objStoreHMPath);
            Collection<ObjectStoreInfo> osInfo =
                    mapOSInfo.values();
            for (ObjectStoreInfo os : osInfo) {
                // Maps each store id to its display name; a repeated id keeps the last name.
                objectStores.put(os.getID(),
                        os.getDisplayName());
            }
        }
        catch (AbortOperationException aoe) {
            // ignored; continue without object store names
        }
        // saved option set, if one other than the default is used
        ImportOptionSet savedOptionSet = null;
        String s = options.getOptionSetPath();
        // A saved option set is loaded only when the path is non-empty and not "_default".
        if (s != null && !s.isEmpty() && !s.equals("_default")) {
            try {
                savedOptionSet = new ImportOptionSet(true);
                // If loading throws, savedOptionSet keeps the freshly constructed set, which is
                // then written as it stands.
                savedOptionSet.loadOptionsFromFile(options.getOptionSetPath());
            }
            catch (AbortOperationException ex) {
                // ignored; continue without the saved option set
            }
        }
        // The audit time stamp is taken now, while creationTime is the dataset file's modification
        // time.
        auditFile.writeConfiguration(new Date(),
                hostName,
                options.getDeployDataSet(),
                creationTime,
                operation.toString(),
                options.getEnvironment(),
                connectionInfo,
                objectStores,
                savedOptionSet,
                options);
    }

    private void completeAuditFile(Importer importer,
                                   long elapsedTime,
                                   Status status) {
        // The summary takes the importer's created, updated, skipped and failed counts together
        // with the elapsed time and final status.
        auditFile.writeSummary(
                importer.getObjectsCreated(),
                importer.getObjectsUpdated(),
                importer.getObjectsSkipped(),
                importer.getObjectsFailed(),
                elapsedTime,
                status);
    }
}
