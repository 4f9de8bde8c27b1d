/*
 * Acts as an explorer folder under EventActionsProcessesNode that lists the document lifecycle
 * actions read from os. Each action becomes a DocLifecycleActionNode child.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.DocumentLifecycleActionSet;
import com.fentanix.apiimpl.core.DocumentLifecycleActionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class DocumentLifecycleActionsNode extends GCDNode {

	public DocumentLifecycleActionsNode(EventActionsProcessesNode eventActionsProcessesNode) {
		super(eventActionsProcessesNode,ViewFilter.EXPLORER);
		this.name = Messages.DocLifecycleActionsNode_0;
	}

	@Override
	public void loadChildren() {
		DocumentLifecycleActionSet actions = os.get_DocumentLifecycleActions();
		// A null set adds no children, and so does an empty one.
		if (actions != null) {
			Iterator i = actions.iterator();
			while (i.hasNext()) {
				// Each element is cast to the implementation class before it is wrapped in a child
				// node.
				DocumentLifecycleActionImpl cl = (DocumentLifecycleActionImpl) i.next();
				DocLifecycleActionNode node = new DocLifecycleActionNode(this, cl);
				children.add(node);
			}
		}
	}
}
