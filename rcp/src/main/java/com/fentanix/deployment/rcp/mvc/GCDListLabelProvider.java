package com.fentanix.deployment.rcp.mvc;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels of the results table in AddAssetsDlg. Column 0 shows the node's icon and name; the other
 * columns show Node.getNodeDetails, the values AddAssetsSorter sorts on.
 */
public class GCDListLabelProvider extends WorkbenchLabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		return (columnIndex == 0) ? getImage(element) : null;
	}

	public String getColumnText(Object element, int columnIndex) {
		return (columnIndex == 0) ? getText(element) : ((Node) element).getNodeDetails(columnIndex);
	}
}
