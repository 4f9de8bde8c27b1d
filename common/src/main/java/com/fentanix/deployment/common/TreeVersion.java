/*
 * Decides whether a deployment tree folder uses the 4.5.0 layout by reading a DeploymentTree.xml
 * version file at the tree root. The file is created when the Environments folder shows the
 * half-map layout. isTreeVersion450 first runs patchInterim, which may write that file, and only
 * then reads the version, so the check can change the disk. A missing or unreadable version file
 * reads as "4.5.0", which is not among the accepted versions and so counts as 4.5.0.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.operations.base.DeploymentOp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TreeVersion
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(
			TreeVersion.class, SubSystem.FDM);

	private static final String requiredVersion = DeploymentOp.DEPLOY_OP_VERSION;
	private static final String versionFileContent = "<DeploymentTree version=\""
			+ requiredVersion + "\"/>";
	public static final String versionFileName = "DeploymentTree.xml";

	public static boolean isTreeVersion450(String treeRootFolder)
	{
		boolean is450 = false;

		// A tree without an Environments directory is never reported as 4.5.0.
		File envFile = new File(treeRootFolder + "/Environments");
		if (envFile.exists() && envFile.isDirectory())
		{
			// in 4.5.0, virtual tree does not have any file under ROOT
			// ROOT/Environments, a special test will be used.
			patchInterim(treeRootFolder, envFile);
			is450 = !isCorrectTreeVersionNumber(treeRootFolder);
		}

		return is450;
	}

	/**
	 * add version file if it does not exist; so that can enter the normal path
	 * in the new world
	 * 
	 * @param treeRootFolder
	 * @param envFile
	 */
	private static void patchInterim(String treeRootFolder, File envFile)
	{
		File[] files = (envFile.listFiles());

		int i = 0;
		// Each environment subfolder that holds both half-map files triggers the version file,
		// unless it already exists, so the file is written at most once per call. A principal
		// half-map without the service one is only logged.
		while (files != null && i < files.length)
		{
			File f = files[i];
			if (f.isDirectory())
			{
				File principalHalfMap = new File(treeRootFolder
						+ "/Environments/" + f.getName()
						+ "/HalfMap_Principal.xml");
				File serviceHalfMap = new File(treeRootFolder
						+ "/Environments/" + f.getName()
						+ "/HalfMap_Service.xml");
				if (principalHalfMap.exists() && serviceHalfMap.exists()
						&& !existsTreeVersion(treeRootFolder))
				{
					createVersionFile(treeRootFolder);
				}
				if (principalHalfMap.exists() && !serviceHalfMap.exists())
				{
					logger.info("FDM 4.5.0 tree - Service halfmap does not exist in the environment: "
							+ f.getName());
				}
			}
			i++;
		}
		// an empty Environments folder also gets a version file
		if (files != null && files.length == 0 && !existsTreeVersion(treeRootFolder))
			createVersionFile(treeRootFolder);
	}

	private static boolean existsTreeVersion(String treeRootFolder)
	{
		String filename = treeRootFolder + "/" + versionFileName;
		File f = new File(filename);
		return f.exists();
	}

	private static boolean isCorrectTreeVersionNumber(String treeRootFolder)
	{
		String version = getTreeVersionNumber(treeRootFolder);
		// Only these five exact strings pass. The "4.5.0" default and any other value give false.
		if ("5.2.1".equals(version) || "5.2.0".equals(version)
				|| "5.1.0".equals(version) || "4.5.2".equals(version)
				|| "4.5.1".equals(version))
		{
			return true;
		}
		return false;
	}

	public static String getTreeVersionNumber(String treeRootFolder)
	{
		// Stays "4.5.0" when the file is absent. It also stays "4.5.0" when loading against
		// res/DeploymentTree.xsd or reading the version attribute throws, because the assignment
		// is the last step in the try.
		String version = "4.5.0";
		if (existsTreeVersion(treeRootFolder))
		{
			String filename = treeRootFolder + "/" + versionFileName;
			try
			{
				Document cmdDoc = XPathUtil
						.loadXMLDocFromFile(filename,
								"com.fentanix.deployment.common",
								"res/DeploymentTree.xsd");
				XPathUtil.disableSchemaValidation = false;
				Node nodeVersion = XPathUtil.getNodeUsingXPath(cmdDoc,
						"/DeploymentTree/@version");
				version = nodeVersion.getTextContent();
			} catch (Exception ex)
			{
				logger.warn(
						"non-conforming " + versionFileName + "\n" + ex);
			}
		}
		return version;
	}

	public static boolean createVersionFile(String treeRootFolder)
	{
		String filename = treeRootFolder + "/" + versionFileName;

		boolean bSuccess = false;
		Writer writer = null;
		try
		{
			// FileOutputStream truncates an existing file, and OutputStreamWriter uses the
			// platform default charset. Closing the BufferedWriter also closes this writer. The
			// finally block covers paths where an exception skipped that close.
			writer = new OutputStreamWriter(new FileOutputStream(
					filename));
			BufferedWriter out = new BufferedWriter(writer);
			out.write(versionFileContent);
			out.close();
			bSuccess = true;
		} catch (Exception ex)
		{
			logger.error(NLS.bind(Messages.TreeVersion_0, filename)
					+ ex);
			bSuccess = false;
		} finally
		{
			Util.closeQuietly(writer);
		}
		return bSuccess;
	}

	public static void main(String[] args)
	{
		// Prints the 4.5.0 check and the accepted-version check for one fixed local folder.
		String treeRootFolder = "C:\\DeploymentManager\\Defects\\test2\\";
		System.out.println(treeRootFolder + "\nchecked 450 and returned: "
				+ isTreeVersion450(treeRootFolder));
		System.out.println("isCorrectTreeVersionNumber: "
				+ isCorrectTreeVersionNumber(treeRootFolder));
	}
}
