/*
 * Result-only leaf node for one property template, labelled by its DisplayName property and shown
 * with the property-template icon; PropTemplatesNode creates one for each template of the store.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class PropertyTemplateNode extends GCDNode
{
	@Override
	public PropertyTemplate getCurrentObject()
	{
		return (PropertyTemplate)current;
	}
	
	public PropertyTemplateNode(GCDNode parent, PropertyTemplate obj)
	{
		super(parent, ViewFilter.RESULT, "PropertyTemplate");
		this.current = obj;
		name = getNameProperty("DisplayName");
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/PropertyTemplate.ico");
	}

}
