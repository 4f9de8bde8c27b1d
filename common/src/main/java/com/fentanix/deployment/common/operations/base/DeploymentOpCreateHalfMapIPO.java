package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.DeploymentDataIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.MappingException;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * Class to help in creating Half-Maps (mapping instances)
 */
public class DeploymentOpCreateHalfMapIPO extends DeploymentOpCreateHalfMap 
										  implements IDeploymentOpCreateHalfMapIPO {

	
	/////////////////
	// Data
	/////////////////
	
	/**
	 * <code>IDeploymentData</code> data object that this module operates against
	 */
	private DeploymentDataIPO deploymentDataIPO = null;
	
	//////////////////////////////////
	// Constructor(s)
	//////////////////////////////////
	

	protected DeploymentOpCreateHalfMapIPO(DeploymentConstants.MapType mapType) {
		// No operation node is read here. The data object still has to exist before
		// getDeploymentDataIPO is called.
		super(mapType);
		deploymentDataIPO = new DeploymentDataIPO();
	}
	
	
	/**
	 * Constructor
	 * @param mapType type of half map to create
	 * @param opNode Node containing attributes and elements for this operation
	 * @throws XPathExpressionException 
	 */
	protected DeploymentOpCreateHalfMapIPO(DeploymentConstants.MapType mapType, Node opNode)
			throws XPathExpressionException
	{
		// This constructor reads the environment from the "Environment" element of the node.
		super(mapType, opNode);
		// Both constructors create the data object, so the getter never returns null.
		deploymentDataIPO = new DeploymentDataIPO();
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
	 * The same instance is returned on every call, so whatever a caller posts into it is seen by
	 * later callers.
	 */
	@Override
	public IDeploymentDataIPO getDeploymentDataIPO() {
		return deploymentDataIPO;
	}

	
} // DeploymentOpCreateHalfMapIPO
