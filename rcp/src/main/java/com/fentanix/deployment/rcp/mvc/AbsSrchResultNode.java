/*
 * Result-only node wrapping one class definition returned by a class search. It is labelled with
 * the definition's name property and always drawn with the class icon. It has no child-loading
 * logic of its own.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class AbsSrchResultNode extends GCDNode
{
    @Override
    public com.fentanix.api.admin.ClassDefinition getCurrentObject()
    {
        return (com.fentanix.api.admin.ClassDefinition)this.current;
    }
    
    public AbsSrchResultNode(GCDNode parent, ClassDefinition cdef)
    {
        super(parent, ViewFilter.RESULT,"ClassDefinition");
       
        this.current = cdef;
        // The name property is read from current, so current has to be set before this line.
        this.name = getNameProperty();
    }
    
    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
    	return Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
    }
}
