/*
 * Acts as an explorer folder under EventActionsProcessesNode that lists the document
 * classification actions read from os. Each action becomes a DocClassificatoinActionNode child.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.DocumentClassificationActionSet;
import com.fentanix.apiimpl.core.DocumentClassificationActionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class DocumentClassificationActionsNode extends GCDNode {

	public DocumentClassificationActionsNode(EventActionsProcessesNode parent) {
		super(parent,ViewFilter.EXPLORER);
		this.name = Messages.DocumentClassificationActionsNode_0;
	}

	@Override
	public void loadChildren() {
		DocumentClassificationActionSet actions = os.get_DocumentClassificationActions();
		// A null set leaves the folder with no children; an empty set does the same without a
		// special case.
		if (actions != null) {
			Iterator i = actions.iterator();
			while (i.hasNext()) {
				// Each element is cast to the implementation class that the child constructor
				// accepts through its interface type.
				DocumentClassificationActionImpl cl = (DocumentClassificationActionImpl) i.next();
				DocClassificatoinActionNode node = new DocClassificatoinActionNode(this, cl);
				children.add(node);
			}
		}
	}
}
