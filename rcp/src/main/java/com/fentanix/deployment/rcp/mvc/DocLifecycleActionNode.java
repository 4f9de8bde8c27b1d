package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.events.DocumentLifecycleAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Result-view leaf for one document lifecycle action, labelled with its name property. It loads no
 * children here.
 */
public class DocLifecycleActionNode extends GCDNode {

	@Override
	public DocumentLifecycleAction getCurrentObject() {
		return (DocumentLifecycleAction) current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 */
	public DocLifecycleActionNode(
			GCDNode parent, DocumentLifecycleAction obj) {
		super(parent, ViewFilter.RESULT, "DocumentLifecycleAction");
		this.current = obj;
		this.name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/DocumentLifecycleAction.ico");
	}
}
