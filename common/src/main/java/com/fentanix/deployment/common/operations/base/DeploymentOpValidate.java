package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PEDomain;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.ValidationHashMap;
import com.fentanix.deployment.common.ValidationItem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOpValidation;
import com.fentanix.deployment.engine.ValidationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * DeploymentOpValidate is the base class for all validation deployment
 * operations.
 */
public abstract class DeploymentOpValidate extends DeploymentOpWithCPEDomain
		implements IDeploymentOpValidation {
	private static BaseLogger logger = BaseLogger.getBaseLogger(DeploymentOpValidate.class, SubSystem.FDM);

	// Data map processor.
	protected IDataMapProcessor dmp = null;
	public IDataMapProcessor getDataMapProcessor()
	{
		return dmp;
	}
	
	// CE domain for P8 operations.
	protected CPEDomain ecmdom = null;

	// PE domains keyed by PE id.
	protected HashMap<Integer, PEDomain> pedom = new HashMap<Integer, PEDomain>();

	protected HashMap<String, Integer> cpToIR = new HashMap<String, Integer>();

	// Filename for the temporary XML file of validation items. This file will be
	// deleted after the validation process.
	protected String tempValidationItemsFileName = null;

	// Writes a validation item to the temporary XML file of validation items.
	protected BufferedWriter tempValidationItemsFileWriter = null;

	////////////////////////// Start Validation items //////////////////////
	private String validationImportOpType = null;
	private String reportFileNameCE = null;
	private String reportFileNamePE = null;
	protected ValidationItem validationItem = null; // validationItem to be processed
	public ValidationItem getValidationItem() {
		return validationItem;
	}

	public void setValidationItem(ValidationItem item) {
		this.validationItem = item;
	}
	
	// Hash to store a ValidationHashMap object for each object type being validated.
	protected HashMap<DeploymentConstants.VALIDATION_TYPE, ValidationHashMap> validationHashMapHash =
		  new HashMap<DeploymentConstants.VALIDATION_TYPE, ValidationHashMap>();

	/**
	  * Initialize the validation file writers. This method needs to be called once by the operation.
	  * 
	 * @throws AbortOperationException
	 */
	protected void initializeValidationFileWriters() throws AbortOperationException
	{
		// Repeat calls keep the existing writer and temporary file. A new file is created only
		// after deleteTempValidationItemsFile has cleared the writer.
		if (tempValidationItemsFileWriter != null)
			return;

		try
		{
			// Create a temporary file into which all the validation items will be written.
			File tempFile = Util.createTempFile("ValidationItems", "xml");
			// The name is recorded before the stream is opened, so the debug message in the catch
			// block can show it.
			tempValidationItemsFileName = tempFile.getAbsolutePath();
			tempValidationItemsFileWriter = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(tempFile), "UTF-8"));
			logger.debug("Created temporary file: " + " " + tempValidationItemsFileName);
		}
		catch (IOException e)
		{
			logger.debug("Creating temporary file failed: " + " " + tempValidationItemsFileName);
			throw new AbortOperationException(e);
		}

		String reportFileName = getReportFileNameCE();
		// The folder for passed assets is the CE report path without its extension, and the base
		// name sits inside it. For example, "C:\ds\report.xml" gives the folder "C:\ds\report" and
		// the base "C:\ds\report\Passed Assets Report ". getReportFileNameCE always returns a file
		// name with an extension, so a dot is found.
		passedValidationItemsFolderName = reportFileName.substring(0, reportFileName.lastIndexOf("."));
		basePassedValidationItemsFileName = passedValidationItemsFolderName + File.separator + "Passed Assets Report ";
	}

	/**
	 * Closes the temporary and passed validation items writers that the fields hold.
	 */
	protected void closeValidationItemsFileWriters() throws IOException
	{
		if (tempValidationItemsFileWriter != null)
			tempValidationItemsFileWriter.close();
		if (passedValidationItemsFileWriter != null)
			passedValidationItemsFileWriter.close();
	}

	/**
	 * Delete the temporary validation items file
	 * 
	 * @return true if file deleted, false otherwise
	 * @throws AbortOperationException
	 */
	protected boolean deleteTempValidationItemsFile() throws AbortOperationException
	{

		// This returns false when no temporary file was created or when it has already been
		// deleted.
		if (tempValidationItemsFileName == null || tempValidationItemsFileName.length() == 0)
			return false;

		try
		{
			// If there's still a handle on the temporary file 
			// to write the validation items, close it now.
			if (tempValidationItemsFileWriter != null)
			{
				// The writer is closed before deleting, because on some platforms a file with an
				// open handle cannot be deleted.
				tempValidationItemsFileWriter.close();
				// Clearing the writer lets a later call to initializeValidationFileWriters start a
				// fresh file.
				tempValidationItemsFileWriter = null;
			}

		}
		catch (IOException e)
		{
			logger.debug("Unable to close the temporary file: " + " " + tempValidationItemsFileName);
			throw new AbortOperationException(e);
		}

		// Delete the temporary XML file.
		logger.debug("Deleting temporary file: " + " " + tempValidationItemsFileName);
		File tempFile = new File(tempValidationItemsFileName);
		boolean bDeleted = tempFile.delete();
		// If it was deleted, change the name of the file to avoid reusing it by accident
		if (bDeleted)
			tempValidationItemsFileName = null;
		// When deletion fails, the name is kept so that a later call can try again.
		return bDeleted;
	}

	// Base file name for writing assets that passed validation.
	protected String basePassedValidationItemsFileName = null;
	protected String passedValidationItemsFolderName = null;
	public static int VALIDATION_PASSED_ASSETS_FILE_LIMIT = 2000;
	public String getBasePassedValidationItemsFileName()
	{
		return basePassedValidationItemsFileName;
	}
	
	/**
	 * initializeValidationFileWriters must have run first, because it sets the folder and the base
	 * name. mkdir creates a single level only, and a failure aborts the operation.
	 */
	public String getPassedValidationItemsFileName() throws AbortOperationException
	{
		if (!Util.isValidFolder(passedValidationItemsFolderName))
		{
			File passedAssetsFolder = new File(passedValidationItemsFolderName);
			if (!passedAssetsFolder.mkdir())
			{
				String msg = NLS.bind(Messages.Util_9, passedValidationItemsFolderName);
				throw new AbortOperationException(msg);
			}
		}
		// The ordinal is padded to four digits, so ordinal 7 gives "Passed Assets Report
		// 0007.xml". Values of 10000 and above simply print more digits.
		NumberFormat formatter = new DecimalFormat("0000");
		return basePassedValidationItemsFileName + formatter.format(currentPassedValidationItemsFileNameOrdinal) + ".xml";
	}
	
	// The ordinal number of the current file to which passed assets are written.
	protected Integer currentPassedValidationItemsFileNameOrdinal = 0;
	public Integer getCurrentPassedValidationItemsFileNameOrdinal()
	{
		return currentPassedValidationItemsFileNameOrdinal;
	}

	public void setCurrentPassedValidationItemsFileNameOrdinal(
			Integer currentPassedValidationItemsFileNameOrdinal)
	{
		this.currentPassedValidationItemsFileNameOrdinal = currentPassedValidationItemsFileNameOrdinal;
	}
	
	// Writes validation items that passed validation to the passed assets file.
	protected BufferedWriter passedValidationItemsFileWriter = null;
	public BufferedWriter getPassedValidationItemsFileWriter()
	{
		return passedValidationItemsFileWriter;
	}
	public void setPassedValidationItemsFileWriter(
			BufferedWriter passedValidationItemsFileWriter)
	{
		this.passedValidationItemsFileWriter = passedValidationItemsFileWriter;
	}
	
	///////////// Methods to access validation data structures //////////
	public CPEDomain getCPEDom()
	{
		return cpedom;
	}
	
	/**
	 * Gets the failures limit
	 * 
	 * @return limit of failures value
	 */
	public Long getAnalysisFailuresLimit()
	{
		return options.getFailureLimit();
	}

	/**
	 * Gets the XML file containing the data set
	 * 
	 * @return file name for the data set
	 */
	public String getDeployDataSetXMLFile()
	{
		// For example, a data set "C:\ds" gives "C:\ds\deployDataSet1.xml".
		return getDeployDataSet() + File.separator + "deployDataSet1.xml";
	}

	/**
	 * Gets the name of the data set
	 * 
	 * @return name of the data set
	 */
	public String getDeployDataSet()
	{
		return options.getDeployDataSet();
	}

	public String getValidationImportOpType()
	{
		return validationImportOpType;
	}
	
	// ///////// Constructors of validation operations /////////////
	/**
	 * Constructs an validation operation from definition in the specified DOM
	 * node.
	 * 
	 * @param opType
	 *            the operation type
	 * @param node
	 *            the parent of node to be processed
	 */
	protected DeploymentOpValidate(IEnums.InternalOpType opType, Node node)
			throws XPathExpressionException, AbortOperationException
	{
		super(opType, node);
	}

	/**
	 * Constructs an validation operation
	 * 
	 * @param opType
	 *            the operation type
	 */
	protected DeploymentOpValidate(IEnums.InternalOpType opType) {
		super(opType);
	}

	/**
	 * Returns the CE report file name for the given file name and data set.
	 */
	public static String getReportFileNameCE(String fileName, String deployDataSet)
	{
		// "_default" names the report after the data set folder. For example, "C:\sets\myset.v1"
		// gives "C:\sets\myset.v1\myset.xml". If the folder name has no dot, or its only dot comes
		// first, the report is named "_default.xml".
		if ("_default".equals(fileName))
		{
			File df = new File(deployDataSet);
			String name = df.getName();
			if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
			else
			name = fileName;
			fileName = deployDataSet + File.separator + name + ".xml";
		}
		else
		{
			File f = new File(fileName);
			// A name without an extension gets ".xml", and a relative name is placed under the
			// data set folder. For example, "rep" becomes "<dataset>\rep.xml".
			if (f.getName().lastIndexOf('.') == -1)
			{
				fileName += ".xml";
			}
			if (!f.isAbsolute())
			{
				fileName = deployDataSet + File.separator + fileName;
			}
		}
		logger.debug("CE report file name: " + fileName);
		return fileName;
	}
	public String getReportFileNameCE()
	{
		// The name is computed once from the options. Changes to the options after the first call
		// are not seen.
		if (reportFileNameCE == null)
			reportFileNameCE = getReportFileNameCE(options.getReportFileName(), options.getDeployDataSet());
		return reportFileNameCE;
	}	

	/**
	 * Returns the PE report file name, derived from the CE report file name.
	 */
	public String getReportFileNamePE()
	{
		if (reportFileNamePE == null)
		{
			// This reads the cached CE field directly, so getReportFileNameCE() must have run
			// before the first call.
			reportFileNamePE = Util.appendTextToFileName(reportFileNameCE, "PE");
			logger.debug("PE report file name: " + reportFileNamePE);
		}
		return reportFileNamePE;
	}

	///////////// Methods which may be called by subclasses ////////////
	/**
	 * Gets an instance of the ValidationHashMap corresponding to the given object type.
	 * If the instance hasn't been created yet, creates a new one and returns it.
	 * 
	 * @param type
	 *            The type of object type for which the ValidationHashMap is to be acquired.
	 * @return The ValidationHashMap instance for the given type.
	 */
	public ValidationHashMap getValidationHashMap(DeploymentConstants.VALIDATION_TYPE type)
	{
		// Each type gets one map, created lazily and built from the options as they stand on first
		// use.
		if (validationHashMapHash.get(type) == null)
			validationHashMapHash.put(type, new ValidationHashMap(getTreeLocation(), options.getEnvironment(),
				options.getDeployDataSet(), options.getUpdateOption(), options.getGenerateDetailedReport(), type));

		return validationHashMapHash.get(type);
	}
	
	/**
	 *  Write the validation results to the report file.
	 */
	protected void writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE type, String reportFileName, String linkedReportFileName)
		throws AbortOperationException
	{
		// Get the relevant ValidationHashMap object from the hash cache
		ValidationHashMap validationHashMap = getValidationHashMap(type);

		// Set meta data on validation hash map
		validationHashMap.setLinkedFileName(linkedReportFileName);
		// The names and the ordinal must be set before writeXML, which uses them. The ordinal is
		// taken as it stands at this moment.
		validationHashMap.setReportFileName(reportFileName);
		validationHashMap.setBasePassedAssetsFileName(
			basePassedValidationItemsFileName);
		// This passes the ordinal of the file currently being written.
		validationHashMap.setPassedAssetsFileNameOrdinal(
			currentPassedValidationItemsFileNameOrdinal);

		// Write XSL to the report file
		if (options.getEnvironment() != null) // Standard package
			Util.extractResourceFile2(this, validationHashMap.getXSLFile(), reportFileName);
		else // Common package
			Util.extractResourceFileFromCommonPackage(validationHashMap.getXSLFile(), reportFileName);

		// Append items from the temporary validation items file to the XML file
		validationHashMap.writeXML(
			null, 0, reportFileName, tempValidationItemsFileName);
	}
    
   /**
	 * Retrieves the connection for the requested object store id.
	 * @param objectStoreId The object store id to retrieve the connection for.
	 * @return an object store for the given id, or null if there is no CE domain
	 * @throws AbortOperationException 
	 */
	public ObjectStore connectToObjectStore(String objectStoreId) throws AbortOperationException
	{
		try
		{
			// Without a CE domain this returns null without connecting. Any failure while
			// connecting is reported as an AbortOperationException naming the object store id.
			if (cpedom == null)
				return null;
			
			logger.debug("Retrieving object store " + objectStoreId);
			ObjectStore objectStore = cpedom.connectObjectStore(objectStoreId);
			logger.debug("Successfully retrieved object store.");
	
			return (objectStore);
		}
		catch (Exception e)
		{
			String msg =
					NLS.bind(Messages.ExportDataProcessor_72,
						objectStoreId);
			throw new AbortOperationException(msg);
		}
	}
   
	/**
	  * Used to validation if an object exists(create), exists and will be updated (update) or doesn't exist and will be created.
	  * The results of the validation (success, error, or warning) is recorded in the passed in ValidationItem object.
	  * <p>
	  * If the item's DateLastModified is not null, then the 'DateLastModified' property of the object is checked to determine if the source object
	  * is newer (later timestamp) than the target object.
	  */
   public void performStandardValidation(InstantiatingScope scope, ValidationItem item)
   	throws AbortOperationException
   {
      // The status starts as SUCCESS and is downgraded by the handlers below. A null item is
      // neither checked nor given a status.
      ValidationItem.VALIDATION_STATUS validationStatus = ValidationItem.VALIDATION_STATUS.SUCCESS;

		try
		{
			if (item != null)
			{
				// This sets validationImportOpType as a side effect, and the item's import type is
				// copied from it below. The shared field is overwritten for every item.
				assessObjectExistenceOrUpdate(scope, item.getID(), item.getName(), item.getClassName(),
					item.getDateLastModified());
			}
		}
		catch (ValidationException e)
		{
			StringBuilder msg = new StringBuilder();
			String objectDescription = getObjectDescription(
			e.getOffendingObjectName(), e.getOffendingObjectID(), e.getOffendingObjectType());
			
			ValidationException.ExceptionType exType = e.getExceptionType();
			if (exType == ValidationException.ExceptionType.OBJECT_NOT_NEWER)
			{
				msg.append(NLS.bind(Messages.MapperSAXHandler_81, objectDescription));
				item.addWarningMessage(msg.toString());
				validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
			}
			else if (exType == ValidationException.ExceptionType.OBJECT_HAS_NOT_BEEN_MODIFIED)
			{
				msg.append(NLS.bind(Messages.MapperSAXHandler_83, objectDescription));
				item.addWarningMessage(msg.toString());
				validationStatus = ValidationItem.VALIDATION_STATUS.WARNING;
			}
			else
			{
				switch (exType)
				{
					case OBJECT_EXISTS_IN_TARGET:
						// The object already exists.
						msg.append(NLS.bind(Messages.MapperSAXHandler_92, objectDescription));
						break;
					case OBJECT_HAS_NO_DATELASTMODIFIED_PROPERTY:
						// The object being created has no DateLastModified property.
						msg.append(NLS.bind(Messages.MapperSAXHandler_80, objectDescription));
						break;
					case TARGET_OBJECT_HAS_INVALID_DATELASTMODIFIED:
						// To-be updated object has DateLastModified in invalid format 
						msg.append(NLS.bind(Messages.MapperSAXHandler_82, objectDescription));
						break;
					case OTHER:
						msg.append(NLS.bind(Messages.MapperSAXHandler_97,
							Util.getString(e.getMessage(), ""), objectDescription));
						break;
					// Any other exception type ends the whole operation instead of marking only
					// this item.
					default:
						// The exception was not processed.
						throw new AbortOperationException(Messages.MapperSAXHandler_99);
				}
				// Any of the above exceptions is recorded as an error.
				item.addErrorMessage(msg.toString());
				validationStatus = ValidationItem.VALIDATION_STATUS.ERROR;
			}
		}

		// The item can be null in the case of objects that don't get "validated"
		if (item != null)
		{
			// Record the results of the validation.
			item.setValidationStatus(validationStatus);
			
			// Also record what import operation would be performed on this object were deployment to take place.
			item.setImportType(validationImportOpType);
		}
   }
   
	/**
	 * Verifies that the related object exists in the target object store or,
	 * when validating for import, in the data set.
	 * @param type the validation type of the data set to check
	 * @param objectStore ObjectStore to check
	 * @param objectID StringValue of the object Id
	 * @param objectName StringValue of the object Name
	 * @param objectClass StringValue of class name
	 * @param relatedObjectID StringValue of related object Id
	 * @param relatedObjectName StringValue of related object Name
	 * @param relatedObjectClass StringValue of related object class name 
	 * @param relationship String value indicating the relationship to verify
	 * @throws ValidationException
	 */
   public void verifyRelatedObjectExists(DeploymentConstants.VALIDATION_TYPE type, ObjectStore objectStore,
      String objectID, String objectName, String objectClass, String relatedObjectID,
      String relatedObjectName, String relatedObjectClass, String relationship)
      throws ValidationException
   {
		ValidationHashMap validationHashMap = getValidationHashMap(type);

		// When validating for import, and the related object is not yet in the
		// target object store, we'll check the dataset also.
		// Also see: verifyObjectExistsInDataSet
		if (getInternalOpType() == IEnums.InternalOpType.VALIDATE_FOR_IMPORT)
		{
	      // The data set is checked first. When the related object is in the data set, the object
	      // store lookup is short-circuited.
	      if (!validationHashMap.containsItem(relatedObjectID) &&
		      !ECMDomain.verifyObjectExists(objectStore, relatedObjectClass,
			      relatedObjectID))
	      {
		      // The related object is in neither the data set nor the target.
		      throw new ValidationException(
			      ValidationException.ExceptionType.RELATED_OBJECT_NOT_IN_TARGET_OR_IMPORT_DATA_SET,
			      objectID, objectName, objectClass,
			      relatedObjectID, relatedObjectName, relatedObjectClass,
			      relationship);
	      }
		}
		else // Otherwise only the target is checked.
		{
			if (!ECMDomain.verifyObjectExists(objectStore, relatedObjectClass, relatedObjectID))
			{
				throw new ValidationException(
					ValidationException.ExceptionType.RELATED_OBJECT_NOT_IN_TARGET,
					objectID, objectName, objectClass,
					relatedObjectID, relatedObjectName, relatedObjectClass,
					relationship);
			}
		}
   }
   
   /**
    * Only items collected in the map for the given type are considered.
    */
   public boolean verifyObjectExistsInDataSet(DeploymentConstants.VALIDATION_TYPE type, String objectID)
   {
	   ValidationHashMap validationMap = getValidationHashMap(type);
	   return (validationMap.containsItem(objectID));
   }
   
	/**
	  * Returns a description string of an object given some of the object's properties.
	  */
	protected String getObjectDescription(String name, String id, String type)
	{
		StringBuilder desc = new StringBuilder();

		// With a name, the three-value message is used; otherwise the id and type alone are used.
		// A null id or type is replaced by a placeholder text.
		if (name != null && !name.isEmpty())
		{
			String[] values = { name, Util.getString(id, "(Unknown id)"), Util.getString(type, "(Unknown type)") };
			desc.append(NLS.bind(Messages.MapperSAXHandler_103, values));
		}
		else
		{
			String[] values = { Util.getString(id, "(Unknown id)"), Util.getString(type, "(Unknown type)") };
			desc.append(NLS.bind(Messages.MapperSAXHandler_102, values));
		}
		return desc.toString();
	}
	
	/**
	 * Any failure, including a missing CE domain, yields null, so callers must handle a null
	 * store.
	 */
	public ObjectStore retrieveObjectStore(String osName)
	{
		try
		{
			return cpedom.connectObjectStore(osName);
		}
		catch (Throwable e)
		{
			return null;
		}
	}
	
	/**
	 * This returns false when there is no CE domain to ask.
	 */
	public boolean verifyPrincipalExists(String dn, String shortName, String sid)
	{
		if (cpedom != null)
			return cpedom.verifyPrincipalExists(dn, shortName, sid);
		else
			return false;
	}
   
   // Used for caching the object store for later retrieval
   private ObjectStore objectStore = null;
   
	/**
	 * Determines the import operation for the object according to the update
	 * option, and fails validation when the object may not be imported.
	 * 
	 * @throws ValidationException
	 * @throws AbortOperationException 
	 */
	public void assessObjectExistenceOrUpdate(InstantiatingScope scope, String objectID, String objectName,
		String objectClass, Date objectDateLastModified)
		throws ValidationException, AbortOperationException
	{
		// Determines whether the given object exists in the target Object Store.
		boolean existsInObjectStore = !ECMDomain.verifyObjectDoesNotExist(scope, objectClass, objectID);

		// For any other update option, validationImportOpType keeps the value left by the previous
		// object.
		ImportOptionSet.UpdateOption importUpdateOption = options.getUpdateOption();

		// If "Update not allowed" option:
        if (importUpdateOption == ImportOptionSet.UpdateOption.UpdateNotAllowed)
        {
        	// Set the validation import operation type.
        	validationImportOpType = "Create";
        	
        	// If the object already exists then the validation fails.
            if (existsInObjectStore)       		
                throw new ValidationException(ValidationException.ExceptionType.OBJECT_EXISTS_IN_TARGET,
                	objectID, objectName, objectClass);
        }
        else if (importUpdateOption == ImportOptionSet.UpdateOption.UpdateAlways)
        {
        	// Set the validation import operation type.
           if (existsInObjectStore)
              validationImportOpType = "Update";
           else
              validationImportOpType = "Create";
        }
        else if (importUpdateOption == ImportOptionSet.UpdateOption.UpdateIfNewer)
        {
           // With UpdateIfNewer, an existing object is updated only when the source is strictly
           // newer. A source without DateLastModified is skipped and reported as a warning.
           if (existsInObjectStore)
           {
              validationImportOpType = "Update";
              // object slated to update.
              
              if (objectDateLastModified == null || objectDateLastModified.equals(""))
              {
                 // No source date to compare; the object is skipped.
              validationImportOpType = "Skip";
              throw new ValidationException(ValidationException.ExceptionType.OBJECT_HAS_NOT_BEEN_MODIFIED,
                                            objectID, objectName, objectClass);
              }
              
              // When the target has no DateLastModified, the import type stays "Update" and
              // validation passes without comparing dates.
              Date targetDLM = ECMDomain.getDateLastModified(scope, objectClass, objectID);
              if (targetDLM == null || targetDLM.equals(""))
              {
                 // No target date to compare against.
                 return;                  
              }
              
              // An equal timestamp also counts as not newer. A source at 10:00 against a target at
              // 10:00 is skipped, while a source at 10:01 is updated.
              if (targetDLM.equals(objectDateLastModified) ||
                  targetDLM.after(objectDateLastModified))
              {
                 // Object must be newer than the one to be updated.
                 validationImportOpType = "Skip";
                 throw new ValidationException(ValidationException.ExceptionType.OBJECT_NOT_NEWER,
                          objectID, objectName, objectClass);
              }
           }
           else
              validationImportOpType = "Create";
        }
	}
   
	public InstantiatingScope getInstantiatingScope(IndependentlyPersistableObject ipo)
   {
      // Marking sets are scoped to the domain, not to an object store, and this result is never
      // cached.
      if (ipo instanceof MarkingSet)
         return cpedom.getDomain(false);
      
      // Cache this for later retrieval
      if (objectStore == null)
         objectStore = retrieveObjectStore(ipo.getObjectReference().getObjectStoreIdentity());
      
      // The store of the first non-MarkingSet object is cached and returned for every later
      // object, whatever that object's store identity is. A null from retrieveObjectStore is not
      // cached, so the lookup is repeated on the next call.
      return objectStore;
   }
}
