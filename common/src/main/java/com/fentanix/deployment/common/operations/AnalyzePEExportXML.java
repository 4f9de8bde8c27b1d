/*
 * Validates one workflow export config file for import. performOperation runs the base setup,
 * opens the validation writers, feeds the file named by the deploy data set option to
 * ExportDataProcessorXML, then logs a summary, closes the writers and writes the PE result file. A
 * ValidationException found in the abort's cause chain stops processing but not the report; any
 * other abort propagates. The finally block deletes the temp items file and disconnects whatever
 * the outcome. createDeployOpFile writes the operation XML that the Node constructor reads back.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.ValidationItem;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpValidateXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentOpValidationXML;
import com.fentanix.deployment.engine.ValidationException;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AnalyzePEExportXML extends DeploymentOpValidateXML implements  IDeploymentOpValidationXML {
	public static String OPERATION_NAME = AnalyzePEExportXML.class.getSimpleName();

	private static BaseLogger logger = BaseLogger.getBaseLogger(AnalyzePEExportXML.class, SubSystem.FDM);

	/**
	 * Here the deploy data set option names a single config file, not a folder of deployDataSetPE
	 * files as AnalyzeDeployDataSet iterates.
	 */
	public String getPEConfigFileName() { return options.getDeployDataSet(); }

	// constructor for executors to use
	public AnalyzePEExportXML(Node node) throws XPathExpressionException, AbortOperationException {
		super(IEnums.InternalOpType.VALIDATE_FOR_IMPORT, node);
	}

	public String getSourceContentFolderName()
	{
		// use the path of the first data set file
		String srcContentFolder = Util.useSamePathAsFirstFile(options.getDeployDataSet(), "Content");
		return srcContentFolder;
	}

	/**
	 * The environment is set on io before makeOptionNodeStrings writes the option nodes under the
	 * operation element; the closing DeploymentOperation tag assumes the header opened that
	 * element.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename, String deploymentTreeLocation, String environment, ImportOptionSet io)
	throws AbortOperationException {
		
		// set the target environment
		io.setEnvironment(environment);

		String newLine = System.getProperty("line.separator"); 
		// Create the output markup ...
		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));
		sb.append("\t<" + OPERATION_NAME + newLine); 
		sb.append(">" + newLine);

		io.makeOptionNodeStrings(sb, "\t\t");

		sb.append("\t</" + OPERATION_NAME + ">" + newLine);

		sb.append("</DeploymentOperation>" + newLine);

		String xmlContent = sb.toString();
		AnalyzePEExportXML.writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	@Override
	public void performOperation(Executor executor, Shell shell, Display display, IProgressMonitor monitor,
			String... passwords) throws AbortOperationException {
		try {
			super.performOperation(executor, shell, display, monitor, passwords);

			String peConfigFileName = options.getDeployDataSet();

			// open the ouput files
			this.initializeValidationFileWriters();

			logger.info("Validation for import started.  Scanning Workflow System config file...");

			// process the PE config document
			try {
				updateProgressStatus(Messages.ExportDataProcessor_111);
				// Connecting happens inside this try, so a connection failure raised as
				// AbortOperationException goes through the same cause check as processing errors.
				connectToCEServer(); // connect to the Content Engine
				ExportDataProcessorXML dataProcessor = new ExportDataProcessorXML(executor, monitor, passwords);
		    	this.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE);
		    	dataProcessor.processSingleImportDataFile(this, peConfigFileName);
		    } catch (AbortOperationException e) {
		    	// The loop walks the cause chain to find a ValidationException; a SAXException
		    	// keeps its wrapped exception in getException() rather than getCause(), so the
		    	// loop switches accessor. Example: Abort → SAXException → ValidationException is
		    	// found; Abort → IOException → null is rethrown.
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
		    	// Only the failures-limit type is logged; other ValidationException types end
		    	// processing silently and the run still goes on to the report.
		    	if (vex.getExceptionType() == ValidationException.ExceptionType.FAILURES_LIMIT_REACHED) {
		    		logger.error(Messages.ExportDataProcessor_ProcessEngine_0, vex);
		    	}
		    }

			// output a status report
			checkCancelButton();
			int iFail = status.getFailCount();
			int iSuccess = status.getSuccessCount();
			int iWarning = status.getWarningCount();

			String message;
			// Failures take precedence over warnings, and warnings are counted as a subset of
			// passes. Example: fail=2, success=5, warning=1 logs "2 asset(s) failed validation; 5
			// asset(s) passed validation." and never mentions the warning.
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

			// The writers are closed before the results are written and before the finally block
			// deletes the temp items file.
			closeValidationItemsFileWriters();

			// Write the PE Validation Result File.
			writeValidationResultsFiles(DeploymentConstants.VALIDATION_TYPE.PE, this.getReportFileNameCE(), null);
			this.getValidationHashMap(DeploymentConstants.VALIDATION_TYPE.PE).clear();

		} catch (IOException e) {
			// IOException from opening or closing the writers is wrapped, so callers again see
			// only AbortOperationException.
			throw new AbortOperationException(e);
		}
		finally {
			// Delete the temp validation items file used during this operation.
			this.deleteTempValidationItemsFile();
			// Disconnect also runs when connecting failed or an exception propagates.
			this.disconnectFromServers(); // disconnect from the servers
		}
	}
	
	/**
	 * Only the short name is passed to the lookup. true marks the item SUCCESS; false marks it
	 * ERROR and adds a message bound with the short name. Any exception from the lookup is wrapped
	 * as AbortOperationException.
	 */
	protected void validatePrincipal(String shortName, ValidationItem item) throws AbortOperationException {
		try {
			
			if (cpedom.verifyPrincipalExists(null, shortName, null)) {
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.SUCCESS);
			}
			else
			{
				item.setValidationStatus(ValidationItem.VALIDATION_STATUS.ERROR);
				// Add the status to the report.
				item.addErrorMessage(NLS.bind(Messages.MapperSAXHandler_98, shortName));
			}
		} catch (Exception e) {
			throw new AbortOperationException(e);
		}
	}
	
	

}
