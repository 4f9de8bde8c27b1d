package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.common.DeploymentDataXML;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentDataXML;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapXML;
import com.fentanix.deployment.engine.MappingException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class to help in creating Half-Maps (mapping instances)
 */
public class DeploymentOpCreateHalfMapIPOXML extends DeploymentOpCreateHalfMap 
											 implements IDeploymentOpCreateHalfMapIPO, 
											 			IDeploymentOpCreateHalfMapXML {

	
	/////////////////
	// Data
	/////////////////
	
	/**
	 * <code>DeploymentDataIPO</code> object for storing deployment data that facilitates I/O
	 */
	private DeploymentDataIPO deploymentDataIPO = null;

	/**
	 * <code>DeploymentDataXML</code> object for storing deployment data that facilitates I/O
	 */
	private DeploymentDataXML deploymentDataXML = null;

	
	//////////////////////////////////
	// Constructor(s)
	//////////////////////////////////

	protected DeploymentOpCreateHalfMapIPOXML(DeploymentConstants.MapType mapType) {
		// The IPO and XML data objects are separate instances and are not linked to each other.
		super(mapType);
		deploymentDataIPO = new DeploymentDataIPO();
		deploymentDataXML = new DeploymentDataXML();
	}
	
	
	/**
	 * Constructor
	 * @param mapType type of half map to create
	 * @param opNode Node containing attributes and elements for this operation
	 * @throws XPathExpressionException 
	 */
	protected DeploymentOpCreateHalfMapIPOXML(DeploymentConstants.MapType mapType, Node opNode)
			throws XPathExpressionException
	{
		super(mapType, opNode);
		// Both data objects are created after the base constructor finishes, so they are never
		// null once construction succeeds.
		deploymentDataIPO = new DeploymentDataIPO();
		deploymentDataXML = new DeploymentDataXML();
	}
	
	//////////////////////////////////
	// Methods
	//////////////////////////////////

	/**
	 * <b>Default Implementation</b><br/>
	 * Does nothing; subclasses process content elements and post them to a deployment data object
	 * @param module module containing the deployment operation
	 */
	public void processContentElements(IDeploymentModuleIPO module)
			                 throws MappingException, AbortOperationException {
	}


	/**
	 * Returns this operation's own IPO data object, the same one on every call.
	 */
	@Override
	public IDeploymentDataIPO getDeploymentDataIPO() {
		return deploymentDataIPO;
	}
	

	/**
	 * Return handle to deployment data
	 * @return deployment data
	 */
	@Override
	public IDeploymentDataXML getDeploymentDataXML()  { return deploymentDataXML;  }
	
	
} // DeploymentOpCreateHalfMapIPOXML
