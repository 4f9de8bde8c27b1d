package com.fentanix.deployment.common;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.events.ClassWorkflowSubscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.ImportDeployDataSet;
import com.fentanix.deployment.common.operations.base.Status;
import com.fentanix.imex.ImportController;

import filenet.vw.api.VWSession;
import filenet.vw.api.VWTransferResult;
import filenet.vw.api.VWValidationError;
import filenet.vw.api.VWWorkflowCollectionDefinition;
import filenet.vw.api.VWWorkflowDefinition;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Handles callbacks from the Import Facade.  We implement the ImportController
 * interface.
 */
public class ImexImportController implements ImportController {
	private static BaseLogger logger = BaseLogger.getBaseLogger(ImexImportController.class,SubSystem.FDM);
	private ImportDeployDataSet importOp = null;
	private ImportOptionSet imexImportOptions = null;
	private ScriptManager scriptManager = null;
	/**
	 * The item count seen at the previous shouldStop call, used to compute the progress delta.
	 */
	private long previousItemsProcessed = 0;

	/**
	 * Keyed by workflow definition id. The value is the VWVersion from a successful transfer, or
	 * null when the definition was processed but not transferred. The map stays null until the
	 * first workflow definition reaches executeTransferWorkflow. A subscription only sees case 1
	 * or 2 if its definition was post-processed earlier in the same import.
	 */
	protected LinkedHashMap<String, String> importedWorkflowMap = null;
	
	/**
	 * IMPORTANT: It is allowed to pass null for the IProgressMonitor.
	 */
	public ImexImportController(ImportDeployDataSet importOp,
			ImportOptionSet options, ScriptManager scriptManager, IProgressMonitor monitor) {
		super();
		this.importOp = importOp;
		// A fresh option set is filled from options instead of keeping the caller's reference.
		this.imexImportOptions = new ImportOptionSet();
		imexImportOptions.copy(options);
		this.scriptManager = scriptManager;		
	}



	/**
	 * preProcess is called before each object is saved.  This gives us a chance
	 * to remove any properties which we don't want to import when the create
	 * option is CreateNotAllowed, and to run any pre-save scripts.
	 * Return false in order to NOT import the object.
	 */
	@Override
	public boolean preProcess(IndependentObject io) {
		// Paired with the end calls in postProcess; begin and end must stay balanced per object.
		Perf.beginOperation(importOp);
		Perf.beginSubOperation(importOp, "By Class", io.getClassName());
		
		if(logger.isDebugEnabled()) {
			logger.debug(ECMDomain.getCEObjectInfoLine("Importing object of ", io)); //$NON-NLS-1$
		}

		try {
			// Only this option pair turns the import into a localized-properties update; any other
			// type returns false and is not imported.
			if ((imexImportOptions.getUpdateLocalizedProps() == true) && (imexImportOptions.getCreateOption() == ImportOptionSet.CreateOption.CreateNotAllowed)) {
				// only localized properties of these object types are imported; anything else is skipped
				if ((io instanceof ClassDefinition) || (io instanceof PropertyTemplate) || (io instanceof ChoiceList)) {
					removeNonLocalizedProperties(io);
				} else {
					Perf.endSubOperation(importOp, "By Class", io.getClassName());
					Perf.endOperation(importOp);
					return false;
				}
			} else {
				// remove specific non-transferable properties from GCD and CFS objects
				removeGCDObjectProperties(io);
				// Runs for every object type, not only ClassDefinition.
				removeExternalRepositoryReferences(io);
				clearACMProjectAreaReference(io);
				// set the VWVersion property of the workflow subscription if necessary
				if(imexImportOptions.getTransferWorkflows() == true) {
					String strClassName = io.getClassName();
	
					// An exact, case-sensitive match on the class name, so a subclass with another
					// name is not updated.
					if(strClassName.equals("ClassWorkflowSubscription")) //$NON-NLS-1$
						updateWorkflowSubscription(io);
				}
			}
		} catch (EngineRuntimeException ere) {
			// ignored; the object may not have a property that is being removed
		}
		
		// run any pre-save scripts which have been established
		boolean scriptSuccess = scriptManager.execPreSaveScripts(io);
		if (!scriptSuccess) {
			Perf.endSubOperation(importOp, "By Class", io.getClassName());
			Perf.endOperation(importOp);
		}

		// The script result alone decides whether an object that got this far is imported.
		return scriptSuccess;
	}
	
	private void clearACMProjectAreaReference(IndependentObject io) {
		Properties props = io.getProperties();
		// remove the project area reference from the solution folder
		if (io instanceof Folder) {
			Folder solutionFolder = (Folder)io;
			// The reference is removed only from folders that carry a non-null value.
			if (props.isPropertyPresent("CmAcmProjectArea")) { //$NON-NLS-1$
				Object obj = props.getObjectValue("CmAcmProjectArea"); //$NON-NLS-1$
				if (obj != null) {
					String name = solutionFolder.get_FolderName();
					String path = solutionFolder.get_PathName();
					logger.info(NLS.bind(
							"Removing CmAcmProjectArea property from Folder.  Name: {0}  Path: {1}", //$NON-NLS-1$ 
							name, path));
					props.removeFromCache("CmAcmProjectArea"); //$NON-NLS-1$
				}
			}			
		}
	}
	/**
	 * Certain properties of the various GCD Auditable objects need to be removed
	 * or we get a Cannot Update Protected Property error.  Therefore, we remove
	 * them when performing a transfer.
	 */
	private void removeGCDObjectProperties(IndependentObject io) {
		// The only object type this currently applies to is MarkingSet
		if (io instanceof MarkingSet) {
			Properties props = io.getProperties();
			// Removing from the cache keeps these values out of the save.
			props.removeFromCache("Creator");
			props.removeFromCache("DateCreated");
			props.removeFromCache("LastModifier");
			props.removeFromCache("DateLastModified");
		}
	}
	
	/**
	 * Removes references to external repositories and replication groups from
	 * CFS objects when performing a transfer.
	 */
	private void removeExternalRepositoryReferences(IndependentObject io) {
		Properties props = io.getProperties();
		
		// There are a couple of cases which must be handled when dealing with
		// external repositories and replication groups.
		//
		// Property Definitions with External Aliases
		// Property Definitions with Replication Groups as Default Value
		// Objects with Replicas (ExternalReplicaIdentities)
		// Objects with Replication Groups (ReplicationGroup)
		if (io instanceof ClassDefinition) {
			ClassDefinition rcd = (ClassDefinition)io;
			
			// Class Definitions have External Aliases
			if (props.isPropertyPresent("ExternalAliases")) { //$NON-NLS-1$
				DependentObjectList ios = props.get("ExternalAliases").getDependentObjectListValue(); //$NON-NLS-1$

				// An empty list is left in the cache; only a populated one is removed.
				if (!ios.isEmpty()) {
					String name = rcd.get_Name();
					String id = rcd.get_Id().toString();
					logger.info(NLS.bind(
							"Removing CFS ExternalAliases property from ClassDefinition.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
							name, id));
					props.removeFromCache("ExternalAliases"); //$NON-NLS-1$
				}
			}

			// Property Definitions with External Aliases
			PropertyDefinitionList propList = rcd.get_PropertyDefinitions();
			Iterator<PropertyDefinition> iterator = propList.iterator();

			while (iterator.hasNext()) {
				PropertyDefinition propDef = iterator.next();
				Properties pDProps = propDef.getProperties();

				if (pDProps.isPropertyPresent("ExternalAliases")) { //$NON-NLS-1$
					DependentObjectList ios = pDProps.get("ExternalAliases").getDependentObjectListValue(); //$NON-NLS-1$

					if (!ios.isEmpty()) {
						String name = propDef.get_Name();
						String id = propDef.get_Id().toString();
						logger.info(NLS.bind(
								"Removing CFS ExternalAliases property from PropertyDefinition.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
								name, id));
						pDProps.removeFromCache("ExternalAliases"); //$NON-NLS-1$
					}
				}

				// Property Definitions with Replication Groups as Default Value
				if (propDef.get_SymbolicName().equalsIgnoreCase("ReplicationGroup")) { //$NON-NLS-1$
					if (pDProps.isPropertyPresent("PropertyDefaultObject")) { //$NON-NLS-1$
						EngineObject eo = pDProps.get("PropertyDefaultObject").getEngineObjectValue(); //$NON-NLS-1$

						if (eo != null) {
							String name = rcd.get_Name();
							String id = rcd.get_Id().toString();
							logger.info(NLS.bind(
									"Removing default value for CFS ReplicationGroup property from ClassDefinition.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
									name, id));
							pDProps.removeFromCache("PropertyDefaultObject"); //$NON-NLS-1$
						}
					}
				}
			}
		}
		
		// Objects with Replicas (ExternalReplicaIdentities)
		if (props.isPropertyPresent("ExternalReplicaIdentities")) { //$NON-NLS-1$
			DependentObjectList ios = props.get("ExternalReplicaIdentities").getDependentObjectListValue(); //$NON-NLS-1$

			if (!ios.isEmpty()) {
				ObjectReference or = io.getObjectReference();
				String classId = or.getClassIdentity();
				String objectId = or.getObjectIdentity();

				logger.info(NLS.bind(
						"Removing CFS ExternalReplicaIdentities property from object.  Class: {0}  Id: {1}", //$NON-NLS-1$ 
						classId, objectId));
				props.removeFromCache("ExternalReplicaIdentities"); //$NON-NLS-1$
			}
		}

		// Objects with Replication Groups (ReplicationGroup)
		if (props.isPropertyPresent("ReplicationGroup")) { //$NON-NLS-1$
			EngineObject eo = props.get("ReplicationGroup").getEngineObjectValue(); //$NON-NLS-1$
			
			if (eo != null) {
				ObjectReference or = io.getObjectReference();
				String classId = or.getClassIdentity();
				String objectId = or.getObjectIdentity();

				logger.info(NLS.bind(
						"Removing CFS ReplicationGroup property from object.  Class: {0}  Id: {1}", //$NON-NLS-1$ 
						classId, objectId));
				props.removeFromCache("ReplicationGroup"); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Removes all properties of an object except the localized ones and the few
	 * which are needed to identify it.  Choices are processed recursively.
	 */
	private void removeNonLocalizedProperties(EngineObject eo) {
		Properties props = eo.getProperties();
		// Names are gathered first and removed after the loop, so the property collection is not
		// changed while it is being iterated.
		ArrayList<String> propsToRemove = new ArrayList<String>();
		Iterator<?> iter = props.iterator();

		while (iter.hasNext()) {
			Property prop = (Property) iter.next();
			String name = prop.getPropertyName();
			
			// Names are compared ignoring case. SuperclassDefinition is kept only on
			// ClassDefinition, and Cardinality only on PropertyTemplate.
			if ((!name.equalsIgnoreCase("DisplayNames")) &&  //$NON-NLS-1$
				(!name.equalsIgnoreCase("DescriptiveTexts")) && //$NON-NLS-1$
				(!name.equalsIgnoreCase("IsSystemOwned")) && //$NON-NLS-1$
				(!name.equalsIgnoreCase("AllowsPropertyAdditions")) &&							 //$NON-NLS-1$
				(!((eo instanceof ClassDefinition) && (name.equalsIgnoreCase("SuperclassDefinition")))) && //$NON-NLS-1$
				(!((eo instanceof PropertyTemplate) && (name.equalsIgnoreCase("Cardinality")))) ) { //$NON-NLS-1$
				// A ChoiceList also keeps DataType and DisplayName. Its ChoiceValues are kept, but
				// each Choice in them is stripped the same way, recursively.
				if (eo instanceof ChoiceList) {
					if ((name.equalsIgnoreCase("DataType")) ||  //$NON-NLS-1$
						(name.equalsIgnoreCase("DisplayName"))) { //$NON-NLS-1$
						continue;
					} else if (name.equalsIgnoreCase("ChoiceValues")) { //$NON-NLS-1$
						DependentObjectList ios = prop.getDependentObjectListValue();
						Iterator<Choice> it = ios.iterator();
						
						while (it.hasNext()) {
							Choice choice = it.next();
							removeNonLocalizedProperties(choice);
						}
						continue;
					}
				} else if (eo instanceof Choice) {
					if ((name.equalsIgnoreCase("ChoiceType")) ||  //$NON-NLS-1$
						(name.equalsIgnoreCase("ChoiceStringValue")) ||  //$NON-NLS-1$
						(name.equalsIgnoreCase("ChoiceIntegerValue"))) { //$NON-NLS-1$
						continue;
					} else if (name.equalsIgnoreCase("ChoiceValues")) { //$NON-NLS-1$
						DependentObjectList ios = prop.getDependentObjectListValue();
						Iterator<Choice> it = ios.iterator();
						
						while (it.hasNext()) {
							Choice choice = it.next();
							removeNonLocalizedProperties(choice);
						}
						continue;
					}
				}
				propsToRemove.add(name);
			}
		}

		// toArray reuses this one-slot array only when the list has at most one name. With three
		// names a new array of length 3 is returned. With none, the array passed on is {null}.
		String[] propNames = new String[1];
		propNames = propsToRemove.toArray(propNames);
		props.removeFromCache(propNames);
	}
	
	/**
	 * This method is required if the VWVersion property of a Workflow Subscription
	 * needs to be set.  It is designed to set the VWVersion property of a workflow
	 * subscription to the VWVersion property of the corresponding workflow
	 * definition, either as transferred during this import or as found at the
	 * destination environment.
	 * 
	 * @param io - The workflow subscription to be imported.
	 */
	protected void updateWorkflowSubscription(IndependentObject io) {
		try{
			
			// The cast and every call below sit inside the catch. Any failure leaves the
			// subscription unchanged and counts one warning.
			ClassWorkflowSubscription wfSub = (ClassWorkflowSubscription)io;
			
			WorkflowDefinition wfDefDoc = wfSub.get_WorkflowDefinition();
			String wfDefDocId = wfDefDoc.get_Id().toString();
			
			//The map importedWorkflowMap keeps track of the workflow definitions processed during this import.
			//
			//Case 1:  The workflow subscription is referencing a workflow definition which was transferred during this import.
			//         Update the VWVersion property of the subscription to that of the version in the importedWorkflowMap.
			//
			//Case 2:  The workflow subscription is referencing a workflow definition which was processed but not
			//         transferred.  Leave the subscription alone.
			//
			//Case 3:  The workflow subscription is referencing the current version of a workflow definition at
			//         the destination environment.  Update the VWVersion property of the subscription to that of the 
			//         workflow definition.
			//
			//Case 4:  The workflow subscription is not referencing the current version of a 
			//         workflow definition.  Leave the subscription alone.
			if (importedWorkflowMap != null && importedWorkflowMap.containsKey(wfDefDocId)) {  
				String vwVersion = importedWorkflowMap.get(wfDefDocId);
				
				// A null value, put there when a transfer was skipped, leads to case 2; so does an
				// empty string.
				if(vwVersion != null && !vwVersion.isEmpty()){
					//Case 1
					logger.debug(NLS.bind(
						"Workflow subscription's current VWVersion: {0}", //$NON-NLS-1$ 
						wfSub.get_VWVersion()));			
					
					wfSub.set_VWVersion(vwVersion);
					
					logger.debug(NLS.bind(
						"Workflow subscription's updated VWVersion: {0}", //$NON-NLS-1$ 
						vwVersion));			
					
					logger.info(NLS.bind(
						"Workflow subscription is referencing the current version of the workflow definition in the deploy dataset, it has been updated to reference the transferred workflow.  Display Name: {0}  Id: {1}", //$NON-NLS-1$ 
						wfSub.get_DisplayName(), wfSub.getObjectReference().getObjectIdentity()));				
				}
				else{
					//Case 2
					logger.info(NLS.bind(
						"Workflow subscription is not referencing the current version of the workflow definition in the deploy dataset, it will not be updated.  Display Name: {0}  Id: {1}", //$NON-NLS-1$ 
						wfSub.get_DisplayName(), wfSub.getObjectReference().getObjectIdentity()));		
				}
			} 
			else {
				// IsCurrentVersion is fetched before it is read.
				final String[] props = {"IsCurrentVersion"}; //$NON-NLS-1$
				wfDefDoc.fetchProperties(props);

				if (wfDefDoc.get_IsCurrentVersion()) {
					//Case 3		
					String vwVersion = wfDefDoc.get_VWVersion();
					
					if(vwVersion != null && !vwVersion.isEmpty()){
						logger.debug(NLS.bind(
							"Workflow subscription's current VWVersion: {0}", //$NON-NLS-1$ 
							wfSub.get_VWVersion()));			
						
						wfSub.set_VWVersion(vwVersion);
					
						logger.debug(NLS.bind(
							"Workflow subscription's updated VWVersion: {0}", //$NON-NLS-1$ 
							vwVersion));			
						
						logger.info(NLS.bind(
							"Workflow subscription is referencing the current version of the workflow definition at the destination environment, it has been updated to reference the transferred workflow.  Display Name: {0}  Id: {1}", //$NON-NLS-1$ 
							wfSub.get_DisplayName(), wfSub.getObjectReference().getObjectIdentity()));	
					}
					else{
						//The workflow definition has no VWVersion, so leave the subscription alone.
						logger.info(NLS.bind(
							"Workflow subscription is referencing a workflow definition at the destination environment that has not be tranferred, it will not be updated.  Display Name: {0}  Id: {1}", //$NON-NLS-1$ 
							wfSub.get_DisplayName(), wfSub.getObjectReference().getObjectIdentity()));
					}
				}
				else{
					//Case 4
					logger.info(NLS.bind(
						"Workflow subscription is not referencing the current version of the workflow definition at the destination environment, it will not be updated.  Display Name: {0}  Id: {1}", //$NON-NLS-1$ 
						wfSub.get_DisplayName(), wfSub.getObjectReference().getObjectIdentity()));	
				}
			}
		}
		catch(Exception ex){
			String msg = ex.getMessage();

			logger.warn(NLS.bind("Workflow subscription update failed.  Exception: {0}", //$NON-NLS-1$ 
					msg));
			
			// One warning is counted, and the subscription is saved with whatever VWVersion it
			// already had.
			importOp.getStatus().incrementWarningCount();
		}
		return;		
	}
	
	/**
	 * Content elements are passed through unchanged.
	 */
	@Override
	public void prepareContentElements(IndependentObject io) {
		// nothing to do here
	}

	/**
	 * This is called after each object is saved.  This gives us a chance to run
	 * any post-save scripts which have been established and, in addition, if the
	 * option to transfer workflows is set and this is a workflow definition,
	 * transfer the workflow definition.  Return false in order to halt the import
	 * process.
	 */
	@Override
	public boolean postProcess(IndependentObject io) {
		try{
			if(imexImportOptions.getTransferWorkflows() == true) {
				// process the workflow definition if necessary
				String strClassName = io.getClassName();
				// Exact class-name match, as in preProcess.
				if(strClassName.equals("WorkflowDefinition")) { //$NON-NLS-1$
					// Workflows are transferred only under the ImportOnly and ImportWithAudit
					// audit options.
					if ((ImportOptionSet.AuditOption.ImportOnly == imexImportOptions.getAuditOption())
							||(ImportOptionSet.AuditOption.ImportWithAudit == imexImportOptions.getAuditOption())){
						executeTransferWorkflow(io);
					}
				}
			}
		} catch (EngineRuntimeException ere) {
			// ignored; the object or property may not be supported by the
			// target Content Engine
		}

		// run any post-save scripts which have been established
		boolean scriptSuccess = scriptManager.execPostSaveScripts(io);
		Perf.endSubOperation(importOp, "By Class", io.getClassName());
		Perf.endOperation(importOp);
		return scriptSuccess;
	}


	/**
	 * This method tries to activate a workflow in a dataset by opening a session
	 * to the workflow's connection point, validating the workflow content and
	 * transferring it to PE.  Assuming that step succeeds, the resulting VW
	 * version is saved to the VWVersion property of the workflow document.
	 */
	protected void executeTransferWorkflow(IndependentObject io) {
		try{
			WorkflowDefinition wfDefDoc = (WorkflowDefinition) io;
			String strWFId = wfDefDoc.getObjectReference().getObjectIdentity();
			String strWFName = wfDefDoc.getProperties().getStringValue("DocumentTitle"); //$NON-NLS-1$
			
			// Both properties are fetched so the version check and accessContentStream(0) below
			// use what is stored.
			final String[] props = {"IsCurrentVersion", "ContentElements"}; //$NON-NLS-1$ //$NON-NLS-2$
			wfDefDoc.fetchProperties(props);
		
			//The workflow is only transferred when the version being imported is the current version.
			if(!wfDefDoc.get_IsCurrentVersion()){
				logger.warn(NLS.bind(
						"Workflow will not be transferred since it is not the current version.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
						strWFName, strWFId));
				
				importOp.getStatus().incrementWarningCount();
				
				if (importedWorkflowMap == null) {
					importedWorkflowMap = new LinkedHashMap<String, String>();
				}
				
				// Recording null marks the definition as processed but not transferred. A later
				// subscription then takes case 2 and is left alone, instead of falling back to the
				// destination's definition.
				importedWorkflowMap.put(strWFId, null);
				
				return;
			}
			
			String version = wfDefDoc.get_VWVersion();
			
			// A null VWVersion skips the transfer; the definition is still recorded as processed.
			if(version == null){
				logger.warn(NLS.bind(
						"Workflow will not be transferred since it has never been transferred before.  Its VWVersion is null.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
						strWFName, strWFId));
				
				importOp.getStatus().incrementWarningCount();
				
				if (importedWorkflowMap == null) {
					importedWorkflowMap = new LinkedHashMap<String, String>();
				}
				
				importedWorkflowMap.put(strWFId, null);
				
				return;
			}
			
			String connectionPoint = importOp.getConnectionPointNameFromVWVersionString(version);

			// Here we check for older formats of the VWVersion property which did not contain the connection point name.
			if("".equals(connectionPoint)){
				logger.warn(NLS.bind(
						"Workflow will not be transferred since it is using an old format for the VWVersion property which lacks a connection point name.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
						strWFName, strWFId));
				
				importOp.getStatus().incrementWarningCount();
				
				if (importedWorkflowMap == null) {
					importedWorkflowMap = new LinkedHashMap<String, String>();
				}
				
				importedWorkflowMap.put(strWFId, null);
				
				return;
			}
			
			VWSession vwSession = importOp.getVWSession(connectionPoint);
			
			boolean bValid = true;

			// get the workflow collection
			InputStream theStream = wfDefDoc.accessContentStream(0);

			VWWorkflowCollectionDefinition wfc;
			try {
				wfc = VWWorkflowCollectionDefinition.read(theStream);
			} finally {
				theStream.close();
			}
			VWWorkflowDefinition mainWF = wfc.getMainWorkflow();

			// We should make sure that the workflow name matches the Name property.  Otherwise, the
			// PE workflow definition name will be different.
			if(strWFName != null && !strWFName.equals(mainWF.getName()))
			{	
				// The main workflow takes the document title, so the name on the process side
				// matches the Name property.
				mainWF.setName(strWFName);
			}
			
			// validate the workflow collection
			HashMap validationErrors = wfc.validate(vwSession, vwSession.fetchSystemConfiguration(), null);
			Iterator validateErr = validationErrors.values().iterator();
			StringBuilder validationErrMsgBuilder = new StringBuilder();
			
			while(validateErr.hasNext()){
				VWValidationError [] validationErrMsg = (VWValidationError[])validateErr.next();
				if(validationErrMsg.length > 0){
					bValid = false;
					for(int i = 0; i < validationErrMsg.length; i++){
						//Get the type of validation error
						validationErrMsgBuilder.append(getWorkflowValidationErrorTypeString(validationErrMsg[i]) + validationErrMsg[i].getName() + "\n"); //$NON-NLS-1$
						validationErrMsgBuilder.append("\t" + validationErrMsg[i].getMessage() + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			
			// if the collection is not valid, don't attempt to transfer it
			if (bValid == false) {
				logger.warn(NLS.bind(
						"Workflow validation before transfer failed.  Name: {0}  Id: {1} \n{2}", //$NON-NLS-1$ 
						new String[]{strWFName, strWFId, validationErrMsgBuilder.toString()}));
				
				importOp.getStatus().incrementWarningCount();
				
				// A validation failure records nothing in importedWorkflowMap, so subscriptions to
				// this definition fall through to the destination lookup (case 3 or 4).
				return;
			}

			logger.info(NLS.bind(
					"Workflow validation before transfer succeeded.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
					strWFName, strWFId));

			// attempt to transfer the workflow
			VWTransferResult transferResult = vwSession.transferWFCollection(wfc, strWFId, false, true);

			// if the transfer was successful, the new VW version will be returned
			if (transferResult.success()){
				// The new version is saved on the definition and recorded in importedWorkflowMap
				// only when the transfer succeeds.
				String vwVersion = transferResult.getVersion();
				
				// Save the new VW version on the Content Engine workflow definition.
				wfDefDoc.set_VWVersion(vwVersion);
				wfDefDoc.save(RefreshMode.NO_REFRESH);
				
				if (importedWorkflowMap == null) {
					importedWorkflowMap = new LinkedHashMap<String, String>();
				}
				
				importedWorkflowMap.put(strWFId, vwVersion);

				logger.info(NLS.bind(
						"Workflow transfer succeeded.  Name: {0}  Id: {1}", //$NON-NLS-1$ 
						strWFName, strWFId));
			}else{

				String[] errorList = transferResult.getErrors();
				StringBuilder errMsgBuilder = new StringBuilder();
				for(int i = 0; i < errorList.length; i++){					
					errMsgBuilder.append(errorList[i] + "\n"); //$NON-NLS-1$
				}
			
				logger.warn(NLS.bind(
						"Workflow transfer failed.  Name: {0}  Id: {1} \n{2}", //$NON-NLS-1$ 
						new String[]{strWFName, strWFId, errMsgBuilder.toString()}));
				
				importOp.getStatus().incrementWarningCount();
			}		
		}
		catch(Exception ex){
			String msg = ex.getMessage();

			logger.warn(NLS.bind(
					"Workflow transfer failed.  Exception: {0}", //$NON-NLS-1$ 
					msg));
			
			importOp.getStatus().incrementWarningCount();
		}
	}

	
	/**
	 * Maps the numeric error type of a validation error to a display prefix.
	 */
	protected String getWorkflowValidationErrorTypeString(VWValidationError vError){
		// Codes without a case, such as 5 or 14, give "Unknown Type: ".
		switch (vError.getErrorType()){
			case 1:
				return "Step: ";	//$NON-NLS-1$
			case 2:
				return "Route: ";	//$NON-NLS-1$
			case 3:
				return "Parameter: ";	//$NON-NLS-1$
			case 4:
				return "Field: "; //$NON-NLS-1$  
			case 6:
				return "Workflow: ";	//$NON-NLS-1$
			case 7:
				return "Instruction: ";  //$NON-NLS-1$
			case 8:
				return "Milestone: "; //$NON-NLS-1$
			case 9:
				return "Rule Set: "; //$NON-NLS-1$
			case 10:
				return "Partner Link: "; //$NON-NLS-1$
			case 11:
				return "Schema: "; //$NON-NLS-1$
			case 12:
				return "Text Annotations: "; //$NON-NLS-1$
			case 13:
				return "Workflow Collection: "; //$NON-NLS-1$
			default:
				return "Unknown Type: "; //$NON-NLS-1$
		}
	}
	
	/**
	 * Controls whether or not the import operation keeps going or halts.  This
	 * is called after each object is imported.  Since we're using it here to
	 * handle some UI updating, we must be careful not to call it too often.
	 */
	@Override
	public boolean shouldStop( long itemsProcessed, long updates, long creates,	long failures, long skipped) {

		IProgressMonitor monitor = importOp.getMonitor();
		
		// Counts are cast to int and wrap past Integer.MAX_VALUE. Skipped items count as
		// successes: 20 processed with 3 failures gives 17.
		importOp.getStatus().setFailCount((int) failures);
		importOp.getStatus().setSuccessCount((int) (itemsProcessed - failures));


		// The callback runs on every call, with or without a monitor.
		ImportDeployDataSet.ICallback callback = importOp.getCallBack();
		if (callback != null) {
			callback.callback(itemsProcessed, updates, creates, failures, skipped);
		}
		
		if (monitor != null){
			// check to see if the user wants to cancel the import operation
			if(monitor.isCanceled()) return true;

			// update the monitor, but not too often because we don't want to
			// bog up the Status area with updates
			long delta = itemsProcessed - previousItemsProcessed;
			monitor.worked((int)delta);

			// A message is shown for items 1 through 10, then at 20, 30 and so on, or on any jump
			// of 10 or more, such as 13 to 25. It is never shown when nothing new was processed.
			if ((delta > 0) &&
					((itemsProcessed <= 10) ||  // 1st 10 items show
							((itemsProcessed % 10) == 0) || // every 10 items
							(delta >= 10))) {  // or we jumped by 10 or more
				String msg = Messages.ImexImportController_1;
				Object[] args = new Object[] { Long.toString(itemsProcessed), Long.toString(creates),
						Long.toString(updates), Long.toString(skipped), Long.toString(failures) };
				msg = NLS.bind(msg, args);
				monitor.subTask(msg);
			}

			// Updated only when a monitor exists, since only the monitor branch uses it.
			previousItemsProcessed = itemsProcessed;
		}		
		return false;
	}
	

	/**
	 * This is called when an object being imported results in an
	 * EngineRuntimeException being thrown.  The exception is recorded in the
	 * status of the import operation.
	 */
	@Override
	public boolean failure(IndependentObject io, EngineRuntimeException ere) {
		// Every failure is recorded on the operation status, and the method always returns true.
		importOp.getStatus().addContentEngineRuntimeException(new Status.ContentEngineRuntimeException(ere, io));
		
		return true;
	}

}
