package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Perf;
import com.fentanix.deployment.common.PropertySizeInfo;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.ValidationHashMap;
import com.fentanix.deployment.common.ValidationItem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * Validation operation for one independently persistable object. Duplicate, reference and size
 * checks all go through the CE validation map; validateImportOnObject runs each module's
 * validateImport against this operation.
 */
public class DeploymentOpValidateIPO extends DeploymentOpValidate implements IDeploymentOpValidationIPO
{

	/**
	 * Holds the object being validated; getDeploymentDataIPO returns this same instance.
	 */
	DeploymentDataIPO deploymentData = new DeploymentDataIPO();
	
	// a specific connection point name, if any.
	private String connectionPoint = "";			

	

    private static final String ICN_ENTRY_TEMPLATE_OBJECT_STORE_NAME_PROPERTY = "EntryTemplateObjectStoreName";
    private static final String ICN_ENTRY_TEMPLATE_ID_PROPERTY = "EntryTemplateId";
    
    
	/**
	 * This is the operation name, currently same as class name.
	 */
	public static String OPERATION_NAME = DeploymentOpValidateIPO.class.getSimpleName();
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeploymentOpValidateIPO.class, SubSystem.FDM);
	

	public String getConnectionPoint()
	{
		return connectionPoint;
	}

	public void setConnectionPoint(String connectionPoint)
	{
		this.connectionPoint = connectionPoint;
	}

	/**
	 * The constructor is protected.
	 * 
	 * @param opType
	 *            the operation type
	 * @param opNode
	 *            the node
	 * @throws XPathExpressionException
	 *             when XPATH evaluate fails
	 * @throws AbortOperationException
	 *             when method fails
	 */
	protected DeploymentOpValidateIPO(IEnums.InternalOpType opType, Node opNode) throws XPathExpressionException, AbortOperationException
	{
		super(opType, opNode);
	}



	/**
	 * The constructor is protected.
	 * 
	 * @param opType
	 *            the operation type
	 */
	protected DeploymentOpValidateIPO(IEnums.InternalOpType opType)
	{
		super(opType);
	}

	/*
	 * This method returns the content folder name of the source object.
	 */
	public String getSourceContentFolderName()
	{
		// Content files sit in a "Content" subfolder of the deploy data set, e.g. a data set of
		// "/data/ds" gives "/data/ds/Content" where the separator is "/".
		String srcContentFolder = options.getDeployDataSet() + File.separator + "Content";
		return srcContentFolder;
	}

	/**
	 * True only when the ID is a key in the CE map and its value is non-null. A key mapped to null
	 * means the ID has only been referenced by another object, so it does not count as a
	 * duplicate.
	 */
	protected boolean hasDuplicateId(ValidationItem item)
	{
		String id = item.getID();
		ValidationHashMap map = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);

		// See if the ID exists in the hash map.
		if(!map.containsItem(id))
		{
			// The ID does not exist in the hash map.
			return false;
		}

		// See if the dependent exported data exists.
		if(map.getItem(id) != null)
		{
			// The referenced object exists in the export data set.
			return true;
		}
		else
		{
			return false;
		}
	}
	
	
	
	/**
	 * Reads the CE map value as three states. Absent or null: not analyzed yet, return false.
	 * False: a duplicate was found but not yet reported, so mark this item and return false. True:
	 * already analyzed or reported, so warn and return true to skip this object.
	 */
	protected boolean duplicateIdHasBeenProcessed(ValidationItem item) 
	{
		// Try to find the id in the id hashmap.
		// First check for ID existence; the mapped item may be null which is still valid.
		String id = item.getID();
		ValidationHashMap map = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);

		if(map.containsItem(id)){
			Boolean itemValue = map.getItem(id);
			
			// If we previously referenced this ID from another object, it will be null (but contain the key) -- it hasn't been analyzed yet. 
			if(itemValue == null) 
			{
				return false;
			} 
			else 
			{
				if (!itemValue)	// i.e., there is a duplicate key error from a previous call, but it wasn't logged
				{
					item.setValidationStatus(ValidationItem.VALIDATION_STATUS.ERROR);
					item.addErrorMessage(Messages.ExportDataProcessor_ContentEngine_200);
					// Flipping the entry to true means the error is reported once; any later
					// object with the same ID takes the skip branch.
					map.addItem(id, true);
					
					return false; // the duplicate object ID is reported by the analysis
				}
				else if (itemValue) // If true, then we have already returned this object (similar to other objects in validateImportOnObject)
				{
				    logger.warn("This object has the same ID as another object that has been previously analyzed.\nThe Analyze operation currently does not support objects with the same IDs in the deploy dataset.\nAnalysis for this object will be skipped.\nObject Id:  " 
				                + id + "\nObject Class:  " + item.getClassName());
				    return true;
				}
				
			}
		}
		return false;
	}
	
	
	/**
	 * returns the validation item of the ipo.
	 * 
	 * @param ipo
	 *            the xml object
	 * @return the validation item.
	 */
	public ValidationItem getValidationItem(IndependentlyPersistableObject ipo)
	{
		ObjectReference objRef = ipo.getObjectReference();
		String id = objRef.getObjectIdentity();

		// Objects without an identity get no validation item.
		if(id == null || id.equalsIgnoreCase(""))
		{
			// Clearing the cache stops a later call from returning the previous object's item.
			validationItem = null;
			return validationItem;
		}

		// cache the validation item as it is needed frequently.
		if(validationItem != null && validationItem.getID().equalsIgnoreCase(id))
		{
			return validationItem;
		}

		Properties props = ipo.getProperties();

		// extract object name from the properties.
		String name;
		if(props.isPropertyPresent("Name"))
		{
			name = props.getStringValue("Name");
		}
		else if(props.isPropertyPresent("DocumentTitle"))
		{
			name = props.getStringValue("DocumentTitle");
		}
		else if(props.isPropertyPresent("DisplayName"))
		{
			name = props.getStringValue("DisplayName");
		}
		else
		{
			name = Messages.ExportDataProcessor_99;
		}

		String className = objRef.getClassIdentity();

		// create validation item.
		validationItem = new ValidationItem(id, name, className);

		// add update date.
		if(props.isPropertyPresent("DateLastModified"))
		{
			validationItem.setDateLastModified(props.getDateTimeValue("DateLastModified"));
		}

		return validationItem;
	}

	/**
	 * Always adds the MapperSAXHandler_84 warning for a non-null item. Exceptions here are logged,
	 * not rethrown, so validation goes on.
	 */
	public void validateWFDefTransfer(IndependentlyPersistableObject io, ValidationItem item) throws AbortOperationException
	{
		try 
		{
			if(item != null)
			{
				
				String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
				StringBuilder msg = new StringBuilder();
				msg.append(NLS.bind(Messages.MapperSAXHandler_84, objectDescription));
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.WARNING);
				item.addWarningMessage(msg.toString());
				
			}
			
		} catch (Exception ex) {
			String msg = ex.getMessage();
			logger.warn(NLS.bind("Validating workflow definition transfer failed.  Exception: {0}", msg));
		}
		
	}


	/**
	 * Same pattern as validateWFDefTransfer, using the MapperSAXHandler_85 warning. Failures are
	 * only logged.
	 */
	public void validateWFSubscriptionUpdate(IndependentlyPersistableObject io, ValidationItem item) throws AbortOperationException
	{
		try 
		{
			if(item != null)
			{
				
				String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
				StringBuilder msg = new StringBuilder();
				msg.append(NLS.bind(Messages.MapperSAXHandler_85, objectDescription));
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.WARNING);
				item.addWarningMessage(msg.toString());
				
			}
			
		} catch (Exception ex) {
			String msg = ex.getMessage();
			logger.warn(NLS.bind("Workflow subscription VWVersion update failed.  Exception: {0}", msg));
		}
	}


	/*
	 * This method verifies if all the object references are present in the input object.
	 */
	public void validateObjectReferences(EngineObject eo, ValidationItem item) throws AbortOperationException
	{
		
		if(item != null)
		{
			Vector<ObjectReference> objRefList = new Vector<ObjectReference>();
			
			// method of eo recursively going through object and its dependent objects and batching objectReferences
			// that fit the requirements of GetObjectsById.
			batchObjectReferences(eo, objRefList);
			
	        ValidationHashMap validationMap = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
	        
            // remove any objects that have already been analyzed for existence in the target
	        Vector<ObjectReference> removalList = null;
            // IDs that are already keys in the CE map are in the data set or were already checked,
            // so they are not fetched again.
            Iterator<?> iter = objRefList.iterator();
            while (iter.hasNext()) {
                ObjectReference objRef = (ObjectReference) iter.next();
                if (validationMap.containsItem(objRef.getObjectIdentity())) {
                    if (removalList == null) {
                        removalList = new Vector<ObjectReference>();
                    } // end if
                    removalList.add(objRef);
                } // end if
            } // end while

            // Removal is done after the scan. Calling remove on the Vector while its iterator is
            // walking it would throw ConcurrentModificationException.
            if (removalList != null) {
                iter = removalList.iterator();
                while (iter.hasNext()) {
                    ObjectReference objRef = (ObjectReference) iter.next();
                    objRefList.remove(objRef);
                } // end while
            } // end if
            
			RetrievingBatch batch = cpedom.retrieveObjectsByID(objRefList);
			
			// Only items whose retrieval raised an exception are reported. A null batch, or a
			// batch with no exceptions, leaves the item unchanged.
			if(batch != null && batch.hasExceptions()){
				
				// see which objects in the object references list are NOT present in the target
				List<BatchItemHandle> resultObjectList = batch.getBatchItemHandles(null);
				if (resultObjectList != null) {
				    String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
	                iter = resultObjectList.iterator();
	                while (iter.hasNext()) {
	                    BatchItemHandle batchItem = (BatchItemHandle) iter.next();
	                    
	                    if (batchItem.hasException()) {
	                    	IndependentObject io = batchItem.getObject();
	                        StringBuilder msg = new StringBuilder(); 
	                        
	                       	// add error or warning item to main validationItem;
	                        // missing StorageArea and StoragePolicy references are only warnings
	                        String info[] = new String[2];
	                    	info[0] = objectDescription;
	                    	String relatedObjectDescription = getObjectDescription(null,
	    							io.getObjectReference().getObjectIdentity(),
	    							io.getClassName());
	                    	info[1] = relatedObjectDescription;
	                    	if (io instanceof StorageArea || io instanceof StoragePolicy) {
	                    		msg.append(NLS.bind(Messages.MapperSAXHandler_95,info));
	                        	item.setValidationStatus(ValidationItem.VALIDATION_STATUS.WARNING);
	                        	item.addWarningMessage(msg.toString());
	                    	} else {
	                    		msg.append(NLS.bind(Messages.MapperSAXHandler_96,info));
	                        	item.setValidationStatus(ValidationItem.VALIDATION_STATUS.ERROR);
	                        	item.addErrorMessage(msg.toString());
	                    	}
	                    } // end if
	                } // end while
	            } // end if
			} // end if
		} 
	}

	/**
	 * Recursively collect IndependentObject and DependentObject ObjectReferences from an EngineObject for batch retrieval on their IDs to see what 
	 * object IDs specified are valid in the target.
	 * 
	 * @param eo EngineObject to iterate through
	 * @param objRefList vector of ObjectReferences formed from ID, object store, and class ID metadata
	 * @throws AbortOperationException 
	 */
	private void batchObjectReferences(EngineObject eo, Vector<ObjectReference> objRefList) throws AbortOperationException {
		if(objRefList == null) {
			objRefList = new Vector<ObjectReference>();
		}
		Properties props = eo.getProperties();
		// Property template references of system-owned property definition objects are ignored.
		boolean eoIsSystemOwnedPropDefObj = false;
		if (eo.getClassName().equalsIgnoreCase("PropertyDefinitionObject") && props.isPropertyPresent("IsSystemOwned")){
			Property isSystemOwnedProp = props.get("IsSystemOwned");
			eoIsSystemOwnedPropDefObj = isSystemOwnedProp.getBooleanValue();
		}
        Iterator<Property> iter = eo.getProperties().iterator();
        while (iter.hasNext()) {
            Property prop = iter.next();
            if(prop instanceof PropertyEngineObject) {
            	ObjectReference or = ((PropertyEngineObject) prop).getObjectReference();
                if(or != null){
                	String orClassName = or.getClassIdentity();
                	// For a system-owned property definition, its PropertyTemplateObject reference
                	// is not checked.
                	if((eoIsSystemOwnedPropDefObj && orClassName.equalsIgnoreCase("PropertyTemplateObject"))) {
                    	continue;
                	}
                	if(orClassName.equalsIgnoreCase("VersionSeries")) {
                		continue;
                	}
                	if(orClassName.equalsIgnoreCase("StoragePolicy")) {
                		continue;
                	}
                	String orId = or.getObjectIdentity();
                	// Unresolved references or references without an ID cannot be fetched by ID,
                	// so they are ignored.
                	if (or.isResolved() && orId != null)
                	{
                		String objectStoreId = or.getObjectStoreIdentity();
                		// Only references with an object store identity are batched,
                		// except MarkingSet references, which are batched without one.
                		if(objectStoreId != null) {
                			objRefList.add(or);
                		} 
                		else {
                			String classId = or.getClassIdentity();
                			if(classId != null && classId.equals("MarkingSet")){
                				objRefList.add(or);
                			}
                		}
                	}
                }
        	} else if (prop instanceof PropertyDependentObjectList) {
            		String propName = prop.getPropertyName();
            		if (!propName.equalsIgnoreCase("Permissions")) {
	            		DependentObjectList dol = ((PropertyDependentObjectList) prop).getDependentObjectListValue();
	                    // Recursive calls share the same list, so references from every nesting
	                    // level end up in one batch. A null list ends the loop.
	                    for(int lp=0;dol != null && lp<dol.size(); lp++){
	                    	EngineObject deo = (EngineObject) dol.get(lp);
	                		batchObjectReferences(deo, objRefList);
	                    }
            		}
                    
            } else {
                // On Documents and Folders, the entry template object store name plus the
                // EntryTemplateId property become a Document reference in that store. That
                // reference is then checked like the others.
                if ((eo instanceof Document) || (eo instanceof Folder)) 
                {
                	if (prop instanceof PropertyString	&& prop.getPropertyName().equals(ICN_ENTRY_TEMPLATE_OBJECT_STORE_NAME_PROPERTY)	&&	prop.getState() == PropertyState.VALUE)
                {
                	String entryTemplateOSId = ((PropertyString) prop).getStringValue();

                	if (entryTemplateOSId != null && !entryTemplateOSId.isEmpty())
                	{
                		GlobalIdentity etOSId = new GlobalIdentity("ObjectStore", entryTemplateOSId);

                		if(props.isPropertyPresent(ICN_ENTRY_TEMPLATE_ID_PROPERTY))
                		{
                			Property icnEntryTemplateProp = props.get(ICN_ENTRY_TEMPLATE_ID_PROPERTY);
                			String entryTemplateId =  icnEntryTemplateProp.getStringValue();

                			// Only an EntryTemplateId that passes Id.isId becomes a reference;
                			// otherwise the entry template is left unchecked.
                			if((entryTemplateOSId != null && !entryTemplateOSId.isEmpty()) && Id.isId(entryTemplateId))
                			{
                				RepositoryIdentity etId = new RepositoryIdentity("Document", etOSId, new Id(entryTemplateId));
                				((Vector) objRefList).add(etId);
                			}
                		}
                	}
                }
             }
            }
        }
	}

	

	/**
	 * Marks the item SUCCESS or ERROR depending on whether the principal exists in the target. Any
	 * exception, including a failed lookup, is wrapped and aborts the operation rather than
	 * marking the item.
	 */
	public void validatePrincipal(IndependentlyPersistableObject io, String shortName, String sid) throws AbortOperationException
	{
		try
		{
			ValidationItem item = getValidationItem(io);
			if(item == null)
				return;
			
			// check that the principal exists in the target
			if (cpedom.verifyPrincipalExists(null, shortName, sid)) {
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.SUCCESS);
			} else {
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.ERROR);
		    	item.addErrorMessage(NLS.bind(Messages.MapperSAXHandler_98, shortName));
			}
			
		}
		catch(Exception e)
		{
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Stores this object's per-class property sizes on the item, then merges them into the running
	 * class totals kept in the CE map. The write-back through setClassSizeInfoMap keeps the merged
	 * result in the map. Any failure aborts the operation.
	 */
	public void computeEstimatedSize(IndependentlyPersistableObject ipo, ValidationItem item) throws AbortOperationException
	{
		try
		{
			InstantiatingScope is = getInstantiatingScope(ipo);
			// Get the object size information list.
			LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> objSizeMap = ECMDomain.computeObjectPropertySizes(ipo, is, getSourceContentFolderName(), null);

			item.setEstimatedSizeMap(objSizeMap);	
			
			// get the class size info list
			// if there is existing info then add to it,otherwise just return the 
			// new info.
			ValidationHashMap validationMap = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
			LinkedHashMap<String, LinkedHashMap<String, PropertySizeInfo>> classSizeMap = validationMap.getClassSizeInfoMap();
			classSizeMap = ValidationHashMap.mergeClassSizeMaps(classSizeMap, objSizeMap);
			validationMap.setClassSizeInfoMap(classSizeMap);		
		}
		catch(Exception e)
		{
			throw new AbortOperationException(e);
		}
	}


	/**
	 * Gets called to validate import on the object.
	 * 
	 * @param modules
	 *            is the list of modules of the deployment framework.
	 */
	@Override
	public void validateImportOnObject(Vector<IDeploymentModuleIPO> modules) throws AbortOperationException
	{
		ValidationItem.VALIDATION_STATUS validationStatus = ValidationItem.VALIDATION_STATUS.SUCCESS;
		ValidationItem item = null;
		// iterate through the list of modules and let each one validate
		// the import.

		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();

		for(int i = 0; i < modules.size(); i++)
		{
			IDeploymentModuleIPO module = null;
			try
			{
				// Look up the validation item for each type of IPO and validate it.
				item = getValidationItem(ipo);

				if(item != null)
				{
					module = modules.get(i);
					Perf.beginSubOperation(this, "Deployment Modules", module.getDescriptiveName());
					module.validateImport(this);
				}// end if
			}
			catch(ValidationException e)
			{	
				// Get the object description and exception type.
				StringBuilder msg = new StringBuilder();
				String objectDescription = getObjectDescription(e.getOffendingObjectName(), e.getOffendingObjectID(),
						e.getOffendingObjectType());
				ValidationException.ExceptionType exType = e.getExceptionType();
				if(exType == ValidationException.ExceptionType.OBJECT_NOT_NEWER) {	
					
					msg.append(NLS.bind(Messages.MapperSAXHandler_81, objectDescription));	
					logger.warn(msg.toString());
					if (item != null){
						item.addWarningMessage(msg.toString());
					}// end if
					validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
					// Not-newer and not-modified cases count only as warnings and skip the error
					// handling below; the finally block still ends the Perf sub-operation.
					continue;
				}
					else if (exType == ValidationException.ExceptionType.OBJECT_HAS_NOT_BEEN_MODIFIED) {
					 msg.append(NLS.bind(Messages.MapperSAXHandler_83, objectDescription));
					 item.addWarningMessage(msg.toString());
					 validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
					 continue;
				} 
				else
				{
					switch(exType)
					{
						case OBJECT_EXISTS_IN_TARGET:
							 msg.append(NLS.bind(Messages.MapperSAXHandler_92, objectDescription)); 
							 break;
						case OBJECT_HAS_NO_DATELASTMODIFIED_PROPERTY:
						{
							msg.append(NLS.bind(Messages.MapperSAXHandler_80, objectDescription));
							break;
						}
						case RELATED_OBJECT_NOT_IN_TARGET:
						case RELATED_OBJECT_NOT_IN_TARGET_OR_IMPORT_DATA_SET:
						{
							String info[] = new String[3];

							info[0] = objectDescription;

							String relatedObjectDescription = getObjectDescription(e.getRelatedObjectName(),
									e.getRelatedObjectID(),
									e.getRelatedObjectType());

							info[1] = relatedObjectDescription;
							info[2] = Util.getString(e.getRelationship(), "(Unknown)"); //$NON-NLS-1$

							msg.append(NLS.bind(Messages.MapperSAXHandler_96, info));
							break;
						}
						case OTHER:
						{
							msg.append(NLS.bind(Messages.MapperSAXHandler_97, Util.getString(e.getMessage(), ""), objectDescription)); //$NON-NLS-1$							
							break;
						}
						case PROVIDE_OWN_ERROR_MSG: 
						{
							// a module has provided its own message and we should use it
							msg.append(NLS.bind("{0} {1}", Util.getString(e.getMessage(), ""), objectDescription)); //$NON-NLS-1$
							// The module's own text is added as a warning here, and the combined
							// text is also added as an error below.
							item.addWarningMessage(e.getMessage());
							break;
						}
						default:
							// An exception type not handled above aborts the whole operation
							// instead of marking the item.
							throw new AbortOperationException(Messages.MapperSAXHandler_99);
					}

					logger.warn(msg.toString());
					if(item != null)
					{
						item.addErrorMessage(msg.toString());
					}

					validationStatus = ValidationItem.VALIDATION_STATUS.ERROR;

				}
			}
			finally
			{
				// module stays null when the item was null, so begin was never called; the guard
				// keeps the Perf begin and end calls paired.
				if(module != null)
				{
					Perf.endSubOperation(this, "Deployment Modules", module.getDescriptiveName());
				}
			}
		}

		// Now, after all the modules have done their validation,
		// set the resulting validation status.
		if(item != null)
			item.setValidationStatus(validationStatus);
	}

	/**
	 * Hands each entry of ContentElements to the module as a ContentTransferData rooted at the
	 * source content folder. Every entry must be a ContentTransfer, or the cast throws
	 * ClassCastException. If there is no object or no ContentElements property, nothing happens.
	 */
	public void processContentElements(IDeploymentModuleIPO module) throws MappingException, AbortOperationException
	{
		// If this item contains ContentElements, process it.
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
	
		// try a null check.
		if(ipo == null)
		{
			return;
		}
	
		// Cycle through all the ContentElements if any.
		// Get the list of ContentTransfer objects.
		Properties props = ipo.getProperties();
		boolean hasContentElements = props.isPropertyPresent("ContentElements");
		if(hasContentElements)
		{
			DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
			int numItems = dol.size();
			for(int i = 0; i < numItems; i++)
			{
				ContentTransfer ct = (ContentTransfer) dol.get(i);
				ContentTransferData contentXfr = new ContentTransferData(this, module, getSourceContentFolderName(), "", ct);
				module.processContentTransfer(contentXfr);
			}
		}
	}
	
	

	@Override
	public IDeploymentDataIPO getDeploymentDataIPO() {
		return deploymentData;
	}

	/**
	 * Checks existence against the CE validation map.
	 */
	public void verifyRelatedObjectExists(
			ObjectStore objectStore, 
			String objectID, String objectName,	String objectClass, 
			String relatedObjectID, String relatedObjectName, String relatedObjectClass, 
			String relationship) 
		throws ValidationException 
	{
		super.verifyRelatedObjectExists(DeploymentConstants.VALIDATION_TYPE.CE, objectStore, objectID, objectName, objectClass, relatedObjectID, relatedObjectName, relatedObjectClass,
				relationship);
		
	}

    /**
     * Looks the ID up in the CE part of the data set.
     */
    public boolean verifyObjectExistsInDataSet(String objectID)
    {
        return super.verifyObjectExistsInDataSet(DeploymentConstants.VALIDATION_TYPE.CE, objectID);
    }

}
