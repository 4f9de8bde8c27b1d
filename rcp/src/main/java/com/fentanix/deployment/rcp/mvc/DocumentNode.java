/*
 * Shows a document in the result view. It can be built directly from a Document or from the head
 * of a containment relationship, and it keeps a containment name in either case. The icon shows
 * whether the document is reserved. The node also exposes the MIME type and the list of property
 * names it declares.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class DocumentNode extends GCDNode {
	
	@Override
	public Document getCurrentObject() {
		return (Document) current;
	}

	public DocumentNode(GCDNode parent, Document doc, String containmentName) {
		super(parent, ViewFilter.RESULT, "Document");
		this.current = doc;
		this.name = getNameProperty();
		this.containmentName = containmentName;
	}

	/**
	 * The relationship's head is cast to Document, and the containment name is taken from the same
	 * relationship instead of a separate argument.
	 */
	public DocumentNode(GCDNode parent, ReferentialContainmentRelationship rcr) {
		super(parent, ViewFilter.RESULT, "Document");
		this.current = (Document) rcr.get_Head();
		this.name = getNameProperty();
		this.containmentName = rcr.get_ContainmentName();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		Boolean isReserved = getBooleanProperty("IsReserved");
		// A null IsReserved value is treated like false and gets the plain document icon.
		if (isReserved != null && isReserved) {
			return Plugin.getImageDescriptor("res/icons/DocumentReserved.ico");
		}
		return Plugin.getImageDescriptor("res/icons/Document.ico");
	}

	public String getMIMEType() {
		return getStringProperty("MimeType");
	}

	@Override
	public String[] getPropertyFilters() {
		// A new array is built on every call, so a caller that changes it does not affect later
		// calls. The list includes IsReserved and MimeType, which are the names read by
		// getImageDescriptor and getMIMEType.
		String[] filters = {
				"Name",
				"DateCreated",
				"DateLastModified",
				"MajorVersionNumber",
				"MinorVersionNumber",
				"VersionStatus",
				"ContentSize",
				"IsFrozenVersion",
				"IsVersioningEnabled",
				"ReservationType",
				"IsReserved",
				"ObjectType",
				"CompoundDocumentState",
				"Creator",
				"MimeType",
				"LastModifier",
				"ClassDescription",
		        "VersionSeries"
		};		
		return filters;
	}	
}
