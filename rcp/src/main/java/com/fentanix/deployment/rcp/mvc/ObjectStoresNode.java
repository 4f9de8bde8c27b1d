/*
 * Explorer folder under a domain node that lists each object store of that domain as an
 * ObjectStoreNode child.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class ObjectStoresNode extends GCDNode
{
	@Override
	public void loadChildren()
	{
		if (dom != null)
		{
			ObjectStoreSet osSet = dom.get_ObjectStores();
			Iterator<ObjectStore> i = osSet.iterator();
			while (i.hasNext())
			{
				ObjectStore os = i.next();
				ObjectStoreNode node = new ObjectStoreNode(this, os);
				children.add(node);
			}
		}
	}
	
	public ObjectStoresNode(DomainNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.ObjectStoresNode_0;
		// The domain is taken from the parent at construction; loadChildren adds nothing if it is
		// null.
		this.dom = parent.getDomain();
	}
}
