package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.security.CmStaticRole;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class StaticRoleNode extends OtherNode
{
    @Override     
    public CmStaticRole getCurrentObject()
    {
        return (CmStaticRole) this.current;
    }

    public StaticRoleNode(GCDNode parent, CmStaticRole obj)
    {
        super(parent, ViewFilter.RESULT);
        
        current = obj;
        name = getNameProperty();

    } // StaticRoleNode(GCDNode parent, CmStaticRole obj)

    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        Boolean	isEnabled;
        
        // A missing IsEnabled value gets the offline icon, the same as false.
        isEnabled = this.getBooleanProperty("IsEnabled");
        if (isEnabled != null && isEnabled.booleanValue())
            return Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
        else
            return Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
        
    } // getImageDescriptor(Object object)
    
    /**
     * Get the Name property of this node as a string.
     * @return the Name property of this node
     */
    @Override
    public String getNameProperty()
    {
        // Static roles take their label from DisplayName. The constructor picks this up through
        // its call to getNameProperty.
        return getNameProperty("DisplayName");
    } // getNameProperty()
    
} // class StaticRoleNode
