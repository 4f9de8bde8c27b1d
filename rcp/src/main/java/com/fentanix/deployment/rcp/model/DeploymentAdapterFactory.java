/*
 * Supplies the workbench with one shared IWorkbenchAdapter for every ITreeNodeAdapter model
 * object, so trees and labels in the UI can show those nodes. The adapter passes parent, children,
 * label and icon requests straight to the node, translating resource-id labels through Messages.
 * getAdapter hands out the shared instance only when a workbench adapter is requested for a tree
 * node.
 */
package com.fentanix.deployment.rcp.model;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class DeploymentAdapterFactory implements IAdapterFactory {
    
    /*
     * Workbench adapter shared by all ITreeNodeAdapter model objects.
     */
    private IWorkbenchAdapter TreeNodeAdapter = new IWorkbenchAdapter(){

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.ui.model.IWorkbenchAdapter#getParent(java.lang.Object)
         */
        public Object getParent(Object o) {
            // The casts here and in getImageDescriptor and getChildren assume a tree node; any
            // other object raises ClassCastException.
            return ((ITreeNodeAdapter)o).getParent();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.ui.model.IWorkbenchAdapter#getLabel(java.lang.Object)
         */
        public String getLabel(Object o) {
            // Unlike the other methods, a non-node argument returns an explanatory string instead
            // of throwing.
            if(o instanceof ITreeNodeAdapter) {
                ITreeNodeAdapter.Label label = ((ITreeNodeAdapter)o).getLabel();
                if (label.labelType == ITreeNodeAdapter.LabelType.LABEL_RESOURCE_ID) {
                    return Messages.getString(label.labelValue);
                }
                else {
                    return label.labelValue;
                }
            }
            else return "Argument to IWorkbenchAdapter.getLabel must be ITreeNodeAdapter not "+o.getClass().toString();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.ui.model.IWorkbenchAdapter#getImageDescriptor(java.lang.Object)
         */
        public ImageDescriptor getImageDescriptor(Object o) {
            // Builds the icon name as getIconId plus ".gif", the same rule DeployEditorInput uses.
            String iconFile = ((ITreeNodeAdapter)o).getIconId() + ".gif";
            return Plugin.getImageDescriptorNoPath(iconFile);          
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.ui.model.IWorkbenchAdapter#getChildren(java.lang.Object)
         */
        public Object[] getChildren(Object o) {
            return ((ITreeNodeAdapter)o).getChildren();
        }
    };
   

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object, java.lang.Class)
     */
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Object adaptableObject, Class adapterType) {

        // Any other adapter type is refused, and so is any object that is not a tree node, both by
        // returning null.
        if(adapterType != IWorkbenchAdapter.class) return null;
        if(adaptableObject instanceof ITreeNodeAdapter) return TreeNodeAdapter;
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    @SuppressWarnings("rawtypes")
    public Class[] getAdapterList() {

        // Lists the one adapter type this factory can produce, matching the check in getAdapter.
        Class[] elist = {IWorkbenchAdapter.class };
        return elist;
     }

    public IWorkbenchAdapter getTreeNodeAdapter() {
        return TreeNodeAdapter;
    }
}
