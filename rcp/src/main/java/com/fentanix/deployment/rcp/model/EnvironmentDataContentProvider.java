/*
 * Feeds a table viewer with rows of environment data taken from a HalfMap model. The dispose and
 * inputChanged methods do nothing, so getElements rebuilds the rows on every call.
 */
package com.fentanix.deployment.rcp.model;

import com.fentanix.deployment.common.HalfMap;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class EnvironmentDataContentProvider implements
        IStructuredContentProvider {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() {
        // we do nothing

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
     * java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // We perform no actions

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        
        // The viewer's input must be a HalfMap; any other input throws ClassCastException.
        HalfMap envData = (HalfMap)inputElement;

        // Each entry of the working copy becomes one table element.
        return envData.createWorkingCopyOfEnvData();

    }
}
