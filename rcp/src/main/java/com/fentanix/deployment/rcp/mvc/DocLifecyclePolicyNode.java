package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Result-view leaf for one document lifecycle policy, labelled with its name property. It loads no
 * children here.
 */
public class DocLifecyclePolicyNode extends GCDNode {

	@Override
	public DocumentLifecyclePolicy getCurrentObject() {
		return (DocumentLifecyclePolicy) current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 */
	public DocLifecyclePolicyNode(
			GCDNode parent, DocumentLifecyclePolicy obj) {
		super(parent, ViewFilter.RESULT, "DocumentLifecyclePolicy");
		this.current = obj;
		this.name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/LifecyclePolicy.ico");
	}
}
