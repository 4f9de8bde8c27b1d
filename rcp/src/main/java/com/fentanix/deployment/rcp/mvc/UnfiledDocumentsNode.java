/*
 * Lists the documents of an object store that are filed in no folder. loadChildren left-joins each
 * document's version series to containment relationships and keeps rows where no relationship head
 * is found. Of those, it keeps only current versions, or documents with version status 3 that are
 * reserved. Each row becomes a child node whose class is chosen by the object's runtime type.
 * Errors end in an error dialog rather than an exception, and the FDMHourglass is cleared on every
 * path.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.XMLPropertyMappingScript;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

/**
 * This class represents Unfiled Documents folder in AEM Node View.
 *
 */
public class UnfiledDocumentsNode extends GCDNode {

	/**
	 * Constructor.
	 * @param parent Folders-And-Documents node.
	 */
	public UnfiledDocumentsNode(FoldersAndDocumentsNode parent) {
		super(parent, ViewFilter.EXPLORER);
		name = Messages.UnfiledDocumentsNode_0;
	}

	/**
	 * Populates the list of Un-filed documents.
	 */
	@Override
	public void loadChildren() {

		FDMHourglass hg = null;
		try {
			hg = new FDMHourglass(Plugin.getShell());

			// List Documents and document related sub classes like WorkflowDefinition,
			// XMLPropertyMappingScript
			String sSelectUnfiledDocs =
					"SELECT doc.[This], doc.[Name], doc.[Id], doc.[DateCreated], doc.[DateLastModified], "+
							"doc.[MajorVersionNumber], doc.[MinorVersionNumber], doc.[VersionStatus], "+
							"doc.[ContentSize], doc.[IsFrozenVersion], doc.[IsVersioningEnabled], "+
							"doc.[ReservationType], doc.[IsReserved], doc.[ObjectType], doc.[CompoundDocumentState], "+
							"doc.[Creator], doc.[MimeType], doc.[LastModifier], doc.[ClassDescription] "+
							"FROM [Document] doc LEFT JOIN [ReferentialContainmentRelationship] rcr ON doc.[VersionSeries] = rcr.[VersionSeries] "+
							"WHERE rcr.[Head] IS NULL AND (doc.[IsCurrentVersion] = TRUE OR (doc.[VersionStatus] = 3 AND doc.[ISReserved] = TRUE)) "+
							"OPTIONS(TIMELIMIT " + queryTimeLimit + ")";

			IndependentObjectSet ios = searchCEObjectSet(os, sSelectUnfiledDocs);

			if (ios != null) {
				for (Iterator<IndependentObject> itSecObj = ios.iterator(); itSecObj.hasNext();) {
					// Subtypes are tested before the Document fallback so that mapping scripts and
					// workflow definitions get their own node classes. Any other object is cast to
					// Document, which relies on the query selecting only from Document.
					IndependentObject ceObj = itSecObj.next();
					// add documents to the list, considering the sub classes
					if (ceObj instanceof XMLPropertyMappingScript) {
						XMLPropertyMappingScript xpmsi = (XMLPropertyMappingScript)ceObj; 
						// No containment name is passed, since these documents are reached through
						// no folder.
						XMLPropertyMappingScriptNode xpmsn = new XMLPropertyMappingScriptNode(this, xpmsi, null);
						children.add(xpmsn);
					} else if (ceObj instanceof WorkflowDefinition) {
						WorkflowDefinition wdi = (WorkflowDefinition)ceObj; 
						WorkflowDefinitionNode wdn = new WorkflowDefinitionNode(this, wdi, null);
						children.add(wdn);
					} else {
						Document di = (Document)ceObj;
						DocumentNode dn = new DocumentNode(this, di, null);
						children.add(dn);
					}
				}
			}
		} catch (Exception e) {
			if (hg != null) {
				hg.clear();
				// Setting it to null after clearing keeps the finally block from clearing it a
				// second time.
				hg = null;
			}
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
					NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
			return;
		} finally {
			if (hg != null) {
				hg.clear();
			}
		}
	}
}
