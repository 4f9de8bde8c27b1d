package com.fentanix.deployment.modules;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentLogger;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.engine.XMLContentAdaptor;

import java.util.ArrayList;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * The Form Policy Module.
 * <p>
 * This module is capable of processing the <code>FormPolicy</code> class. The
 * policy content is XML and references form templates, entry templates and
 * workflow definitions by object store name, name and ID:
 * <ul>
 *   <li>/objectpolicy/object/formtemplate</li>
 *   <li>/objectpolicy/object/entrytemplate</li>
 *   <li>/workflowpolicy/workflow</li>
 *   <li>/workflowpolicy/workflow/maps/map/steps/step/formtemplate</li>
 *   <li>/workflowpolicy/objectpolicies/objectpolicy/object/entrytemplate</li>
 *   <li>/workflowpolicy/workflow/maps/map/steps/step/attachments/attachment/entrytemplate</li>
 * </ul>
 * <p>
 * <b>IMPORT NOTES:</b><br>
 * The object store names in the content and the
 * <code>FormPolicyWorkflowObjectStore</code> property are converted.
 */
public class FormPolicyModule extends ModuleBase_ObjectStore
{

	/**
	 * Defined for ObjectPolicy XML stored in
	 * <code>objectpolicy/object/formtemplate</code>.
	 */
	private XPathExpression expDocumentPolicyFormTemplate;

	/**
	 * Defined for ObjectPolicy XML stored in
	 * <code>objectpolicy/object/entrytemplate</code>.
	 */
	private XPathExpression expDocumentPolicyEntryTemplate;

	/**
	 * Defined for WorkflowPolicy XML stored in
	 * <code>workflowpolicy/workflow</code>.
	 */
	private XPathExpression expWorkflowPolicyWorkflowDefinition;

	/**
	 * Defined for WorkflowPolicy XML stored in
	 * <code>workflow/maps/map/steps/step/formtemplate</code>.
	 */
	private XPathExpression expWorkflowPolicyFormTemplate;

	/**
	 * Defined for WorkflowPolicy XML stored in
	 * <code>/workflowpolicy/objectpolicies/objectpolicy/object/entrytemplate</code>.
	 */
	private XPathExpression expWorkflowPolicyEntryTemplate;

	/**
	 * Defined for WorkflowPolicy XML stored in
	 * <code>/workflowpolicy/workflow/maps/map/steps/step/attachments/attachment/entrytemplate</code>.
	 */
	private XPathExpression expWorkflowPolicyAttachmentEntryTemplate;

	/**
	 * Object store name of a referenced object: <code>'./objectstore/name/text()'</code>.
	 */
	private XPathExpression expObjectStore;

	/**
	 * Name of a referenced object: <code>'./name/text()'</code>.
	 */
	private XPathExpression expObjectName;

	/**
	 * ID of a referenced object: <code>'./id/text()'</code>.
	 */
	private XPathExpression expObjectId;

	/**
	 * A class holding the various property names used by this class.
	 */
	private static final class FormPolicyPropertyNames
	{
		/**
		 * Property Symbolic Name = DocumentTitle
		 */
		private static final String DOCUMENT_TITLE = "DocumentTitle";

		/**
		 * Property Symbolic Name = FormType
		 */
		private static final String FORM_TYPE = "FormType";

		/**
		 * Property Symbolic Name = FormPolicyWorkflowObjectStore
		 */
		private static final String WORKFLOW_OBJECT_STORE = "FormPolicyWorkflowObjectStore";
	}
	
	/**
	 * Document class names of the objects referenced in the policy content.
	 */
	private static final class DocumentClassNames
	{
		/**
		 * These are the document class names used both to verify referenced documents on import
		 * and to build hidden dependency references on export.
		 */
		private static final String WORKFLOW_DEFINITION = "WorkflowDefinition";
		private static final String FORM_TEMPLATE = "FormTemplate";
		private static final String ENTRY_TEMPLATE = "EntryTemplate";
	}

	/**
	 * Instance data used to help keep track of the current document being processed.
	 * This instance data is also required during validation to store all the various
	 * problems with the document being processed.
	 */
	class InstanceData
	{
		/**
		 * Name and ID start as empty strings so messages can be formatted before
		 * prepareForProcessing fills them in.
		 */
		protected String currentObjectName = "";
		protected String currentObjectID = "";
		/**
		 * Content adaptors append here during validation, so all missing references of one policy
		 * are reported together.
		 */
		protected ArrayList<String> 
		currentValidationErrors = new ArrayList<String>();
	}

	/**
	 * A method used to perform initialization of the module at the beginning of the
	 * processing run. It compiles the XPath expressions used by the content adaptors.
	 *
	 * @param xpathHelper
	 * 	This parameter is a reference to the IXPathHelper object instance that contains
	 *    the services provided to compile expressions used to initialize the different
	 *    XPaths used by the Content Adaptors held in this module.
	 *
	 * @throws AbortOperationException 
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper)
	throws AbortOperationException
	{	
		// The base initialization runs first. The expressions below are then compiled once and
		// reused for every object in the run.
		super.initialize(xpathHelper);

		// These absolute paths select each referencing element from the document root. Each
		// matched element becomes the context node for the relative paths below.
		this.expDocumentPolicyFormTemplate = xpathHelper.compileExpression("/objectpolicy/object/formtemplate"); 
		this.expDocumentPolicyEntryTemplate = xpathHelper.compileExpression("/objectpolicy/object/entrytemplate"); 
		this.expWorkflowPolicyWorkflowDefinition = xpathHelper.compileExpression("/workflowpolicy/workflow"); 
		this.expWorkflowPolicyFormTemplate = xpathHelper.compileExpression("/workflowpolicy/workflow/maps/map/steps/step/formtemplate"); 
		this.expWorkflowPolicyEntryTemplate = xpathHelper.compileExpression("/workflowpolicy/objectpolicies/objectpolicy/object/entrytemplate"); 
		this.expWorkflowPolicyAttachmentEntryTemplate = xpathHelper.compileExpression("/workflowpolicy/workflow/maps/map/steps/step/attachments/attachment/entrytemplate"); 

		// The relative paths select text nodes under the matched element. For example,
		// <objectstore><name>OS1</name></objectstore> yields the node whose value is OS1.
		this.expObjectStore = xpathHelper.compileExpression("./objectstore/name/text()"); 
		this.expObjectName = xpathHelper.compileExpression("./name/text()"); 
		this.expObjectId = xpathHelper.compileExpression("./id/text()");
	}

	/**
	 * The adaptor list is built once and cached in contentMappers. Every later call returns that
	 * same Vector.
	 */
	@Override
	public Vector<ContentAdaptor> getContentAdaptors() throws AbortOperationException
	{
		// No need to create the content adaptors twice.
		if (contentMappers != null)
		{
			return contentMappers;
		}
		
		// Create one content adaptor per location of a referenced document in the content.
		contentMappers = new Vector<ContentAdaptor>();

		/**
		 * Content adaptor handling a document referenced in the policy content
		 * by object store name, name and ID.
		 */
		class PolicyContentAdaptor extends XMLContentAdaptor
		{
			/**
			 * The same adaptor class serves all six locations. Only the XPath and this document
			 * class differ between instances.
			 */
			private String objectClass;
			
			public PolicyContentAdaptor(XPathExpression exp, String objectClass)
			{
				super(new XPathExpression[] { exp });
				this.objectClass = objectClass;
			}

			@Override
			public void convertContent(IDeploymentOpConvertIPO op, Node node)
			throws MappingException, AbortOperationException
			{
				try
				{
					// XPathConstants.NODE yields null when the element has no objectstore/name
					// text, and that null is what gets passed on.
					Node objectStoreNode = (Node)expObjectStore.evaluate(node, XPathConstants.NODE);
					op.getDataMapProcessor().convertValue(objectStoreNode, "ObjectStore", "Name");
				}
				catch (XPathExpressionException e)
				{
					// An XPath failure aborts the whole run rather than failing just this policy.
					throw new AbortOperationException(e);
				}
			}

			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node)
			throws AbortOperationException
			{
				// Object stores are registered only while building an object store map. Other map
				// types skip the content.
				if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
				{
					try
					{
						Node objectStoreNode = (Node)expObjectStore.evaluate(node, XPathConstants.NODE);
			          String objectStoreName = (objectStoreNode != null) ? objectStoreNode.getNodeValue() : null;
			          // A missing or empty store name registers nothing, and without a registry
			          // the name is silently skipped.
			          if ((objectStoreName != null) && (!objectStoreName.isEmpty()))
			          {
			        	  IRegistry reg = op.getRegistry();
			        	  if (reg != null)
			        	  {
			        		  // Only the store name is known from the content, so the other three
			        		  // arguments are passed as empty strings.
			        		  reg.registerObjectStore("", "", objectStoreName, "");
			        	  }
			          }
					}
					catch (XPathExpressionException e)
					{
						throw new AbortOperationException(e);
					}
				}
			}

			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Node node)
			throws AbortOperationException
			{
				// validateImport sets this InstanceData on op before content is processed. The
				// cast relies on that order.
				InstanceData instanceData = (InstanceData)op.getInstanceData();
				try
				{
					// Get the name and ID of the referenced document and attempt to locate in the destination.
					String objectStoreName = ((Node)expObjectStore.evaluate(node, XPathConstants.NODE)).getNodeValue();
					// The name and ID text must both exist under the matched element, because
					// getNodeValue is called on each result directly.
					String objectName = ((Node)expObjectName.evaluate(node, XPathConstants.NODE)).getNodeValue();
					String objectId = ((Node)expObjectId.evaluate(node, XPathConstants.NODE)).getNodeValue();
	
					// Retrieve the object store by name.
					ObjectStore objectStore = op.retrieveObjectStore(objectStoreName);
					
					// A missing document is recorded rather than rethrown. Every reference in the
					// policy is therefore checked, and validateImport reports them together.
					try
					{
						op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName,
								"FormPolicy", objectId, objectName, objectClass, null);
					}
					catch (ValidationException e)
					{
						// The message arguments are, in order: document class, name, ID and the
						// name of the store searched.
						instanceData.currentValidationErrors.add(NLS.bind(Messages.FormPolicyModule_5, 
								new Object[] {objectClass, objectName, objectId, objectStore.get_Name()}));					
					}
				}
				catch (XPathExpressionException e)
				{
					throw new AbortOperationException(e);
				}
			}
			
			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node)
			throws AbortOperationException
			{
				// Export records each referenced document so that it travels with the policy.
				try
				{
					// Get the object store name and ID of the referenced document.
					String objectStoreName = ((Node)expObjectStore.evaluate(node, XPathConstants.NODE)).getNodeValue();
					String objectId = ((Node)expObjectId.evaluate(node, XPathConstants.NODE)).getNodeValue();

					// Add the referenced document as a hidden dependency.
					ObjectStore objectStore = op.retrieveObjectStore(objectStoreName);
					// The reference is built from the adaptor's document class and the ID text.
					// The object store is resolved by the name found in the content.
					IndependentlyPersistableObject document = Factory.Document.getInstance(objectStore, objectClass, new Id(objectId));
					op.getHiddenDependencyList().add(document);
				}
				catch (XPathExpressionException e)
				{
					throw new AbortOperationException(e);
				}
			}
		}

		// Add the ObjectPolicy elements.
		contentMappers.add(new PolicyContentAdaptor(this.expDocumentPolicyFormTemplate, DocumentClassNames.FORM_TEMPLATE));
		contentMappers.add(new PolicyContentAdaptor(this.expDocumentPolicyEntryTemplate, DocumentClassNames.ENTRY_TEMPLATE));
		
		// Add the WorkFlowPolicy elements.
		contentMappers.add(new PolicyContentAdaptor(this.expWorkflowPolicyWorkflowDefinition, DocumentClassNames.WORKFLOW_DEFINITION));
		// Workflow policies reuse the same three document classes. Entry templates appear in three
		// places and form templates in two.
		contentMappers.add(new PolicyContentAdaptor(this.expWorkflowPolicyFormTemplate, DocumentClassNames.FORM_TEMPLATE));
		contentMappers.add(new PolicyContentAdaptor(this.expWorkflowPolicyEntryTemplate, DocumentClassNames.ENTRY_TEMPLATE));
		contentMappers.add(new PolicyContentAdaptor(this.expWorkflowPolicyAttachmentEntryTemplate, DocumentClassNames.ENTRY_TEMPLATE));

		// Return the list of content adaptors.
		return contentMappers;
	}

	@Override
	public void processContentTransfer(IContentTransferData contentXfr) throws MappingException, AbortOperationException
	{
		// The transfer object does the work. This module adds nothing to the raw content handling.
		contentXfr.processContent();
	}

	//#region Module Information
	@Override
	public String getDescriptiveName()
	{
		return "FormPolicy";
	}

	/**
	 * This function returns a list of object names that this module is capable of retrieving
	 * and converting.
	 * 
	 * @return
	 * A Vector of the object names processed by this module.
	 */
	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();
		names.add("FormPolicy");
		return names;
	}

	/**
	 * This function returns a list of object names that this module is capable of retrieving
	 * and exporting.
	 * 
	 * @return
	 * A Vector of the object names processed by this module.
	 */
	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		return getObjectNamesForRetrievalAndConversion();
	}
	//#endregion
	
	//#region Build Map File functions
	/**
	 * This function is responsible for converting the <code>FormPolicy objects</code>
	 * data (embedded within the passed in operation object) from one Object Store to
	 * another.
	 * 
	 * @param op
	 * 		The operation object that contains the actual data being processed, a logger
	 *		to report real-time information to the log file, and hooks back into the
	 *		processing engine.
	 * 
	 * @throws MappingException
	 * 		This object as well as the processing engine services may throw mapping
	 * 		exceptions. If thrown the business logic will fail this operation be
	 *		continue processing further objects.
	 * 
	 * @throws AbortOperationException
	 * 		This object as well as the processing engine services may throw abort
	 * 		operation exception. When thrown the business logic will completely stop
	 * 		and no further business logic will be called.
	 * 
	 */
	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException
	{
		//Prepare for this processing run.
		op.setInstanceData(new InstanceData());
    // The properties may be null. In that case only the content is converted.
    Properties props = prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());

    // The WorkflowPolicy type includes a WorkflowObjectStore property that requires conversion.
    if (props != null)
    {
    	// convertValue is called whether or not the property is present, so objects without it
    	// pass through the same call.
    	op.getDataMapProcessor().convertValue(props, FormPolicyPropertyNames.WORKFLOW_OBJECT_STORE, "ObjectStore", "Name");
    }
    
    // Process the content objects.
	  op.processContentElements(this);
	}

	/**
	 * Intercepts the creation of the Half-Map so that the object stores referenced by the
	 * policy may be registered.
	 * 
	 * @param op
	 * The operation object that contains the actual data being processed, a logger to report
	 * real-time information to the log file, and hooks back into the processing engine.
	 * 
	 * @throws MappingException
	 * This module as well as the processing engine services may throw Mapping Exception. If thrown
	 * the business logic will fail this operation but will continue processing further objects.
	 * 
	 * @throws AbortOperationException
	 * This object as well as the processing engine services may throw abort operation exception.
	 * When thrown the business logic will completely stop and no further business logic will be
	 * called.
	 */
	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException,
	AbortOperationException
	{
		// Only process this class if we are dealing with an Object Store map.
		if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
		{
			//Prepare for this processing run.
			op.setInstanceData(new InstanceData());
	    // Each object gets a fresh InstanceData, so name and ID from an earlier object never carry
	    // over.
	    Properties props = prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());

	    // The WorkflowPolicy type includes a WorkflowObjectStore property that we might have if exists.
	    if (props != null)
	    {
	    	// The workflow object store is registered only when the property is present and its
	    	// value is non-empty.
	    	if (props.isPropertyPresent(FormPolicyPropertyNames.WORKFLOW_OBJECT_STORE))
	    	{
		      String objectStoreName = props.getStringValue(FormPolicyPropertyNames.WORKFLOW_OBJECT_STORE);

		      // Register the workflow object store.
		      if ((objectStoreName != null) && (!objectStoreName.isEmpty()))
		      {
		    	  IRegistry reg = op.getRegistry();
		    	  if (reg != null)
		    	  {
		    		  reg.registerObjectStore("", "", objectStoreName, "");
		    	  }
		      }
	    	}
	    }
	    
			// Give the content a shot at providing further mappings.
		  op.processContentElements(this);
		}
	}
	//#endregion

	//#region Validation functions
	/**
	 * A function used to validate the object data against the target datastore.
	 *
	 * @param op
	 * This parameter is a reference to the IDeploymentOpValidationIPO object instance that is
	 *    to be processed by this module.
	 *
	 * @throws ValidationException 
	 * Thrown with all collected validation errors when referenced documents are missing.
	 * 
	 * @throws AbortOperationException 
	 * This module as well as the processing engine services may throw abort operation exception.
	 * When thrown the business logic will completely stop and no further business logic will be
	 * called.
	 */
	public void validateImport(IDeploymentOpValidationIPO op)
		throws ValidationException, AbortOperationException
	{
		// A fresh InstanceData per object keeps errors from an earlier policy out of this one.
		// Content adaptors read it back through op.getInstanceData().
		InstanceData instanceData = new InstanceData();
		op.setInstanceData(instanceData);

		try
		{
			// The returned properties are not needed here. The call fills in the name and ID that
			// the error messages use.
			this.prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(),  op.getLogger());
	    
	    op.processContentElements(this);
		}
		catch (MappingException e)
		{
			// validateImport may not throw MappingException, so a mapping failure here stops the
			// whole run instead of failing only this object.
			throw new AbortOperationException(e);
		}

    // If any errors were found -- package them into a new validation exception.
    if (instanceData.currentValidationErrors.size() > 0)
    {
      // Builds a header with name and ID, then one line per missing reference. With two errors the
      // text is header, newline, first error, newline, second error.
      StringBuffer validationErrors = new StringBuffer();
      validationErrors.append(NLS
      		.bind(Messages.FormPolicyModule_4, new Object[] { instanceData.currentObjectName, instanceData.currentObjectID }));
      for (String validationError : instanceData.currentValidationErrors)
      {
        validationErrors.append("\n").append(validationError);
      }
      
      // The ID and name recorded by prepareForProcessing identify the failing policy. The
      // remaining details are left null.
      throw new ValidationException(
          ValidationException.ExceptionType.OTHER,
          instanceData.currentObjectID,
          instanceData.currentObjectName,
          "FormPolicy",
          null,
          null,
          null,
          null,
          validationErrors.toString(),
          null);
    }
    else
    {
    	instanceData.currentValidationErrors.clear();
    }
	}
	//#endregion
	
	/**
	 * Collects the documents referenced in the policy content as hidden dependencies.
	 */ 
	@Override
	public void findHiddenDependencies(IDeploymentOpExportIPO op) throws AbortOperationException
	{
		// Each object gets fresh instance data. The content adaptors then add every referenced
		// document to the hidden dependency list.
		op.setInstanceData(new InstanceData());
		try
		{
			this.prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(),  op.getLogger());
	    op.processContentElements(this);
		}
		catch (MappingException e)
		{
			// findHiddenDependencies may only throw AbortOperationException, so a mapping failure
			// here stops the whole run.
			throw new AbortOperationException(e);
		}
	}
	
	/**
	 * This function is responsible for preparing the processing of the given
	 * <code>IDeploymentDataIPO op</code> token. It records the ID and name of the object
	 * in the instance data and logs the object and its policy type.
	 * 
	 * @param op
	 * 	The deployment data wrapping the object being processed.
	 * 
	 * @param instanceData
	 * 	The referenced InstanceData object that describes the object data being
	 * 	processed. This object will be updated by this function.
	 *  
	 * @param logger
	 * 	The logger used to provide output information to the log file.
	 * 
	 * @return
	 * 	Returns the Properties object instance of the object, if any.
	 * 
	 * @throws MappingException
	 * This object as well as the processing engine services may throw mapping
	 * exceptions. If thrown the business logic will fail this operation be
	 * continue processing further objects.
	 * 
	 * @throws AbortOperationException
	 * This object as well as the processing engine services may throw abort
	 * operation exception. When thrown the business logic will completely stop
	 * and no further business logic will be called.
	 * 
	 */
	private Properties prepareForProcessing(IDeploymentDataIPO op, InstanceData instanceData, IDeploymentLogger logger)
		throws MappingException, AbortOperationException
	{
    //Get the data for this item.
    IndependentlyPersistableObject ipo = op.getIndependentlyPersistableObject();
    // The ID is read before the properties are checked, so the object reference must be present
    // even when there are no properties.
    instanceData.currentObjectID = ipo.getObjectReference().getObjectIdentity();
    // Both the name and the policy type start as fixed message texts. Each is replaced only when
    // the matching property is present.
    instanceData.currentObjectName = Messages.FormPolicyModule_1;
    String policyType = Messages.FormPolicyModule_0;

    Properties props = ipo.getProperties();
    if (props != null)
    {
    	// Pick some sort of recognizable name for this object name for use when looking up the ID
    	// or reporting back information to the log file.
    	if (props.isPropertyPresent("Name"))
    	{
    		// Name is preferred over DocumentTitle, and DocumentTitle is used only when Name is
    		// absent.
    		instanceData.currentObjectName = props.getStringValue("Name");
    	}
    	else if (props.isPropertyPresent(FormPolicyPropertyNames.DOCUMENT_TITLE))
    	{
    		instanceData.currentObjectName = props.getStringValue(FormPolicyPropertyNames.DOCUMENT_TITLE);
    	}
    	
    	if (props.isPropertyPresent(FormPolicyPropertyNames.FORM_TYPE))
    	{
    		// The FormType value is logged as the policy type and does not change how the object
    		// is processed.
    		policyType = props.getStringValue(FormPolicyPropertyNames.FORM_TYPE);
    	}
    }

    // Log this item being moved over.
    logger.info(Messages.FormPolicyModule_3,
    		new String[] { policyType, instanceData.currentObjectName, instanceData.currentObjectID });

    // Return the properties object used to process this class.
    return props;
	}
}
