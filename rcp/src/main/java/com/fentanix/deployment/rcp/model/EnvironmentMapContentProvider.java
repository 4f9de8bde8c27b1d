package com.fentanix.deployment.rcp.model;

import com.fentanix.deployment.common.DataMap;
import com.fentanix.deployment.rcp.Messages;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Shows a DataMap as alternating rows: a source codeword definition followed by its paired
 * destination.
 */
public class EnvironmentMapContentProvider implements IStructuredContentProvider {
    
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
    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
        
        // inputElement is actually the DataMap model object
        DataMap envMap = (DataMap)inputElement;
        ArrayList<Object> mapData = new ArrayList<Object>();
        // Source and destination lists are paired by index. Destination data needs at least as
        // many entries as source data; extra destination entries are not shown. For example, 3
        // sources give 6 rows.
        for(int i=0;i<envMap.getSourceData().size();i++) {
            // add a source codeword definition
            mapData.add(getGlobalizedRowData(envMap.getSourceData().get(i)));
            // add the paired destination codeword definition
            mapData.add(getGlobalizedRowData(envMap.getDestinationData().get(i)));
        }

        return mapData.toArray();

    }
    
    /**
     *  
     * @param al an environment map codeword definition.
     * @return The same values as the input array except that a first column of "Source"
     * or "Destination" is replaced by its localized text.
     */
    private ArrayList<String> getGlobalizedRowData(ArrayList<String> al ) {
        // A new list is built so the model row keeps its untranslated first column.
        ArrayList<String> oal = new ArrayList<String>();
        
        // The row must have at least one element.
        String element = al.get(0); 
        if("Source".equals(element)) {
            element = Messages.EnvironmentMapContentProvider_0;
        }
        if("Destination".equals(element)) {
            element = Messages.EnvironmentMapContentProvider_1;
        }
        
        oal.add(element);
        // Columns after the first are copied unchanged.
        for(int i=1;i<al.size();i++) {
            oal.add(al.get(i));
        }
        
        return oal;
    }
}
