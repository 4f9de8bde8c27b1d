/*
 * Moves selected object stores from a source domain to a destination domain as a deployment
 * operation, optionally taking along the isolated regions, connection points and event export
 * stores tied to them. The constructor reads its settings from an XML node. performOperation logs
 * in to both domains, then validates, reassigns or does both, according to the action code.
 * Validation gathers the stores, their database connections and related regions into shared maps
 * and lists, and writes each check's outcome to a properties file derived from the command file
 * name. Reassignment recreates those objects in the destination in dependency order, then either
 * deletes the originals from the source or deletes the new copies again. Every getDomain(true) or
 * pushDomainSubject call here is matched by a popDomainSubject in a finally block.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.api.admin.AddOn;
import com.fentanix.api.admin.AddOnInstallationRecord;
import com.fentanix.api.admin.CmDatabaseConnection;
import com.fentanix.api.admin.CmEventExportStore;
import com.fentanix.api.admin.CmTextSearchPartitionDateProperty;
import com.fentanix.api.admin.CmTextSearchPartitionProperty;
import com.fentanix.api.admin.CmTextSearchPartitionStringProperty;
import com.fentanix.api.admin.IsolatedRegion;
import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.admin.Site;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.AddOnInstallationRecordList;
import com.fentanix.api.collection.CmEventExportStoreSet;
import com.fentanix.api.collection.CmTextSearchPartitionPropertyList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IsolatedRegionSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.InstallationStatus;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.VStatus;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReassignObjectStore extends DeploymentOp {
	/**
	 * Selects which side isAuthenticated reports on; the answer only reflects whether the matching
	 * domain field is currently set.
	 */
	private static enum passwordType { SOURCE, DESTINATION };
	private static final BaseLogger logger = BaseLogger.getBaseLogger(ReassignObjectStore.class, SubSystem.FDM);
	/**
	 * 0 validates and reassigns only when validation records no errors, 1 reassigns without the
	 * separate validation step, and 2 only validates; the switch in performOperation runs no work
	 * for any other value.
	 */
	private int action = 0;
	/**
	 * includeIRsAndEESs may only be true when removeFromSource is also true, or performOperation
	 * aborts before logging in.
	 */
	private boolean removeFromSource = false;
	private boolean includeIRsAndEESs = false;
	private String srcEnvName;
	private String srcPassword;
	private ECMDomain srcDomain;
	private String destEnvName;
	private String destUserName;
	private String destPassword;
	private String destUrl;
	private ECMDomain destDomain;
	/**
	 * Store names or Id strings exactly as given in the operation XML; checkExistingOS resolves
	 * each one against the source domain.
	 */
	private ArrayList<String> objectStoreNames = new ArrayList<String>();
	/**
	 * Stores found in the source and absent from the destination, keyed by the configured name or
	 * Id string; osIsSelected therefore tests both the symbolic name and the Id.
	 */
	private HashMap<String, ObjectStore> objectStores = new HashMap<String, ObjectStore>();
	/**
	 * These three maps are keyed by Id string and only grow during a run, so each add method
	 * reports true just the first time an Id is seen.
	 */
	private HashMap<String, IsolatedRegion> isolatedRegions = new HashMap<String, IsolatedRegion>();
	private HashMap<String, PEConnectionPoint> connectionPoints = new HashMap<String, PEConnectionPoint>();
	private HashMap<String, CmEventExportStore> eventExportStores = new HashMap<String, CmEventExportStore>();
	/**
	 * Connections to recreate in the destination; addDBCList keeps their Ids unique and
	 * checkDatabaseConnections drops those that already have a match in the destination.
	 */
	private ArrayList<CmDatabaseConnection> dbcList = new ArrayList<CmDatabaseConnection>();
	private String propertiesFile = null;
	private static final String ACTION = "action";
	private static final String REMOVE_FROM_SOURCE = "removeReassignedAssetsFromSource";
	private static final String INCLUDE_IRS_EESS = "includeRelatedIsolatedRegionsAndEventExportStores";
	private static final String SOURCE_ENVIRONMENT = "SourceEnvironment";
	private static final String DESTINATION_ENVIRONMENT = "DestinationEnvironment";
	private static final String SOURCE_OBJECT_STORES = "SourceObjectStores";
	private static final String OBJECT_STORE = "ObjectStore";
	private static final String OPERATION_NAME = ReassignObjectStore.class.getSimpleName();
	private static final String PROP_DBCONNECTION_SUCCESS = "DatabaseConnection_Success_";
	private static final String PROP_DBCONNECTION_SUCCESS_MATCH = "DatabaseConnection_SuccessMatch_";
	private static final String PROP_DBCONNECTION_FAIL = "DatabaseConnection_Fail_";
	public static final String PROP_DIRECTORYSERVICE = "DirectoryService";
	public static final String PROP_PECONNECTION = "PEConnection";
	public static final String PROP_PECONNECTION_OSLEGACYIR = "PEConnection_Error_OSLegacyIR_";
	public static final String PROP_PECONNECTION_IRMISSINGOS = "PEConnection_Error_IRMissingOS_";
	public static final String PROP_PECONNECTION_IRINCLUDED = "PEConnection_Pass_IRIncluded_";
	public static final String PROP_PECONNECTION_IRINCLUDED2 = "PEConnection_Pass_IRIncluded2_";
	public static final String PROP_PECONNECTION_CPINCLUDED = "PEConnection_Pass_CPIncluded_";
	public static final String PROP_PECONNECTION_OSDBCINCLUDED = "PEConnection_Pass_OSDBCIncluded_";
	public static final String PROP_PECONNECTION_IRDBCINCLUDED = "PEConnection_Pass_IRDBCIncluded_";
	public static final String PROP_PECONNECTION_EESDBCINCLUDED = "PEConnection_Pass_EESDBCIncluded_";
	public static final String PROP_PECONNECTION_IRNOTSUPPORTED = "PEConnection_Error_IRNotSupported_";
	public static final String PROP_PECONNECTION_IRNOTSUPPORTED2 = "PEConnection_Error_IRNotSupported2_";
	public static final String PROP_PECONNECTION_CPNOTSUPPORTED = "PEConnection_Error_CPNotSupported_";
	public static final String PROP_PECONNECTION_IRLEGACY = "PEConnection_Warn_IRLegacy_";
	public static final String PROP_MARKINGSETS = "MarkingSets";
	public static final String PROP_FIXEDCONTENTDEVICES = "FixedContentDevices";
	public static final String PROP_DITARENDITIONENGINE = "DITARenditionEngineConnections";
	public static final String PROP_FULLTEXTINDEXING = "FullTextIndexing";
	public static final String PROP_RECORDSMANAGER = "RecordsManager";
	public static final String PROP_EXISTINGOS = "ExistingObjectStore";
	public static final String PROP_KEYSERVICE = "KeyService";
	public static final String PROP_SHAREDDBCONN = "SharedDBConn";
	public static final String PROP_SHAREDDBCONN_LEGACYIR = "SharedDBConn_Error_LegacyIR_";
	public static final String PROP_SHAREDDBCONN_MISSINGOS = "SharedDBConn_Error_MissingOS_";
	public static final String PROP_SHAREDDBCONN_IRMISSINGOS = "SharedDBConn_Error_IRMissingOS_";
	public static final String PROP_SHAREDDBCONN_EESMISSINGOS = "SharedDBConn_Error_EESMissingOS_";
	public static final String PROP_SHAREDDBCONN_IRINCLUDED = "SharedDBConn_Pass_IRIncluded_";
	public static final String PROP_SHAREDDBCONN_EESINCLUDED = "SharedDBConn_Pass_EESIncluded_";
	public static final String PROP_SHAREDDBCONN_IREXISTS = "SharedDBConn_Error_IRExists_";
	public static final String PROP_SHAREDDBCONN_CPEXISTS = "SharedDBConn_Error_CPExists_";
	public static final String PROP_SHAREDDBCONN_EESEXISTS = "SharedDBConn_Error_EESExists_";
	public static final String PROP_SHAREDDBCONN_IRNOTINCLUDED = "SharedDBConn_Error_IRNotIncluded_";
	public static final String PROP_SHAREDDBCONN_EESNOTINCLUDED = "SharedDBConn_Error_EESNotIncluded_";
	public static final String PROP_DBCONNECTION = "DatabaseConnection";
	public static final String PROP_SITES = "Sites";
	public static final String PROP_VERSION = "Versions";
	public static final String PROP_OBJECTSTORE_SUCCESS = "ObjectStore_Success_";
	public static final String PROP_OBJECTSTORE_EXISTS = "ObjectStore_Exists_";
	public static final String PROP_OBJECTSTORE_FAIL = "ObjectStore_Fail_";
	public static final String PROP_DELETE_DEST = "Delete_Assets_FromDestination";
	public static final String PROP_DELETE_SOURCE = "Delete_Assets_FromSource";
	public static final String PROP_SUCCESS = "_Success_";
	public static final String PROP_FAIL = "_Fail_";
	public static final String PROP_TYPE_DATABASECONNECTION = "DatabaseConnection";
	public static final String PROP_TYPE_OBJECTSTORE = "ObjectStore";
	public static final String PROP_TYPE_ISOLATEDREGION = "IsolatedRegion";
	public static final String PROP_TYPE_CONNECTIONPOINT = "ConnectionPoint";
	public static final String PROP_TYPE_EVENTEXPORTSTORE = "EventExportStore";
	/**
	 * VStatus codes index this array throughout the class, in properties, log lines and setStatus,
	 * so the label order must stay in step with those codes.
	 */
	public static final String[] VALIDATE_STATUS = { "Pass", "Pass1", "Pass2", "Pass3", "Pass4", "Warn", "Warn1", "Warn2", "Error", "Error1", "Error2", "Error3", "Error4", "Error5", "Error6", "Error7", "Error8" };
	/**
	 * Counts of recorded check outcomes; doValidation returns true only while nValidationError is
	 * still 0.
	 */
	private int nValidationOK = 0;
	private int nValidationWarning = 0;
	private int nValidationError = 0;
	/**
	 * Loaded from and stored back to propertiesFile; it carries every check outcome, every
	 * numbered failure and the matching exception texts.
	 */
	private Properties properties = new Properties();
	private MoveOSPrerequisites checker = new MoveOSPrerequisites();
	private static final String newLine = System.getProperty("line.separator");
	/**
	 * nFailed counts every failure reported by any create or delete step, while nDone counts only
	 * object stores created, so both feed the final store summary.
	 */
	private int nFailed = 0;
	private int nDone = 0;
	private String deploymentTreePath = "";
	/**
	 * Filled in creation order with each source original and its destination copy; deleteObjects
	 * walks both lists backwards so dependants are removed before what they depend on.
	 */
	private List<IndependentlyPersistableObject> sourceList;
	private List<IndependentlyPersistableObject> destList;

	/**
	 * A missing action attribute leaves action at 0, and any flag value other than "true" in any
	 * case gives false. envName adjusts both environment names to the case of a matching
	 * directory, and retrieveOSNames appends the listed store names to objectStoreNames.
	 */
	public ReassignObjectStore(Node node) throws XPathExpressionException {
		super(IEnums.InternalOpType.REASSIGN_OBJECT_STORE, node);
		deploymentTreePath = getTreeLocation();
		Node nodeReassign = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/" + ReassignObjectStore.OPERATION_NAME);
		String strAction = valueOf(XPathUtil.getNodeUsingXPath(nodeReassign, "@" + ACTION));
		if (!strAction.isEmpty()) {
			// A non-numeric action value makes Integer.valueOf throw NumberFormatException out of
			// the constructor.
			action = Integer.valueOf(strAction);
		}
		String strRemoveFromSource = valueOf(XPathUtil.getNodeUsingXPath(nodeReassign, "@" + REMOVE_FROM_SOURCE));
 		removeFromSource = strRemoveFromSource.equalsIgnoreCase("true");
		String strIncludeIRsAndEESs = valueOf(XPathUtil.getNodeUsingXPath(nodeReassign, "@" + INCLUDE_IRS_EESS));
 		includeIRsAndEESs = strIncludeIRsAndEESs.equalsIgnoreCase("true");
		Node nodeSrcEnv = XPathUtil.getNodeUsingXPath(nodeReassign, SOURCE_ENVIRONMENT + "/Name");
		srcEnvName = envName(valueOf(nodeSrcEnv));
		Node nodeDestEnv = XPathUtil.getNodeUsingXPath(nodeReassign, DESTINATION_ENVIRONMENT + "/Name");
		destEnvName = envName(valueOf(nodeDestEnv));
		NodeList nodeListObjectStores = XPathUtil.getNodesUsingXPath(nodeReassign, SOURCE_OBJECT_STORES + "/" + OBJECT_STORE);
		objectStoreNames = retrieveOSNames(nodeListObjectStores);
	}

	/**
	 * Writes an operation file that the constructor can read back. A negative action or a null
	 * flag leaves that attribute out, which the constructor then reads as action 0 or false. An
	 * empty store list still writes one empty ObjectStore element, which retrieveOSNames drops
	 * because its value is empty.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, int action, Boolean removeFromSource, Boolean includeIRsandEESs, String srcEnvName, String destEnvName, ArrayList<String> objectStores) throws AbortOperationException {
		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		sb.append("\t<" + OPERATION_NAME);
		if (action >= 0) {
			sb.append(" " + ACTION + "=\"" + action + "\"");
		}
		if (removeFromSource != null) {
			sb.append(" " + REMOVE_FROM_SOURCE + "=\"" + removeFromSource.toString() + "\"");
		}
		if (includeIRsandEESs != null) {
			sb.append(" " + INCLUDE_IRS_EESS + "=\"" + includeIRsandEESs.toString() + "\"");
		}
		sb.append(">" + newLine);
		sb.append("\t\t<" + SOURCE_ENVIRONMENT + ">" + newLine);
		sb.append("\t\t\t<Name>" + XPathUtil.addCleanXMLText(srcEnvName) + "</Name>" + newLine);
		sb.append("</" + SOURCE_ENVIRONMENT + ">" + newLine);
		sb.append("\t\t<" + DESTINATION_ENVIRONMENT + ">" + newLine);
		sb.append("\t\t\t<Name>" + XPathUtil.addCleanXMLText(destEnvName) + "</Name>" + newLine);
		sb.append("</" + DESTINATION_ENVIRONMENT + ">" + newLine);
		sb.append("\t\t<" + SOURCE_OBJECT_STORES + ">" + newLine);
		if (objectStores.size() != 0) {
			Iterator<String> i = objectStores.iterator();
			while (i.hasNext()) {
				String osName = i.next();
				sb.append("\t\t\t<" + OBJECT_STORE + ">" + XPathUtil.addCleanXMLText(osName) + "</" + OBJECT_STORE + ">" + newLine);
			}
		} else {
			sb.append("\t\t\t<" + OBJECT_STORE + "/>" + newLine);
		}
		sb.append("\t\t</" + SOURCE_OBJECT_STORES + ">" + newLine);
		sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, passwords);
		// This check comes before the properties file is touched, so a rejected combination leaves
		// no file behind.
		if (includeIRsAndEESs && !removeFromSource) {
			throw new AbortOperationException(Messages.ReassignObjectStores_7);
		}
		String opFile = executor.getCommandFile();
		executor.getLogFileName();
		// Replaces the last three characters of the command file name with "properties", so
		// "ops/move.xml" becomes "ops/move.properties"; any name with a three-letter extension is
		// treated the same way.
		propertiesFile = opFile.substring(0, opFile.length() - 3) + "properties";
		try {
			File propF = new File(propertiesFile);
			// Outcomes from an earlier run are loaded first, so keys this run does not rewrite
			// keep their old values in the stored file.
			if (propF.exists()) {
				FileInputStream fi = new FileInputStream(propertiesFile);
				try {
					properties.load(fi);
				} finally {
					fi.close();
				}
			}
			// Each branch stores the properties after its work even when validation or
			// reassignment failed, because the outcomes and failures live only in that file.
			switch (action) {
			case 0:
				// Reassignment runs only when doValidation returns true, that is, when no check
				// recorded an error.
				if (doAuthentication(true)) {
					if (doValidation()) {
						doReassign();
					}
				}
				FileOutputStream fo = new FileOutputStream(propertiesFile);
				properties.store(fo, null);
				fo.close();
				break;
			case 1:
				// Logs in without progress messages and goes straight to doReassign, which still
				// runs checkExistingOS and the asset-gathering loop on its own.
				if (doAuthentication(false)) {
					doReassign();
				}
				fo = new FileOutputStream(propertiesFile);
				properties.store(fo, null);
				fo.close();
				break;
			case 2:
				updateProgressStatus(Messages.ReassignObjectstores_Validation);
				if (doAuthentication(true)) {
					doValidation();
				}
				fo = new FileOutputStream(propertiesFile);
				properties.store(fo, null);
				fo.close();
				break;
			default:
			}
			// Both domain names are read under their own subject and the subject is popped in
			// finally, whatever the action did.
			ReassignReport report = new ReassignReport();
			String srcDomName = "";
			try {
				srcDomName = srcDomain.getDomain(true).get_Name();
			} finally {
				srcDomain.popDomainSubject();
			}
			String destDomName = "";
			try {
				destDomName = destDomain.getDomain(true).get_Name();
			} finally {
				destDomain.popDomainSubject();
			}
			report.makeFinalReport(propertiesFile, deploymentTreeLocation, srcEnvName, srcDomName, destEnvName, destDomName);
		} catch (AbortOperationException e) {
			try {
				FileOutputStream fo = new FileOutputStream(propertiesFile);
				properties.store(fo, null);
				fo.close();
			} catch (IOException ie) {
				throw new AbortOperationException(ie);
			}
			throw new AbortOperationException(e);
		} catch (IOException e) {
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Returns true for DESTINATION or SOURCE only when the matching domain field is non-null,
	 * which doAuthentication guarantees after a successful login.
	 */
	public boolean isAuthenticated(passwordType type) {
		boolean ret = false;
		if (type == passwordType.DESTINATION && destDomain != null) {
			ret = true;
		} else if (type == passwordType.SOURCE && srcDomain != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Aborts when the environment has an empty URL or user name, so doAuthentication never builds
	 * a domain from blank settings.
	 */
	private EnvironmentXmlConfig getEnvironment(String envName) throws AbortOperationException {
		EnvironmentXmlConfig envConfig = null;
		envConfig = getEnvironmentConfig(deploymentTreePath, envName);
		if (envConfig.getURL().length() == 0 || envConfig.getUsername().length() == 0) {
			throw new AbortOperationException(Messages.ReassignObjectStores_8);
		}
		return envConfig;
	}

	private boolean doAuthentication(boolean showStatus) throws AbortOperationException {
		boolean authenticated = false;
		EnvironmentXmlConfig sourceEnv = getEnvironment(srcEnvName);
		EnvironmentXmlConfig destEnv = getEnvironment(destEnvName);
		if (showStatus) {
			updateProgressStatus(Messages.ReassignOSAuthenticate_Source_Progress);
		}
		String srcUrl = sourceEnv.getURL();
		String srcUserName = sourceEnv.getUsername();
		srcPassword = getPassword(sourceEnv, 0);
		String srcAppServer = sourceEnv.getApplicationServer();
		srcDomain = new ECMDomain(srcAppServer, srcUserName, srcPassword, srcUrl, this.monitor);
		Vector<String> props = new Vector<String>();
		props.add("@osSchemaRevision");
		srcDomain.setDomainProps(props);
		if (srcDomain.login()) {
			logger.info("Successfully logged in to " + srcEnvName);
		} else {
			srcDomain = null;
			String msg = NLS.bind(Messages.ExportDataProcessor_73, srcUrl, srcUserName);
			getStatus().setOpMessage(NLS.bind(Messages.ExportDataProcessor_73, null));
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
			throw new AbortOperationException(msg);
		}
		if (showStatus) {
			updateProgressStatus(Messages.ReassignOSAuthenticate_Destination_Progress);
		}
		destUrl = destEnv.getURL();
		destUserName = destEnv.getUsername();
		destPassword = getPassword(destEnv, 1);
		String destAppServer = destEnv.getApplicationServer();
		destDomain = new ECMDomain(destAppServer, destUserName, destPassword, destUrl, this.monitor);
		destDomain.setDomainProps(props);
		if (destDomain.login()) {
			logger.info("Successfully logged in to " + destEnvName);
		} else {
			destDomain = null;
			String msg = NLS.bind(Messages.ExportDataProcessor_73, destUrl, destUserName);
			getStatus().setOpMessage(NLS.bind(Messages.ExportDataProcessor_73, null));
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
			throw new AbortOperationException(msg);
		}
		authenticated = true;
		return authenticated;
	}

	/**
	 * Repeats both relationship checks until neither includes anything new. Including a region can
	 * add its database connection to dbcList, and checkSharingDBC then scans that connection for
	 * more sharers, which may in turn add further regions. The maps and the list only grow and
	 * each add method returns true just for a new Id, so the loop stops once a pass finds nothing
	 * new. Each pass records one outcome per check through setStatus, so three passes add six
	 * outcomes to the counters.
	 */
	private void addAssetsToReassign() throws AbortOperationException {
		boolean done = false;
		while (!done) {
			done = checkPEConnection();
			checkCancelButton();
			// checkSharingDBC stays on the left of &&, so it runs on every pass even after
			// checkPEConnection has already added assets.
			done = checkSharingDBC() && done;
			checkCancelButton();
		}
	}

	/**
	 * checkExistingOS fills objectStores first, and every later check depends on that map. Each
	 * check records its outcome, and the result is true only when the error count is still 0.
	 */
	private boolean doValidation() throws AbortOperationException {
		boolean validated = false;
		checkExistingOS();
		checkCancelButton();
		// When no store is left to move, because each one failed to load from the source or
		// already exists in the destination, the other checks are skipped and only
		// checkExistingOS's outcome counts.
		if (!objectStores.isEmpty()) {
			addAssetsToReassign();
			checkDatabaseConnections();
			checkCancelButton();
			checkDirectoryService();
			checkCancelButton();
			checkSoftwareVersion();
			checkCancelButton();
			checkKeyServices();
			checkCancelButton();
			checkMarkingSets();
			checkCancelButton();
			checkSites();
			checkCancelButton();
			checkRM();
			checkCancelButton();
			checkFixedContentDevices();
			checkCancelButton();
			checkFullText();
			checkCancelButton();
			checkREConnections();
			checkCancelButton();
		}
		if (nValidationError == 0) {
			validated = true;
		}
		// Example: 7 passes, 2 warnings and 1 error give a total of 10, and the message receives
		// "10", "7", "2" and "1" in that order.
		int nValidationTotal = nValidationOK + nValidationWarning + nValidationError;
		String[] args = { Integer.toString(nValidationTotal), Integer.toString(nValidationOK), Integer.toString(nValidationWarning), Integer.toString(nValidationError) };
		getStatus().setOpMessage(NLS.bind(Messages.ReassignObjectStores_Validation_1,args));
		// Action 2 reports its checks through the properties file, which the wizard's validation
		// page reads; only action 0, which then skips the reassignment, fails on errors.
		if (nValidationError > 0 && action == 0) {
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
		} else {
			getStatus().setOpStatus(IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
		}
		return validated;
	}

	/**
	 * Only a pass or a warning is possible here, so a failed rendition-engine check never blocks
	 * reassignment.
	 */
	private void checkREConnections() {
		logger.info(Messages.ReassignOSValidation_RE_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_RE_Progress);
		boolean check = checker.checkREConnections(srcDomain);
		if (check) {
			properties.setProperty(PROP_DITARENDITIONENGINE, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_RE_Success);
		} else {
			properties.setProperty(PROP_DITARENDITIONENGINE, VALIDATE_STATUS[VStatus.WARN]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN] + ": " + Messages.ReassignOSValidation_RE_Warning);
		}
	}

	/**
	 * As with the rendition-engine check, a negative result is recorded only as a warning.
	 */
	private void checkFullText() {
		logger.info(Messages.ReassignOSValidation_FT_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_FT_Progress);
		boolean check = checker.checkFullText(srcDomain);
		if (check) {
			properties.setProperty(PROP_FULLTEXTINDEXING, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_FT_Success);
		} else {
			properties.setProperty(PROP_FULLTEXTINDEXING, VALIDATE_STATUS[VStatus.WARN]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN] + ": " + Messages.ReassignOSValidation_FT_Warning);
		}
	}

	/**
	 * PASS and WARN map straight through and ERROR2 gets its own message; every other code the
	 * checker returns is recorded as ERROR.
	 */
	private void checkSoftwareVersion() {
		logger.info(Messages.ReassignOSValidation_SV_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_SV_Progress);
		int check = checker.compareSoftwareVersions(srcDomain, destDomain);
		if (check == VStatus.PASS) {
			properties.setProperty(PROP_VERSION, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_SV_Success);
		} else if (check == VStatus.WARN) {
			properties.setProperty(PROP_VERSION, VALIDATE_STATUS[VStatus.WARN]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN] + ": " + Messages.ReassignOSValidation_SV_Warning);
		} else if (check == VStatus.ERROR2) {
			properties.setProperty(PROP_VERSION, VALIDATE_STATUS[VStatus.ERROR2]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR2] + ": " + Messages.ReassignOSValidation_SV_Error_Old_Version);
		} else {
			properties.setProperty(PROP_VERSION, VALIDATE_STATUS[VStatus.ERROR]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR] + ": " + Messages.ReassignOSValidation_SV_Error_Down_Version);
		}
	}

	/**
	 * Three warning levels and two named errors each get their own message; any code not listed
	 * falls through to ERROR2 for differing key service connections.
	 */
	private void checkKeyServices() {
		logger.info(Messages.ReassignOSValidation_KS_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_KS_Progress);
		int check = checker.compareKeyServices(srcDomain, destDomain);
		if (check == VStatus.PASS) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_KS_Success);
		} else if (check == VStatus.WARN) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.WARN]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN] + ": " + Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match);
		} else if (check == VStatus.WARN1) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.WARN1]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN1] + ": " + Messages.ReassignOSValidation_KS_Warning_Key_Service_Config_Must_Match1);
		} else if (check == VStatus.WARN2) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.WARN2]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN2] + ": " + Messages.ReassignOSValidation_KS_Warning_Key_Must_Match);
		} else if (check == VStatus.ERROR) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.ERROR]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR] + ": " + Messages.ReassignOSValidation_KS_Error_Key_Svc_Not_Configured);
		} else if (check == VStatus.ERROR1) {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.ERROR1]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR1] + ": " + Messages.ReassignOSValidation_KS_Error_Key_Svc_Types_Differ);
		} else {
			properties.setProperty(PROP_KEYSERVICE, VALIDATE_STATUS[VStatus.ERROR2]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR2] + ": " + Messages.ReassignOSValidation_KS_Error_Key_Svc_Conns_Differ);
		}
	}

	/**
	 * The directory check is boolean, and a false result is always an error.
	 */
	private void checkDirectoryService() {
		logger.info(Messages.ReassignOSValidation_DS_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_DS_Progress);
		boolean check = checker.checkDirectoryConfigurations(srcDomain, destDomain);
		if (check) {
			properties.setProperty(PROP_DIRECTORYSERVICE, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_DS_Success);
		} else {
			properties.setProperty(PROP_DIRECTORYSERVICE, VALIDATE_STATUS[VStatus.ERROR]);
			nValidationError++;
			logger.error(VALIDATE_STATUS[VStatus.ERROR] + ": " + Messages.ReassignOSValidation_DS_Error);
		}
	}

	/**
	 * For each collected database connection, every store, region and export store using it must
	 * be part of the move. A sharer whose store is not selected is an error, and a legacy region
	 * with no store is another. A region or export store whose store is selected is included when
	 * includeIRsAndEESs is set and is an error otherwise. Then every collected connection point,
	 * region and export store is looked up by Id in the destination, and any that already exists
	 * is an error. Returns true when nothing new was included.
	 */
	private boolean checkSharingDBC() {
		boolean assetAdded = false;
		logger.info(Messages.ReassignOSValidation_SDC_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_SDC_Progress);
		String msg = "";
		// check keeps only the code of the last case reached and ends up in the SharedDBConn
		// property through setStatus; each case also writes its own numbered property.
		int check = VStatus.PASS;
		// One counter numbers every kind of error, so a missing-store error and then a
		// legacy-region error produce keys ending in _1 and _2.
		int nError = 0;
		int nInfo = 0;
		if (!dbcList.isEmpty()) {
			Iterator<CmDatabaseConnection> it = dbcList.iterator();
			while (it.hasNext()) {
				CmDatabaseConnection dbc = it.next();
				String dbcName = dbc.get_DisplayName();
				ObjectStoreSet osSet = dbc.get_ObjectStores();
				Iterator<ObjectStore> itOSs = osSet.iterator();
				while (itOSs.hasNext()) {
					ObjectStore os = itOSs.next();
					String sharingOSName = os.get_SymbolicName();
					// Every store using this connection must be selected, or the connection could
					// not move with the chosen stores.
					if (!osIsSelected(os)) {
						check = VStatus.ERROR;
						nError++;
						properties.setProperty(PROP_SHAREDDBCONN_MISSINGOS + nError, dbcName + "@@@" + sharingOSName);
						msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error0_DBCMissingOS, new String[] { dbcName, sharingOSName });
						logger.error(msg);
					}
				}
				IsolatedRegionSet irSet = dbc.get_IsolatedRegions();
				Iterator<IsolatedRegion> itIRs = irSet.iterator();
				while (itIRs.hasNext()) {
					IsolatedRegion ir = itIRs.next();
					String sharingIRNumber = ir.get_IsolatedRegionNumber().toString();
					ObjectStore os = ir.get_ObjectStore();
					// A region with no store cannot be matched to any selection and is reported as
					// an error on its own.
					if (os == null) {
						check = VStatus.ERROR1;
						nError++;
						properties.setProperty(PROP_SHAREDDBCONN_LEGACYIR + nError, dbcName + "@@@" + sharingIRNumber);
						msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error1_DBCLegacyIR, new String[] { dbcName, sharingIRNumber });
						logger.error(msg);
					} else if (!osIsSelected(os)) {
						check = VStatus.ERROR2;
						nError++;
						properties.setProperty(PROP_SHAREDDBCONN_IRMISSINGOS + nError, dbcName + "@@@" + sharingIRNumber + "@@@" + os.get_Name());
						msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error2_IRMissingOS, new String[] { dbcName, sharingIRNumber, os.get_Name() });
						logger.error(msg);
					} else if (includeIRsAndEESs) {
 						if (addIRList(ir) == true) {
 							assetAdded = true;
 							check = VStatus.PASS1;
 							nInfo++;
 							properties.setProperty(PROP_SHAREDDBCONN_IRINCLUDED + nInfo, dbcName + "@@@" + sharingIRNumber);
 							msg = NLS.bind(Messages.ReassignOSValidation_SDC_Info_IRIncluded, new String[] { dbcName, sharingIRNumber });
 							logger.info(msg);
 						}
					} else {
						// addIRList stores the region even though it will not be moved, so it is
						// reported only once across passes and is still checked against the
						// destination below.
						if (addIRList(ir)) {
							check = VStatus.ERROR3;
							nError++;
							properties.setProperty(PROP_SHAREDDBCONN_IRNOTINCLUDED + nError, dbcName + "@@@" + sharingIRNumber);
							msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error3_IRNotIncluded, new String[] { dbcName, sharingIRNumber });
							logger.error(msg);
						}
					}
				}
				CmEventExportStoreSet eesSet = dbc.get_EventExportStores();
				Iterator<CmEventExportStore> itEESs = eesSet.iterator();
				while (itEESs.hasNext()) {
					CmEventExportStore ees = itEESs.next();
					String sharingEESName = ees.get_DisplayName();
					// Export stores are matched through their source object store; a store outside
					// the selection makes the export store an error.
					ObjectStore os = ees.get_SourceObjectStore();
					String osName = os.get_Name();
					if (!osIsSelected(os)) {
						check = VStatus.ERROR4;
						nError++;
						properties.setProperty(PROP_SHAREDDBCONN_EESMISSINGOS + nError, dbcName + "@@@" + sharingEESName + "@@@" + osName);
						msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error4_EESMissingOS, new String[] { dbcName, sharingEESName, osName });
						logger.error(msg);
					} else if (includeIRsAndEESs) {
						if (addEESList(ees)) {
							assetAdded = true;
							check = VStatus.PASS2;
							nInfo++;
							properties.setProperty(PROP_SHAREDDBCONN_EESINCLUDED + nInfo, dbcName + "@@@" + sharingEESName);
							msg = NLS.bind(Messages.ReassignOSValidation_SDC_Info_EESIncluded, new String[] { dbcName, sharingEESName });
							logger.warn(msg);
						}
					} else {
						if (addEESList(ees)) {
							check = VStatus.ERROR5;
							nError++;
							properties.setProperty(PROP_SHAREDDBCONN_EESNOTINCLUDED + nError, dbcName + "@@@" + sharingEESName);
							msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error5_EESNotIncluded, new String[] { dbcName, sharingEESName });
							logger.error(msg);
						}
					}
				}
			}
		}
		// Any successful fetch by Id in the destination means the object already exists there,
		// which is an error. Any exception from the fetch is swallowed and taken to mean the
		// object is absent.
		try {
			Iterator<PEConnectionPoint> itCP = connectionPoints.values().iterator();
			Domain dest = destDomain.getDomain(true);
			while (itCP.hasNext()) {
				PEConnectionPoint cp = itCP.next();
				Id idCP = cp.get_Id();
				String nameCP = cp.get_Name();
				try {
					cp = Factory.PEConnectionPoint.fetchInstance(dest, idCP, null);
					check = VStatus.ERROR6;
					nError++;
					properties.setProperty(PROP_SHAREDDBCONN_CPEXISTS + nError, nameCP);
					msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error6_CPExists, new String[] { nameCP });
					logger.error(msg);
				} catch (Exception e) {
				}
			}
			Iterator<IsolatedRegion> itIR = isolatedRegions.values().iterator();
			while (itIR.hasNext()) {
				IsolatedRegion ir = itIR.next();
				Id idIR = ir.get_Id();
				String nameIR = ir.get_DisplayName();
				String numIR = ir.get_IsolatedRegionNumber().toString();
				try {
					ir = Factory.IsolatedRegion.fetchInstance(dest, idIR, null);
					check = VStatus.ERROR7;
					nError++;
					properties.setProperty(PROP_SHAREDDBCONN_IREXISTS + nError, nameIR + "@@@" + numIR);
					msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error7_IRExists, new String[] { nameIR, numIR });
					logger.error(msg);
				} catch (Exception e) {
				}
			}
			Iterator<CmEventExportStore> itEES = eventExportStores.values().iterator();
			while (itEES.hasNext()) {
				CmEventExportStore ees = itEES.next();
				Id idEES = ees.get_Id();
				String nameEES = ees.get_DisplayName();
				try {
					ees = Factory.CmEventExportStore.fetchInstance(dest, idEES, null);
					check = VStatus.ERROR8;
					nError++;
					properties.setProperty(PROP_SHAREDDBCONN_EESEXISTS + nError, nameEES);
					msg = NLS.bind(Messages.ReassignOSValidation_SDC_Error8_EESExists, new String[] { nameEES });
					logger.error(msg);
				} catch (Exception e) {
				}
			}
		} finally {
			// The destination subject from getDomain(true) is popped even if one of the loops
			// throws.
			destDomain.popDomainSubject();
		}
		setStatus(PROP_SHAREDDBCONN, check);
		// The result is inverted so that true means this check found nothing new and the loop may
		// stop.
		return !assetAdded;
	}

	/**
	 * Maps a code to one counter and writes its label. A warning lowers the operation status to
	 * COMPLETED_WITH_WARNINGS only when it is not already FAILED or COMPLETED_WITH_ERRORS, while
	 * any error forces FAILED. A code outside these cases changes no counter but is still written.
	 */
	private void setStatus(String property, int check) {
		switch (check) {
		case VStatus.PASS:
		case VStatus.PASS1:
		case VStatus.PASS2:
		case VStatus.PASS3:
		case VStatus.PASS4:
			nValidationOK++;
			break;
		case VStatus.WARN:
		case VStatus.WARN1:
		case VStatus.WARN2:
			{
			nValidationWarning++;
			IEnums.OpStatus status = getStatus().getOpStatus();
			if (status != IEnums.OpStatus.FAILED && status != IEnums.OpStatus.COMPLETED_WITH_ERRORS) {
				getStatus().setOpStatus(IEnums.OpStatus.COMPLETED_WITH_WARNINGS);
			}
			break;
			}
		case VStatus.ERROR:
		case VStatus.ERROR1:
		case VStatus.ERROR2:
		case VStatus.ERROR3:
		case VStatus.ERROR4:
		case VStatus.ERROR5:
		case VStatus.ERROR6:
		case VStatus.ERROR7:
		case VStatus.ERROR8:
			nValidationError++;
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
			break;
		default:
		}
		// The label comes from VALIDATE_STATUS by code, so ERROR7 writes "Error7".
		properties.setProperty(property, VALIDATE_STATUS[check]);
		logger.debug("Status for " + property + " validation: " + VALIDATE_STATUS[check]);
	}

	/**
	 * A null store is never selected. The keys of objectStores are the configured strings, so a
	 * store matches either by symbolic name or by its Id string.
	 */
	private boolean osIsSelected(ObjectStore os) {
		if (os != null) {
			if (objectStores.containsKey(os.get_SymbolicName()) || objectStores.containsKey(os.get_Id().toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks each collected connection against the destination. An error is numbered under the
	 * Fail prefix, a pass under the Success prefix, and a match that already exists is numbered
	 * under the SuccessMatch prefix and removed from the list. The single DatabaseConnection
	 * property is rewritten on each step and ends with the last connection's status. Codes other
	 * than ERROR, PASS and PASS1 are only logged.
	 */
	private void checkDatabaseConnections() {
		logger.info("checkDatabaseConnection ");
		int size = dbcList.size();
		int nSucc = 0;
		int nFail = 0;
		// Example with [A pass, B match, C error]: i=0 writes Success_1 for A; i=1 writes
		// SuccessMatch_2 for B, removes it, size becomes 2 and i steps back to 0; the loop's i++
		// then reaches C at index 1 and writes Fail_1.
		for (int i = 0; i < size; i++) {
			int checkDBC;
			CmDatabaseConnection dbc = dbcList.get(i);
			String dbcPropName = PROP_DBCONNECTION;
			if (!dbc.getProperties().isPropertyPresent("DisplayName")) {
				dbc.fetchProperties(new String[] { "DisplayName" });
			}
			String dbcName = dbc.get_DisplayName();
			checkDBC = checker.checkDatabaseConnections(destDomain, dbc);
			if (checkDBC == VStatus.ERROR) {
				properties.setProperty(dbcPropName, VALIDATE_STATUS[VStatus.ERROR]);
				nFail++;
				properties.setProperty(PROP_DBCONNECTION_FAIL + nFail, dbcName);
				logger.info(VALIDATE_STATUS[VStatus.ERROR] + ": " + Messages.ReassignOSValidation_DBC_Error);
			} else if (checkDBC == VStatus.PASS1) {
				properties.setProperty(dbcPropName, VALIDATE_STATUS[VStatus.PASS1]);
				nSucc++;
				properties.setProperty(PROP_DBCONNECTION_SUCCESS_MATCH + nSucc, dbcName);
				logger.info(VALIDATE_STATUS[VStatus.PASS1] + ": " + Messages.ReassignOSValidation_DBC_Success_Match);
				// A matching connection already exists at the destination, so it is not recreated
				dbcList.remove(i);
				size--;
				i--;
			} else if (checkDBC == VStatus.PASS) {
				properties.setProperty(dbcPropName, VALIDATE_STATUS[VStatus.PASS]);
				nSucc++;
				properties.setProperty(PROP_DBCONNECTION_SUCCESS + nSucc, dbcName);
				logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_DBC_Success);
			} else {
				logger.error("checkDatabaseConnection status = " + checkDBC);
			}
		}
		// The whole run adds one outcome: one error if any connection failed, one pass otherwise,
		// including when the list is empty.
		if (nFail > 0) {
			nValidationError++;
		} else {
			nValidationOK++;
		}
	}

	/**
	 * addCPList, addIRList and addEESList share one rule: insert under the Id string and return
	 * true only when that Id was not yet present, which is what tells the gathering loop something
	 * new arrived.
	 */
	private boolean addCPList(PEConnectionPoint cp) {
		String cpId = cp.get_Id().toString();
		if (!connectionPoints.containsKey(cpId)) {
			connectionPoints.put(cpId, cp);
			return true;
		}
		return false;
	}

	private boolean addIRList(IsolatedRegion ir) {
		String irId = ir.get_Id().toString();
		if (!isolatedRegions.containsKey(irId)) {
			isolatedRegions.put(irId, ir);
			return true;
		}
		return false;
	}

	private boolean addEESList(CmEventExportStore ees) {
		String eesId = ees.get_Id().toString();
		if (!eventExportStores.containsKey(eesId)) {
			eventExportStores.put(eesId, ees);
			return true;
		}
		return false;
	}

	/**
	 * Connections are compared by Id, and the incoming one is refreshed before the comparison even
	 * when it turns out to be a duplicate. Returns true only when the connection was appended.
	 */
	private boolean addDBCList(CmDatabaseConnection dbc) {
		dbc.refresh(null);
		Iterator<CmDatabaseConnection> it = dbcList.iterator();
		while (it.hasNext()) {
			CmDatabaseConnection dc = it.next();
			if (dbc.get_Id().compareTo(dc.get_Id()) == 0) {
				return false;
			}
		}
		dbcList.add(dbc);
		return true;
	}

	/**
	 * Resolves each configured store in the source. A lookup failure is numbered under
	 * ObjectStore_Fail_ and its message is stored under the configured name. A store already
	 * present in the destination is numbered under ObjectStore_Exists_. Every other store joins
	 * objectStores and its database connection joins dbcList. Running it again, as doReassign
	 * does, puts the same keys back and adds no duplicate connections.
	 */
	private void checkExistingOS() {
		logger.info(Messages.ReassignOSValidation_OS_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_OS_Progress);
		int nFail = 0;
		int nExists = 0;
		int nCount = 0;
		if (!objectStoreNames.isEmpty()) {
			Iterator<String> it;
			nCount = objectStoreNames.size();
			for (it = objectStoreNames.iterator(); it.hasNext();) {
				String osName = it.next();
				ObjectStore fromOS = null;
				try {
					Domain src = srcDomain.getDomain(true);
					// A configured value that parses as an Id is fetched by Id; anything else is
					// fetched by name.
					if (Id.isId(osName)) {
						fromOS = Factory.ObjectStore.fetchInstance(src, new Id(osName), null);
					} else {
						fromOS = Factory.ObjectStore.fetchInstance(src, osName, null);
					}
				} catch (Exception e) {
					nFail++;
					String propName = PROP_OBJECTSTORE_FAIL + nFail;
					String exMsg = null;
					if (e instanceof EngineRuntimeException) {
						EngineRuntimeException ere = (EngineRuntimeException) e;
						exMsg = ere.getExceptionCode().getErrorId() + " - " + ere.getLocalizedMessage();
					} else {
						exMsg = e.getLocalizedMessage();
					}
					logger.error("Error: " + exMsg);
					properties.setProperty(propName, osName);
					properties.setProperty(osName, exMsg);
					String msg = NLS.bind(Messages.ReassignObjectStores_1, osName);
					logger.error(msg, e);
					// continue still runs the finally block, so the source subject is popped on
					// this path as well.
					continue;
				} finally {
					srcDomain.popDomainSubject();
				}
				String symbolicName = fromOS.get_SymbolicName();
				try {
					// The destination is searched with the configured string, not the symbolic
					// name read from the source. Finding it means the store already exists, and an
					// EngineRuntimeException is taken to mean it is absent, so the store is
					// selected.
					Factory.ObjectStore.fetchInstance(destDomain.getDomain(true), osName, null);
					String msg = NLS.bind(Messages.ReassignObjectStores_3, symbolicName);
					logger.error(msg);
					nExists++;
					String propName = PROP_OBJECTSTORE_EXISTS + nExists;
					properties.setProperty(propName, symbolicName);
				} catch (EngineRuntimeException e) {
					objectStores.put(osName, fromOS);
					try {
						// Reading the store's connection needs the source subject, which is pushed
						// and popped inside the destination lookup's scope.
						srcDomain.pushDomainSubject();
						CmDatabaseConnection dbc = fromOS.get_DatabaseConnection();
						addDBCList(dbc);
					} finally {
						srcDomain.popDomainSubject();
					}
				} finally {
					destDomain.popDomainSubject();
				}
			}
			// A source lookup failure outranks an existing store in the recorded status, and
			// either one marks the operation FAILED; when neither happened nothing is counted or
			// written.
			if (nCount > 0) {
				if (nFail > 0) {
					properties.setProperty(PROP_EXISTINGOS, VALIDATE_STATUS[VStatus.ERROR2]);
					getStatus().setOpStatus(IEnums.OpStatus.FAILED);
					nValidationError++;
					return;
				} else if (nExists > 0) {
					properties.setProperty(PROP_EXISTINGOS, VALIDATE_STATUS[VStatus.ERROR3]);
					getStatus().setOpStatus(IEnums.OpStatus.FAILED);
					String msg = Messages.ReassignOSValidation_OS_Error3;
					logger.error(msg);
					nValidationError++;
					return;
				}
			}
			return;
		}
	}

	/**
	 * Stops at the first selected store whose records-management check fails and records a
	 * warning; with no selected stores the check passes.
	 */
	private void checkRM() {
		logger.info(Messages.ReassignOSValidation_RM_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_RM_Progress);
		boolean check = true;
		if (!objectStores.isEmpty()) {
			Iterator<ObjectStore> it = objectStores.values().iterator();
			while (it.hasNext()) {
				ObjectStore os = it.next();
				logger.info("checkRM Object Store name: " + os.get_DisplayName());
				check = checker.checkRMConfig(srcDomain, os);
				if (!check) {
					break;
				}
			}
		}
		if (check) {
			properties.setProperty(PROP_RECORDSMANAGER, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_RM_Success);
		} else {
			properties.setProperty(PROP_RECORDSMANAGER, VALIDATE_STATUS[VStatus.WARN]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN] + ": " + Messages.ReassignOSValidation_RM_Warning);
		}
	}

	/**
	 * PASS and PASS1 both count as passes; every other code becomes a WARN2 warning.
	 */
	private void checkSites() {
		logger.info(Messages.ReassignOSValidation_ST_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_ST_Progress);
		int check = checker.checkSites(srcDomain, destDomain);
		if (check == VStatus.PASS) {
			properties.setProperty(PROP_SITES, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_ST_Success);
		} else if (check == VStatus.PASS1) {
			properties.setProperty(PROP_SITES, VALIDATE_STATUS[VStatus.PASS1]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS1] + ": " + Messages.ReassignOSValidation_ST_Success_Match);
		} else {
			properties.setProperty(PROP_SITES, VALIDATE_STATUS[VStatus.WARN2]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN2] + ": " + Messages.ReassignOSValidation_ST_Warning);
		}
	}

	/**
	 * Both filters include every property through the "*" wildcard. irPropertyFilter also passes
	 * the other FilterElement arguments and is used when regions are read during validation, while
	 * allPropertyFilter is used before regions, connection points and export stores are copied.
	 */
	private static final PropertyFilter irPropertyFilter = new PropertyFilter();
	static {
		irPropertyFilter.addIncludeProperty(new FilterElement(Integer.valueOf(2), Long.valueOf(0), Boolean.valueOf(true), "*", Integer.valueOf(0)));
	}
	private static final PropertyFilter allPropertyFilter = new PropertyFilter();
	static {
		allPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "*", null));
	}

	/**
	 * First walks the regions of each selected store; then, if the source domain has any
	 * connection points or regions, it walks every region and every connection point in the
	 * domain. Regions tied to a selected store, together with their connection points and database
	 * connections, are either included or reported as unsupported, depending on includeIRsAndEESs.
	 * A region or connection point tied to an unselected store is skipped silently in the domain
	 * walk. Returns true when nothing new was included.
	 */
	private boolean checkPEConnection() {
		boolean assetAdded = false;
		logger.info(Messages.ReassignOSValidation_PE_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_PE_Progress);
		String msg = "";
		int check = VStatus.PASS;
		int nError = 0;
		int nWarning = 0;
		int nInfo = 0;
		try {
			Domain src = srcDomain.getDomain(true);
			Iterator<ObjectStore> osIter = objectStores.values().iterator();
			while (osIter.hasNext()) {
				ObjectStore os = osIter.next();
				String osName = os.get_Name();
				Iterator<IsolatedRegion> iterIR;
				IsolatedRegionSet osIRS = os.get_IsolatedRegions();
				if ((osIRS != null) && !osIRS.isEmpty()) {
					for (iterIR = osIRS.iterator(); iterIR.hasNext();) {
						IsolatedRegion ir = iterIR.next();
						ir.fetchProperties(irPropertyFilter);
						String sharingIRNumber = ir.get_IsolatedRegionNumber().toString();
						ObjectStore irOS = null;
						try {
							irOS = ir.get_ObjectStore();
						} catch (Exception e) {
							irOS = null;
						}
						// A region whose store cannot be read, whether it is null or the read
						// throws, is treated as a legacy region and is an error for this store.
						if (irOS == null) {
							check = VStatus.ERROR4;
							nError++;
							properties.setProperty(PROP_PECONNECTION_OSLEGACYIR + nError, osName + "@@@" + sharingIRNumber);
							msg = NLS.bind(Messages.ReassignOSValidation_PE_Error4_IRLegacy, new String[] { osName, sharingIRNumber });
							logger.error(msg);
						} else if (!osIsSelected(irOS)) {
							String irOSName = irOS.get_Name();
							check = VStatus.ERROR;
							nError++;
							properties.setProperty(PROP_PECONNECTION_IRMISSINGOS + nError, osName + "@@@" + sharingIRNumber + "@@@" + irOSName);
							msg = NLS.bind(Messages.ReassignOSValidation_PE_Error0_IRMissingOS, new String[] { osName, sharingIRNumber, irOSName });
							logger.error(msg);
						} else if (includeIRsAndEESs) {
							if (addIRList(ir)) {
								assetAdded = true;
								check = VStatus.PASS1;
								nInfo++;
								properties.setProperty(PROP_PECONNECTION_IRINCLUDED + nInfo, osName + "@@@" + sharingIRNumber);
								msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_IRIncluded, new String[] { osName, sharingIRNumber });
								logger.info(msg);
							}
							CmDatabaseConnection dbc = ir.get_DatabaseConnection();
							if (addDBCList(dbc)) {
								assetAdded = true;
								check = VStatus.PASS4;
								nInfo++;
								String dbcName = dbc.get_DisplayName();
								properties.setProperty(PROP_PECONNECTION_IRDBCINCLUDED + nInfo, sharingIRNumber + "@@@" + dbcName);
								msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_DBCIncluded, new String[] { sharingIRNumber, dbcName });
								logger.info(msg);
							}
						} else {
							// As in checkSharingDBC, the region is stored even when it is
							// rejected, so each unsupported region is reported once.
							if (addIRList(ir)) {
								check = VStatus.ERROR1;
								nError++;
								properties.setProperty(PROP_PECONNECTION_IRNOTSUPPORTED + nError, osName + "@@@" + sharingIRNumber);
								msg = NLS.bind(Messages.ReassignOSValidation_PE_Error1_IRNotSupported, new String[] { osName, sharingIRNumber });
								logger.error(msg);
							}
						}
					}
				}
			}
			PEConnectionPointSet cps = src.get_PEConnectionPoints();
			IsolatedRegionSet irs = src.get_IsolatedRegions();
			// The domain-wide walk also finds regions that reach a selected store only through the
			// domain lists, not through the store's own region set.
			if (!cps.isEmpty() || !irs.isEmpty()) {
				Iterator<IsolatedRegion> itIRS = irs.iterator();
				while (itIRS.hasNext()) {
					IsolatedRegion ir = itIRS.next();
					Property prop = null;
					try {
						prop = ir.fetchProperty(PROP_TYPE_OBJECTSTORE, null);
					} catch (Exception e) {
						prop = null;
					}
					// Every region in the domain with no store value gets a legacy warning,
					// whether or not it relates to the selected stores.
					if (prop == null || !(prop.getObjectValue() instanceof ObjectStore)) {
						check = VStatus.WARN;
						nWarning++;
						String irNumber = String.valueOf(ir.get_IsolatedRegionNumber());
						String irName = ir.get_DisplayName();
						properties.setProperty(PROP_PECONNECTION_IRLEGACY + nWarning, irNumber + "@@@" + irName);
						msg = NLS.bind(Messages.ReassignOSValidation_PE_Warn_IRLegacy, new String[] { irNumber, irName });
						logger.warn(msg);
					} else {
						ObjectStore os = (ObjectStore) prop.getObjectValue();
						if (osIsSelected(os)) {
							String osName = os.get_Name();
							ir.fetchProperties(new String[] { "Id", "IsolatedRegionNumber", "DatabaseConnection" });
							String sharingIRNumber = ir.get_IsolatedRegionNumber().toString();
							if (includeIRsAndEESs) {
								if (addIRList(ir)) {
									assetAdded = true;
									check = VStatus.PASS2;
									nInfo++;
									properties.setProperty(PROP_PECONNECTION_IRINCLUDED + nInfo, osName + "@@@" + sharingIRNumber);
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_IRIncluded, new String[] { osName, sharingIRNumber });
									logger.info(msg);
								}
								CmDatabaseConnection dbc = ir.get_DatabaseConnection();
								if (addDBCList(dbc)) {
									assetAdded = true;
									check = VStatus.PASS4;
									nInfo++;
									properties.setProperty(PROP_PECONNECTION_IRDBCINCLUDED + nInfo, sharingIRNumber + "@@@" + dbc.get_DisplayName());
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_DBCIncluded, new String[] { sharingIRNumber, dbc.get_DisplayName() });
									logger.info(msg);
								}
							} else {
								if (addIRList(ir)) {
									check = VStatus.ERROR2;
									nError++;
									properties.setProperty(PROP_PECONNECTION_IRNOTSUPPORTED + nError, osName + "@@@" + sharingIRNumber);
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Error2_IRNotSupported, new String[] { osName, sharingIRNumber });
									logger.error(msg);
								}
							}
						}
					}
				}
				Iterator<PEConnectionPoint> itCPS = cps.iterator();
				while (itCPS.hasNext()) {
					PEConnectionPoint cp = itCPS.next();
					IsolatedRegion ir = cp.get_IsolatedRegion();
					Property prop = null;
					try {
						prop = ir.fetchProperty(PROP_TYPE_OBJECTSTORE, null);
					} catch (Exception e) {
						prop = null;
					}
					// A connection point counts only when its region points to a selected store;
					// the point, its region and the region's connection are then included
					// together.
					if ((prop != null) && (prop.getObjectValue() instanceof ObjectStore)) {
						ObjectStore os = (ObjectStore) prop.getObjectValue();
						if (osIsSelected(os)) {
							String osName = os.get_Name();
							String cpName = cp.get_Name();
							ir.fetchProperties(new String[] { "Id", "IsolatedRegionNumber", "DatabaseConnection" });
							String sharingIRNumber = ir.get_IsolatedRegionNumber().toString();
							if (includeIRsAndEESs) {
								if (addCPList(cp)) {
									assetAdded = true;
									check = VStatus.PASS3;
									nInfo++;
									properties.setProperty(PROP_PECONNECTION_CPINCLUDED + nInfo, osName + "@@@" + cpName + "@@@" + sharingIRNumber);
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_CPIncluded, new String[] { osName, cpName, sharingIRNumber });
									logger.info(msg);
								}
								if (addIRList(ir)) {
									assetAdded = true;
									check = VStatus.PASS2;
									nInfo++;
									properties.setProperty(PROP_PECONNECTION_IRINCLUDED + nInfo, osName + "@@@" + sharingIRNumber);
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_IRIncluded2, new String[] { osName, sharingIRNumber });
									logger.info(msg);
								}
								CmDatabaseConnection dbc = ir.get_DatabaseConnection();
								if (addDBCList(dbc)) {
									assetAdded = true;
									check = VStatus.PASS4;
									nInfo++;
									properties.setProperty(PROP_PECONNECTION_IRDBCINCLUDED + nInfo, sharingIRNumber + "@@@" + dbc.get_DisplayName());
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Info_DBCIncluded, new String[] { sharingIRNumber, dbc.get_DisplayName() });
									logger.info(msg);
								}
							} else {
								// Without includeIRsAndEESs the point is stored and reported once
								// as unsupported; its region is not stored on this path.
								if (addCPList(cp)) {
									check = VStatus.ERROR3;
									nError++;
									properties.setProperty(PROP_PECONNECTION_CPNOTSUPPORTED + nError, cpName + "@@@" + sharingIRNumber);
									msg = NLS.bind(Messages.ReassignOSValidation_PE_Error3_CPNotSupported, new String[] { cpName, sharingIRNumber });
									logger.error(msg);
								}
							}
						}
					}
				}
			}
		} finally {
			srcDomain.popDomainSubject();
		}
		// Like checkSharingDBC, only the last case's code reaches the PEConnection property; the
		// numbered entries keep the details.
		setStatus(PROP_PECONNECTION, check);
		return !assetAdded;
	}

	/**
	 * PASS and PASS1 count as passes, WARN2 flags a missing marking set, and any other code
	 * becomes a WARN1 mismatch warning.
	 */
	private void checkMarkingSets() {
		logger.info(Messages.ReassignOSValidation_MS_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_MS_Progress);
		int check = checker.checkMarkingSets(srcDomain, destDomain);
		if (check == VStatus.PASS) {
			properties.setProperty(PROP_MARKINGSETS, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_MS_Success);
		} else if (check == VStatus.PASS1) {
			properties.setProperty(PROP_MARKINGSETS, VALIDATE_STATUS[VStatus.PASS1]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS1] + ": " + Messages.ReassignOSValidation_MS_Success_Match);
		} else if (check == VStatus.WARN2) {
			properties.setProperty(PROP_MARKINGSETS, VALIDATE_STATUS[VStatus.WARN2]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN2] + ": " + Messages.ReassignOSValidation_MS_Warning_Missing);
		} else {
			properties.setProperty(PROP_MARKINGSETS, VALIDATE_STATUS[VStatus.WARN1]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN1] + ": " + Messages.ReassignOSValidation_MS_Warning_NotMatch);
		}
	}

	/**
	 * PASS and PASS1 count as passes, WARN1 flags a mismatch, and any other code becomes a WARN2
	 * missing-device warning.
	 */
	private void checkFixedContentDevices() {
		logger.info(Messages.ReassignOSValidation_CF_Progress);
		updateProgressStatus(Messages.ReassignOSValidation_CF_Progress);
		int check = checker.checkFCDs(srcDomain, destDomain);
		if (check == VStatus.PASS) {
			properties.setProperty(PROP_FIXEDCONTENTDEVICES, VALIDATE_STATUS[VStatus.PASS]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS] + ": " + Messages.ReassignOSValidation_CF_Success);
		} else if (check == VStatus.PASS1) {
			properties.setProperty(PROP_FIXEDCONTENTDEVICES, VALIDATE_STATUS[VStatus.PASS1]);
			nValidationOK++;
			logger.info(VALIDATE_STATUS[VStatus.PASS1] + ": " + Messages.ReassignOSValidation_CF_Success_Match);
		} else if (check == VStatus.WARN1) {
			properties.setProperty(PROP_FIXEDCONTENTDEVICES, VALIDATE_STATUS[VStatus.WARN1]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN1] + ": " + Messages.ReassignOSValidation_CF_Warning_NotMatch);
		} else {
			properties.setProperty(PROP_FIXEDCONTENTDEVICES, VALIDATE_STATUS[VStatus.WARN2]);
			nValidationWarning++;
			logger.warn(VALIDATE_STATUS[VStatus.WARN2] + ": " + Messages.ReassignOSValidation_CF_Warning_Missing);
		}
	}

	/**
	 * Gathers the assets again, since action 1 skips doValidation, and then creates the objects in
	 * the destination. Each step runs only while every earlier step succeeded. After success the
	 * originals are removed from the source if removeFromSource is set; if any step fails,
	 * including that source removal, the copies already made are deleted from the destination.
	 */
	private void doReassign() throws AbortOperationException {
		boolean continuing = true;
		try {
			checkExistingOS();
			checkCancelButton();
			if (!objectStores.isEmpty()) {
				addAssetsToReassign();
			} else {
				continuing = false;
			}
		} catch (AbortOperationException e) {
			logger.debug("Unexpected exception while retrieving object stores or other assets.", e);
			throw e;
		}
		sourceList = new ArrayList<IndependentlyPersistableObject>();
		destList = new ArrayList<IndependentlyPersistableObject>();
		// The order follows the lookups each step makes: stores fetch their connection in the
		// destination by Id, and regions and export stores fetch both the connection and the store
		// there, so connections come first and stores second.
		if (continuing) {
			continuing = createDBCs();
		}
		if (continuing) {
			continuing = createOSs();
		}
		// Regions, connection points and export stores are created only when includeIRsAndEESs is
		// set; otherwise the gathered regions are used just for validation messages.
		if (includeIRsAndEESs) {
			if (continuing) {
				continuing = createIRsAndCPs();
			}
			if (continuing) {
				continuing = createEESs();
			}
		}
		if (continuing && removeFromSource) {
			continuing = deleteObjects(srcDomain, sourceList, true);
		}
		// With no store to move, continuing is false but destList is still empty, so this call
		// deletes nothing.
		if (!continuing) {
			deleteObjects(destDomain, destList, false);
		}
	}

	/**
	 * Marks every object in the list for deletion, from last to first, and saves them in one
	 * batch. A failure on any item, or an exception from the whole batch, makes the result false
	 * and is recorded. For the destination only, a failed batch is followed by one-by-one deletion
	 * in the same reverse order, which stops at the first object that cannot be deleted; success
	 * then reflects only that second attempt. An empty list returns true without touching the
	 * domain.
	 */
	private boolean deleteObjects(ECMDomain dom, List<IndependentlyPersistableObject> list, boolean source) {
		boolean success = true;
		if (!list.isEmpty()) {
			try {
				UpdatingBatch batch;
				try {
					batch = UpdatingBatch.createUpdatingBatchInstance(dom.getDomain(true), RefreshMode.NO_REFRESH);
					// Reverse order removes dependants first, for example connection points before
					// their region and stores before their connection.
					for (int i = list.size() - 1; i >= 0; i--) {
						IndependentlyPersistableObject ipo = list.get(i);
						ipo.delete();
						batch.add(ipo, null);
					}
					batch.updateBatch();
					int nItems = 0;
					List<BatchItemHandle> handles = batch.getBatchItemHandles(null);
					// Each failed item is numbered from 1 by nItems and named by its object
					// identity.
					for (BatchItemHandle handle : handles) {
						if (handle.hasException()) {
							IndependentlyPersistableObject ipo = (IndependentlyPersistableObject) handle.getObject();
							reportDeleteError(source ? PROP_DELETE_SOURCE : PROP_DELETE_DEST, ipo.getObjectReference().getObjectIdentity(), ++nItems, handle.getException());
							success = false;
						}
					}
				} catch (Exception e) {
					success = false;
					String exMsg = getExceptionMessage(e);
					properties.setProperty(source ? PROP_DELETE_SOURCE : PROP_DELETE_DEST, exMsg);
					reportFailure(NLS.bind(source ? Messages.ReassignObjectStores_11 : Messages.ReassignObjectStores_12, exMsg), e);
				}
				// success is reset so that the result reports whether the individual deletions
				// reached the start of the list.
				if (!source && !success) {
					logger.debug("Attempting to delete objects individually from destination domain.");
					success = true;
					IndependentlyPersistableObject ipo = null;
					int i = list.size() - 1;
					while (i >= 0) {
						try {
							ipo = list.get(i);
							logger.debug("Deleting object with ID: " + ipo.getObjectReference().getObjectIdentity());
							ipo.delete();
							ipo.save(RefreshMode.NO_REFRESH);
						} catch (Exception e) {
							success = false;
							logger.debug("Unable to delete object with ID: " + ipo.getObjectReference().getObjectIdentity());
							String exMsg = getExceptionMessage(e);
							logger.debug("Exception: " + exMsg, e);
							break;
						}
						i--;
					}
				}
			} finally {
				dom.popDomainSubject();
			}
		}
		return success;
	}

	/**
	 * Creates every selected store and, unlike the other create steps, keeps going after a
	 * failure. The step fails when no store was created or when nFailed is above 0, and nFailed
	 * also includes failures reported earlier by createDBCs. An empty map writes an
	 * ExistingObjectStore error and still returns true.
	 */
	private boolean createOSs() throws AbortOperationException {
		boolean success = true;
		if (objectStores.isEmpty()) {
			properties.setProperty(PROP_EXISTINGOS, VALIDATE_STATUS[VStatus.ERROR]);
			return success;
		}
		Iterator<ObjectStore> i = objectStores.values().iterator();
		int nItems = objectStores.size();
		while (i.hasNext()) {
			try {
				int nFailedBefore = nFailed;
				if (createObjectStore(i.next()) == true) {
					nDone++;
				} else if (nFailed == nFailedBefore) {
					nFailed++;
				}
			} catch (Exception e) {
				nFailed++;
			}
		}
		if (nDone == 0 || nFailed > 0) {
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
			success = false;
		} else {
			getStatus().setOpStatus(IEnums.OpStatus.COMPLETED_SUCCESSFULLY);
		}
		String[] args = { Integer.toString(nItems), Integer.toString(nDone), Integer.toString(nFailed) };
		getStatus().setOpMessage(NLS.bind(Messages.ReassignObjectStores_2_Long, args));
		return success;
	}
	
	/**
	 * True when the domain's schema version is below VERSION_5_5_2_SCHEMA; createObjectStore uses
	 * it to decide whether two extra properties are copied.
	 */
	private static boolean isPre552Domain(ECMDomain domain) {
    	int ver = MoveOSPrerequisites.getDomainVersion(domain);
		return ver < MoveOSPrerequisites.VERSION_5_5_2_SCHEMA;
	}

	/**
	 * Builds the destination store in stages, each one running only while continuing is true:
	 * confirm the name is free, copy properties, attach the connection, attach the site, set
	 * add-ons, permissions and partitioning, and then save. Each stage that fails reports one
	 * numbered error and stops the rest. On success, the original and the newly fetched copy are
	 * appended to sourceList and destList.
	 */
	private boolean createObjectStore(ObjectStore fromOS) throws AbortOperationException {
		boolean continuing = true;
		checkCancelButton();
		ObjectStore toOS;
		String symbolicName = fromOS.get_SymbolicName();
		int nItems = 0;
		try {
			Domain domain = destDomain.getDomain(true);
			try {
				// Finding the name already in the destination stops creation without reporting an
				// error; createOSs counts that case as a failure.
				Factory.ObjectStore.fetchInstance(domain, symbolicName, null);
				String[] args = { Integer.toString(nItems), Integer.toString(nDone), Integer.toString(nFailed) };
				updateProgressStatus(NLS.bind(Messages.ReassignObjectStores_2, args));
				continuing = false;
			} catch (Exception e) {
				// Only an object-not-found error means the name is free; any other lookup error is
				// reported and stops this store.
				if ((e instanceof EngineRuntimeException) && ((EngineRuntimeException) e).getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
					String[] args = { Integer.toString(nItems), Integer.toString(nDone), Integer.toString(nFailed) };
					updateProgressStatus(NLS.bind(Messages.ReassignObjectStores_2, args));
				} else {
					nItems++;
					reportError(symbolicName, nItems, e);
					continuing = false;
				}
			}
			toOS = null;
			IdList addOnIds = null;
			if (continuing) {
				try {
					toOS = Factory.ObjectStore.createInstance(domain, null, null);
					try {
						srcDomain.pushDomainSubject();
						addOnIds = Factory.IdList.createList();
						addOnIds.addAll(getObjStoreAddOnIdList(fromOS));
						com.fentanix.api.property.Properties srcProps = fromOS.getProperties();
						// The map comes from the source store's class description, so only
						// properties that class describes, and whose description is not read-only,
						// can be copied.
						Map<String, PropertyDescription> mapPDs = getMapOfPropDescs(fromOS.get_ClassDescription());
						Iterator<Property> iterProps = srcProps.iterator();
						while (iterProps.hasNext()) {
							Property srcProp = iterProps.next();
							PropertyState propState = srcProp.getState();
							if (!propState.equals(PropertyState.NO_VALUE)) {
								String propName = srcProp.getPropertyName();
								PropertyDescription destPD = mapPDs.get(propName);
								// Properties with no description are skipped. Because && binds
								// tighter than ||, the condition is true for any other name, or
								// for any name when isPre552Domain holds; the two named properties
								// are copied only to such a destination.
								if (destPD != null) {
									// If this is a read-only property, skip it
									if (destPD.get_Settability() != PropertySettability.READ_ONLY) {
										// These properties are not copied directly
										if (!propName.equals("Permissions") && !propName.equals("PartitioningProperties")
											&& !propName.equals("TextSearchIndexingLanguage")) {
											// These properties are copied only to domains older than 5.5.2
											if (!propName.equals("CBRPreFilterEnabled")
												&& !propName.equals("VerityPartitionInterval")
												|| isPre552Domain(destDomain)) {
												// Copy the property to the destination domain
												toOS.getProperties().putObjectValue(srcProp.getPropertyName(), srcProp.getObjectValue());
											}
										}
									}
								}
							}
						}
						toOS.set_SymbolicName(fromOS.get_SymbolicName());
						toOS.set_DisplayName(fromOS.get_DisplayName());
						// The copy keeps the source store's Id as well as its names, so later
						// steps can find it in the destination by the source Id.
						toOS.getProperties().putValue("Id", fromOS.get_Id());
					} finally {
						srcDomain.popDomainSubject();
					}
				} catch (Exception e) {
					nItems++;
					reportError(symbolicName, nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				try {
					// The connection is looked up in the destination by the source connection's
					// Id, which createDBCs reuses when it creates connections.
					Id dbcId = fromOS.get_DatabaseConnection().get_Id();
					CmDatabaseConnection dbc = Factory.CmDatabaseConnection.fetchInstance(domain, dbcId, null);
					toOS.set_DatabaseConnection(dbc);
				} catch (Exception e) {
					nItems++;
					reportError(symbolicName, nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				String siteName = null;
				try {
					siteName = fromOS.get_Site().get_Name();
					Site site = Factory.Site.fetchInstance(domain, siteName, null);
					toOS.set_Site(site);
				} catch (Exception e) {
					// A site missing in the destination is only a warning; the Site value is
					// dropped from the pending properties and the store is saved without it.
					if ((e instanceof EngineRuntimeException) && ((EngineRuntimeException) e).getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
						logger.warn(NLS.bind(Messages.ReassignObjectStores_5, siteName));
						toOS.getProperties().removeFromCache("Site");
					} else {
						nItems++;
						reportError(symbolicName, nItems, e);
						continuing = false;
					}
				}
			}
			if (continuing) {
				try {
					// Both properties are removed even if they were copied above, so they never
					// reach the save.
					if (toOS.getProperties().isPropertyPresent("VerityDomainConfiguration")) {
						toOS.getProperties().removeFromCache("VerityDomainConfiguration");
						logger.info(Messages.ReassignObjectStores_4);
					}
					if (toOS.getProperties().isPropertyPresent("CBRLocale")) {
						logger.info("Verity domain not supported. Dropping CBRLocale property with value: \"" + toOS.getProperties().getStringValue("CBRLocale") + "\".");
						toOS.getProperties().removeFromCache("CBRLocale");
					}
					// Carries the Ids of add-ons installed on the source store, as gathered by
					// getObjStoreAddOnIdList.
					toOS.getProperties().putValue("@addOnIds", addOnIds);
					AccessPermissionList newPermissions = getNewPermissions(fromOS);
					// getNewPermissions never returns null, so partitioning properties are copied
					// whenever the source has a non-empty list.
					if (newPermissions != null) {
						toOS.getProperties().putValue("Permissions", newPermissions);
						if (fromOS.getProperties().isPropertyPresent("PartitioningProperties")) {
							CmTextSearchPartitionPropertyList tsppl = fromOS.get_PartitioningProperties();
							if (tsppl.size() > 0) {
								toOS.getProperties().putValue("PartitioningProperties", getNewPartitionProperties(fromOS));
							}
						}
					}
				} catch (Exception e) {
					nItems++;
					reportError(symbolicName, nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				try {
					// The copy is fetched again by symbolic name after saving, and that fetched
					// object, not toOS, goes into destList for any later deletion.
					toOS.save(RefreshMode.REFRESH);
					domain.refresh();
					sourceList.add(fromOS);
					destList.add(Factory.ObjectStore.fetchInstance(domain, symbolicName, null));
					properties.setProperty(PROP_OBJECTSTORE_SUCCESS + symbolicName, symbolicName);
				} catch (Exception e) {
					nItems++;
					reportError(symbolicName, nItems, e);
					continuing = false;
				}
			}
		} finally {
			destDomain.popDomainSubject();
		}
		return continuing;
	}

	/**
	 * Maps symbolic names to property descriptions; a null class description yields an empty map,
	 * so no property would be copied.
	 */
	private Map<String, PropertyDescription> getMapOfPropDescs(ClassDescription classDesc) {
		HashMap<String, PropertyDescription> mapPDs = new HashMap<String, PropertyDescription>();
		if (classDesc != null) {
			PropertyDescriptionList propDescs = classDesc.get_PropertyDescriptions();
			Iterator<PropertyDescription> itPDs = propDescs.iterator();
			while (itPDs.hasNext()) {
				PropertyDescription pd = itPDs.next();
				mapPDs.put(pd.get_SymbolicName(), pd);
			}
		} else {
			return mapPDs;
		}
		return mapPDs;
	}

	/**
	 * Runs checkDatabaseConnections again, which drops connections already matched in the
	 * destination and adds one more validation outcome. Each remaining connection is created with
	 * its source Id, with every settable property that holds a value except Permissions and
	 * PartitioningProperties, and with its site looked up by name. The first failure stops the
	 * loop, and only saved connections are appended to the lists.
	 */
	private boolean createDBCs() {
		int nItems = 0;
		checkDatabaseConnections();
		if (dbcList.isEmpty()) {
			return true;
		}
		boolean continuing = true;
		Iterator<CmDatabaseConnection> itDBCs = dbcList.iterator();
		while (continuing && itDBCs.hasNext()) {
			CmDatabaseConnection fromDBC = itDBCs.next();
			CmDatabaseConnection toDBC = null;
			String displayName = null;
			if (continuing) {
				try {
					Domain domain = destDomain.getDomain(true);
					Id id = fromDBC.get_Id();
					displayName = fromDBC.get_DisplayName();
					String siteName = fromDBC.get_Site().get_Name();
					toDBC = Factory.CmDatabaseConnection.createInstance(domain, id);
					Map<String, PropertyDescription> mapPDs = getMapOfPropDescs(fromDBC.get_ClassDescription());
					com.fentanix.api.property.Properties srcProps = fromDBC.getProperties();
					Iterator<Property> itProps = srcProps.iterator();
					while (itProps.hasNext()) {
						Property srcProp = itProps.next();
						PropertyState propState = srcProp.getState();
						// Only the VALUE state is copied here, unlike createObjectStore, which
						// copies any state except NO_VALUE.
						if (propState.equals(PropertyState.VALUE)) {
							String srcPropName = srcProp.getPropertyName();
							PropertyDescription destPD = mapPDs.get(srcPropName);
							if (destPD != null && destPD.get_Settability() != PropertySettability.READ_ONLY) {
								if (!srcPropName.equals("Permissions") && !srcPropName.equals("PartitioningProperties")) {
									toDBC.getProperties().putObjectValue(srcProp.getPropertyName(), srcProp.getObjectValue());
								}
							}
						}
					}
					toDBC.set_DisplayName(displayName);
					try {
						Site site = Factory.Site.fetchInstance(domain, siteName, null);
						toDBC.set_Site(site);
					} catch (EngineRuntimeException ere) {
						// A missing site is not an error: the Site value is dropped and the
						// connection is saved without it.
						if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND)) {
							toDBC.getProperties().removeFromCache("Site");
						} else {
							// Any other site lookup error is reported by the catch below and stops
							// the creation of connections. The finally block still pops the
							// destination subject.
							throw ere;
						}
					}
					if (continuing) {
						try {
							toDBC.save(RefreshMode.REFRESH);
						} catch (Exception e) {
							nItems++;
							reportError(PROP_TYPE_DATABASECONNECTION, displayName, nItems, e);
							continuing = false;
						}
					}
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_DATABASECONNECTION, displayName, nItems, e);
					continuing = false;
				} finally {
					destDomain.popDomainSubject();
				}
			}
			if (continuing) {
				sourceList.add(fromDBC);
				destList.add(toDBC);
			}
		}
		return continuing;
	}

	/**
	 * Stops at the first region that fails. Connection points are created only inside
	 * createIsolatedRegion, from each region's own list; the connectionPoints map is used only by
	 * the validation checks.
	 */
	private boolean createIRsAndCPs() {
		boolean continuing = true;
		Iterator<IsolatedRegion> irs = isolatedRegions.values().iterator();
		while (continuing && irs.hasNext()) {
			IsolatedRegion ir = irs.next();
			continuing = createIsolatedRegion(ir);
		}
		return continuing;
	}

	/**
	 * Stops at the first export store that fails, so later ones are never attempted.
	 */
	private boolean createEESs() {
		boolean continuing = true;
		Iterator<CmEventExportStore> eess = eventExportStores.values().iterator();
		while (continuing && eess.hasNext()) {
			CmEventExportStore ees = eess.next();
			continuing = createEventExportStore(ees);
		}
		return continuing;
	}

	/**
	 * Reads every property of the source region under the source subject, then, in the
	 * destination, looks up its connection and store by Id. It creates the region with the source
	 * Id and, in one batch, adds the region's connection points with their own Ids linked to the
	 * new region. The originals and copies are recorded only after the whole batch succeeds,
	 * region first, so reverse deletion removes the points before the region.
	 */
	private boolean createIsolatedRegion(IsolatedRegion sourceIR) {
		boolean continuing = true;
		int nItems = 0;
		try {
			srcDomain.pushDomainSubject();
			sourceIR.fetchProperties(allPropertyFilter);
		} catch (Exception e) {
			// The error name falls back through what is already cached: region number, then
			// display name, then Id, else an empty string.
			String name = "";
			com.fentanix.api.property.Properties props = sourceIR.getProperties();
			if (props.isPropertyPresent("IsolatedRegionNumber")) {
				name = props.getInteger32Value("IsolatedRegionNumber").toString();
			} else if (props.isPropertyPresent("DisplayName")) {
				name = props.getStringValue("DisplayName");
			} else if (props.isPropertyPresent("Id")) {
				name = props.getStringValue("Id");
			}
			nItems++;
			reportError(PROP_TYPE_ISOLATEDREGION, name, nItems, e);
			continuing = false;
		} finally {
			srcDomain.popDomainSubject();
		}
		String irNumber = "";
		CmDatabaseConnection newDC = null;
		try {
			Domain domain = destDomain.getDomain(true);
			if (continuing) {
				try {
					irNumber = sourceIR.get_IsolatedRegionNumber().toString();
					CmDatabaseConnection dc = sourceIR.get_DatabaseConnection();
					newDC = Factory.CmDatabaseConnection.fetchInstance(domain, dc.get_Id(), null);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_ISOLATEDREGION, irNumber, nItems, e);
					continuing = false;
				}
			}
			ObjectStore newOS = null;
			if (continuing) {
				ObjectStore os = sourceIR.get_ObjectStore();
				try {
					newOS = Factory.ObjectStore.fetchInstance(domain, os.get_Id(), null);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_ISOLATEDREGION, irNumber, nItems, e);
					continuing = false;
				}
			}
			IsolatedRegion newIR = null;
			UpdatingBatch batch = null;
			if (continuing) {
				try {
					newIR = Factory.IsolatedRegion.createInstance(domain, sourceIR.get_Id());
					newIR.set_DisplayName(sourceIR.get_DisplayName());
					newIR.set_IsolatedRegionNumber(sourceIR.get_IsolatedRegionNumber());
					newIR.set_DatabaseSchemaName(sourceIR.get_DatabaseSchemaName());
					newIR.set_DatabaseConnection(newDC);
					newIR.set_ObjectStore(newOS);
					if (sourceIR.getProperties().isPropertyPresent("ForceCaseInsensitiveSearch")) {
						newIR.set_ForceCaseInsensitiveSearch(sourceIR.get_ForceCaseInsensitiveSearch());
					}
					// The batch is created after the region is filled in; the connection points
					// added below refer to newIR within the same batch.
					batch = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);
					batch.add(newIR, null);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_ISOLATEDREGION, irNumber, nItems, e);
					continuing = false;
				}
			}
			PEConnectionPointSet cps = null;
			ArrayList<IndependentlyPersistableObject> cpList = new ArrayList<IndependentlyPersistableObject>();
			ArrayList<IndependentlyPersistableObject> newCPList = new ArrayList<IndependentlyPersistableObject>();
			if (continuing) {
				try {
					cps = sourceIR.get_PEConnectionPoints();
					Iterator<PEConnectionPoint> icps = cps.iterator();
					while (icps.hasNext()) {
						PEConnectionPoint sourceCP = icps.next();
						sourceCP.fetchProperties(allPropertyFilter);
						PEConnectionPoint newCP = Factory.PEConnectionPoint.createInstance(domain, sourceCP.get_Id());
						newCP.set_DescriptiveText(sourceCP.get_DescriptiveText());
						newCP.set_IsolatedRegion(newIR);
						newCP.set_Name(sourceCP.get_Name());
						batch.add(newCP, null);
						cpList.add(sourceCP);
						newCPList.add(newCP);
					}
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_ISOLATEDREGION, irNumber, nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				try {
					batch.updateBatch();
					List<BatchItemHandle> handles = batch.getBatchItemHandles(null);
					// Each failed item is reported under its own type: the region by number, a
					// connection point by name.
					for (BatchItemHandle handle : handles) {
						if (handle.hasException()) {
							if (handle.getObject() instanceof IsolatedRegion) {
								nItems++;
								reportError(PROP_TYPE_ISOLATEDREGION, irNumber, nItems, handle.getException());
							} else {
								PEConnectionPoint cp = (PEConnectionPoint) handle.getObject();
								String s = cp.get_Name();
								nItems++;
								reportError(PROP_TYPE_CONNECTIONPOINT, s, nItems, handle.getException());
							}
							continuing = false;
						}
					}
				} catch (Exception e) {
					nItems++;
					reportError("IsolatedRegion", irNumber, nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				sourceList.add(sourceIR);
				destList.add(newIR);
				sourceList.addAll(cpList);
				destList.addAll(newCPList);
			}
		} finally {
			destDomain.popDomainSubject();
		}
		return continuing;
	}

	/**
	 * The display name starts as the object identity, so a failed first fetch still has something
	 * to report, and such a failure returns false at once. In the destination it looks up the
	 * connection, the source store and the source connection by their Ids, then creates the export
	 * store with the source Id and saves it. The first failed lookup stops the rest.
	 */
	private boolean createEventExportStore(CmEventExportStore sourceEES) {
		boolean continuing = true;
		int nItems = 0;
		String displayName = sourceEES.getObjectReference().getObjectIdentity();
		try {
			srcDomain.pushDomainSubject();
			sourceEES.fetchProperties(allPropertyFilter);
			displayName = sourceEES.get_DisplayName();
		} catch (Exception e) {
			nItems++;
			reportError(PROP_TYPE_EVENTEXPORTSTORE, displayName, nItems, e);
			return false;
		} finally {
			srcDomain.popDomainSubject();
		}
		try {
			Domain domain = destDomain.getDomain(true);
			CmDatabaseConnection sourceDC = null;
			CmDatabaseConnection newDC = null;
			try {
				sourceDC = sourceEES.get_DatabaseConnection();
				newDC = Factory.CmDatabaseConnection.fetchInstance(domain, sourceDC.get_Id(), null);
			} catch (Exception e) {
				nItems++;
				reportError(PROP_TYPE_EVENTEXPORTSTORE, displayName, nItems, e);
				continuing = false;
			}
			ObjectStore newSourceOS = null;
			if (continuing) {
				ObjectStore sourceOS = sourceEES.get_SourceObjectStore();
				try {
					newSourceOS = Factory.ObjectStore.fetchInstance(domain, sourceOS.get_Id(), null);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_EVENTEXPORTSTORE, sourceEES.get_DisplayName(), nItems, e);
					continuing = false;
				}
			}
			CmDatabaseConnection sourceDC2 = null;
			CmDatabaseConnection newSourceDC = null;
			if (continuing) {
				sourceDC2 = sourceEES.get_SourceDatabaseConnection();
				try {
					newSourceDC = Factory.CmDatabaseConnection.fetchInstance(domain, sourceDC2.get_Id(), null);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_EVENTEXPORTSTORE, sourceEES.get_DisplayName(), nItems, e);
					continuing = false;
				}
			}
			if (continuing) {
				CmEventExportStore newEES = null;
				try {
					// The copy keeps the source Id and the schema names, and points to the
					// destination objects found above.
					newEES = Factory.CmEventExportStore.createInstance(domain, sourceEES.get_Id());
					newEES.set_DescriptiveText(sourceEES.get_DescriptiveText());
					newEES.set_DisplayName(sourceEES.get_DisplayName());
					newEES.set_ExporterType(sourceEES.get_ExporterType());
					newEES.set_DatabaseSchemaName(sourceEES.get_DatabaseSchemaName());
					newEES.set_DatabaseConnection(newDC);
					newEES.set_SourceDatabaseSchemaName(sourceEES.get_SourceDatabaseSchemaName());
					newEES.set_SourceDatabaseConnection(newSourceDC);
					newEES.set_SourceObjectStore(newSourceOS);
					newEES.save(RefreshMode.NO_REFRESH);
				} catch (Exception e) {
					nItems++;
					reportError(PROP_TYPE_EVENTEXPORTSTORE, sourceEES.get_DisplayName(), nItems, e);
					continuing = false;
				}
				if (continuing) {
					sourceList.add(sourceEES);
					destList.add(newEES);
				}
			}
		} finally {
			destDomain.popDomainSubject();
		}
		return continuing;
	}

	/**
	 * Gives the localised label for each object type name used in failure messages.
	 */
	private static final HashMap<String, String> PROP_MESSAGES = new HashMap<String, String>();
	static {
		PROP_MESSAGES.put(PROP_TYPE_CONNECTIONPOINT, Messages.ReassignObjectStores_ConnectionPoint);
		PROP_MESSAGES.put(PROP_TYPE_DATABASECONNECTION, Messages.ReassignObjectStores_DatabaseConnection);
		PROP_MESSAGES.put(PROP_TYPE_EVENTEXPORTSTORE, Messages.ReassignObjectStores_EventExportStore);
		PROP_MESSAGES.put(PROP_TYPE_ISOLATEDREGION, Messages.ReassignObjectStores_IsolatedRegion);
		PROP_MESSAGES.put(PROP_TYPE_OBJECTSTORE, Messages.ReassignObjectStores_ObjectStore);
	}

	/**
	 * Store variant: the key is ObjectStore_Fail_ plus the running failure count, and the
	 * exception text is stored under the store's own name. Example: a second failure for OS1
	 * writes ObjectStore_Fail_2=OS1 and OS1=<message>. Always returns false.
	 */
	private boolean reportError(String name, int item, Exception e) {
		nFailed++;
		String propName = PROP_OBJECTSTORE_FAIL + nFailed;
		String[] args = { Integer.toString(item), Integer.toString(nDone), Integer.toString(nFailed) };
		updateProgressStatus(NLS.bind(Messages.ReassignObjectStores_2, args));
		String exMsg = getExceptionMessage(e);
		properties.setProperty(propName, name);
		properties.setProperty(name, exMsg);
		String message = NLS.bind(Messages.ReassignObjectStores_9, new String[] {Messages.ReassignObjectStores_ObjectStore, name, exMsg});
		reportFailure(message, e);
		return false;
	}

	/**
	 * Typed variant: the key is the type plus _Fail_ plus the shared failure count, so the third
	 * failure overall, for region 5, writes IsolatedRegion_Fail_3=5 and 5=<message>.
	 */
	private boolean reportError(String type, String name, int item, Exception e) {
		nFailed++;
		String propName = type + PROP_FAIL + nFailed;
		updateProgressStatus(NLS.bind(Messages.ReassignObjectStores_2, name, item));
		String exMsg = getExceptionMessage(e);
		properties.setProperty(propName, name);
		properties.setProperty(name, exMsg);
		String message = NLS.bind(Messages.ReassignObjectStores_9, new String[] { PROP_MESSAGES.get(type), name, exMsg });
		reportFailure(message, e);
		return false;
	}

	/**
	 * Same as the typed reportError but with the delete message; deleteObjects passes a
	 * Delete_Assets type and the object identity as the name.
	 */
	private boolean reportDeleteError(String type, String name, int item, Exception e) {
		nFailed++;
		String propName = type + PROP_FAIL + nFailed;
		updateProgressStatus(NLS.bind(Messages.ReassignObjectStores_2, name, item));
		String exMsg = getExceptionMessage(e);
		properties.setProperty(propName, name);
		properties.setProperty(name, exMsg);
		String message = NLS.bind(Messages.ReassignObjectStores_10, new String[] { PROP_MESSAGES.get(type), name, exMsg });
		reportFailure(message, e);
		return false;
	}

	/**
	 * Each reported failure replaces the operation message with its own text and forces FAILED, so
	 * the last failure's text is the one left.
	 */
	private void reportFailure(String message, Exception e) {
		logger.error(message, e);
		getStatus().setOpMessage(message);
		getStatus().setOpStatus(IEnums.OpStatus.FAILED);
	}

	/**
	 * Engine exceptions become "errorId - message"; when no localised message exists, toString()
	 * is used, so the result is never null.
	 */
	private String getExceptionMessage(Exception e) {
		String exMsg = "";
		if (e instanceof EngineRuntimeException) {
			exMsg = ((EngineRuntimeException) e).getExceptionCode().getErrorId() + " - " + e.getLocalizedMessage();
		} else {
			exMsg = e.getLocalizedMessage();
		}
		if (exMsg == null) {
			exMsg = e.toString();
		}
		return exMsg;
	}

	/**
	 * Builds new permission entries holding only mask, access type, grantee and inheritable depth,
	 * rather than reusing the source entries; a null source list gives an empty list.
	 */
	private AccessPermissionList getNewPermissions(ObjectStore objStore) {
		AccessPermissionList newApl = Factory.AccessPermission.createList();
		AccessPermissionList apl = objStore.get_Permissions();
		if (apl != null) {
			for (int i = 0; i < apl.size(); i++) {
				AccessPermission ap = (AccessPermission) apl.get(i);
				AccessPermission newAp = Factory.AccessPermission.createInstance();
				newAp.set_AccessMask(ap.get_AccessMask());
				newAp.set_AccessType(ap.get_AccessType());
				newAp.set_GranteeName(ap.get_GranteeName());
				newAp.set_InheritableDepth(ap.get_InheritableDepth());
				newApl.add(newAp);
			}
		} else {
			return newApl;
		}
		return newApl;
	}

	/**
	 * A null source list gives an empty list; createObjectStore only calls this when the source
	 * list is non-empty.
	 */
	private CmTextSearchPartitionPropertyList getNewPartitionProperties(ObjectStore objStore) {
		CmTextSearchPartitionPropertyList newTsppl = Factory.CmTextSearchPartitionProperty.createList();
		CmTextSearchPartitionPropertyList tsppl = objStore.get_PartitioningProperties();
		if (tsppl != null) {
			for (int i = 0; i < tsppl.size(); i++) {
				CmTextSearchPartitionProperty newTspp = null;
				CmTextSearchPartitionProperty tspp = (CmTextSearchPartitionProperty) tsppl.get(i);
				// Anything that is not a string partition property is handled as a date partition
				// property, whose interval is carried over as well.
				if (tspp instanceof CmTextSearchPartitionStringProperty) {
					newTspp = Factory.CmTextSearchPartitionStringProperty.createInstance();
				} else {
					newTspp = Factory.CmTextSearchPartitionDateProperty.createInstance();
					((CmTextSearchPartitionDateProperty) newTspp).set_PartitionDateInterval(((CmTextSearchPartitionDateProperty) tspp).get_PartitionDateInterval());
				}
				newTspp.set_PartitionPropertyName(tspp.get_PartitionPropertyName());
				newTsppl.add(newTspp);
			}
		} else {
			return newTsppl;
		}
		return newTsppl;
	}

	/**
	 * Only records whose status is INSTALLED contribute their add-on Id; other statuses are
	 * skipped.
	 */
	private ArrayList<Id> getObjStoreAddOnIdList(ObjectStore objStore) {
		ArrayList<Id> addOnIdList = new ArrayList<Id>();
		AddOnInstallationRecordList addOnList = objStore.get_AddOnInstallationRecords();
		for (Iterator<AddOnInstallationRecord> iter = addOnList.listIterator(); iter.hasNext();) {
			AddOnInstallationRecord aoir = iter.next();
			if (aoir.get_InstallationStatus().equals(InstallationStatus.INSTALLED)) {
				AddOn addOn = aoir.get_AddOn();
				addOnIdList.add(addOn.get_Id());
			}
		}
		return addOnIdList;
	}

	/**
	 * Appends to the objectStoreNames field and returns that same list; null or empty names, such
	 * as the empty element createDeployOpFile writes, are skipped.
	 */
	private ArrayList<String> retrieveOSNames(NodeList nodeListObjectStores) {
		if (nodeListObjectStores != null) {
			int numNames = nodeListObjectStores.getLength();
			for (int i = 0; i < numNames; i++) {
				Node nodeOSName = nodeListObjectStores.item(i);
				String name = valueOf(nodeOSName);
				if (name != null && name.length() > 0) {
					objectStoreNames.add(name);
				}
			}
		}
		return objectStoreNames;
	}

	/**
	 * Returns the actual directory name when a directory under Environments matches ignoring case,
	 * so "prod" becomes "PROD" if that directory exists; otherwise the name comes back unchanged.
	 */
	private String envName(String name) {
        String retName = name;
		String path = deploymentTreePath + File.separator + "Environments";
		File fPath = new File(path);
        if (fPath.exists()) {
            File[] list = fPath.listFiles();
            for (int i = 0; i < list.length; i++) {
                if (list[i].isDirectory() && retName.equalsIgnoreCase(list[i].getName())) {
                    retName = list[i].getName();
                    return retName;
                }
            }
            return retName; // Not validated, so just return the name back
        }
        else {
            return retName; // No environments directory, so just return name back
        }
    }
	
}
