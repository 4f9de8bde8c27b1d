/*
 * Explorer folder node listing the workflow definitions of the object store in the inherited os
 * field, with one WorkflowDefinitionNode child per definition.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.WorkflowDefinitionSet;
import com.fentanix.apiimpl.core.WorkflowDefinitionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

/**
 * This class represents Workflow Definitions Node in AEM NODEView.
 *
 */
public class WorkflowDefinitionsNode extends GCDNode {

	/**
	 *
	 * @param parent Event Actions Processes Node.
	 */
	public WorkflowDefinitionsNode(EventActionsProcessesNode parent) {
		super(parent, ViewFilter.EXPLORER);
		name = Messages.WorkflowDefinitionsNode_0;
	}

	@Override
	public void loadChildren() {
		WorkflowDefinitionSet definitions = os.get_WorkflowDefinitions();
		if (definitions != null) {
			// Each element is cast to the implementation class WorkflowDefinitionImpl. A null set
			// leaves the folder without children.
			for (Iterator i = definitions.iterator(); i.hasNext();) {
				WorkflowDefinitionImpl cl = (WorkflowDefinitionImpl)i.next();
				WorkflowDefinitionNode node = new WorkflowDefinitionNode(this, cl, null);
				children.add(node);
			}
		}
	}
}
