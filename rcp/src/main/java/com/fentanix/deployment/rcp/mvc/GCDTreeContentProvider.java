package com.fentanix.deployment.rcp.mvc;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * Content of the asset tree and of the results table in AddAssetsDlg. Children come from the
 * Node's workbench adapter (registered by the dialog), which loads them lazily.
 */
public class GCDTreeContentProvider extends BaseWorkbenchContentProvider {

	/**
	 * Answered from the node's flag, so that drawing the tree does not load the children of every
	 * visible node.
	 */
	@Override
	public boolean hasChildren(Object element) {
		return (element instanceof Node) ? ((Node) element).getHasChildren() : super.hasChildren(element);
	}
}
