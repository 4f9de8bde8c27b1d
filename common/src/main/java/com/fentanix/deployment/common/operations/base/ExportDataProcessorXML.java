/*
 * Moves XML import data through the deployment modules for one operation.
 * processSingleImportDataFile picks an output writer by operation type. Conversions write a
 * ".converted" file that must not already exist, analyses write their temp validation-items file,
 * and other types get no writer. It then streams the import file through a MapperSAXHandler built
 * from the operation, the executor, that writer and the monitor. convertDocument works instead on
 * an in-memory document, handing the operation to each loaded module. Parse and I/O failures are
 * turned into AbortOperationException with a localized message naming the file.
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.MapperSAXHandler;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.SchemaErrorHandler;
import com.fentanix.deployment.common.SimpleXMLParser;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.AnalyzeDeployDataSet;
import com.fentanix.deployment.common.operations.AnalyzePEExportXML;
import com.fentanix.deployment.common.operations.ConvertDeployDataSet;
import com.fentanix.deployment.common.operations.ConvertPEExportXML;
import com.fentanix.deployment.common.operations.RetrieveConnectionPointInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveConnectionPointInfoFromPEExportXML;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrievePrincipalInfoFromPEExportXML;
import com.fentanix.deployment.common.operations.RetrieveServiceInfoFromDeployDataSet;
import com.fentanix.deployment.common.operations.RetrieveServiceInfoFromPEExportXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentModuleXML;
import com.fentanix.deployment.engine.MappingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ExportDataProcessorXML extends XPathUtil {

	private static BaseLogger logger = BaseLogger.getBaseLogger(
	ExportDataProcessorXML.class, SubSystem.FDM);
	/**
	 * Handed unchanged to every MapperSAXHandler created here; may be null.
	 */
	protected IProgressMonitor monitor=null;
	/**
	 * Holds the constructor's varargs; a call with no passwords gives an empty array, not null.
	 */
	protected String[] passwords=null;
	
	
	public ExportDataProcessorXML(Executor executor, IProgressMonitor monitor, String... passwords) {
		super(executor);
		this.monitor=monitor;
		this.passwords=passwords;
	}


	/**
	 * Returns the catalog or descriptor file each supported operation type reads from, used only
	 * to find a fallback location for the import file. Checks run top to bottom, so an operation
	 * matching several types takes the first branch; an unsupported type aborts.
	 */
	private String getDeployDataSetCatalogFileName(DeploymentOp baseOp) throws AbortOperationException  {
		
		if ( baseOp instanceof AnalyzeDeployDataSet ) {
			return ((AnalyzeDeployDataSet) baseOp).getDeployDataSetXMLFile();
		} else if ( baseOp instanceof RetrieveServiceInfoFromDeployDataSet ) {
			return ((RetrieveServiceInfoFromDeployDataSet) baseOp).getDeployDataSetXMLFile();
		} else if ( baseOp instanceof RetrieveServiceInfoFromPEExportXML ) {
			return ((RetrieveServiceInfoFromPEExportXML) baseOp).getExportDescriptorFileName();
		} else if ( baseOp instanceof AnalyzePEExportXML ) {
			return ((AnalyzePEExportXML) baseOp).getPEConfigFileName();
		} else if ( baseOp instanceof ConvertDeployDataSet ) {
			return ((ConvertDeployDataSet) baseOp).getSourceDeployDataSetXMLFile();
		} else if ( baseOp instanceof ConvertPEExportXML ) {
			return ((ConvertPEExportXML) baseOp).getExportDescriptorFileName();
		} else if ( baseOp instanceof RetrievePrincipalInfoFromPEExportXML ) {
			return ((RetrievePrincipalInfoFromPEExportXML) baseOp).getPEConfigXMLFileName();
		} else if ( baseOp instanceof RetrievePrincipalInfoFromDeployDataSet ) {
			return ((RetrievePrincipalInfoFromDeployDataSet) baseOp).getDeployDataSetXMLFile();
		} else if ( baseOp instanceof RetrieveConnectionPointInfoFromDeployDataSet ) {
			return ((RetrieveConnectionPointInfoFromDeployDataSet) baseOp).getDeployDataSetXMLFile();
		} else if ( baseOp instanceof RetrieveConnectionPointInfoFromPEExportXML ) {
			return ((RetrieveConnectionPointInfoFromPEExportXML) baseOp).getPEConfigXMLFileName();
		} else {
			throw new AbortOperationException("Unknown operation type.");
		}
	}

	public void convertDocument(DeploymentOp baseOp)throws AbortOperationException {
		// Throws ClassCastException for operations that are not DeploymentOpConvertXML. The
		// document handed in as the operation's instance data is converted in place by the
		// modules named after its root element, in the "<root>" form first as MapperSAXHandler does.
		DeploymentOpConvertXML convertOp = (DeploymentOpConvertXML) baseOp;
		Document doc = (Document) baseOp.getInstanceData();
		convertOp.getDeploymentDataXML().setTargetXMLDocument(doc);
		String root = doc.getDocumentElement().getNodeName();
		Vector<IDeploymentModuleXML> modules = executor.getModuleLoader().getDeploymentModulesXML(
				"<" + root + ">", baseOp.getOperationType());
		// Only a null result triggers the bare-name lookup; an empty vector from the "<root>"
		// lookup is kept and runs no modules.
		if (modules == null) {
			modules = executor.getModuleLoader().getDeploymentModulesXML(root, baseOp.getOperationType());
		}
		try {
			// The null test in the condition lets a miss on both lookups finish quietly, leaving
			// the document unconverted.
			for (int i = 0; modules != null && i < modules.size(); ++i) {
				modules.get(i).convertData(convertOp);
			}
		} catch (MappingException e) {
			// A MappingException from any module stops the loop, so later modules never run on the
			// document.
			throw new AbortOperationException(e.getMessage(), e);
		}
	}


	public void processSingleImportDataFile(DeploymentOp baseOp,
			String importDataFileName) throws AbortOperationException {
		OutputStreamWriter writer = null;
		// An unsupported operation type aborts here, before any output file is created.
		String sourceFile = getDeployDataSetCatalogFileName(baseOp);
		// localFile is derived from both names and is used only as the fallback just below.
		String localFile = Util.useSamePathAsFirstFile(sourceFile, importDataFileName);
		
		// fall back to the file next to the source catalog if the given path does not exist
		if ( !Util.fileExists(importDataFileName) && Util.fileExists(localFile) ) {
			importDataFileName = localFile;
		}
		
		if ( baseOp instanceof DeploymentOpConvertIPOXML) {
			DeploymentOpConvertIPOXML convertOp = (DeploymentOpConvertIPOXML) baseOp;
			File convertedDataFileName = null;
			// The output location is derived from the operation's converted deploy data set and
			// the import file name.
			String convertedFileName = Util.useSamePathAsFirstFolder(convertOp.getConvertedDeployDataSet(), importDataFileName);
			convertedDataFileName = new File(convertedFileName);
			// An existing output file is never overwritten; the operation aborts instead.
			if (convertedDataFileName.exists()) {
				msg = NLS.bind(Messages.ExportDataProcessor_94,
						convertedDataFileName.getAbsolutePath());
				throw new AbortOperationException(msg);
			} else {
				logger.info("---------------------------------------------------------------------------------------------------------");
				logger.info( "Performing conversion of import data file "
						+ importDataFileName
						+ " to "
						+ convertedDataFileName);
				logger.info("---------------------------------------------------------------------------------------------------------");
				
				try {
					FileOutputStream outputStream = new FileOutputStream(
							convertedDataFileName);
					writer = new OutputStreamWriter(outputStream, "UTF-8");
				} catch (IOException e) {
					msg = NLS.bind(Messages.ExportDataProcessor_85,
							convertedDataFileName);
					// The stack trace is appended to the message so the cause is visible wherever
					// the abort message is shown.
					msg += Util.staticStackToString(e);
					throw new AbortOperationException(msg, e);
				}
			}
		} 
		
		if (baseOp instanceof DeploymentOpConvertXML) {
			DeploymentOpConvertXML convertOp = (DeploymentOpConvertXML) baseOp;
			File convertedDataFileName = null;
			// The output name is the import file name with ".converted" added, placed in the
			// operation's destination directory.
			String convertedFileName = Util.appendTextToFileName(importDataFileName, convertOp.getDestinationDirectory(), ".converted");
			convertedDataFileName = new File(convertedFileName);
			if (convertedDataFileName.exists()) {
				msg = NLS.bind(Messages.ExportDataProcessor_94,
						convertedDataFileName.getAbsolutePath());
				throw new AbortOperationException(msg);
			} else {
				logger.info("---------------------------------------------------------------------------------------------------------");
				logger.info( "Performing conversion of import data file "
						+ importDataFileName
						+ " to "
						+ convertedDataFileName);
				logger.info("---------------------------------------------------------------------------------------------------------");
				
				try {
					FileOutputStream outputStream = new FileOutputStream(
							convertedDataFileName);
					writer = new OutputStreamWriter(outputStream, "UTF-8");
				} catch (IOException e) {
					msg = NLS.bind(Messages.ExportDataProcessor_85,
							convertedDataFileName);
					msg += Util.staticStackToString(e);
					throw new AbortOperationException(msg, e);
				}
			}
		} else if ((baseOp instanceof AnalyzePEExportXML)
				|| (baseOp instanceof AnalyzeDeployDataSet)) {
			logger.info("---------------------------------------------------------------------------------------------------------");
			logger.info("Performing validation of import data file " + importDataFileName);
			logger.info("---------------------------------------------------------------------------------------------------------");
			
			// The outer condition guarantees one of the two branches below assigns the name, so
			// the empty default is never opened.
			String tempValidationItemsFileName = "";
			if (baseOp instanceof AnalyzePEExportXML) {
				tempValidationItemsFileName = ((AnalyzePEExportXML) baseOp).tempValidationItemsFileName;
			} else if (baseOp instanceof AnalyzeDeployDataSet) {
				tempValidationItemsFileName = ((AnalyzeDeployDataSet) baseOp).tempValidationItemsFileName;
			}
			try {
				File tempFile = new File(tempValidationItemsFileName);
				// FileOutputStream truncates a temp file left from an earlier run rather than
				// appending to it.
				FileOutputStream fos = new FileOutputStream(tempFile);
				writer = new OutputStreamWriter(fos, "UTF-8");
			} catch (IOException e) {
				logger.debug("Creating file failed:  "
					+ tempValidationItemsFileName);
				// Only the file name goes to the debug log; the IOException travels as the abort's
				// cause.
				throw new AbortOperationException(e);
			}

		}
		// get sax reader and our handler
		try {
			// writer stays null for any operation matching none of the branches above, so the
			// handler is built with no output target.
			MapperSAXHandler saxHandler = new MapperSAXHandler(baseOp,
					executor, writer, monitor);
			// create reader and parse XML
			SimpleXMLParser.createReaderAndParseXML(saxHandler,
					importDataFileName);
			// Closing here lets a failed flush abort the operation; the close in finally repeats
			// it for paths that threw, where a second close of an already closed writer does
			// nothing.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					throw new AbortOperationException(e);
				}
			}

		} catch (FileNotFoundException e) {
			// This handler precedes the IOException one because FileNotFoundException is its
			// subclass and would otherwise never be reached.
			msg = NLS.bind(Messages.ExportDataProcessor_90, importDataFileName);
			throw new AbortOperationException(msg, e);
		} catch (SAXParseException e) {
			// Caught ahead of SAXException, its superclass, so parse errors carry the location
			// details that SchemaErrorHandler.buildInfo formats.
			msg = NLS.bind(Messages.ExportDataProcessor_6, importDataFileName,
					SchemaErrorHandler.buildInfo(e));
			throw new AbortOperationException(msg, e);
		} catch (SAXException e) {
			msg = NLS.bind(Messages.ExportDataProcessor_91, importDataFileName);
			msg += e.getMessage();
			throw new AbortOperationException(msg, e);
		} catch (IOException e) {
			msg = NLS.bind(Messages.ExportDataProcessor_93, importDataFileName);
			throw new AbortOperationException(msg, e);
		} finally {
			// Errors from this close are ignored so they cannot replace the exception already
			// being thrown.
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}

		}
	}
}
