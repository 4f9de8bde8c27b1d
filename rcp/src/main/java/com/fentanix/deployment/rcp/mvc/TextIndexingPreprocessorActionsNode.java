/*
 * Builds the explorer folder node that lists an object store's text-indexing preprocessor actions.
 * When the folder is expanded, loadChildren queries the store held in the inherited os field,
 * bounded by queryTimeLimit, and wraps each returned action in a
 * TextIndexingPreprocessorActionNode child. An FDMHourglass is held on the plugin shell while the
 * query runs and is cleared on both success and failure. A failure is shown in an error dialog
 * instead of being thrown to the caller.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

/**
 * This class represents Text-Indexing-Preprocessor Actions Folder in AEM Node View.
 *
 */
public class TextIndexingPreprocessorActionsNode extends GCDNode {

	/**
	 * Constructor.
	 * @param eventActionsProcessesNode parent GCDNode.
	 */
	public TextIndexingPreprocessorActionsNode(EventActionsProcessesNode eventActionsProcessesNode) {
		super(eventActionsProcessesNode, ViewFilter.EXPLORER);
		name = Messages.TextIndexingPreprocessorActionsNode_0;
	}

	/**
	 * Populates list of Text-Indexing-Preprocessor Actions in the object store within the Text-Indexing-Preprocessor Actions folder.
	 *
	 */
	@Override
	public void loadChildren() {

		// Declared outside the try so that both the catch and finally blocks can clear it.
		FDMHourglass hg = null;
		try {
			hg = new FDMHourglass(Plugin.getShell());

			String sSelectEvents =
					"SELECT [This], [Name], [Id], [ClassDescription], [DateCreated], [DateLastModified], [ObjectType], [Creator], " +
							"[LastModifier] "+
							"FROM [CmTextIndexingPreprocessorAction] " +
							"OPTIONS(TIMELIMIT " + queryTimeLimit + ")";
			// A null result leaves the folder without children.
			IndependentObjectSet ios = searchCEObjectSet(os, sSelectEvents);

			if (ios != null) {
				for (Iterator<IndependentObject> it = ios.iterator(); it.hasNext();) {
					CmTextIndexingPreprocessorAction rma = (CmTextIndexingPreprocessorAction)it.next();
					children.add(new TextIndexingPreprocessorActionNode(this, rma));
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
