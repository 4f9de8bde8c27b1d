/*
 * Opens the editor that matches a selected tree node and links that editor to its place in the
 * tree. run(Object) wraps the node in a DeployEditorInput, maps the node's concrete type to an
 * editor ID, and opens that editor in the window's active page. Editors implementing ITreeNodes
 * are then given their primary tree node and their own node. An export manifest editor is also
 * registered with the tree view under the manifest's name. The no-argument run passes the first
 * selected element, and run(Object) can also be called directly with any node.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.ConnectionPointDataMap;
import com.fentanix.deployment.common.ConnectionPointHalfMap;
import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ExportManifestListTreeNode;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.ObjectStoreDataMap;
import com.fentanix.deployment.common.ObjectStoreHalfMap;
import com.fentanix.deployment.common.PrincipalDataMap;
import com.fentanix.deployment.common.PrincipalHalfMap;
import com.fentanix.deployment.common.ServiceDataMap;
import com.fentanix.deployment.common.ServiceHalfMap;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.ConnectionPointHalfMapEditor;
import com.fentanix.deployment.rcp.editor.EnvironmentEditor;
import com.fentanix.deployment.rcp.editor.ExportManifestEditor;
import com.fentanix.deployment.rcp.editor.ITreeNodes;
import com.fentanix.deployment.rcp.editor.ObjectStoreHalfMapEditor;
import com.fentanix.deployment.rcp.editor.PairEditor;
import com.fentanix.deployment.rcp.editor.PrincipalHalfMapEditor;
import com.fentanix.deployment.rcp.model.DeployEditorInput;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/*
 * This class creates an editor-action for opening a particular object, for example, an Object-Store-Data map.
 * 
 */
public class DeployAction_Open extends DeployAction_Base {

	public DeployAction_Open(IWorkbenchWindow window, Location location) {
		// No tooltip and no icon are passed, unlike the other actions.
		super(window, Messages.DeployAction_Open_0, null, "com.fentanix.deployment.rcp.Open", null, false, location);
	}

	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// HalfMap and DataMap are accepted as base types, but run maps only specific subclasses;
		// an unlisted subclass leaves editorId null and nothing opens.
		if (node instanceof Environment ||
			node instanceof SourceDestPair ||
			node instanceof ExportManifestTreeNode ||
			node instanceof HalfMap ||
			node instanceof DataMap)
			return true;
		return false;
	}

	@Override
	public void run() {
        Object item = selection.getFirstElement();
        run(item);
	}
    /**
     * Accepts any object; an item that is not an ITreeNodeAdapter is ignored without feedback.
     */
    public void run(Object item) {
        if (item instanceof ITreeNodeAdapter) {
            ITreeNodeAdapter model	   = (ITreeNodeAdapter)item;
        	IEditorInput editorInput   = new DeployEditorInput(model);
        	IWorkbenchPage page 	   = window.getActivePage();
        	String editorId			   = null; 
        	// This is an if-else chain, so the first matching type wins; some IDs are string
        	// literals rather than editor class constants.
        	if (item instanceof Environment)
        		editorId = EnvironmentEditor.ID;
        	else if (item instanceof SourceDestPair)
        		editorId = PairEditor.ID;
        	else if (item instanceof ExportManifestTreeNode)
        		editorId = ExportManifestEditor.ID;
        	else if (item instanceof ObjectStoreDataMap)
        		editorId = "com.fentanix.deployment.rcp.editor.ObjectStoreDataMapEditor";
        	else if (item instanceof PrincipalDataMap)
        		editorId = "com.fentanix.deployment.rcp.editor.PrincipalDataMapEditor";
        	else if (item instanceof ServiceDataMap)
        		editorId = "com.fentanix.deployment.rcp.editor.ServiceDataMapEditor";
        	else if (item instanceof ObjectStoreHalfMap)
        		editorId = ObjectStoreHalfMapEditor.ID;
        	else if (item instanceof PrincipalHalfMap)
        		editorId = PrincipalHalfMapEditor.ID;
        	else if (item instanceof ServiceHalfMap)
        		editorId = "com.fentanix.deployment.rcp.editor.ServiceHalfMapEditor";
        	else if (item instanceof ConnectionPointHalfMap)
        		editorId = ConnectionPointHalfMapEditor.ID;
        	else if (item instanceof ConnectionPointDataMap)
        		editorId = "com.fentanix.deployment.rcp.editor.ConnectionPointDataMapEditor";
            if (editorId != null) {
                try {
					IEditorPart iep	= page.openEditor(editorInput, editorId); 
					// An opened editor that does not implement ITreeNodes gets no tree node wiring
					// at all.
					if (iep instanceof ITreeNodes) {
	        			// Tell the editor which tree nodes it belongs to
						if (iep instanceof EnvironmentEditor) {
							// Environment and pair editors are their own primary node, so both
							// setters receive the model itself.
							EnvironmentEditor envEditor = (EnvironmentEditor)iep;
							envEditor.setPrimaryTreeNode(model);
							envEditor.setMyTreeNode(model);
						}
						else if (iep instanceof PairEditor) {
							PairEditor pairEditor = (PairEditor)iep;
							pairEditor.setPrimaryTreeNode(model);
							pairEditor.setMyTreeNode(model);
						} else {
							// Other editors take the parent as their primary node. A node whose
							// parent is an ExportManifestListTreeNode is lifted one more level, so
							// a manifest under a list gets the list's parent. A node without a
							// parent gets neither setter.
							if (model != null && model.getParent() != null) {
			        			Object parent = model.getParent();
			        			if (parent instanceof ExportManifestListTreeNode) {
			        				ExportManifestListTreeNode eml = (ExportManifestListTreeNode)parent;
			        				parent = eml.getParent();
			        			}
								((ITreeNodes)iep).setPrimaryTreeNode((ITreeNodeAdapter)parent);
								((ITreeNodes)iep).setMyTreeNode(model);
	        				}
						}
					}
					// Register the export manifest editor with the tree view
					if (iep instanceof ExportManifestEditor) {
						// The cast relies on the item being the ExportManifestTreeNode that
						// selected ExportManifestEditor.ID. The manifest's label text is the key
						// under which the tree view stores the editor.
						ExportManifestTreeNode em	= (ExportManifestTreeNode)item;
						ExportManifestEditor emp 	= (ExportManifestEditor)iep; 	 
						String exportManifestName 	= em.getText();
						Plugin.getDefault().getTreeView().addExportManifestEditor(exportManifestName, emp);
					}
				} catch (PartInitException e) {
					// A failure to create the editor is reported through msg with the localized
					// message instead of propagating.
					msg(Messages.DeployAction_Open_1, e.getLocalizedMessage());
				}
            }
        }
	}
}
