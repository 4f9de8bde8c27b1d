/*
 * Runs an XML data conversion as a deployment operation, using a data map processor supplied by
 * the caller. performOperation first runs the base implementation, then processXML wraps the
 * inherited executor in an ExportDataProcessorXML and hands this operation to convertDocument. Any
 * AbortOperationException from the conversion is rethrown by processXML and then handled by
 * performOperation.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DataMapProcessor;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.operations.base.DeploymentOpConvertXML;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentOpConvertXML;

import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class ConvertXMLContent extends DeploymentOpConvertXML implements IDeploymentOpConvertXML {
	private static BaseLogger logger = BaseLogger.getBaseLogger(ConvertXMLContent.class, SubSystem.FDM);
	public static String OPERATION_NAME = ConvertXMLContent.class.getSimpleName();

	public ConvertXMLContent(DataMapProcessor dmp) throws XPathExpressionException {
		// No command node is passed, so nothing is parsed from XML; the data map processor is
		// assigned to the inherited field only after the base constructor returns.
		super(IEnums.InternalOpType.CONVERT_DATA, null);
		this.dmp = dmp;
	}

	/**
	 * Only the executor is stored: the data maps are the processor handed in, not a pair's. An
	 * abort from the conversion is printed and not rethrown; it sets the status to FAILED.
	 */
	@Override
	public void performOperation(Executor executor) {
		try {
			// This call must come before processXML, because processXML reads the inherited
			// executor field.
			super.performOperation(executor);

			processXML();
		} catch (AbortOperationException e) {
			e.printStackTrace();
			getStatus().setOpStatus(IEnums.OpStatus.FAILED);
		}
	}

	private void processXML() throws AbortOperationException {

		logger.info("Processing using XML Document"); //$NON-NLS-1$
		logger.info("------------------------------------------"); //$NON-NLS-1$
		logger.info("Converting XML..."); //$NON-NLS-1$
		try {
			ExportDataProcessorXML edp = new ExportDataProcessorXML(executor, null);
			// The whole operation is passed in, not just its data maps.
			edp.convertDocument(this);

		} catch (AbortOperationException e) {

			Throwable ex = e.getCause();
			while (ex != null) {
				if (ex instanceof SAXException) {
					ex = ((SAXException) ex).getException();
				} else {
					ex = ex.getCause();
				}
			}
			throw e;
		}
	}
}
