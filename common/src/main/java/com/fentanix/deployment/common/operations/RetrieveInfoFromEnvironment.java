package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.ConnectionPointHashMap;
import com.fentanix.deployment.common.ConnectionPointLoader;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.ObjectStoreHalfMapLoader;
import com.fentanix.deployment.common.ObjectStoreHashMap;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.ObjectStoreInfoComparator;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.common.PrincipalHashMap;
import com.fentanix.deployment.common.PrincipalLoader;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.ServiceHashMap;
import com.fentanix.deployment.common.ServiceLoader;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.TreeSet;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class has methods and member variables to support the &lt;RetrieveInfoFromEnvironment&gt; element in the DeploymentOperation XML file.
 *
 */
public class RetrieveInfoFromEnvironment extends DeploymentOpCreateHalfMap {
	
	private String sourceEnvironmentName;
	private String targetEnvironmentName;
	/**
	 * Element name shared by the constructor's XPath lookup and createDeployOpFile, which keeps
	 * the file that is written and the file that is read in step.
	 */
	private static String SOURCE_ENVIRONMENT = "SourceEnvironment";
	/**
	 * Element name of this operation, taken from the class's simple name, so renaming the class
	 * changes the element that createDeployOpFile writes.
	 */
	public static String OPERATION_NAME = RetrieveInfoFromEnvironment.class.getSimpleName();
	
	/**
	 * Returns the name of the environment that is the source of the half map data. 
	 * It is used as the value of the &lt;SourceEnvironment&gt; element in Deployment Operation file.
	 */
	public String getSourceEnvironmentName() {
		return sourceEnvironmentName;
	}
	/**
	 * Returns the name of the environment where the source half map data is copied to. 
	 * It is used as the value of the &lt;DestinationEnvironment&gt; element in Deployment Operation file.
	 */
	public String getTargetEnvironmentName() {
		return targetEnvironmentName;
	}
	private static BaseLogger logger = BaseLogger.getBaseLogger(RetrieveInfoFromEnvironment.class, SubSystem.FDM);
	
	public RetrieveInfoFromEnvironment(Node node) throws XPathExpressionException {
		super(node, SOURCE_ENVIRONMENT, "@type");
		Node nodeMode = XPathUtil.getNodeUsingXPath(node, "@mode");
		mode = valueOf(nodeMode);
		Node nodeSourceEnvironment = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/RetrieveInfoFromEnvironment/" + SOURCE_ENVIRONMENT);
		sourceEnvironmentName = valueOf(nodeSourceEnvironment);
		Node nodeTargetEnvironment = XPathUtil.getNodeUsingXPath(node, "/DeploymentOperation/RetrieveInfoFromEnvironment/DestinationEnvironment");
		targetEnvironmentName = valueOf(nodeTargetEnvironment);
		
		// Log details
		logger.info("environment: " + this.getSourceEnvironmentName() + " target env: " + this.getTargetEnvironmentName() + "\n");
		
	}
	
	/**
	 * Create the &lt;RetrieveInfoFromEnvironment&gt; element in Deployment Operation xml for updating the half map XML file from an Environments subdirectory.
	 * @param deploymentOperationFilename - the name of the Deploy operation XML file
	 * @param deploymentTreeLocation - the name of the Deploy tree
	 * @param mode - the mode 
	 * @param type - the half map type
	 * @param sourceEnvironment - This directory contains the half-map XML files
	 * @param targetEnvironment - This directory receives half-map files filled with the information of the source environment
	 * @throws AbortOperationException on error
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, String mode, String type, String sourceEnvironment, String targetEnvironment) 
			throws AbortOperationException {
		// Platform line separator, so the written file uses local line endings.
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		
		// Operation XML file header
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		
		// <{RetrieveInfoFromEnvironment} ....>
		sb.append("\t<" + OPERATION_NAME + " mode=\"" + XPathUtil.addCleanXMLText(mode) + "\" type=\"" + XPathUtil.addCleanXMLText(type) + "\">" + newLine);
		// These element names must match the XPaths the constructor reads, or the environment
		// names are lost when the file is read back.
		sb.append("\t\t<" + SOURCE_ENVIRONMENT + ">" + XPathUtil.addCleanXMLText(sourceEnvironment) + "</" + SOURCE_ENVIRONMENT + ">" + newLine);
		sb.append("\t\t<DestinationEnvironment>" + XPathUtil.addCleanXMLText(targetEnvironment) + "</DestinationEnvironment>" + newLine);
		
		// </{RetrieveInfoFromEnvironment}>
		sb.append("\t</" + OPERATION_NAME + ">" + newLine);
		
		sb.append(DeploymentOp.getOperationXmlFooter());
		
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename,xmlContent);
		
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException {
		// The base class runs first, and the half map copy only happens if it returns without
		// throwing.
		super.performOperation(executor, shell, display, monitor, passwords);
			// Log details
			logger.info("In performOperation\nenvironment: " + this.getSourceEnvironmentName() + " target enenvironment: " + this.getTargetEnvironmentName());
			cloneHalfMapFile();
	}

	/**
	 * Copies the half map XML data from <deploymentTreeLocation>/Environments/<SOURCE_ENVIRONMENT>/<halfMapFile> to <deploymentTreeLocation>/Environments/<DESTINATION_ENVIRONMENT>/<halfMapFile> .
	 * @throws AbortOperationException on error
	 */
	protected void cloneHalfMapFile() throws AbortOperationException {
		
		String deploymentTreePath = this.getTreeLocation();
		// For a tree /deploy and source environment Dev this gives /deploy/Environments/Dev, built
		// with the platform separator.
		String sourceEnv = deploymentTreePath + File.separator + "Environments" + File.separator + this.getSourceEnvironmentName();
		String destEnv = deploymentTreePath + File.separator + "Environments" + File.separator + this.getTargetEnvironmentName();
		updateHalfMapFile(sourceEnv, destEnv, this.getMapType(), this.getMode());	
		
	}
	
	/**
	 * Copies the half map XML data from the sourceEnv to the destEnv .
	 * @param sourceEnv root directory of the half map source
	 * @param destEnv  root directory ot the half map destination
	 * @param mapType specifies the type of half map to update
	 * @param mode specifies whether to overwrite or merge the destination half map file
	 */

	 static void  updateHalfMapFile(String sourceEnv, String destEnv, DeploymentConstants.MapType mapType, String mode) throws AbortOperationException {

		// The map type selects the file name. A null mapType throws at the first equals. A type
		// outside the four listed leaves the file name empty, so both paths end in a bare
		// separator after the environment directory.
		String xmlData = "";
		String sMapType = "";
		String halfMapFilename = "";
		
		if (mapType.equals(DeploymentConstants.MapType.SERVICE)) {
			halfMapFilename = "HalfMap_Service.xml";
			sMapType = "service";
		}
		else if (mapType.equals(DeploymentConstants.MapType.PRINCIPAL)) {
			halfMapFilename = "HalfMap_Principal.xml";
			sMapType = "principal";
		}
		else if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
			halfMapFilename = "HalfMap_ObjectStore.xml";
			sMapType = "objectstore";
		}
		else if (mapType.equals(DeploymentConstants.MapType.CONNECTION_POINT)) {
			halfMapFilename = "HalfMap_ConnectionPoint.xml";
			sMapType = "connectionpoint";
		}
		
		// For example, HalfMap_Service.xml inside each environment directory, so the two paths
		// differ only in the environment part.
		String pathSourceEnv = sourceEnv + File.separator + halfMapFilename;
		String pathDestEnv = destEnv + File.separator + halfMapFilename;
		// Any mode other than overwrite, in any letter case and including null, is treated as
		// merge.
		boolean overwrite = "overwrite".equalsIgnoreCase(mode);
		
		logger.info("Retrieving " + sMapType + " half map data from environment \"" + sourceEnv + "\" to populate " + sMapType + " half map " + "in environment \"" + destEnv + "\"");
		logger.info("Mode is set to: " + ((overwrite) ? "Overwrite" : "Merge"));
		
		// Overwrite Mode - copy file from the Source Environment to the Destination Environment overwriting the destination file
		if (overwrite) {
			File fileSource = new File(pathSourceEnv);
			// A missing source file only logs a warning and leaves the destination untouched, and
			// the operation still logs that it is done.
			if (fileSource.exists()) {
				// remove the file from the destination environment
				File fileDestination = new File(pathDestEnv);
				if (fileDestination.exists()) {
					// The delete result is checked before copying, so a destination that cannot be
					// removed aborts before anything is written.
					boolean ok = fileDestination.delete();
					if (!ok) {
						String message = NLS.bind(Messages.RetrieveInfoFromEnvironment_28, pathDestEnv);
						throw new AbortOperationException(message);
					}
				}
				try {
					Util.copyFile(pathSourceEnv, pathDestEnv);
				} catch (IOException e) {
					// A copy failure aborts, and by this point the old destination file may
					// already have been deleted.
					throw new AbortOperationException(e);
				}
			} else {
				String message = NLS.bind(Messages.ExpandDeployPackage_14, pathSourceEnv);
				logger.warn(message);
			}
		} else if (!new File(pathSourceEnv).exists()) {
			logger.warn(NLS.bind(Messages.ExpandDeployPackage_14, pathSourceEnv));
		} else if (mapType.equals(DeploymentConstants.MapType.SERVICE)) {
			HashMap<String, TreeSet<Service>> typeMapSource = null;
			HashMap<String, TreeSet<Service>> typeMapDestination = null;
			
			// Load Service hashmap data from the Source Service File
			typeMapSource = ServiceLoader.loadServiceDataFromHalfMap(pathSourceEnv);
			// Load Service hashmap data from the Destination Service File
			typeMapDestination = ServiceLoader.loadServiceDataFromHalfMap(pathDestEnv);
			
			// Register the Source services with the map built from the Destination services
			ServiceHashMap serviceHashMap = new ServiceHashMap(typeMapDestination);
			// In this branch the map starts from the destination data and the source services are
			// registered into it.
			serviceHashMap.registerServices(typeMapSource);
			
			// Write merged ServiceHashMap as XML to destination half map file
			xmlData = Service.getServiceDataAsXML(serviceHashMap);
			Document doc = XPathUtil.createXMLDocumentFromString(xmlData);
			XPathUtil.writeXMLDocumentToFile(doc, pathDestEnv, false);
		} else if (mapType.equals(DeploymentConstants.MapType.PRINCIPAL)) {
			PrincipalLoader loaderSource = new PrincipalLoader(pathSourceEnv);
			PrincipalLoader loaderDest = new PrincipalLoader(pathDestEnv);
			TreeSet<Principal> treeSource = loaderSource.loadPrincipalDataFromHalfMap();
			TreeSet<Principal> treeDest = loaderDest.loadPrincipalDataFromHalfMap();
			// In this branch the map starts from the source data and the destination entries are
			// registered into it. The object store and connection point branches use the same
			// order.
			PrincipalHashMap principalMap = new PrincipalHashMap(treeSource);
			principalMap.registerPrincipals(treeDest);
			xmlData = Principal.getPrincipalDataAsXML(principalMap);
			Document doc = XPathUtil.createXMLDocumentFromString(xmlData);
			XPathUtil.writeXMLDocumentToFile(doc, pathDestEnv, false);
			
		} else if (mapType.equals(DeploymentConstants.MapType.OBJECT_STORE)) {
			// Entries that the comparator rates as equal are kept only once in each set.
			TreeSet<ObjectStoreInfo> treeSource = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());
			TreeSet<ObjectStoreInfo> treeDest = new TreeSet<ObjectStoreInfo>(new ObjectStoreInfoComparator());
			ObjectStoreHalfMapLoader.getObjectStoreDataAsTreeSet(pathSourceEnv, treeSource);
			ObjectStoreHalfMapLoader.getObjectStoreDataAsTreeSet(pathDestEnv, treeDest);
			ObjectStoreHashMap objectStoreMap = new ObjectStoreHashMap(treeSource);
			objectStoreMap.registerObjectStores(treeDest);
			xmlData = ObjectStoreInfo.getObjectStoreDataAsXML(objectStoreMap);
			Document doc = XPathUtil.createXMLDocumentFromString(xmlData);
			XPathUtil.writeXMLDocumentToFile(doc, pathDestEnv, false);
			
		} else if (mapType.equals(DeploymentConstants.MapType.CONNECTION_POINT)) {
			TreeSet<ConnectionPoint> treeSource = ConnectionPointLoader.loadConnectionPointDataFromHalfMap(pathSourceEnv);
			TreeSet<ConnectionPoint> treeDest = ConnectionPointLoader.loadConnectionPointDataFromHalfMap(pathDestEnv);
			ConnectionPointHashMap connectionPointMap = new ConnectionPointHashMap(treeSource);
			connectionPointMap.registerConnectionPoints(treeDest);
			xmlData = ConnectionPoint.getConnectionPointDataAsXML(connectionPointMap);
			Document doc = XPathUtil.createXMLDocumentFromString(xmlData);
			XPathUtil.writeXMLDocumentToFile(doc, pathDestEnv, false);
		}
		
		logger.info("Done updating " + sMapType + " half map in environment \"" + destEnv + "\"");
		
	}
	
	
}
