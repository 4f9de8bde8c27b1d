package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.imex.ExportStream;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.DataSetCatalog;
import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.ExportDeployDataSetOptions;
import com.fentanix.deployment.common.ExportManifestParser;
import com.fentanix.deployment.common.ExportObjectList;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImexExportController;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PEConfiguration;
import com.fentanix.deployment.common.SequentialFilesIterator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.imex.ExportOptions;
import com.fentanix.imex.Exporter;
import com.fentanix.imex.manifest.ExportManifestReader;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 *
 * This is the main controller for performing an Export, which is part of a Deployment Operation.
 *
 */
public class ExportDeployDataSet extends DeploymentOp implements IDeploymentOpExportIPO
{
  public interface ICallback
  {
    public void callback(long seqNumber);
  }

  /**
   * Null when the operation is built without a callback.
   */
  protected ICallback  callback = null;

  public ICallback getCallBack()
  {
    return callback;
  }

  // Common to both running as an individual op or consumed by the
  // deployment transaction engine via i/f implementation
  private ExportDeployDataSetOptions options = null;

  // logger
  private static BaseLogger logger = BaseLogger.getBaseLogger(ExportDeployDataSet.class, com.fentanix.apiimpl.util.SubSystem.FDM);

  // Location of the deployDataSet folder
  private String deployDataSet = null;
  // Location of the exportManifestFile.xml file
  private String exportManifestFile = null;
  // name of source environment
  private String environment = null;
  // location of deployment data set's Content folder
  private String contentDir = null;
  // location of deployment data set file
  private String deployDataSetFile = null;
  // Location of export log file.
  private String exportLogFile = null;
  // location of catalog.xml file
  private String catalogFile = null;
  // location of ExportObjectList file
  private String objectListFile = null;
  // location of copied ExportManifest file in D.U.
  private String copiedExportManifestFile = null;
  // location of copied DeploymentOperation_Export.xml file in D.U.
  private String copiedExportOperationFile = null;
  // name of primary objectstore in ExportManifest file
  private String primaryObjectStoreName = null;
  // time/date string for recording start of the export processing
  private String exportStartTime = null;
  // whether to delete destination files if there is an error. By default false;
  private boolean deleteDestinationFilesOnError = false;
  /**
   * Created up front, so getDeploymentDataIPO never returns null.
   */
  private DeploymentDataIPO deploymentData = new DeploymentDataIPO();

  // CPE Domain
  private CPEDomain ecmdom = null;
  public static String OPERATION_NAME = ExportDeployDataSet.class.getSimpleName();
  private OutputStream outStream = null;
  private ExportObjectList exportObjectList = null;

  public ExportObjectList getExportObjectList()
  {
    return exportObjectList;
  }

  public CPEDomain getECMDomain()
  {
    return ecmdom;
  }

  protected String getDeployDataSetDirectory()
  {
    return deployDataSet;
  }

  protected String getExportManifestFilePath()
  {
    return exportManifestFile;
  }

  private IndependentlyPersistableObject ipo = null;
  private ArrayList<IndependentlyPersistableObject> dependencies = null;

  public void setIndependentlyPersistableObject(IndependentlyPersistableObject ipo)
  {
    this.ipo = ipo;
  }

  public void setHiddenDependencyList(ArrayList<IndependentlyPersistableObject> preObjects)
  {
    this.dependencies = preObjects;
  }

  public ArrayList<IndependentlyPersistableObject> getHiddenDependencyList()
  {
    return dependencies;
  }

  public IndependentlyPersistableObject getIndependentlyPersistableObject()
  {
    return ipo;
  }

  private CPEDomain targetECMDom = null;

  public CPEDomain getTargetECMDomain()
  {
    return targetECMDom;
  }

  public void setTargetECMDomain(CPEDomain dom)
  {
    targetECMDom = dom;
  }

  /**
   * This is the constructor for running this export as an individual operation which is
   * part of a Deployment Operation.
   *
   */
  public ExportDeployDataSet(Node node) throws XPathExpressionException
  {
    super(IEnums.InternalOpType.EXPORT, node);
    // On this path the options field stays null, so only performOperation can run;
    // performOperation2 reads options and would fail.
    parseExportOptions(node);
  }

  /**
   * This is the constructor used when running this program in the deployment transaction
   * engine.
   * @param options
   */
  public ExportDeployDataSet(ExportDeployDataSetOptions options)
  {
    // The engine constructor without a callback leaves callback null.
    this(options, null);
  }

  public ExportDeployDataSet(ExportDeployDataSetOptions options, ICallback callback)
  {
    super(IEnums.InternalOpType.EXPORT);
    this.options = options;
    this.callback = callback;
    this.exportManifestFile = options.getExportManifest();
    this.deployDataSet = options.getDeployDataSet();
    this.deleteDestinationFilesOnError = options.getDeleteDestinationFilesOnError();
  }


  /**
   * @param cmdDoc
   * @throws XPathExpressionException
   */
  private void parseExportOptions(Node cmdDoc) throws XPathExpressionException
  {
    //get the name of the node that is under the base <DeploymentOperation>
    String opName = cmdDoc.getNodeName();

    //get the <Environment> value
    Node nodeEnvironment = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/"+opName+"/Environment");
    this.environment = valueOf(nodeEnvironment);

    //get the <ExportManifest> value
    Node nodeExportManifestFilePath = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/"+opName+"/ExportManifest");
    this.exportManifestFile = valueOf(nodeExportManifestFilePath);

    //get the <DeployDataSet> value
    Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/"+opName+"/DeployDataSet");
    this.deployDataSet = valueOf(nodeDeployDataSet);

    Node  nodeExportOp = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/"+opName);

    NamedNodeMap attr = nodeExportOp.getAttributes();
    if (attr != null)
    {
      Node value = attr.getNamedItem("deleteDestinationFilesOnError");
      if (value != null)
      {
        String val = value.getNodeValue();
        // The attribute is matched case-insensitively; a missing attribute or any value other than
        // true leaves the flag false.
        if (val.compareToIgnoreCase("true") == 0)
        {
          this.deleteDestinationFilesOnError = true;
        }
      }
    }
  }


   /**
   * @param deploymentOperationFilename
   * @param deploymentTreeLocation
   * @param environment
   * @param exportManifestFile
   * @param deployDataSet
   * @param deleteDestinationFilesOnError
   * @throws AbortOperationException
   */
  public static void createDeployOpFile (
      String deploymentOperationFilename,
      String deploymentTreeLocation,
      String environment,
      String exportManifestFile,
      String deployDataSet,
      boolean deleteDestinationFilesOnError)
      throws AbortOperationException
  {
    String nl = System.getProperty("line.separator");
    StringBuffer sb = new StringBuffer();

    sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
    // The flag is written as "true" or "false", matching the case-insensitive check in
    // parseExportOptions. The element name is OPERATION_NAME, which the parser reads back as the
    // node name.
    sb.append("\t<"+OPERATION_NAME+" deleteDestinationFilesOnError=\""+deleteDestinationFilesOnError+"\">" + nl);
    // Free-text values go through addCleanXMLText before being placed in element content.
    sb.append("\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + nl);
    sb.append("\t\t<ExportManifest>" + XPathUtil.addCleanXMLText(exportManifestFile) + "</ExportManifest>" + nl);
    sb.append("\t\t<DeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSet) + "</DeployDataSet>" + nl);
    sb.append("\t</"+OPERATION_NAME+">" + nl);
    sb.append(DeploymentOp.getOperationXmlFooter());
    String xmlContent = sb.toString();
    writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
  }



  /**
   * perform the export operation using a supplied connection
   * @param executor
   * @param connection
   * @throws AbortOperationException
   */
  public void performOperation2(Executor executor, Connection connection) throws AbortOperationException
  {
    // Operation.performOperation sets the OP 'status' to running.
    super.performOperation(executor);
    logger.debug("In performOperation of Export");
    processExport2(connection);
  }

  /**
   * perform the export operation.
   * @param executor Executor
   * @param shell Shell
   * @param display Display
   * @param monitor IProgressMonitor
   * @param passwords String...
   * @throws AbortOperationException
   */
  @Override
  public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException
  {
    // Operation.performOperation sets the OP 'status' to running.
    super.performOperation(executor, shell, display, monitor, passwords);
    logger.debug("In performOperation of Export");

    // Get keys needed for operation
    String deployDataSetDirectory = getDeployDataSetDirectory();
    String exportManifestFilePath = getExportManifestFilePath();
    String commandFileDir = executor.getCommandFileDir();

    processExport(deployDataSetDirectory, exportManifestFilePath, commandFileDir);
  }

  /**
   * run the export operation
   * @param connection
   * @throws AbortOperationException
   */
  private void processExport2(Connection connection) throws AbortOperationException
  {
    this.ecmdom = new CPEDomain(connection, null);
    // The log path is stored in the exportLogFile field, which writeCatalogFile records in the catalog.
    this.exportLogFile = this.options.getLogFile();

    exportStartTime = Util.getCurrentDateTime();

    try
    {
      // The data set directory is created or verified empty before anything is written to it.
      createDeployDataSetDir(this.options.getDeployDataSet());
      exportIt(
          options.getExportManifest(),
          options.getDeployDataSet(),
          exportLogFile,
          this.ecmdom.getDomain(false),
          options.getTempFolder());
    } catch (Exception e)
    {
      // Every failure is rethrown as AbortOperationException with the original message and cause
      // kept.
      throw new AbortOperationException(e.getMessage(), e);
    }

  }

  /**
   * run the export operation
   * @param deployDataSetDirectory
   * @param exportManifestFilePath
   * @param commandFileDir
   * @throws AbortOperationException
   */
  private void processExport(String deployDataSetDirectory, String exportManifestFilePath, String commandFileDir) throws AbortOperationException
  {
    // Get the strings that define the source environment.
    EnvironmentXmlConfig environmentConfig = this.getEnvironmentConfig(this.getTreeLocation(), environment);
    String WSI_URL = environmentConfig.getURL();
    String ECM_Username = environmentConfig.getUsername();
    String ECM_Password = this.getPassword(environmentConfig);
    String appServer = environmentConfig.getApplicationServer();
    String logfilePath = executor.getLogFileName();

    // Create export log file name.
    this.exportLogFile = Util.buildAbsoluteFileName(logfilePath, "export.log");

    // get date and time of beginning of processing for saving in catalog file.
    exportStartTime = Util.getCurrentDateTime();

    // Establish a connection to the domain.
    this.ecmdom = new CPEDomain(appServer, ECM_Username, ECM_Password, WSI_URL, monitor);

    // Login must succeed before any directory is created or file copied.
    boolean loginOk = ecmdom.login();
    if (loginOk)
    {
      logger.debug("Successfully logged in");
    }
    else
    {
      String msg = NLS.bind(Messages.ExportDataProcessor_73, WSI_URL, ECM_Username);
      throw new AbortOperationException(msg);
    }

    try
    {
      createDeployDataSetDir(deployDataSetDirectory);
      exportIt(exportManifestFilePath, deployDataSetDirectory, this.exportLogFile, this.ecmdom.getDomain(false), commandFileDir);

      // Export the PE items if no failure in ECM.
      if (this.status.getOpStatus() != IEnums.OpStatus.FAILED
          && this.status.getOpStatus() != IEnums.OpStatus.CANCELLED_BY_USER)
      {
        // This runs only when exportIt recorded neither FAILED nor CANCELLED_BY_USER. The success count is raised by the
        // number of workflow items in the manifest before those items are exported.
        int numPEItems = ExportManifestParser.getNumberOfPEItemsInManifest(exportManifestFilePath);
        logger.info("Exporting "+numPEItems+" workflow system assets.");
        this.status.incrementSuccessCount(numPEItems);
        exportPEAssets(exportManifestFilePath, deployDataSetDirectory, this.exportLogFile, this.ecmdom, commandFileDir);
      }
    }
    catch (Exception e)
    {
      throw new AbortOperationException(e.getMessage(), e);
    }
    finally
    {
      // Logout runs whether the export succeeded or threw. A failed login aborts before this try,
      // so logout is not reached then.
      this.ecmdom.logout();
    }
  }

  /**
   * Create the Deploy Data Set directory. If the directory exists,
   * ensure that it is empty.
   *
   * @param deployDataSetDirectory - Deployment Data Set directory
   * @throws AbortOperationException when the directory already exists and is not empty,
   * or when the program cannot create the directory
   */
  private void createDeployDataSetDir(String deployDataSetDirectory) throws AbortOperationException
  {
    File deployDataSetDirectoryObj = new File(deployDataSetDirectory);
    // An existing empty directory is reused. A non-empty one aborts the operation so earlier
    // export output is never mixed in.
    if (deployDataSetDirectoryObj.exists())
    {
      // Check that the directory is empty.
      String[] existingEntries = deployDataSetDirectoryObj.list();
      if (existingEntries == null)
      {
        String msg = NLS.bind(Messages.ExportDataProcessor_75, deployDataSetDirectory);
        throw new AbortOperationException(msg);
      }
      if (existingEntries.length > 0)
      {
        String msg = NLS.bind(Messages.ExportDataProcessor_74, deployDataSetDirectory);
        throw new AbortOperationException(msg);
      }
    }
    else if (!deployDataSetDirectoryObj.mkdirs())
    {
      String msg = NLS.bind(Messages.ExportDataProcessor_75, deployDataSetDirectory);
      throw new AbortOperationException(msg);
    }
  }

  /**
   * export the PE assets.  The destination folder must already exist.
   * @param exportManifestFilePath
   * @param deployDataSetDirectory
   * @param exportLogFile
   * @param cpedom CPEDomain
   * @param commandFileDir
   * @throws AbortOperationException
   * @throws XPathExpressionException
   */
  private void exportPEAssets(
    String exportManifestFilePath,
    String deployDataSetDirectory,
    String exportLogFile,
    CPEDomain cpedom,
    String commandFileDir) throws AbortOperationException, XPathExpressionException
  {
    // Generate a separate P8PEExportOptions.xml file for each connection point,
    // numbered sequentially: P8PEExportOptions.xml, P8PEExportOptions1.xml, ...
    String basePEExportConfigFileNames = commandFileDir + "P8PEExportOptions.xml";
    // This writes the base options file and its numbered siblings into the command file directory.
    // The iterator below then walks them in sequence, one per connection point.
    PEConfiguration.extractPEImportExportOptions(exportManifestFilePath, basePEExportConfigFileNames);
    SequentialFilesIterator sqfi = new SequentialFilesIterator(commandFileDir, "P8PEExportOptions", "xml");
    int index =0;
    while (sqfi.hasNext())
    {
      File f = sqfi.next();
      // Index is 1-based, so the first options file, P8PEExportOptions.xml, produces
      // deployDataSetPE1.xml, the next one deployDataSetPE2.xml, and so on.
      index ++;// starts with 1
      String importOptionsFileNameAndPath = f.getAbsolutePath();
      String connectionPointName = getConnectionPointName(importOptionsFileNameAndPath);
      String outputFileName = deployDataSetDirectory+File.separator+"deployDataSetPE"+Integer.toString(index)+".xml";
      // Each options file is exported through the session of the connection point named in that
      // file.
      VWSession session = cpedom.getVWSessionForConnectionPointName(connectionPointName);
      PEConfiguration.export(connectionPointName, session, outputFileName, importOptionsFileNameAndPath);
    }
  }


  /**
   * extract the connection point name from the import options file
   * @param fileNameAndPath
   * @return the connection point name
   * @throws AbortOperationException
   */
  private String getConnectionPointName(String fileNameAndPath) throws AbortOperationException
  {
    Document doc = XPathUtil.createXMLDocumentFromFile(fileNameAndPath);
    XPathExpression exp = XPathUtil.compileExpStatic("/PEImportExportOptions/@connectionPoint");

    // XPath string evaluation of a missing attribute gives an empty string, not null, so a file
    // without connectionPoint yields "".
    String val = "";
    try
    {
      val = exp.evaluate(doc);
      return val;
    }
    catch (XPathExpressionException e)
    {
      throw new AbortOperationException(e);
    }
  }

  /**
   * Set up and run the Exporter class from the ImEx API.
   * @param exportManifestFile
   * @param deployDataSetDirectory
   * @param exportLogFile
   * @throws AbortOperationException
   * @param domain - com.fentanix.api.core.Domain
   */
  private void exportIt(
      String exportManifestFile,
      String deployDataSetDirectory,
      String exportLogFile,
      Domain domain,
      String commandFileDir) throws AbortOperationException
  {
    ExportOptions.ExportOption[] expOption = null;

    // Always preserve permissions when exporting
    expOption = new ExportOptions.ExportOption[]{ExportOptions.ExportOption.PERMISSIONS};

    ExportOptions exportOptions = new ExportOptions(expOption);

    // Create an export manifest reader.

    // convert the  manifest String to  an InputStream
    InputStream manifestStream;
    try
    {
      manifestStream = new FileInputStream(new File(exportManifestFile));
    }
    catch (FileNotFoundException e1)
    {
      String msg = e1.getMessage();
      throw new AbortOperationException(msg, e1);
    }

    ExportManifestReader emr = null;
    try
    {
      emr = new ExportManifestReader(manifestStream, domain, null);
    }
    catch (XMLStreamException e)
    {
      String msg = e.getMessage();
      throw new AbortOperationException(msg, e);
    }

    // extract the name of the primary object store in the ExportManifest for storing in catalog file.
    this.primaryObjectStoreName = getPrimaryObjectStoreNameFromManifest(exportManifestFile);

    // Create objects required for IMEX export API
    contentDir = deployDataSetDirectory+File.separator+"Content";
    deployDataSetFile = deployDataSetDirectory+File.separator+"deployDataSet1.xml";
    catalogFile = deployDataSetDirectory+File.separator+DataSetCatalog.getDefaultFilename();
    objectListFile = deployDataSetDirectory+File.separator+ExportObjectList.getDefaultFilename();

    // The copy keeps the manifest's original file name inside the data set folder.
    copiedExportManifestFile = deployDataSetDirectory+File.separator+(new File(exportManifestFile)).getName();
    copiedExportOperationFile = deployDataSetDirectory+File.separator+"DeploymentOperation_Export.xml";

    try
    {
      // The operation file is copied only when the executor has a command file; the catalog
      // records its name only when a tree location is set.
      if (this.executor.getCommandFile() != null)
      {
        Util.copyFile(this.executor.getCommandFile(), copiedExportOperationFile);
      }
      Util.copyFile(exportManifestFile, copiedExportManifestFile);
      // The data set file is opened before ExportStream wraps it, and the finally block closes
      // both.
      this.outStream = new FileOutputStream(deployDataSetFile);

      exportObjectList = ExportObjectList.getObjectListToWrite(objectListFile);
      exportObjectList.writeObjectListHeader();
    }
    catch (IOException e1)
    {
      String msg = e1.getMessage();
      throw new AbortOperationException(msg, e1);
    }

    ExportStream exportStream = new ExportStream(outStream, "ExportedObjects");
    ExportWriter exportWriter = new ExportWriter(exportStream);
    ImexExportController exportController = new ImexExportController(this);

    HashMap<String, String> hash = new HashMap<String, String>();

    // Set the content directory for the Exported Objects
    hash.put("com.fentanix.imex.contentDirectory", contentDir);
    // If contentDir does not exist yet, create it.
    if (!Util.fileExists(contentDir))
    {
      File file = new File(contentDir);
      if (!file.mkdirs())
      {
        String msg = NLS.bind(Messages.Export_14, contentDir);
        throw new AbortOperationException(msg);
      }
    }

    // Use the command file directory for temporary files
    hash.put("com.fentanix.imex.temporaryDirectory", commandFileDir);

    boolean exportFinished = false;
    try
    {
      // Run the ImEx export.
      Exporter exporter = Exporter.createExporterInstance(domain, emr, exportOptions, exportWriter, null, exportController, hash);
      // runExport reports outcome through getStatus; objects it fails on are counted through the
      // controller, not thrown.
      exporter.runExport();

      // Set final status of this operation based on status of Export.
      switch (exporter.getStatus().getValue())
      {
        case 1: // completed
          // If there were some failures, set status to COMPLETED_WITH_ERRORS.
          if (this.status.getFailCount() > 0)
          {
            this.status.setOpStatus(IEnums.OpStatus.COMPLETED_WITH_ERRORS);
          }
          else
          {
            this.status.setOpStatus(IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
          }
          break;
        case 3: // cancelled
          this.status.setOpStatus(IEnums.OpStatus.CANCELLED_BY_USER);
          break;
        default:
          this.status.setOpStatus(IEnums.OpStatus.FAILED);
          break;
      }

      // The footer and catalog are written for every exporter outcome, including cancelled and
      // failed, as long as no exception was thrown first.
      exportObjectList.writeObjectListFooter();

      writeCatalogFile();

      logger.info("Export status:"+exporter.getStatus());
      exportFinished = true;
    }
    catch (EngineRuntimeException e)
    {
      String msg = e.getMessage();
      throw new AbortOperationException(msg, e);
    }
    catch (Exception e)
    {
      String msg = e.getMessage();
      throw new AbortOperationException(msg, e);
    }
    finally
    {
      // Close streams, list and files.
      if (exportStream != null)
      {
        try
        {
          exportStream.close();
        }
        catch (IOException e)
        {
          String msg = e.getMessage();
          throw new AbortOperationException(msg, e);
        }
      }
      if (outStream != null)
      {
        try
        {
          outStream.close();
        }
        catch (IOException e)
        {
          String msg = e.getMessage();
          throw new AbortOperationException(msg, e);
        }
      }
      // The list is cleared after closing, so getExportObjectList returns null once an export has
      // finished.
      if (exportObjectList != null)
      {
        exportObjectList.close();
        exportObjectList = null;
      }

      // Deletion happens when the recorded status is FAILED or when the export ended with an
      // exception, so a partial data set is not left in place.
      if ((this.status.getOpStatus() == IEnums.OpStatus.FAILED || !exportFinished) && this.deleteDestinationFilesOnError){
    	  deleteDeployDataSet(deployDataSetDirectory);
      }
    }
  }

	private boolean deleteDeployDataSet(String deployDataSetDirectory) {
		// boolean to catch process result
		boolean success = true;
		// Deletion failures are logged and reported through the return value, never thrown, so
		// cleanup cannot replace the export's own outcome.
		try {
			// get deploy data set as file
			File fileDataSet = new File(deployDataSetDirectory);
			// try to delete deploy data set and return result
			success = Util.deleteDirectory(fileDataSet);
		} catch (Exception e) {
			// deletion failed
			success = false;
			// process exception
			String msg = e.getMessage();
			System.out.println(msg);
			e.printStackTrace();
			logger.info("deleteDeployDataSet error: " + msg);
		}
		// finish
		return success;
	}

  /**
   * Return the source Content folder inside the deploy data set folder.
   * @return String containing the Content folder path under the
   * deploy data set folder.
   *
   */
  public String getSourceContentFolderName()
  {
    // This must stay in step with the Content folder built in exportIt, which is passed to ImEx as
    // the content directory.
    String srcContentFolder = this.deployDataSet+File.separator+"Content";
    return srcContentFolder;
  }

  /**
   * write the catalog file which contains data describing the export operation
   * @throws AbortOperationException
   */
  private void writeCatalogFile() throws AbortOperationException
  {
    DataSetCatalog cat = DataSetCatalog.createNew(this.catalogFile);
    // Tree location and environment are only set on the XML-driven path. On the engine path they
    // are recorded as empty strings, and so is the export operation file name.
    cat.setDeploymentTreeLocation(this.deploymentTreeLocation != null ? this.deploymentTreeLocation : "");
    cat.setSourceEnvironment(this.environment != null ? this.environment : "");
    cat.setExportOperationFile(this.deploymentTreeLocation != null ? (new File(this.copiedExportOperationFile)).getName() : "");
    cat.setExportManifestFile((new File(this.copiedExportManifestFile)).getName());
    cat.setExportLogFile(this.exportLogFile);
    cat.setObjectListFile((new File(this.objectListFile)).getName());
    cat.setSourcePrimaryObjectStoreName(this.primaryObjectStoreName);
    // The destination store name starts out equal to the source primary store name.
    cat.setDestinationPrimaryObjectStoreName(this.primaryObjectStoreName);
    cat.setExportStartTime(this.exportStartTime);
    cat.addDataSetFile(new File(this.deployDataSetFile).getName());
    // This runs inside exportIt, before processExport adds the workflow item count, so the
    // catalog's exported-object number covers only the content engine objects, never the workflow
    // assets.
    cat.setNumberOfObjectsExported(this.status.getSuccessCount());
    cat.setExportEndTime(Util.getCurrentDateTime());

    // This writes the catalog file.
    cat.writeToFile(null);
  }

  /**
   * Extracts the name of the primary object store from the Export Manifest file.
   * @param exportManifestFile - full path of export manifest file being parsed
   * @return String containing the name of the primary object store.
   * @throws AbortOperationException if couldn't read the primary object store name.
   */
  private static String getPrimaryObjectStoreNameFromManifest(String exportManifestFile)
    throws AbortOperationException
  {
    String osName = null;

    XMLInputFactory factory = XMLInputFactory.newInstance();
    // DTD processing and external entities are turned off for this reader, so the manifest is read
    // without resolving them.
    factory.setProperty("javax.xml.stream.supportDTD", false);
    factory.setProperty("javax.xml.stream.isSupportingExternalEntities", false);
    XMLStreamReader reader = null;

    InputStream inStream = null;
    try
    {
      inStream = new FileInputStream(exportManifestFile);
    }
    catch (FileNotFoundException e)
    {
      String msg = NLS.bind(Messages.Export_17, exportManifestFile);
      throw new AbortOperationException(msg, e);
    }
    try
    {
      reader = factory.createXMLStreamReader(inStream);
    }
    catch (XMLStreamException e)
    {
      closeQuietly(inStream);
      String msg = e.getMessage();
      throw new AbortOperationException(msg, e);
    }

    try
    {
      while (reader.hasNext())
      {
        int event = reader.next();
        if (event == XMLStreamConstants.START_ELEMENT)
        {
          // Only the first SavedManifest element is used. If it has no primaryObjectStore
          // attribute, or no such element exists, null is returned.
          if (reader.getLocalName().equals("SavedManifest"))
          {
            osName = reader.getAttributeValue(null, "primaryObjectStore");
            break;
          }
        }
      }
      reader.close();
    }
    catch (XMLStreamException e)
    {
      String msg = e.getMessage();
      throw new AbortOperationException(msg, e);
    }
    finally
    {
      closeQuietly(inStream);
    }
    return osName;
  }

  private static void closeQuietly(InputStream in)
  {
    try
    {
      in.close();
    }
    catch (IOException e)
    {
      logger.debug("Could not close manifest stream: " + e.getMessage());
    }
  }

  /**
   * Retrieve all content elements associated with the current object, and hand
   * each of them to the module for processing.
   *
   * @param module IDeploymentModuleIPO
   * @throws MappingException
   * @throws AbortOperationException
   */

  public void processContentElements(IDeploymentModuleIPO module)
    throws MappingException, AbortOperationException
  {
    // The object comes from the deployment data, not from the ipo field set by
    // setIndependentlyPersistableObject; the two are separate references.
    IndependentlyPersistableObject ipo = this.getDeploymentDataIPO().getIndependentlyPersistableObject();

    if (ipo != null)
    {
      // check if the object has ContentElements. If so, iterate thru them.
      Properties props = ipo.getProperties();
      // The presence check comes first because the property may not have been fetched for this
      // object; objects without it are skipped.
      boolean hasContentElements = props.isPropertyPresent("ContentElements");

      if (hasContentElements)
      {
        DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
        int numItems = dol.size();
        for (int i=0; i < numItems; i++)
        {
          ContentTransfer ct = (ContentTransfer)dol.get(i);

          // wrap the content element together with the module and the source Content folder
          ContentTransferData contentXfr = new ContentTransferData(this, module, this.getSourceContentFolderName(), "", ct);

          module.processContentTransfer(contentXfr);
        }
      }
    }
  }

  /**
   * Retrieves an object store
   * @param osName
   * @return ObjectStore object, or null if it could not be retrieved.
   */
  public ObjectStore retrieveObjectStore(String osName)
  {
    try
    {
      // Any Throwable, including Errors, is swallowed and turned into null, so callers have to
      // check for null.
      return this.ecmdom.connectObjectStore(osName);
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  /**
   * @return the deployment data of this operation
   */
  public IDeploymentDataIPO getDeploymentDataIPO()
  {
    return deploymentData;
  }
}
