/*
 * Renames an environment, export manifest or source/destination pair on disk, then rebuilds or
 * updates its tree node. run() works out a type folder from the selected node and asks
 * queryNewResourceName for a new name. That method's dialog validator resolves candidate paths
 * through getTheFullPath. run() then saves and closes every editor and renames the file or folder.
 * For an environment it also rewrites any pair configuration that names the old environment.
 * Finally it refreshes the tree and restores the node's expansion and selection.
 */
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
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;
import java.util.Iterator;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Action class for renaming an environment, export manifest, or source destination pair
 */
public class DeployAction_Rename extends DeployAction_Base {
	
	/**
	 * Class Logger
	 */
	private static BaseLogger logger = BaseLogger
			.getBaseLogger(DeployAction_Rename.class, SubSystem.FDM);

	/**
	 * Creates the action for display in the context menu.
	 * @param window the workbench window
	 * @param location where the action is placed
	 */
	public DeployAction_Rename(
			IWorkbenchWindow window,
			Location location) {
		super(window,
				Messages.DeployAction_Rename_0,
				null,
				"com.fentanix.deployment.rcp.Rename", //$NON-NLS-1$
				null, 
				false,
				location);
	}

	/**
	 * Determine whether this action should be visible on the indicated 
	 * tree node
	 * @param node
	 * @return boolean
	 */
	public boolean isVisibleOnNode(ITreeNodeAdapter node) {
		// Only these three node kinds have a type folder that run() knows how to build.
		if(((node instanceof Environment) ||
			(node instanceof ExportManifestTreeNode) ||
			(node instanceof SourceDestPair) )) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Joins deployment tree path, type and name with the platform separator; type may itself
	 * contain separators. For example, "/dt", "Pairs" and "p1" give "/dt/Pairs/p1" where the
	 * separator is "/".
	 */
	String getTheFullPath(String name, String type) {
		DeploymentTree deploymentTree = Plugin.getDefault().getTreeView()
		.getDeploymentTree();
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();
		String curdir = deploymentTreePath + File.separator + type + File.separator;
		String path = curdir + name;
		return path;
	}

	/**
	 * Queries for a new resource name and validates it.
	 * @return the name of the resource selected, <code>null</code> if the 
     * user chose to cancel.
     */
	protected String queryNewResourceName(final String type, final String originalName) {
		String newName = null;
		IInputValidator validator = new IInputValidator() {
			public String isValid(String string) {
				// The original path lets a name that resolves to the same file pass the "exists"
				// check. File.equals compares paths case-insensitively on Windows, so a case-only
				// rename is accepted there.
				String oldName = getTheFullPath( originalName, type);
				if (string.compareTo(originalName) == 0 ||
					(string.length() == 0)) {
					// A non-null but empty result keeps the dialog's OK button disabled without
					// showing a message, for an unchanged or blank name.
					return ""; //$NON-NLS-1$
				}
				String path = getTheFullPath(string, type);
				File absoluteFilename = new File(path);
				if(absoluteFilename.exists() == true) {
					if (!absoluteFilename.equals(new File(oldName))) {
						return Messages.DeployAction_Rename_7;
					}
				}
				//check for resource path length
				if (path.length() > 259) {
					return Messages.DeployAction_Rename_5;
				}
				// A non-empty result holds the offending characters, which are bound into the
				// error message.
				String invalidChar = Util.checkValidFileName( string );
				if( invalidChar.isEmpty() == false ) {
					return NLS.bind( Messages.DeployAction_Rename_6, invalidChar );
				}				
				return null;
			}
		};
		
		String renameTitle = Messages.DeployAction_Rename_17;
		// The == test matches because run() passes these exact string literals. The built-up
		// export manifest path matches neither branch and keeps the default title.
		if(type == "Environments") { //$NON-NLS-1$
			renameTitle = Messages.DeployAction_Rename_15;
		}
		else if(type == "Pairs") { //$NON-NLS-1$
			renameTitle = Messages.DeployAction_Rename_16;
		}

		InputDialog dialog = new InputDialog(Plugin.getShell(), 
				                             renameTitle, 
				                             Messages.DeployAction_Rename_4, 
				                             originalName, 
				                             validator);
		
		dialog.setBlockOnOpen(true);

		// Cancel yields null, so run() does nothing; any other value has already passed the
		// validator.
		if (dialog.open() == Window.CANCEL) {
			newName = null;
		} else {
			newName = dialog.getValue();
		}
		return newName;
	}
	
	/**
	 * Execute the action; rename the selected item and refresh the tree.
	 */
	@Override
	public void run() {
		// Only the first selected element is renamed.
		Object item = selection.getFirstElement();

		if( item instanceof ITreeNodeAdapter ) {
		
			// Data retrieve class and type
			String type = null;
			String origName = null;
			
			if( item instanceof Environment ) {
				type = "Environments"; //$NON-NLS-1$
				origName = ((Environment) item).getText();
			}
			else if( item instanceof SourceDestPair ) {
				type = "Pairs"; //$NON-NLS-1$
				origName = ((SourceDestPair) item).getText();
			}
			else if( item instanceof ExportManifestTreeNode ) {
				// Manifests live under Environments/<environment>/Assets/ExportManifests, so their
				// folder depends on the owning environment's name.
				type = "Environments" + //$NON-NLS-1$
				File.separator + ((ExportManifestTreeNode) item).getEnvironment().getText() + File.separator + "Assets" + //$NON-NLS-1$
				File.separator + "ExportManifests"; //$NON-NLS-1$
				origName = ((ExportManifestTreeNode) item).getText();
			}
			
			String newName = queryNewResourceName(type, origName);
			   
			if( newName != null ) {
				
				// The check ignores case, so "a.XML" is kept as is, while "release" becomes
				// "release.xml".
				if( (item instanceof ExportManifestTreeNode) && !newName.toLowerCase().endsWith( ".xml" ) )  //$NON-NLS-1$
				{
					newName += ".xml"; //$NON-NLS-1$
				}
				
				boolean bSuccess = false;				
	
				// Data for this run only
				DeploymentTree deploymentTree = Plugin.getDefault().getTreeView()
				.getDeploymentTree();
				String deploymentTreePath = deploymentTree.getDeploymentTreePath();
				String curdir = deploymentTreePath + File.separator + type + File.separator;
				String origPath = curdir + origName;
				String newPath = curdir + newName;
				File origFile = new File(origPath);
				File newFile = new File(newPath);
				
				// Close all the editors, renaming could affect the configuration files.
				IWorkbench w = Plugin.getDefault().getWorkbench();
				// saveAllEditors(true) lets the user save or cancel; a false result stops before
				// anything is renamed. Editors are closed afterwards because they may hold files
				// under the path being renamed.
				bSuccess = w.saveAllEditors(true);
				if (bSuccess) {
					IWorkbenchWindow[] windows = w.getWorkbenchWindows();
					for( int i = 0; i < windows.length; i++ ) {
						IWorkbenchPage[] pages = windows[i].getPages();
						for( int j = 0; j < pages.length; j++ ) {
							pages[j].closeAllEditors(false);
						}
					}
					
					//	Rename the file, and the pair configuration references involved if it is 
					// an environment 					
					if(type == "Environments") //$NON-NLS-1$
					{
						// An environment is a folder. Only after its rename succeeds are the pair
						// configurations searched for references to it.
						bSuccess = origFile.renameTo(newFile);
						if (bSuccess) {
						 	// see if there is any pair refers to the environment		
						 	SourceDestPairList pairs = deploymentTree
						 								.getPairList();
						 	Iterator<SourceDestPair> itPair = pairs.getPairIterator();
						 	while( itPair.hasNext() ) {
						 		SourceDestPair sourceDestPair = itPair.next();
						 		String pairName = sourceDestPair.getText();
						 		String pairConfig = deploymentTree.getPairConfigPath(pairName); 
						 		try				 			
						 		{
						 			// Each pair config is loaded against its schema. The Source
						 			// and Destination name attributes are compared separately, so
						 			// a pair using the environment on both sides gets both
						 			// updated.
						 			Document doc = XPathUtil.loadXMLDocFromFile( pairConfig, "com.fentanix.deployment.common", "res/PairConfig.xsd" );
						 			Node nodeSourceName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Source/@name");
						 			Node nodeDestName = XPathUtil.getNodeUsingXPath(doc, "/PairConfig/Destination/@name");
						 			boolean bChanged = false;
						 			String strSourceName = nodeSourceName.getTextContent();
						 			String strDestName = nodeDestName.getTextContent();
						 			if(strSourceName.compareTo(origName)== 0)
						 			{
						 				nodeSourceName.setTextContent(newName);
						 				bChanged = true;
						 			}
						 			if(strDestName.compareTo(origName)== 0)
						 			{
						 				nodeDestName.setTextContent(newName);
						 				bChanged = true;
						 			}	
						 			
						 			//update the pair configuration file if it needs		
						 			if(bChanged)
						 			{
						 				// The file is written only when at least one name matched,
						 				// so unrelated pairs stay untouched.
						 				XPathUtil.writeXMLDocumentToFile(doc, pairConfig, true);
						 			}
						 		}
						 		catch (Exception e)
						 		{
						 			// A failure on one pair is logged and the loop moves on to the
						 			// next pair; the folder stays renamed.
						 			String msg = NLS.bind( Messages.DeployAction_Rename_12, origName, pairName );
									logger.error(msg);
						 			e.printStackTrace(); 
						 		}
						 	}
						}
					}
					else {
						bSuccess = origFile.renameTo(newFile);
					}
					// Any failed rename shows an error and returns before the tree is touched.
					if (!bSuccess) {
						Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_Rename_17, Messages.DeployAction_Rename_20);
						return;
					}
					// Refresh the view of the items involved
					TreeViewer tv = Plugin.getDefault().getTreeView().getTreeViewer();
					// Expansion state is read before the node is replaced, so it can be reapplied
					// to the new node.
					boolean isExpanded = tv.getExpandedState( item );
					
					if( item instanceof ExportManifestTreeNode ) {
						// A manifest node is updated in place rather than replaced. Its list is
						// then resorted and refreshed so the new name appears in order.
						ExportManifestTreeNode em = 
							(ExportManifestTreeNode) item;
						
						ExportManifestListTreeNode eml = 
							(ExportManifestListTreeNode) em.getParent();

						// Change export manifest tree node name to reflect the new location and name.
						em.setManifest(newName);
						
						// Reorder the list of export manifests
						eml.resortExportManifestList();
						tv.refresh( eml, true );
					}
					else if( item instanceof SourceDestPair ) {
						SourceDestPair sdp =
							(SourceDestPair) item;
							
						SourceDestPairList sdpl = 
							(SourceDestPairList) sdp.getParent();

						SourceDestPair newPair = null;
						try {
							// The pair node is rebuilt from the new name. On
							// AbortOperationException the partial entry is removed and the file
							// renamed back; newPair stays null, so the old node remains.
							newPair = sdpl.insertPair(newName);
						} catch (AbortOperationException e) {
							sdpl.removePair(newName);
							newFile.renameTo(origFile);
							Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeployAction_Rename_17, Messages.DeployAction_Rename_20);
						}

						if(newPair != null) {
							// The old node is removed only after its replacement exists, so the
							// list never lacks the pair.
							sdpl.removePair(sdp);

							tv.refresh( sdpl, true );
							if( isExpanded )
							{
								tv.expandToLevel( newPair, 1 );
							}
							StructuredSelection structuredSelection = new StructuredSelection( newPair );
							tv.setSelection( structuredSelection );
						}
					}
					else if( item instanceof Environment ) {
						Environment env = 
							(Environment) item;

						EnvironmentList el =
							(EnvironmentList) env.getParent();
							
						ExportManifestListTreeNode eml =
							env.getExportManifestList();
						// Read before replacement; eml is reassigned to the new environment's list
						// so that the same expansion is restored there.
						boolean isEMLExpanded = tv.getExpandedState( eml );

						Environment newEnv = null;
						try {
							newEnv = el.insertEnvironment(newName);
							eml = newEnv.getExportManifestList();
						} catch (AbortOperationException e) {
							// On failure the half-inserted entry is removed and the old node
							// stays; it is then refreshed and reselected below.
							el.removeEnvironment(newName);
							logger.error("Unable to add renamed environment " + newName); //$NON-NLS-1$
						}

						if(newEnv != null) {
							el.removeEnvironment(env);
						}

						tv.refresh( el, true );
						if( isExpanded )
						{
							// Falls back to the old node when the new environment could not be
							// inserted.
							tv.expandToLevel( newEnv != null ? newEnv : env, 1 );
						}						
						if( isEMLExpanded )
						{
							tv.expandToLevel( eml, 1 );
						}						
						StructuredSelection structuredSelection = new StructuredSelection( newEnv != null ? newEnv : env );
						tv.setSelection( structuredSelection );
					}
				}
			}
		}
	}
}
