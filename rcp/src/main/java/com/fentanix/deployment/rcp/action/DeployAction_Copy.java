/*
 * Puts a text reference to the selected tree node on the system clipboard, as a type name, three
 * slashes and a target. The base class keeps the single-node selection and enables the action only
 * for environment and export manifest nodes; run builds the target from that node, using the
 * deployment tree's path to form a full file path for a manifest.
 */
package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Copies a reference to the selected tree node to the clipboard.
 */
public class DeployAction_Copy extends DeployAction_Base
{
	public DeployAction_Copy(IWorkbenchWindow workbenchWindow, DeployAction_Base.Location location)
	{
		super(workbenchWindow,
			Messages.DeployAction_Copy_0,
			null,
			"com.fentanix.deployment.rcp.Copy", //$NON-NLS-1$
			"copy_icon", //$NON-NLS-1$
			false,		// not selection agnostic.
			location);
	}

	/**
	 * Only places the Copy action on these node types:
	 * Environment (copy the name of this)
	 * ExportManifest File (xml file)
	 *
	 */
	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter node)
	{
     	// With the base class's default isEnabledOnNode this also sets enablement, so run sees one
     	// of these two types when invoked through the enabled action.
     	if ( (node instanceof Environment) || (node instanceof ExportManifestTreeNode) )
     		return true;
     	else
     		return false;
	}
	
	/**
	 * Set the copied string on the system clipboard.
	 */
	@Override
	public void run()
	{
		// An environment contributes its name, an export manifest its file path under its
		// environment's Assets/ExportManifests folder, and a pair its name.
		Object item = selection.getFirstElement();
		if( item instanceof ITreeNodeAdapter )
		{
			String type = null;
			String target = null;
			if( item instanceof Environment )
			{
				type = "Environments"; //$NON-NLS-1$
				target = ((Environment)item).getText();
			}
			else if( item instanceof ExportManifestTreeNode )
			{
				type = "ExportManifest"; //$NON-NLS-1$
				DeploymentTree deploymentTree = Plugin.getDefault().getTreeView().getDeploymentTree();
				String deploymentTreePath = deploymentTree.getDeploymentTreePath();				
		
				// e.g., >/library/deployment0/Environments/Environment_NM1/Assets/ExportManifests/exportFileName.xml
				target =   deploymentTreePath 
					 + File.separator + "Environments" //$NON-NLS-1$
					 + File.separator + ((ExportManifestTreeNode)item).getEnvironment().getText()
					 + File.separator + "Assets" //$NON-NLS-1$
					 + File.separator + "ExportManifests" //$NON-NLS-1$
					 + File.separator + ((ExportManifestTreeNode)item).getText();
			}
			else if( item instanceof SourceDestPair )
			{
				type = "Pairs"; //$NON-NLS-1$
				target = ((SourceDestPair)item).getText();
			}

			// For an environment named Env1, for example, the clipboard receives
			// Environments///Env1.
			String textData = type + "///" + target; //$NON-NLS-1$
			// The Clipboard holds operating system resources, so it is created for this one call
			// on the workbench display and disposed right after the contents are set.
			Clipboard clipboard = new Clipboard(Plugin.getDefault().getWorkbench().getDisplay());
			TextTransfer textTransfer = TextTransfer.getInstance();
			Transfer[] transfers = new Transfer[]{textTransfer};
			Object[] data = new Object[]{textData};
			clipboard.setContents(data, transfers);
			clipboard.dispose();
		}
	}   
}
