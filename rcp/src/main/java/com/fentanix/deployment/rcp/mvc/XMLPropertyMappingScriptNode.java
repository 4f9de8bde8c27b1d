/*
 * Tree node for an XML property mapping script document, built through DocumentNode either from
 * the script or from a containment relationship. getCurrent returns the held object cast to the
 * script type.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.XMLPropertyMappingScript;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class XMLPropertyMappingScriptNode extends DocumentNode {

	protected XMLPropertyMappingScript getCurrent() {
		return (XMLPropertyMappingScript)current;
	}

	public XMLPropertyMappingScriptNode(GCDNode parent, XMLPropertyMappingScript obj, String containmentName) {
		super(parent, obj, containmentName);
	}

	public XMLPropertyMappingScriptNode(GCDNode parent, ReferentialContainmentRelationship rcr) {
		super(parent, rcr);
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {

		ImageDescriptor id;

		// The reserved icon is shown only when IsReserved is true. A false or missing value gives
		// the normal icon.
		Boolean reserved = getBooleanProperty("IsReserved");
		if (reserved != null && reserved.booleanValue()) {
			id = Plugin.getImageDescriptor("res/icons/XMLPropertyMappingScriptReserved.ico");
		} else {
			id = Plugin.getImageDescriptor("res/icons/XMLPropertyMappingScript.ico");
		}
		return id;
	}
}
