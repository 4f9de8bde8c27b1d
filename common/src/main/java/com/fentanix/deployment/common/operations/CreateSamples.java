/*
 * Writes a fixed set of sample operation files, data maps, half maps, scripts, a report stylesheet
 * and schemas from bundled resources into a target folder. The static writer produces a
 * CreateSamples operation that carries the folder in its directory attribute. The constructor
 * reads that attribute back, and performOperation passes it to createSamples. createSamples
 * refuses a populated folder, then copies each resource in table order, validates the ones paired
 * with a schema and counts each success or failure on the operation status.
 */
package com.fentanix.deployment.common.operations;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.Messages;
import com.fentanix.deployment.common.SchemaValidator;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

public class CreateSamples extends DeploymentOp {

	/**
	 * Target folder, read from the directory attribute of the operation node.
	 */
	private String directory;

	public String getDirectory() {
		return directory;
	}

	private static BaseLogger logger = BaseLogger.getBaseLogger(
			CreateSamples.class, SubSystem.FDM);

	public static String OPERATION_NAME = CreateSamples.class.getSimpleName();

	/**
	 * Writes a one-element operation file; the folder path is XML-escaped because it sits inside
	 * an attribute value.
	 */
	public static void createDeployOpFile(String deploymentOperationFilename,
			String deploymentTreeLocation, String directory)
			throws AbortOperationException {
		String newLine = System.getProperty("line.separator");
		StringBuffer sb = new StringBuffer();
		sb.append(DeploymentOp.getOperationXmlHeader(deploymentTreeLocation));

		sb.append("\t<" + CreateSamples.OPERATION_NAME + " directory=\""
				+ XPathUtil.addCleanXMLText(directory) + "\"/>" + newLine);

		sb.append(DeploymentOp.getOperationXmlFooter());
		String xmlContent = sb.toString();
		writeDeploymentOperationFile(deploymentOperationFilename, xmlContent);
	}

	public CreateSamples(Node nodeCreateSamples)
			throws XPathExpressionException {
		super(IEnums.InternalOpType.CREATE_SAMPLES, nodeCreateSamples);
		Node nodeDirectory = XPathUtil.getNodeUsingXPath(nodeCreateSamples,
				"@directory");
		directory = valueOf(nodeDirectory);
	}

	@Override
	public void performOperation(Executor executor, Shell shell,
			Display display, IProgressMonitor monitor, String... args)
			throws AbortOperationException {
		super.performOperation(executor, shell, display, monitor, args);

		logger.info(NLS.bind("Creating Samples in: {0}",
				new String[] { directory }));
		// createSamples is public, so callers can also invoke it directly with another folder.
		createSamples(directory);
	}

	/**
	 * Fails if the folder is a directory holding anything other than a single subfolder named temp
	 * in any case; a missing folder is created. Files are then copied one by one. Any
	 * AbortOperationException from copying or validation stops the loop and leaves the earlier
	 * files in place.
	 */
	public void createSamples(String samplesDirName)
			throws AbortOperationException {
		logger.info("Creating the sample XML files in " + samplesDirName);

		File samplesDir = new File(samplesDirName);
		if (samplesDir.exists()) {
			if (samplesDir.isDirectory() && samplesDir.list().length != 0) {
				boolean containsOnlyTempFolder = false;
				// Example: a folder holding only a directory named Temp passes. A folder holding a
				// file named temp, or Temp plus one more entry, aborts with Executor_57.
				if (samplesDir.list().length == 1) {
					String entry = samplesDir.list()[0];
					String entryPath = samplesDir + File.separator + entry;
					File f = new File(entryPath);
					if (f.isDirectory() && entry.equalsIgnoreCase("temp")) {
						containsOnlyTempFolder = true;
					}
				}

				if (!containsOnlyTempFolder) {
					String msg = NLS.bind(Messages.Executor_57, new String[] {samplesDirName});
					throw new AbortOperationException(msg);
				}
			}
		} else {
			// mkdirs also creates any missing parent folders.
			samplesDir.mkdirs();
		}

		String schemaPackage = "com.fentanix.deployment.common";

		// Each row is {resource path, schema path}; an empty schema path means the file is copied
		// without validation. The schema files also appear as rows of their own, so they are
		// copied into the folder as well.
		String[][] sampleFiles = {
				{
						"res/samples/DeploymentOperation_ConvertDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreateObjectStoreDataMap.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreatePrincipalDataMap.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreateServiceDataMap.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreateConnectionPointDataMap.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrieveConnectionPointInfoFromDomain.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrieveConnectionPointInfoFromDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrieveObjectStoreInfoFromDomain.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrieveObjectStoreInfoFromDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrievePrincipalInfoFromDomain.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrievePrincipalInfoFromDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrievePrincipalInfoFromDomainFilteredOnHalfMap.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrievePrincipalInfoFromDomainFilteredOnLabelFile.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_RetrieveServiceInfoFromDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CloneService.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_ExportDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_ImportDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreateDeployPackage.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_ExpandDeployPackage.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_AnalyzeDeployDataSet.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_ReassignObjectStore.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_CreateEnvironment.xml",
						"res/DeploymentOperation.xsd" },	
				{
						"res/samples/DeploymentOperation_GenerateAuditReport.xml",
						"res/DeploymentOperation.xsd" },
				{
						"res/samples/DeploymentOperation_UpgradeDeploymentTree.xml",
						"res/DeploymentOperation.xsd" },						
				{ "res/samples/DataMap_ObjectStore.xml",
						"res/DataMap_ObjectStore.xsd" },
				{ "res/samples/DataMap_Principal.xml", "res/DataMap_Principal.xsd" },
				{ "res/samples/DataMap_Service.xml", "res/DataMap_Service.xsd" },
				{ "res/samples/DataMap_ConnectionPoint.xml",
						"res/DataMap_ConnectionPoint.xsd" },
				{ "res/samples/HalfMap_ObjectStore.xml",
						"res/HalfMap_ObjectStore.xsd" },
				{ "res/samples/HalfMap_Principal.xml",
						"res/HalfMap_Principal.xsd" },
				{ "res/samples/HalfMap_Service.xml", "res/HalfMap_Service.xsd" },
				{ "res/samples/HalfMap_ConnectionPoint.xml",
						"res/HalfMap_ConnectionPoint.xsd" },
				{ "res/samples/EnvironmentConfig.xml", "res/EnvironmentConfig.xsd" },
				{ "res/samples/PairConfig.xml", "res/PairConfig.xsd" },
				{ "res/samples/ImportOptions.xml",
						"res/DeploymentOptions.xsd" },
				{ "res/samples/PrincipalLabelFile.txt", "" },
				{ "res/samples/ChangeImpactReport.xml", "" },
				{ "res/samples/ChangeImpactReport.xsl", "" },
				{ "res/samples/samplePostImport.js", "" },
				{ "res/samples/samplePostSave.js", "" },
				{ "res/samples/samplePreImport.js", "" },
				{ "res/samples/samplePreSave.js", "" },
				{ "res/DeploymentOperation.xsd", "" },
				{ "res/DeploymentOptions.xsd", "" },
				{ "res/EnvironmentConfig.xsd", "" }, { "res/PairConfig.xsd", "" },
				{ "res/DataMap_ObjectStore.xsd", "" },
				{ "res/DataMap_Principal.xsd", "" },
				{ "res/DataMap_Service.xsd", "" },
				{ "res/DataMap_ConnectionPoint.xsd", "" },
				{ "res/HalfMap_ObjectStore.xsd", "" },
				{ "res/HalfMap_Principal.xsd", "" },
				{ "res/HalfMap_Service.xsd", "" },
				{ "res/HalfMap_ConnectionPoint.xsd", "" }, };

		int numFilesToExtract = sampleFiles.length;

		try {
			for (int i = 0; i < numFilesToExtract; i++) {
				String resourceFile = sampleFiles[i][0];
				String schemaFile = sampleFiles[i][1];

				String fileName = resourceFile;
				// The greedy pattern strips everything up to the last slash in one pass, so
				// res/samples/PairConfig.xml becomes PairConfig.xml and the loop body runs once
				// for any path containing a slash.
				while (fileName.contains("/")) {
					fileName = resourceFile.replaceAll(".*/", "");
				}

				// All files land flat in the target folder; resource subfolders are not recreated.
				String destFile = samplesDirName + File.separator + fileName;

				// Progress text is shown only when a monitor is present.
				if (monitor != null) {
					monitor.subTask(NLS.bind(
							"Writing samples to: {0}\nSample: {1}",
							new String[] { samplesDirName, fileName }));
				}

				Util.extractResourceFile(this, resourceFile, destFile);

				logger.info(NLS.bind("Created Sample: {0}",
						new String[] { destFile }));

				// Validation runs on the copied file, so it checks what was actually written.
				if (schemaFile.length() > 0) {
					SchemaValidator.performSchemaValidation(destFile,
							schemaPackage, schemaFile);
				}

				// Adds one success per copied file, so a full run adds one count for each table
				// row.
				status.incrementSuccessCount();
			}
		} catch (AbortOperationException e) {
			logger.error(NLS.bind(Messages.Executor_86, new String[] { e.getMessage() }));
			status.incrementFailCount();
			throw e;
		}

		logger.info("Samples generated successfully");
	}
}
