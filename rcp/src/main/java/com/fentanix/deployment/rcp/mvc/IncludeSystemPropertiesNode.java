/*
 * Placeholder result-view node under a connection point for system administration data. It passes
 * "IncludeSystemAdministration" as its base class, turns include options off, has no children and
 * no Id, and is identified by the connection point and region header followed by its name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.util.Id;
import com.fentanix.deployment.rcp.Messages;

import org.eclipse.jface.resource.ImageDescriptor;

public class IncludeSystemPropertiesNode extends GCDNode
{
    public IncludeSystemPropertiesNode(ConnectionPointNode connectionPointNode)
    {
        super(connectionPointNode, ViewFilter.RESULT, "IncludeSystemAdministration");
        name = Messages.IncludeSystemPropertiesNode_0;
        super.setHasNoIncludeOptions();
    }
    
    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return null;
    }

	@Override
	public Id get_Id()
	{
		return null;
	}
	
	@Override
	public String get_AltId()
    {
        return getWorkflowSystemCPAndIRHeader() + " " + name;
    }
	
    @Override
    public void loadChildren()
    {
        // There are no children, this node serves as a placeholder only
    }
}
