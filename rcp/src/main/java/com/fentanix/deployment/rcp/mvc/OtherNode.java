/*
 * Abstract base for nodes of miscellaneous objects, registered with the class name Other, that can
 * report an export-manifest identifier.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.deployment.common.ExportManifestParser;

public abstract class OtherNode extends GCDNode
{
	public OtherNode(GCDNode parent, ViewFilter vf)
	{
		super(parent, vf,"Other");		
	}
	
	public String getOIID()
	{
		// Objects that are not an IndependentObject get this empty string.
		String oiid = "";
		EngineObject obj = getCurrentObject();
		if (obj instanceof IndependentObject) {
			return ExportManifestParser.ExportManifest.getOIID((IndependentObject)obj);
		}
		return oiid;
	}
}
