/*
 * Validates XML deployment data by forwarding existence checks to the base validation class with
 * the PE validation type fixed, so callers pass only object details. It holds one
 * DeploymentDataXML instance, created with the operation and handed out by the getter. The IPO
 * variant in the same package fixes CE instead, so each variant checks against its own kind of
 * validation data.
 */
package com.fentanix.deployment.common.operations.base;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.deployment.common.DeploymentDataXML;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataXML;
import com.fentanix.deployment.engine.IDeploymentOpValidationXML;
import com.fentanix.deployment.engine.ValidationException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * DeploymentOpValidateXML is operation class that is designed to implement IDeploymentOpValidationXML which 
 * extends IDeploymentOpValidation.
 * 
 */


public class DeploymentOpValidateXML extends DeploymentOpValidate  implements IDeploymentOpValidationXML
{
	/**
	 * The constructor is protected.
	 * 
	 * @param opType
	 *            the operation type
	 * @param opNode
	 *            the node
	 * @throws XPathExpressionException
	 *             when XPATH evaluate fails
	 * @throws AbortOperationException
	 *             when method fails
	 */
	protected DeploymentOpValidateXML(IEnums.InternalOpType opType, Node opNode) throws XPathExpressionException, AbortOperationException
	{
		super(opType, opNode);
	}
	
	/**
	 * Created once per operation and never replaced, so every caller of the getter reads and fills
	 * the same data object.
	 */
	DeploymentDataXML deploymentData = new DeploymentDataXML();
	

	@Override
	public IDeploymentDataXML getDeploymentDataXML() {
		return deploymentData;
	}
	
	public void verifyRelatedObjectExists(
			ObjectStore objectStore, 
			String objectID, String objectName,	String objectClass, 
			String relatedObjectID, String relatedObjectName, String relatedObjectClass, 
			String relationship) 
										throws ValidationException 
	{
		// Fixing PE here keeps related-object checks for XML data apart from the CE checks that
		// the IPO variant makes.
		super.verifyRelatedObjectExists(DeploymentConstants.VALIDATION_TYPE.PE, objectStore, objectID, objectName, objectClass,
						relatedObjectID, relatedObjectName, relatedObjectClass, relationship);
	}
	
	public boolean verifyObjectExistsInDataSet(String objectID)
	{
		// Looks the ID up only among PE validation data, so an ID seen only in CE data is not
		// reported as present.
		return super.verifyObjectExistsInDataSet(DeploymentConstants.VALIDATION_TYPE.PE, objectID);
	}

}
