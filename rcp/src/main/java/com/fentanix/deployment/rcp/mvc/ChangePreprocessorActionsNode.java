/*
 * Explorer folder that lists the object store's change preprocessor actions, one
 * ChangePreprocessorActionNode each, in the order the set iterates.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.CmChangePreprocessorActionSet;
import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class ChangePreprocessorActionsNode extends GCDNode {
	
	
	public ChangePreprocessorActionsNode(EventActionsProcessesNode eventActionsProcessesNode){
		super(eventActionsProcessesNode, ViewFilter.EXPLORER);
		name = Messages.ChangePreprocessorActionsNode_0;
	}

	public void loadChildren()
	{
		CmChangePreprocessorActionSet actions = null;
		try {
			actions = os.get_ChangePreprocessorActions();
		} catch (EngineRuntimeException e) {
			// A property-not-in-cache error counts as an unset property and leaves the folder
			// empty. Every other engine error is rethrown to the caller.
			if (e.getExceptionCode() != ExceptionCode.API_PROPERTY_NOT_IN_CACHE) {
				throw e;
			}
			// otherwise OK - prop not set
		}
		// actions stays null when the property was missing, so no children are added.
		if (actions != null) {
			Iterator<CmChangePreprocessorAction> i = actions.iterator();
			while (i.hasNext())
			{ 
				CmChangePreprocessorAction cl = i.next();
				ChangePreprocessorActionNode node = new ChangePreprocessorActionNode(this, cl);
				children.add(node);
			}
		}
	}

}
