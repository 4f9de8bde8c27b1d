package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.ExpandDeployPackageOptions;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This class performs the ExpandDeployPackage operation. It takes the input
 * values from the Deployment Operation XML file and expands the Deploy Package
 * File in the specified folder. After expansion of the Deploy Package it can
 * create an environment on the Deployment Manager, using the EnvironmentConfig
 * sample file that is provided with the Deployment Manager installation.
 * Optionally after expanding the package does one of the following with the
 * Half Maps in the Environment: 1. leave the Maps in the Environment as is 2.
 * merge the package Half Map contents with the Environment Half Map contents 3.
 * overwrite the Environment Half Map contents with the package Half Map
 * contents
 */
public class ExpandDeployPackage extends DeploymentOp {
	protected ICallback callback = null;

	public ICallback getCallBack() {
		return callback;
	}

	/**
	 * Instance logger.
	 */
	private static BaseLogger logger = BaseLogger
			.getBaseLogger(ExpandDeployPackage.class, SubSystem.FDM);

	/**
	 * DeployDataSet folder where the Deploy Package files will be extracted
	 */
	private String deployDataset = null;

	/**
	 * Path of the Deploy Package file
	 */
	private String deployPackage = null;

	/**
	 * The Environment identifier
	 */
	private String environment = null;

	/**
	 * Indicates whether after expanding the Package a new Environment should be
	 * created.
	 */
	private boolean createEnvironment = false;

	/**
	 * Indicates that the Environment HalfMaps are not going to change.
	 */
	public static final String HALFMAP_MODE_LEAVEASIS = "leaveAsIs";

	/**
	 * Indicates that the HalfMaps in the Environment will be updated with the
	 * contents of the HalfMaps that are inside the Package. The contents of the
	 * HalfMaps in the Environment will be merged with the contents of the
	 * HalfMaps inside the Package. If there is conflict between the entries
	 * contained in the two HalfMaps the values in the Environment HalfMap shall
	 * remain unchanged.
	 */
	public static final String HALFMAP_MODE_MERGE = "merge";

	/**
	 * Indicates that the HalfMaps in the Environment will be updated with the
	 * contents of the HalfMaps that are inside the Package. The contents of the
	 * HalfMaps in the Environment will be replaced with the contents of the
	 * HalfMaps inside the Package.
	 */
	public static final String HALFMAP_MODE_OVERWRITE = "overwrite";

	/**
	 * Indicates whether after expanding the Package the HalfMaps in the
	 * Environment will be replaced or merged with the contents of the HalfMaps
	 * contained in the Package.
	 */
	private String halfMapMode = HALFMAP_MODE_LEAVEASIS;

	/**
	 * Instance of the DeploymentTree class
	 */
	private DeploymentTree deploymentTree;

	/**
	 * True if the deploy dataset folder was created
	 */
	private boolean createdDatasetFolder = false;

	/**
	 * True if environment folder was created
	 */
	private boolean createdEnvironmentFolder = false;

	/**
	 * Operation name.
	 */
	public static String OPERATION_NAME = ExpandDeployPackage.class
			.getSimpleName();

	/**
	 * Expand Deploy Package XML file op version.
	 */
	public static final String DEPLOY_OP_VERSION = "5.2.0";

	/**
	 * Buffer size for zip unpacking
	 */
	private static final int ZIPBUFSIZE = 1024 * 1024;

	/**
	 * Retrieves the Deploy Dataset folder parameter
	 * 
	 * @return the Deploy Dataset folder parameter
	 */
	protected String getDeployDataSetDirectory() {
		return deployDataset;
	}

	/**
	 * Retrieves the Deploy Package file path parameter
	 * 
	 * @return the Deploy Package file path parameter
	 */
	protected String getDeployPackageFilePath() {
		return deployPackage;
	}

	/**
	 * Constructor that is used to create the operation passing it the operation
	 * node.
	 * 
	 * @param node
	 *            The operation node.
	 * 
	 * @throws XPathExpressionException
	 *             Thrown if some error occurs in parsing of XML using
	 *             XPathExpression.
	 */
	public ExpandDeployPackage(Node node) throws XPathExpressionException {
		super(IEnums.InternalOpType.EXPAND_DEPLOY_PACKAGE, node);
		parseExpandDeployPackageOptions(node);
	}

	/**
	 * Constructor that is used to create the ExpandDeployPackage operation by
	 * passing it the operation options.
	 * 
	 * @param options
	 *            The ExpandDeployPackage options.
	 */
	public ExpandDeployPackage(ExpandDeployPackageOptions options) {
		this(options, null);
	}

	/**
	 * This constructor fixes createEnvironment to false and the half map mode to overwrite. It
	 * does not set an environment id.
	 */
	public ExpandDeployPackage(ExpandDeployPackageOptions options,
			ICallback callback) {
		super(IEnums.InternalOpType.EXPAND_DEPLOY_PACKAGE);

		this.callback = callback;

		this.deployPackage = options.getDeployPackage();
		this.deployDataset = options.getDeployDataSet();
		this.createEnvironment = false;
		this.halfMapMode = ExpandDeployPackage.HALFMAP_MODE_OVERWRITE;
	}

	/**
	 * This method parses the Deployment operation command documentnode and
	 * retrieves values specific to this operation for representing them locally
	 * here.
	 * 
	 * @param cmdDoc
	 *            The Document for the Deployment operation command XML file.
	 * 
	 * @throws XPathExpressionException
	 *             Thrown if some error occurs in parsing of XML using
	 *             XPathExpression.
	 */
	private void parseExpandDeployPackageOptions(Node cmdDoc)
			throws XPathExpressionException {
		Node nodeEnvironment = XPathUtil
				.getNodeUsingXPath(cmdDoc,
						"/DeploymentOperation/ExpandDeployPackage/Environment");
		this.environment = valueOf(nodeEnvironment);

		Node nodeDeployPackageFilePath = XPathUtil
				.getNodeUsingXPath(cmdDoc,
						"/DeploymentOperation/ExpandDeployPackage/DeployPackage");
		this.deployPackage = valueOf(nodeDeployPackageFilePath);

		Node nodeDeployDataSet = XPathUtil
				.getNodeUsingXPath(cmdDoc,
						"/DeploymentOperation/ExpandDeployPackage/DeployDataSet");
		this.deployDataset = valueOf(nodeDeployDataSet);

		Node nodeExpandDeployPackageOp = XPathUtil
				.getNodeUsingXPath(cmdDoc,
						"/DeploymentOperation/ExpandDeployPackage");
		NamedNodeMap attr = nodeExpandDeployPackageOp.getAttributes();
		if (attr != null) {
			Node value = null;
			String val = null;

			value = attr.getNamedItem("createEnvironment");
			if (value != null) {
				val = value.getNodeValue();
				// Only "true", in any case, enables creation. Any other value or a missing
				// attribute leaves it false.
				if ("true".equalsIgnoreCase(val)) {
					this.createEnvironment = true;
				}
			}

			value = attr.getNamedItem("halfMapMode");
			if (value != null) {
				// The value is stored as given and is checked only later in checkParameters.
				this.halfMapMode = value.getNodeValue();
			}
		}
	}

	/**
	 * This static method is used to create a Deployment operation file that can
	 * be used as the input XML for DeploymentOp constructor.
	 * 
	 * @param deploymentOperationFilename
	 *            Name to use for the Deployment Operation XML file.
	 * 
	 * @param deploymentTreeLocation
	 *            Location of Deployment tree.
	 * 
	 * @param environment
	 *            The Environment Id to create
	 * 
	 * @param deployDataset
	 *            DeployDataSet folder
	 * 
	 * @param deployPackage
	 *            DeployPackage file
	 * 
	 * @param createEnvironment
	 *            If the new Environment should be also created
	 * 
	 * @param halfMapMode
	 *            the mode in which the HalMaps of the Environment should be
	 *            updated
	 * 
	 * @throws AbortOperationException
	 *             Thrown if any error occurs.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename,
			String deploymentTreeLocation, String environment,
			String deployDataset, String deployPackage,
			boolean createEnvironment, String halfMapMode)
			throws AbortOperationException {
		final String newLine = System.getProperty("line.separator");

		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation,
				DEPLOY_OP_VERSION));

		// The element and attribute names written here must match the XPath expressions and
		// attribute names read in parseExpandDeployPackageOptions.
		sb.append("	<" + OPERATION_NAME + " createEnvironment=\""
				+ createEnvironment + "\" halfMapMode=\"" + halfMapMode
				+ "\">" + newLine);
		// Element text is passed through addCleanXMLText before it is embedded in the XML.
		sb.append("		<Environment>"
				+ XPathUtil.addCleanXMLText(environment) + "</Environment>"
				+ newLine);
		sb.append("		<DeployDataSet>"
				+ XPathUtil.addCleanXMLText(deployDataset) + "</DeployDataSet>"
				+ newLine);
		sb.append("		<DeployPackage>"
				+ XPathUtil.addCleanXMLText(deployPackage) + "</DeployPackage>"
				+ newLine);
		sb.append("	</" + OPERATION_NAME + ">" + newLine);

		sb.append(DeploymentOp.getOperationXmlFooter());

		String xmlContent = sb.toString();

		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	/**
	 * This method performs the preparation steps common to all Deployment
	 * Operations and calls the processPackage method to unpack the Deploy
	 * Package.
	 * 
	 * @exception AbortOperationException
	 *                Thrown if this operation cannot be completed as planned.
	 */
	public void performOperation2(Executor executor)
			throws AbortOperationException {
		// This path only unzips the package. It skips checkParameters, Environment creation, half
		// map updates, status updates and the cleanup of a partly expanded folder.
		super.performOperation(executor);

		logger.debug("In performOperation2 of ExpandDeployPackage");

		processPackage();

		logger.debug("Completed performOperation2 of ExpandDeployPackage for package: "
				+ deployPackage);
	}

	/**
	 * Carries out a Expand Deploy Package operation given the input parameters.
	 * 
	 * @param shell
	 *            Shell to be used for displaying the dialogs.
	 * 
	 * @param monitor
	 *            Progress monitor used during operation progression.
	 * 
	 * @param passwords
	 *            Passwords required for this operation.
	 * 
	 * @exception AbortOperationException
	 *                Thrown if this operation cannot be completed as planned.
	 */
	@Override
	public void performOperation(Executor executor, Shell shell,
			Display display, IProgressMonitor monitor, String... passwords)
			throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);

		logger.debug("In performOperation of ExpandDeployPackage for package: "
				+ deployPackage);

		// The flags are reset at the start of each run, so cleanup never targets folders that an
		// earlier run on this instance created.
		this.createdDatasetFolder = false;
		this.createdEnvironmentFolder = false;

		try {
			checkParameters();
			processPackage();
			if (createEnvironment) {
				// The flag is set before createEnvironment runs so that a partly built Environment
				// folder is removed on failure. With createEnvironment true, checkParameters has
				// ensured this folder did not exist beforehand.
				this.createdEnvironmentFolder = true;
				createEnvironment();
			}
			if (HALFMAP_MODE_OVERWRITE.equalsIgnoreCase(halfMapMode)
					|| HALFMAP_MODE_MERGE.equalsIgnoreCase(halfMapMode)) {
				extractHalfMaps();
			}
		} catch (Exception e) {
			// Remove the DeployDataSet folder if it was created
			try {
				if (createdDatasetFolder) {
					File dataset = new File(this.deployDataset);
					if (dataset.exists())
						deleteFolder(dataset);
				}
			} catch (Exception e2) {
				logger.debug("Failed to cleanup dataset folder: "
						+ this.deployDataset, e2);
			}

			try {
				if (createdEnvironmentFolder) {
					// This is the same Environment folder path that checkParameters tested for
					// existence.
					File envDir = new File(this.deploymentTreeLocation
							+ File.separator + "Environments" + File.separator
							+ this.environment);
					if (envDir.exists())
						deleteFolder(envDir);
				}
			} catch (Exception e2) {
				logger.debug(
						"Failed to cleanup created environment folder: "
								+ this.environment, e2);
			}

			// Status is marked failed before the exception is rethrown, so callers see FAILED even
			// though no message is set here.
			status.setSuccessCount(0);
			status.setFailCount(1);
			status.setOpStatus(IEnums.OpStatus.FAILED);

			logger.debug("Aborted performOperation of ExpandDeployPackage for package: "
					+ deployPackage);

			// An AbortOperationException is rethrown unchanged to keep its specific message. Any
			// other exception is wrapped with the generic message for this package.
			if (e instanceof AbortOperationException) {
				throw (AbortOperationException) e;
			} else {
				final String msg = NLS.bind(
						Messages.ExpandDeployPackage_0, deployPackage);
				throw new AbortOperationException(msg, e);
			}
		}

		status.setSuccessCount(1);
		status.setFailCount(0);
		status.setOpMessage(NLS.bind(Messages.ExpandDeployPackage_1,
				deployPackage, deployDataset));
		status.setOpStatus(IEnums.OpStatus.COMPLETED_SUCCESSFULLY);

		logger.debug("Completed performOperation of ExpandDeployPackage for package: "
				+ deployPackage);
	}

	/**
	 * Verifies the input parameters
	 * 
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void checkParameters() throws AbortOperationException {
		// The DeploymentTree is built here, so createEnvironment and extractHalfMaps depend on
		// checkParameters having run first.
		this.deploymentTree = new DeploymentTree(deploymentTreeLocation);

		if (!this.deploymentTree.validateDeploymentTreePath()) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_13,
					this.deploymentTreeLocation);
			throw new AbortOperationException(msg);
		}

		File packageFile = new File(this.deployPackage);
		if (!packageFile.exists() || !packageFile.isFile()) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_2,
					this.deployPackage);
			throw new AbortOperationException(msg);
		}

		File datasetDir = new File(this.deployDataset);
		// The dataset folder may already exist only if it is empty. Otherwise the unzip would mix
		// the new entries with existing files, and the failure cleanup would delete those files.
		if (datasetDir.exists() && datasetDir.list().length > 0) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_3,
					this.deployDataset);
			throw new AbortOperationException(msg);
		}

		File envDir = new File(this.deploymentTreeLocation + File.separator
				+ "Environments" + File.separator + this.environment);
		// When creating an Environment, its folder must not exist yet. Otherwise it must exist as
		// a directory (next check).
		if (this.createEnvironment && envDir.exists()) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_4,
					this.environment);
			throw new AbortOperationException(msg);
		}

		if (!this.createEnvironment && (!envDir.exists() || !envDir.isDirectory())) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_5,
					this.environment);
			throw new AbortOperationException(msg);
		}

		// The mode is matched case-insensitively and must be one of the three constants. A null
		// mode fails here as unknown.
		if (!HALFMAP_MODE_OVERWRITE.equalsIgnoreCase(halfMapMode)
				&& !HALFMAP_MODE_MERGE.equalsIgnoreCase(halfMapMode)
				&& !HALFMAP_MODE_LEAVEASIS.equalsIgnoreCase(halfMapMode)) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_6,
					this.halfMapMode);
			throw new AbortOperationException(msg);
		}
	}

	/**
	 * Unpacks the Package zip file to the dataset folder
	 * 
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void processPackage() throws AbortOperationException {
		try {
			// The flag is set before unzipping so that a failure partway through removes the
			// partly filled dataset folder. checkParameters has already rejected a non-empty
			// folder, so the cleanup deletes only what this run wrote, or a folder that was empty.
			this.createdDatasetFolder = true;
			unzipIt(this.deployPackage, this.deployDataset);
		} catch (SecurityException se) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_7,
					this.deployPackage);
			throw new AbortOperationException(msg, se);
		} catch (ZipException ze) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_8,
					this.deployPackage);
			throw new AbortOperationException(msg, ze);
		} catch (IOException ie) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_9,
					this.deployPackage);
			throw new AbortOperationException(msg, ie);
		}
	}

	/**
	 * Unzips a file to the specified directory.
	 * 
	 * @param zipFileName
	 *            The input zip file.
	 * 
	 * @param outputFolderName
	 *            The output folder to place the unzipped file.
	 * 
	 * @throws IOException
	 *             Thrown if any error occurs in I/O.
	 * 
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void unzipIt(String zipFileName, String outputFolderName)
			throws IOException, AbortOperationException {
		byte[] buffer = new byte[ZIPBUFSIZE];
		// entry names are decoded as cp1252
		ZipFile zipFile = new ZipFile(zipFileName, Charset.forName("cp1252"));

		// The output folder is resolved once, before any entry is read. getCanonicalPath also
		// works when the folder does not exist yet, because mkdirs below creates it on the first
		// entry.
		String absoluteOutputFolderName = new File(outputFolderName)
				.getCanonicalPath();

		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				BufferedInputStream inStream = new BufferedInputStream(
						zipFile.getInputStream(entry));
				String fileName = outputFolderName + "/" + entry.getName();

				// normalize all backslashes to forward slashes
				fileName = fileName.replaceAll("\\\\", "/");

				// protection for directory traversal attacks
				File file = new File(fileName);
				String canonicalPath = file.getCanonicalPath();
				// The separator suffix keeps a sibling folder with the same prefix out. For
				// example, with output /data/ds, an entry that resolves to /data/ds2/x.xml would
				// pass a bare startsWith test but fails this one.
				if (!canonicalPath.equals(absoluteOutputFolderName)
						&& !canonicalPath.startsWith(absoluteOutputFolderName
								+ File.separator)) {
					final String msg = NLS.bind(
							Messages.ExpandDeployPackage_15, zipFileName,
							entry.getName());
					throw new AbortOperationException(msg);
				}

				// Create the directory hierarchy
				File dir = fileName.endsWith("/") ? file
						: new File(new String(file.getParent()));
				if (dir != null && !dir.exists() && !dir.mkdirs()) {
					final String msg = NLS.bind(
							Messages.ExpandDeployPackage_10, dir.getName());
					throw new IOException(msg);
				}

				// If the zip entry is a directory, then we are done; otherwise
				// unpack the file
				if (!fileName.endsWith("/")) {
					FileOutputStream outFile = new FileOutputStream(file);
					try {
						BufferedOutputStream outStream = new BufferedOutputStream(
								outFile, ZIPBUFSIZE);
						int length;
						// The entry is copied in chunks of up to ZIPBUFSIZE bytes (1024 * 1024 =
						// 1048576). A read returns -1 only at the end of the entry.
						while ((length = inStream.read(buffer, 0, ZIPBUFSIZE)) != -1) {
							outStream.write(buffer, 0, length);
						}

						outStream.close();
					} finally {
						outFile.close();
					}
					inStream.close();
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Creates the Environment.
	 * 
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void createEnvironment() throws AbortOperationException {
		// The path comes from DeploymentTree, while the cleanup in performOperation rebuilds the
		// folder path by hand from deploymentTreeLocation, "Environments" and the environment id.
		String environmentPath = this.deploymentTree
				.getEnvironmentPath(this.environment);
		File manifestFolder = new File(
				this.deploymentTree.getExportManifestsFolder(this.environment));

		// The export manifests folder is created before the resource files are extracted into the
		// Environment folder.
		if (!manifestFolder.exists() && !manifestFolder.mkdirs()) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_11,
					environmentPath);
			throw new AbortOperationException(msg);
		}

		// extract the environment resource files
		extractEnvironmentResourceFile(environmentPath, "EnvironmentConfig.xml");
		extractEnvironmentResourceFile(environmentPath,
				"HalfMap_ObjectStore.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Principal.xml");
		extractEnvironmentResourceFile(environmentPath, "HalfMap_Service.xml");
		extractEnvironmentResourceFile(environmentPath,
				"HalfMap_ConnectionPoint.xml");
	}

	/**
	 * Updates the Environment Half Maps with the Half Maps contained in the
	 * Package and refreshes the Environment configuration
	 * 
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void extractHalfMaps() throws AbortOperationException {
		String environmentPath = this.deploymentTree
				.getEnvironmentPath(this.environment);

		// expand the HalfMaps extracted from the package into the Environment
		// structure
		String mode = HALFMAP_MODE_OVERWRITE.equalsIgnoreCase(halfMapMode) ? HALFMAP_MODE_OVERWRITE
				: HALFMAP_MODE_MERGE;
		RetrieveInfoFromEnvironment.updateHalfMapFile(this.deployDataset,
				environmentPath, DeploymentConstants.MapType.OBJECT_STORE, mode);
		// Each package half map is removed from the dataset once it has been applied to the
		// Environment. deleteFile fails only when the file exists and cannot be deleted.
		deleteFile(this.deployDataset + File.separator
				+ "HalfMap_ObjectStore.xml");

		RetrieveInfoFromEnvironment.updateHalfMapFile(this.deployDataset,
				environmentPath, DeploymentConstants.MapType.PRINCIPAL, mode);
		deleteFile(this.deployDataset + File.separator
				+ "HalfMap_Principal.xml");

		RetrieveInfoFromEnvironment.updateHalfMapFile(this.deployDataset,
				environmentPath, DeploymentConstants.MapType.SERVICE, mode);
		deleteFile(this.deployDataset + File.separator + "HalfMap_Service.xml");

		RetrieveInfoFromEnvironment.updateHalfMapFile(this.deployDataset,
				environmentPath, DeploymentConstants.MapType.CONNECTION_POINT, mode);
		deleteFile(this.deployDataset + File.separator
				+ "HalfMap_ConnectionPoint.xml");

		// update the mappings of the current package
		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(
				environmentPath + File.separator + "EnvironmentConfig.xml");
		environmentConfig.load();
		environmentConfig.updateInfo();
	}

	/**
	 * Extracts the given sample Environment resource file to the corresponding
	 * Environment folder if it does not exist there yet
	 * 
	 * @param environmentPath
	 *            Environment folder
	 * @param resourceName
	 *            The resource name
	 * @throws AbortOperationException
	 */
	private void extractEnvironmentResourceFile(String environmentPath,
			String resourceName) throws AbortOperationException {
		String filePath = environmentPath + File.separator + resourceName;
		// Existing files are never overwritten. For an Environment created in this run the folder
		// was new, so all five sample files are copied.
		if (!new File(filePath).exists())
			Util.extractResourceFile2(this, resourceName, filePath);
	}

	/**
	 * Deletes the specified Folder
	 * 
	 * @param folder
	 *            folder to be deleted
	 */
	private void deleteFolder(File folder) {
		File[] files = folder.listFiles();
		// Subfolders are emptied recursively before their parent is deleted. The results of delete
		// are ignored, and failures surface only as a debug log in the caller.
		for (File file : files) {
			if (file.isDirectory())
				deleteFolder(file);
			else
				file.delete();
		}
		folder.delete();
	}

	/**
	 * Deletes the specified file
	 * 
	 * @param fileName
	 *            file name to be deleted
	 * @throws AbortOperationException
	 *             If any error occurs
	 */
	private void deleteFile(String fileName) throws AbortOperationException {
		File file = new File(fileName);
		if (file.exists() && !file.delete()) {
			final String msg = NLS.bind(Messages.ExpandDeployPackage_12,
					fileName);
			throw new AbortOperationException(msg);
		}
	}

	public interface ICallback {
		void callback(long t);
	}
}
