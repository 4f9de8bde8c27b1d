package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.DeploymentDataXML;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataXML;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapXML;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class to help in creating Half-Maps (mapping instances)
 */
public class DeploymentOpCreateHalfMapXML extends DeploymentOpCreateHalfMap 
										  implements IDeploymentOpCreateHalfMapXML {

	
	/////////////////
	// Data
	/////////////////
	
	/**
	 * <code>DeploymentDataXML</code> object for storing deployment data that facilitates I/O
	 */
	private DeploymentDataXML deploymentDataXML = null;

	
	//////////////////////////////////
	// Constructor(s)
	//////////////////////////////////

	
	/**
	 * Constructor
	 * @param mapType type of half map to create
	 * @param opNode Node containing attributes and elements for this operation
	 * @throws XPathExpressionException 
	 */
	protected DeploymentOpCreateHalfMapXML(DeploymentConstants.MapType mapType, Node opNode)
			throws XPathExpressionException
	{
		// The environment comes from the "Environment" element, because the base two-argument
		// constructor is used.
		super(mapType, opNode);
		// This class has only the node-based constructor, so the data object is always created
		// here.
		deploymentDataXML = new DeploymentDataXML();
	}
	
	//////////////////////////////////
	// Methods
	//////////////////////////////////

	/**
	 * Return handle to deployment data
	 * @return deployment data
	 */
	@Override
	public IDeploymentDataXML getDeploymentDataXML()  { return deploymentDataXML;  }
	
	
} // DeploymentOpCreateHalfMapXML
