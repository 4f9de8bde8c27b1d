package com.fentanix.deployment.common.operations.base;

import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Factory to create deployment operation classes
 */
public abstract class DeploymentOpFactory {
	
	
	/**
	 * Maps operation element names to the class names actually used. Names not listed are used as
	 * they are.
	 */
	static HashMap<String, String> mapOperationNames = new HashMap<String, String>();
	static
	{
		mapOperationNames.put( "CEExport",									"ExportDeployDataSet");
		mapOperationNames.put( "CEImport",									"ImportDeployDataSet");
		mapOperationNames.put( "ConvertCEExportDataset",					"ConvertDeployDataSet");
		mapOperationNames.put( "RetrieveObjectStoreInfo",					"RetrieveObjectStoreInfoFromDomain");
		mapOperationNames.put( "RetrieveObjectStoreInfoFromCEDeployDataSet","RetrieveObjectStoreInfoFromDeployDataSet");
		mapOperationNames.put( "RetrievePrincipalInfoFromCEDeployDataSet",	"RetrievePrincipalInfoFromDeployDataSet");
		mapOperationNames.put( "RetrievePrincipalInfoFromPEConfigExportXML",	"RetrievePrincipalInfoFromPEExportXML");
		mapOperationNames.put( "RetrieveServiceInfoFromCEDeployDataSet",	"RetrieveServiceInfoFromDeployDataSet");
		mapOperationNames.put( "ValidateCEExportXML",						"AnalyzeDeployDataSet");
		// Two element names lead to the same class, so both must still work if the class is
		// renamed.
		mapOperationNames.put( "ValidatePEConfigData",						"AnalyzePEExportXML");
		mapOperationNames.put( "ValidatePEExportXML",						"AnalyzePEExportXML");
		
		
		mapOperationNames.put( "RetrievePrincipalInfoFromLDAP",				"RetrievePrincipalInfoFromDomain");
	}
	
	
	/**
	 * Create a new deployment operation.  In the event of an error, normally a
	 * stacktrace will be printed and null will be returned.
	 * @param operationNode node whose name is the operation to perform
	 * @return null if there is a problem, or new instance of class
	 */
	public static final DeploymentOp getDeploymentOperation(Node operationNode)
	{
		// The element name chooses the class, so batch file element names must match class names
		// or keys in this table.
		String operation = operationNode.getNodeName();
		if ( mapOperationNames.containsKey(operation) )
			operation = mapOperationNames.get(operation);
		// The target class must be in this package, and its simple name must equal the mapped
		// name.
		String opName = "com.fentanix.deployment.common.operations." + operation;

		try {
			@SuppressWarnings("unchecked")
			Class<DeploymentOp> depClass = (Class<DeploymentOp>) Class.forName(opName);
			// The class needs a public constructor that takes a single Node, because
			// getConstructor only finds public ones.
			Class<?>[] argTypes = new Class[] { Node.class };
			// A class that is not a DeploymentOp fails here with ClassCastException, which the
			// catch below turns into null.
			DeploymentOp op = depClass.getConstructor(argTypes)
												.newInstance(operationNode);
			return op;
		} catch (Exception e) {
			e.printStackTrace();
			return (DeploymentOp)null;
		}
	}

	
	
}
