/*
 * Explorer-view grouping node that lists the subscriptions of its object store, reading them from
 * the store's subscription collection rather than by query and adding one SubscriptionNode per
 * entry.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.SubscriptionSet;
import com.fentanix.apiimpl.core.SubscriptionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class SubscriptionsNode extends GCDNode
{

	public SubscriptionsNode(EventActionsProcessesNode eventActionsProcessesNode)
	{
        super(eventActionsProcessesNode, ViewFilter.EXPLORER);
        name = Messages.SubscriptionsNode_0;
	} // SubscriptionsNode(EventActionsProcessesNode eventActionsProcessesNode)

    @Override     
    public void loadChildren()
    {
        SubscriptionSet subscriptions;
        SubscriptionImpl cl;
        SubscriptionNode node;

        subscriptions = os.get_Subscriptions();
        // A null collection leaves the node with no children; each element is cast to
        // SubscriptionImpl, the type SubscriptionNode takes.
        if (subscriptions != null)
        {
            Iterator i = subscriptions.iterator();
            while (i.hasNext())
            {
                cl = (SubscriptionImpl) i.next();
                node = new SubscriptionNode(this, cl);
                children.add(node);
            } // while
        } // if
        
    } // loadChildren()
	
} // SubscriptionsNode
