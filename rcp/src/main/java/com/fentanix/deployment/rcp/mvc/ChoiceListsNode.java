/*
 * Explorer folder that creates one ChoiceListNode per choice list of the object store, in the
 * set's iteration order.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.apiimpl.core.ChoiceListImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class ChoiceListsNode extends GCDNode {

	public ChoiceListsNode(DataDesignNode p)
	{
		super(p, ViewFilter.EXPLORER);
		this.name = Messages.ChoiceListsNode_0;
	}

	public void loadChildren()
	{
		ChoiceListSet choiceLists = os.get_ChoiceLists();
		if (choiceLists != null) {
			Iterator i = choiceLists.iterator();
			while (i.hasNext())
			{ 
				// Each item is cast to the implementation class ChoiceListImpl. A null set yields
				// no children.
				ChoiceListImpl cl = (ChoiceListImpl)i.next();
				ChoiceListNode node = new ChoiceListNode(this, cl);
				children.add(node);
			}
		}
	}

}
