package com.fentanix.deployment.common.operations;

import com.fentanix.api.core.Connection;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.CPEDomain;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.SequentialFilesIterator;
import com.fentanix.deployment.common.ValidationHashMap;
import com.fentanix.deployment.common.operations.base.DeploymentOpValidateIPOXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorIPO;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationXML;
import com.fentanix.deployment.engine.ValidationException;

import filenet.vw.api.VWSession;

import java.io.File;
import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Validates a deploy data set in two passes, first CE against the export data and then PE against
 * each PE config file, with separate report and temp files per pass.
 */
public class AnalyzeDeployDataSet extends DeploymentOpValidateIPOXML implements IDeploymentOpValidationIPO, IDeploymentOpValidationXML {
	public static String OPERATION_NAME = AnalyzeDeployDataSet.class.getSimpleName();

	private static BaseLogger logger = BaseLogger.getBaseLogger(AnalyzeDeployDataSet.class, SubSystem.FDM);

	// constructor for executors to use
	public AnalyzeDeployDataSet(Node node) throws XPathExpressionException, AbortOperationException {
		super(IEnums.InternalOpType.VALIDATE_FOR_IMPORT, node);
	}
	
	// constructor for creators of xml files to use.
	public AnalyzeDeployDataSet(ImportOptionSet options) {
		// The option set is loaded before it is stored, so later reads of options see the loaded
		// values.
		super(IEnums.InternalOpType.VALIDATE_FOR_IMPORT);
		options.loadOptionSet();
		this.options = options;
	}

	/**
	 * Uses the caller's connection and session instead of connecting, and never disconnects them.
	 */
	public void performOperation2(Executor executor, Connection connection, VWSession peSession) throws AbortOperationException {
		// Use an object to save and restore File Settings on each iteration.
		ValidationFileSettings ceSettings = new ValidationFileSettings(this);
		ValidationFileSettings peSettings = new ValidationFileSettings(this);

		try {
			super.performOperation(executor);

			String deployDataSetXMLFileName = this.getDeployDataSetXMLFile();

			// open the output file(s)
			ceSettings.initializeValidationFileWriters(this.getReportFileNameCE());
			// push the settings into the operation
			ceSettings.copySettingsToOperation();

			logger.info("Validation for import started.  Scanning export data...");

			// pass the XML settings file to the engine to read, writing the 
			// results to the output file(s)
			try {
				cpedom = new CPEDomain(connection, peSession);
				ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
				// process the deployer export document
				setCEValidationType();
				dataProcessor.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			} catch (Exception e) {
				// The CE map is cleared before rethrowing, so partial CE results are never
				// reported; the finally block still removes the temp files.
				getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE).clear();
				String msg = e.getMessage();
		    	throw new AbortOperationException(msg, e);
			}

			// open the output file(s)
			peSettings.initializeValidationFileWriters(this.getReportFileNamePE());
			// push the settings into the operation
			peSettings.copySettingsToOperation();

			logger.info("Validation for import started.  Scanning Workflow System config file...");

			// process the PE config document
			try {
				setPEValidationType();
				updateProgressStatus(Messages.ExportDataProcessor_111);
				ExportDataProcessorXML dataProcessor = new ExportDataProcessorXML(executor, monitor, passwords);
		    	// PE files are found in the data set location by the "deployDataSetPE" prefix and
		    	// the "xml" extension; when no files match, the PE pass records nothing.
		    	SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(
		    			              options.getDeployDataSet(), 
		    			             "deployDataSetPE", 
		    			             "xml");
		    	while (peExportConfigFilesIterator.hasNext())
		    	{
		    		File peConfigFile = peExportConfigFilesIterator.next();
		    		String peConfigFileName = peConfigFile.getPath();
		    		
		        	getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE);
		        	// process the deployer export document
		    		dataProcessor.processSingleImportDataFile(this, peConfigFileName);
		    	}
		    } catch (AbortOperationException e) {
		    	// Walks the cause chain to find a ValidationException. A SAXException carries its
		    	// wrapped exception in getException rather than getCause, so that link is followed
		    	// instead. If none is found, the abort is rethrown. If one is found, the PE pass
		    	// ends there and the report is still written.
		    	Throwable ex = e.getCause();
		    	while ((ex != null) && (! (ex instanceof ValidationException))) {
		    		if (ex instanceof org.xml.sax.SAXException)	{
		    			ex = ((SAXException) ex).getException();
		    		} else {
		    			ex = ex.getCause();
		    		}
		    	}
		    	if ((ex == null) || (! (ex instanceof ValidationException))) {
		    		throw e;
		    	}
		    	ValidationException vex = (ValidationException) ex;
		    	if (vex.getExceptionType() == ValidationException.ExceptionType.FAILURES_LIMIT_REACHED) {
		    		logger.error(Messages.ExportDataProcessor_ProcessEngine_0, vex);
		    	}
		    }

			// output a status report
			int iFail = status.getFailCount();
			int iSuccess = status.getSuccessCount();
			int iWarning = status.getWarningCount();

			String message;
			// Failures take precedence over warnings, and warnings are a subset of the passed
			// assets. With 2 failed, 5 passed and 1 warning, the message is "2 asset(s) failed
			// validation; 5 asset(s) passed validation." and the warning is not mentioned.
			if (iFail > 0) {
				message = Integer.toString(iFail) + " asset(s) failed validation; " + Integer.toString(iSuccess) + " asset(s) passed validation."; 
				logger.warn(message);
			}
			else if (iWarning > 0) {
				message = Integer.toString(iSuccess) + " asset(s) passed validation; " + Integer.toString(iWarning) + " of those asset(s) had warnings."; 
				logger.warn(message);
			}
			else
			{
				message = "All (" + Integer.toString(iSuccess) + ") assets passed validation.";
				logger.info(message);
			}

			// Each close acts on whichever writer the fields currently hold, so the settings are
			// pushed before each pass's closes.
			ceSettings.copySettingsToOperation();
			closeValidationItemsFileWriters();
			peSettings.copySettingsToOperation();
			closeValidationItemsFileWriters();

			// Write the CE Validation Result File.
			ceSettings.copySettingsToOperation();
			// Each results file is written with the other pass's report name as its companion.
			writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.CE, getReportFileNameCE(), getReportFileNamePE());
			getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE).clear();
			// Write the PE Validation Result File.
			peSettings.copySettingsToOperation();
			writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.PE, getReportFileNamePE(), getReportFileNameCE());
			getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE).clear();

		} catch (IOException e) {
			throw new AbortOperationException(e);
		}
		finally {
			// Delete the two temp validation item files used during this operation.
			ceSettings.copySettingsToOperation();
			this.deleteTempValidationItemsFile();
			ceSettings.copySettingsFromOperation();
			peSettings.copySettingsToOperation();
			this.deleteTempValidationItemsFile();
			peSettings.copySettingsFromOperation();
		}

	}
	

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor,
			String... passwords) throws AbortOperationException {
		// Use an object to save and restore File Settings on each iteration.
		ValidationFileSettings ceSettings = new ValidationFileSettings(this);
		ValidationFileSettings peSettings = new ValidationFileSettings(this);
		try {
			super.performOperation(executor, shell, display, monitor, passwords);
			String deployDataSetXMLFileName = this.getDeployDataSetXMLFile();
			// open the output file(s)
			ceSettings.initializeValidationFileWriters(this.getReportFileNameCE());
			
			// push the settings into the operation
			ceSettings.copySettingsToOperation();

			logger.info("Validation for import started.  Scanning export data...");
			// pass the XML settings file to the engine to read, writing the 
			// results to the output file(s)
			try {
				setCEValidationType();    // in case the same operation object is used for CE and PE validation
				updateProgressStatus(Messages.ExportDataProcessor_111);
				connectToCEServer(); // connect to the Content Engine
				ExportDataProcessorIPO dataProcessor = new ExportDataProcessorIPO(executor, monitor, passwords);
				// process the deployer export document
				dataProcessor.processDataSetXMLFile(this, getDeploymentDataIPO(), deployDataSetXMLFileName);
			} catch (Exception e) {
				getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE).clear();
				String msg = e.getMessage();
		    	throw new AbortOperationException(msg, e);
			}

			// open the ouput file(s)
			peSettings.initializeValidationFileWriters(this.getReportFileNamePE());
			// push the settings into the operation
			peSettings.copySettingsToOperation();
			logger.info("Validation for import started.  Scanning Workflow System config file...");

			// process the PE config document
			try {
				setPEValidationType();    // in case the same operation object is used for CE and PE validation
				updateProgressStatus(Messages.ExportDataProcessor_111);
				ExportDataProcessorXML dataProcessor = new ExportDataProcessorXML(executor, monitor, passwords);
		    	SequentialFilesIterator peExportConfigFilesIterator = new SequentialFilesIterator(
		    			              options.getDeployDataSet(), 
		    			             "deployDataSetPE", 
		    			             "xml");
		    	while (peExportConfigFilesIterator.hasNext())
		    	{
		    		File peConfigFile = peExportConfigFilesIterator.next();
		    		String peConfigFileName = peConfigFile.getPath();
		    		
		        	getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE);
		        	// process the deployer export document
		    		dataProcessor.processSingleImportDataFile(this, peConfigFileName);
		    	}
		    } catch (AbortOperationException e) {
		    	Throwable ex = e.getCause();
		    	while ((ex != null) && (! (ex instanceof ValidationException))) {
		    		if (ex instanceof org.xml.sax.SAXException)	{
		    			ex = ((SAXException) ex).getException();
		    		} else {
		    			ex = ex.getCause();
		    		}
		    	}
		    	if ((ex == null) || (! (ex instanceof ValidationException))) {
		    		throw e;
		    	}
		    	ValidationException vex = (ValidationException) ex;
		    	if (vex.getExceptionType() == ValidationException.ExceptionType.FAILURES_LIMIT_REACHED) {
		    		logger.error(Messages.ExportDataProcessor_ProcessEngine_0, vex);
		    	}
		    }

			checkCancelButton(); // check again.
			// output a status report
			int iFail = status.getFailCount();
			int iSuccess = status.getSuccessCount();
			int iWarning = status.getWarningCount();

			String message;
			if (iFail > 0) {
				message = Integer.toString(iFail) + " asset(s) failed validation; " + Integer.toString(iSuccess) + " asset(s) passed validation."; 
				logger.warn(message);
			}
			else if (iWarning > 0) {
				message = Integer.toString(iSuccess) + " asset(s) passed validation; " + Integer.toString(iWarning) + " of those asset(s) had warnings."; 
				logger.warn(message);
			}
			else
			{
				message = "All (" + Integer.toString(iSuccess) + ") assets passed validation.";
				logger.info(message);
			}

			ceSettings.copySettingsToOperation();
			closeValidationItemsFileWriters();
			peSettings.copySettingsToOperation();
			closeValidationItemsFileWriters();

			// get ready to write the CE Validation Result File.
			ceSettings.copySettingsToOperation();

			// if there were any PE items then write them, otherwise just CE
			ValidationHashMap peValidationHashMap = this.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE);
			// When no PE item was processed, the PE settings are never pushed and no PE results
			// file is written.
			if (peValidationHashMap.wereAnyItemsProcessed()) {
				// Write the CE and PE Validation Result Files.
				writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.CE, getReportFileNameCE(), getReportFileNamePE());
				getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE).clear();
				// Write the PE Validation Result File.
				peSettings.copySettingsToOperation();
				writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.PE, getReportFileNamePE(), getReportFileNameCE());
				getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE).clear();
			} else {
				// Write just the CE Validation Result File.
				writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.CE, getReportFileNameCE(), null);
				getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.CE).clear();
			}
		} catch (IOException e) {
			throw new AbortOperationException(e);
		}
		finally {
			// Delete the two temp validation item files used during this operation.
			ceSettings.copySettingsToOperation();
			this.deleteTempValidationItemsFile();
			ceSettings.copySettingsFromOperation();
			peSettings.copySettingsToOperation();
			this.deleteTempValidationItemsFile();
			peSettings.copySettingsFromOperation();
			// This overload opens its own connection with connectToCEServer, so it also
			// disconnects here, on success or failure.
			this.disconnectFromServers();
		}

	}
	
	@Override
	public String getSourceContentFolderName()
	{
		// The content folder lies directly under the data set path; for example, "/data/set" gives
		// "/data/set/Content".
		String srcContentFolder = (options.getDeployDataSet()) + File.separator +  "Content";
		return srcContentFolder;
	}
	
	/**
	 * Writes the operation file as the header, an element named after this class wrapping the
	 * option nodes, and the closing root tag. The environment is set first so that it is part of
	 * the options written.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, String environment, ImportOptionSet io)
	throws AbortOperationException {
		
		// set the target environment
		io.setEnvironment(environment);

		String newLine = System.getProperty("line.separator"); 
		// Create the output markup ...
		StringBuffer sb = new StringBuffer();
		sb.append(getOperationXmlHeader(deploymentTreeLocation));
		// The opening tag is split across two lines; this is still well-formed because whitespace
		// is allowed before the closing ">".
		sb.append("\t<" + OPERATION_NAME + newLine); 
		sb.append(">" + newLine);

		io.makeOptionNodeStrings(sb, "\t\t");

		sb.append("\t</" + OPERATION_NAME + ">" + newLine);

		// Must close the root element opened by getOperationXmlHeader.
		sb.append("</DeploymentOperation>" + newLine);

		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}
}
