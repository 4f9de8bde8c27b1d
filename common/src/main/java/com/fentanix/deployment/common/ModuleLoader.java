/*
 * Loads a fixed list of deployment module classes by reflection and initializes each one with this
 * loader as its XPath helper. It then indexes every module under the object names it reports, in
 * four maps split by module kind (XML or IPO) and by phase (retrieval and conversion, or export
 * and analysis). The lookup methods pick a map from the OperationType: CREATE_HALFMAP and
 * CONVERT_DATA read the retrieval maps, VALIDATE_FOR_IMPORT and EXPORT read the export maps, and
 * any other type yields null or false. registerObjectMappers must run before any lookup, or the
 * maps are empty.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentModuleXML;
import com.fentanix.deployment.engine.IXPathHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * The deployment module registry is responsible for registering all
 * deployment modules and to map the IDeploymentModule handles to the
 * supported objects.
 */
public class ModuleLoader implements IXPathHelper, DeploymentConstants {

	/**
	 * Shared by all instances; used only to log the module list before loading starts.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(
			ModuleLoader.class, SubSystem.FDM);

	/**
	 * Becomes true only after every listed module has been loaded, initialized and registered; a
	 * thrown exception leaves it false, so the next call starts over.
	 */
	private boolean mappingModulesLoaded = false;

	// lists of mapping modules - read from deployment modules;
	// can depend on Operation type

	private HashMap<String, Vector<IDeploymentModuleXML>> mapDeploymentModulesXML_forRetrievalAndConversion = new HashMap<String, Vector<IDeploymentModuleXML>>();
	/**
	 * Each map is keyed by object name, and each value lists the modules supporting that name in
	 * the order they were registered.
	 */
	private HashMap<String, Vector<IDeploymentModuleXML>> mapDeploymentModulesXML_forExportAndAnalysis = new HashMap<String, Vector<IDeploymentModuleXML>>();
	private HashMap<String, Vector<IDeploymentModuleIPO>> mapDeploymentModulesIPO_forRetrievalAndConversion = new HashMap<String, Vector<IDeploymentModuleIPO>>();
	private HashMap<String, Vector<IDeploymentModuleIPO>> mapDeploymentModulesIPO_forExportAndAnalysis = new HashMap<String, Vector<IDeploymentModuleIPO>>();

	/**
	 * Does nothing once a load has fully succeeded; any reflection or initialization failure is
	 * rethrown as AbortOperationException with a localized message.
	 */
	protected void registerObjectMappers() throws AbortOperationException {

		// make sure modules are loaded only once
		if ( mappingModulesLoaded )
			return;

		// initialize the mapping module arrays
		mapDeploymentModulesXML_forRetrievalAndConversion.clear();
		// Clearing matters after a failed attempt, since the maps may hold partial entries and
		// would otherwise get duplicate modules on retry.
		mapDeploymentModulesXML_forExportAndAnalysis.clear();
		mapDeploymentModulesIPO_forRetrievalAndConversion.clear();
		mapDeploymentModulesIPO_forExportAndAnalysis.clear();

		// Declared outside the try so that the catch blocks can name the class that was being
		// loaded when the failure happened.
		String sClass = null;

		logger.info("-----------------------------------------------------");
		logger.info("Deployment Modules will now be loaded and registered:");

		// The order of this list is the order in which modules are registered, and so the order of
		// modules within each map's vector.
		Vector<String> mapperClasses = new Vector<String>();

		mapperClasses.add("com.fentanix.deployment.modules.DynamicReferentialContainmentRelationshipModule");
		mapperClasses.add("com.fentanix.deployment.modules.EntryTemplateModule");
		mapperClasses.add("com.fentanix.deployment.modules.FolderPreferencesModule");
		mapperClasses.add("com.fentanix.deployment.modules.FormPolicyModule");
		mapperClasses.add("com.fentanix.deployment.modules.FormTemplateModule");
		mapperClasses.add("com.fentanix.deployment.modules.ICMPageModule");
		mapperClasses.add("com.fentanix.deployment.modules.MarkingSetModule");
		mapperClasses.add("com.fentanix.deployment.modules.PreferencesDocumentModule");
		mapperClasses.add("com.fentanix.deployment.modules.ProcessEngineModule");
		mapperClasses.add("com.fentanix.deployment.modules.PublishTemplateModule");
		mapperClasses.add("com.fentanix.deployment.modules.SocialCollaborationModule");
		mapperClasses.add("com.fentanix.deployment.modules.StoredSearchModule");
		mapperClasses.add("com.fentanix.deployment.modules.TeamspaceModule");
		mapperClasses.add("com.fentanix.deployment.modules.WorkflowDefinitionModule");

		// Logs every name before any class is loaded, so the full list appears in the log even if
		// a later load fails.
		Iterator<String> itClasses = mapperClasses.iterator();
		while (itClasses.hasNext()) {
			String className = itClasses.next();
			logger.info("Loading Deployment Module: " + className);
		}

		logger.info("------------------------------------------");

		try {

			Iterator<String> it = mapperClasses.iterator();
			while ( it.hasNext() ) {
				sClass = it.next();
				// the process engine module is the only XML based module
				if ( sClass.equals("com.fentanix.deployment.modules.ProcessEngineModule") ) {
						// Reflection needs an accessible no-argument constructor; if it is
						// missing, the InstantiationException or IllegalAccessException is caught
						// below.
						IDeploymentModuleXML moduleXML = (IDeploymentModuleXML) 
								Class.forName( sClass ).newInstance();
			  		if ( moduleXML != null ) {
			  			try {
			  				// The module receives this loader as its IXPathHelper; initialization
			  				// runs before registration, so object names are read from an
			  				// initialized module.
			  				moduleXML.initialize(this);
			  			} catch (AbortOperationException e) {
			  				String moduleCanonicalName = moduleXML.getClass().getCanonicalName().toString();
			  				String msg = NLS.bind(Messages.Executor_7, moduleCanonicalName);
			  				// Wraps the module's own failure with its canonical name so the caller
			  				// can tell which module aborted.
			  				throw new AbortOperationException(msg, e);
						}
			  			// Adds the module to both XML maps, according to the names it reports.
			  			registerDeploymentModuleXML(moduleXML);
			  		}
				} else {
						IDeploymentModuleIPO moduleIPO = (IDeploymentModuleIPO) 
								Class.forName( sClass ).newInstance();
			  		if ( moduleIPO != null ) {
			  			try {
			  				moduleIPO.initialize(this);
			  			} catch (AbortOperationException e) {
			  				String moduleCanonicalName = moduleIPO.getClass().getCanonicalName().toString();
			  				String msg = NLS.bind(Messages.Executor_7, moduleCanonicalName);
			  				throw new AbortOperationException(msg, e);
						}
			  			registerDeploymentModuleIPO(moduleIPO);
			  		}
			  	}
			}
			
		} catch (IllegalAccessException e) {
			// sClass still holds the class in progress, so each message names the module that
			// failed.
			String msg = NLS.bind(Messages.Executor_8, sClass);
			throw new AbortOperationException(msg, e);
		} catch (InstantiationException e) {
			String msg = NLS.bind(Messages.Executor_9, sClass);
			throw new AbortOperationException(msg, e);
		} catch (ClassNotFoundException e) {
			String msg = NLS.bind(Messages.Executor_10, sClass);
			throw new AbortOperationException(msg, e);
		}

		// Reached only when the loop finishes without throwing.
		mappingModulesLoaded = true;

	}

	public Vector<IDeploymentModuleXML> getDeploymentModulesXML(String objectName,
			OperationType type) {
		// Returns null for an unknown object name as well as for an unhandled operation type; the
		// Vector returned is the one held in the map, not a copy.
		if ( OperationType.CREATE_HALFMAP.equals(type) || OperationType.CONVERT_DATA.equals(type) ) {
			return mapDeploymentModulesXML_forRetrievalAndConversion.get(objectName);
		}
		else if ( OperationType.VALIDATE_FOR_IMPORT.equals(type) || OperationType.EXPORT.equals(type) ) {
			return mapDeploymentModulesXML_forExportAndAnalysis.get(objectName);
		}
		return null;
	}

	/**
	 * Same type dispatch as the XML variant, but over the IPO maps.
	 */
	public Vector<IDeploymentModuleIPO> getDeploymentModulesIPO(String objectName,
			OperationType type) {
		if ( OperationType.CREATE_HALFMAP.equals(type) || OperationType.CONVERT_DATA.equals(type) ) {
			return mapDeploymentModulesIPO_forRetrievalAndConversion.get(objectName);
		}
		else if ( OperationType.VALIDATE_FOR_IMPORT.equals(type) || OperationType.EXPORT.equals(type) ) {
			return mapDeploymentModulesIPO_forExportAndAnalysis.get(objectName);
		}
		return null;
	}

	/**
	 * A key is added only together with a module, so true means at least one IPO module is
	 * registered for this name and phase.
	 */
	public boolean isDeploymentModuleIPO(String objectName, OperationType type) {
		if ( OperationType.CREATE_HALFMAP.equals(type) || OperationType.CONVERT_DATA.equals(type) ) {
			return mapDeploymentModulesIPO_forRetrievalAndConversion.containsKey(objectName);
		}
		else if ( OperationType.VALIDATE_FOR_IMPORT.equals(type) || OperationType.EXPORT.equals(type) ) {
			return mapDeploymentModulesIPO_forExportAndAnalysis.containsKey(objectName);
		}
		return false;
	}

	/**
	 * Unhandled operation types report false rather than failing.
	 */
	public boolean isDeploymentModuleXML(String objectName, OperationType type) {
		if ( OperationType.CREATE_HALFMAP.equals(type) || OperationType.CONVERT_DATA.equals(type) ) {
			return mapDeploymentModulesXML_forRetrievalAndConversion.containsKey(objectName);
		}
		else if ( OperationType.VALIDATE_FOR_IMPORT.equals(type) || OperationType.EXPORT.equals(type) ) {
			return mapDeploymentModulesXML_forExportAndAnalysis.containsKey(objectName);
		}
		return false;
	}

	/**
	 * Shared by both phases; the caller passes in the target map, so one helper serves both XML
	 * maps.
	 */
	private void registerDeploymentModuleXML(IDeploymentModuleXML module, 
			Vector<String> newMapperObjectNames,
			HashMap<String, Vector<IDeploymentModuleXML>> mapDeploymentModulesXML) {

		// A null list registers nothing, and so does an empty list.
		if ( newMapperObjectNames != null ) {
			// Mapping of new objects to the list of modules supporting them
			for ( int i=0; i<newMapperObjectNames.size(); i++ ) {
				String objectName = newMapperObjectNames.get(i);
				Vector<IDeploymentModuleXML> deploymentModulesXML = null;
				// Example: if modules A and B both list "Folder", A creates the vector [A] and B
				// then appends to it, giving [A, B].
				if ( mapDeploymentModulesXML.containsKey(objectName) ) {
					deploymentModulesXML = mapDeploymentModulesXML.get(objectName);
				}
				else {
					deploymentModulesXML = new Vector<IDeploymentModuleXML>();
				}
				deploymentModulesXML.add(module);
				// Needed for a newly created vector; for an existing key it stores the same vector
				// again.
				mapDeploymentModulesXML.put(objectName, deploymentModulesXML);
			}
		}
	}

	/**
	 * Mirrors the XML helper for IPO modules and maps.
	 */
	private void registerDeploymentModuleIPO(IDeploymentModuleIPO module, 
			Vector<String> newMapperObjectNames,
			HashMap<String, Vector<IDeploymentModuleIPO>> mapDeploymentModulesIPO) {

		if ( newMapperObjectNames != null ) {
			// Mapping of new objects to the list of modules supporting them
			for ( int i=0; i<newMapperObjectNames.size(); i++ ) {
				String objectName = newMapperObjectNames.get(i);
				Vector<IDeploymentModuleIPO> deploymentModulesIPO = null;
				if ( mapDeploymentModulesIPO.containsKey(objectName) ) {
					deploymentModulesIPO = mapDeploymentModulesIPO.get(objectName);
				}
				else {
					deploymentModulesIPO = new Vector<IDeploymentModuleIPO>();
				}
				deploymentModulesIPO.add(module);
				mapDeploymentModulesIPO.put(objectName, deploymentModulesIPO);
			}
		}
	}

	private void registerDeploymentModuleXML(IDeploymentModuleXML module) {

		// Get the list of object names that are handled by the module
		// for retrieval and conversion
		Vector<String> newMapperObjectNames = module.getObjectNamesForRetrievalAndConversion();
		// A module may appear in both phase maps if it lists a name in both of its name lists.
		registerDeploymentModuleXML(module, newMapperObjectNames, 
				mapDeploymentModulesXML_forRetrievalAndConversion);

		// Get the list of object names that are handled by the module
		// for export and analysis
		newMapperObjectNames = module.getObjectNamesForExportAndAnalysis();
		registerDeploymentModuleXML(module, newMapperObjectNames, 
				mapDeploymentModulesXML_forExportAndAnalysis);

	}

	private void registerDeploymentModuleIPO(IDeploymentModuleIPO module) {

		// Get the list of object names that are handled by the module
		// for retrieval and conversion
		Vector<String> newMapperObjectNames = module.getObjectNamesForRetrievalAndConversion();
		// Retrieval and conversion names go into the IPO retrieval map, and export and analysis
		// names into the IPO export map.
		registerDeploymentModuleIPO(module, newMapperObjectNames, 
				mapDeploymentModulesIPO_forRetrievalAndConversion);

		// Get the list of object names that are handled by the module
		// for export and analysis
		newMapperObjectNames = module.getObjectNamesForExportAndAnalysis();
		registerDeploymentModuleIPO(module, newMapperObjectNames, 
				mapDeploymentModulesIPO_forExportAndAnalysis);

	}

	// interface IXPathHelper

	@Override
	public XPathExpression compileExpression(String stringExpression)
			throws AbortOperationException {
		// Delegates compilation so that modules initialized with this helper share XPathUtil's
		// behaviour and its AbortOperationException handling.
		return XPathUtil.compileExpStatic2(stringExpression);
	}

	@Override
	public String getXPathValue(Node node, XPathExpression exp)
			throws XPathExpressionException {
		// Evaluates an already compiled expression against the given node and returns the result
		// as a string.
		return XPathUtil.getXPathStringStatic(node, exp);
	}

}
