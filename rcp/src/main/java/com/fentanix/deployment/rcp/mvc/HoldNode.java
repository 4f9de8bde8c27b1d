/*
 * Result-view node that wraps one hold object, as built by GCDNodeFactory for CmHold instances,
 * and shows the custom-object icon.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmHold;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class HoldNode extends OtherNode
{ @Override
	public CmHold getCurrentObject()
	{
		return (CmHold) current;
	}
	
	// Constructors
	public HoldNode(GCDNode parent, CmHold obj)
	{
		super(parent, ViewFilter.RESULT);
		current = obj;
		name = getNameProperty();
	}
	
    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/icons/CustomObject.ico");        
    }
   
	/**
	 * Because the constructor calls this override, the label is the "Name" property, else
	 * "DisplayName", else the Id.
	 */
	@Override
	public String getNameProperty()
	{
		return getNameProperty("DisplayName"); //$NON-NLS-1$
	}

}
