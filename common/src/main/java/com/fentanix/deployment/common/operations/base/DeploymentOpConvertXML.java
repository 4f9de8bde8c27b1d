package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.DeploymentDataXML;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.engine.IDeploymentDataXML;
import com.fentanix.deployment.engine.IDeploymentOpConvertXML;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * This represents a convert operation.
 * 	
 */
public abstract class DeploymentOpConvertXML extends DeploymentOpConvert 
	implements IDeploymentOpConvertXML {

	/**
	 * Created with the operation, so getDeploymentDataXML never returns null.
	 */
	private DeploymentDataXML deploymentData = new DeploymentDataXML();

	/** 
	 * protected constructor for instances of this class that are being
	 * created from an operation xml node 
	 */
	protected DeploymentOpConvertXML(
			IEnums.InternalOpType opType, Node node) throws XPathExpressionException {
		// This class offers only the node-based constructor.
		super(opType, node);
	}
	
	/** @see com.fentanix.deployment.engine.IDeploymentOpConvertXML#getDeploymentDataXML() */
	public IDeploymentDataXML getDeploymentDataXML() {
		return this.deploymentData;
	}

}
