/*
 * Groups the event, action and process categories of an object store under one explorer node. It
 * has no engine object of its own and hands back its parent's, and loading its children always
 * adds the same eleven category nodes, each with this node as parent.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

/**
 * UI Node for the Event Action/Processes
 *
 */
public class EventActionsProcessesNode extends GCDNode
{
	/**
	 * Constructor
	 * 
	 * @param parentObj		The parent object
	 */
	public EventActionsProcessesNode(ObjectStoreNode parentObj)
	{
		super(parentObj, ViewFilter.EXPLORER);
		name = Messages.EventActionsProcessesNode_0;
	}

	public EngineObject getCurrentObject()
	{
		return parent.getCurrentObject();
	}

    /**
     * Children are added in this fixed order, with no query to the store.
     */
    public void loadChildren( )
    {
    	children.add(new WorkflowDefinitionsNode(this));
    	children.add(new TextIndexingPreprocessorActionsNode(this));
    	children.add(new SubscriptionsNode(this));
    	children.add(new SearchFunctionDefinitionsNode(this));
    	children.add(new RoleMembershipActionsNode(this));
    	children.add(new EventActionsNode(this));
    	children.add(new DocumentLifecyclePoliciesNode(this));
    	children.add(new DocumentLifecycleActionsNode(this));
    	children.add(new DocumentClassificationActionsNode(this));
    	children.add(new ContentConversionActionsNode(this));
    	children.add(new ChangePreprocessorActionsNode(this));
    }
}
