/*
 * Wraps a deployment tree node so the workbench can open it in an editor. The constructor computes
 * three values once from the node's label and its parents: a display name, a slash-separated path
 * held in toolTip, and an icon file name. getName and getToolTipText both return the display name,
 * while equals compares the stored paths, so two inputs built for nodes with the same path count
 * as the same input. getFilename reads the data file from the wrapped model, depending on its
 * concrete type.
 */
package com.fentanix.deployment.rcp.model;

import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.common.HalfMap;
import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Wraps an ITreeNodeAdapter to provide an IEditorInput model to the IEditorPart.
 */
public class DeployEditorInput implements IEditorInput {

    private String displayName;
    private String toolTip;
    private String iconFile;
    /**
     * Wrapped node; getModel and getFilename read it, and the three strings above are derived from
     * it only once, in the constructor.
     */
    private ITreeNodeAdapter model;

    public DeployEditorInput(ITreeNodeAdapter model) {

        this.model = model;
        displayName = getDisplayName(model);
        // getUniqueName fills a fresh buffer from the root down; for example, a node "B" under a
        // parent "A" yields "A/B".
        toolTip = getUniqueName(model, new StringBuilder()).toString();
        // The icon name is the node's icon id plus ".gif"; for example, an id "env" gives
        // "env.gif", which getImageDescriptor resolves later.
        iconFile = model.getIconId() + ".gif";
    }

    public String getFilename() {
        // HalfMap is tested first, then DataMap; any other node type gets the fixed text "Unknown
        // File" rather than null.
        if (model instanceof HalfMap) {
            HalfMap halfMap = (HalfMap) model;
            return halfMap.getDataFileName();
        }
        else if (model instanceof DataMap) {
            DataMap dataMap = (DataMap) model;
            return dataMap.getDataFilePath();
        }
        else {
            return "Unknown File";
        }
    }

    private String getDisplayName(ITreeNodeAdapter model) {
        ITreeNodeAdapter.Label label = model.getLabel();
        // Only resource-id labels are translated through Messages; string labels are returned as
        // they are.
        if (label.labelType == ITreeNodeAdapter.LabelType.LABEL_RESOURCE_ID) {
            // name would be "parent(child)"
            ITreeNodeAdapter parent = (ITreeNodeAdapter) model.getParent();
            if (parent != null) {
                String parentName;
                String childName;
                ITreeNodeAdapter.Label parentLabel = parent.getLabel();
    
                // The parent's label can be of either type, so it is resolved on its own, while
                // the child is known here to be a resource id.
                if (parentLabel.labelType == ITreeNodeAdapter.LabelType.LABEL_STRING) {
                    parentName = parentLabel.labelValue;
                }
                else {
                    parentName = Messages.getString(parentLabel.labelValue);
                }
                childName = Messages.getString(label.labelValue);
                // The parent and child names are bound into the localized DeployEditorInput_0
                // pattern; String.format with "%1$s" just yields each name's string form.
                return NLS.bind(Messages.DeployEditorInput_0, String.format("%1$s", parentName), String.format("%1$s", childName));
            }
            else {
                // only the child portion
                return Messages.getString(label.labelValue);
            }
        }
        else {
            return label.labelValue;
        }
    }

    /*
     * Build a name that is unique across the entire deployment.
     */
    private StringBuilder getUniqueName(ITreeNodeAdapter model, StringBuilder buf) {
        // Build the model name beginning at the root, keeping track
        // of the parent level relationships.
        ITreeNodeAdapter parent = (ITreeNodeAdapter) model.getParent();
        // Recursion reaches the root first, so the names are appended root to leaf, with "/" added
        // after each ancestor.
        if (parent != null) {
            getUniqueName(parent, buf);
            buf.append("/");
        }
        ITreeNodeAdapter.Label label = model.getLabel();
        if (label.labelType == ITreeNodeAdapter.LabelType.LABEL_RESOURCE_ID) {
            buf.append(Messages.getString(label.labelValue));
        }
        else {
            buf.append(label.labelValue);
        }
        return buf;
    }
    
    /**
     * Equality rests only on the path built by getUniqueName, so editor inputs for different node
     * objects with identical label paths compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEqual;
        
        if (this == obj) isEqual = true;
        else if (obj == null) isEqual = false;
        else if (getClass() != obj.getClass()) isEqual = false;
        else {
            DeployEditorInput other = (DeployEditorInput) obj;
            isEqual = toolTip.equals(other.toolTip);
        }
        return isEqual;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorInput#exists()
     */
    public boolean exists() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorInput#getImageDescriptor()
     */
    public ImageDescriptor getImageDescriptor() {
        // Loads the image from the icon file name computed in the constructor.
        return Plugin.getImageDescriptorNoPath(iconFile);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorInput#getName()
     */
    public String getName() {
        return displayName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorInput#getPersistable()
     */
    public IPersistableElement getPersistable() {
        // Returning null means the workbench does not save this input for restoring editors in a
        // later session.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IEditorInput#getToolTipText()
     */
    public String getToolTipText() {
        return displayName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.IAdaptable#getAdapter(java.lang.Class)
     */
    @SuppressWarnings("rawtypes")
    public Object getAdapter(Class adapter) {
        return null;
    }

    public ITreeNodeAdapter getModel() {
        return model;
    }

}
