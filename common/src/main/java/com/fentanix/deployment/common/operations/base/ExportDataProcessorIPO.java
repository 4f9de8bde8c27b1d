package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.DocumentClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyDefinitionObject;
import com.fentanix.api.admin.ReplicableClassDefinition;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.SpecialPrincipal;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.DocumentState;
import com.fentanix.api.imex.ExportStream;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ImportStream;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyDependentObjectList;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyString;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.SecurityTemplate;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.ECMDomain;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.ExportObjectList;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Perf;
import com.fentanix.deployment.common.Registry;
import com.fentanix.deployment.common.ValidationHashMap;
import com.fentanix.deployment.common.ValidationItem;
import com.fentanix.deployment.common.operations.RetrieveObjectStoreInfoFromDeployDataSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvert;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Walks an exported data set object by object. Depending on the operation, it validates each
 * object, registers source values for half maps, or rewrites principals and object store, storage
 * area and storage policy references before writing the object to a converted data set.
 */
public class ExportDataProcessorIPO implements IEnums
{
    /** The associated executor.  */
    protected Executor executor = null;

    protected IProgressMonitor monitor = null;
    
    protected String[] passwords = null;
    
    /** Maximum number of warnings written to the main report file. */
    private static final int MAX_WARNINGS_IN_MAIN_FILE = 20;
    
    /** XML property name for ICN entry template object store */
    private static final String ICN_ENTRY_TEMPLATE_OBJECT_STORE_NAME_PROPERTY = "EntryTemplateObjectStoreName";

    /**  Reference to the logger associated with this class. */
    private static BaseLogger logger = BaseLogger.getBaseLogger(ExportDataProcessorIPO.class,
        SubSystem.FDM);

    /**  Constructor. */
    public ExportDataProcessorIPO(Executor executor, IProgressMonitor monitor, String ... passwords)
    {
        this.executor = executor;
        this.monitor = monitor;
        this.passwords = passwords;
    }
    
	/**
	 * Cancellation is checked between steps throughout. With no monitor it never fires.
	 */
	protected void checkCancelButton() throws AbortOperationException {
		if ((monitor != null) && monitor.isCanceled()) {
			AbortOperationException abort = new AbortOperationException(Messages.ExportDataProcessor_110);
			throw abort;
		}
	}

    /**
     * Progress text is dropped when there is no monitor and after cancellation.
     */
    protected void updateProgressStatus(String msg) {
    	if ((monitor != null) && !monitor.isCanceled()) {
    		monitor.subTask(msg);
    	}
    }
    
    /**
     * Opens a Export Data file and processes each Independently
     * Persistable Object in the Export file.
     * 
     * @param baseOp DeploymentOp object to be performed.
     * @param dataIPO ExportData object.
     * @param origExportFile File path of the Export file the
     *            data is coming from.
     */
    public void processDataSetXMLFile(DeploymentOp baseOp,
            IDeploymentDataIPO dataIPO, String origExportFile) throws Exception
    {
    	String newExportFile = "";
        // The object list is read in full, and closed, before the export file is opened. The
        // validation map therefore knows every exported id before the first object is validated.
        if (baseOp instanceof DeploymentOpValidate) {
			logger.debug("Reading object ids from ObjectList.xml file");
			DeploymentOpValidate valOp = (DeploymentOpValidate) baseOp;
			ValidationHashMap validationMap = valOp.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
			// Locate the ObjectList file name.  If the setup import preparation worked correctly
			// we should have a deploy data set at this point.
			String objectListFilename =
					valOp.getDeployDataSet() + File.separator + ExportObjectList.getDefaultFilename();
			// Populate the validation object map (so the import validator can reference the object ids)
			ExportObjectList objectList = ExportObjectList.getObjectListToRead(objectListFilename);
			try {
				ExportObjectList.Item item = null;
				while ((item = objectList.readNextItem()) != null) {
					checkCancelButton();
					validationMap.addItem(item.objectId, null);
				}
			}
			finally {
				objectList.close();
			}
		}
    	ImportStream importStream = new ImportStream(getInputStream(origExportFile), "ExportedObjects");
        ImportReader importReader = new ImportReader(importStream);
        ExportStream exportStream = null;
        ExportWriter exportWriter = null;
        if (baseOp instanceof IDeploymentOpConvertIPO){
        	newExportFile = ((IDeploymentOpConvertIPO)baseOp).getConvertedDeployDataSetName();
            try {
                exportStream = new ExportStream(getOutputStream(newExportFile), "ExportedObjects");
                exportWriter = new ExportWriter(exportStream);
            } catch (Exception e) {
                importStream.close();
                if (exportStream != null)
                	exportStream.close();
                throw e;
            }
        }
        try {
	        // Objects are read ten at a time. A null or empty batch ends the loop.
	        ReaderWriterObject objs[] = importReader.readObjects(10);

	        while (objs != null && objs.length > 0) {
	            for (int lp = 0; lp < objs.length; lp++)
	            {
	                ReaderWriterObject readerWriter = objs[lp];
	
	                IndependentlyPersistableObject io =
	                    readerWriter.getObject();
	
	                // This is stored before any processing so the catch blocks below can name the
	                // class and id of the object being handled when a failure occurs.
	                dataIPO.setIndependentlyPersistableObject(io);
	            	checkCancelButton();
	
	                Perf.beginOperation(baseOp);
	                Perf.beginSubOperation(baseOp, "By Class", io.getClassName());
	
	                Vector<String> classList = ECMDomain.getClassList(io);
	                
	                //Validation is on a per io basis since we need the object store
	                if (baseOp instanceof DeploymentOpValidateIPO) {
	                    DeploymentOpValidateIPO opVal = (DeploymentOpValidateIPO) baseOp;
	                    ObjectStore targetObjectStore = null;
	                    /*
	                     * Process the object store reference (if any).
	                     */
	                    String targetObjectStoreId = io.getObjectReference().getObjectStoreIdentity();
	                    if (targetObjectStoreId != null && !targetObjectStoreId.isEmpty())
	                    {
	                    	targetObjectStore = opVal.connectToObjectStore(targetObjectStoreId);
	                    }
	                    InstantiatingScope is = targetObjectStore;
	                    // Marking sets are always validated against the domain, as is any object
	                    // whose reference carries no object store id.
	                    if (is == null || io instanceof MarkingSet)
	                    {
	                        is = opVal.cpedom.getDomain(false);
	                    }
	                   	ValidationItem item = opVal.getValidationItem(io);

	                    opVal.performStandardValidation(is, item);

	                    opVal.validateObjectReferences(io, item);
	                    // Workflow definitions and class workflow subscriptions each get one extra
	                    // check, chosen by exact class name.
	                    if (io.getClassName().equals("WorkflowDefinition"))
	                    {
	                    	opVal.validateWFDefTransfer(io, item);
	                    }
	                    else if (io.getClassName().equals("ClassWorkflowSubscription"))
	                    {
	                    	opVal.validateWFSubscriptionUpdate(io, item);
	                    }
	                }
	                else if (baseOp instanceof DeploymentOpValidateIPOXML) {
	                    DeploymentOpValidateIPOXML opVal = (DeploymentOpValidateIPOXML) baseOp;
	                    ObjectStore targetObjectStore = null;
	                    /*
	                     * Process the object store reference (if any).
	                     */
	                    String targetObjectStoreId = io.getObjectReference().getObjectStoreIdentity();
	                    if (targetObjectStoreId != null && !targetObjectStoreId.isEmpty())
	                    {
                        	targetObjectStore = opVal.connectToObjectStore(targetObjectStoreId);
	                    }
	                    InstantiatingScope is = targetObjectStore;
	                    // The same scope rule applies as in the DeploymentOpValidateIPO branch
	                    // above.
	                    if (is == null || io instanceof MarkingSet)
	                    {
	                        is = opVal.cpedom.getDomain(false);
	                    }
	                   	ValidationItem item = opVal.getValidationItem(io);

	                    opVal.performStandardValidation(is, item);

	                    opVal.validateObjectReferences(io, item);
	                    if (io.getClassName().equals("WorkflowDefinition"))
	                    {
	                    	opVal.validateWFDefTransfer(io, item);
	                    }
	                    else if (io.getClassName().equals("ClassWorkflowSubscription"))
	                    {
	                    	opVal.validateWFSubscriptionUpdate(io, item);
	                    }
					}
	
	                // IMPORTANT:  this section must be before the generic mapping section to ensure that
					// this gets performed for this opType regardless of whether there is a deploymentModule
					// for this object or not.
					if (baseOp instanceof DeploymentOpCreateHalfMap &&
							((DeploymentOpCreateHalfMap)baseOp).getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
						{
						}
					else
					{
						/*
						 * Process the grantee (if any).
						 */
		                logger.debug( "Processing Grantee (Permission) Data.");
	                    // Grantee and owner processing is skipped only for object-store half maps.
	                    // Every other operation, including principal half maps, goes through it.
	                    processGrantee(baseOp, io);
	                    
	                    checkCancelButton();

	                    logger.debug( "Processing Default Instance Grantee (Permission) Data.");
	                    processDefaultInstanceGrantee(baseOp, io);
	                    
	                    checkCancelButton();
	                    
	                    logger.debug( "Processing Template Grantee (Permission) Data.");
	                    processTemplateGrantee(baseOp, io);
	                    
	                    checkCancelButton();

	                    /*
	    	             * Process the owner (if any).
	    	             */
						logger.debug( "Processing Owner Data.");
	    	            processOwner(baseOp, io);
	    	            
	                    checkCancelButton();
	                    
	    	            logger.debug( "Processing Default Instance Owner Data.");
	    	            processDefaultInstanceOwner(baseOp, io);
					}
	    	            
					checkCancelButton();
					
					// This section must be after the section above that processes GranteeName property.
					if (baseOp instanceof IDeploymentOpConvert){
						logger.debug( "Processing Object Store References.");
						IDeploymentOpConvert convertOp = (IDeploymentOpConvert)baseOp;
						IDataMapProcessor dmp = convertOp.getDataMapProcessor();
						if (convertOp.getUsesStorageAreaMap() || convertOp.getUsesStoragePolicyMap())
						{
							// Storage areas and policies are mapped before object store
							// references. The storage maps are looked up by the object store id
							// read from the object's own reference, and
							// processAllObjectStoreReferences then sets the destination id on that
							// same reference.
							processAllStorageAreasAndPolicies(dmp, io, exportWriter, convertOp.getUsesStorageAreaMap(), convertOp.getUsesStoragePolicyMap());
						}
						processAllObjectStoreReferences(dmp, io, exportWriter);						
					}
					else if (baseOp instanceof RetrieveObjectStoreInfoFromDeployDataSet)
					{
						logger.debug( "Retrieving Object Store References.");
						RetrieveObjectStoreInfoFromDeployDataSet retrieveOSHMOp = (RetrieveObjectStoreInfoFromDeployDataSet)baseOp;
						Registry reg = retrieveOSHMOp.getRegistry();
						getAllObjectStoreReferences(reg, io);
						
						if (retrieveOSHMOp.getIncludeStorageAreas() || retrieveOSHMOp.getIncludeStoragePolicies())
						{
							getAllStorageAreasAndPolicies(reg, io,
															retrieveOSHMOp.getIncludeStorageAreas(), retrieveOSHMOp.getIncludeStoragePolicies());
						}
					}

					/*
	                 * Process all mappable objects.
	                 */
					logger.debug("Processing Mappable Objects.");
	                Iterator<String> iter = classList.iterator();
	                while (iter.hasNext())
	                {
	                	checkCancelButton();

	                	String className = iter.next();
	                    // Only classes that have a deployment module for this operation type are
	                    // passed on. The rest of the class list is ignored.
	                    if (executor.getModuleLoader().isDeploymentModuleIPO(className,
	                        baseOp.getOperationType()))
	                    {
	                        processMappableObject(baseOp, className, io);
	                    }
	                }
	                /*
	                 * When validating for import, record the validation result of this object
	                 * in the passed items and report files.
	                 */
	                if (baseOp.getInternalOpType() == IEnums.InternalOpType.VALIDATE_FOR_IMPORT)
					{
						if (baseOp instanceof DeploymentOpValidateIPOXML) {
							DeploymentOpValidateIPOXML valOp = (DeploymentOpValidateIPOXML) baseOp;
							ValidationHashMap validationMap = valOp.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
							ValidationItem item = valOp.getValidationItem(io);
							valOp.computeEstimatedSize(io, item);
							ValidationItem.VALIDATION_STATUS validationStatus = item.getValidationStatus();
							// increment success count if validation status is success or warning as we always import parent to get
							// child objects too. However, if parent is itself in conflict and it fails to import, child objects
							// will not be imported.
							if (validationStatus == ValidationItem.VALIDATION_STATUS.SUCCESS)
								baseOp.getStatus().incrementSuccessCount();
							else if (validationStatus == ValidationItem.VALIDATION_STATUS.WARNING)
							{
								// Warnings are counted as successes too, so the success count used
								// to split the passed-items file includes them.
								baseOp.getStatus().incrementWarningCount();
								baseOp.getStatus().incrementSuccessCount();
							}
							else
								baseOp.getStatus().incrementFailCount();
							updateProgressStatus(NLS.bind(Messages.ExportDataProcessor_112,baseOp.getStatus().getSuccessCount(),baseOp.getStatus().getFailCount()));				
							validationMap.updateValidationInfo(item);
							
							// Write to the passed items file as soon as possible to limit the potential
							// loss of passed items data should the import validate process be aborted
							// due to reaching the analysis failures limit or due to something else.
							if (validationStatus != ValidationItem.VALIDATION_STATUS.ERROR)
							{
								// Beginning of process passed validation items.
								// If reach this point and the passed validation items file is not yet open,
								// then we want to open it.
								if (valOp.passedValidationItemsFileWriter == null)
								{
									File passedFile = null;
									try
									{
										// An ordinal of 0 means this operation has not opened a
										// passed-items file yet. Numbering then continues one past
										// the ordinal read through DeploymentOpValidate.
										if (valOp.currentPassedValidationItemsFileNameOrdinal == 0)
											valOp.currentPassedValidationItemsFileNameOrdinal =
												((DeploymentOpValidate)valOp).currentPassedValidationItemsFileNameOrdinal + 1;
							
										// Open the passedValidationItemsFile.
										String passedFileName = valOp.getPassedValidationItemsFileName();
										validationMap.startPassedValidationXMLFile(passedFileName,
												(valOp.options.getEnvironment() != null ? true : false));
										passedFile = new File(passedFileName);
										// The file is opened in append mode, so nothing already in
										// it is truncated.
										valOp.passedValidationItemsFileWriter = new BufferedWriter(
												new OutputStreamWriter(new FileOutputStream(passedFile, true),
														"UTF-8"));
										logger.debug("Created Passed Assets analysis data file:  " +
												passedFile.getAbsolutePath());
										validationMap.setReportFileName(valOp.getReportFileNameCE());
										validationMap.setBasePassedAssetsFileName(valOp.getBasePassedValidationItemsFileName());
										validationMap.setPassedAssetsFileNameOrdinal(valOp.getCurrentPassedValidationItemsFileNameOrdinal());
										// Output header to passedValidationFileName
										valOp.passedValidationItemsFileWriter.write(
											validationMap.getXMLHeader("ImportValidationPassedAssets", 1));
									}
									catch (IOException e)
									{
										logger.debug("Creating Passed Assets analysis data file failed:  " +
												passedFile.getAbsolutePath());
										throw new AbortOperationException(e);
									}
								}
								valOp.passedValidationItemsFileWriter.write(item.toXML(null,1));
								int successCount = valOp.getStatus().getSuccessCount();
								// Passed items are split across files. When the success count,
								// which includes warnings, reaches a multiple of
								// VALIDATION_PASSED_ASSETS_FILE_LIMIT, the current file is ended
								// and closed, and the next passed item opens a new file under the
								// new ordinal. For example, with a limit of 1000, the 1000th
								// success gives ordinal 2 and the 2000th gives ordinal 3.
								if (successCount % DeploymentOpValidate.VALIDATION_PASSED_ASSETS_FILE_LIMIT == 0){
									int fileOrdinal = (successCount / DeploymentOpValidate.VALIDATION_PASSED_ASSETS_FILE_LIMIT) + 1;
									// The file is closed only when the computed ordinal is ahead
									// of the current one. A boundary therefore never closes a file
									// that was opened at or past that ordinal.
									if (fileOrdinal > valOp.currentPassedValidationItemsFileNameOrdinal){
										try
										{
											// Each split file gets its own end element before it
											// is closed. The writer is then set to null so the
											// next passed item opens the following file.
											valOp.passedValidationItemsFileWriter.write(validationMap.getXMLEnd("ImportValidationPassedAssets", 1));
											valOp.passedValidationItemsFileWriter.close();
											valOp.passedValidationItemsFileWriter = null;
											valOp.currentPassedValidationItemsFileNameOrdinal = fileOrdinal;
										}
										catch (IOException e)
										{
											logger.debug("Closing the Passed Assets analysis data file failed.");
											throw new AbortOperationException(e);
										}
									}
								}
							}
							// Errors are always written to the temporary report file, but warnings
							// only while the warning count is at most MAX_WARNINGS_IN_MAIN_FILE.
							// With the limit of 20, the 21st and later warnings appear only in the
							// passed-items file.
							if (validationStatus == ValidationItem.VALIDATION_STATUS.ERROR || (validationStatus == ValidationItem.VALIDATION_STATUS.WARNING &&
														baseOp.getStatus().getWarningCount() <= MAX_WARNINGS_IN_MAIN_FILE))
							{
								//write this item immediately to the temp file as failure items (errors and initial warnings)
								//make up the major section of the data and should generally be fewer in number
								valOp.tempValidationItemsFileWriter.write(item.toXML(null,1));
							}
							int failCount = baseOp.getStatus().getFailCount();
							// The limit check uses equality on a positive count, so it fires once,
							// on the item that brings the fail count up to the limit. A limit of
							// zero or below is never reached, and validation then runs to the end
							// of the file.
							if (failCount > 0 && failCount == valOp.getAnalysisFailuresLimit())
							{
								validationMap.setFailuresLimit(failCount);
								// This is caught below and treated as a normal end. The method
								// returns quietly, and the finally block still closes the streams.
								throw new ValidationException(ValidationException.ExceptionType.FAILURES_LIMIT_REACHED);
							}
						}
						else if (baseOp instanceof DeploymentOpValidateIPO) {
							DeploymentOpValidateIPO valOp = (DeploymentOpValidateIPO) baseOp;
							ValidationHashMap validationMap = valOp.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
							ValidationItem item = valOp.getValidationItem(io);
							valOp.computeEstimatedSize(io, item);
							ValidationItem.VALIDATION_STATUS validationStatus = item.getValidationStatus();
							// increment success count if validation status is success or warning as we always import parent to get
							// child objects too. However, if parent is itself in conflict and it fails to import, child objects
							// will not be imported.
							if (validationStatus == ValidationItem.VALIDATION_STATUS.SUCCESS)
								baseOp.getStatus().incrementSuccessCount();
							else if (validationStatus == ValidationItem.VALIDATION_STATUS.WARNING)
							{
								baseOp.getStatus().incrementWarningCount();
								baseOp.getStatus().incrementSuccessCount();
							}
							else
								baseOp.getStatus().incrementFailCount();
							updateProgressStatus(NLS.bind(Messages.ExportDataProcessor_112,baseOp.getStatus().getSuccessCount(),baseOp.getStatus().getFailCount()));				
							validationMap.updateValidationInfo(item);
							
							// Write to the passed items file as soon as possible to limit the potential
							// loss of passed items data should the import validate process be aborted
							// due to reaching the analysis failures limit or due to something else.
							if (validationStatus != ValidationItem.VALIDATION_STATUS.ERROR)
							{
								// Beginning of process passed validation items.
								// If reach this point and the passed validation items file is not yet open,
								// then we want to open it.
								if (valOp.passedValidationItemsFileWriter == null)
								{
									File passedFile = null;
									try
									{
										if (valOp.currentPassedValidationItemsFileNameOrdinal == 0)
											valOp.currentPassedValidationItemsFileNameOrdinal =
												((DeploymentOpValidate)valOp).currentPassedValidationItemsFileNameOrdinal + 1;
							
										// Open the passedValidationItemsFile.
										String passedFileName = valOp.getPassedValidationItemsFileName();
										validationMap.startPassedValidationXMLFile(passedFileName,
												(valOp.options.getEnvironment() != null ? true : false));
										passedFile = new File(passedFileName);
										valOp.passedValidationItemsFileWriter = new BufferedWriter(
												new OutputStreamWriter(new FileOutputStream(passedFile, true),
														"UTF-8"));
										logger.debug("Created Passed Assets analysis data file:  " +
												passedFile.getAbsolutePath());
										validationMap.setReportFileName(valOp.getReportFileNameCE());
										validationMap.setBasePassedAssetsFileName(valOp.getBasePassedValidationItemsFileName());
										validationMap.setPassedAssetsFileNameOrdinal(valOp.getCurrentPassedValidationItemsFileNameOrdinal());
										// Output header to passedValidationFileName
										valOp.passedValidationItemsFileWriter.write(
											validationMap.getXMLHeader("ImportValidationPassedAssets", 0));
									}
									catch (IOException e)
									{
										logger.debug("Creating Passed Assets analysis data file failed:  " +
												passedFile.getAbsolutePath());
										throw new AbortOperationException(e);
									}
								}
								valOp.passedValidationItemsFileWriter.write(item.toXML(null, 1));
								int successCount = valOp.getStatus().getSuccessCount();
								if (successCount % DeploymentOpValidate.VALIDATION_PASSED_ASSETS_FILE_LIMIT == 0){
									int fileOrdinal = (successCount / DeploymentOpValidate.VALIDATION_PASSED_ASSETS_FILE_LIMIT) + 1;
									if (fileOrdinal > valOp.currentPassedValidationItemsFileNameOrdinal){
										try
										{
											valOp.passedValidationItemsFileWriter.write(validationMap.getXMLEnd("ImportValidationPassedAssets", 1));
											valOp.passedValidationItemsFileWriter.close();
											valOp.passedValidationItemsFileWriter = null;
											valOp.currentPassedValidationItemsFileNameOrdinal = fileOrdinal;
										}
										catch (IOException e)
										{
											logger.debug("Closing the Passed Assets analysis data file failed.");
											throw new AbortOperationException(e);
										}
									}
								}
							}
							if (validationStatus == ValidationItem.VALIDATION_STATUS.ERROR || (validationStatus == ValidationItem.VALIDATION_STATUS.WARNING &&
														baseOp.getStatus().getWarningCount() <= MAX_WARNINGS_IN_MAIN_FILE))
							{
								//write this item immediately to the temp file as failure items (errors and initial warnings)
								//make up the major section of the data and should generally be fewer in number
								valOp.tempValidationItemsFileWriter.write(item.toXML(null,1));
							}
							int failCount = baseOp.getStatus().getFailCount();
							if (failCount > 0 && failCount == valOp.getAnalysisFailuresLimit())
							{
								validationMap.setFailuresLimit(failCount);
								throw new ValidationException(ValidationException.ExceptionType.FAILURES_LIMIT_REACHED);
							}
						}
					}
					else
					{
						// Operations other than import validation write the object, with the
						// in-place edits made above, to the converted data set when there is one,
						// and count it as a success.
						if (exportWriter != null)
							exportWriter.writeObject(readerWriter);
						baseOp.getStatus().incrementSuccessCount();
					}
					Perf.endSubOperation(baseOp, "By Class", io.getClassName());
					Perf.endOperation(baseOp);
	            }
	            objs = importReader.readObjects(10);
	            // Write the passed file end element and close the file only after we have processed everything.
	            if ((objs == null || objs.length == 0) && baseOp instanceof DeploymentOpValidate){
					DeploymentOpValidate valOp = (DeploymentOpValidate) baseOp;
					ValidationHashMap validationMap = valOp.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE);
					if (valOp.passedValidationItemsFileWriter != null){
						valOp.passedValidationItemsFileWriter.write(validationMap.getXMLEnd("ImportValidationPassedAssets", 1));
						valOp.passedValidationItemsFileWriter.close();
					}
				}
	        } // while objs length > 0
        }
        catch (AbortOperationException e) {
            // The object named in the message is the last one stored in dataIPO, the one being
            // processed when the failure occurred.
            baseOp.getStatus().incrementFailCount();
            IndependentlyPersistableObject io = dataIPO.getIndependentlyPersistableObject();
            ObjectReference objRef = io.getObjectReference();
            String msg = NLS.bind(Messages.MapperSAXHandler_35, objRef.getClassIdentity(), objRef.getObjectIdentity());
            if (logger.isDebugEnabled())
            {
               logger.debug(msg, e);
            }
            throw new AbortOperationException(msg, e);
        }
        catch (MappingException e) {
            baseOp.getStatus().incrementFailCount();
            IndependentlyPersistableObject io = dataIPO.getIndependentlyPersistableObject();
            ObjectReference objRef = io.getObjectReference();
            String msg = NLS.bind(Messages.MapperSAXHandler_34, objRef.getClassIdentity(), objRef.getObjectIdentity());
            if (logger.isDebugEnabled())
            {
               logger.debug(msg, e);
            }
            throw new AbortOperationException(msg, e);
        } catch (ValidationException e) {
        	// Reaching the analysis failures limit is the expected way out. Any other validation
        	// exception is wrapped as an abort.
        	if (e.getExceptionType() == ValidationException.ExceptionType.FAILURES_LIMIT_REACHED) {
        		// Aborting at this point is normal.
        		return;
        	}
        	else {
        		logger.debug("This should never happen!");
        		String message = e.getMessage();
        		throw new AbortOperationException(message, e);
        	}
		} finally {
            // Streams are closed on every path, including the quiet return after the failures
            // limit.
            importStream.close();
            if (exportStream != null)
            	exportStream.close();
            System.gc();
        }

    }

    /**
     * Rewrites every object store reference the object holds to its destination id, recursing into
     * dependent object lists and finishing with the object's own reference. Entry template object
     * store names on documents and folders that no deployment module converts are mapped as well.
     */
    private void processAllObjectStoreReferences(IDataMapProcessor dmp, EngineObject eo, ExportWriter exportWriter)
        throws MappingException, AbortOperationException
    {
        Properties props = eo.getProperties();
        Iterator<Property> iter = props.iterator();
        while (iter.hasNext())
        {
        	checkCancelButton();

        	Property prop = iter.next();
            if (prop instanceof PropertyEngineObject)
            {
                ObjectReference or = ((PropertyEngineObject)prop).getObjectReference();
                processThisObjectStoreReference(dmp, or, exportWriter);
            }
            else if (prop instanceof PropertyDependentObjectList)
            {
                DependentObjectList dol = prop.getDependentObjectListValue();
                for (int lp = 0; ((dol != null) && (lp < dol.size())); lp++)
                {
                    EngineObject deo = (EngineObject) dol.get(lp);
                    processAllObjectStoreReferences(dmp, deo, exportWriter);
                }
            }
            else if ((eo instanceof Document || eo instanceof Folder)&& 
            		(prop instanceof PropertyString) && 
            		(prop.getPropertyName().equals(ICN_ENTRY_TEMPLATE_OBJECT_STORE_NAME_PROPERTY)) &&
            		(prop.getState() == PropertyState.VALUE) &&
            		!hasConvertModule((IndependentObject) eo))
            {
            	String oldValue = prop.getStringValue();
            	if (oldValue != null && !oldValue.isEmpty())
            	{
            		// The property is replaced only when the mapping yields a different value. An
            		// equal mapping leaves it untouched.
            		String newValue = dmp.getDestinationObjectStoreID(oldValue);
            		if (!oldValue.equals(newValue))
            			prop.setObjectValue(newValue);
            	}
            }
        }
        if (eo instanceof IndependentlyPersistableObject)
        {
        	IndependentlyPersistableObject io = (IndependentlyPersistableObject)eo;
        	ObjectReference ior = io.getObjectReference();
        	processThisObjectStoreReference(dmp, ior, exportWriter);
        }
    }

    /**
     * Tells whether a deployment module converts a class of the object's class list. Such a module
     * maps the entry template object store name itself, so it is mapped only once.
     */
    private boolean hasConvertModule(IndependentObject io)
        throws AbortOperationException
    {
        for (String className : ECMDomain.getClassList(io))
            if (executor.getModuleLoader().isDeploymentModuleIPO(className, DeploymentConstants.OperationType.CONVERT_DATA))
                return true;
        return false;
    }

    /**
     * exportWriter must not be null whenever a reference carries an object store id.
     * processDataSetXMLFile creates it only for IDeploymentOpConvertIPO operations.
     */
    private void processThisObjectStoreReference(IDataMapProcessor dmp, ObjectReference or, ExportWriter exportWriter)
        throws MappingException, AbortOperationException
    {
    	// If its not set skip assuming we are processing (as references are nested in property object lists) 
    	// properties we don't care about like DocumentLifeCyclePolicy.
        if ( (or != null) && (or.getObjectStoreIdentity() != null) )
        {
        	String sourceObjectStoreID = or.getObjectStoreIdentity();
			// The replacement must be a well-formed Id, or the whole operation aborts.
			String destObjectStoreID = dmp.getReplacementValue(
            		"ObjectStore", "ID", sourceObjectStoreID);
			if (!Id.isId(destObjectStoreID))
			{
				String message = NLS.bind(Messages.ExportDataProcessor_ContentEngine_142,destObjectStoreID);
				throw new AbortOperationException(message);
			}
			exportWriter.setObjectStoreIdOnReference(or, new Id(destObjectStoreID));

        }
    }
    
    /**
     * Tells whether the object is a replicable class definition, whose
     * StorageArea and StoragePolicy defaults are processed like those of a
     * document class definition.
     */
    private boolean isAnnotationClassDefinition(EngineObject eo)
    {
    	if (eo instanceof ReplicableClassDefinition)
    		return true;
    	return false;
    }
    
    /**
     * Replaces, in place, the object id of a storage area or storage policy reference, looked up
     * under the source object store id. A null property or an unset reference is left alone.
     */
    private void setObjectIdOnReference(IDataMapProcessor dmp, Property prop,
    									String idType, String objStoreId)
    	throws MappingException, AbortOperationException
    {
		if (prop != null)
		{
			RepositoryIdentity ri = (RepositoryIdentity)(((PropertyImpl)prop).getObjectReference());
			if (ri != null)
			{
            	String destId = dmp.getStorageReplacementValue(idType, objStoreId, "ID", ri.getObjectIdentity());
            	if (!Id.isId(destId))
				{
					String message = NLS.bind(Messages.ExportDataProcessor_ContentEngine_142,destId);
					throw new AbortOperationException(message);
				}
            	ri.setObjectId(new Id(destId));
			}
		}
    }

    /**
     * For document and replicable class definitions, the defaults of the StorageArea and
     * StoragePolicy property definitions are rewritten. For documents and annotations, the
     * object's own StorageArea and StoragePolicy properties are rewritten. objStoreId stays null
     * for objects that are not independently persistable.
     */
    private void processAllStorageAreasAndPolicies(IDataMapProcessor dmp, EngineObject eo, ExportWriter exportWriter, boolean useStorageAreaMap, boolean useStoragePolicyMap)
    	throws MappingException, AbortOperationException
    {
    	// Get the object store in which the object we are processing lives
        String objStoreId = null;
    	if (eo instanceof IndependentlyPersistableObject)
    	{
    		IndependentlyPersistableObject io = (IndependentlyPersistableObject)eo;
        	ObjectReference ior = io.getObjectReference();
        	if (ior != null)
        		objStoreId = ior.getObjectStoreIdentity();
    	}
    	if (eo instanceof DocumentClassDefinition || isAnnotationClassDefinition(eo))
        {
        	boolean findSA = useStorageAreaMap;
    		boolean findSP = useStoragePolicyMap;
        	PropertyDefinitionList pdl =
        		((ClassDefinition)eo).get_PropertyDefinitions();
        	Iterator<PropertyDefinition> iterator = pdl.iterator();
        	// The scan stops as soon as every requested definition has been found, so each one is
        	// rewritten at most once.
        	while ((findSA || findSP) && iterator.hasNext())
            {
        		PropertyDefinition pd = iterator.next();
				if (pd instanceof PropertyDefinitionObject && pd.getProperties().isPropertyPresent("SymbolicName"))
				{
                    Properties pDProps = pd.getProperties();
                    if (findSA && "StorageArea".equals(pDProps.getStringValue("SymbolicName")))
                    {
                    	setObjectIdOnReference(dmp, pDProps.find("PropertyDefaultObject"), "StorageArea",
                    			objStoreId);
                    	findSA = false;
					}
                    if (findSP && "StoragePolicy".equals(pDProps.getStringValue("SymbolicName")))
                    {
                    	setObjectIdOnReference(dmp, pDProps.find("PropertyDefaultObject"), "StoragePolicy",
                    			objStoreId);
                    	findSP = false;
					}
				}
            }
        }
		else if (eo instanceof Document || eo instanceof Annotation)
		{
			Properties props = eo.getProperties();
			if (useStorageAreaMap)
				setObjectIdOnReference(dmp, props.find("StorageArea"), "StorageArea", objStoreId);
        	if (useStoragePolicyMap)
        		setObjectIdOnReference(dmp, props.find("StoragePolicy"), "StoragePolicy", objStoreId);
		}
        else if (useStorageAreaMap && eo instanceof StoragePolicy)
		{
		}
        else if (eo instanceof StorageArea)
		{
		}
	}

    /**
     * Records in the registry every object store the object refers to. It follows the same walk as
     * processAllObjectStoreReferences but registers instead of rewriting.
     */
    private void getAllObjectStoreReferences(Registry reg, EngineObject eo)
        throws MappingException, AbortOperationException
    {
        Iterator<Property> iter = eo.getProperties().iterator();
        while (iter.hasNext())
        {
        	checkCancelButton();

        	Property prop = iter.next();
            if (prop instanceof PropertyEngineObject)
            {
                ObjectReference or = ((PropertyEngineObject)prop).getObjectReference();
                getThisObjectStoreReference(reg, or);
            }
            else if (prop instanceof PropertyDependentObjectList)
            {
                DependentObjectList dol = prop.getDependentObjectListValue();
                for (int lp = 0; ((dol != null) && (lp < dol.size())); lp++)
                {
                    EngineObject deo = (EngineObject) dol.get(lp);
                    getAllObjectStoreReferences(reg, deo);
                }
            }
            else if ((eo instanceof Document || eo instanceof Folder) &&
                  			(prop instanceof PropertyString) &&
					(prop.getPropertyName().equals(ICN_ENTRY_TEMPLATE_OBJECT_STORE_NAME_PROPERTY)) &&
					(prop.getState() == PropertyState.VALUE))
            {
            	String targetOSId = prop.getStringValue();
            	if (targetOSId != null && !targetOSId.isEmpty())
            	{
	            	if (Id.isId(targetOSId))
            			reg.registerObjectStore("", targetOSId, "", "");
                    /*
                     * Otherwise targetOSId is really a name.  Register it and depend on dmp
                     * to handle name to ID replacement.
                     */
	            		else
	            		reg.registerObjectStore("", "", "", targetOSId);
            	}
            }
        }
        if (eo instanceof IndependentlyPersistableObject)
        {
        	IndependentlyPersistableObject io = (IndependentlyPersistableObject)eo;
        	ObjectReference ior = io.getObjectReference();
        	getThisObjectStoreReference(reg, ior);
        }
    }

    private void getThisObjectStoreReference(Registry reg, ObjectReference or)
        throws MappingException, AbortOperationException
    {
    	// If its not set skip assuming we are processing (as references are nested in property object lists) 
    	// properties we don't care about like DocumentLifeCyclePolicy.
        if ( (or != null) && (or.getObjectStoreIdentity() != null) )
        {
        	String sourceObjectStoreID = or.getObjectStoreIdentity();
        	/*
        	 * Discount case where sourceObjectStoreID is a name.  For this code path it
        	 * should always be an ID because we won't get object store ID from a
        	 * file stream.
        	 */
			if (!Id.isId(sourceObjectStoreID))
			{
				String message = NLS.bind(Messages.ExportDataProcessor_ContentEngine_142,sourceObjectStoreID);
				throw new AbortOperationException(message);
			}
			reg.registerObjectStore("", sourceObjectStoreID, "", "");
        }
    }
    
    private void getAllStorageAreasAndPolicies(Registry reg, EngineObject eo, boolean useStorageAreaMap, boolean useStoragePolicyMap)
    	throws MappingException, AbortOperationException
    {
		if (eo instanceof DocumentClassDefinition || isAnnotationClassDefinition(eo))
        {
        	boolean findSA = useStorageAreaMap;
    		boolean findSP = useStoragePolicyMap;
        	PropertyDefinitionList pdl =
        		((ClassDefinition)eo).get_PropertyDefinitions();
        	Iterator<PropertyDefinition> iterator = pdl.iterator();
        	while ((findSA || findSP) && iterator.hasNext())
            {
        		PropertyDefinition pd = iterator.next();
				if (pd instanceof PropertyDefinitionObject && pd.getProperties().isPropertyPresent("SymbolicName"))
				{
                    Properties pDProps = pd.getProperties();
                    if (findSA && "StorageArea".equals(pDProps.getStringValue("SymbolicName")))
                    {
                    	getThisStorageReference(reg, pDProps.find("PropertyDefaultObject"), true);
                    	findSA = false;
					}
                    if (findSP && "StoragePolicy".equals(pDProps.getStringValue("SymbolicName")))
                    {
                    	getThisStorageReference(reg, pDProps.find("PropertyDefaultObject"), false);
                    	findSP = false;
					}
				}
            }
        }
		else if (eo instanceof Document || eo instanceof Annotation)
		{
			Properties props = eo.getProperties();
			if (useStorageAreaMap)
				getThisStorageReference(reg, props.find("StorageArea"), true);
        	if (useStoragePolicyMap)
        		getThisStorageReference(reg, props.find("StoragePolicy"), false);
		}
        else if (useStorageAreaMap && eo instanceof StoragePolicy)
		{
		}
        else if (eo instanceof StorageArea)
		{
		}
	}

    /**
     * Both the object id and the object store id on the reference must be well-formed Ids. The
     * storage area or policy is registered under the object store id carried by the reference.
     */
    private void getThisStorageReference(Registry reg, Property prop, boolean isStorageArea)
		throws MappingException, AbortOperationException
	{
		if (prop != null)
		{
			RepositoryIdentity or = (RepositoryIdentity)(((PropertyImpl)prop).getObjectReference());
			if (or != null)
			{
				String objectID = or.getObjectIdentity();
				String objectStoreID = or.getObjectStoreIdentity();
            	if (objectID == null || !Id.isId(objectID) || objectStoreID == null || !Id.isId(objectStoreID))
				{
					String message = NLS.bind(Messages.ExportDataProcessor_ContentEngine_142,objectID);
					throw new AbortOperationException(message);
				}
 				if (isStorageArea)
					reg.registerStorageArea(objectStoreID, "", objectID, "");
				else
					reg.registerStoragePolicy(objectStoreID, "", objectID, "");
			}
		}
	}
    
    private void processGrantee(DeploymentOp baseOp, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
    	processGrantee(baseOp, "Permissions", io);
    }
    
    private void processDefaultInstanceGrantee(DeploymentOp baseOp, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
    	processGrantee(baseOp, "DefaultInstancePermissions", io);
	}

    /**
     * Security templates and document states keep their permissions under TemplatePermissions.
     * Each one is processed with the IO passed along as the containing object.
     */
    private void processTemplateGrantee(DeploymentOp baseOp, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
    	if(io != null)
    	{
    		//templates
        	Properties props = io.getProperties();
        	boolean hasTemplates = props.isPropertyPresent("SecurityTemplates");
        	if(hasTemplates)
        	{
        		DependentObjectList templateList = io.getProperties().getDependentObjectListValue(
    					"SecurityTemplates");
        		for(int i = 0; i < templateList.size(); i++)
        		{
        			checkCancelButton();
        			SecurityTemplate template = (SecurityTemplate) templateList.get(i);
        			processGrantee(baseOp, "TemplatePermissions", io, template);
        		}
        	}
        	//document states
        	boolean hasDocStates = props.isPropertyPresent("DocumentStates");
        	if(hasDocStates)
        	{
        		DependentObjectList docStateList = io.getProperties().getDependentObjectListValue(
        				"DocumentStates");
        		for(int i = 0; i < docStateList.size(); i++)
        		{
        			checkCancelButton();
        			DocumentState docState = (DocumentState) docStateList.get(i);
        			processGrantee(baseOp, "TemplatePermissions", io, docState);
        		}
        	}
    	}
	}
    
    /**
     * Processes the named set of permissions of the independent object itself.
     * 
     * @param baseOp
     * @param permissionType
     * @param io
     * @throws MappingException
     * @throws AbortOperationException
     */
    private void processGrantee(DeploymentOp baseOp, String permissionType, IndependentlyPersistableObject io)
    throws MappingException, AbortOperationException
    	{
    	processGrantee(baseOp, permissionType, io, io);
    }
    /**
     * Processes the named set of permissions that this object may contain.
     * 
     * @param baseOp
     * @param permissionType
     * @param independentObject The IO that contains the object's information
     * @param objectWithPermissions The object that has the permissions on it 
     * 							(may or may not be the IO that it is stored in)
     * @throws MappingException If a grantee cannot be mapped
     * @throws AbortOperationException If the operation is canceled or cannot continue
     */
    public void processGrantee(IDeploymentOp baseOp, String permissionType, IndependentlyPersistableObject independentObject, EngineObject objectWithPermissions)
            throws MappingException, AbortOperationException
    {
		// Only grantees whose value is set, with state VALUE, are handled. Grantees in any other
		// state are passed over.
		if (objectWithPermissions != null) {
			Properties props = objectWithPermissions.getProperties();
			boolean hasPermissions = props.isPropertyPresent(permissionType);
			if (hasPermissions) {
				DependentObjectList permList = objectWithPermissions.getProperties()
						.getDependentObjectListValue(permissionType);
				// iterate over permission list and process the grantees
				for (int i = 0; i < permList.size(); i++) {
					checkCancelButton();

					AccessPermission p = (AccessPermission) permList.get(i);
					Properties permProps = p.getProperties();
					if (permProps.isPropertyPresent("GranteeName")) {
						// Get the GranteeName Property object.
						Property granteeProp = permProps.get("GranteeName");
						if (granteeProp instanceof PropertyEngineObject
								&& granteeProp.getState() == PropertyState.VALUE) {
							SecurityPrincipal sp = (SecurityPrincipal) granteeProp
									.getEngineObjectValue();
							// The principal type code is "0" for a user and "1" for anything else.
							String principalType;
							if (sp instanceof User) {
								principalType = "0";
							} else {
								principalType = "1";
							}
							Properties securityPrincipalProperties = sp.getProperties();
							// get the name, shortName, and id
							String name = securityPrincipalProperties
									.getStringValue("Name");
							String displayName = securityPrincipalProperties
									.getStringValue("DisplayName");
							String shortName = securityPrincipalProperties
									.getStringValue("ShortName");
							String sid = securityPrincipalProperties
									.getStringValue("Id").trim();
							logger.debug("Name: = " + name);
							logger.debug("Display Name = " + displayName);
							logger.debug("Short Name = " + shortName);
							logger.debug("ID = " + sid);

							// Principal half maps record the source principal with all its names.
							// Conversion replaces it, and validation only checks it.
							if (baseOp instanceof DeploymentOpCreateHalfMap
									&& ((DeploymentOpCreateHalfMap)baseOp).getMapType() ==
								                                                DeploymentConstants.MapType.PRINCIPAL)
							{
								DeploymentOpCreateHalfMap createHalfMapOp =
										(DeploymentOpCreateHalfMap)baseOp;
								Registry reg = createHalfMapOp.getRegistry();
									reg.registerSourcePrincipal(sid, name, shortName, displayName,
											principalType);
							}
							else if (baseOp instanceof IDeploymentOpConvert) {
								IDataMapProcessor dmp = ((IDeploymentOpConvert) baseOp)
										.getDataMapProcessor();
								// Skipping is decided here by the principal's name, but by the SID
								// for grantees given as plain strings below.
								if (!dmp.skipConversion("Principal", name)) {
									// if shortName is not null, then get sid by looking up
									// shortName in map
									if (shortName != null && shortName.length() > 0) {
										String newSID = dmp.getReplacementValueIndirect(
												"Principal",
												"ShortName",
												shortName,
												"SID");
										// updateObjectId swaps in a new principal that carries the
										// old names. The convertValueIndirect calls below then
										// overwrite those names in the returned properties, which
										// belong to the new principal.
										Properties newProps = updateObjectId(permProps, sp,
												securityPrincipalProperties,
												"GranteeName", newSID);
										// now get all properties for the shortName
										// replacement value
										if (!dmp.isReplacementValueMeaningfulIndirect(newProps,
												"Name", "Principal",
												"ShortName", shortName,
												"Name")) {
											String principal = NLS.bind(
													"{0} {1}",
													sid,
													(((shortName != null) && (shortName.length() > 0)) ? "["
															+ shortName + "]" : ""));
											// all of these properties are illegal whether they are sparse or
											// not.  For Name on specifically, if we don't have it there is no
											// way we can map between domains.
											String msg = NLS
													.bind(Messages.ExportDataProcessor_ContentEngine_135,
															principal);
											throw new MappingException(msg);
										}
										// replace the old values with the new values in the
										// properties object
										dmp.convertValueIndirect(newProps,
												"Name",
												"Principal",
												"ShortName", shortName,
												"Name");
										dmp.convertValueIndirect(newProps,
												"DisplayName",
												"Principal",
												"ShortName", shortName,
												"DisplayName");
										dmp.convertValueIndirect(newProps, "Id",
												"Principal",
												"ShortName", shortName, "SID");
										dmp.convertValueIndirect(newProps,
												"ShortName",
												"Principal",
												"ShortName", shortName,
												"ShortName");
									}
									else {
										String newSID = dmp.getReplacementValueIndirect(
												"Principal",
												"SID",
												sid,
												"SID");
										Properties newProps = updateObjectId(permProps, sp,
												securityPrincipalProperties,
												"GranteeName", newSID);
										if (!dmp.isReplacementValueMeaningfulIndirect(newProps,
												"Name", "Principal", "SID",
												sid, "Name")) {
											String principal = NLS
													.bind("{0}{1}",
															sid,
															(((shortName != null) && (shortName.length() > 0)) ? " ["
																	+ shortName + "]" : ""));
											// all of these properties are illegal whether they
											// are sparse or
											// not. For Name on specifically, if we don't have it
											// there is no
											// way we can map between domains.
											String msg = NLS
													.bind(Messages.ExportDataProcessor_ContentEngine_140,
															principal);
											throw new MappingException(msg);
										}
										// replace the old values with the new values in the
										// properties object
										dmp.convertValueIndirect(newProps,
												"Name", "Principal",
												"SID", sid, "Name");
										dmp.convertValueIndirect(newProps,
												"DisplayName",
												"Principal", "SID", sid,
												"DisplayName");
										dmp.convertValueIndirect(newProps, "Id", "Principal", "SID",
												sid, "SID");
										dmp.convertValueIndirect(newProps,
												"ShortName",
												"Principal", "SID", sid,
												"ShortName");
									}
								}
							}
							else if (baseOp instanceof DeploymentOpValidateIPO) {
								DeploymentOpValidateIPO valOp = (DeploymentOpValidateIPO) baseOp;
								valOp.validatePrincipal(independentObject, shortName, sid);
							}
						} // is property engine object
						else if (granteeProp instanceof PropertyString
								&& granteeProp.getState() == PropertyState.VALUE) {
							String granteeSID = granteeProp.getStringValue();
							// Authenticated users, creator owner and realm users are never
							// registered or mapped.
							if (!SpecialPrincipal.isAuthenticatedUsers(granteeSID)
									&& !SpecialPrincipal.isCreatorOwner(granteeSID)
									&& !SpecialPrincipal.isRealmUsers(granteeSID)) {
								if (baseOp instanceof DeploymentOpCreateHalfMap
										&& ((DeploymentOpCreateHalfMap)baseOp).getMapType() ==
								                                                DeploymentConstants.MapType.PRINCIPAL)
								{
									DeploymentOpCreateHalfMap createHalfMapOp =
											(DeploymentOpCreateHalfMap)baseOp;
									Registry reg = createHalfMapOp.getRegistry();
									// check if SID is immutable
									// We have only the sid to calculate the map on.  We leave the
									// rest of the attributes null and use getReplacementValue
									// which will do this simple sid to sid mapping 
									if (!reg.isPrincipalImmutable(granteeSID)) {
										reg.registerSourcePrincipal(granteeSID, null,
												null, null, null);
									}
									else {
										logger.debug("Immutable Grantee = " + granteeSID);
									}
								}
								else if (baseOp instanceof IDeploymentOpConvert) {
									IDataMapProcessor dmp = ((IDeploymentOpConvert) baseOp).getDataMapProcessor();
									// check if SID is immutable. This is via the map
									if (!dmp.isPrincipalImmutable(granteeSID)) {
										// Check to see if we are skipping it
										if (!dmp.skipConversion("Principal", granteeSID)) {
											// Get the replacement SID for this SID
											String newSID = dmp.getReplacementValueIndirect(
													"Principal", "SID", granteeSID, "SID");
											String name = dmp.getReplacementValueIndirect(
													"Principal", "SID", granteeSID,
													"Name");
											String shortName = dmp.getReplacementValueIndirect(
													"Principal", "SID", granteeSID,
													"ShortName");
											String displayName = dmp.getReplacementValueIndirect(
													"Principal", "SID", granteeSID,
													"DisplayName");
											String type = dmp.getReplacementValueIndirect(
													"Principal", "SID", granteeSID,
													"PrincipalType");
											// A mapping without a name cannot be converted and
											// stops the object with a MappingException. The mapped
											// principal type decides user or group: "0" gives a
											// user, and any other value, including none, gives a
											// group.
											if (name != null && name.length() > 0) {
												updateObjectId(permProps, name, newSID, displayName,
														shortName, "GranteeName",
														"0".equals(type));
											}
											else {
												String principal = NLS.bind("{0}{1}", newSID,
														(((shortName != null) && (shortName.length() > 0)) ? " [" + shortName + "]"
																: ""));
												String msg = NLS
														.bind(Messages.ExportDataProcessor_ContentEngine_140,
																principal);
												throw new MappingException(msg);
											}
										}
										else {
											logger.debug("Immutable Grantee = " + granteeSID);
										}
									} // isPrincipalImmutable
								} // is convert operation
							} // not a special principal
							else {
								logger.debug("Well known Grantee = " + granteeSID);
							}
						} // is property string
					}
				} // for loop over permissions
			}
		}
	}

    private void processOwner(DeploymentOp baseOp, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
        processOwner(baseOp, "Owner", io);
    }
    
    private void processDefaultInstanceOwner(DeploymentOp baseOp, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
        processOwner(baseOp, "DefaultInstanceOwner", io);
    }
    
    /**
     * Returns quietly when the object has no properties or no property of this owner type.
     */
    private void processOwner(DeploymentOp baseOp, String ownerType, IndependentlyPersistableObject io)
            throws MappingException, AbortOperationException
    {
    	Properties props = io.getProperties();
    	
    	if (props == null)
    		return;
    	
		boolean hasOwner = props.isPropertyPresent(ownerType);
		if (!hasOwner)
			return;

        Property prop = props.get(ownerType);
        PropertyState state = prop.getState();
        
        if (prop instanceof PropertyEngineObject && state == PropertyState.VALUE)
        {
            SecurityPrincipal sp = (SecurityPrincipal) prop.getEngineObjectValue();
            String principalType;
            if ( sp instanceof User )
            {
               principalType = "0";
            }
            else
            {
               principalType = "1";
            }
            Properties subProps = sp.getProperties();
            String sid          = subProps.getStringValue("Id");
            String shortName    = subProps.getStringValue("ShortName");
            String name         = subProps.getStringValue("Name");
            String displayName  = subProps.getStringValue("DisplayName");
            
            logger.debug( ownerType + " Name = " +    name);
            logger.debug( "SID = " +                  sid);
            logger.debug( "Short Name = " +           shortName);
            logger.debug( "Display Name = " +         displayName);
            
            if ( baseOp instanceof DeploymentOpCreateHalfMap &&
            		((DeploymentOpCreateHalfMap)baseOp).getMapType() == DeploymentConstants.MapType.PRINCIPAL)
            {
            	DeploymentOpCreateHalfMap createHalfMapOp =
						(DeploymentOpCreateHalfMap)baseOp;
				IRegistry reg = createHalfMapOp.getRegistry();
				reg.registerSourcePrincipal(sid, name, shortName, displayName, principalType);  
            }
            else if (baseOp instanceof IDeploymentOpConvert)
            {
	            IDataMapProcessor dmp = ((IDeploymentOpConvert)baseOp).getDataMapProcessor();
				// This is the same conversion as for grantees, but it reports owner-specific
				// messages.
				if (!dmp.skipConversion("Principal", name)) {
					if (shortName != null && shortName.length() > 0) {
						String newSID = dmp.getReplacementValueIndirect("Principal",
								"ShortName", shortName, "SID");
						// now update all the properties that should have replacement
						// values based on the shortName
						Properties newProps = updateObjectId(props, sp, subProps, ownerType, newSID);
						// if the name is not present in the sub map, then we error out
						// since name is not optional.
						// this will also check sparse, if name is not present there,
						// then it will error out
						if (!dmp.isReplacementValueMeaningfulIndirect(newProps, "Name",
								"Principal", "ShortName", shortName,
								"Name")) {
							String principal = NLS.bind("{0}{1}", sid,
									(((shortName != null) && (shortName.length() > 0)) ? " ["
											+ shortName + "]" : ""));
							// all of these properties are illegal whether they are sparse
							// or not.  For Name on specifically, if we don't have it
							// there is no way we can map between domains.
							String msg = NLS.bind(Messages.ExportDataProcessor_ContentEngine_146, principal);
							throw new MappingException(msg);
						}
						// if name has a value, then the others should also have values,
						// but if they don't we can skip.  Note this wont work is sparse
						//is on.
						dmp.convertValueIndirect(newProps, "Name", "Principal",
								"ShortName", shortName, "Name");
						dmp.convertValueIndirect(newProps, "DisplayName",
								"Principal", "ShortName", shortName,
								"DisplayName");
						dmp.convertValueIndirect(newProps, "Id", "Principal",
								"ShortName", shortName, "SID");
						dmp.convertValueIndirect(newProps, "ShortName", 
								"Principal", "ShortName", shortName,
								"ShortName");
					}
					else {
						String newSID = dmp.getReplacementValueIndirect("Principal", "SID", sid, "SID");
						Properties newProps = updateObjectId(props, sp, subProps, ownerType, newSID);
						if (!dmp.isReplacementValueMeaningfulIndirect(newProps, "Name",
								"Principal", "SID", sid, "Name")) {
							String principal = NLS.bind("{0}{1}", sid,
									(((shortName != null) && (shortName.length() > 0)) ? " ["
											+ shortName + "]" : ""));
							// all of these properties are illegal whether they are sparse
							// or not.  For Name on specifically, if we don't have it
							// there is no way we can map between domains.
							String msg = NLS.bind(Messages.ExportDataProcessor_ContentEngine_151, principal);
							throw new MappingException(msg);
						}
						// if name has a value, then the others should also have values,
						// but if they don't we can skip.  Note this wont work is sparse
						//is on.
						dmp.convertValueIndirect(newProps, "Name", "Principal", "SID", sid,
								"Name");
						dmp.convertValueIndirect(newProps, "DisplayName",
								"Principal", "SID", sid, "DisplayName");
						dmp.convertValueIndirect(newProps, "Id", "Principal", "SID", sid, "SID");
						dmp.convertValueIndirect(newProps, "ShortName", 
								"Principal", "SID", sid,
								"ShortName");
					}
				}
            }
            else if (baseOp instanceof DeploymentOpValidateIPO)
            {
                DeploymentOpValidateIPO valOp = (DeploymentOpValidateIPO) baseOp;
                valOp.validatePrincipal(io, shortName, sid);
            }
        } // is property engine object
        else if (prop instanceof PropertyString && state == PropertyState.VALUE)
        {
            String ownerSID = prop.getStringValue();

        	// Unlike string grantees, string owners are not checked for immutability before being
        	// registered or converted.
        	if ( !SpecialPrincipal.isAuthenticatedUsers(ownerSID) &&
        			!SpecialPrincipal.isCreatorOwner(ownerSID) &&
        			!SpecialPrincipal.isRealmUsers(ownerSID) )
        	{
	        	if ( baseOp instanceof DeploymentOpCreateHalfMap &&
	        			((DeploymentOpCreateHalfMap)baseOp).getMapType() == DeploymentConstants.MapType.PRINCIPAL)
	        	{
	        		DeploymentOpCreateHalfMap createHalfMapOp =
							(DeploymentOpCreateHalfMap)baseOp;
					Registry reg = createHalfMapOp.getRegistry();
					reg.registerSourcePrincipal(ownerSID, null, null, null, null);                    
	        	}
	            else if (baseOp instanceof IDeploymentOpConvert)
	        	{
		            IDataMapProcessor dmp = ((IDeploymentOpConvert)baseOp).getDataMapProcessor();
					// Check to see if we are skipping it
					if (!dmp.skipConversion("Principal", ownerSID)) {
						// Get the replacement SID for this SID
						String newSID = dmp.getReplacementValueIndirect("Principal", "SID", ownerSID, "SID");
						String name = dmp.getReplacementValueIndirect("Principal", "SID", ownerSID, "Name");
						String shortName = dmp.getReplacementValueIndirect("Principal", "SID",
								ownerSID, "ShortName");
						String displayName = dmp.getReplacementValueIndirect("Principal", "SID",
								ownerSID, "DisplayName");
						String type = dmp.getReplacementValueIndirect("Principal", "SID",
								ownerSID, "PrincipalType");
						if (name != null && name.length() > 0) {
							updateObjectId(props, name, newSID, displayName, shortName,
									ownerType, "0".equals(type));
						}
						else {
							String principal = NLS.bind("{0}{1}", newSID,
									(((shortName != null) && (shortName.length() > 0)) ? " ["
											+ shortName + "]" : ""));
							// all of these properties are illegal whether they are sparse
							// or not.  For Name on specifically, if we don't have it
							// there is no way we can map between domains.
							String msg = NLS.bind(
									Messages.ExportDataProcessor_ContentEngine_140,
									principal);
							throw new MappingException(msg);
						}
					}
        		}
        	}
        	else
        		logger.debug( "Well known Owner = " + ownerSID);
        }
    }
    
    private Properties updateObjectId(
    				Properties mainProps, SecurityPrincipal sp, Properties subProps, String propertyType, String newSID)
    			throws AbortOperationException
    {
        if ( sp instanceof User )
        {
           // The principal is created with no scope, only to carry the new id. The old names are
           // copied in so the caller can overwrite them one by one. The returned properties belong
           // to the principal now set on mainProps.
           User usr = Factory.User.getInstance(null,newSID);
           Properties newProps = usr.getProperties();
           copyPrincipalProperties(subProps, newProps);
           mainProps.removeFromCache(propertyType);
           mainProps.putValue(propertyType, usr); 
           return newProps;
        }
        else if ( sp instanceof Group )
        {
            Group grp = Factory.Group.getInstance(null,newSID);
            Properties newProps = grp.getProperties();
            copyPrincipalProperties(subProps, newProps);
            mainProps.removeFromCache(propertyType);
            mainProps.putValue(propertyType, grp); 
            return newProps;
        }
        // Anything other than a User or Group cannot be replaced and aborts the operation.
        String msg = NLS.bind(Messages.ExportDataProcessor_ContentEngine_187, propertyType);
        throw new AbortOperationException(msg);
    	
    }

	private void copyPrincipalProperties(Properties srcProps, Properties dstProps) {
		dstProps.putValue("Name", srcProps.getStringValue("Name"));
		dstProps.putValue("Id", srcProps.getStringValue("Id"));
		dstProps.putValue("DisplayName", srcProps.getStringValue("DisplayName"));
		dstProps.putValue("ShortName", srcProps.getStringValue("ShortName"));
	}
    
    /**
     * Builds the replacement principal from mapped values. When isUser is false, the result is
     * always a Group.
     */
    private Properties updateObjectId(
    				Properties mainProps, String name, String id, String displayName, 
    				String shortName, String propertyType, boolean isUser)
    			throws AbortOperationException
    {
        if (isUser)
        {
           User usr = Factory.User.getInstance(null,id);
           Properties newProps = usr.getProperties();
           copyPrincipalProperties(name, id, displayName, shortName, newProps);
           mainProps.removeFromCache(propertyType);
           mainProps.putValue(propertyType, usr); 
           return newProps;
        }        
		Group grp = Factory.Group.getInstance(null,id);
		Properties newProps = grp.getProperties();
		copyPrincipalProperties(name, id, displayName, shortName, newProps);
		mainProps.removeFromCache(propertyType);
		mainProps.putValue(propertyType, grp); 
		return newProps;
    }

	private void copyPrincipalProperties(String name, String id, String displayName, String shortName,
			Properties dstProps) {
		dstProps.putValue("Name", name);
		dstProps.putValue("Id", id);
		dstProps.putValue("DisplayName", displayName);
		dstProps.putValue("ShortName", shortName);
	}    

    private static InputStream getInputStream(String fileName) throws FileNotFoundException
    {
        File f = new File(fileName);
        return new FileInputStream(f);
    }

    private static OutputStream getOutputStream(String fileName) throws FileNotFoundException
    {
        File f = new File(fileName);
        // An existing file of that name is truncated.
        return new FileOutputStream(f);
    }

    /**
     * Hands the current object to every deployment module registered for its class and this
     * operation type. An operation that is not a convert, half-map or validation operation aborts.
     */
    private void processMappableObject(
        DeploymentOp baseOp, String objectName, IndependentlyPersistableObject ipo)
        throws MappingException, AbortOperationException
    {
        Vector<IDeploymentModuleIPO> modules = executor.getModuleLoader()
                                                 .getDeploymentModulesIPO(objectName,
                                                     baseOp.getOperationType());
        if (baseOp instanceof IDeploymentOpConvertIPO)
        {
            IDeploymentOpConvertIPO op = (IDeploymentOpConvertIPO) baseOp;
            setDeploymentData(op, ipo);
            convertObject(op, modules);
        }
        else if (baseOp instanceof IDeploymentOpCreateHalfMapIPO)
        {
            IDeploymentOpCreateHalfMapIPO op = (IDeploymentOpCreateHalfMapIPO) baseOp;
            setDeploymentData(op, ipo);
            createHalfMapFromObject(op, modules);
        }
        else if (baseOp instanceof IDeploymentOpValidationIPO)
        {
            IDeploymentOpValidationIPO op = (IDeploymentOpValidationIPO) baseOp;
            setDeploymentData(op, ipo);
            op.validateImportOnObject(modules);
        }
        else
        {
            throw new AbortOperationException(Messages.MapperSAXHandler_91);
        }
    }
    
    private void setDeploymentData(IDeploymentOpIPO op,
            IndependentlyPersistableObject ipo)
    {
        DeploymentDataIPO data = (DeploymentDataIPO) op.getDeploymentDataIPO();
        data.setIndependentlyPersistableObject(ipo);
		// Modules can reach this processor through the deployment data.
		data.setExportDataProcessor(this);
    }

    private void convertObject(IDeploymentOpConvertIPO op,
            Vector<IDeploymentModuleIPO> modules)
            throws MappingException, AbortOperationException
    {
        // Modules run in the order returned by the module loader. A failure caused by a missing
        // class is downgraded to a warning, and the next module still runs.
        for (int i = 0; i < modules.size(); i++)
        {
            IDeploymentModuleIPO module = modules.get(i);
            Perf.beginSubOperation((DeploymentOp) op, "Deployment Modules", module.getDescriptiveName());

            try
            {
                // The deployment module may copy the data down as it is, or it may
                // modify things via the property objects directly.
                module.convertData(op);
            }
            catch (AbortOperationException e)
            {
                if (!handleNoClassDefFoundError(op, e))
                    throw e;
            }
            finally
            {
                // Timing is ended on every path so Perf sub-operations stay paired.
                Perf.endSubOperation((DeploymentOp) op, "Deployment Modules", module.getDescriptiveName());
            }
        }
    }

    private void createHalfMapFromObject(
            IDeploymentOpCreateHalfMapIPO op, Vector<IDeploymentModuleIPO> modules)
            throws MappingException, AbortOperationException
    {
        for (int i = 0; i < modules.size(); i++)
        {
            IDeploymentModuleIPO module = modules.get(i);
            Perf.beginSubOperation((DeploymentOp) op, "Deployment Modules", module.getDescriptiveName());

            try
            {
                // Each deployment module registers the source values it knows about.
                module.createHalfMap(op);
            }
            catch (AbortOperationException e)
            {
                if (!handleNoClassDefFoundError(op, e))
                    throw e;
            }
            finally
            {
                Perf.endSubOperation((DeploymentOp) op, "Deployment Modules", module.getDescriptiveName());
            }
        }
    }

    private boolean handleNoClassDefFoundError(IDeploymentOpIPO op, AbortOperationException exception)
    {
        // Handle NoClassDefFoundError errors as non-fatal (warning) error.
        // This class will be missing, if forms is not installed in the source environment.
        Throwable cause = exception.getCause();
        // The id and class stay empty strings when no current object is set.
        if (cause != null && cause instanceof NoClassDefFoundError)
        {
            // Get current PersistableObject if available
            IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
            String id = "";
            String clazz = "";
            if (ipo != null)
            {
                id = ipo.getObjectReference().getObjectIdentity();
                clazz = ipo.getObjectReference().getClassIdentity();
            }
            // The name of the missing jar is fixed to the forms streaming API.
            Status status = ((DeploymentOp) op).getStatus();
            status.incrementWarningCount();
            status.setOpMessage(NLS.bind(Messages.AppendMessage, status.getOpMessage(), NLS
                .bind(Messages.ExportDataProcessor_120, new String[] { clazz, id,
                        "com.ibm.forms.StreamingAPI.jar" })));

            // Only a fully successful status is downgraded. Any other status is left as it is.
            if (status.getOpStatus() == IEnums.OpStatus.COMPLETED_SUCCESSFULLY)
            {
                status.setOpStatus(IEnums.OpStatus.COMPLETED_WITH_WARNINGS);
            }
            return true;
        }
        return false;
    }
}
