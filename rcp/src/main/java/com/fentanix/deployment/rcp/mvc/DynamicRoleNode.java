/*
 * Shows a dynamic role in the result view. Its label comes from the DisplayName property instead
 * of the default name lookup. The icon shows whether the role is enabled.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.security.CmDynamicRole;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class DynamicRoleNode extends OtherNode {
	
	@Override
	public CmDynamicRole getCurrentObject() {
		return (CmDynamicRole) current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 */
	public DynamicRoleNode(
			GCDNode parent, CmDynamicRole obj) {
		super(parent, ViewFilter.RESULT);
		this.current = obj;
		this.name = getNameProperty();
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {

		Boolean isEnabled = getBooleanProperty("IsEnabled");
		// A null IsEnabled is handled like false, so only an explicit true selects the online
		// icon.
		if (isEnabled != null && isEnabled) {
			return Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
		} else {
			return Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
		}
	}

	@Override
	public String getNameProperty() {
		// Because the constructor calls getNameProperty, this override also sets the node's label
		// from DisplayName.
		return getNameProperty("DisplayName");
	}
	
}
