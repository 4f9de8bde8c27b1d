/*
 * Acts as an explorer folder under EventActionsProcessesNode that lists the document lifecycle
 * policies read from os. Each policy becomes a DocLifecyclePolicyNode child.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.DocumentLifecyclePolicySet;
import com.fentanix.apiimpl.core.DocumentLifecyclePolicyImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class DocumentLifecyclePoliciesNode extends GCDNode {

	public DocumentLifecyclePoliciesNode(EventActionsProcessesNode eventActionsProcessesNode) {
		super(eventActionsProcessesNode,ViewFilter.EXPLORER);
		this.name = Messages.DocLifecyclePoliciesNode_0;
	}

	@Override
	public void loadChildren() {
		DocumentLifecyclePolicySet policies = os.get_DocumentLifecyclePolicies();
		// When os returns null for the policy set, the folder simply stays empty.
		if (policies != null) {
			Iterator i = policies.iterator();
			while (i.hasNext()) {
				// Each element is cast to the implementation class before it is wrapped in a child
				// node.
				DocumentLifecyclePolicyImpl cl = (DocumentLifecyclePolicyImpl) i.next();
				DocLifecyclePolicyNode node = new DocLifecyclePolicyNode(this, cl);
				children.add(node);
			}
		}
	}

}
