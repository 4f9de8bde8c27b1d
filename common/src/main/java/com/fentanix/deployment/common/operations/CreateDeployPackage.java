package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CreateDeployPackageOptions;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CreateDeployPackage extends DeploymentOp
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(CreateDeployPackage.class, SubSystem.FDM);
	private String deployDataset = null; // dataset to include in the package file
	private String deployPackage = null; // output package file
	private String environment = null; // Name of the environment being targeted
	private boolean overwritePackage = false; // do we overwrite the current package file
	private boolean includeHalfMaps = true; // do we include the halfmaps in the package file
	private String[] fileList = null; // alternate list of files to process (equals the half maps if specified)

	public static String OPERATION_NAME = CreateDeployPackage.class.getSimpleName(); // name of this operation
	/**
	 * The backup of an existing package is the package path with this suffix appended.
	 */
	private static final String BACKUP_SUFFIX = ".$SV"; //$NON-NLS-1$
	/**
	 * 1024 * 1024 = 1,048,576 bytes. It sizes the output buffer, each input buffer, and the copy
	 * buffer that every zipFile call allocates.
	 */
	private static final int ZIPBUFSIZE = (1024 * 1024);
	
	protected String getDeployDataSetDirectory()
	{
		return deployDataset;
	}
	
	protected String getDeployPackageFilePath()
	{
		return deployPackage;
	}

	public CreateDeployPackage(Node node) throws XPathExpressionException
	{
		super(IEnums.InternalOpType.CREATE_DEPLOY_PACKAGE, node);
		parsePackageOptions(node);
	}
	
	public CreateDeployPackage(CreateDeployPackageOptions options)
	{
		super(IEnums.InternalOpType.CREATE_DEPLOY_PACKAGE);
		deployPackage = options.getDeployPackage();
		deployDataset = options.getDeployDataSet();
		fileList = options.getFileList();
	}

	/**
	 * includeHalfMaps defaults to true and only a case-insensitive "false" clears it.
	 * overwritePackage defaults to false and only a case-insensitive "true" sets it. Any other
	 * value keeps the default.
	 */
	private void parsePackageOptions(Node cmdDoc) throws XPathExpressionException
	{
		Node nodeEnvironment = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/CreateDeployPackage/Environment"); //$NON-NLS-1$
		environment = valueOf(nodeEnvironment);

		Node nodeDeployPackage = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/CreateDeployPackage/DeployPackage"); //$NON-NLS-1$
		deployPackage = valueOf(nodeDeployPackage);

		Node nodeDeployDataSet = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/CreateDeployPackage/DeployDataSet"); //$NON-NLS-1$
		deployDataset = valueOf(nodeDeployDataSet);

		Node nodeCreateDeplyPackageOp = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/CreateDeployPackage"); //$NON-NLS-1$
		NamedNodeMap attr = nodeCreateDeplyPackageOp.getAttributes();
		if (attr != null)
		{
			Node value = attr.getNamedItem("includeHalfMaps"); //$NON-NLS-1$
			if (value != null)
			{
				String val = value.getNodeValue();
				if (val.compareToIgnoreCase("false") == 0) { //$NON-NLS-1$
					includeHalfMaps = false;
				}
			}

			value = attr.getNamedItem("overwritePackage"); //$NON-NLS-1$
			if (value != null)
			{
				String val = value.getNodeValue();
				if (val.compareToIgnoreCase("true") == 0) { //$NON-NLS-1$
					overwritePackage = true;
				}
			}
		}
	}

	/**
	 * Attribute and element names match the paths read by parsePackageOptions. The booleans are
	 * written as "true"/"false", which that parser accepts, and text values go through
	 * addCleanXMLText before being placed in the elements.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation,
					String environment, String deployDataSet, String deployPackage, boolean overwritePackage,
					boolean includeHalfMaps) throws AbortOperationException
	{
		String newLine = System.getProperty("line.separator"); //$NON-NLS-1$
		StringBuffer sb = new StringBuffer();

		// get the header
		sb.append(getOperationXmlHeader(deploymentTreeLocation));
		sb.append("\t<" + OPERATION_NAME + // operation name //$NON-NLS-1$
						" overwritePackage=\"" + overwritePackage + "\" includeHalfMaps=\"" + includeHalfMaps + "\">" + // options
						newLine); //$NON-NLS-1$ //$NON-NLS-2$

		// add the root elements
		sb.append("\t\t<Environment>" + XPathUtil.addCleanXMLText(environment) + "</Environment>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\t<DeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSet) + "</DeployDataSet>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("\t\t<DeployPackage>" + XPathUtil.addCleanXMLText(deployPackage) + "</DeployPackage>" + newLine); //$NON-NLS-1$ //$NON-NLS-2$

		// end the xml doc
		sb.append("\t</" + OPERATION_NAME + ">" + newLine); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(getOperationXmlFooter());

		// write the deployment operation file
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	/**
	 * Unlike performOperation, this adds no half maps and sets no status; fileList is used as
	 * given.
	 */
	public void performOperation2(Executor executor) throws AbortOperationException
	{
		super.performOperation(executor);

		logger.debug("In performOperation2 of CreateDeployPackage for dataset: " + deployDataset); //$NON-NLS-1$

		processPackage();
		logger.debug("Completed performOperation2 of CreateDeployPackage for dataset: " + deployDataset); //$NON-NLS-1$
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor, String... passwords)
					throws AbortOperationException
	{
		super.performOperation(executor, shell, display, monitor, passwords);

		logger.debug("In performOperation of CreateDeployPackage for dataset: " + deployDataset); //$NON-NLS-1$

		// if half maps, add them to file list
		if (includeHalfMaps)
		{
			// This replaces any file list from the options with the four half maps under
			// <tree>/Environments/<environment>/.
			fileList = new String[4];
			String environmentPath = deploymentTreeLocation + File.separator + "Environments" + File.separator //$NON-NLS-1$
							+ environment + File.separator;
			fileList[0] = environmentPath + "HalfMap_ObjectStore.xml"; //$NON-NLS-1$
			fileList[1] = environmentPath + "HalfMap_Principal.xml"; //$NON-NLS-1$
			fileList[2] = environmentPath + "HalfMap_Service.xml"; //$NON-NLS-1$
			fileList[3] = environmentPath + "HalfMap_ConnectionPoint.xml"; //$NON-NLS-1$
		}

		// Any failure records one failure and zero successes. Exceptions that are not aborts are
		// wrapped, so callers only ever see AbortOperationException.
		try
		{
			processPackage();
		}
		catch (Exception e)
		{
			// operation failed, mark the status as failed and rethrow
			status.setSuccessCount(0);
			status.setFailCount(1);
			status.setOpStatus(IEnums.OpStatus.FAILED);
			
			logger.debug("Aborted performOperation of CreateDeployPackage for dataset: " + deployDataset); //$NON-NLS-1$
			if (e instanceof AbortOperationException)
				throw ((AbortOperationException) e);
			else
				throw new AbortOperationException(e);
		}
		status.setSuccessCount(1);
		status.setFailCount(0);
		status.setOpMessage(NLS.bind(Messages.CreateDeployPackage_9, deployPackage, deployDataset));
		status.setOpStatus(IEnums.OpStatus.COMPLETED_SUCCESSFULLY);

		logger.debug("Completed performOperation of CreateDeployPackage for dataset: " + deployDataset); //$NON-NLS-1$
	}

	/**
	 * Zips fileList entries at the top level, then the dataset folder. An existing package is kept
	 * as a backup until the new one is written.
	 */
	private void processPackage() throws AbortOperationException
	{
		boolean			backedUpFile = false;
		ZipOutputStream	zipOut = null;

		// Create a file object reference of the input deployPackage name
		File zipFile = new File(deployPackage);
		
		try {
			// If the input package zip file already exists, then rename it to a backup
			// name.  If the new package is created the backup is deleted in the end;
			// otherwise the failed output is deleted and the backup is renamed back.
			if (zipFile.exists())
			{
				// An existing path is replaced only if it is a plain file and overwritePackage is
				// set. A folder, overwritePackage being unset, or a failed rename all abort before
				// anything is written.
				if (zipFile.isFile() && overwritePackage)
				{
					// Rename to a backup name
					backedUpFile = zipFile.renameTo(new File(deployPackage + BACKUP_SUFFIX));
				}

				if (! backedUpFile)
				{
					// Could not backup file to override so indicate an error
					String msg = NLS.bind(Messages.CreateDeployPackage_0, deployPackage);
					throw new AbortOperationException(msg);
				}
			}
			
			// Create zip output stream to process files with
			try
			{
				// append=false truncates any file that now sits at the package path.
				FileOutputStream stream = new FileOutputStream(zipFile, false);
				BufferedOutputStream outFile = new BufferedOutputStream(stream, ZIPBUFSIZE);
				zipOut = new ZipOutputStream(outFile);
			}
			catch (SecurityException e)
			{
				String msg = NLS.bind(Messages.CreateDeployPackage_1, deployPackage);
				throw new AbortOperationException(msg, e);
			}
			catch (FileNotFoundException e)
			{
				String msg = NLS.bind(Messages.CreateDeployPackage_2, deployPackage);
				throw new AbortOperationException(msg, e);
			}

			// Now that the output zip file is created, we write the contents of our deployment
			// dataset and any other files optionally provided (i.e. halfmaps).

			// Trap IO exceptions and set aside variable to add to error message if one occurs.
			String errorFile = deployDataset;		// start with deploy dataset
			// errorFile names whatever was being handled when an IOException occurs: the parent
			// folder, then the file, then the package on close.
			try
			{
				if ((fileList != null) && (fileList.length > 0))
				{
					// Write the optional list of files at the top level of the zip.
					// NOTE: We don't descend into folders here for these files.
					for (String fileName : fileList)
					{
						// Get the file name string and directory for the path in zip file.
						File file = new File(fileName);
						File parent = file.getParentFile();
						errorFile = parent.getName();
						
						// Get the canonical path for the parent so the entry name is relative to it.
						// We make the separator use a forward slash because that is how zip
						// refers to it as compared to a windows back-slash.
						String filePath = parent.getCanonicalPath().replaceAll("\\\\", "/") + "/";
						errorFile = file.getName();
						zipFile(zipOut, file, filePath);
					}
				}
				
				// Now zip up the contents of our deployment folder.
				zipIt(deployDataset, zipOut);
				
				// Write the zip file out by closing the stream.
				errorFile = deployPackage;
				zipOut.close();
			}
			catch (IOException e)
			{
				String msg = NLS.bind(Messages.CreateDeployPackage_3, errorFile);
				throw new AbortOperationException(msg, e);
			}
		}
		catch (Exception e)
		{
			// Close the output stream before we try any delete logic below.
			if (zipOut != null)
			{
				// The stream is closed first so the partial output can be deleted while nothing
				// holds it open.
				try {
					zipOut.close();
				} catch (IOException e1) {}
			}
			
			// The partial output is removed only when a backup exists, so the finally block then
			// restores the backup. Without a backup, a partial file stays in place.
			if (backedUpFile)
			{
				//	Delete any failed output file since we have the backup version.
				File newFile = new File(deployPackage);
				if (newFile.exists()) {
					newFile.delete(); // try to delete the output file in case it's a corrupt file
				}
			}
			
			if (e instanceof AbortOperationException)
			{
				throw((AbortOperationException) e);
			}
			else
			{
				throw new AbortOperationException(e);
			}
		}
		finally
		{
			// Deal with backup version of zip: delete it if a new package exists,
			// otherwise rename it back to the original name.
			File newFile = new File(deployPackage);
			// This runs after the catch block's delete. If a new package exists the backup is
			// dropped; otherwise the backup is renamed back to the package path.
			File oldFile = new File(deployPackage + BACKUP_SUFFIX);
			if (oldFile.exists())
			{
				if (newFile.exists())
				{
					// Just delete the backup as we made a new zip file version 
					oldFile.delete();
				}
				else
				{
					// Rename the backed up file to the original name
					oldFile.renameTo(newFile);
				}
			}
		}
	}

	private void zipIt(String inputFolder, ZipOutputStream zipOut) throws AbortOperationException, IOException
	{
		File deployFolder = new File(inputFolder);
		if (! deployFolder.exists()) {
			String msg = NLS.bind(Messages.CreateDeployPackage_8, deployDataset);
			throw new AbortOperationException(msg);
		}
		
		// Get the canonical path for the folder.  It is used to make relative
		// output entries in our zip file.  We make the separator use
		// a forward slash because that is how zip refers to it as compared to a
		// windows back-slash.
		String folderName = deployFolder.getCanonicalPath().replaceAll("\\\\", "/") + "/";
		zipFolder(zipOut, deployFolder, folderName);
	}

	/**
	 * relativePath stays the dataset root through the recursion, so nested files keep their
	 * subpath. For example, root /d/ds/ and file /d/ds/a/b.xml give entry "a/b.xml". Folders get
	 * no entries of their own, so empty folders are not stored.
	 */
	private void zipFolder(ZipOutputStream zipOut, File folder, String relativePath) throws AbortOperationException
	{
		// find all files in the folder, calling ourselves recursively for potential subfolders
		for (File file : folder.listFiles())
		{
			if (file.isDirectory())
			{
				zipFolder(zipOut, file, relativePath);
			}
			else if (file.isFile())
			{
				zipFile(zipOut, file, relativePath);
			}
		}
	}

	private void zipFile(ZipOutputStream zipOut, File file, String relativePath) throws AbortOperationException
	{
		byte[]					buffer = new byte[ZIPBUFSIZE];
		FileInputStream			stream = null;
		BufferedInputStream		inFile = null;
		
		try
		{
			// A missing file is logged and skipped rather than aborting.
			if (file.exists())
			{
				// Open a buffered input stream for the file.
				stream = new FileInputStream(file);
				inFile = new BufferedInputStream(stream, ZIPBUFSIZE);
				
				// Get the canonical path for the file and make it relative.
				// We make the separator use a forward slash because that is how zip
				// refers to it as compared to a windows back-slash.
				String fileName = file.getCanonicalPath().replaceAll("\\\\", "/");
				// If the canonical path does not start with the root, for example after resolving
				// a link, the bare file name is used.
				fileName = (fileName.startsWith(relativePath))
								? fileName.substring(relativePath.length())
								: file.getName();
				
				// Create the output zip entry, open it and write the contents.
				ZipEntry entry = new ZipEntry(fileName);
				try
				{
					zipOut.putNextEntry(entry);
					int length;
					while ((length = inFile.read(buffer, 0, ZIPBUFSIZE)) != -1)
					{
						try
						{
							// A write failure names the package; read failures fall through to the
							// IOException catch below and name the input file.
							zipOut.write(buffer, 0, length);
						}
						catch (IOException e)
						{
							String msg = NLS.bind(Messages.CreateDeployPackage_4, deployPackage);
							throw new AbortOperationException(msg, e);
						}
					}
				}
				catch (ZipException e)
				{
					String message = e.getMessage();
					// ZipOutputStream rejects a repeated entry name. The file is skipped and the
					// first entry kept, so a dataset file named like a half map is dropped. The
					// return still runs the finally block that closes the input.
					if ((message != null) && message.startsWith("duplicate entry:"))
					{
						logger.info(NLS.bind(Messages.CreateDeployPackage_10,
										     new String[] {fileName, deployDataset, deployPackage}));
						logger.debug("Duplicate entry exception: ", e);
						return;
					}
					else
					{
						// ZipException is an IOException, so this reaches the IOException catch
						// below.
						throw e;
					}
				}
				
				// Close out the files
				inFile.close();
				inFile = null;
				stream.close();
				stream = null;
			}
			else
			{
				logger.debug("Skipping file: " + file);
			}
		}
		catch (FileNotFoundException e)
		{
			String msg = NLS.bind(Messages.CreateDeployPackage_5, file.getName());
			throw new AbortOperationException(msg, e);
		} 
		catch (SecurityException e)
		{
			String msg = NLS.bind(Messages.CreateDeployPackage_6, file.getName());
			throw new AbortOperationException(msg, e);
		} 
		catch (IOException e)
		{
			String msg = NLS.bind(Messages.CreateDeployPackage_7, file.getName());
			throw new AbortOperationException(msg, e);
		}
		finally {
			// Make sure files are closed
			if (inFile != null)
			{
				try {
					inFile.close();
				} catch (IOException e) {}
			}
			if (stream != null)
			{
				try {
					stream.close();
				} catch (IOException e) {}
			}
		}
	}
}
