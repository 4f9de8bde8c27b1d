package com.fentanix.deployment.rcp.action;

import com.fentanix.deployment.common.EnvironmentList;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Base class for the deployment actions; tracks the tree selection to set the action's enablement.
 */
public abstract class DeployAction_Base extends Action implements ISelectionListener
{

	public enum Location {TOP_LEVEL, CONTEXT_MENU};
	
    final protected IWorkbenchWindow window;
    protected  IStructuredSelection selection;
    
    private boolean isSelectionAgnostic;
    private Location location;
    
	/**
	 * Actions that are not selection agnostic register as selection listeners here, and dispose()
	 * removes them under the same flag. The action ID is set both as the id and as the definition
	 * id.
	 */
	public DeployAction_Base(IWorkbenchWindow workbenchWindow, String unlocalizedMenuStringBundleKey, String toolTip, String actionID, String iconResourceId,
		boolean selectionAgnostic, Location location)
	{
      	super();
      	isSelectionAgnostic = selectionAgnostic;
      	this.location = location;
 
      	this.window = workbenchWindow;
      	this.setText( unlocalizedMenuStringBundleKey );

		if( toolTip != null )
			this.setToolTipText( toolTip );
		
		if( actionID!=null ) {
			this.setId(actionID);
			this.setActionDefinitionId(actionID);
		}
			
			
      	// Set icon for action.
      	if ( iconResourceId != null )
      	{
			// Names already ending in .png, .gif or .jpg are used as given. Any other name gets
			// ".gif" appended, so "copy_icon" loads "copy_icon.gif".
			if ( iconResourceId.endsWith(".png") || iconResourceId.endsWith(".gif") || iconResourceId.endsWith(".jpg") )
				this.setImageDescriptor( Plugin.getImageDescriptorNoPath( iconResourceId ) );
			else
				this.setImageDescriptor( Plugin.getImageDescriptorNoPath( iconResourceId + ".gif" ) );
      	}
      	
      	// Listening for tree selections to set the enablement of the action.
      	if ( !selectionAgnostic)
      		window.getSelectionService().addSelectionListener(this);
	}

	/**
	 * Get the workbench window.  This may be used by subclasses to build a dialog
	 * object for a Dialog Open() call.
	 * 
	 * @return the workbench window of this action
	 */
	protected IWorkbenchWindow getWorkbenchWindow()
	{
		return window;
		
	}
	
	 /**
	  * The listener is removed only when the constructor added it. Both steps depend on the same
	  * isSelectionAgnostic flag.
	  */
	 public void dispose() {
	     if ( !isSelectionAgnostic )
	     {
		     // Clear out of the selection service.
	     	window.getSelectionService().removeSelectionListener(this);
	     }
	 }

	/**
	 * Enable the action if the selected node is 'visible' (meaning the menu item is enabled), etc.
	 * 
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection incoming)
	{
		IStructuredSelection newSelection = null;
		ITreeNodeAdapter newSelectedNode = null;
		
		if ( incoming instanceof IStructuredSelection )
		{
			newSelection = (IStructuredSelection) incoming;
			
			// Only a selection of exactly one ITreeNodeAdapter counts as a node. An empty
			// selection, a multiple selection or a foreign object leaves newSelectedNode null.
			if ( newSelection.size() == 1 )
			{
				Object selectedObj = newSelection.getFirstElement();
				if ( selectedObj instanceof ITreeNodeAdapter )
					newSelectedNode = (ITreeNodeAdapter)newSelection.getFirstElement();
			}
		}

		// When the selection represents one tree node then enable or disable the action the node.
		if ( newSelectedNode != null )
		{
			// Subclasses read selection.getFirstElement() in run(), so it is stored only when it
			// holds a single node.
			selection = newSelection;
			
			boolean enabled = isEnabledOnNode(newSelectedNode);
			setEnabled( enabled );
		}
		else
		{
			// Check if this is the delete action.
			if( newSelection!=null && this instanceof DeployAction_Delete) {
				// For the delete action a selection that is not a single node stays enabled unless
				// any element is a SourceDestPairList or EnvironmentList.
				boolean enabled = true;
				
				for(@SuppressWarnings("rawtypes") Iterator iter = newSelection.iterator(); iter.hasNext();) { 
					  Object obj = iter.next();
					  if(obj instanceof SourceDestPairList || obj instanceof EnvironmentList) {
					    enabled = false;
					    break;
					  } 
				}

				selection = newSelection;
				setEnabled(enabled);
				
				return;
			}
			else {
				// With no single node selected, the stored selection is dropped so it cannot keep
				// a node from an earlier event.
				selection = null;
						
				// A top-level item defers to the subclass hook, while a context menu item is
				// always disabled here.
				if ( isTopLevel() )
					setEnabled( isTopMenuEnabledWithNoTreeSelection() );
				else
					setEnabled( false );
			}
		}		
	}
	
	/**
	 * The basic rule, a <code>DeployAction</code> is enabled when this is true:
	 * 
	 * {@link #isVisibleOnNode(ITreeNodeAdapter) node)};
	 *
	 */
	protected boolean isEnabledOnNode( ITreeNodeAdapter node )
	{
		return isVisibleOnNode( node );
	}
	
	/**
	 * If the action is a top-level menu item and no node is selected in the tree, this method
	 * indicates if the menu item is 'enabled' or not.  
	 * @return true if the subclass wants the 'no tree selection' menu item enabled;
	 * 		false otherwise (which is the default behavior).
	 */
	protected boolean isTopMenuEnabledWithNoTreeSelection()
	{
		return false;
	}
	
	protected boolean isTopLevel()
	{
		if ( location == Location.TOP_LEVEL )
			return true;
		
		return false;
	}

	/**
	 * Return true if the action's menu/toolbar item should be visible when
	 * the supplied 'node' has been selected in the tree view.  Further enablement
	 * rules may be applied by {@link #selectionChanged(IWorkbenchPart, ISelection)}.
	 * 
	 * @param node the node selected in the tree view.
	 * @return true if the menu/toolbar item is visible.
	 */
	abstract public boolean isVisibleOnNode( ITreeNodeAdapter node );
	
 	/**
 	 * Called when the user selects the menu item.  This default implementation
 	 * displays an information message naming the action.
 	 * 
 	 * Override this with your real implementation.
 	 */
 	@Override
 	public void run()
	{
 		msg(
			Messages.DeployAction_Base_0,
			NLS.bind(Messages.DeployAction_Base_1,
				getText())
			);
	}

	protected void msg( String label, String msg )
	{
    	// Nothing is shown when there is no window. An exception raised while opening the
    	// information dialog is reported in an error dialog that shows its message.
    	try
		{
    		if( window!=null )
        		Plugin.openDialog( Plugin.DlgType.INFORMATION, label, msg );
    	}
    	catch( Exception ex )
		{
    		Plugin.openDialog( Plugin.DlgType.ERROR, Messages.SharedLabel_Error,NLS.bind(Messages.DeployAction_Base_3, ex.getMessage()));
    	}
	}
}
