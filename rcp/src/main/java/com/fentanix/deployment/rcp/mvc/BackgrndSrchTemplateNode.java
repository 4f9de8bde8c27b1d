/*
 * Result node wrapping one class definition. The constructor stores the definition in current
 * before calling getNameProperty, which supplies the display name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class BackgrndSrchTemplateNode extends GCDNode {

	public BackgrndSrchTemplateNode(GCDNode parent, ClassDefinition cdef){
		super(parent, ViewFilter.RESULT, "ClassDefinition");
		this.current = cdef;
		name = getNameProperty();
	}
	
	public ClassDefinition getCurrentObject(){
		return (ClassDefinition)this.current;
	}

	public ImageDescriptor getImageDescriptor( Object object )
	{
			return Plugin.getImageDescriptor( "res/icons/backgroundsearchtemplate.ico" ); //$NON-NLS-1$

	}
	
}
