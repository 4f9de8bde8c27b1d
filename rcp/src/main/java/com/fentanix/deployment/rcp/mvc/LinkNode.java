/*
 * Tree node for a single Link, shown only in the result view with a fixed custom-object icon.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.Link;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class LinkNode extends OtherNode
{
	@Override
	public Link getCurrentObject()
	{
		return (Link)current;
	}

	public LinkNode(GCDNode parent, Link obj)
	{
		super(parent, ViewFilter.RESULT);
		// The Link is stored before the name lookup so the node already holds it when
		// getNameProperty runs.
		this.current = obj;
		name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/CustomObject.ico");
	}

}
