package com.fentanix.deployment.rcp.action;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.ExportManifestListTreeNode;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.SelectDeploymentTreeDialog;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Pastes what the clipboard names into the selected list node: an export manifest file, or an
 * environment or pair folder. Names that would collide are changed through a dialog, because the
 * copy would otherwise overwrite.
 */
public class DeployAction_Paste extends DeployAction_Base {

	private static BaseLogger logger = BaseLogger.getBaseLogger(DeployAction_Paste.class,
			SubSystem.FDM);

	public DeployAction_Paste(IWorkbenchWindow window, Location location) {
		super(window, Messages.DeployAction_Paste_0, null, "com.fentanix.deployment.rcp.Paste",
				"paste_icon", false, location);
	}

	@Override
	public boolean isVisibleOnNode(ITreeNodeAdapter odo) {
		// only enabled on environment lists and export manifest lists
		if (odo instanceof EnvironmentList || odo instanceof ExportManifestListTreeNode)
			return true;
		else
			return false;
	}

	/*
	 * helper function to filter out chars that aren't allowed by windows
	 */
	private String anyInvalidChars(String field) {
		// return any character(s) from the field that are invalid
		String s = "";
		int start = 0;

		// Backslashes are doubled once for the Java string and again for the regex. The class
		// matches \ / : * ? < > and |.
		Pattern p = Pattern.compile("[\\\\/:*?<>|]");
		Matcher m = p.matcher(field);
		// find(start) resumes after the previous match, so every invalid character is returned in
		// order. For example, "a:b?c" gives ":?". The result is "" when there are none.
		while (m.find(start)) {
			String cv = m.group();
			s += cv;
			start = m.end();
		}
		return s;
	}
	/*
	 * build a name of the form 'Copy of name' and keep prefixing until no such
	 * file exists. Then put up a dialog to confirm or change the new name. The
	 * paste will overwrite files with the same name so we need to prevent that
	 */

	public String getNewNameFor(String type, String gotName, Object treeItem) {
		// get the deployment tree path
		DeploymentTree deploymentTree = Plugin.getDefault().getTreeView().getDeploymentTree();
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		String curdir = null;
		if (treeItem instanceof ExportManifestListTreeNode) {
			// Manifests live under the environment's Assets/ExportManifests folder, not under a
			// type folder. This must match the folder run() copies into.
			curdir = deploymentTreePath + File.separator + "Environments" + File.separator + ((ExportManifestListTreeNode)treeItem).getEnvironment().getText() + File.separator + "Assets" + File.separator + "ExportManifests" + File.separator;
		}
		else {
			curdir = deploymentTreePath + File.separator + type + File.separator;
		}
		File newFile;
		String newName = null;
		String newPath;
		// build a name of the form 'Copy of name' and then see if that
		// exists. If that does, prefix again
		newName = new StringBuilder("Copy of ").append(gotName).toString();
		newPath = curdir + newName;
		// Each pass adds one more prefix, e.g. "Copy of X" exists, so try "Copy of Copy of X".
		// There is no limit; the loop ends only when a free name is found.
		while (true) {
			// create the new name and path
			newFile = new File(newPath);
			// see if the target exists
			if (!newFile.exists()) {
				// target doesn't exist so go with it
				break;
			}
			newName = new StringBuilder("Copy of ").append(newName).toString();
			newPath = curdir + newName;
		}
		// Got valid name
		// create validator to use
		IInputValidator validator = new IInputValidator() {
			public String isValid(String newText) {
				// Returning "" instead of null disables OK with no message text, so an empty name
				// can't be accepted.
				if (newText.length() == 0) {
					// no new name
					return "";
				}
				// get the deployment tree path
				DeploymentTree deploymentTree = Plugin.getDefault().getTreeView()
						.getDeploymentTree();
				String deploymentTreePath = deploymentTree.getDeploymentTreePath();
				String curdir = null;
				// The folder is recomputed on every keystroke, so the existence check uses the
				// tree path current at typing time.
				if (treeItem instanceof ExportManifestListTreeNode) {
					curdir = deploymentTreePath + File.separator + "Environments" + File.separator + ((ExportManifestListTreeNode)treeItem).getEnvironment().getText() + File.separator + "Assets" + File.separator + "ExportManifests" + File.separator;
				}
				else {
					curdir = deploymentTreePath + File.separator + type + File.separator;
				}

				// there is technically no invalid filename characters in Unix
				// flavor operating systems, but for now
				// the list of invalid characters on Windows will work
				String invalid = anyInvalidChars(newText);
				String chars = "\\ / : * ? < > |";
				if (invalid.length() > 0) {
					return NLS.bind(Messages.DeployAction_Paste_2, chars);
				}
				// For manifests the check adds ".xml" when it is absent, as run() does afterwards.
				String newPath = curdir + newText;
				if (treeItem instanceof ExportManifestListTreeNode && !newText.toLowerCase().endsWith(".xml"))
					newPath += ".xml";
				File file = new File(newPath);
				if (file.exists()) {
					return Messages.DeployAction_Paste_5;
				}
				// all is well
				return null;
			}
		};
		String msg = NLS.bind(Messages.DeployAction_Paste_6, gotName);
		InputDialog dialog = new InputDialog(Plugin.getShell(), Messages.DeployAction_Paste_7, msg,
				newName, validator);
		dialog.setBlockOnOpen(true);
		// null tells the caller the user cancelled, and the paste is then abandoned.
		if (dialog.open() == Dialog.CANCEL) {
			newName = null;
		}
		else {
			newName = dialog.getValue();
		}
		return newName;
	}

	@Override
	public void run() {
		// Only the first selected element is used.
		Object odo = selection.getFirstElement();
		String pasteText, type;
		if (odo instanceof ITreeNodeAdapter) {
			Clipboard cb = new Clipboard(Plugin.getDefault().getWorkbench().getDisplay());
			TextTransfer textTransfer = TextTransfer.getInstance();
			pasteText = (String) cb.getContents(textTransfer);
			if (pasteText != null) {
				// clipboard text has the form <type>///<name or path>
				String pasteElements[] = pasteText.split("///"); //$NON-NLS-1$
				// if type selected is export manifests but text copied is not a manifest then what - for now, leave as is and produce error
				type = null;
				// These folder names must equal the type prefix written to the clipboard for the
				// same-type check below.
				if (odo instanceof EnvironmentList)
					type = "Environments";
				else if (odo instanceof ExportManifestListTreeNode)
					type = "ExportManifests";
				else if (odo instanceof SourceDestPairList)
					type = "Pairs";

				String msg;
				// Manifest entries carry the full source file path. The other types carry a folder
				// name relative to the type folder.
				if (type.compareTo("ExportManifests") == 0 && pasteElements[0].compareTo("ExportManifest") == 0) {
					// first, check if the file still exists. It may have been moved
					if (Util.fileExists(pasteElements[1])) {
						// File's there, continue
						String cbFileName = pasteElements[1].substring(pasteElements[1].lastIndexOf(File.separator) + 1);
						// get the deployment tree path
						DeploymentTree deploymentTree = Plugin.getDefault().getTreeView()
								.getDeploymentTree();
						String deploymentTreePath = deploymentTree.getDeploymentTreePath();
						String curdir = deploymentTreePath + File.separator + "Environments" + File.separator + ((ExportManifestListTreeNode)odo).getEnvironment().getText() + File.separator + "Assets" + File.separator + "ExportManifests" + File.separator;
						// check if the target folder contains a file by that name
						String newName = cbFileName;
						// The rename dialog appears only on a collision; otherwise the original
						// file name is kept.
						if (Util.fileExists(curdir + cbFileName))
							newName = getNewNameFor(type, cbFileName, odo);
						if (newName != null) {
							// The check ignores case, so "M.XML" is kept and "m" becomes "m.xml".
							if (!newName.toLowerCase().endsWith(".xml"))
								newName += ".xml";
							// create the new path to the copy file
							String newPath = curdir + newName;
							try {
								// mkdirs also creates missing parents, for an environment that has
								// no manifest folder yet.
								if (!Util.fileExists(curdir)) {
									boolean bret = new File(curdir).mkdirs();
									if (bret == false) {
										msg = NLS.bind(Messages.DeployAction_Paste_14, curdir);
										Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_Paste_1, msg);
										cb.dispose();
										return;
									}
								}
								Util.copyFile(pasteElements[1], newPath);
							}
							catch (IOException e) {
								String message = NLS.bind(Messages.DeployAction_Paste_12, newPath);
								Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_Paste_1,
										message);
								cb.dispose();
								return;
							}
							// now create a new object of appropriate type and insert into the tree
							try {
								// The file is already copied by now. If the tree insert fails, the
								// whole tree is reloaded from disk, and if that also fails the
								// user is sent to switch trees.
								ExportManifestTreeNode em = ((ExportManifestListTreeNode)odo).insertManifest(newName);
								TreeViewer treeViewer = Plugin.getDefault().getTreeView().getTreeViewer();
								treeViewer.refresh(odo);
								StructuredSelection structuredSelection = new StructuredSelection(em);
								treeViewer.expandToLevel(odo, 1);
								treeViewer.setSelection(structuredSelection);
							}
							catch (AbortOperationException e) {
								msg = NLS.bind("Unable to insert Manifest ({0}) into the tree.", newName);
								logger.error(msg);
								try {
									SelectDeploymentTreeDialog.loadTree(Plugin.getShell());
								}
								catch (AbortOperationException e1) {
									logger.error("Error re-loading deployment tree");
									e1.printStackTrace();
									SelectDeploymentTreeDialog.switchTree();
								}
							}
						}
					}
					else {
						msg = NLS.bind(Messages.DeployAction_Paste_13, pasteElements[1]);
						Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
					}
				}
				else if (pasteElements[0].compareTo(type) == 0) {
					// do the copy
					// get the deployment tree path
					DeploymentTree deploymentTree = Plugin.getDefault().getTreeView()
							.getDeploymentTree();
					String deploymentTreePath = deploymentTree.getDeploymentTreePath();
					String curdir = deploymentTreePath + File.separator + type + File.separator;
					String path = curdir + pasteElements[1];
					File folder = new File(path);
					// if the source folder no longer exists, report an error

					if (folder.isDirectory()) {
						// ok it's still here - continue
						String newName = getNewNameFor(type, pasteElements[1], null);
						if (newName != null) {
							String newPath = curdir + File.separator + newName;
							File newFolder = new File(newPath);
							// do the copy
							try {
								// A failed copy deletes the partly written folder.
								Util.copyDirectory(folder, newFolder);
							}
							catch (IOException e) {
								msg = NLS.bind(Messages.DeployAction_Paste_11, newFolder.getAbsoluteFile());
								logger.error(msg);
								e.printStackTrace();
								// failed, so clean up the folder
								Util.deleteDirectory(newFolder);
								cb.dispose();
								return;
							}
							// now create a new object of appropriate type and
							// insert it into the tree
							try {
								Object o = null;
								if (odo instanceof EnvironmentList) {
									EnvironmentList el = (EnvironmentList) odo;
									// insert the environment
									Environment env = el.insertEnvironment(newName);
									o = env;
								}
								else if (odo instanceof SourceDestPairList) {
									SourceDestPairList pl = (SourceDestPairList) odo;
									SourceDestPair sdp = pl.insertPair(newName);
									o = sdp;
								}
								TreeViewer treeViewer = Plugin.getDefault().getTreeView().getTreeViewer();
								treeViewer.refresh(odo);
								StructuredSelection structuredSelection = new StructuredSelection(o);
								treeViewer.expandToLevel(odo, 1);
								treeViewer.setSelection(structuredSelection);
							}
							catch (AbortOperationException e) {
								logger.error(NLS.bind("Error inserting {0} into tree.", newName));
								try {
									SelectDeploymentTreeDialog.loadTree(Plugin.getShell());
								}
								catch (AbortOperationException e1) {
									logger.error(NLS.bind("Error loading deployment tree.", newName));
									SelectDeploymentTreeDialog.switchTree();
								}
							}
						}
					}
					else {
						msg = NLS.bind(Messages.DeployAction_Paste_13, pasteElements[1]);
						Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
					}
				}
				else {
					msg = NLS.bind(Messages.DeployAction_Paste_15, pasteElements[0], type);
					Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Error, msg);
				}
			}
			cb.dispose();
		}
	}
}
