package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.EnvironmentXmlConfig;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UpgradeDeploymentTree extends DeploymentOp
{
	/**
	 * The simple class name doubles as the XML element name in generated operation files. Renaming
	 * the class changes that element.
	 */
	public static String OPERATION_NAME = UpgradeDeploymentTree.class.getSimpleName();

	private static BaseLogger logger = BaseLogger.getBaseLogger(UpgradeDeploymentTree.class, SubSystem.FDM);

	private static final String requiredVersion = DEPLOY_OP_VERSION;
	private static final String versionFileContent = "<DeploymentTree version=\"" + requiredVersion + "\"/>";
	public static final String versionFileName = "DeploymentTree.xml";


	public UpgradeDeploymentTree(Node opNode) throws XPathExpressionException
	{
		// Constructs the operation from its XML node; the operation body runs in performOperation.
		super(IEnums.InternalOpType.CREATE_SAMPLES, opNode);
	}


	// Writes a deployment operation file that contains only this operation.
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation) throws AbortOperationException
	{
		// Platform line separator, so the generated files match the host's line endings.
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(getOperationXmlHeader(deploymentTreeLocation));
		sb.append("\t<" + OPERATION_NAME + "/>" + newLine); // Just the element no children
		sb.append(getOperationXmlFooter());
		String xmlContent = sb.toString();
		// Create the deployment op file
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);

	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords) throws AbortOperationException
	{
		super.performOperation(executor, shell, display, monitor, passwords);

		logger.info(NLS.bind("Upgrade - Examining deployment tree: {0}", deploymentTreeLocation));

		// validate the deployment tree
		DeploymentTree tree = new DeploymentTree(deploymentTreeLocation);
		// Validated before anything is read or written, so an invalid path aborts with the tree
		// untouched.
		boolean isTreeValid = tree.validateDeploymentTreePath();
		if(!isTreeValid)
		{
			throw new AbortOperationException("Specified deployment tree does not appear to be valid: " + deploymentTreeLocation);
		}

		String treeVersion = getTreeVersionNumber(deploymentTreeLocation);

		// check version
		if(treeVersion.equals(requiredVersion))
		{
			logger.info("Deployment tree is already at latest version: " + requiredVersion);
			return;
		}

		logger.info("Upgrading deployment tree.");

		// upgrade deployment tree
		upgradeDeploymentTree(deploymentTreeLocation);

		logger.info("Deployment tree was upgraded.");

	}

	/**
	 * Create missing environment HalfMaps and connection point Data Maps and
	 * upgrade the tree version.
	 *
	 * @param treeRootFolder
	 * @throws AbortOperationException 
	 */
	public void upgradeDeploymentTree(String treeRootFolder) throws AbortOperationException
	{
		// HashMap to track the environment name to CP name mapping
		HashMap<String, String> mapEnvironments = new HashMap<String, String>();

		// Scan the Environments sub-folder and load each EnvironmentConfig.xml file
		File envFile = new File(treeRootFolder + File.separator + "Environments");
		if(envFile.exists() && envFile.isDirectory())
		{
			File[] files = envFile.listFiles();
			// listFiles returns null on an I/O error; the loop then runs zero times.
			for(int i = 0; files != null && i < files.length; i++)
			{
				File f = files[i];
				if(f.isDirectory())
				{
					boolean addedAFile = false;
					String envPath = treeRootFolder + File.separator + "Environments" + File.separator + f.getName();
					EnvironmentXmlConfig envXMLConfig = new EnvironmentXmlConfig(envPath + File.separator + "EnvironmentConfig.xml");
					envXMLConfig.load(false);
					String connectionPoint = envXMLConfig.getPEConnectionPoint();

					String destFile = envPath + File.separator + "HalfMap_Principal.xml";
					File principalHalfMap = new File(destFile);
					// Existing half maps are never overwritten. Only missing ones are extracted
					// from the bundled samples.
					if(!principalHalfMap.exists())
					{
						// extract the sample half map XML file
						Util.extractResourceFile(this, "res/samples/HalfMap_Principal.xml", destFile);
						addedAFile = true;
					}

					destFile = envPath + File.separator + "HalfMap_Service.xml";
					File serviceHalfMap = new File(destFile);
					if(!serviceHalfMap.exists())
					{
						// extract the sample half map XML file
						Util.extractResourceFile(this, "res/samples/HalfMap_Service.xml", destFile);
						addedAFile = true;
					}

					destFile = envPath + File.separator + "HalfMap_ConnectionPoint.xml";
					File cpHalfMap = new File(destFile);
					if(!cpHalfMap.exists())
					{
						// The "default" label here matches the label the pair data map uses for
						// both sides.
						boolean addedCPEntry = createConnectionPointHalfMapFile(destFile, connectionPoint, "default");
						if(addedCPEntry)
						{
							// Only environments whose connection point half map was created in
							// this run, with a non-empty connection point, are recorded.
							// Environments that already had the file are left out, so the pair
							// step below cannot pair them.
							mapEnvironments.put(f.getName(), connectionPoint);
						}
						addedAFile = true;
					}

					if(addedAFile)
					{
						// The config is reloaded only when this pass added at least one file.
						envXMLConfig.load(true);
					}

					// Counts one success per environment folder processed, whether or not a file
					// was added.
					status.incrementSuccessCount();
				}
				else
				{
					status.incrementFailCount();
					// Any plain file directly under Environments aborts the whole upgrade.
					// Environments processed before it keep the files already written.
					throw new AbortOperationException("Expected Environments to be a folder, not a file.");
				}
			}

			// Scan the Pairs sub-folder
			File pairFile = new File(treeRootFolder + File.separator + "Pairs");
			if(pairFile.exists() && pairFile.isDirectory())
			{
				files = pairFile.listFiles();
				for(int i = 0; files != null && i < files.length; i++)
				{
					File f = files[i];
					// Unlike Environments, plain files under Pairs are skipped silently.
					if(f.isDirectory())
					{
						String pairPath = treeRootFolder + File.separator + "Pairs" + File.separator + f.getName() + File.separator
								+ "PairConfig.xml";
						PairConfig pairConfig = new PairConfig(pairPath);
						pairConfig.load(false);
						String sourceEnv = pairConfig.getSourceEnvironment();
						String destEnv = pairConfig.getDestinationEnvironment();
						String sourceCP = mapEnvironments.get(sourceEnv);
						String destCP = mapEnvironments.get(destEnv);
						// A data map is written only when both the source and destination
						// environments were recorded above. A pair with either environment already
						// upgraded, or with no connection point, gets no
						// DataMap_ConnectionPoint.xml.
						if(sourceCP != null && destCP != null)
						{
							String destFile = treeRootFolder + File.separator + "Pairs" + File.separator + f.getName() + File.separator
									+ "DataMap_ConnectionPoint.xml";
							createConnectionPointDataMapFile(destFile, sourceCP, destCP, "default");
						}

						pairConfig.load(true);

						// Counts one success per pair folder, whether or not a data map was
						// written.
						status.incrementSuccessCount();
					}
				}

				//remove any existing DeploymentTree.xml
				String filename = treeRootFolder + "/" + versionFileName;
				File f = new File(filename);
				if(f.exists())
				{
					f.delete();
				}

				//write the current tree version file
				if(!createVersionFile(treeRootFolder))
				{
					throw new AbortOperationException("Unable to create file: " + filename);
				}

				//create OptionsSchema.xml template file to the "OptionSets" folder
				DeploymentTree tree = new DeploymentTree(treeRootFolder);
				File optionSetsDir = new File(treeRootFolder + File.separator + "OptionSets");
				tree.createOptionsSchemaFile(optionSetsDir);

				File scriptsDir = new File(treeRootFolder + File.separator + "Scripts");
				// mkdir creates only the last level; the tree root already exists at this point.
				if(!scriptsDir.isDirectory())
				{
					scriptsDir.mkdir();
				}

			}
			else
			{
				status.incrementFailCount();
				throw new AbortOperationException("Pairs folder does not exist.");
			}
		}
		else
		{
			throw new AbortOperationException("Environments folder does not exist.");
		}

	}// public void upgradeDeploymentTree(String) throws AbortOperationException

	/**
	 * Creates the connection point data map file which will be placed in the Pair sub-folder. This file's
	 * purpose is to map between the source and destination enterprise level connection points so the execution
	 * of the deploy process can map the source and destination data correctly.
	 *
	 * @param outputFile
	 * @param sourceCP
	 * @param destCP
	 * @param label
	 * @throws AbortOperationException
	 */
	public void createConnectionPointDataMapFile(String outputFile, String sourceCP, String destCP, String label) throws AbortOperationException
	{
		Writer fw = null;
		String newLine = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<DataMap version=\"1\" type=\"ConnectionPoint\">" + newLine);
		sb.append("\t<List>" + newLine);
		sb.append("\t\t<MapItem>" + newLine);
		sb.append("\t\t\t<Source label='" + label + "'>" + newLine);
		sb.append("\t\t\t\t<Name>" + sourceCP + "</Name>" + newLine);
		sb.append("\t\t\t\t<ObjectStore></ObjectStore>" + newLine);
		sb.append("\t\t\t\t<IsolatedRegion></IsolatedRegion>" + newLine);
		sb.append("\t\t\t</Source>" + newLine);
		sb.append("\t\t\t<Destination label='" + label + "'>" + newLine);
		sb.append("\t\t\t\t<Name>" + destCP + "</Name>" + newLine);
		sb.append("\t\t\t\t<ObjectStore></ObjectStore>" + newLine);
		sb.append("\t\t\t\t<IsolatedRegion></IsolatedRegion>" + newLine);
		sb.append("\t\t\t</Destination>" + newLine);
		sb.append("\t\t</MapItem>" + newLine);
		sb.append("\t</List>" + newLine);
		sb.append("</DataMap>");
		try
		{
			fw = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
			fw.write(sb.toString());
		}
		catch(IOException e)
		{
			throw new AbortOperationException("Unable to create file: " + outputFile);
		}
		finally
		{
			try
			{
				if(fw != null)
				{
					fw.close();
				}
			}
			catch(IOException e)
			{
				String msg = NLS.bind(Messages.Util_25, outputFile);
				throw new AbortOperationException(msg, e);
			}
		}
	}

	/**
	 * Create a half map file of type=connection point. The default enterprise connection point found in the
	 * Environment's sequence is written into the half map file.
	 *
	 * The function returns true if a default environment connection point was written into the file.
	 *
	 * @param outputFile
	 * @param defaultConnectionPoint
	 * @param label
	 * @throws AbortOperationException
	 */
	public boolean createConnectionPointHalfMapFile(String outputFile, String defaultConnectionPoint, String label) throws AbortOperationException
	{
		boolean addedCPEntry = false;
		Writer fw = null;
		String newLine = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + newLine);
		sb.append("<HalfMap type=\"ConnectionPoint\" version=\"1\">" + newLine);
		sb.append("\t<List>" + newLine);
		// A null or empty connection point still produces one Item, with an empty label and name.
		// The false return keeps the environment out of the pair mapping.
		if(defaultConnectionPoint != null && defaultConnectionPoint.length() > 0)
		{
			sb.append("\t\t<Item label='" + label + "'>" + newLine);
			sb.append("\t\t\t<Name>" + defaultConnectionPoint + "</Name>" + newLine);
			addedCPEntry = true;
		}
		else
		{
			sb.append("\t\t<Item label=''>" + newLine);
			sb.append("\t\t\t<Name></Name>" + newLine);
		}

		sb.append("\t\t\t<ObjectStore></ObjectStore>" + newLine);
		sb.append("\t\t\t<IsolatedRegion></IsolatedRegion>" + newLine);
		sb.append("\t\t</Item>" + newLine);
		sb.append("\t</List>" + newLine);
		sb.append("</HalfMap>" + newLine);
		try
		{
			fw = new OutputStreamWriter(new FileOutputStream(outputFile), "UTF-8");
			fw.write(sb.toString());
		}
		catch(IOException e)
		{
			throw new AbortOperationException("Unable to create file: " + outputFile);
		}
		finally
		{
			try
			{
				if(fw != null)
				{
					fw.close();
				}
			}
			catch(IOException e)
			{
				String msg = NLS.bind(Messages.Util_25, outputFile);
				throw new AbortOperationException(msg, e);
			}
		}

		return addedCPEntry;
	}

	/**
	 * Checks whether the tree root folder contains a DeploymentTree.xml version file.
	 *
	 * @param treeRootFolder
	 * @return true if the version file exists
	 */
	private static boolean existsTreeVersion(String treeRootFolder)
	{
		String filename = treeRootFolder + "/" + versionFileName;
		File f = new File(filename);
		return f.exists();
	}

	public static String getTreeVersionNumber(String treeRootFolder)
	{
		String version;
		if(existsTreeVersion(treeRootFolder) == false)
		{
			// A tree without DeploymentTree.xml is treated as 4.5.0, so it goes through the
			// upgrade unless that equals the required version.
			version = "4.5.0";
		}
		else
		{
			String filename = treeRootFolder + File.separator + versionFileName;
			try
			{
				Document cmdDoc = XPathUtil.loadXMLDocFromFile(filename, "com.fentanix.deployment.common", "res/DeploymentTree.xsd");
				XPathUtil.disableSchemaValidation = false;
				Node nodeVersion = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentTree/@version");
				version = nodeVersion.getTextContent();
			}
			catch(Exception ex)
			{
				logger.warn("non-conforming DeploymentTree.xml\n" + ex);
				// A version file that fails to load or parse yields an empty version rather than
				// an exception. The caller then compares it like any other value instead of
				// aborting.
				version = "";
			}
		}
		return version;
	}

	/**
	 * Returns false and logs on any failure instead of throwing. The upgrade aborts when the
	 * result is false.
	 */
	public boolean createVersionFile(String treeRootFolder)
	{
		String filename = treeRootFolder + "/" + versionFileName;
		BufferedWriter out;
		boolean bSuccess = false;
		try
		{
			Writer writer = new OutputStreamWriter(new FileOutputStream(filename));
			out = new BufferedWriter(writer);
			out.write(versionFileContent);
			out.close();
			bSuccess = true;
		}
		catch(Exception ex)
		{
			logger.error(NLS.bind(Messages.TreeVersion_0, filename) + ex);
			bSuccess = false;
		}

		return bSuccess;
	}// public boolean createVersionFile(String)
}
