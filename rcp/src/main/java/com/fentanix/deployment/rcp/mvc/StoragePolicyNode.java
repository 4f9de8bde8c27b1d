/*
 * Result-view leaf node for a storage policy. The constructor sets the wrapped object as the
 * current object before taking its label from getNameProperty, getCurrentObject returns it as a
 * StoragePolicy, and the icon is always the same resource.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class StoragePolicyNode extends OtherNode
{

    @Override     
    public StoragePolicy getCurrentObject()
    {
        return (StoragePolicy) this.current;
    }

    public StoragePolicyNode(GCDNode parent, StoragePolicy obj)
    {
        super(parent, ViewFilter.RESULT);
        
        current = obj;
        name = getNameProperty();

    } // StoragePolicyNode(GCDNode parent, StoragePolicy obj)

    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/icons/StoragePolicy.ico");
    }

} // StoragePolicyNode
