package com.fentanix.deployment.common.operations;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.ContentTransferData;
import com.fentanix.deployment.common.ConvertOptions;
import com.fentanix.deployment.common.DataSetCatalog;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.ExportObjectList;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.SequentialFilesIterator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpConvertIPOXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorIPO;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.MappingException;

import java.io.File;
import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements a Deployment Operation.
 * 
 */
public class ConvertDeployDataSet extends DeploymentOpConvertIPOXML
{
	/**
	 * Shared by every instance of this operation, for both construction paths.
	 */
	private static BaseLogger logger = BaseLogger.getBaseLogger(ConvertDeployDataSet.class,SubSystem.FDM);
	
	/**
	 * Used as the XML element name in the operation file written by createDeployOpFile, so
	 * renaming the class changes the element that gets written.
	 */
	public static String OPERATION_NAME = ConvertDeployDataSet.class.getSimpleName();
	private ConvertOptions options = null;
	
	/**
	 * Constructor
	 */
	public ConvertDeployDataSet(ConvertOptions options)
	{
		// This path takes its values only from options; pairName and the two storage map flags are
		// not set here. options is kept so performOperation2 can hand it to the base class.
		super(IEnums.InternalOpType.CONVERT_DATA);
		this.options = options;
		this.convertedDeployDataSet = options.getConvertedDeployDataSet();
		this.sourceDeployDataSet = options.getSourceDeployDataSet();
		this.deleteDestinationFilesOnError = options.getDeleteDestinationFilesOnError();
		this.destinationDirectory = options.getDestinationDirectory();
	}

	/**
	 * Constructor
	 * @throws XPathExpressionException
	 */
	public ConvertDeployDataSet(Node node) throws XPathExpressionException
	{
		super(IEnums.InternalOpType.CONVERT_DATA, node);
		// store away the values in the xml which provides the initialization data
		// for this operation. These should be available in public getters.
		// Always absorb the base class element values first. Override, as appropriate,
		// with subclass values.

		this.deleteDestinationFilesOnError = true;
		// The default is true when the attribute is absent, but any value other than "true"
		// (ignoring case) turns deletion off. For example, "yes" gives false.
		NamedNodeMap attr = node.getAttributes();
		if (attr != null)
		{
			Node value = attr.getNamedItem("deleteDestinationFilesOnError");
			if (value != null)
			{
				String val = value.getNodeValue();
				this.deleteDestinationFilesOnError = "true".equalsIgnoreCase(val);
			}
			
			// The storage map flags can only be switched on here; an absent or non-"true"
			// attribute leaves the field unchanged.
			value = attr.getNamedItem("useStoragePolicyMap");
			if (value != null)
			{
				String val = value.getNodeValue();
				if ("true".equalsIgnoreCase(val))
				{
					this.useStoragePolicyMap = true;
				}
			}
			
			value = attr.getNamedItem("useStorageAreaMap");
			if (value != null)
			{
				String val = value.getNodeValue();
				if ("true".equalsIgnoreCase(val))
				{
					this.useStorageAreaMap = true;
				}
			}
		}

		Node nodePair = XPathUtil.getNodeUsingXPath(node, "Pair");
		this.pairName = valueOf(nodePair);

		Node nodeSourceDeployDataSet = XPathUtil.getNodeUsingXPath(node, "SourceDeployDataSet");
		if (nodeSourceDeployDataSet == null)
		{
			// Start with a lower-case 'S' to correct for old XML.
			nodeSourceDeployDataSet = XPathUtil.getNodeUsingXPath(node, "SourceDeployDataset");
		}
		// Both spellings are accepted, and the upper-case 'S' element wins if both are present.
		this.sourceDeployDataSet = valueOf(nodeSourceDeployDataSet);

		Node nodeConvertedDeployDataSet = XPathUtil.getNodeUsingXPath(node, "ConvertedDeployDataSet");
		if (nodeConvertedDeployDataSet == null)
		{
			// Start with a lower-case 'S' to correct for old XML.
			nodeConvertedDeployDataSet = XPathUtil.getNodeUsingXPath(node, "ConvertedDeployDataset");
		}
		this.convertedDeployDataSet = valueOf(nodeConvertedDeployDataSet);
	}

	/**
	 * Creates the deployment operation XML file for the command line mode.
	 * @param deploymentOperationFilename The output deployment operation XML file name.
	 * @param deploymentTreeLocation The source folder name of the deployment tree.  Needed for backward traversing 
	 * created folders.
	 * @param pairName The pair configuration name (must only contain the file name and not the parent folder name).
	 * @param deployDataSetCatalogFileName The name of the Deploy DataSet catalog file.
	 * @param destinationDirectory The name of the destination Deploy DataSet directory.
	 * @param deleteDestinationFilesOnError If 'true' then the destination directory will be deleted if any errors
	 * are encountered.
	 * @throws AbortOperationException On fatal errors.
	 */
	public static void createDeployOpFile(
		String deploymentOperationFilename,
		String deploymentTreeLocation,
		String pairName,
		String deployDataSetCatalogFileName,
		String destinationDirectory,
		boolean deleteDestinationFilesOnError)
			throws AbortOperationException
	{
		// Older signature: both storage map flags are written as false.
		createDeployOpFile(
			deploymentOperationFilename,
			deploymentTreeLocation,
			pairName,
			deployDataSetCatalogFileName,
			destinationDirectory,
			deleteDestinationFilesOnError,
			false,
			false);
	}
		
	/**
	 * Creates the deployment operation XML file for the command line mode.
	 * @param deploymentOperationFilename The output deployment operation XML file name.
	 * @param deploymentTreeLocation The source folder name of the deployment tree.  Needed for backward traversing 
	 * created folders.
	 * @param pairName The pair configuration name (must only contain the file name and not the parent folder name).
	 * @param deployDataSetCatalogFileName The name of the Deploy DataSet catalog file.
	 * @param destinationDirectory The name of the destination Deploy DataSet directory.
	 * @param deleteDestinationFilesOnError If 'true' then the destination directory will be deleted if any errors
	 * are encountered.
	 * @param useStoragePolicyMap Value written to the useStoragePolicyMap attribute.
	 * @param useStorageAreaMap Value written to the useStorageAreaMap attribute.
	 * @throws AbortOperationException On fatal errors.
	 */
	public static void createDeployOpFile(
		String deploymentOperationFilename,
		String deploymentTreeLocation,
		String pairName,
		String deployDataSetCatalogFileName,
		String destinationDirectory,
		boolean deleteDestinationFilesOnError,
		boolean useStoragePolicyMap,
		boolean useStorageAreaMap)
			throws AbortOperationException
	{
		// The written file uses the platform's line ending.
		final String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		// The three attributes are written as "true"/"false" (boolean concatenation gives the same
		// text), which the Node constructor reads back with equalsIgnoreCase.
		sb.append("\t" + "<" + OPERATION_NAME +
			" deleteDestinationFilesOnError=\"" + (deleteDestinationFilesOnError ? "true" : "false") + "\"" +
			" useStoragePolicyMap=\"" + useStoragePolicyMap + "\"" +
			" useStorageAreaMap=\"" + useStorageAreaMap + "\"" + ">" + newLine);
		// These element names must match the ones the Node constructor looks up: Pair,
		// SourceDeployDataSet and ConvertedDeployDataSet.
		sb.append("\t\t" +
			"<Pair>" + XPathUtil.addCleanXMLText(pairName) + "</Pair>" + newLine);
		sb.append("\t\t" +
			"<SourceDeployDataSet>" + XPathUtil.addCleanXMLText(deployDataSetCatalogFileName) + "</SourceDeployDataSet>" + newLine);
		sb.append("\t\t" +
			"<ConvertedDeployDataSet>" + XPathUtil.addCleanXMLText(destinationDirectory) + "</ConvertedDeployDataSet>" + newLine);
		sb.append("\t" + "</" + OPERATION_NAME + ">" + newLine);
		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	/**
	 * Creates the Deploy DataSet directory.
	 * @throws AbortOperationException On fatal errors.
	 */
	private void createOutputDatasetDirectory() throws AbortOperationException
	{
		// An existing empty directory is reused, and a missing one is created with its parents.
		// Any existing entry aborts the run, so a conversion never mixes with earlier output.
		File convertedDataSetDirectoryObj = new File(getConvertedDeployDataSet());
		if (convertedDataSetDirectoryObj.exists())
		{
			String[] existingEntries = convertedDataSetDirectoryObj.list();
			if (existingEntries == null)
			{
				String msg = NLS.bind(Messages.ExportDataProcessor_75, getConvertedDeployDataSet());
				throw new AbortOperationException(msg);	// Not a usable directory.
			}
			if (existingEntries.length > 0)
			{
				String msg = NLS.bind(Messages.ExportDataProcessor_74, getConvertedDeployDataSet());
				throw new AbortOperationException(msg);	// Directory exists and not empty.
			}
		}
		else
		{
			if (!convertedDataSetDirectoryObj.mkdirs())
			{
				String msg = NLS.bind(Messages.ExportDataProcessor_75, getConvertedDeployDataSet());								// Could not create this directory.
				throw new AbortOperationException(msg);
			}
		}
	}

	/**
	 * Creates the Deploy DataSet content directory.
	 * @throws AbortOperationException On fatal errors.
	 */
	private void createOutputContentDirectory() throws AbortOperationException
	{
		// Unlike the dataset directory, an existing content folder is accepted even if it already
		// holds files.
		String destinationContentFolderName = getDestinationContentFolderName();
		File destContentFolder = new File(destinationContentFolderName);
		if (!destContentFolder.exists())
		{
			boolean createdContentFolder = destContentFolder.mkdirs();
			if (!createdContentFolder)
			{
				throw new AbortOperationException(
					NLS.bind(Messages.ExportDataProcessor_ContentEngine_129, destinationContentFolderName));
			}
		}
	}

	/**
	 * Performs the convert operation.
	 * @param executor The Executor object.
	 * @throws AbortOperationException On fatal errors.
	 */
	public void performOperation2(Executor executor) throws AbortOperationException
	{
		// This has the same steps as performOperation, but the base call receives the
		// ConvertOptions. The directories are created before the try, so an abort there never
		// deletes the destination, which may be a non-empty directory that was there before.
		super.performOperation(executor, options);

		String deployDataSetXMLFileName = getSourceDeployDataSetXMLFile();

		// Create the output data set directory.
		createOutputDatasetDirectory();

		// Create the output content directory.
		createOutputContentDirectory();

		// Write a starting status message.
		logger.info("Converting the Deploy DataSet XML file: " + deployDataSetXMLFileName);

		try
		{
			// Read the XML file with the DOM parser.
			if (Util.fileExists(deployDataSetXMLFileName))
			{
				ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessor.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}

			// Copy the manifest, export operation, and content to the destination Deploy DataSet.
			convertOpCopyFilesToDestination();
			
			//If ExportDataSetPE is executed ,process all the PE config XMLs also
			String deployDataSet = getSourceDeployDataSet();
			// This looks for deployDataSetPE*.xml files in the source dataset. The XML processor
			// is built only if at least one exists, and each file is passed by its full path.
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE", "xml");
			if(peExportConfigFilesIterator.hasNext())
			{
				ExportDataProcessorXML dataProcessorXML = new ExportDataProcessorXML(executor, monitor, passwords);
				while(peExportConfigFilesIterator.hasNext()){
					File peConfigFile =peExportConfigFilesIterator.next();
					String peConfigFileName = peConfigFile.getAbsolutePath();
					dataProcessorXML.processSingleImportDataFile(this, peConfigFileName);
				}
			}
			
			// The next Deploy DataSet element file in the dependency order is the collection 
			// of Content Engine export files. These files <COMPLETION> values are updated
			// when they are processed, so no "finally" processing is needed here.

			// Write a success status message.
			logger.info("Successfully converted the deploy dataset: " + deployDataSetXMLFileName);
		}
		catch (Exception e)
		{
			// This catches everything, including AbortOperationException, which is wrapped again
			// with the same message. Deletion removes the whole converted directory, including the
			// directories created above.
			if (this.deleteDestinationFilesOnError)
			{
				// Reset the destination dir.
				logger.info("A problem was encountered while performing the operation.  Deleting destination files.");
				Util.deleteDirectory(new File(getConvertedDeployDataSet()));
			}
			
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
	}

	/**
	 * Performs the convert operation.
	 * @param executor The Executor object.
	 * @param shell The SWT Shell instance.
	 * @param display A Display instance.
	 * @param monitor The progress monitor.
	 * @param passwords The array of passwords for the objects under migration / deployment
	 * @throws AbortOperationException On fatal errors.
	 */
	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor,String... passwords) throws AbortOperationException
	{
		// Same sequence as performOperation2, but the base class receives the UI shell, display,
		// monitor and passwords.
		super.performOperation(executor, shell, display, monitor,passwords);

		String deployDataSetXMLFileName = getSourceDeployDataSetXMLFile();

		// Create the output data set directory.
		createOutputDatasetDirectory();

		// Create the output content directory.
		createOutputContentDirectory();

		// Write a starting status message.
		logger.info("Converting the Deploy DataSet XML file: " + deployDataSetXMLFileName);

		try
		{
			// Read the XML file with the DOM parser.
			if (Util.fileExists(deployDataSetXMLFileName))
			{
				ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
				dataProcessor.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			}

			// Copy the manifest, export operation, and content to the destination Deploy DataSet.
			convertOpCopyFilesToDestination();
			
			//If ExportDataSetPE is executed ,process all the PE config XMLs also
			String deployDataSet = getSourceDeployDataSet();
			SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(deployDataSet, "deployDataSetPE", "xml");
			if(peExportConfigFilesIterator.hasNext())
			{
				ExportDataProcessorXML dataProcessorXML = new ExportDataProcessorXML(executor, monitor, passwords);
				while(peExportConfigFilesIterator.hasNext()){
					File peConfigFile =peExportConfigFilesIterator.next();
					String peConfigFileName = peConfigFile.getAbsolutePath();
					dataProcessorXML.processSingleImportDataFile(this, peConfigFileName);
				}
			}
			
			// The next Deploy DataSet element file in the dependency order is the collection 
			// of Content Engine export files. These files <COMPLETION> values are updated
			// when they are processed, so no "finally" processing is needed here.

			// Write a success status message.
			logger.info("Successfully converted the deploy dataset: " + deployDataSetXMLFileName);
		}
		catch (Exception e)
		{
			// On any failure the whole converted directory is removed when the flag is set, then
			// the error is rethrown wrapped.
			if (this.deleteDestinationFilesOnError)
			{
				// Reset the destination dir.
				logger.info("A problem was encountered while performing the operation.  Deleting destination files.");
				Util.deleteDirectory(new File(getConvertedDeployDataSet()));
			}
			
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
	}

	/**
	 * Copies files used to perform the convert operation.
	 * Basically, the source manifest file and the export operation file are copied.
	 * Also, the content files are processed.
	 * @throws AbortOperationException On fatal errors.
	 */
	private void convertOpCopyFilesToDestination() throws AbortOperationException
	{
		// Copy the original manifest to the converted DDS directory.
		logger.info("Copying miscellaneous files to the converted Deploy DataSet");
		// The catalog is always read from the source dataset; the copy written later is the
		// modified one.
		String catFilename = getSourceDeployDataSet() +
			File.separator + DataSetCatalog.getDefaultFilename();
		DataSetCatalog cat = DataSetCatalog.readFromFile(catFilename);
		String convertedConvertOperationFile = null;
		try
		{
			// Copy the manifest file.
			String sourceManifestFile =
				getSourceDeployDataSet() + File.separator +
				cat.getExportManifestFile();
			String convertedManifestFile =
				getConvertedDeployDataSet() + File.separator + cat.getExportManifestFile();
			Util.copyFile(sourceManifestFile, convertedManifestFile);
			
			// Copy the export operation file if one was created.
			String sourceExportOperationFile =
				getSourceDeployDataSet() + File.separator +
				cat.getExportOperationFile();
			String convertedExportOperationFile =
				getConvertedDeployDataSet() + File.separator + cat.getExportOperationFile();
			// The export operation file is optional, while the manifest is copied unconditionally.
			if(Util.fileExists(sourceExportOperationFile)) {
				Util.copyFile(sourceExportOperationFile, convertedExportOperationFile);
			}

			// Copy the convert operation file into the converted DDS dir.
			convertedConvertOperationFile =
				getConvertedDeployDataSet() + File.separator +
				"DeploymentOperation_Convert.xml";
			// Without a command file, neither the operation file is copied nor a catalog is
			// written to the converted directory.
			String commandFile = executor.getCommandFile();
			if (commandFile != null)
			{
				Util.copyFile(executor.getCommandFile(), convertedConvertOperationFile);
			}

			// Write the catalog file in the converted DDS dir.
			if (commandFile != null)
			{
				// Re-read the pair config file to get the destination environment.
				String pairConfigFilename = getPairConfigFileName();
				PairConfig pair = new PairConfig(pairConfigFilename);
				pair.load();

				// The catalog records only the file name, not the path.
				cat.setConvertOperationFile(new File(convertedConvertOperationFile).getName());
				cat.setDestinationEnvironment(pair.getDestinationEnvironment());
                // This holds the source primary object store name, which is
                // mapped to its destination value below.
                String sourceOS = cat.getSourcePrimaryObjectStoreName();
                if ((sourceOS != null)&&(!sourceOS.isEmpty()))
                {
                    String destinationPrimaryObjectStoreName = null;
                    try {
                        // The no-fail flag is on only for the lookup by Name. If that throws, the
                        // lookup by SymbolicName runs with the flag off, so its MappingException
                        // reaches the outer catch and aborts. The finally block clears the flag on
                        // every path.
                        dmp.setNoFailWillRetry(true);
                        destinationPrimaryObjectStoreName = dmp.getReplacementValue("ObjectStore", "Name", sourceOS);
                    } catch (MappingException m) {
                        dmp.setNoFailWillRetry(false);
                        destinationPrimaryObjectStoreName = dmp.getReplacementValue("ObjectStore", "SymbolicName", sourceOS);
                    } finally {
                        dmp.setNoFailWillRetry(false);
                    }
                    
                    // A null or empty mapping leaves the destination primary object store value as
                    // read from the source catalog.
                    if (destinationPrimaryObjectStoreName != null && !destinationPrimaryObjectStoreName.isEmpty()){
                    	cat.setDestinationPrimaryObjectStoreName(destinationPrimaryObjectStoreName);
                    }
                }

				// This is written last, after every catalog change above.
				cat.writeToFile(
						getConvertedDeployDataSet() + File.separator +
								DataSetCatalog.getDefaultFilename());
			}
		}
		catch (IOException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		} catch (MappingException e) {
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

		logger.info("Copying ObjectList.xml file to the converted Deploy DataSet");
		String sourceObjectListFilename = getSourceDeployDataSet() + File.separator +
			ExportObjectList.getDefaultFilename();
		String convertedObjectListFilename = getConvertedDeployDataSet() + File.separator +
			ExportObjectList.getDefaultFilename();
		// Items are streamed one at a time; only objectStoreId is remapped (by ID), and a null or
		// empty id is copied unchanged.
		ExportObjectList sourceObjectList = ExportObjectList.getObjectListToRead(sourceObjectListFilename);
		ExportObjectList convertedObjectList = ExportObjectList.getObjectListToWrite(convertedObjectListFilename);
		
		try {
		
			// The header is written before any item, and the footer only after the last item maps
			// successfully. On a mapping failure the converted list has no footer.
			convertedObjectList.writeObjectListHeader();
			ExportObjectList.Item item = null;
			while((item = sourceObjectList.readNextItem() )!= null){ 
				if (item.objectStoreId != null && !item.objectStoreId.isEmpty()){
					String convertedObjectStoreId = dmp.getReplacementValue("ObjectStore", "ID", item.objectStoreId);
					item.objectStoreId = convertedObjectStoreId;
				}
				convertedObjectList.writeItem(item);
			}
			
			convertedObjectList.writeObjectListFooter();
		}
		catch (MappingException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}
		finally{
			// Both lists are closed on success and on failure.
			sourceObjectList.close();
			convertedObjectList.close();
		}
		
		try
		{
			logger.info("Copying unmodified content files to the converted Deploy DataSet");
			// Copy all missing files from the source to the destination directory.
			Util.copyMissingFiles(getSourceContentFolderName(), getDestinationContentFolderName());
		}
		catch (IOException e)
		{
			String msg = e.getMessage();
			throw new AbortOperationException(msg, e);
		}

	}

	/**
	 * Performs any special content element processing for the deployment module.
	 * @param module The deployment module.
	 * @throws AbortOperationException On fatal errors.
	 */
	public void processContentElements(IDeploymentModuleIPO module)
		throws MappingException, AbortOperationException
	{
		// Process Content Elements.
		// NOTE: Content Elements should not stay in ORE files, so they are not processed during export.
		// Any that may be in IPO export files will be copied as-is (like none were found)
		// However, the user will need to examine these files to see if there are any 
		// issues with modify stamp. This mainly concerns Document content elements,
		// which cannot maintain in IPO the version in which they were created or the
		// modify stamp when they were created.
		IndependentlyPersistableObject ipo = getDeploymentDataIPO().getIndependentlyPersistableObject();
		// A null object or one without ContentElements does nothing.
		if (ipo != null)
		{
			Properties props = ipo.getProperties();
			boolean hasContentElements = props.isPropertyPresent("ContentElements");
			if (hasContentElements)
			{
				DependentObjectList dol = props.getDependentObjectListValue("ContentElements");
				int numItems = dol.size();
				for (int i = 0; i < numItems; i++)
				{
					// Every element of ContentElements must be a ContentTransfer; anything else
					// fails the cast.
					ContentTransfer ct = (ContentTransfer) dol.get(i);
					ContentTransferData contentXfr = 
						new ContentTransferData(this,
							module,
							getSourceContentFolderName(),
							getDestinationContentFolderName(),
							ct);
					module.processContentTransfer(contentXfr);
				}
			}
		}
	}
}
