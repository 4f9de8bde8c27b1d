package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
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

import javax.xml.xpath.XPathExpression;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * The Folder Preferences Module.
 * <p>
 * This module is capable of processing the <code>CmXTFolderPreferences</code> class.
 * <p>
 * <b>IMPORT NOTES:</b><br>
 * The template object store name held in the <code>templateObjectStoreName</code>
 * <code>setting</code> of the XML content is converted at the XPath level.
 */
public class FolderPreferencesModule extends ModuleBase_ObjectStore
{
	/**
	 * XPath to the template object store name setting in the folder preference content.
	 */
	private static final String folderPrefOS = "/object[@key='folderPreference']//setting[@key='templateObjectStoreName']/text()"; 

	/**
	 * Instance data used to help keep track of the current document being processed.
	 * This instance data is also required during validation to store all the various
	 * problems with the document being processed.
	 */
	class InstanceData
	{
		/**
		 * Name and ID start as empty strings rather than null, so they are safe to format before
		 * prepareForProcessing fills them in.
		 */
		protected String currentObjectName = "";
		protected String currentObjectID = "";
		/**
		 * Filled only during validation. validateImport turns a non-empty list into one
		 * ValidationException.
		 */
		protected ArrayList<String> 
		currentValidationErrors = new ArrayList<String>();
	}

	/**
	 * A method used to perform initialization of the module at the beginning of the
	 * processing run.
	 *
	 * @param xpathHelper
	 * 	This parameter is a reference to the IXPathHelper object instance that contains
	 *    the services provided to compile expressions.
	 *
	 * @throws AbortOperationException 
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper)
		throws AbortOperationException
	{	
		// No expressions are compiled here. The single XPath is compiled lazily in
		// getContentAdaptors through the xpathHelper field.
		super.initialize(xpathHelper);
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
		
		// Create the content adaptor for the template object store name.
		contentMappers = new Vector<ContentAdaptor>();

		// One instance is created per XPath. It needs no state of its own because the node passed
		// in already is the setting's text.
		class ImportFolderPreferenceDataContentAdaptor extends XMLContentAdaptor
		{
			public ImportFolderPreferenceDataContentAdaptor(XPathExpression exp)
			{
				super(new XPathExpression[] { exp });
			}
			
			@Override
			public void convertContent(IDeploymentOpConvertIPO op, Node node)
			throws MappingException, AbortOperationException
			{
				// The node is the text() of the templateObjectStoreName setting, so the object
				// store name is mapped in place.
				op.getDataMapProcessor().convertValue(node, "ObjectStore", "Name");
			}
			
			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node)
			throws AbortOperationException
			{
				// Registration happens only while building an object store map. Other map types
				// leave the content untouched.
				if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
				{
			          // Because the XPath selects a text node, getNodeValue yields the object
			          // store name itself.
			          String objectStoreName = node.getNodeValue();
			          // A missing or empty name registers nothing.
			          if ((objectStoreName != null) && (!objectStoreName.isEmpty()))
			          {
			        	  IRegistry reg = op.getRegistry();
			        	  // Without a registry the name is silently skipped.
			        	  if (reg != null)
			        	  {
			        		  // Only the object store name is known from the content, so the other
			        		  // three arguments are passed as empty strings.
			        		  reg.registerObjectStore("", "", objectStoreName, "");
			        	  }
			          }
				}
			}
			
			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Node node)
			throws AbortOperationException
			{
				// No validation is required for this content
			}
			
			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node)
			throws AbortOperationException
			{
				// We have nothing we need to map. No dependencies to consider.
			}

		}

		// Add our Object Store mapping.
		contentMappers.add(new ImportFolderPreferenceDataContentAdaptor(xpathHelper.compileExpression(folderPrefOS)));
		
		// Return the list of content adaptors.
		return contentMappers;
	}

	/**
	 * This function is responsible for converting the <code>IndependentlyPersistableObject</code>
	 * objects classed as FolderPreferences data (embedded within the passed
	 * in operation object) from one Object Store to another.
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
		// Retrieve the data for this folderPreference.
    IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
    Properties props = ipo.getProperties();
    // With no properties the log line is skipped, but content is still converted below.
    if (props != null)
    {
    	// There are no properties needing mapping, but we want to log the item that we are working on.
        String id = ipo.getObjectReference().getObjectIdentity();
        // The object identity is logged because this class gets no display name here.
        op.getLogger().info(Messages.FolderPreferencesModule_0, new String[] { id });
    }

    op.processContentElements(this);
	}

	/**
	 * The transfer object does the work. This module adds nothing to the raw content handling.
	 */
	@Override
	public void processContentTransfer(IContentTransferData contentXfr) throws MappingException, AbortOperationException
	{
    contentXfr.processContent();
	}
	
	//#region Module Information
	@Override
	public String getDescriptiveName()
	{
		return "FolderPreferences";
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
		names.add("CmXTFolderPreferences");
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
	 * Intercepts the creation of the Half-Map so that the object stores referenced in the
	 * content may be registered.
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
			// Same logging as convertData, but only for object store maps. Other map types neither
			// log nor process content.
			IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
	    Properties props = ipo.getProperties();
	    if (props != null)
	    {
	    	// There are no properties needing mapping, but we want to log the item that we are working on.
	        String id = ipo.getObjectReference().getObjectIdentity();
	        op.getLogger().info(Messages.FolderPreferencesModule_0, new String[] { id });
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
	 * Thrown with all collected validation errors of the processed object.
	 * 
	 * @throws AbortOperationException 
	 * This module as well as the processing engine services may throw abort operation exception.
	 * When thrown the business logic will completely stop and no further business logic will be
	 * called.
	 */
	public void validateImport(IDeploymentOpValidationIPO op)
		throws ValidationException, AbortOperationException
	{
		// A fresh InstanceData per object keeps errors from an earlier object out of this one. It
		// is set on op before content is processed so op.getInstanceData() returns it.
		InstanceData instanceData = new InstanceData();
		op.setInstanceData(instanceData);

		try
		{
			// The returned properties are not needed here. The call is made to fill in the name
			// and ID and to log the object.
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
      // Builds a header with name and ID, then one line per error. With two errors the text is
      // header, newline, first error, newline, second error.
      StringBuffer validationErrors = new StringBuffer();
      validationErrors.append(NLS
      		.bind(Messages.FolderPreferencesModule_4, new Object[] { instanceData.currentObjectName, instanceData.currentObjectID }));
      for (String validationError : instanceData.currentValidationErrors)
      {
        validationErrors.append("\n").append(validationError);
      }
      
      // The ID and name recorded by prepareForProcessing identify the failing object. The
      // remaining details are left null.
      throw new ValidationException(
          ValidationException.ExceptionType.OTHER,
          instanceData.currentObjectID,
          instanceData.currentObjectName,
          "FolderPreferences",
          null,
          null,
          null,
          null,
          validationErrors.toString(),
          null);
    }
    else
    {
    	// Deallocate the error list.
    	instanceData.currentValidationErrors = null;
    }
	}
	//#endregion
	
	/**
	 * This function is responsible for preparing the processing of the given
	 * <code>IDeploymentDataIPO op</code> token. It records the ID and name of the object
	 * in the instance data and logs the object being processed.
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
    // This default name stays unless a Name property is present.
    instanceData.currentObjectName = Messages.FolderPreferencesModule_2;

    Properties props = ipo.getProperties();
    if (props != null)
    {
    	// Pick some sort of recognizable name for this object name for use when looking up the ID
    	// or reporting back information to the log file.
    	if (props.isPropertyPresent("Name"))
    	{
    		instanceData.currentObjectName = props.getStringValue("Name");
    	}
    }

    // Log this item being moved over.
    logger.info(Messages.FolderPreferencesModule_3, new String[] { instanceData.currentObjectName, instanceData.currentObjectID });

    // Return the properties object used to process this class.
    return props;
	}
}
