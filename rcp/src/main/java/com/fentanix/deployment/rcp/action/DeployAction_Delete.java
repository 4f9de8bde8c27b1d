/*
 * Deletes the selected environments, export manifests and source/destination pairs after asking
 * the user once. run walks the selection. Each IRemoveable item takes the first item's type and
 * label for the question, or the item count if several are selected. After a yes, any editor
 * showing that item is closed without saving, remove() is called, and the item's parent is
 * refreshed in the tree view. A selected item that is not IRemoveable stops the loop. A failed
 * remove shows an error and moves on to the next item.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.IRemoveable;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.editor.ITreeNodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class DeployAction_Delete extends DeployAction_Base
{
	static private BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_Delete.class,SubSystem.FDM);
	
	public DeployAction_Delete(
		IWorkbenchWindow window,
		Location location)
	{
		super(
			window,
			Messages.DeployAction_Delete_0,
			null,  //  the label on the tooltip
			"com.fentanix.deployment.rcp.Delete", //$NON-NLS-1$
			"delete_icon", //$NON-NLS-1$
			false,  // This is NOT the top level menu (i.e. NOT the Action menu)
			location);
	}

	/**
	 * Determines whether the <code>Delete</code> 
	 * context menu item is visible for a given Deployment Tree <code>ITreeNodeAdapter</code>.
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter treeNode)
	{
		boolean visible;

		// These three node types are the only ones that get Delete in the context menu.
		if (treeNode instanceof Environment 
			 || treeNode instanceof ExportManifestTreeNode  
			 ||treeNode instanceof SourceDestPair){
			visible = true;
		
		} else {
			visible = false;
		}
		return(visible);
	}

	public void run()
	{
		Iterator<?> iter = selection.iterator();
		boolean confirmed = false;		
		// Set for each item before remove(), so the refresh below targets the node that held the
		// removed child.
		ITreeNodeAdapter itemParent = null;
		
		while (iter.hasNext()){

			Object item = iter.next();
						
			// Entries that are not tree nodes are skipped without a message.
			if (!(item instanceof ITreeNodeAdapter)){
				continue;
			}

			itemParent = (ITreeNodeAdapter) ((ITreeNodeAdapter)item).getParent();
			
			String type = ""; //$NON-NLS-1$
			String target = ""; //$NON-NLS-1$
			
			//  Verify that the selected object is "remove-able"
			if (item instanceof IRemoveable){
				IRemoveable removeable = (IRemoveable) item;
				type = removeable.getDataType();
				target = ((ITreeNodeAdapter)item).getLabel().labelValue;

			} else {
				logger.error(NLS.bind("Unable to delete {0}, {1}.", type, target)); //$NON-NLS-1$
				// break ends the whole loop: items earlier in the selection stay deleted and later
				// ones are not tried.
				break;
			}
						
			// When several items are selected, the question shows only the count. If the user
			// declines, the whole deletion is cancelled.
			if (!confirmed){
				// The count is the size of the whole selection, so non-tree entries are counted
				// too. For example, selecting three nodes asks about "3" items rather than naming
				// one.
				int count = selection.size();
				String msg = NLS.bind(Messages.DeployAction_Delete_3, type, target);
				
				if (count > 1){	
					msg = NLS.bind(Messages.DeployAction_Delete_4, Integer.valueOf(count));
				}

				// The question is asked only once; after a yes, confirmed stays true for every
				// later item.
				confirmed = MessageDialog.openQuestion(
						Plugin.getShell(),  
						Messages.DeployAction_Delete_5,
						msg);				
			}

			// A no on the first removable item cancels the deletion before anything has been
			// removed.
			if (!confirmed){
				return;
			}

			if (confirmed){
				
				//  Verify that the deletion of the tree node is okay
				if (((IRemoveable)item).isRemoveable()){
					
					//  Close any open editors showing this item
					IWorkbench w = Plugin.getDefault().getWorkbench();
					// Editors are closed only when isRemoveable() is true. The search covers every
					// page of every workbench window.
					IWorkbenchWindow[] windows = w.getWorkbenchWindows();
										
					for (int i=0; i<windows.length; i++){
						IWorkbenchPage[] pages = windows[i].getPages();
						
						for (int j=0; j<pages.length; j++){
							List<Object> removableEditors = new ArrayList<Object>();
							
							IEditorReference[] ier = pages[j].getEditorReferences();
							int numEditors = ier.length;
							
							for (int k=0; k<numEditors; ++k){
								// getEditor(false) does not restore editors that were never
								// opened, so it returns null for them and they are skipped.
								IEditorPart iep = ier[k].getEditor(false);
								if (iep instanceof ITreeNodes){
							
									ITreeNodeAdapter myTreeNode = ((ITreeNodes)iep).getMyTreeNode();
									ITreeNodeAdapter primaryTreeNode = ((ITreeNodes)iep).getPrimaryTreeNode();
									
									// An editor is closed when the item is either its own node or
									// its primary node.
									if (item.equals(myTreeNode)
										|| item.equals(primaryTreeNode)){
										
										// Passing false closes the editor without saving, so any
										// unsaved edits in it are lost.
										pages[j].closeEditor(iep, false);
									}
								}								
							}							
						}						
					}					
				}
				
				//  Remove the object
				try{
					((IRemoveable)item).remove();
					TreeViewer treeViewer = Plugin.getDefault().getTreeView().getTreeViewer();
					// The parent is refreshed so the removed child disappears from the tree.
					treeViewer.refresh(itemParent);					
				
				} catch (AbortOperationException e){
					// The error is shown and the loop goes on with the next selected item.
					String msg = e.getMessage();
					Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
				}
			}
		}
	}
}
