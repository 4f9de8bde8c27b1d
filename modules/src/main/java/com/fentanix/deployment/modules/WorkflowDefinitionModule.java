package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentParser;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvert;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import filenet.vw.api.VWAttachment;
import filenet.vw.api.VWAttachmentType;
import filenet.vw.api.VWCompoundStepDefinition;
import filenet.vw.api.VWException;
import filenet.vw.api.VWFieldDefinition;
import filenet.vw.api.VWInstructionDefinition;
import filenet.vw.api.VWMapDefinition;
import filenet.vw.api.VWMapNode;
import filenet.vw.api.VWParticipant;
import filenet.vw.api.VWPartnerLinkDefinition;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWSimpleInstruction;
import filenet.vw.api.VWStepDefinition;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;
import filenet.vw.api.VWXMLHandler;
import filenet.vw.server.VWNoOnlineClassesException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.osgi.util.NLS;
import org.omg.CORBA.MARSHAL;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* 
* Data export and import module for WorkflowDefinition objects.
*
*/

public class WorkflowDefinitionModule 
extends ModuleBase_ObjectStore
{
	/**
	 * Per-operation state. The three name lists stay null until retrieveLists fills them from the
	 * PE session. The seen lists record names already checked, so each queue, roster, event log or
	 * participant is reported at most once per validation.
	 */
	class InstanceData{
	    protected boolean hasVWSession = false;
	    protected String connectionPoint = null;
	    protected ArrayList<String> rosterList = null;
	    protected ArrayList<String> eventLogList = null;
	    protected ArrayList<String> queueList = null;
	    protected ArrayList<String> seenQueues = new ArrayList<String>(5);
	    protected ArrayList<String> seenRosters = new ArrayList<String>(5);
	    protected ArrayList<String> seenEventLogs = new ArrayList<String>(5);
	    protected ArrayList<String> seenParticipants = new ArrayList<String>(5);
		
		// report error collection
		protected Vector<String> validatingMessages = new Vector<String>();
		protected IDeploymentOp op = null;
		
		InstanceData(IDeploymentOp op){
			this.op = op;
		}
	}
	
	// used to guarantee thread-safe access
	private static ThreadLocal<InstanceData> tInstanceData = new ThreadLocal<InstanceData>();
	
	// These partner link methods are not available in every PE release, so they
	// are looked up by reflection and used only when present.
	private static Method VWPartnerLinkDefinition_getPartnerLinkRef_method = null;
	private static Method VWPartnerLinkDefinition_getWsdlRef_method = null;
	private static Method VWPartnerLinkDefinition_setWsdlRef_method = null;

	/**
	 * The lookups run once, when the class loads, and any failure is swallowed. Because they run
	 * in order, a failed lookup leaves every later method field null as well.
	 */
	static
	{
		try
		{
			Class plClass = Class.forName("filenet.vw.api.VWPartnerLinkDefinition");
			VWPartnerLinkDefinition_getPartnerLinkRef_method = plClass.getMethod("getPartnerLinkRef");
			VWPartnerLinkDefinition_getWsdlRef_method = plClass.getMethod("getWSDLRef");
			VWPartnerLinkDefinition_setWsdlRef_method = plClass.getMethod("setWSDLRef",String.class);
		}
		catch(Throwable e)
		{
			// methods not available; leave them null
		}
	}

	

   	/************************************************************************
	 **   Methods in this Module
	 ***********************************************************************/
	
	/**
	 * Module made available to deployment framework. Called when the module
	 * needs to run initialization code, based on data read from the deployment
	 * framework configuration file.
	 * 
	 * @param xpathHelper
	 *           - provides convenience methods for navigation/searching etc of
	 *           xml data
	 * @throws AbortOperationException
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper)
			throws AbortOperationException {
		super.initialize(xpathHelper);
	}
	
	/**
	 * Module made available to deployment framework. Called for a module when
	 * it's container operation requires the module's content adaptors to be
	 * found.
	 *
	 * @return - list of content adaptors to deal with data from this module
	 * @throws AbortOperationException
	 *            - abort when caused by an unrecoverable exceptional state
	 */
	@Override
	public Vector<ContentAdaptor> getContentAdaptors()
			throws AbortOperationException {

		// if not previously intialized (via Module.initialize())
		if (contentMappers == null) {
			contentMappers = new Vector<ContentAdaptor>();
		}
		return contentMappers;
	}
        
	/**
	 * Module made available to deployment framework. Called when the module
	 * must convert contained data as part of a deployment.
	 * 
	 * @param op
	 *           - operation for this conversion
	 * @throws MappingException
	 *            - throw when a mapping must be defined, but not found
	 */
	public void convertData(IDeploymentOpConvertIPO op)
			throws MappingException, AbortOperationException {
	
		// get ready for this object
		InstanceData instanceData = new InstanceData(op);
		// The thread-local must be set before processContentElements, because the framework calls
		// processContentTransfer back on this thread and that method reads its state from here.
		// setInstanceData makes the same object reachable through op.getInstanceData() for the
		// helper methods.
		tInstanceData.set(instanceData);
		op.setInstanceData(instanceData);

		String name;
		String id;
		// get properties of the independently persisted object
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		// When the properties are null only the log line is skipped; the content is still
		// processed.
		if (props != null) {
			if (props.isPropertyPresent("Name"))
			   name = props.getStringValue("Name");
            else if(props.isPropertyPresent("DocumentTitle"))
                name = props.getStringValue("DocumentTitle");
            else
                name = Messages.WorkflowDefinitionModule_0;
			id = getString(ipo.getObjectReference().getObjectIdentity(),
					Messages.WorkflowDefinitionModule_1);

			op.getLogger().info(
					"Processing Workflow Definition object with name: {0}, id: {1}",
					new String[]{name, id});
		}

		// let our ContentAdaptor process its own mapping duties;
		// we'll receive the call at processContentTransfer()
		op.processContentElements(this);

	}

	/**
	 * ContentAdaptor processing callout method; called so that module logic can
	 * process contentTransfer data specifically and independently.
	 * 
	 * @param contentXfr
	 *           - handle to the data being processed
	 * @throws MappingException
	 *            - when a mapping is required, but not found
	 * @throws AbortOperationException
	 */
	public void processContentTransfer(IContentTransferData contentXfr)
			throws MappingException, AbortOperationException {

        // grab instanceData we set in convertData()
        InstanceData instanceData = tInstanceData.get();
        // This method relies on convertData, createHalfMap or validateImport having set the state
        // on this same thread; without it the operation aborts.
        if(instanceData==null)
            throw new AbortOperationException(
                    "NO OPERATION???");
        IDeploymentOp op = instanceData.op;
        
        // if it's just an export operation, we're done.
        DeploymentConstants.OperationType opType = op.getOperationType();
        // Export passes the content through untouched; nothing is read or written here.
        if(opType == DeploymentConstants.OperationType.EXPORT)
            return;

		try {
			// read contents of transfer data into a workflow collection definition
			VWWorkflowCollectionDefinition coll = VWWorkflowCollectionDefinition
					.read(contentXfr.getContentInputStream());
		    
            // check if content is XPDL
            boolean isXPDL = (coll.getSource() == 2);  

			VWWorkflowDefinition[] wfls = coll
					.getWorkflows();
			if (wfls != null) {
				// Null entries are skipped. Each workflow is dispatched by operation type, and any
				// other type does nothing per workflow.
				for (VWWorkflowDefinition wfl : wfls) {
					if (wfl == null)
						continue;

					if (opType == DeploymentConstants.OperationType.CREATE_HALFMAP) {
                        createHalfMapFromAWorkflowDefinition(wfl,op);
					}
					else if(opType == DeploymentConstants.OperationType.CONVERT_DATA){
                        convertFromAWorkflowDefinition(wfl,op);
                    }
					else if(opType == DeploymentConstants.OperationType.VALIDATE_FOR_IMPORT){
					    validateAWorkflowDefinition(wfl,op);
					}
				}
			}
			
			// Write-back happens once, after every workflow in the collection has been mapped, so
			// that the single write includes all changes.
			if(opType == DeploymentConstants.OperationType.CONVERT_DATA){
				// now save any changes back to the blob.
	            // get IPO (independently persisted object) to look for VWVersion,which can
	            // contain connection point information
	            IndependentlyPersistableObject ipo = ((IDeploymentOpConvertIPO) op).getDeploymentDataIPO()
	                    .getIndependentlyPersistableObject();
	            Properties props = ipo.getProperties();
	            IDataMapProcessor dmp = ((IDeploymentOpConvert) op).getDataMapProcessor();
	            
	            // A false result means the old VWVersion format without a connection point. The
	            // conversion still goes ahead and only a warning is logged.
	            if(!mapVWVersion(props, dmp))
	            {
	                op.getLogger().warn("Workflow Definition will not be transferred during deployment since its VWVersion uses an old format which lacks a connection point.", new String[0]);
	            }	            
	            
	            // XPDL content is written back as the whole collection; any other content is
	            // written back as the main workflow only.
	            OutputStream outStream = null;
				try{
					outStream = contentXfr.getContentOutputStream();
					if(outStream!=null){
					    if(isXPDL)
					        coll.write(outStream);
					    else 
					        coll.getMainWorkflow().write(outStream);
					}
				}
				finally{
					if(outStream!=null){
						// Close failures are ignored so that they cannot replace an exception
						// already thrown by the write.
						try{outStream.close();}catch(Exception e){};
					}
				}
			}
		} catch (VWException e) {
			throw new AbortOperationException(e);
		}

	}

	
	/**
	 * Module made available to deployment framework. Called for a module when
	 * it's container operation requires the contained data to be read.
	 * 
	 * @return - handle to the contained data parser
	 */
	public IContentParser getContentParser() {
		return new IContentParser() {
		    public Document parseContentFromInputStream(
					InputStream input) throws AbortOperationException
			{
				try {
					InputSource in = new InputSource(input);
					return VWXMLHandler.parseWorkflowDefinitionDocumentViaDOM(in);
                } catch (VWException e) {
                    throw new AbortOperationException(e);
                } catch (SAXException e) {
                    throw new AbortOperationException(e);
                } catch (IOException e) {
                	throw new AbortOperationException(e);
				}
			}
		};
	}

	/**
	* Module made available to deployment framework. Called when the module
	* must produce <Data Map> and <Content Map> elements as part of a data export. 
	* 
	* @param op - operation for this data export, providing access to the data map stream.
	* @throws AbortOperationException - abort when caused by unrecoverable exceptional state
	*/ 		
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op)
	throws AbortOperationException, MappingException
	{
		// get ready for this object
		InstanceData instanceData = new InstanceData(op);
		tInstanceData.set(instanceData);
		op.setInstanceData(instanceData);

		String name;
		String id;
		// get properties of the independently persisted object
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			if (props.isPropertyPresent("Name"))
			   name = props.getStringValue("Name");
            else if(props.isPropertyPresent("DocumentTitle"))
                name = props.getStringValue("DocumentTitle");
            else
                name = Messages.WorkflowDefinitionModule_2;
			id = getString(ipo.getObjectReference().getObjectIdentity(),
					Messages.WorkflowDefinitionModule_3);

			op.getLogger().info(
					"Processing Workflow Definition object with name: {0}, id: {1}",
					new String[]{name, id});
		}

		// let our ContentAdaptor process its own mapping duties;
		// we'll receive the call at processContentTransfer()
		op.processContentElements(this);

	}		

	/**
	* Module made available to deployment framework. Called when the module
	* must validate contained data as part of a deployment.
	* 
	* @param op - operation for this conversion
	* @throws ValidationException - throw when an item fails validation; data import will stop
	*/
	public void validateImport(IDeploymentOpValidationIPO op)
	throws ValidationException, AbortOperationException
	{
		String version = null;
		String connectionPointName = null;
		boolean hasVWVersion = false;
		
		// get ready for this object
		InstanceData instanceData = new InstanceData(op);
		tInstanceData.set(instanceData);
		op.setInstanceData(instanceData);

	    
		String name ="";
		String id = "";
		// get properties of the independently persisted object
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			// The operation's connection point is set from VWVersion before retrieveLists, which
			// reads it to open the PE session.
			if (props.isPropertyPresent("VWVersion")){
			    hasVWVersion = true;
			    version = props.getStringValue("VWVersion");
			    connectionPointName = op.getConnectionPointNameFromVWVersionString(version);
			    if(connectionPointName != "")
			       op.setConnectionPoint(connectionPointName);
			}
			if (props.isPropertyPresent("Name"))
			   name = props.getStringValue("Name");
            else if(props.isPropertyPresent("DocumentTitle"))
                name = props.getStringValue("DocumentTitle");
            else
                name = Messages.WorkflowDefinitionModule_0;
			id = getString(ipo.getObjectReference().getObjectIdentity(),
					Messages.WorkflowDefinitionModule_1);
			String type = ipo.getClassName();
			
			//backward compatible: no ~~ header, no connection point name
			if( hasVWVersion && version != null && connectionPointName =="" ) //hasVWVersion is true, returned VWVersion is not null, but no connection point name
				throw new ValidationException(ValidationException.ExceptionType.PROVIDE_OWN_ERROR_MSG, 
						Messages.WorkflowDefinitionModule_20, id, name, type);
			
			
		   	if( hasVWVersion && version == null ) // hasVWVersion is true, but returned VWVersion is null, something wrong
			    throw new ValidationException(ValidationException.ExceptionType.PROVIDE_OWN_WARN_MSG, 
			    		Messages.WorkflowDefinitionModule_19, id, name, type);

			op.getLogger().info(
					"Validating Workflow Definition object with name: {0}, id: {1}",
					new String[]{name, id});
		}

		// We will use AbortOperationException to perform a side effect of
		// storing
		// a ValidationException 'in the cause'; Following code unwraps the
		// ValidationException
		// from the cause and throws only the ValiationException if present.
		try {
			instanceData.validatingMessages.clear();
		    instanceData.seenEventLogs.clear();
		    instanceData.seenQueues.clear();
		    instanceData.seenRosters.clear();
            instanceData.seenParticipants.clear();

            // This must run before processContentElements. Queue and roster checks do nothing
            // unless hasVWSession is true, and only retrieveLists sets it.
            retrieveLists(op);
			
			op.processContentElements(this);
			// All problems found across the workflows are gathered into one ValidationException.
			// The connection point name is prefixed only when a session was logged on.
			if (instanceData.validatingMessages.size() > 0) {
				StringBuffer buf = new StringBuffer();
				if(instanceData.hasVWSession)
				    buf.append(NLS.bind(Messages.WorkflowDefinitionModule_13,instanceData.connectionPoint));
				
				Enumeration<String> elements = instanceData.validatingMessages
						.elements();
				while (elements.hasMoreElements()) {
					buf.append(elements.nextElement()).append("\n");
				}
				
				throw new ValidationException(
						ValidationException.ExceptionType.OTHER, id,
						name, "WorkflowDefinition", //$NON-NLS-1$
						null, null, null, null, buf.toString(), null);
			}
		} catch (AbortOperationException ex) {
			// This walks to the innermost cause. A ValidationException is rethrown only when it is
			// at the end of the cause chain; otherwise the original abort is rethrown.
			Throwable cause = ex.getCause();
			while (cause != null && cause.getCause() != null) {
				cause = cause.getCause();
			}
			if (cause != null && cause instanceof ValidationException)
				throw (ValidationException) cause;
			throw ex;
		}
	    catch(MappingException e){
            // A MappingException during validation ends the operation as an abort.
            throw new AbortOperationException(e);
        }
	}
	
    /** Fetch object from ObjectStore by passing id */
    private static IndependentObject fetchObjectFromOSByID(final ObjectStore objectStore, final String objectClass,
            final String objectID)
    {
        // The filter names only the id property, since only existence is tested.
        final PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(0, 0L, true, "id", 10);
        IndependentObject obj = null;
        try {
            // Any failure, including a not-found result, yields null, so callers treat fetch
            // errors as absence.
            obj = objectStore.fetchObject(objectClass, objectID, filter);
        } catch (final Exception e) {
            // ignore...
        }
        return obj;
    }
    
    /** Check if the object doesn't exist in data source */
    public static boolean verifyObjectDoesNotExist(ObjectStore objectStore, String objectClass, String objectID)
    {
        // Also returns true when the fetch fails.
        IndependentObject obj = fetchObjectFromOSByID(objectStore, objectClass, objectID);
        if(obj==null)
            return true;
        else
            return false;
    }
    
    /** Check if the object exist in data source */
    public static boolean verifyObjectExists(ObjectStore objectStore, String objectClass, String objectID)
    {
        IndependentObject obj = fetchObjectFromOSByID(objectStore, objectClass, objectID);
        if(obj!=null)
            return true;
        else
            return false;
    }
	
	/**
	* Module made available to deployment framework. Called so that a module
	* can provide a distinguishing "human readable" string for a type of data
	* it processes.
	* 
	* @return - "human readable" string describing this module in terms of the
	* data it processes.
	*/
	public String getDescriptiveName()
	{ return "WorkflowDefinition"; }
	
	/** Called to receive a list of object class names available for retrieval/conversion */
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();
		names.add("WorkflowDefinition");
		return names;
	}

	/** 
	* Called to receive a list of object class names available for analysis/export.
	*/
	public Vector<String> getObjectNamesForExportAndAnalysis()
	{ 
		Vector<String> names = new Vector<String>(); 
		names.addAll(getObjectNamesForRetrievalAndConversion()); 
		return names; 
	}  
	
    private final String soapaddressPrefix = "soapaddress://";

	private void setPartnerLinkWsdlRef(VWPartnerLinkDefinition pl, String s)
	{
		if (VWPartnerLinkDefinition_setWsdlRef_method != null)
		{
			try
			{
				VWPartnerLinkDefinition_setWsdlRef_method.invoke(pl, s);
			}
			catch (Exception e)
			{
			}
		}
	}

	private String getPartnerLinkEndPoint(VWPartnerLinkDefinition pl)
	{
		if (pl == null) return null;

		String plEndPoint = pl.getPartnerEndPoint();
		if ((plEndPoint == null) || (plEndPoint.trim().length() == 0)) return null;

		if (plEndPoint.startsWith(soapaddressPrefix) && plEndPoint.contains("##"))
		{
		    return plEndPoint.substring(soapaddressPrefix.length(),plEndPoint.indexOf("##"));
		}
		return plEndPoint;
	}
	
	/**
	 * Returns null when the method is unavailable or the call fails; callers test for null.
	 */
	private String getPartnerLinkWsdlRef(VWPartnerLinkDefinition pl)
	{
		if (VWPartnerLinkDefinition_getWsdlRef_method != null)
		{
			try
			{
				return (String)VWPartnerLinkDefinition_getWsdlRef_method.invoke(pl);
			}
			catch (Throwable e)
			{
			}
		}

		return null;
	}

	/**
	 * Prefers the partner link reference when it is available and not blank, and otherwise falls
	 * back to the link's own name. pl must not be null.
	 */
	private String getPartnerLinkName(VWPartnerLinkDefinition pl)
	{  
		String plName = null;

		if (VWPartnerLinkDefinition_getPartnerLinkRef_method != null)
		{
			try
			{
				plName = (String)VWPartnerLinkDefinition_getPartnerLinkRef_method.invoke(pl);
			}
			catch (Throwable e)
			{
			}
		}

		if ((plName == null) || (plName.trim().length() == 0))
		{
			plName = pl.getName();
		}

		return plName;
	}

	/**
	 * For step participants (checkQuote true), only quoted literal names are registered, with the
	 * quotes stripped: "\"X\"" registers X. Unquoted values are skipped. The same value is passed
	 * as all three names.
	 */
	private void extractVWParticipant(VWParticipant p, 
			IDeploymentOp op, IRegistry reg, String name, boolean checkQuote) 
	throws MappingException, AbortOperationException
	{
		if (p == null) return;
		
		String val = p.toString();
		if (val == null) return;

		if (checkQuote)
		{	
			if (!val.startsWith("\"") || !val.endsWith("\"")) return;
			
			val = val.substring(1, val.length()-1);
		}
		
		StringBuilder progress = new StringBuilder("Registering ").append(name).append(", participant=").append(val);
	
		reg.registerSourcePrincipal(val, val, val, null, null);
		
		op.getLogger().debug(progress.toString(), new String[0]);
		return;

	}
	
	/**
	 * Parses the string form, maps it, and returns the string form; null input returns null.
	 */
	private String mapSVWAttachment(String sAtt, IDataMapProcessor dmp, IDeploymentOp op) 
	throws MappingException, AbortOperationException
	{
		if(sAtt==null)
			return null;
		
		try
		{
			return mapVWAttachment(new VWAttachment(sAtt),dmp,op).toString();
		}
		catch (VWException vwex)
		{
			throw new AbortOperationException(vwex);
		}

	}
	
	/**
	 * Changes the attachment in place and returns the same instance. Only library type 3 is
	 * changed; every other attachment is returned as is.
	 */
	private VWAttachment mapVWAttachment(VWAttachment att, IDataMapProcessor dmp, 
			IDeploymentOp op) 
	throws MappingException, AbortOperationException
	{
		if(att==null)
			return null;
		
		try
		{
			// only attachments in a Content Engine library (type 3) are mapped
			if (att.getLibraryType() != 3)
			    return att;
			
			StringBuilder progress = new StringBuilder("Processing ").append(att.getAttachmentName()).append(", attachment=").append(att.toString());

			// point the attachment at the destination object store
			String oldLib = att.getLibraryName();
			// A missing mapping surfaces as MappingException and stops the conversion.
			String newLib = dmp.getDestinationObjectStoreID(oldLib);
			att.setLibraryName(newLib);

			progress.append(", new attachment=").append(att.toString());
			
			op.getLogger().debug(progress.toString(), new String[0]);
			
			return att;
		}
		catch (VWException vwex)
		{
			throw new AbortOperationException(vwex);
		}
	}
	
	/**
	 * Rewrites the participant name in place. With checkQuote, unquoted names are left alone, and
	 * the quotes are stripped for the lookup. A name with no replacement value throws
	 * MappingException.
	 */
	private void mapVWParticipant(VWParticipant participant, IDataMapProcessor dmp, 
			IDeploymentOp op, boolean checkQuote)
	throws MappingException, AbortOperationException
	{
		if(participant==null)
			return;
		
		String val = participant.getParticipantName();

		if (checkQuote)
		{	
			if (!val.startsWith("\"") || !val.endsWith("\"")) return;
			
			val = val.substring(1, val.length()-1);
		}
		
		StringBuilder progress = new StringBuilder("Processing participant=").append(val);
		
		String newValue = dmp.getReplacementValue("Principal","ShortName",val);
		if(newValue!=null)
		{
			// Quotes are put back so that a step participant keeps its quoted literal form.
			if (checkQuote) newValue = new StringBuilder().append('"').append(newValue).append('"').toString();
			
			participant.setParticipantName(newValue);
			
			progress.append(", new participant=").append(newValue);
			
			op.getLogger().debug(progress.toString(), new String[0]);
			
			return;
		}
						
		progress.append(", <<ERROR: NO MAPPED VALUE!!>>");
		String s = progress.toString();
		throw new MappingException(s);

	}

	private void registerObjectStore(VWAttachment att, IDeploymentOpCreateHalfMap op)
	throws AbortOperationException
	{
		// only attachments in a Content Engine library (type 3) refer to an object store
		if (att!=null && (att.getLibraryType() == 3)) {
            registerObjectStore(att.getLibraryName(),op);
        }
    }

    /**
     * A value that parses as an Id is registered as the store id, and anything else as the store
     * name. Nothing is registered when there is no registry.
     */
    private void registerObjectStore(String objectStoreId, IDeploymentOpCreateHalfMap op)
	throws AbortOperationException
	{		
        if (objectStoreId!=null) {
            IRegistry reg = op.getRegistry();
            if (reg != null) {
                if (Id.isId(objectStoreId))
                    reg.registerObjectStore("", objectStoreId, "", "");
                else
                    reg.registerObjectStore("", "", "", objectStoreId);
            }
        }
	}

	/**
	 * Each map type registers one kind of source item. Any exception, including MappingException,
	 * is turned into AbortOperationException.
	 */
	private void createHalfMapFromAWorkflowDefinition(
			VWWorkflowDefinition wfl, IDeploymentOp op) 
	throws MappingException, AbortOperationException
	{
		try
		{
		    IDeploymentOpCreateHalfMap createHalfMapOp = (IDeploymentOpCreateHalfMap)op;
		    IRegistry reg = createHalfMapOp.getRegistry();

		    if(createHalfMapOp.getMapType() == DeploymentConstants.MapType.PRINCIPAL){
				
				//Map the Participants (that could include Participant Fields and Step Participants)
				VWFieldDefinition[] fldDefs = wfl.getFields();
				// for each field
				if (fldDefs != null)
				{
					for (VWFieldDefinition fld : fldDefs) {
						// if a workflow participant field (type 64)
						if (fld.getFieldType() == 64) {
							// map embedded participants to new value
							Object v = fld.getValue();
							if (v != null) {
								if (v instanceof VWParticipant[]) {
									for (VWParticipant p : (VWParticipant[]) v) {
										extractVWParticipant(p, createHalfMapOp, reg, fld.getName(),false);
									}
								}
							}
						}
					}
				}
				
				VWMapDefinition[] mapDefs = wfl.getMaps();
				// for each map
				if (mapDefs != null)
				{
					for (VWMapDefinition aMap : mapDefs) {
						VWMapNode[] mapNodes = aMap.getSteps();
						if (mapNodes != null)
						{
							for (Object mapNode : mapNodes) {
								if (mapNode instanceof VWStepDefinition)
								{
									VWStepDefinition step = (VWStepDefinition)mapNode;
									VWParticipant[] pps = step.getParticipants();
									
									if( pps != null )
									{
										for (VWParticipant p : pps) {
											extractVWParticipant(p, createHalfMapOp, reg, step.getName(),true);
										}
									}								
								}
							}
						}
					}
				}
		    }
		    else if(createHalfMapOp.getMapType() == DeploymentConstants.MapType.CONNECTION_POINT){
                String version = getVWVersionIfPresent((IDeploymentOpIPO) op);
                String connectionPointName = getConnectionPointNameFromVWVersionString(version);
                // A connection point is registered only when VWVersion is version 3 or later and
                // carries a name.
                if(connectionPointName != null && connectionPointName != "")
                    reg.registerConnectionPoint(connectionPointName,null,null,null);
		    	
            }
			else if (createHalfMapOp.getMapType() == DeploymentConstants.MapType.SERVICE)
			{
				// extract any PEPartnerLink references from Partner Links
				VWPartnerLinkDefinition[] pls = wfl.getPartnerLinks();
				if(pls!=null)
				{
					for(VWPartnerLinkDefinition pl : pls){
						String plName = getPartnerLinkName(pl);
						String plEndPoint = getPartnerLinkEndPoint(pl);
						// Links without an endpoint are not registered. The service is keyed by
						// the partner link name, with the unwrapped URL.
						if( plEndPoint!=null)
						{
							StringBuilder progress = new StringBuilder("Registering ").append(pl.getName()).append(", ").append(plName).append(", ").
							append(plEndPoint);
						
							HashMap<String,String> properties = new HashMap<String,String>();
							properties.put("Name", plName);
							properties.put("URL", plEndPoint);
                        	reg.registerService("PEPartnerLink",properties);
							
							op.getLogger().debug(progress.toString(), new String[0]);
						}
					}
				}			
			}
            else if (createHalfMapOp.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
            {
                // handle obj stores in main attachment
                registerObjectStore(new VWAttachment(wfl.getIncomingWSAttachmentFolder()),createHalfMapOp);
                
                // handle obj stores for field values (ie. vwattachments, field type 32)
                VWFieldDefinition[] fldDefs = wfl.getFields();
                if (fldDefs != null)
                {
                    for (VWFieldDefinition fld : fldDefs) {
                        Object obj = fld.getValue();
                        if (obj != null && (fld.getFieldType() == 32)) {
                            if (obj instanceof VWAttachment) 
                                registerObjectStore((VWAttachment) obj,createHalfMapOp);
                            else if (obj instanceof VWAttachment[]) {
                                for (VWAttachment att : (VWAttachment[]) obj) {
                            		registerObjectStore(att,createHalfMapOp);
                                }
                            }

                            fld.setValue(obj);
                        }
                    }
                }
                
                // handle obj store embedded in wsdl reference
                VWPartnerLinkDefinition[] pls = wfl.getPartnerLinks();
                if(pls!=null) {
                    for(VWPartnerLinkDefinition pl : pls) {
                    	String plWsdlRef = getPartnerLinkWsdlRef(pl);
                        if(plWsdlRef!=null && plWsdlRef.trim().length()>0 && plWsdlRef.startsWith("cemp:")){
                        	// A "cemp:" reference holds the object store in its second part and
                        	// needs at least three parts. For example, "cemp:OS1:a" splits into
                        	// ["cemp","OS1","a"], and OS1 is registered.
                        	String[] items = plWsdlRef.split(":");
                            int nItems = (items == null) ? 0 : items.length;
                            if (nItems >= 3)
                            {
                            	registerObjectStore(items[1], createHalfMapOp);
                            }
                        }
                        getPartnerLinkEndPoint(pl);
                    }
                }
            }
		}
		catch(Exception e)
		{
			throw new AbortOperationException("Failed creating half map ...",e);
		}
	}
	

	/**
	 * Object store and principal mapping each run only when the data map does not skip that
	 * conversion.
	 */
	private void convertFromAWorkflowDefinition(
			VWWorkflowDefinition wfl, IDeploymentOp op) 
	throws MappingException, AbortOperationException
	{
		try
		{
			IDataMapProcessor dmp = ((IDeploymentOpConvert)op).getDataMapProcessor();
			
			boolean skipAttachment = dmp.skipConversion("ObjectStore","ID");
			boolean skipParticipant = dmp.skipConversion("Principal","ShortName");

			// fix-up main workflow attachment; should be 'blank' if not saved to content engine...
			// NOP if folder was not saved to content engine
			if (!skipAttachment)
			{
				// set new as attachment
				String s = mapSVWAttachment(wfl.getIncomingWSAttachmentFolder(),dmp,op);
				// A null result means there is no folder, so the workflow is left unchanged.
				if(s!=null)
				   wfl.setIncomingWSAttachmentFolder(s);
			}

			//Map Fields
			VWFieldDefinition[] fldDefs = wfl.getFields();
			// for each field
			if (fldDefs != null)
			{
				for (VWFieldDefinition fld : fldDefs) {
					Object obj = fld.getValue();
					if (obj != null) {
						switch (fld.getFieldType()) {
						case 32: // attachment field
							if(!skipAttachment){
								if (obj instanceof VWAttachment) {
									mapVWAttachment((VWAttachment) obj,dmp,op);
								} else if (obj instanceof VWAttachment[]) {
									for (VWAttachment att : (VWAttachment[]) obj) {
										mapVWAttachment(att,dmp,op);
									}
								}

								// The mapped instances are set back on the field so that the field
								// definition holds the changed values.
								fld.setValue(obj);
							}
							break;
						case 64: // participant field
							if(!skipParticipant && obj instanceof VWParticipant[])
							{
								for(VWParticipant participant: (VWParticipant[])obj)
								{
									mapVWParticipant(participant,dmp,op,false);
								}
								fld.setValue(obj);
							}
							break;
						default:
							// ignore other field not related attachment or participant
							break;
						}
					}
				}
			}
			

			if(!skipParticipant)
			{
				VWMapDefinition[] mapDefs = wfl.getMaps();
				// for each map
				if (mapDefs != null)
				{
					for (VWMapDefinition aMap : mapDefs) {
						VWMapNode[] mapNodes = aMap.getSteps();
						if (mapNodes != null)
						{
							for (Object mapNode : mapNodes) {
								if (mapNode instanceof VWStepDefinition)
								{
									VWStepDefinition step = (VWStepDefinition)mapNode;
									VWParticipant[] pps = step.getParticipants();
									
									if( pps != null )
									{
										for (VWParticipant p : pps) {
											
											mapVWParticipant(p,dmp,op,true);
										}
										// The participants are set back on the step so that it
										// holds the renamed entries.
										step.setParticipants(pps);
									}								
								}
							}
						}
					}
				}
			}
			
			
			// save any changes back to the blob		
			// find and reset the now updated references to PEPartnerLinks
			VWPartnerLinkDefinition[] pls = wfl.getPartnerLinks();
			if(pls!=null)
			{
				for(VWPartnerLinkDefinition pl : pls){
                    String plName = getPartnerLinkName(pl);
                    StringBuilder progress = new StringBuilder("Processing ").append(pl.getName()).append(", ").append(plName).append(", ");
					
					// map the object store embedded in a "cemp:" WSDL reference
                    String plWsdlRef = getPartnerLinkWsdlRef(pl);
                    if(!skipAttachment && plWsdlRef!=null && plWsdlRef.trim().length()>0 && plWsdlRef.startsWith("cemp:")){
                    	// items[1] is replaced with the destination store and the parts are
                    	// rejoined with ":". For example, "cemp:OS1:doc:1", with OS1 mapped to
                    	// OS2, becomes "cemp:OS2:doc:1". split drops trailing empty parts.
                    	String[] items = plWsdlRef.split(":");
                        int nItems = (items == null) ? 0 : items.length;
                        if (nItems >= 3)
                        {
                        	items[1] = dmp.getDestinationObjectStoreID(items[1]);
                        	StringBuilder b = new StringBuilder("cemp");
                        	for(int j=1; j<nItems; j++) 
                        		b.append(":").append(items[j]);                              	
                        	                    	
                        	plWsdlRef = b.toString();
                        	setPartnerLinkWsdlRef(pl,plWsdlRef);
							
							progress.append(", new WSDLRef=").append(plWsdlRef);
                        }
                    }
                    // This runs after the WSDL reference is rewritten, so the embedded reference
                    // below carries the destination store.
                    String plEndPoint = getPartnerLinkEndPoint(pl);
                    if( plEndPoint!=null)
                    {
						progress.append(plEndPoint);
						
                       	// The new URL is found through the PEPartnerLink service mapped under the
                       	// link's name.
                       	String newplEndPoint = dmp.getReplacementValueIndirect("Service:PEPartnerLink", "Name", plName, "URL");
						
						progress.append(", new url=").append(newplEndPoint);
						
						// embed the WSDL reference into the endpoint
						if (plWsdlRef != null && plWsdlRef.trim().length()>0 && plWsdlRef.startsWith("cemp"))
						{
							newplEndPoint = new StringBuilder().append(soapaddressPrefix).append(newplEndPoint).
							  append("##").append(plWsdlRef).toString();
						}
						
						pl.setPartnerEndPoint(newplEndPoint);
						
						op.getLogger().debug(progress.toString(), new String[0]);
                    }	
				}
			}
		}
		catch(VWException e)
		{
			throw new AbortOperationException("Failed converting...",e);
		}
	}


	/**
	 * Problems are added to the instance messages rather than thrown; only a VWException aborts.
	 */
	private void validateAWorkflowDefinition(
			VWWorkflowDefinition wfl, IDeploymentOp op) 
	throws MappingException, AbortOperationException
	{
		try
		{
			InstanceData instanceData = (InstanceData)op.getInstanceData();
		    IDeploymentOpValidationIPO validOp = (IDeploymentOpValidationIPO)op;
		    
		    //check main attachment 
		    validateAttachment(validOp, new VWAttachment(wfl.getIncomingWSAttachmentFolder()));
		    
		    //check roster and queue
		    validatePERosterAndQueue(wfl,instanceData);
			
			//check Field
			VWFieldDefinition[] fldDefs = wfl.getFields();
			// for each field
			if (fldDefs != null)
			{
				for (VWFieldDefinition fld : fldDefs) {
					Object obj = fld.getValue();
					if (obj != null) {
						switch (fld.getFieldType()) {
						case 32: // attachment field
							if (obj instanceof VWAttachment) {
								validateAttachment(validOp, (VWAttachment) obj);
							} else if (obj instanceof VWAttachment[]) {
								for (VWAttachment att : (VWAttachment[]) obj) {
									validateAttachment(validOp, att);
								}
							}
							break;
						case 64: // participant field
							if(obj instanceof VWParticipant[])
							{
								for(VWParticipant participant: (VWParticipant[])obj)
								{
									if(participant != null)
									  validateParticipant(validOp, participant.getParticipantName());
								}
							}
							break;
						default:
							// ignore other field not related attachment or participant
							break;
						}
					}
				}
			}
			

			VWMapDefinition[] mapDefs = wfl.getMaps();
			// for each map
			if (mapDefs != null)
			{
				for (VWMapDefinition aMap : mapDefs) {
					VWMapNode[] mapNodes = aMap.getSteps();
					if (mapNodes != null)
					{
						for (Object mapNode : mapNodes) {
							if(mapNode!=null) {
								if (mapNode instanceof VWStepDefinition)
								{
									VWStepDefinition step = (VWStepDefinition)mapNode;
									VWParticipant[] pps = step.getParticipants();
									
									if( pps != null )
									{
										for (VWParticipant p : pps) {
											if(p!=null) {
												String name = p.getParticipantName();
												// Only quoted step participants are checked. A step
												// with no participant array has its queue checked
												// instead.
												if ( (name.startsWith("\"") && name.endsWith("\"")) )
												{	
													name = name.substring(1, name.length()-1);
											
													validateParticipant(validOp, name);
												}
											}
										}
									} else {	
										validateQueue(step.getQueueName(),instanceData,false);
									}
									
								} else if(mapNode instanceof VWCompoundStepDefinition){
									VWCompoundStepDefinition cmpStep = (VWCompoundStepDefinition) mapNode;
									VWInstructionDefinition[] instrs = cmpStep.getInstructions();
									if(instrs!=null){
										for(VWInstructionDefinition instr:instrs){
											// action 23 queues work to a component queue
											if( (instr != null) && (instr.getAction() == 23) ){
												if(instr instanceof filenet.vw.api.VWSimpleInstruction)
												{
													VWSimpleInstruction simpleInstr = (VWSimpleInstruction) instr;
													String[] params = simpleInstr.getParams();
													// params[0] is checked as a component queue name.
													if( (params != null) && (params[0] != null) ){
														validateQueue(params[0],instanceData, true);
													}
												}
											}
										}
									}
								}
							}
						}
					}
					
				}
			}
			
		
		}
		catch(VWException e)
		{
			throw new AbortOperationException("Failed validating...",e);
		}
	}
	

	/**
	 * VWVersion holds a two-character "~~" header followed by tab-separated fields. The first
	 * field is a version number; from version 3 on, the second field is the connection point name.
	 * For example, "~~3\tCP1\t..." gives "CP1", "~~2\t..." or "~~3" gives "", and null or empty input gives
	 * null. A non-numeric first field throws NumberFormatException.
	 */
	public String getConnectionPointNameFromVWVersionString(String version)
	{
	    String cpName = null;
	    if (version != null && !version.isEmpty()) {
	        version = version.substring(2); 
	        
	        String[] subStrings = version.split("\t");
	        int ver = Integer.parseInt( subStrings[0] );
	        if(ver >= 3 && subStrings.length > 1)
	        {
	            cpName = subStrings[1];
	        }
	        else
	        {
	        	cpName = ""; //backward compatibility: older format stores no connection point name
	        }
	    }
	    return cpName;
	}
	   
	 public String getVWVersionIfPresent(IDeploymentOpIPO op)
	    {
	        String version = null;
	        // get IPO (independently persisted object) to look for VWVersion,which can
	        // contain connection point information
	        IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
	                .getIndependentlyPersistableObject();
	        Properties props = ipo.getProperties();
	        if(props !=null && props.isPropertyPresent("VWVersion"))
	            version = props.getStringValue("VWVersion");
	        return version;
	    }

	    
	    /**
	     * Returns false only when the version string carries no connection point name (the older
	     * format). It returns true when the property is absent, null or empty, and also when the
	     * name was rewritten or its conversion was skipped.
	     */
	    public boolean mapVWVersion(Properties props, IDataMapProcessor dmp) throws AbortOperationException
	    {
	        if(props !=null){
	        	if(props.isPropertyPresent("VWVersion"))
	        	{
	        		String version = props.getStringValue("VWVersion");
	        		if(version != null && !version.isEmpty()){
	        			String cpName = getConnectionPointNameFromVWVersionString(version);
	        			if(cpName =="")
	        				return false;

	        			version = version.substring(2); //delete ~~

	        			// A limit of -1 keeps trailing empty fields, so the rebuilt string has them too.
	        			String[] subStrings = version.split("\t", -1);
	        			int ver = Integer.parseInt( subStrings[0] );
	        			try {
	        				if(ver >= 3)
	        				{
	        					cpName = subStrings[1];

	        					// When conversion of this connection point is skipped, the
	        					// property is left exactly as read.
	        					if (!dmp.skipConversion("ConnectionPoint", cpName))
	        					{
	        						subStrings[1] = dmp.getReplacementValue("ConnectionPoint","Name",cpName);
	        						// A string with no fourth field has no isolated region to replace.
	        						if (subStrings[1] != null && subStrings.length > 3)
	        						{
	        							// isolated region
	        							subStrings[3] = dmp.getReplacementValueIndirect("ConnectionPoint", "Name", cpName, "IsolatedRegion");
	        						}

	        						// The string is rebuilt with the "~~" header and the same tab
	        						// separators, keeping every other field in place. For example,
	        						// "~~3\tCP1\tx\tR1", with CP1 mapped to CP2 and region R2,
	        						// becomes "~~3\tCP2\tx\tR2".
	        						String separator = "\t";
	        						StringBuilder sb = new StringBuilder();
	        						sb.append("~~");
	        						for (int i=0; i<subStrings.length-1; i++) {
	        							sb.append( subStrings[i] );
	        							sb.append( separator );
	        						}
	        						sb.append( subStrings[subStrings.length-1] );
	        						String newVersion = sb.toString();

	        						if (subStrings[1] != null)
	        							props.putValue("VWVersion", newVersion);
	        					}
	        				}
	        			} catch (MappingException e) {
	        				throw new AbortOperationException(e);
	        			} 
	        		}//end - if(version != null && !version.isEmpty())
	        	} //end - if(props.isPropertyPresent("VWVersion"))
	        }//end - if(props !=null)	        
	        return true;
	    }

	    
	    
	    /**
	     * Returns the mapped name for version 3 and later, the unmapped name when its conversion
	     * is skipped, and "" for older versions. Null or empty input is returned as given.
	     */
	    public String getMappedConnectionPoint(String version, IDataMapProcessor dmp) throws AbortOperationException
	    {
	        if (version != null && !version.isEmpty()) {
	            version = version.substring(2); 
	            
	            String[] subStrings = version.split("\t");
	            int ver = Integer.parseInt( subStrings[0] );
	            
	            String newConnectionPoint = "";
	            try
	            {
	                if(ver >= 3 && subStrings.length > 1)
	                {
	                    String cpName = subStrings[1];
	                    if (!dmp.skipConversion("ConnectionPoint", cpName))
	                    {
	                        newConnectionPoint = dmp.getReplacementValue("ConnectionPoint","Name",cpName);
	                    }
	                    else
	                        newConnectionPoint = cpName;
	                }
	            } catch (MappingException e) {
	                throw new AbortOperationException(e);
	            } 
	            return newConnectionPoint;
	        }
	        return version;
	    }

	    
	/**
	 * Attachments whose id is part of the deployment data set are accepted without a repository
	 * lookup.
	 */
	private void validateAttachment(IDeploymentOpValidationIPO op, VWAttachment att)
	throws AbortOperationException
	{
		if(att==null)
			return;
		
		if(op.verifyObjectExistsInDataSet(att.getId()))
			return;
		
		InstanceData instanceData = (InstanceData)op.getInstanceData();
		
		try
		{
			// get obj store for ws
		    // since we may be dealing cross object stores here, you must
		    // process your attachment objects, discovering each unique
		    // object store.  With a discovered object store, you can
		    // then determine if the objects exist in the target deployment repository
		    
			ObjectStore os = (ObjectStore)op.getInstantiatingScope(op.getDeploymentDataIPO().getIndependentlyPersistableObject());
			if(os==null)
				return;
			
			// see if attachment refers to obj store of these attachments
			String attOS = att.getLibraryName();
			if(attOS==null)
				return;
			
			String curOSName = os.get_Name();
			// The library name may hold either the store name or its id; both are compared before
			// another store is looked up.
			if(!attOS.equals(curOSName))
			{
				String curOSId = os.get_Id().toString();
				if(!attOS.equals(curOSId))
				{   
					// we have discovered a new object store for this object
					os = op.retrieveObjectStore(attOS);
					if(os==null)
					{
						instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_8,new Object[]{att.getAttachmentName(),attOS}));
						return;
			        }
				}
			}
			
			// figure out which type of object this refers to and ensure it exists in the deployment repository
			// attachment types: 2 = folder, 3 = document (version series), 4 = stored search
			String objectType = null;
			String objectId = att.getId();
			String errMessage = Messages.WorkflowDefinitionModule_9;
			switch(att.getType())
			{
			case 2: objectType="Folder"; break;
			case 4: objectType="StoredSearch"; break;
			// When the version is present it is used as the document id; otherwise the attachment
			// id is checked as a version series and reported with a different message.
			case 3:
			{
				String version = att.getVersion();
				if(version==null || version.trim().length()==0 || version.trim().equals("-1"))
				{    
					//not version independent; force response
					errMessage = Messages.WorkflowDefinitionModule_10;
					objectType="VersionSeries"; 
				} 
				else
				{            
					objectId = att.getVersion();
					objectType="Document"; 
				}
				break;
			}
			// Other attachment types are only logged and are not validated.
			default: 
				op.getLogger().debug("Undefined object type:"+ VWAttachmentType.getLocalizedString(att.getType()), new String[0]);
				return;
			}
				
			if(!verifyObjectExists(os,objectType,objectId))
			{
				instanceData.validatingMessages.add(NLS.bind(errMessage,new Object[]{
						att.getAttachmentName(),
						objectId}));
			}		
		}
		catch(Throwable t)
		{
			// Any failure here, including a store lookup, aborts the operation.
			throw new AbortOperationException(t);
		}
	}

	
	/**
	 * Each name is checked once per validation and is recorded as seen even when missing, so it is
	 * reported only once.
	 */
	private void validateParticipant(IDeploymentOpValidationIPO op, String participant)
	throws AbortOperationException
	{
	    InstanceData instanceData = (InstanceData)op.getInstanceData();
	    
	    if(instanceData.seenParticipants.contains(participant))
	        return;
	    
	    // use a common method for detecting missing principal
		if(!op.verifyPrincipalExists(null,
				participant, 
				null)){
			
			instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_11,
					new Object[]{participant}));
			
		}
		instanceData.seenParticipants.add(participant);
	}
		
	/**
	 * Null input returns null. With removeParens, text from the last "(" onward is dropped:
	 * "A(B)(C)" becomes "A(B)".
	 */
	private ArrayList<String> makeList(String[] items, boolean removeParens)
	{
	    if(items==null)
	        return null;
	    
		int nItems = items.length;
		
		ArrayList<String> theList = new ArrayList<String>(nItems);
		for(int i=0;i<nItems;i++)
		{
		    String s = items[i];
		    
		    if(removeParens){
		        int parenIndex = s.lastIndexOf("(");
		        if(parenIndex!=-1)
		            s = s.substring(0,parenIndex);
		    }
		    
		    theList.add(s);
		}
	    return theList;
	}
	
	/**
	 * The session is contacted only while a list is still null. Failures are added as messages,
	 * not thrown, and hasVWSession then stays false, which turns off the queue and roster checks.
	 */
	private void retrieveLists(IDeploymentOpValidationIPO osop)
	{
	    InstanceData instanceData = (InstanceData)osop.getInstanceData();
	    
	    if(instanceData.rosterList==null || instanceData.eventLogList==null || instanceData.queueList==null)
	    {   
            VWSession vwses = null;
	        try{
			    String connectionPoint = osop.getConnectionPoint();
			    if(connectionPoint==null){
					instanceData.validatingMessages.add(Messages.WorkflowDefinitionModule_19);
					return;
				}
			    instanceData.connectionPoint = connectionPoint;
			    vwses = osop.getVWSession(connectionPoint);
		        if(vwses==null){
		            instanceData.validatingMessages.add(Messages.WorkflowDefinitionModule_14);
		            return;
		        }
		        if(vwses.isLoggedOn())
		        {   
		        	instanceData.hasVWSession = true;
		        	instanceData.connectionPoint = vwses.getConnectionPointName();
		        	String[] theList = null;
		            if(instanceData.rosterList==null)
		                {
					      theList = vwses.fetchRosterNames(true);
					        instanceData.rosterList = makeList(theList,false);
	                }
				    
		            if(instanceData.eventLogList==null)
		                {
		                  theList = vwses.fetchEventLogNames();
		                    instanceData.eventLogList = makeList(theList,false);
	                }
	                    
		            if(instanceData.queueList==null)
		                {
		                  theList = vwses.fetchQueueNames(7);
					    // PE sometime includes roster name to queueName, e.g., consider creating a 
					    // queue 'TestQueue' when creating roster 'TestRoster'. Queue name will be
					    // 'TestQueue(TestRoster)'.
		                    instanceData.queueList = makeList(theList,true);
	                }
		            return;
		        }
		        
	            String msg = Messages.WorkflowDefinitionModule_16;
		        String temp = vwses.toString();
		        if(temp!=null && !temp.isEmpty())
		        {
		        	// The session text is split at its last space into two message arguments.
		        	int i = temp.lastIndexOf(' ');	
		        	msg = NLS.bind(Messages.WorkflowDefinitionModule_18,temp.substring(0, i),temp.substring(i+1));
		        }
				instanceData.validatingMessages.add(msg);
				
				instanceData.hasVWSession = false;
				return;
		    }
		    catch(VWNoOnlineClassesException e)
		    {
				String msg = NLS.bind(Messages.WorkflowDefinitionModule_12,new Object[]{instanceData.connectionPoint});
				instanceData.validatingMessages.add(msg);
				
				return;
		    } 
		    catch(Throwable e)
		    {				
		    	String exceptionMsg;
				// The class match is exact: only a plain VWException caused directly by MARSHAL
				// gets the fixed message, and everything else reports its own text.
				if(e.getClass().equals(VWException.class) && e.getCause() != null &&
				  	(e.getCause().getClass().equals(MARSHAL.class))){
					
					exceptionMsg = Messages.WorkflowDefinitionModule_17;
				}
				else
					exceptionMsg = e.toString();
			    
				instanceData.validatingMessages.add(exceptionMsg);
				
				return;
		    }
	    }
	}
	
	/**
	 * The check is skipped without a session or for a blank name. Names are trimmed and checked
	 * once each, and no check is made when the queue list is null.
	 */
	private void validateQueue(String queue,InstanceData instanceData, boolean componentQueue)
	{            		
		if(queue!=null && queue.trim().length()!=0 && instanceData.hasVWSession) 
		{
		    queue = queue.trim();
		    if(instanceData.seenQueues.contains(queue))
		        return;
		    
		    instanceData.seenQueues.add(queue);		
		    if (instanceData.queueList != null && !instanceData.queueList.contains(queue)) {
		    	if(componentQueue){
		    		instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_7,new Object[]{queue}));
		    	} else {
		    		instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_6,new Object[]{queue}));
		    	}
		    }
		}
	}
	
	/**
	 * Rosters and event logs are checked once each and, unlike queues, are not trimmed before the
	 * lookup.
	 */
	private void validatePERosterAndQueue(VWWorkflowDefinition wfl, InstanceData instanceData)
    throws AbortOperationException
    {
        if(!instanceData.hasVWSession)
            return;
        
        String roster = wfl.getRosterName();
        String eventLog = wfl.getEventLogName();
        if(roster!=null && roster.trim().length()>0 && !instanceData.seenRosters.contains(roster))
        {       
            instanceData.seenRosters.add(roster);
            if(instanceData.rosterList!=null && !instanceData.rosterList.contains(roster))
                instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_4,new Object[]{roster}));
        }
        if(eventLog!=null && eventLog.trim().length()>0 && !instanceData.seenEventLogs.contains(eventLog))
        {
            instanceData.seenEventLogs.add(eventLog);
            if(instanceData.eventLogList!=null && !instanceData.eventLogList.contains(eventLog))
                instanceData.validatingMessages.add(NLS.bind(Messages.WorkflowDefinitionModule_5,new Object[]{eventLog}));
        }
    }
	
	
}
