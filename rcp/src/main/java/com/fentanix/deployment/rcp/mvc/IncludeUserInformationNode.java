/*
 * Result-view placeholder under a connection point for user information that belongs to the
 * connection point rather than a stored object. It passes "IncludeUserInformation" as its base
 * class, disables include options, and gives empty or null audit values. It is labelled by the
 * inherited workflow system's connection point and region header.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.rcp.Messages;

import java.util.Date;

import org.eclipse.jface.resource.ImageDescriptor;

public class IncludeUserInformationNode extends GCDNode
{
    public IncludeUserInformationNode(ConnectionPointNode connectionPointNode)
    {
        super(connectionPointNode, ViewFilter.RESULT, "IncludeUserInformation");
        name = Messages.IncludeUserInformationNode_0;
        super.setHasNoIncludeOptions();
    }

    @Override
    public EngineObject getCurrentObject()
    {
        // Reports the object store inherited from the parent, since this node has no object of its
        // own.
        return os;
    }
    
    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return null;
    }

    @Override
    public void loadChildren()
    {
        // Dereferences workflowSystem, which the GCDNode constructor copied from the parent
        // connection point node.
        workflowSystem.getPEConnectionPoint();
        // This node has no child nodes, it is just data that is part of the connection point
    }
    
    @Override
    public String get_Creator()
    {
        return "";  //$NON-NLS-1$
    }

    @Override
    public Date get_DateCreated()
    {
        return null;
    }

    @Override
    public Date get_DateLastModified()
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
        // Yields, e.g., "CP1[2] " plus the name, or "[]" when no workflow system is set.
        return getWorkflowSystemCPAndIRHeader() + " " + name;
    }
    
    @Override
    public String get_LastModifier()
    {
        return "";  //$NON-NLS-1$
    }
    
    @Override
    public int getCategory()
    {
        return -1;
    }
}
