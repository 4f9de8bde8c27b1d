package com.fentanix.deployment.modules;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.StoredSearch;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentLogger;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.JSONContentAdaptor;
import com.fentanix.deployment.engine.JSONPathExpression;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.engine.XMLContentAdaptor;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * This is the module for deploying the StoredSearch object type.
 */
public class StoredSearchModule extends ModuleBase_ObjectStore
{
	// For handling content within the StoredSearch object. 
	private XPathExpression expObjectStore;

	// For locating folder references within the JSON content of a StoredSearch.
	private static final JSONPathExpression expFolderOID = new JSONPathExpression(new String[] {"repositories", "*", "folder"});
	/**
	 * This expression is compiled in initialize and used by the folder object store adaptor.
	 */
	private XPathExpression expFolderObjectStore;

	// Private delimiter for the list of Search Scope object stores within a saved search.
	private static final char OBJECT_STORE_DELIMITER = ';';
	
	/**
	 * This provides a place to put shared information for the instances of this class.
	 */
	class InstanceData
	{
		//For error reporting
		protected String currentObjectName = "";
		protected String currentObjectID = "";
		protected ArrayList<String> currentValidationErrors = new ArrayList<String>();
	}
	
	/**
	 * The constructor does nothing. The work is done in initialize.
	 */
	public StoredSearchModule()
	{
	}
	
	/**
	 * Return the ContentAdaptors for the StoredSearch object type.
	 * This creates the three ContentAdaptors specific to StoredSearch.
	 * 
	 * @return Vector containing the ContentAdaptors created.
	 * @throws AbortOperationException if there is a fatal error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Vector<ContentAdaptor> getContentAdaptors() throws AbortOperationException
	{
		// The adaptors are built once and cached, so the field values of expObjectStore and
		// expFolderObjectStore are taken on the first call; initialize must have run before then,
		// or the cached adaptors keep null expressions.
		if (contentMappers != null)
			return contentMappers;
		
		contentMappers = new Vector<ContentAdaptor>();

		//
		// Define a class that handles object store references within a StoredSearch.
		//
		class ProcessObjectStoreIdInContent extends XMLContentAdaptor
		{
			public ProcessObjectStoreIdInContent(XPathExpression exp)
			{
				super(new XPathExpression[] {exp});
			}

			@Override
			public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
			{
				IDataMapProcessor dmp = op.getDataMapProcessor();
				// The name attribute is converted by Name first, and then the id attribute is
				// converted.
				dmp.convertAttribute(node, "name", "ObjectStore", "Name");
				dmp.convertObjectStoreIDAttribute(node);
			}

			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
			{
				// Only the object store map is filled from this content; all other map types
				// ignore it.
				if (op.getMapType() != DeploymentConstants.MapType.OBJECT_STORE)
					return;
				
                // Registered the related ObjectStore found from content.
                NamedNodeMap attribs = node.getAttributes();
               
                Node objectStoreNameNode = attribs.getNamedItem("name");
                String objectStoreName = null;
                if (objectStoreNameNode != null)
                	objectStoreName = objectStoreNameNode.getNodeValue();
               
                Node objectStoreIdNode = attribs.getNamedItem("id");
                String objectStoreId = null;
                if (objectStoreIdNode != null)
                	objectStoreId = objectStoreIdNode.getNodeValue();
               
               	IRegistry reg = op.getRegistry();
				// A non-empty id attribute takes priority over the name; the name is used only
				// when id is missing or empty. A GUID-shaped value goes in the ID slot, and any
				// other value goes in the last slot.
				if (objectStoreId != null && !objectStoreId.isEmpty())
				{
					// An absent name is passed as an empty string, never as null.
					if (objectStoreName == null)
						objectStoreName = "";
					
					if (Id.isId(objectStoreId))
						reg.registerObjectStore("", objectStoreId, objectStoreName, "");
					else
						reg.registerObjectStore("", "", objectStoreName, objectStoreId);
				}
				else if (objectStoreName != null && !objectStoreName.isEmpty())
				{
					if (Id.isId(objectStoreName))
						reg.registerObjectStore("", objectStoreName, "", "");
					else
						reg.registerObjectStore("", "", "", objectStoreName);
				}
               
			}
			
			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
			{		
				// Nothing to do.
			}
			
			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
			{
				// Nothing to do.
			}
		}
		
		contentMappers.add(new ProcessObjectStoreIdInContent(expObjectStore));
		
		//
		// Define a class that handles the object store references of folders within a StoredSearch.
		//
		class ProcessFolderObjectStoreIdInContent extends XMLContentAdaptor
		{
			public ProcessFolderObjectStoreIdInContent(XPathExpression exp)
			{
				super(new XPathExpression[] {exp});
			}

			@Override
			public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
			{
				IDataMapProcessor dmp = op.getDataMapProcessor();
				// The attribute read here is "id", but it is mapped by SymbolicName; createHalfMap
				// below registers the same attribute.
				dmp.convertAttribute(node, "id", "ObjectStore", "SymbolicName");
			}

			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
			{
				// Only the object store map is filled from this content; all other map types
				// ignore it.
				if (op.getMapType() != DeploymentConstants.MapType.OBJECT_STORE)
					return;
				
                // Registered the related ObjectStore found from content.
                NamedNodeMap attribs = node.getAttributes();
               
                Node objectStoreNameNode = attribs.getNamedItem("id");
                String objectStoreName = null;
                if (objectStoreNameNode != null)
                	objectStoreName = objectStoreNameNode.getNodeValue();
               
               	IRegistry reg = op.getRegistry();
				if (objectStoreName != null && !objectStoreName.isEmpty())
				{
					if (Id.isId(objectStoreName))
						reg.registerObjectStore("", objectStoreName, "", "");
					else
						reg.registerObjectStore("", "", "", objectStoreName);
				}
			}
			
			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
			{		
				// Nothing to do.
			}
			
			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
			{
				// Nothing to do.
			}
		}
		
		contentMappers.add(new ProcessFolderObjectStoreIdInContent(expFolderObjectStore));
		
		//
		// Define a class that processes references to folders in other object stores.
		//
		class FolderDependencyInJSON extends JSONContentAdaptor
		{
			public FolderDependencyInJSON (JSONPathExpression...exp)
			{
				super(exp);
			}

			@Override
			public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent) throws AbortOperationException,
					MappingException
			{
				String retVal = null;
				
				if (matchingNodeInContent instanceof String)
				{
					// The value is expected as three comma-separated parts: class name, object
					// store, folder id. For example " Folder , OS1 , X " becomes "Folder,<mapped
					// OS1>,X" with every part trimmed. Because split drops trailing empty strings,
					// "Folder,OS1," gives two parts and is skipped.
					String[] objId = ((String)matchingNodeInContent).trim().split(",");
					if (objId.length == 3)
					{
						String osId = op.getDataMapProcessor().getReplacementValue("ObjectStore", "ID", objId[1].trim());
						retVal = new StringBuilder(objId[0].trim()).append(",").append(osId.trim()).append(",").append(objId[2].trim()).toString();
					}
				}
				
				// Null is returned when the value is not a String or does not split into exactly
				// three parts.
				return retVal;
			}

			@Override
			public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent) throws AbortOperationException
			{
				// Only the object store map is filled from this content; all other map types
				// ignore it.
				if (op.getMapType() != DeploymentConstants.MapType.OBJECT_STORE)
					return;
				
				if (!(matchingNodeInContent instanceof String))
					return;
				
				String[] objectId = ((String) matchingNodeInContent).trim().split(",");
				// The middle part (the object store) must be non-empty before anything is
				// registered.
				if (objectId.length == 3  && objectId[1] != null && !objectId[1].isEmpty())
				{
					IRegistry reg = op.getRegistry();
					// If the registry is null, registration is skipped.
					if (reg != null)
					{
						String objectStoreId = objectId[1].trim();
						if (Id.isId(objectStoreId))
							reg.registerObjectStore("", objectStoreId, "", "");
						else
							reg.registerObjectStore("", "", "", objectStoreId);
					}
				}
			}
			
			@Override
			public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
			{
				if (!(matchingNodeInContent instanceof String))
				{
					op.getLogger().debug("Invalid folder OID in StoredSearch validateImport: {0}", new String[]{matchingNodeInContent.toString()});
					return;
				}
					
				String[] objectId = ((String) matchingNodeInContent).trim().split(",");

				if (objectId.length != 3)
				{
					op.getLogger().debug("Invalid folder OID in StoredSearch validateImport: {0}", new String[]{matchingNodeInContent.toString()});
					return;
				}

				// Error messages use this generic label rather than the folder's own name.
				String objectName = Messages.StoredSearchModule_3;
				
				// This cast relies on the module-level validateImport having set a fresh
				// InstanceData before it processed the content elements.
				InstanceData instanceData = (InstanceData) op.getInstanceData();
				for (int i = 0; i < objectId.length; i++)
					objectId[i] = objectId[i].trim();

				ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
				if (objectStore == null)
				{
					instanceData.currentValidationErrors.add(NLS.bind(Messages.StoredSearchModule_8,
							new Object[] {objectName, objectId[1]}));
				}
				else
				{							
					try
					{
						op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName,
								"StoredSearch", objectId[2], objectName, objectId[0], null);
					}
					catch (ValidationException e)
					{
						instanceData.currentValidationErrors.add(NLS.bind(Messages.StoredSearchModule_7,
								new Object[] {"Folder", objectName, objectId[2], objectId[1]}));
					}
				}
			}
			
			@Override
			public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
			{
				if (!(matchingNodeInContent instanceof String))
				{
					op.getLogger().debug("Invalid folder OID in StoredSearch findMissingDependencies: {0}", new String[]{matchingNodeInContent.toString()});
					return;
				}
				
				String[] objectId = ((String) matchingNodeInContent).trim().split(",");
				if (objectId.length != 3)
				{
					op.getLogger().debug("Invalid folder OID in StoredSearch findMissingDependencies: {0}", new String[]{matchingNodeInContent.toString()});
					return;
				}
				for (int i = 0; i < objectId.length; i++)
					objectId[i] = objectId[i].trim();
					
				ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
				
				if (objectStore == null)
				{
					op.getLogger().debug("Object store not found for folder OID in StoredSearch findMissingDependencies: {0}", new String[]{matchingNodeInContent.toString()});
					return;
				}
				
				// The folder is looked up by the class name from part 0 and the Id from part 2 of
				// the value.
				IndependentlyPersistableObject object = getObject(objectStore, objectId[0], new Id(objectId[2]));	
				
				// Record the referenced folder as a hidden dependency.
				op.getHiddenDependencyList().add(object);		
			}
			
			protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
			{
				// Subclasses can override this to change which kind of object is recorded as the
				// hidden dependency.
				return Factory.Folder.getInstance(objectStore, objectClassName, objectId);
			}
		}

		contentMappers.add(new FolderDependencyInJSON(expFolderOID));
		
		return contentMappers;
	}
	
	/**
	 * Convert the document level data for this object, then process
	 * its content elements.
	 * 
	 * @param op The DeploymentOpConvertIPO.
	 * @throws MappingException 
	 * @throws AbortOperationException 
	 */
	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException
	{
		IDataMapProcessor dmp = op.getDataMapProcessor();
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
		
		Properties props = ipo.getProperties();

		if (null != props)
		{
			//
			// Retrieve the name for logging purposes
			//
			String name;
			// The name is used for logging only: Name, then DocumentTitle, then a default message.
			if (props.isPropertyPresent("Name"))
				name = props.getStringValue("Name");
			else if (props.isPropertyPresent("DocumentTitle"))
				name =props.getStringValue("DocumentTitle");
			else
				name = Messages.StoredSearchModule_3;
			
			// Objects that are not StoredSearch instances, such as other supported names, skip the
			// object store conversion but still have their content processed below.
			if (ipo instanceof StoredSearch)
			{
				String id = ipo.getObjectReference().getObjectIdentity();
				IDeploymentLogger logger = op.getLogger();

				logger.info(Messages.StoredSearchModule_2, new String[] { name, id });
				
				// Convert names of related ObjectStores
				try
				{
					dmp.setNoFailWillRetry(true);
					dmp.convertSeparatedValues(props, "SearchingObjectStores", OBJECT_STORE_DELIMITER, "ObjectStore", "Name");
				}
				catch (MappingException me)
				{
					//ObjectStore Name mapping not found.
					logger.debug("Failed to convert SearchingObjectStores property by Name for StoredSearch: " + name + " with Id: " + id,
							new String[0]);

					try
					{
						dmp.convertSeparatedValues(props, "SearchingObjectStores", OBJECT_STORE_DELIMITER, "ObjectStore", "SymbolicName");
					}
					catch (MappingException mex)
					{
						logger.debug("Failed to convert SearchingObjectStores property by SymbolicName for StoredSearch: " + name + " with Id: " + id,
								new String[0]);

						try
						{
							// The flag is cleared before the ID attempt because it is the last
							// fallback and no retry follows it.
							dmp.setNoFailWillRetry(false);
							dmp.convertSeparatedValues(props, "SearchingObjectStores", OBJECT_STORE_DELIMITER, "ObjectStore", "ID");
						}
						catch (MappingException ex)
						{
							logger.debug("Failed to convert SearchingObjectStores property by ID for StoredSearch: " + name + " with Id: " + id,
									new String[0]);
							// When all three lookups fail, the exception from the first attempt
							// (Name) is rethrown, not the later SymbolicName or ID failures.
							throw me;
						}
					}
				}
				finally
				{
					// Resetting here covers success on any attempt and exceptions other than
					// MappingException, so later conversions on the same processor never inherit
					// the flag.
					dmp.setNoFailWillRetry(false);
				}
			}
		}
		
		op.processContentElements(this);
	}
	
	/**
	 * Process the content elements of the StoredSearch document. This module
	 * overrides this method so it only calls processContent().
	 * 
	 * @throws AbortOperationException
	 *             if a deployment error occurs.
	 * @throws MappingException
	 *             if a mapping error occurs.
	 */
	@Override
	public void processContentTransfer(IContentTransferData xfrData) throws MappingException, AbortOperationException
	{
		// Only processContent is called; no other content transfer handling is done for this type.
		xfrData.processContent();
	}

	/**
	 * Create the half maps for the data elements in the StoredSearch document.
	 * This code walks the StoredSearch object and any associated elements.
	 * 
	 * @throws AbortOperationException if there is a fatal error.
	 * @throws MappingException if the map cannot be created.
	 */
	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws AbortOperationException, MappingException
	{
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
		
		Properties props = ipo.getProperties();

		if (null != props)
		{
			//
			// Retrieve the name for logging purposes
			//
			String name;
			// The name is used for logging only: Name, then DocumentTitle, then a default message.
			if (props.isPropertyPresent("Name"))
				name = props.getStringValue("Name");
			else if (props.isPropertyPresent("DocumentTitle"))
				name =props.getStringValue("DocumentTitle");
			else
				name = Messages.StoredSearchModule_3;
			
			String id = ipo.getObjectReference().getObjectIdentity();
			op.getLogger().info(Messages.StoredSearchModule_2, new String[] {name, id});

			//
			// Handle StoredSearch objects by getting the ObjectStore names from
			// the semicolon separated list in the document and saving in the map.
			//
			if (ipo instanceof StoredSearch)
			{
				if (!props.isPropertyPresent("SearchingObjectStores"))
				{
					op.getLogger().info("Property does not exist: SearchingObjectStores", new String[0]);
				}
				else
				{
					String names = props.getStringValue("SearchingObjectStores");
					if (names != null)
					{
						IRegistry reg = op.getRegistry();
						// Put each object store into the map
						StringTokenizer st = new StringTokenizer(names, String.valueOf(OBJECT_STORE_DELIMITER));
						// StringTokenizer skips empty tokens, so "A;;B;" registers only A and B.
						// Tokens are not trimmed, so surrounding spaces stay part of the value.
						while (st.hasMoreTokens())
						{
							String osName = st.nextToken();
							if (Id.isId(osName))
								reg.registerObjectStore("", osName, "", "");
							else
								reg.registerObjectStore("", "", "", osName);
						}
					}
				}
			}
		}

		op.processContentElements(this);
	}

	/**
	 * Return the descriptive name of the module. This is used to register the
	 * Business Object names supported by the module.
	 * 
	 * @return String containing "StoredSearch".
	 */
	public String getDescriptiveName()
	{
		return "StoredSearch";
	}
	
	/**
	 * This determines what business objects are supported by this module.
	 * @return Vector of object names for registering.
	 */
	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();
		// Both names are handled by this module, but only objects that are StoredSearch instances
		// get the SearchingObjectStores handling.
		names.add("StoredSearch");
		names.add("IcnSearch");
		return names;
	}
	
	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		// Export and analysis always use the same list as retrieval and conversion.
		return getObjectNamesForRetrievalAndConversion();
	}

	/**
	 * Validate the StoredSearch document prior to it being imported to the
	 * target system. This checks that the searched object stores and the
	 * folders referenced in the content exist on the target system.
	 * 
	 * @param op
	 *            The IDeploymentOpValidationIPO.
	 * @throws ValidationException if any referenced object is missing.
	 */
	@Override
	public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException, AbortOperationException
	{
		// A new InstanceData is created for each call and attached to op before the content is
		// processed, so the folder adaptor adds its errors to this list.
		InstanceData instanceData = new InstanceData();
		op.setInstanceData(instanceData);

		try
		{
			IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
			Properties props = ipo.getProperties();
			instanceData.currentObjectID = ipo.getObjectReference().getObjectIdentity();
			if (props != null && props.isPropertyPresent("Name"))
				instanceData.currentObjectName = props.getStringValue("Name");
			else if (props != null && props.isPropertyPresent("DocumentTitle"))
				instanceData.currentObjectName = props.getStringValue("DocumentTitle");
			else
				instanceData.currentObjectName = Messages.StoredSearchModule_3;
			
			if (ipo instanceof StoredSearch)
			{
				String names = props.getStringValue("SearchingObjectStores");
				if (names != null)
				{
					// Verify each object store in the list
					StringTokenizer st = new StringTokenizer(names, String.valueOf(OBJECT_STORE_DELIMITER));
					while (st.hasMoreTokens())
					{
						String osName = st.nextToken();
						ObjectStore objectStore = op.retrieveObjectStore(osName);
						if (objectStore == null)
						{
							instanceData.currentValidationErrors.add(NLS.bind(Messages.StoredSearchModule_8,
																	  new Object[] {osName, Messages.StoredSearchModule_4}));
						}
					}
				}
			}

			op.processContentElements(this);
		}
		catch (MappingException e)
		{
			// MappingException is not declared by this method, so it is wrapped in
			// AbortOperationException.
			throw new AbortOperationException(e);
		}			

		// Errors from the property check and from the content adaptors are reported together as
		// one ValidationException: a header line, then one line per error.
		if (instanceData.currentValidationErrors.size() > 0)
		{
			StringBuffer validationErrors = new StringBuffer();
			validationErrors.append(NLS.bind(Messages.StoredSearchModule_6, 
					new Object[] {instanceData.currentObjectName, instanceData.currentObjectID}));
			for (String validationError : instanceData.currentValidationErrors)
				validationErrors.append("\n").append(validationError);
			
			throw new ValidationException(ValidationException.ExceptionType.OTHER, instanceData.currentObjectID,
					instanceData.currentObjectName, "StoredSearch", null, null, null, null, validationErrors.toString(), null);
		}
		// The list is cleared only on success. After this point any further add through this
		// instance data would fail with a NullPointerException.
		instanceData.currentValidationErrors = null;
	}
	
	@Override
	public void findHiddenDependencies(IDeploymentOpExportIPO op) throws AbortOperationException
	{
		try
		{
			op.processContentElements(this);
		}
		catch (MappingException e)
		{
			// MappingException is not declared by this method, so it is wrapped in
			// AbortOperationException.
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Initialize the module by compiling XPath expressions that will be used
	 * later
	 * 
	 * @throws AbortOperationException if there is an error compiling an expression.
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper) throws AbortOperationException
	{
		super.initialize(xpathHelper);
		
		//
		// Compile all the Xpath expressions
		//
		expObjectStore = xpathHelper.compileExpression("/storedsearch/searchspec/objectstores/objectstore");
		expFolderObjectStore = xpathHelper.compileExpression("/storedsearch/searchspec/searchcriteria/folders/folder/objectstore");
	}
}
