/*
 * Explorer folder that lists the store's property templates as PropertyTemplateNode children.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.apiimpl.core.PropertyTemplateImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class PropTemplatesNode extends GCDNode
{
	public PropTemplatesNode(DataDesignNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.PropTemplatesNode_0;
	}
	
	@Override
	public void loadChildren()
	{
		PropertyTemplateSet props = os.get_PropertyTemplates();
		if (props != null)
		{
			Iterator i = props.iterator();
			while (i.hasNext())
			{
				// Every element must be a PropertyTemplateImpl; any other element makes this cast
				// throw, and getChildren reports that in an error dialog.
				PropertyTemplateImpl ptemp = (PropertyTemplateImpl)i.next();
				PropertyTemplateNode node = new PropertyTemplateNode(this, ptemp);
				children.add(node);				
			}
		}
	}
}
