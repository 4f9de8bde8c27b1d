/*
 * Tree node for a workflow definition document. It is built either from the definition itself or
 * from a containment relationship, and both paths go to DocumentNode. It differs from a plain
 * document node only in its icon, which depends on the MimeType and IsReserved properties.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents Workflow Definition Node in the AEM NODEView.
 *
 */
public class WorkflowDefinitionNode extends DocumentNode {

	@Override
	public WorkflowDefinition getCurrentObject() {
		return (WorkflowDefinition)current;
	}

	public WorkflowDefinitionNode(GCDNode parent, WorkflowDefinition obj, String containmentName) {
		super(parent, obj, containmentName);
	}

	public WorkflowDefinitionNode(GCDNode parent, ReferentialContainmentRelationship rcr) {
		super(parent, rcr);
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {

		ImageDescriptor id;

		// Two MIME types get workflow icons, each with a reserved variant used when IsReserved is
		// true. A null IsReserved counts as not reserved. Any other MIME type, including null,
		// falls back to the plain document icon.
		String mime = getStringProperty("MimeType");
		if ("application/x-filenet-workflowdefinition".equals(mime)) {
			Boolean reserved = getBooleanProperty("IsReserved");
			if (reserved != null && reserved.booleanValue()) {
				id = Plugin.getImageDescriptor("res/icons/WorkflowDefinitionReserved.ico");
			} else {
				id = Plugin.getImageDescriptor("res/icons/WorkflowDefinition.ico");
			}
		} else if ("application/x-filenet-xpdlworkflowdefinition".equals(mime)) {
			Boolean reserved = getBooleanProperty("IsReserved");
			if (reserved != null && reserved.booleanValue()) {
				id = Plugin.getImageDescriptor("res/icons/XPDLReserved.ico");
			} else {
				id = Plugin.getImageDescriptor("res/icons/XPDL.ico");
			}
		} else {
			id = Plugin.getImageDescriptor("res/icons/Document.ico");
		}

		return id;
	}
}
