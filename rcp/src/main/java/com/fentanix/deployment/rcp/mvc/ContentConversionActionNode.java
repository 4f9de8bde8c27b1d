/*
 * Wraps a single content conversion action as a node for the result view. The label comes from the
 * object's name property, and the icon shows whether the action is enabled.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class ContentConversionActionNode extends OtherNode {
	
	@Override
	public CmContentConversionAction getCurrentObject() {
		return (CmContentConversionAction) this.current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 */
	public ContentConversionActionNode(
			GCDNode parent, CmContentConversionAction obj) {
		super(parent, ViewFilter.RESULT);
		this.current = obj;
		this.name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		Boolean isEnabled = getBooleanProperty("IsEnabled");
		// A missing IsEnabled value (null) falls through to the offline icon just as false does,
		// so only an explicit true selects the online icon.
		if (isEnabled != null && isEnabled) {
			return Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
		} else {
			return Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
		}
	}	
}
