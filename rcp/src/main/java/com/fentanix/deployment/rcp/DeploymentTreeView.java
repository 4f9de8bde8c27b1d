package com.fentanix.deployment.rcp;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.IDeploymentTreeListener;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.action.DeployAction_Base;
import com.fentanix.deployment.rcp.action.DeployAction_ConvertAssets2;
import com.fentanix.deployment.rcp.action.DeployAction_Copy;
import com.fentanix.deployment.rcp.action.DeployAction_CreateDeployPackage;
import com.fentanix.deployment.rcp.action.DeployAction_Delete;
import com.fentanix.deployment.rcp.action.DeployAction_ExpandDeployPackage;
import com.fentanix.deployment.rcp.action.DeployAction_Export;
import com.fentanix.deployment.rcp.action.DeployAction_GenerateAuditReport;
import com.fentanix.deployment.rcp.action.DeployAction_Import;
import com.fentanix.deployment.rcp.action.DeployAction_MapData;
import com.fentanix.deployment.rcp.action.DeployAction_NewEnvironment;
import com.fentanix.deployment.rcp.action.DeployAction_NewExportManifest;
import com.fentanix.deployment.rcp.action.DeployAction_NewSourceDestinationPair;
import com.fentanix.deployment.rcp.action.DeployAction_Open;
import com.fentanix.deployment.rcp.action.DeployAction_Paste;
import com.fentanix.deployment.rcp.action.DeployAction_Refresh;
import com.fentanix.deployment.rcp.action.DeployAction_Rename;
import com.fentanix.deployment.rcp.action.DeployAction_RetrieveData;
import com.fentanix.deployment.rcp.action.DeployAction_Validate2;
import com.fentanix.deployment.rcp.editor.ExportManifestEditor;
import com.fentanix.deployment.rcp.model.DeploymentAdapterFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that shows the deployment tree model and offers the
 * deployment actions through its context menu.
 */
public class DeploymentTreeView extends ViewPart
{
    /** Id of the view. */
    public static final String ID = "com.fentanix.deployment.rcp.treeview"; //$NON-NLS-1$
    private IAdapterFactory adapterFactory = new DeploymentAdapterFactory();
    private TreeViewer viewer = null;
    private DeploymentTree deploymentTree = null; //The deployment tree model
    private IDeploymentTreeListener deploymentTreeListener = null;

    private ActionFactory.IWorkbenchAction workBenchAction_Copy;
    private ActionFactory.IWorkbenchAction workBenchAction_Delete;
    private ActionFactory.IWorkbenchAction workBenchAction_Paste;
    private ActionFactory.IWorkbenchAction workBenchAction_Rename;
    private ActionFactory.IWorkbenchAction workBenchAction_Refresh;
    private DeployAction_Copy deployAction_Copy;
    private DeployAction_Delete deployAction_Delete;
    private DeployAction_MapData deployAction_MapData;
    private DeployAction_NewEnvironment deployAction_NewEnvironment;
    private DeployAction_NewSourceDestinationPair deployAction_NewSourceDestinationPair;
    private DeployAction_NewExportManifest deployAction_NewExportManifest;
    private DeployAction_Open deployAction_Open;
    private DeployAction_Export deployAction_Export;
    private DeployAction_Import deployAction_Import;
    private DeployAction_CreateDeployPackage deployAction_CreateDeployPackage;
    private DeployAction_ExpandDeployPackage deployAction_ExpandDeployPackage;
    private DeployAction_Paste deployAction_Paste;
    private DeployAction_ConvertAssets2 deployAction_ConvertAssets2;
    private DeployAction_Rename deployAction_Rename;
    private DeployAction_Refresh deployAction_Refresh;
    private DeployAction_RetrieveData deployAction_RetrieveData;
    private DeployAction_Validate2 deployAction_Validate2;
    private DeployAction_GenerateAuditReport deployAction_GenerateAuditReport;
    //Map of opened export manifests.  The key is the full path to the export manifest.
    private HashMap<String,ExportManifestEditor> exportManifests = new HashMap<String,ExportManifestEditor>();

    //--------------------------------------------------------------------------
    public TreeViewer getTreeViewer()
    {
    	// Null before createPartControl runs, or when it aborted before creating the viewer.
    	return viewer;
    }

    //--------------------------------------------------------------------------
    /**
     * Find a node of a certain type.  This method looks for the selected node of a certain
     * type.  Upon finding the node, it is returned as a node of the type passed in.
     *
     * @param <T> The specific node type object type.
     * @param type The exact class of the node to look for
     * @return Node of the correct type or null
     */
    public <T> T getSelectedNode(Class<T> type)
    {
        // The cast holds because a TreeViewer reports a TreeSelection. Each path is walked from
        // its root segment to its leaf, so the first match nearest the root of the first path
        // wins. Returns null when nothing is selected.
        TreeSelection sel = (TreeSelection)viewer.getSelection();
        TreePath[] paths = sel.getPaths();
        int numPaths = paths.length;
        for (int i = 0; i < numPaths; i++)
        {
            int numSegments = paths[i].getSegmentCount();
            for (int j = 0; j < numSegments; j++)
            {
                Object segment = paths[i].getSegment(j);
                // This is an exact class match, so a subclass of type does not match.
                if (segment.getClass().equals(type)) return ((T)segment);
            }
        }
        return null;
    }

    //--------------------------------------------------------------------------
    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
    public void createPartControl(Composite parent)
    {
        //Save this view so that it is accessible from the Plugin object.
        Plugin.getDefault().setTreeView(this);

        // If this block aborts, the viewer, actions, context menu and global handlers are not
        // created, and the user gets an error dialog instead.
        try {
        	//Obtain the Deployment Tree
        	initializeDeploymentTree();

	        //Create the tree view
	        viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
	
	        // The workbench label and content providers set below look up node labels and children
	        // through the platform adapter manager. Registering here lets nodes of type
	        // ITreeNodeAdapter get their adapters from this factory, so it must happen before the
	        // viewer is given its input.
	        Platform.getAdapterManager().registerAdapters(adapterFactory, ITreeNodeAdapter.class);
	
	        //Tell Eclipse which object provides the selection.
	        getSite().setSelectionProvider(viewer);
	
	        viewer.setLabelProvider(new WorkbenchLabelProvider());
	        viewer.setContentProvider(new BaseWorkbenchContentProvider());
	        //Assign the current deployment tree as the input
	        if (deploymentTree != null) {
	        	// With a null tree the viewer gets no input and no change listener is attached.
	        	viewer.setInput(deploymentTree);
	        	deploymentTreeListener = new IDeploymentTreeListener() {
					public void deploymentTreeChanged(DeploymentTree deploymentTree) {
						// Any change to the model refreshes the whole viewer.
						viewer.refresh();
					}
	        	};
	        	deploymentTree.addDeploymentTreeListener(deploymentTreeListener);
	        }
	
	        //Initialize Help
	        Plugin.getDefault().getWorkbench().getHelpSystem().setHelp(viewer.getTree(),"com.fentanix.deployment.rcp.tree_view");

	        //Add listener for double click on node (node could be opened or expanded)
			viewer.addDoubleClickListener(new IDoubleClickListener() {
				public void doubleClick(DoubleClickEvent event) {
					if (event.getSelection() instanceof IStructuredSelection) {
						IStructuredSelection selection = (IStructuredSelection) event.getSelection();
						// A double click on a multiple selection or on a non-node element does
						// nothing.
						if (selection.size() == 1 && (selection.getFirstElement() instanceof ITreeNodeAdapter)) {
							ITreeNodeAdapter node = (ITreeNodeAdapter) selection.getFirstElement();
							// deployAction_Open is assigned in createActions, later in
							// createPartControl, but this listener fires only on a user double
							// click, after creation has finished. Open takes precedence over
							// expansion; otherwise the node's expanded state is toggled.
							if (deployAction_Open.isVisibleOnNode(node)) {
								deployAction_Open.run();
							} else {
								viewer.setExpandedState(node, !viewer.getExpandedState(node));
							}
						}
					}
				}
			});
	
	        //Create the actions
	        createActions();
	
	        //Create context menu
			createContextMenu();
	
	        //Hook global actions
			hookGlobalActions();
        }
        catch (AbortOperationException e) {
			Plugin.openDialog(Plugin.DlgType.ERROR, Messages.DeploymentTreeView_0, e.getLocalizedMessage());
        }
    }

    //--------------------------------------------------------------------------
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.part.ViewPart#dispose()
     */
    @Override
	public void dispose() {
        // Unregisters the same factory instance that createPartControl registered.
        Platform.getAdapterManager().unregisterAdapters(adapterFactory);
        if (deploymentTree != null && deploymentTreeListener != null) {
            deploymentTree.removeDeploymentTreeListener(deploymentTreeListener);
            deploymentTreeListener = null;
        }
        super.dispose();
    }

    //--------------------------------------------------------------------------
    public void initializeDeploymentTree() throws AbortOperationException {
		/*
		 * One instance of the deployment tree is kept and it is reached via the Tree View.
		 * The Deployment Tree itself is created by the Application object and retrieved here.
		 */
    	deploymentTree = Application.deploymentTree;
    }

    //--------------------------------------------------------------------------
    /**
     * Returns the Deployment model.
     *
     * @return the current deployment model instance
     */
    public DeploymentTree getDeploymentTree() {
       // Holds whatever Application.deploymentTree was when initializeDeploymentTree last ran.
       return deploymentTree;
    }

    //--------------------------------------------------------------------------
    //Actions
    //--------------------------------------------------------------------------
    private void createActions() {
        IWorkbenchWindow win = getSite().getWorkbenchWindow();

        // These retargetable workbench actions are the items shown in the context menu for copy,
        // delete, paste, rename and refresh. Clicking one runs the handler that hookGlobalActions
        // registers under the same id, which is the matching deploy action.
        workBenchAction_Copy = ActionFactory.COPY.create(win);
        workBenchAction_Delete = ActionFactory.DELETE.create(win);
        workBenchAction_Paste = ActionFactory.PASTE.create(win);
        workBenchAction_Rename = ActionFactory.RENAME.create(win);
        workBenchAction_Refresh = ActionFactory.REFRESH.create(win);

        // Every deploy action in this view is created for the context-menu location.
        DeployAction_Base.Location loc = DeployAction_Base.Location.CONTEXT_MENU;
    	deployAction_Copy = new DeployAction_Copy(win, loc);
        deployAction_Delete = new DeployAction_Delete(win, loc);
        deployAction_MapData = new DeployAction_MapData(win, loc);
        deployAction_NewEnvironment = new DeployAction_NewEnvironment(win, loc);
        deployAction_NewSourceDestinationPair = new DeployAction_NewSourceDestinationPair(win, loc);
        deployAction_NewExportManifest = new DeployAction_NewExportManifest(win, loc);
        deployAction_Open = new DeployAction_Open(win, loc);
        deployAction_Export = new DeployAction_Export(win, loc);
        deployAction_Import = new DeployAction_Import(win, loc);
        deployAction_CreateDeployPackage = new DeployAction_CreateDeployPackage(win, loc);
        deployAction_ExpandDeployPackage = new DeployAction_ExpandDeployPackage(win, loc);
        deployAction_Paste = new DeployAction_Paste(win, loc);
        deployAction_ConvertAssets2 = new DeployAction_ConvertAssets2(win, loc);
        deployAction_Rename = new DeployAction_Rename(win, loc);
        deployAction_Refresh = new DeployAction_Refresh(win, loc);
        deployAction_RetrieveData = new DeployAction_RetrieveData(win, loc);
        deployAction_Validate2 = new DeployAction_Validate2(win, loc);
        deployAction_GenerateAuditReport = new DeployAction_GenerateAuditReport(win, loc);
    }

    //--------------------------------------------------------------------------
    //Context Menu
    //--------------------------------------------------------------------------
    private void createContextMenu() {
    	// Create menu manager.
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing, so fillContextMenu rebuilds it from the current
		// selection every time. Without this, items from earlier showings would pile up.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager menuMgr) {
				fillContextMenu(menuMgr);
			}
		});

		// Create menu.
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Register menu for extension.
		getSite().registerContextMenu(menuMgr, viewer);
	}

    /**
     * Called on every showing of the menu. An action appears only when exactly one node is
     * selected and its isVisibleOnNode accepts that node. Otherwise only the separators and the
     * New submenu are added.
     */
    private void fillContextMenu(IMenuManager menuMgr) {
		// Other plug-ins can contribute their actions here
		menuMgr.add(new Separator("additions"));
		menuMgr.add(new Separator());

		//New
		MenuManager newMenu = new MenuManager(Messages.DeploymentTreeView_1);
    	menuMgr.add(newMenu);
		addAppActionToContextMenu(newMenu, deployAction_NewEnvironment);
		addAppActionToContextMenu(newMenu, deployAction_NewSourceDestinationPair);
		addAppActionToContextMenu(newMenu, deployAction_NewExportManifest);
		menuMgr.add(new Separator());

		//Open/Export Package
		addAppActionToContextMenu(menuMgr, deployAction_Open);
		menuMgr.add(new Separator());
		addAppActionToContextMenu(menuMgr, deployAction_Export);
		MenuManager pkgMenu = new MenuManager(Messages.ApplicationActionBarAdvisor_7);
		menuMgr.add(pkgMenu);
		addAppActionToContextMenu(pkgMenu, deployAction_CreateDeployPackage);
		addAppActionToContextMenu(pkgMenu, deployAction_ExpandDeployPackage);

		//Copy/Paste/Delete Package
		menuMgr.add(new Separator());
		// The workbench action is added, but its visibility is decided by the paired deploy
		// action.
		addSysActionToContextMenu(menuMgr, workBenchAction_Copy, deployAction_Copy);
		addSysActionToContextMenu(menuMgr, workBenchAction_Paste, deployAction_Paste);
		addSysActionToContextMenu(menuMgr, workBenchAction_Delete, deployAction_Delete);

		//Rename/Refresh
		menuMgr.add(new Separator());
		addSysActionToContextMenu(menuMgr, workBenchAction_Rename, deployAction_Rename);
		addSysActionToContextMenu(menuMgr, workBenchAction_Refresh, deployAction_Refresh);

		//Retrieve Data/Map Data/Convert Assets2
		menuMgr.add(new Separator());
		addAppActionToContextMenu(menuMgr, deployAction_RetrieveData);
		addAppActionToContextMenu(menuMgr, deployAction_MapData);
		addAppActionToContextMenu(menuMgr, deployAction_ConvertAssets2);

		//Validate2
		menuMgr.add(new Separator());
		addAppActionToContextMenu(menuMgr, deployAction_Validate2);

		//Import
		menuMgr.add(new Separator());
		addAppActionToContextMenu(menuMgr, deployAction_Import);

		//Generate Audit Report
		menuMgr.add(new Separator());
		addAppActionToContextMenu(menuMgr, deployAction_GenerateAuditReport);
    }


    //--------------------------------------------------------------------------
    /**
     * Add a view action to the context menu.
     *
     * @param menuMgr
     * @param action
     */
    private void addAppActionToContextMenu(IMenuManager menuMgr, DeployAction_Base action) {
        ITreeSelection selection = (ITreeSelection)viewer.getSelection();
        // Nothing is added for an empty or multiple selection, or for an element that is not an
        // ITreeNodeAdapter.
        if (selection.size() == 1 && (selection.getFirstElement() instanceof ITreeNodeAdapter)) {

        	//Get the current node
    		ITreeNodeAdapter node = (ITreeNodeAdapter) selection.getFirstElement();

        	//Check if the action is to be visible for that kind of node
    		if (action.isVisibleOnNode(node)) {
    			menuMgr.add(action);
    		}
    	}
	}

    /**
     * Add a System action to the context menu.
     *
     * @param menuMgr
     * @param systemAction
     * @param viewAction
     */
    private void addSysActionToContextMenu(IMenuManager menuMgr, IAction systemAction, DeployAction_Base viewAction) {
    	//Get all selected nodes
        ITreeSelection selection = (ITreeSelection)viewer.getSelection();

        //Only a single selected node is handled
        if (selection.size() == 1 && (selection.getFirstElement() instanceof ITreeNodeAdapter)) {

        	//Get the current node
    		ITreeNodeAdapter node = (ITreeNodeAdapter) selection.getFirstElement();

        	//Check if the action is to be visible for that kind of node
    		if (viewAction.isVisibleOnNode(node)) {
    			menuMgr.add(systemAction);
    		}
    	}
    }

    //--------------------------------------------------------------------------
    /**
     * Connect action to global action
     */
    protected void hookGlobalActions() {
        // Binds the workbench ids to this view's deploy actions, so the context-menu items and the
        // global commands run them while this view is active. Each id must pair with the deploy
        // action whose isVisibleOnNode decides the item in fillContextMenu.
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.COPY.getId(), deployAction_Copy);
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.DELETE.getId(), deployAction_Delete);
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.PASTE.getId(), deployAction_Paste);
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.RENAME.getId(), deployAction_Rename);
        getViewSite().getActionBars().setGlobalActionHandler(ActionFactory.REFRESH.getId(), deployAction_Refresh);
    }

    //--------------------------------------------------------------------------
    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    //--------------------------------------------------------------------------
    public void addExportManifestEditor(String exportManifest, ExportManifestEditor editor) {
    	// The key is the full path of the export manifest. A second editor for the same path
    	// replaces the first.
    	exportManifests.put(exportManifest, editor);
    }

    //--------------------------------------------------------------------------
    public ExportManifestEditor getExportManifestEditor(String exportManifest) {
    	// Returns null when no editor is registered for the path.
    	return(exportManifests.get(exportManifest));
    }

    //--------------------------------------------------------------------------
    public boolean removeExportManifestEditor(ExportManifestEditor editor) {
    	// Compares editors by identity and removes only the first key mapped to this editor. The
    	// loop breaks right after the removal because the key set is a live view of the map, and
    	// continuing to iterate after a remove would throw ConcurrentModificationException.
    	// Returns false when the editor was never registered.
    	boolean foundAndRemovedExportManifestEditor = false;
    	Set<String> keys = exportManifests.keySet();
    	for (Iterator<String> itKeys = keys.iterator(); itKeys.hasNext(); )
     	{
    		String key = itKeys.next();
    		ExportManifestEditor emf = exportManifests.get(key);
    		if (emf == editor) {
    			exportManifests.remove(key);
    			foundAndRemovedExportManifestEditor = true;
    			break;
    		}
    	}
    	return(foundAndRemovedExportManifestEditor);
    }

    //--------------------------------------------------------------------------
    public ExportManifestEditor removeExportManifestEditor(String exportManifest) {
    	// Returns the removed editor, or null when none was registered for the path.
    	return(exportManifests.remove(exportManifest));
    }
}
