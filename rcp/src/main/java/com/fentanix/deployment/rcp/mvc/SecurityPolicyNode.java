/*
 * Result-view leaf node that wraps one security policy. It is named from the policy's name
 * property and always drawn with the security-policy icon.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class SecurityPolicyNode extends OtherNode
{
	public SecurityPolicy getCurrentObject() {return (SecurityPolicy) current; }
	
	public SecurityPolicyNode(GCDNode parent, SecurityPolicy policy) 
	{
		super(parent, ViewFilter.RESULT);

		current	= policy;
		name = getNameProperty();
	}

	public ImageDescriptor getImageDescriptor(Object object) 
	{
		ImageDescriptor imgDesc = Plugin.getImageDescriptor("res/icons/SecurityPolicy.ico");
		return imgDesc;
	}
}
