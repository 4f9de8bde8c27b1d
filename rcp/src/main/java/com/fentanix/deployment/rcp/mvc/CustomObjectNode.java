package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Result-view leaf for one custom object. It is built either from the object itself or from the
 * head of a containment relationship.
 */
public class CustomObjectNode extends OtherNode {
	
	@Override
	public CustomObject getCurrentObject() {
		return (CustomObject) current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 * @param containmentName
	 *      An optional containment name
	 */
	public CustomObjectNode(GCDNode parent, CustomObject obj,
			String containmentName) {
		super(parent, ViewFilter.RESULT);
		this.current = obj;
		this.name = getNameProperty();
		// May be null when the object is not reached through a containment relationship.
		this.containmentName = containmentName;
	}
	
	/**
	 * Creates a node for the head of the given containment relationship
	 * 
	 * @param parent
	 *      The parent node
	 * @param rcr
	 *      The containment relationship whose head is the target
	 */
	public CustomObjectNode(GCDNode parent, ReferentialContainmentRelationship rcr) {
		super(parent, ViewFilter.RESULT);
		// Throws ClassCastException if the relationship's head is not a CustomObject.
		this.current = (CustomObject) rcr.get_Head();
		this.name = getNameProperty();
		this.containmentName = rcr.get_ContainmentName();
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/CustomObject.ico");
	}

}
