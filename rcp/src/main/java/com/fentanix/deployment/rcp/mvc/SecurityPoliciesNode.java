/*
 * Explorer node under the administrative node that lists the object store's security policies.
 * When loaded, it adds one SecurityPolicyNode per policy. A null policy set leaves it without
 * children.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.SecurityPolicySet;
import com.fentanix.apiimpl.core.SecurityPolicyImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class SecurityPoliciesNode extends GCDNode 
{
	public SecurityPoliciesNode(AdministrativeNode parent) 
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.SecurityPoliciesNode_0; 
	}

	public void loadChildren() 
	{
		SecurityPolicySet policies = os.get_SecurityPolicies();
		if(policies != null)
		{
			Iterator it = policies.iterator();
			while(it.hasNext())
			{
				// Each element is cast to SecurityPolicyImpl. An element of another type throws
				// and stops loading partway, keeping the nodes already added.
				SecurityPolicyImpl policy = (SecurityPolicyImpl)it.next();
				SecurityPolicyNode node = new SecurityPolicyNode(this, policy);
				children.add(node);
			}
		}		
	}
}
