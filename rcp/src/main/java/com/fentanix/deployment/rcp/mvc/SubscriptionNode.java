/*
 * Result-view leaf node for one subscription, built from the object and labelled through
 * getNameProperty, whose icon shows whether the subscription is enabled.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.apiimpl.core.SubscriptionImpl;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class SubscriptionNode extends OtherNode
{
    @Override     
    public SubscriptionImpl getCurrentObject()
    {
        return (SubscriptionImpl) this.current;
    }

    public SubscriptionNode(GCDNode parent, SubscriptionImpl subscription)
    {
        super(parent, ViewFilter.RESULT);
        
        current = subscription;
        name = getNameProperty();

    } // SubscriptionNode(GCDNode parent, SubscriptionImpl subscription)

    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        Boolean	isEnabled;
        
        isEnabled = this.getBooleanProperty("IsEnabled");
        // A missing IsEnabled value counts as disabled: only a non-null true gives the online
        // icon, while null or false gives the offline one.
        if (isEnabled != null && isEnabled.booleanValue())
            return Plugin.getImageDescriptor("res/icons/SubscriptionOnLine.ico");
        else
            return Plugin.getImageDescriptor("res/icons/SubscriptionOffLine.ico");
        
    } // getImageDescriptor(Object object)

} // class SubscriptionNode
