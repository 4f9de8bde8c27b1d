/*
 * Orders rows of the add-assets table: folders are kept apart from other nodes, then rows compare
 * on the selected column, with columns 5 and 7 compared as Date values and all others by their
 * detail text.
 */
package com.fentanix.deployment.rcp.dialog;

import com.fentanix.deployment.rcp.mvc.FolderNode;
import com.fentanix.deployment.rcp.mvc.Node;

import java.util.Date;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class AddAssetsSorter extends ViewerSorter {

  private int sortDir = 1;
  private int sortCol = 0;

  /**
   * Choosing the current column again flips the direction; choosing a new column makes it current
   * and resets the order to ascending.
   */
  public void doSort(int column) {
    if (sortCol == column) {
      sortDir = -sortDir;
    }
    else {
      sortDir = 1;
      sortCol = column;
    }
  }

  /**
   * The folder rule is multiplied by sortDir too, so folders come first ascending and last
   * descending; two folders or two non-folders fall through to the column comparison.
   */
  public int compare(Viewer viewer, Object node1, Object node2) {

    // Sort the folders first and then the non-folders.
    if (node1 instanceof FolderNode && !(node2 instanceof FolderNode))
      return -sortDir;
    else if (!(node1 instanceof FolderNode) && node2 instanceof FolderNode)
      return sortDir;

    // Sort the nodes or the details.
    switch (sortCol) {
    // Columns holding date values.
    case 5:
    case 7:
      return ((Date) ((Node) node1).getNodeValue(sortCol)).compareTo((Date) ((Node) node2).getNodeValue(sortCol)) * sortDir;
    default:
      return ((Node) node1).getNodeDetails(sortCol).compareTo(((Node) node2).getNodeDetails(sortCol)) * sortDir;
    }

  }

}
