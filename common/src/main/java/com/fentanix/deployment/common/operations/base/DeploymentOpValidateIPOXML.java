package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.EngineObject;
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
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.DeploymentDataXML;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Perf;
import com.fentanix.deployment.common.PropertySizeInfo;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.ValidationHashMap;
import com.fentanix.deployment.common.ValidationItem;
import com.fentanix.deployment.common.ValidationItem.VALIDATION_STATUS;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentDataXML;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;
import com.fentanix.deployment.engine.ValidationException.ExceptionType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * DeploymentOpValidateIPOXML contains the methods that are common to the IPO (product specific) and XML (generic)
 * implementations for a validate operation.
 *
 */
public class DeploymentOpValidateIPOXML extends DeploymentOpValidate implements IDeploymentOpValidationIPO
{
	/**
	 * Stays null until setCEValidationType or setPEValidationType is called. The verify methods
	 * below depend on it being set.
	 */
	DeploymentConstants.VALIDATION_TYPE currentType = null;

	DeploymentDataIPO deploymentDataIPO = new DeploymentDataIPO();

	private	String connectionPoint = "";

	@Override
	public String getConnectionPoint()
	{
		return this.connectionPoint;
	}

	@Override
	public void setConnectionPoint(String point)
	{
		this.connectionPoint = point;
	}

	public static String OPERATION_NAME = DeploymentOpValidateIPOXML.class.getSimpleName();
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeploymentOpValidateIPOXML.class, SubSystem.FDM);

	DeploymentDataXML deploymentDataXML = new DeploymentDataXML();

	/**
	 * Creates the operation from a configuration node.
	 *
	 * @param opType
	 * @param node
	 * @throws XPathExpressionException
	 * @throws AbortOperationException
	 */
	protected DeploymentOpValidateIPOXML(IEnums.InternalOpType opType, Node node) throws XPathExpressionException, AbortOperationException
	{
		super(opType, node);
	}

	/**
	 * Creates the operation without a configuration node.
	 *
	 * @param opType
	 */
	protected DeploymentOpValidateIPOXML(IEnums.InternalOpType opType)
	{
		super(opType);
	}


	public void setCEValidationType()
	{
		currentType = DeploymentConstants.VALIDATION_TYPE.CE;
	}

	public void setPEValidationType()
	{
		currentType = DeploymentConstants.VALIDATION_TYPE.PE;
	}

	public IDeploymentDataXML getDeploymentDataXML()
	{
		return deploymentDataXML;
	}

	/**
	 * Gets the absolute path for the <Content> source folder.
	 * @return absolute path for the <Content> source folder
	 */
	public String getSourceContentFolderName()
	{
		// For a dataset path /data/set this returns /data/set/Content, using the platform
		// separator.
		String srcContentFolder = options.getDeployDataSet() + File.separator + "Content";
		return srcContentFolder;
	}

	/**
	 * Returns whether an object with a matching id has already been analyzed.
	 *
	 * @param item Validation item representing the IPO currently in the deployment data.
	 * @return true if an item with a matching id has already been analyzed, otherwise false
	 */
	protected boolean hasDuplicateId(ValidationItem item)
	{
		// An id only counts as a duplicate when the validation map holds a non-null value for it.
		// An entry whose value is null returns false, the same as an absent id.
		String id = item.getID();

		ValidationHashMap map = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
		if (!map.containsItem(id))
			return false;

		if (map.getItem(id) != null)
			return true;

		return false;
	}

	/**
	 * If an object with the same id is already in the validation report, its status is set to error to indicate
	 * that the dataset should not contain multiple same objects.
	 *
	 * Also, is this a previously analyzed object (duplicate) that we should not analyze again?
	 *
	 * @param item Validation item representing the IPO currently in the deployment data.
	 * @return true if an object with the same Id has already been processed and this one should be skipped, otherwise false
	 */
	protected boolean duplicateIdHasBeenProcessed(ValidationItem item)
	{
		String id = item.getID();
		ValidationHashMap map = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
		// The stored Boolean is read as three states. A null value is treated like an unseen id.
		// False flags this copy as an error, flips the entry to true and still analyzes it. True
		// means a copy was already flagged, so this one is skipped with a warning.
		if (map.containsItem(id))
		{
			Boolean itemValue = map.getItem(id);
			if (itemValue == null)
				return false;

			if (itemValue == false)
			{
				item.setValidationStatus(VALIDATION_STATUS.ERROR);
				item.addErrorMessage(Messages.ExportDataProcessor_ContentEngine_200);
				map.addItem(id, true);
				return false;
			}
			else if (itemValue == true)
			{
				logger.warn("This object has the same ID as another object that has been previously analyzed.\n" +
										"The Analyze operation currently does not support objects with the same IDs in the deploy dataset.\n" +
										"Analysis for this object will be skipped.\n" +
										"Object Id:  " + id + "\n" +
										"Object Class:  " + item.getClassName());
				return true;
			}
		}
		else
			return false;
		return false;
	}


	public ValidationItem getValidationItem(IndependentlyPersistableObject ipo)
	{
		ObjectReference objRef = ipo.getObjectReference();
		String id = objRef.getObjectIdentity();
		// An object without an identity gets no validation item. The cached item is also cleared,
		// so a following object with the old id builds a new item.
		if (id == null || id.equalsIgnoreCase(""))
		{
			validationItem = null;
			return validationItem;
		}
		else
		{
			// check to see if this is the ValidationItem that we are already dealing with
			if (validationItem != null && validationItem.getID().equalsIgnoreCase(id))
			{
				return validationItem;
			}
			else
			{
				String name;
				Properties props = ipo.getProperties();
				// The display name is taken from the first present property in the order Name,
				// DocumentTitle, DisplayName, and falls back to a generic message.
				if (props.isPropertyPresent("Name"))
				{
					name = props.getStringValue("Name");
				}
				else if (props.isPropertyPresent("DocumentTitle"))
				{
					name = props.getStringValue("DocumentTitle");
				}
				else if (props.isPropertyPresent("DisplayName"))
				{
					name = props.getStringValue("DisplayName");
				}
				else
				{
					name = Messages.ExportDataProcessor_99;
				}
				String className = objRef.getClassIdentity();
				validationItem = new ValidationItem(id, name, className);
				if (props.isPropertyPresent("DateLastModified"))
				{
					validationItem.setDateLastModified(props.getDateTimeValue("DateLastModified"));
				}
				return validationItem;
			}
		}
	}

	/**
	 * Validates a workflow definition XFR.
	 *
	 * A warning is added to the validation item for the user to be careful importing Workflow sub-components.
	 * @throws AbortOperationException
	 */
	public void validateWFDefTransfer(IndependentlyPersistableObject io,
			ValidationItem item)
	throws AbortOperationException
			{
		try
		{
			if(item != null)
			{
				String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
				StringBuilder msg = new StringBuilder();
				msg.append(NLS.bind(Messages.MapperSAXHandler_84, objectDescription));
				item.setValidationStatus(VALIDATION_STATUS.WARNING);
				item.addWarningMessage(msg.toString());
			}
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			logger.warn(NLS.bind("Validating workflow definition transfer failed.  Exception: {0}", msg));
		}
			}

	/**
	 * Flags a workflow subscription VWVersion update with a warning on its validation item, so that the user
	 * makes sure the Workflow sub-components are up to date on the target before importing this subscription.
	 * @throws AbortOperationException
	 */
	public void validateWFSubscriptionUpdate(IndependentlyPersistableObject io,
			ValidationItem item)
	throws AbortOperationException
			{
		try
		{
			if(item != null)
			{
				String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
				StringBuilder msg = new StringBuilder();
				msg.append(NLS.bind(Messages.MapperSAXHandler_85, objectDescription));
				item.setValidationStatus(VALIDATION_STATUS.WARNING);
				item.addWarningMessage(msg.toString());
			}
		}
		catch (Exception ex)
		{
			String msg = ex.getMessage();
			logger.warn(NLS.bind("Workflow subscription VWVersion update failed.  Exception: {0}", msg));
		}
			}

	/**
	 * Check for missing references to substitutable objects.
	 */
	public void validateObjectReferences(EngineObject eo, ValidationItem item) throws AbortOperationException
	{
		if (item != null)
		{
			Vector<ObjectReference> objRefList = new Vector<ObjectReference>();
			batchObjectReferences(eo, objRefList);

			//	remove any objref that is contained in the validation report
			ValidationHashMap validationMap = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
			Vector<ObjectReference> removalList = null;
			Iterator<?> iter = objRefList.iterator();
			while (iter.hasNext())
			{
				ObjectReference objRef = (ObjectReference) iter.next();
				if (validationMap.containsItem(objRef.getObjectIdentity()))
				{
					if (removalList == null)
					{
						removalList = new Vector<ObjectReference>();
					}
					removalList.add(objRef);
				}
			}
			// Removal is done in a second pass because removing from objRefList while its iterator
			// is still in use would fail.
			if (removalList != null)
			{
				iter = removalList.iterator();
				while (iter.hasNext())
				{
					ObjectReference objRef = (ObjectReference) iter.next();
					objRefList.remove(objRef);
				}
			}
			//	batch retrieve all objects in the objRefList
			RetrievingBatch batch = cpedom.retrieveObjectsByID(objRefList);
			// Only items whose fetch raised an exception are reported, and each one is taken to be
			// a related object that is missing on the target.
			if (batch != null && batch.hasExceptions())
			{
				List<BatchItemHandle> resultObjectList = batch.getBatchItemHandles(null);
				if (resultObjectList != null)
				{
					String objectDescription = getObjectDescription(item.getName(), item.getID(), item.getClassName());
					iter = resultObjectList.iterator();
					while (iter.hasNext())
					{
						BatchItemHandle batchItem = (BatchItemHandle) iter.next();
						if (batchItem.hasException())
						{
							IndependentObject io = batchItem.getObject();
							StringBuilder msg = new StringBuilder();
							String[] info = new String[2];
							info[0] = objectDescription;
							String relatedObjectDescription = getObjectDescription(null, io.getObjectReference().getObjectIdentity(), io
									.getClassName());
							info[1] = relatedObjectDescription;

							// A missing storage area or storage policy only downgrades the item to
							// a warning. Any other missing reference makes it an error.
							if ((io instanceof StorageArea) || (io instanceof StoragePolicy))
							{
								msg.append(NLS.bind(Messages.MapperSAXHandler_95, info));
								item.setValidationStatus(VALIDATION_STATUS.WARNING);
								item.addWarningMessage(msg.toString());
							}
							else
							{
								msg.append(NLS.bind(Messages.MapperSAXHandler_96, info));
								item.setValidationStatus(VALIDATION_STATUS.ERROR);
								item.addErrorMessage(msg.toString());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the references of eo, and recursively of its dependent objects, into objRefList.
	 * Only the list passed in by the caller receives them.
	 */
	private void batchObjectReferences(EngineObject eo, Vector<ObjectReference> objRefList) throws AbortOperationException
	{
		if (objRefList == null)
		{
			objRefList = new Vector<ObjectReference>();
		}
		Properties props = eo.getProperties();
		boolean eoIsSystemOwnedPropDefObj = false;
		if (eo.getClassName().equalsIgnoreCase("PropertyDefinitionObject"))
		{
			if (props.isPropertyPresent("IsSystemOwned"))
			{
				// if this is a system-owned property definition object, then
				// we don't need to create a referenced object in the target
				Property isSystemOwnedProp = props.get("IsSystemOwned");
				eoIsSystemOwnedPropDefObj = isSystemOwnedProp.getBooleanValue();
			}
		}
		//	iterate through all properties of this engine object
		Iterator<Property> iter = eo.getProperties().iterator();
		while (iter.hasNext())
		{
			Property prop = iter.next();
			if (prop instanceof PropertyEngineObject)
			{
				ObjectReference or = ((PropertyEngineObject) prop).getObjectReference();
				if (or != null)
				{
					// if the object reference's class is PropertyTemplateObject (and the
					// property definition object's system owned flag is true), or the
					// reference is to a VersionSeries or StoragePolicy, leave the
					// object reference alone
					String orClassName = or.getClassIdentity();
					// References of these kinds are never checked against the target.
					// PropertyTemplateObject is skipped only when eo is a system-owned
					// PropertyDefinitionObject.
					if ((eoIsSystemOwnedPropDefObj && orClassName.equalsIgnoreCase("PropertyTemplateObject")) || orClassName.equalsIgnoreCase("VersionSeries") || orClassName.equalsIgnoreCase("StoragePolicy"))
					{
						continue;
					}
					String orId = or.getObjectIdentity();
					// Unresolved references and references without an id are skipped. A reference
					// with no object store id is kept only when its class is MarkingSet.
					if (or.isResolved() && orId != null)
					{
						String objectStoreId = or.getObjectStoreIdentity();
						if (objectStoreId != null)
						{
							objRefList.add(or);
						}
						else
						{
							//	support for System Objects during target validation
							String classId = or.getClassIdentity();
							if (classId != null && classId.equals("MarkingSet"))
							{
								objRefList.add(or);
							}
						}
					}
				}
			}
			else if (prop instanceof PropertyDependentObjectList)
			{
				String propName = prop.getPropertyName();
				// skip the Permissions property
				if (propName.equalsIgnoreCase("Permissions"))
					continue;

				// now process the dependent object list
				DependentObjectList dol = prop.getDependentObjectListValue();
				// A null dependent object list is treated as empty.
				for (int lp = 0; dol != null && lp < dol.size() ; lp++)
				{
					EngineObject deo = (EngineObject) dol.get(lp);
					batchObjectReferences(deo, objRefList);
				}
			}
		}
	}

	@Override
	public void validatePrincipal(IndependentlyPersistableObject io, String shortName, String sid)
	throws AbortOperationException
	{
		try
		{
			ValidationItem item = getValidationItem(io);

			if (item == null)
				return;

			if (cpedom.verifyPrincipalExists(null, shortName, sid))
			{
				// A found principal sets the status to SUCCESS, replacing any earlier status on
				// the item.
				item.setValidationStatus(VALIDATION_STATUS.SUCCESS);
			}
			else
			{
				// a missing principal is an error
				item.setValidationStatus(VALIDATION_STATUS.ERROR);
				item.addErrorMessage(NLS.bind(Messages.MapperSAXHandler_98, shortName));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a failed lookup, aborts the whole operation instead of
			// marking the item.
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Computes the estimated size of the provided IndependentlyPersistableObject.
	 *
	 * @param ipo An IndependentlyPersistableObject whose size to calculate
	 * @param item ValidationItem to associate the object size to.
	 * @throws AbortOperationException
	 */
	public void computeEstimatedSize(
			IndependentlyPersistableObject ipo,
			ValidationItem item)
	throws AbortOperationException
	{
		try
		{
			InstantiatingScope scope = getInstantiatingScope(ipo);
			// The per-object size map is stored on the item and also merged into the class-level
			// totals kept on the CE validation map. The merged result is written back through the
			// setter.
			LinkedHashMap<String, LinkedHashMap<String,PropertySizeInfo>> objSizeMap = ECMDomain.computeObjectPropertySizes(ipo, scope, getSourceContentFolderName(), null);
			item.setEstimatedSizeMap(objSizeMap);
			ValidationHashMap validationMap = getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
			LinkedHashMap<String, LinkedHashMap<String,PropertySizeInfo>> classSizeMap = validationMap.getClassSizeInfoMap();
			classSizeMap = ValidationHashMap.mergeClassSizeMaps(classSizeMap, objSizeMap);
			validationMap.setClassSizeInfoMap(classSizeMap);
		}
		catch (Exception e)
		{
			throw new AbortOperationException(e);
		}
	}

	/**
	 * Calls validateImport on each deployment module for the current object and records the resulting
	 * status and messages on its validation item.
	 * @param modules - a Vector of IDeploymentModuleIPO instances
	 */
	@Override
	public void validateImportOnObject(Vector<IDeploymentModuleIPO> modules)
	throws AbortOperationException
	{
		VALIDATION_STATUS validationStatus = VALIDATION_STATUS.SUCCESS;
		ValidationItem item = null;
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
		// The item is fetched on each pass but resolves to the cached item, because the current
		// object does not change inside the loop.
		int i;
		for (i = 0; i < modules.size(); i++)
		{
			item = getValidationItem(ipo);
			IDeploymentModuleIPO module = null;
			try
			{
				// When the object has no identity, no module is called and module stays null, so
				// no Perf sub-operation is begun or ended.
				if (item != null)
				{
					module = modules.get(i);
					Perf.beginSubOperation(this, "Deployment Modules", module.getDescriptiveName());
					module.validateImport(this);
				}
			} catch (ValidationException e)
			{
				StringBuilder msg = new StringBuilder();
				String objectDescription = getObjectDescription(e.getOffendingObjectName(), e.getOffendingObjectID(), e.getOffendingObjectType());
				ExceptionType exType = e.getExceptionType();
				if (exType == ExceptionType.OBJECT_NOT_NEWER)
				{
					msg.append(NLS.bind(Messages.MapperSAXHandler_81, objectDescription));
					logger.warn(msg.toString());
					if (item != null)
						item.addWarningMessage(msg.toString());
					// validationStatus only moves to a more severe status, so an error from any module is
					// kept. Modules that return normally do not change it.
					if (validationStatus != VALIDATION_STATUS.ERROR)
						validationStatus = VALIDATION_STATUS.WARNING;
					// continue still runs the finally block, so every begun Perf sub-operation is
					// ended.
					continue;
				}
				else if (exType == ExceptionType.OBJECT_HAS_NOT_BEEN_MODIFIED)
				{
					msg.append(NLS.bind(Messages.MapperSAXHandler_83, objectDescription));
					item.addWarningMessage(msg.toString());
					if (validationStatus != VALIDATION_STATUS.ERROR)
						validationStatus = VALIDATION_STATUS.WARNING;
					continue;
				}
				else if (exType == ExceptionType.PROVIDE_OWN_WARN_MSG)
				{
					msg.append(NLS.bind("{0} {1}", Util.getString(e.getMessage(), ""), objectDescription));
					item.addWarningMessage(e.getMessage());
					if (validationStatus != VALIDATION_STATUS.ERROR)
						validationStatus = VALIDATION_STATUS.WARNING;
					continue;
				}
				else
				{
					switch (exType)
					{
					case OBJECT_EXISTS_IN_TARGET:
						msg.append(NLS.bind(Messages.MapperSAXHandler_92, objectDescription));
						break;
					case OBJECT_HAS_NO_DATELASTMODIFIED_PROPERTY:
						msg.append(NLS.bind(Messages.MapperSAXHandler_80, objectDescription));
						break;
					case RELATED_OBJECT_NOT_IN_TARGET:
					case RELATED_OBJECT_NOT_IN_TARGET_OR_IMPORT_DATA_SET:
						String[] infos = new String[3];
						infos[0] = objectDescription;
						String relatedObjectDescription = getObjectDescription(e.getRelatedObjectName(), e.getRelatedObjectID(), e.getRelatedObjectType());
						infos[1] = relatedObjectDescription;
						infos[2] = Util.getString(e.getRelationship(), "(Unknown)");
						msg.append(NLS.bind(Messages.MapperSAXHandler_96, infos));
						break;
					case OTHER:
						msg.append(NLS.bind(Messages.MapperSAXHandler_97, Util.getString(e.getMessage(), ""), objectDescription));
						break;
					case PROVIDE_OWN_ERROR_MSG:
						msg.append(NLS.bind("{0} {1}", Util.getString(e.getMessage(), ""), objectDescription));
						item.addWarningMessage(e.getMessage());
						break;
					default:
						// An unrecognized exception type aborts the whole operation instead of
						// being recorded on the item.
						throw new AbortOperationException(Messages.MapperSAXHandler_99);
					}
					logger.warn(msg.toString());
					if (item != null)
						item.addErrorMessage(msg.toString());
					validationStatus = VALIDATION_STATUS.ERROR;
				}
			} finally
			{
				if (module != null)
				{
					Perf.endSubOperation(this, "Deployment Modules", module.getDescriptiveName());
				}
			}
		}
		// With an empty modules vector, item stays null and no status is set.
		if (item != null)
			item.setValidationStatus(validationStatus);
	}

	/**
	 * Packages the available source data for each content element of the current object and passes it to the
	 * module's processContentTransfer.
	 *
	 * @param module Deployment module to be used for importing the ContentTransfer
	 */
	public void processContentElements(IDeploymentModuleIPO module)
	throws MappingException, AbortOperationException
	{
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
		if (ipo != null)
		{
			Properties props = ipo.getProperties();

			boolean hasContentElements = props.isPropertyPresent("ContentElements");
			if (hasContentElements)
			{
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
				// Each content element is passed to the module separately, with the dataset's
				// Content folder as the source root.
				int numItems = dol.size();
				for (int i = 0; i < numItems; i++)
				{
					ContentTransfer ct = (ContentTransfer) dol.get(i);
					ContentTransferData contentXfr = new ContentTransferData(this, module, getSourceContentFolderName(), "", ct);
					module.processContentTransfer(contentXfr);
				}
			}
		}
	}

	/**
	 * Returns the deployment data holding the IndependentlyPersistableObject currently being worked on.
	 *
	 * @return reference to the one IndependentlyPersistableObject representing the current configuration file entry
	 */
	@Override
	public IDeploymentDataIPO getDeploymentDataIPO()
	{
		return deploymentDataIPO;
	}

	/**
	 * Returns whether a related object exists in the target site's ECM domain.
	 *
	 * @param objectStore Object Store where the missing related object is expected to exist.
	 * @param objectID Object's GUID
	 * @param objectName Object name or class name.
	 * @param objectClass Class name to use if objectName is null.
	 * @param relatedObjectID Object's GUID
	 * @param relatedObjectName Object name
	 * @param relatedObjectClass Child object's class name, or parent object's relationship to the object
	 * (e.g. "owning class" of a dynamic referential containment relationship
	 * @param relationship Additional information related to the missing object, or the object.
	 * @throws ValidationException Thrown if the object does not exist in the target site's ECM domain.
	 */
	@Override
	public void verifyRelatedObjectExists(ObjectStore objectStore, String objectID, String objectName,
			String objectClass, String relatedObjectID, String relatedObjectName, String relatedObjectClass,
			String relationship)
	throws ValidationException
	{
		// The assertion only runs when assertions are enabled. setCEValidationType or
		// setPEValidationType must be called before this method.
		assert currentType != null : "currentType needs to be set to CE or PE prior to calling this method.";
		super.verifyRelatedObjectExists(currentType, objectStore, objectID, objectName,
				objectClass, relatedObjectID, relatedObjectName, relatedObjectClass, relationship);
	}

	/**
	 * Checks if an object with the given ID exists in the data set
	 *
	 * @param objectID ID of the object
	 * @return true if exists, otherwise false
	 */
	@Override
	public boolean verifyObjectExistsInDataSet(String objectID)
	{
		assert currentType != null : "currentType needs to be set to CE or PE prior to calling this method.";
		return super.verifyObjectExistsInDataSet(currentType, objectID);
	}

	/**
	 * Holds the temporary and passed validation item file settings and copies them to and from an operation.
	 */
	public class ValidationFileSettings
	{
		DeploymentOpValidate op = null;

		String tempValidationItemsFileName = null;
		BufferedWriter tempValidationItemsFileWriter = null;

		String passedValidationItemsFolderName = null;
		String basePassedValidationItemsFileName = null;
		Integer currentPassedValidationItemsFileNameOrdinal = 0;
		BufferedWriter passedValidationItemsFileWriter = null;

		public ValidationFileSettings(DeploymentOpValidate op)
		{
			this.op = op;
		}

		public void initializeValidationFileWriters(String reportFileName)
		throws AbortOperationException
				{
			try
			{
				File tempFile = Util.createTempFile("ValidationItems", ".xml");
				this.tempValidationItemsFileName = tempFile.getAbsolutePath();
				// The temporary items file is written as UTF-8. The writer stays open and is
				// handed to the operation through copySettingsToOperation.
				this.tempValidationItemsFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
				logger.debug("Created temporary file:  " + tempValidationItemsFileName);
			}
			catch (IOException e)
			{
				logger.debug("Creating temporary file failed:  " + tempValidationItemsFileName);
				throw new AbortOperationException(e);
			}
			// derive the folder for the passed objects files from the report file name
			int end = reportFileName.lastIndexOf('.');
			end = end < 0 ? reportFileName.length() : end;
			passedValidationItemsFolderName = reportFileName.substring(0, end);
			basePassedValidationItemsFileName = passedValidationItemsFolderName + File.separator + "Passed Assets Report ";
				}

		/**
		 * Only the file names and the temporary writer are copied. The passed-items writer and the
		 * ordinal counter stay in this object.
		 */
		public void copySettingsToOperation()
		{
			op.tempValidationItemsFileName = tempValidationItemsFileName;
			op.tempValidationItemsFileWriter = tempValidationItemsFileWriter;

			op.passedValidationItemsFolderName = passedValidationItemsFolderName;
			op.basePassedValidationItemsFileName = basePassedValidationItemsFileName;
		}

		public void copySettingsFromOperation()
		{
			tempValidationItemsFileName = op.tempValidationItemsFileName;
			tempValidationItemsFileWriter = op.tempValidationItemsFileWriter;

			passedValidationItemsFolderName = op.passedValidationItemsFolderName;
			basePassedValidationItemsFileName = op.basePassedValidationItemsFileName;
		}


	}

}
