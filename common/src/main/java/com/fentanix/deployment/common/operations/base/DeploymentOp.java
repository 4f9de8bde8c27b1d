package com.fentanix.deployment.common.operations.base;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentOp;

import java.io.File;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This stores all common data available to all deployment operations.
 * 
 */
public abstract class DeploymentOp implements IDeploymentOp {

	/* fields */
	private static BaseLogger log = 
		BaseLogger.getBaseLogger(DeploymentOp.class, SubSystem.FDM);
	/**
	 * Each operation gets its own wrapper around the class-wide logger, and getLogger hands out
	 * that wrapper.
	 */
	private Log logger = new Log(log); 	
	protected IEnums.InternalOpType opType = null; 
	protected String version = null; 
	protected String deploymentTreeLocation = null; 
	/**
	 * Null until one of the performOperation overloads runs.
	 */
	protected com.fentanix.deployment.common.Executor executor = null;
	protected Shell shell = null;
	protected Display display = null;
	protected IProgressMonitor monitor = null;
    /**
     * Deploy-time passwords, read by position in getPassword. Only the full performOperation
     * overload sets them.
     */
    protected String[] passwords = null;
	/**
	 * Every constructor creates this, so it is never null afterwards.
	 */
	protected Status status = null;

	/** @see com.fentanix.deployment.engine.IDeploymentOp#getLogger() */
	public com.fentanix.deployment.engine.IDeploymentLogger getLogger() {
		return this.logger;
	}

	/** Returns the internal operation type */
	public IEnums.InternalOpType getInternalOpType() {
		return this.opType;
	}
	
	/** Returns the operation xml version */
	public String getVersion() {
		return this.version;
	}

	/** Returns the deployment tree location */
	public String getTreeLocation() {
		return this.deploymentTreeLocation;
	}
	
	/** Returns the executor of this operation */
	public com.fentanix.deployment.common.Executor getExecutor() {
		return this.executor;
	}

	/** Returns the progress monitor of this operation */
	public IProgressMonitor getMonitor() {
		return this.monitor;
	}

	/** Returns the status of this operation */
	public Status getStatus() {
		return this.status;
	}

	/* methods used to track state of instances of this subclass */
	private Object instanceData = null; 

	/* methods used by sub classes to track operation context */
	public Object getInstanceData() {
		return this.instanceData;
	}
	/**
	 * Opaque state for subclasses. This class stores it but never reads it.
	 */
	public void setInstanceData(Object internalState) {
		this.instanceData = internalState;
	}
	
	/** Returns an XML header string */
	protected static String getOperationXmlHeader(String deploymentTreeLocation) {
		return getOperationXmlHeader(deploymentTreeLocation, DEPLOY_OP_VERSION);
	}
	
	/** Returns an XML header string */
	protected static String getOperationXmlHeader(String deploymentTreeLocation, String operationXmlVersion) {
		// Get the new line character
		String newLine = System.getProperty("line.separator");
		
		// Create the returned string
		StringBuffer sb = new StringBuffer();
		
		// Append the basic deployment operation string that begins the xml file 
		sb.append(
				new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append(newLine).toString());
		// Only the tree location goes through addCleanXMLText before it becomes an attribute
		// value. The version is appended as given.
		sb.append(
				new StringBuilder("<DeploymentOperation version=\"").append(operationXmlVersion). //$NON-NLS-1$
						append("\" deploymentTreeLocation=\"").append(XPathUtil.addCleanXMLText(deploymentTreeLocation)).append("\">").append(newLine).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Return the buffer
		return sb.toString();
	}
	
	/** Returns an XML footer string */
	protected static String getOperationXmlFooter() {
		// Get the new line character
		String newLine = System.getProperty("line.separator");
		
		// Return the basic deployment operation string that ends the xml file 
		return 
			new StringBuilder("</DeploymentOperation>").append(newLine).toString();
	}

	/** Returns the map files of this operation; none by default */
	public Vector<MapFile> getMapFiles() throws AbortOperationException {
		// Returns null rather than an empty vector, so callers must check for null.
		return null;
	}

	/** 
	 * protected constructor for instances of this class that are being
	 * created from an operation xml node 
	 */
	protected DeploymentOp(IEnums.InternalOpType opType, Node node) throws XPathExpressionException {

		// set the operation type and status
		this.opType = opType; 
		// Status receives this object before the subclass constructor body runs, so subclass
		// fields are still unset at that point.
		this.status = new Status(this.opType, this);
		
		// extract basic info from xml
		Node nodeVersion = XPathUtil.getNodeUsingXPath(node, 
				"/DeploymentOperation/@version"); 
		// valueOf turns a missing attribute into "", so both fields end up non-null here.
		this.version = valueOf(nodeVersion);
		Node nodeDeploymentTreeLocation = XPathUtil.getNodeUsingXPath(node, 
				"/DeploymentOperation/@deploymentTreeLocation"); 
		this.deploymentTreeLocation = valueOf(nodeDeploymentTreeLocation);
	}
	
	/** 
	 * protected constructor for instances of this class that are being
	 * created programmatically 
	 */
	protected DeploymentOp(IEnums.InternalOpType opType, String version, String tree) {

		// set the operation type and status
		this.opType = opType; 
		this.status = new Status(this.opType, this);
		
		// populate values
		this.version = version;
		// Unlike the other constructors, this one keeps version and tree exactly as passed,
		// including null.
		this.deploymentTreeLocation = tree;
	}
	
	/** 
	 * protected constructor for instances of this class that are being
	 * created for internal use
	 */
	protected DeploymentOp(IEnums.InternalOpType opType) {

		// set the operation type and status
		this.opType = opType; 
		this.status = new Status(this.opType, this);
		
		// populate values
		this.version = "";
		// Internal operations carry no version or tree, so both fields are set to empty strings.
		this.deploymentTreeLocation = "";
	}
	
	/**
	 * Stores the execution context of this operation.
	 */
	public void performOperation(
			Executor executor, 
			Shell shell, 
			Display display, 
			IProgressMonitor monitor,
            String... passwords)
		throws AbortOperationException {

		this.executor = executor;
		this.shell = shell;
		this.display = display;
		this.monitor = monitor;
		// With no password arguments, Java passes an empty array here, not null.
		this.passwords = passwords;
	}	
	
	/**
	 * Sets the executor instance for this operation.
	 */
	public void performOperation(Executor executor) {
		// Only the executor is set; shell, display, monitor and passwords keep whatever values
		// they already had.
		this.executor = executor;
	}
	
	protected String valueOf(Node node) {
		if (node != null) {
			// For an attribute node, getTextContent returns the attribute value.
			return node.getTextContent();
		} else {
			return "";
		}
	}

	/**
	 * Generates an XML file using the given xml parameter as the content.
	 * @throws AbortOperationException 
	 */
	protected static void writeDeploymentOperationFile(String filename, String xmlContent) 
		throws AbortOperationException {
		
		// The content is parsed before it is written, so it must form a complete document, such as
		// a header, body and footer together.
		Document deploymentOperationDoc = XPathUtil.createXMLDocumentFromString(xmlContent);
		XPathUtil.writeXMLDocumentToFile(deploymentOperationDoc, filename, true);
	}
	
	/**
	 * This will construct a destination filename from the source fully qualified filename.
	 */
	protected String transposeSourceFileNameToDestinationDirectory(String absoluteSourceFileName, String destinationDir) {

    	// Only the last name component of the source is kept. For example, "/a/b/x.xml" with
    	// "/out" gives "/out/x.xml", made absolute against the working directory if needed.
    	File sourceFile = new File(absoluteSourceFileName);
		String sourceFileName = sourceFile.getName();
		File destinationFile = new File(destinationDir, sourceFileName);
		String destinationFileName = destinationFile.getAbsolutePath();
		
		return destinationFileName;
	}

	/** Returns the public operation type of this operation */
	public com.fentanix.deployment.engine.DeploymentConstants.OperationType getOperationType() {
		return getPublicOperationType();
	}
	/** Maps the internal operation type to its public operation type, or null if there is none */
	public com.fentanix.deployment.engine.DeploymentConstants.OperationType getPublicOperationType() {
    	// Internal types without a public counterpart fall to default and return null.
    	switch (this.opType) {
    	case CREATE_HALFMAP:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.CREATE_HALFMAP;
		case CONVERT_DATA:		
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
    	case VALIDATE_FOR_IMPORT:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.VALIDATE_FOR_IMPORT;
    	case EXPORT:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.EXPORT;
    	case CREATE_DEPLOY_PACKAGE:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.CREATE_DEPLOY_PACKAGE;
    	case EXPAND_DEPLOY_PACKAGE:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.EXPAND_DEPLOY_PACKAGE;
    	case REASSIGN_OBJECT_STORE:
    		return com.fentanix.deployment.engine.DeploymentConstants.OperationType.REASSIGN_OBJECT_STORE;
    	default:
    		return null;
    	}
	}
	
	/** gets the environment config */
	protected static EnvironmentXmlConfig getEnvironmentConfig(
			String deploymentTreeLocation, String environmentName)
			throws AbortOperationException {
		
		EnvironmentXmlConfig environmentConfig;
		environmentConfig = new EnvironmentXmlConfig(deploymentTreeLocation, environmentName);
		environmentConfig.load();
		
		return environmentConfig;
	}
	
	/** gets the pair config */
	public static PairConfig getPairConfig(String pairConfigFilename) 
		throws AbortOperationException {
		
		PairConfig pairConfig = new PairConfig(pairConfigFilename);
		pairConfig.load();
		return pairConfig;
	}

    /**
     * gets the password to use with this pair
     * @param environmentConfig
     * @return
     * @throws AbortOperationException if a password is not found
     */
    protected String getPassword(
            EnvironmentXmlConfig environmentConfig) throws AbortOperationException {
        String password = ""; // will be set below
    
            // get the password
    		boolean persistPassword = environmentConfig.getPasswordPersist();
    		// A persisted password in the environment config takes precedence over any passwords
    		// supplied at deploy time.
    		if ( persistPassword ) { // password is persisted, i.e. has been encoded by user
    			password = environmentConfig.getPassword();
    		} else { // password was entered at deploy time
    			// Without a persisted password, only the first deploy-time password is used. An
    			// empty array aborts with the user name in the message.
    			if (this.passwords.length > 0) {
    				password = this.passwords[0];
    			} else { 
    				// no password was supplied
    				String username = environmentConfig.getUsername();
		    		String msg = NLS.bind(Messages.ExportDataProcessor_49, username);
		    		throw new AbortOperationException(msg);
	    		}
    		}
        return password;
    }

    /**
     * gets the password to use with this pair
     * @param environmentConfig
     * @param pos is the position of the password to return
     * @return
     * @throws AbortOperationException if a password is not found
     */
    protected String getPassword(
            EnvironmentXmlConfig environmentConfig, int pos) throws AbortOperationException {
        String password = ""; // will be set below
    
            // get the password
    		boolean persistPassword = environmentConfig.getPasswordPersist();
    		// Same precedence rule as the single-password overload; pos selects which deploy-time
    		// password to use.
    		if ( persistPassword ) { // password is persisted, i.e. has been encoded by user
    			password = environmentConfig.getPassword();
    		} else { // password was entered at deploy time
    			// Aborts when fewer than pos + 1 passwords were supplied.
    			if (this.passwords.length > pos) {
    				password = this.passwords[pos];
    			} else { 
    				// no password was supplied at this position
    				String username = environmentConfig.getUsername();
		    		String msg = NLS.bind(Messages.ExportDataProcessor_49, username);
		    		throw new AbortOperationException(msg);
	    		}
    		}
        return password;
    }
    
	protected void checkCancelButton() throws AbortOperationException {
		// Cancellation is only noticed where this is called. Without a monitor, it never aborts.
		if (this.monitor != null 
				&& this.monitor.isCanceled()) {
			// if cancel was requested
			// abort the process by throwing an exception
			AbortOperationException abort =
				new AbortOperationException(Messages.ExportDataProcessor_110);
			throw abort;
		}
	}
	
	protected void updateProgressStatus(String msg) {
		if (this.monitor != null) {
			// After a cancel request, the sub-task text is no longer updated.
			if (!this.monitor.isCanceled()) {
				this.monitor.subTask(msg);
			}
		}
	}
	
	/**
	 * Specifies the default xml version written into deployment operation headers.
	 */
	public static String DEPLOY_OP_VERSION = "5.2.1";
	
}
