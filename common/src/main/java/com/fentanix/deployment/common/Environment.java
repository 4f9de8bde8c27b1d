package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Represents environment data
 */
public class Environment implements ITreeNodeAdapter, IRemoveable
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(Environment.class, SubSystem.FDM);
	
	private EnvironmentList parent = null;

	private String environment = null;

	/**
	 * Index is the data type: 0 object store, 1 principal, 2 service, 3 connection point. The
	 * constructor's add order fixes these indices.
	 */
	private ArrayList<HalfMap> envDataList = new ArrayList<HalfMap>();
	private ExportManifestListTreeNode manifests = null;

	/**
	 * Adds environment data
	 * 
	 * @param dataType
	 *            data type
	 * @param data
	 *            data
	 */
	public void addEnvData(
			final int dataType, 
			final String... data)
	{
		// dataType must be 0 to 3. Any other value makes ArrayList.get throw
		// IndexOutOfBoundsException. The null check only skips a null entry.
		HalfMap halfMap = envDataList.get(dataType);
		if (halfMap != null)
		{
			halfMap.addEnvData(data);
		}
	}

	public ExportManifestListTreeNode getExportManifestList()
	{
		return manifests;
	}

	/**
	 * Gets the objectstore half map data set
	 * 
	 * @return object store half map data set
	 */
	public HalfMap getObjectStoreHalfMapDataBase()
	{
		// Index 0 is the object store map because the constructor adds it first.
		return getEnvDataBase(0);
	}

	/**
	 * Gets the individual data set
	 * 
	 * @param dataType
	 *            type of data
	 * @return map data set
	 */
	public HalfMap getEnvDataBase(
			final int dataType)
	{
		return envDataList.get(dataType);
	}

	/**
	 * The parent's parent must be a DeploymentTree, since it is cast without a check. Each half
	 * map is added just before it is read back by index, so the add order must match the get
	 * indices 0 to 3.
	 */
	public Environment(
			final EnvironmentList parent, 
			final String text) 
	throws AbortOperationException
	{
		this.parent = parent;
		this.environment = text;		
		       
		DeploymentTree deploymentTree = (DeploymentTree) parent.getParent();

		// Note the path
		String objectStoreHalfMapPath;
		objectStoreHalfMapPath = deploymentTree.getObjectStoreHalfMapPath(environment);

		// Note the path
		String principalHalfMapPath;
		principalHalfMapPath = deploymentTree.getPrincipalHalfMapPath(environment);

		// Note the path
		String serviceHalfMapPath;
		serviceHalfMapPath = deploymentTree.getServiceHalfMapPath(environment);

		// Note the path
		String connectionPointHalfMapPath;
		connectionPointHalfMapPath = deploymentTree.getConnectionPointHalfMapPath(environment);

		manifests = new ExportManifestListTreeNode(this);

		// Create the base data for ObjectStore
		envDataList.add(new ObjectStoreHalfMap(this));

		// The bundled default is extracted only when the file is absent, so an existing half-map
		// file is never overwritten. setFileInfo then always gets a path that was either present
		// or just extracted.
		if (!Util.fileExists(objectStoreHalfMapPath))
		{
			Util.extractResourceFile(this, "res/HalfMap_ObjectStore.xml", objectStoreHalfMapPath); //$NON-NLS-1$
		}
		HalfMap objectStoreMap = envDataList.get(0);
		objectStoreMap.setFileInfo(objectStoreHalfMapPath, "com.fentanix.deployment.common", "res/HalfMap_ObjectStore.xsd");  //$NON-NLS-1$//$NON-NLS-2$

		// Create the base data for Principals
		envDataList.add(new PrincipalHalfMap(this));

		if (!Util.fileExists(principalHalfMapPath))
		{
			Util.extractResourceFile(this, "res/HalfMap_Principal.xml", principalHalfMapPath); //$NON-NLS-1$
		}
		HalfMap principalMap = envDataList.get(1);
		principalMap.setFileInfo(principalHalfMapPath, "com.fentanix.deployment.common", "res/HalfMap_Principal.xsd");  //$NON-NLS-1$//$NON-NLS-2$

		// Create the base data for Services
		envDataList.add(new ServiceHalfMap(this));

		if (!Util.fileExists(serviceHalfMapPath))
		{
			Util.extractResourceFile(this, "res/HalfMap_Service.xml", serviceHalfMapPath); //$NON-NLS-1$ 
		}
		HalfMap serviceMap = envDataList.get(2);
		serviceMap.setFileInfo(serviceHalfMapPath, "com.fentanix.deployment.common", "res/HalfMap_Service.xsd");  //$NON-NLS-1$//$NON-NLS-2$

		// Create the base data for Connection Points
		envDataList.add(new ConnectionPointHalfMap(this));

		if (!Util.fileExists(connectionPointHalfMapPath))
		{
			Util.extractResourceFile(this, "res/HalfMap_ConnectionPoint.xml", connectionPointHalfMapPath); //$NON-NLS-1$
		}
		HalfMap connectionPointMap = envDataList.get(3);
		connectionPointMap.setFileInfo(connectionPointHalfMapPath, "com.fentanix.deployment.common", "res/HalfMap_ConnectionPoint.xsd");  //$NON-NLS-1$//$NON-NLS-2$
	}

	/**
	 * Updates the environment configuration for the map type of the given half map
	 * 
	 * @param halfMap half map
	 * @throws AbortOperationException on error
	 */
	public void updateInfo(
			final HalfMap halfMap) 
	throws AbortOperationException
	{
		DeploymentTree deploymentTree = (DeploymentTree) parent.getParent();

		// This stays null for any HalfMap that is none of the four subclasses, and is passed on
		// unchanged.
		DeploymentConstants.MapType mapType = null;

		if (halfMap instanceof ObjectStoreHalfMap)
		{
			mapType = DeploymentConstants.MapType.OBJECT_STORE;
		}
		else if (halfMap instanceof PrincipalHalfMap)
		{
			mapType = DeploymentConstants.MapType.PRINCIPAL;
		}
		else if (halfMap instanceof ServiceHalfMap)
		{
			mapType = DeploymentConstants.MapType.SERVICE;
		}
		else if (halfMap instanceof ConnectionPointHalfMap)
		{
			mapType = DeploymentConstants.MapType.CONNECTION_POINT;
		}

		// The environment config file is opened again on every call, so each update works from the
		// current file.
		EnvironmentXmlConfig environmentConfig = new EnvironmentXmlConfig(deploymentTree.getEnvironmentConfigPath(environment));
		environmentConfig.updateInfo(mapType);
	}

	public ITreeNodeAdapter.Label getLabel()
	{
		return new ITreeNodeAdapter.Label(ITreeNodeAdapter.LabelType.LABEL_STRING, environment);
	}

	public String getIconId()
	{
		return "environment_icon"; //$NON-NLS-1$
	}

	public Object getParent()
	{
		return parent;
	}

	/**
	 * Children are the half maps in index order (object store, principal, service, connection
	 * point), followed by the manifest list last.
	 */
	public Object[] getChildren()
	{
		ArrayList<Object> children = new ArrayList<Object>();

		Iterator<HalfMap> itEnvData = envDataList.iterator();
		while (itEnvData.hasNext())
		{
			HalfMap map = itEnvData.next();
			children.add(map);
		}

		children.add(manifests);

		return children.toArray();
	}

	public String getText()
	{
		return environment;
	}

	/**
	 * Gets the path of the environment configuration xml file 
	 * 
	 * @return the path of the environment configuration xml file
	 */
	public String getEnvironmentConfigPath()
	{
		DeploymentTree deploymentTree = (DeploymentTree) parent.getParent();
		String environmentConfigPath = deploymentTree.getEnvironmentConfigPath(environment);

		return environmentConfigPath;
	}

	/**
	 * Gets the path of the export manifests folder 
	 * 
	 * @return the path of the export manifests folder
	 */
	public String getExportManifestsFolder() 
	{
		DeploymentTree deploymentTree = (DeploymentTree) parent.getParent();
		String exportManifestsFolder = deploymentTree.getExportManifestsFolder(environment);

		return exportManifestsFolder;
	}

	/**
	 * Joins the folder and file name with the platform separator. For example, folder "/t/em" and
	 * "a.xml" give "/t/em/a.xml" on Unix.
	 */
	public String getExportManifestPath(
			final String exportManifestFileName) 
	{

		StringBuilder exportManifestPathSB = new StringBuilder();
		exportManifestPathSB.append(getExportManifestsFolder());
		exportManifestPathSB.append(File.separator);
		exportManifestPathSB.append(exportManifestFileName);
		String exportManifestPath = exportManifestPathSB.toString();

		return exportManifestPath;
	}

	/**
	 * Get the deployment tree
	 * 
	 * @return deployment tree
	 */
	public DeploymentTree getDeploymentTree()
	{
		EnvironmentList eml = (EnvironmentList) getParent();
		DeploymentTree deploymentTree = (DeploymentTree) eml.getParent();
		return deploymentTree;
	}

	/*
	 * Note - If there are ANY references to this environment, won't let you delete it! And, deletes everything! Not just configs!
	 */
	/**
	 * Removes this environment.
	 * @throws AbortOperationException on error
	 */
	
	public void remove()
	throws AbortOperationException
	{
		DeploymentTree deploymentTree = getDeploymentTree();
		String target = getText();
	    SourceDestPairList pairs = deploymentTree.getPairList();
		// Every pair is checked before anything is deleted. A pair that names this environment, or
		// a pair config that cannot be loaded, aborts the removal with nothing removed.
		Iterator<SourceDestPair> itPair = pairs.getPairIterator();

		while (itPair.hasNext())
		{
			String strDestName = null;
			String strSourceName = null;
			SourceDestPair sourceDestPair = itPair.next();
			String pairName = sourceDestPair.getText();
			String pairConfig = deploymentTree.getPairConfigPath(pairName);

			Node nodeDestName;
			Node nodeSourceName;
			Document doc;
			try
			{
				doc = XPathUtil.loadXMLDocFromFile(pairConfig, "com.fentanix.deployment.common", "res/PairConfig.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
				nodeDestName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name"); //$NON-NLS-1$
				nodeSourceName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				String msg =  NLS.bind(
						"Cannot delete environment {0} because of an error in the source-destination pair {1}", 
						target, pairName);
				throw new AbortOperationException(msg);
			}
			strSourceName = nodeSourceName.getTextContent();
			strDestName = nodeDestName.getTextContent();

			// compareTo == 0 is an exact, case-sensitive match. A pair naming "dev" does not block
			// removal of "Dev".
			if (strSourceName.compareTo(target) == 0 || strDestName.compareTo(target) == 0)
			{
				String msg = NLS.bind(
						"Cannot delete environment {0} because it is being referenced in source-destination pair {1}", 
						target, pairName);
				throw new AbortOperationException(msg);
			}
		}

		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		// This is the whole environment folder, e.g. tree path "/t" and environment "Dev" give
		// "/t/Environments/Dev". Everything under it is deleted, not only the config files.
		String environmentFolderPath = deploymentTreePath
				+ File.separator + 
				"Environments" + File.separator + target;  //$NON-NLS-1$ 
		File environmentFolder = new File(environmentFolderPath);

		if (Util.deleteDirectory(environmentFolder))
		{
			logger.info("Deleted environment " + target); //$NON-NLS-1$
			// The environment leaves the in-memory list only after the folder is gone. If deletion
			// fails, the list is unchanged and an exception is thrown.
			parent.removeEnvironment(environment);
		}
		else
		{
			String msg = NLS.bind(
					"Unable to delete environment {0}", 
					target);
			throw new AbortOperationException(msg);
		}
	}

	public String getDataType()
	{
		return "environment"; //$NON-NLS-1$
	}

	/**
	 * Same pair scan as remove(), but it returns false instead of throwing. It does not check
	 * whether the folder can actually be deleted, so remove() can still fail after this returns
	 * true.
	 */
	public boolean isRemoveable()
	{
		boolean removeable = true;

		DeploymentTree deploymentTree = getDeploymentTree();
		String target = getText();
		 SourceDestPairList pairs = deploymentTree.getPairList();
		Iterator<SourceDestPair> itPair = pairs.getPairIterator();

		while (itPair.hasNext())
		{
			String strDestName = null;
			String strSourceName = null;
			SourceDestPair sourceDestPair = itPair.next();
			String pairName = sourceDestPair.getText();
			String pairConfig = deploymentTree.getPairConfigPath(pairName);
			Node nodeDestName;
			Node nodeSourceName;

			Document doc;
			try
			{
				doc = XPathUtil.loadXMLDocFromFile(pairConfig, "com.fentanix.deployment.common", "res/PairConfig.xsd"); //$NON-NLS-1$ //$NON-NLS-2$
				nodeDestName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name"); //$NON-NLS-1$
				nodeSourceName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				// Cant delete this because of a source-dest error.
				removeable = false;
				break;
			}
			strSourceName = nodeSourceName.getTextContent();
			strDestName = nodeDestName.getTextContent();

			if (strSourceName.compareTo(target) == 0 || strDestName.compareTo(target) == 0)
			{
				// Cant delete this because its in a source-dest deployment
				removeable = false;
				break;
			}
		}

		return removeable;
	}
}
