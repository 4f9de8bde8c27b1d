/*
 * Result-view leaf node that wraps a search function definition. The constructor stores the object
 * as the current object and then takes its label from getNameProperty, getCurrentObject returns it
 * with its specific type, and the icon is one fixed resource.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class SrchFunctDefinitionNode extends OtherNode
{

    @Override     
    public CmSearchFunctionDefinition getCurrentObject()
    {
        return (CmSearchFunctionDefinition) this.current;
    }

    public SrchFunctDefinitionNode(GCDNode parent, CmSearchFunctionDefinition cdef)
    {
        super(parent, ViewFilter.RESULT);
        
        current = cdef;
        name = getNameProperty();

    } // SrchFunctDefinitionNode(GCDNode parent, CmSearchFunctionDefinition cdef)

    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/icons/srch_funct_def_16.ico");
    }

} // class SrchFunctDefinitionNode
