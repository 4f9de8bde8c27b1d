/*
 * Wraps one role membership action as a result-view leaf node named from its name property. Its
 * icon shows whether the action is enabled.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmRoleMembershipAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class RoleMembershipActionNode extends OtherNode
{
	public CmRoleMembershipAction getCurrentObject() {return (CmRoleMembershipAction) current; }
	
	public RoleMembershipActionNode(GCDNode parent, CmRoleMembershipAction obj) 
	{
		super(parent, ViewFilter.RESULT);

		current	= obj;
		name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) 
	{
		ImageDescriptor imgDesc = null;
		// A null IsEnabled value is treated like false. The online icon appears only when the
		// property is present and true.
		Boolean isEnabled = getBooleanProperty("IsEnabled");
		if (isEnabled != null && isEnabled)
			imgDesc = Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
		else
			imgDesc = Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
		return imgDesc;
	}
}
