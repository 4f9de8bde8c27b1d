/*
 * Shows one event action as a result-view tree node, labelled with its name property and drawn
 * with an online or offline icon chosen from its IsEnabled property.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.events.EventAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class EventActionNode extends GCDNode
{
	/**
	 * Constructor
	 * 
	 * @param parent		The parent node.
	 * @param obj			The event action shown by this node.
	 */
	public EventActionNode(GCDNode parent, EventAction obj)
	{
		super(parent, ViewFilter.RESULT, "EventAction");
		current = obj;
		name = getNameProperty();
	}

	public EventAction getCurrentObject()
	{
		return (EventAction)current;
	}

	public ImageDescriptor getImageDescriptor(Object object)
	{
		// A missing IsEnabled value counts as disabled, so only an explicit true gives the online
		// icon.
		Boolean isEnabled = getBooleanProperty("IsEnabled");
		if (isEnabled != null && isEnabled.booleanValue()) {
			return Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
		}
		else {
			return Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
		}
	}
}
