/*
 * Supplies the workbench with one shared IWorkbenchAdapter for Node objects, so tree viewers can
 * ask for children, images, labels and parents. Each adapter method casts its argument to Node and
 * delegates to it. getChildren also shows a wait cursor on the add-assets dialog while the
 * children load.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class AdapterFactory implements IAdapterFactory {

	private IWorkbenchAdapter nodeAdapter = new IWorkbenchAdapter() {

		public Object[] getChildren( Object o )
		{
			Object[] children = null;
			Shell shell = null;
			Cursor current = null;
			Cursor wait = null;
			AddAssetsDlg dlg = ((Node)o).getAddAssetsDlg();
			if( dlg != null ){
				shell = dlg.getShell();
				current = shell.getCursor();
				// The wait cursor is created only when the node has an add-assets dialog. The
				// finally block restores the old cursor and disposes the wait cursor even when
				// getChildren throws.
				wait = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );
				shell.setCursor(wait);
			}
			try{
				children = ((Node)o).getChildren();
			}
			finally{
				// freeing up resources
				if( shell != null ){
					shell.setCursor( current );
					wait.dispose();
				}
			}
			return children;
		}

		public ImageDescriptor getImageDescriptor( Object o )
		{
			return ((Node)o).getImageDescriptor( o );
		}

		public String getLabel( Object o )
		{
			return ((Node)o).getName();
		}

		public Object getParent( Object o )
		{
			return ((Node)o).getParent();
		}
	};
	
    public Object getAdapter( Object adaptableObject, Class adapterType )
    {
        // Any other adapter type, or an object that is not a Node, yields null.
        if ( (adapterType == IWorkbenchAdapter.class) && (adaptableObject instanceof Node) ) {
            return nodeAdapter;
        }
        else {
            return null;
        }
    }

    public Class[] getAdapterList()
    {
        return new Class[] { IWorkbenchAdapter.class };
    }

}
