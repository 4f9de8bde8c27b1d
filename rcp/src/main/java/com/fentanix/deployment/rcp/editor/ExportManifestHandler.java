/*
 * Sends a command to the active export manifest editor according to the suffix of the command id,
 * and does nothing when the active editor is of another kind. A refresh can abort, and that
 * failure is shown in an error dialog rather than passed on.
 */
package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Runs the export manifest commands (add assets, refresh, include options, delete) on the active
 * ExportManifestEditor. plugin.xml enables the commands through ExportManifestPropertyTester.
 */
public class ExportManifestHandler extends AbstractHandler
{
	public Object execute(ExecutionEvent event)
	{
		IEditorPart part = HandlerUtil.getActiveEditor(event);
		// With no editor, or another editor type, the command is ignored and null is returned,
		// just as for an unmatched id.
		if (!(part instanceof ExportManifestEditor))
			return null;
		ExportManifestEditor editor = (ExportManifestEditor)part;
		String id = event.getCommand().getId();
		if (id.endsWith(".AddAssets"))
			editor.launchAddAssetsDlg();
		else if (id.endsWith(".IncludeOptions"))
			editor.launchIncludeOptionDlg();
		else if (id.endsWith(".DeleteAssets"))
			editor.deleteAsset();
		else if (id.endsWith(".RefreshExportManifest")) {
			try {
				editor.launchRefresh();
			} catch (AbortOperationException e) {
				// The abort's localized message is bound into the editor's error text.
				Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
						NLS.bind(Messages.ExportManifestEditor_12, e.getLocalizedMessage()));
			}
		}
		return null;
	}
}
