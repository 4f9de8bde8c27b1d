package com.fentanix.deployment.rcp.editor;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Edits one table cell with a drop-down of destination labels. Choosing, typing and confirming,
 * leaving focus or pressing Escape disposes the combo, and the dispose listener then maps, unmaps
 * or restores the row and updates the shared maps.
 */
public class ComboBoxHandler extends DataMapCellHandler
  implements Runnable
{
  protected static final BaseLogger logger = BaseLogger.getBaseLogger(ComboBoxHandler.class, SubSystem.FDM);

  /**
   * Bit values combined with | into actionFlag. CANCEL_MAP is zero, so it can only be tested by
   * equality, never with &.
   */
  protected static final int CANCEL_MAP = 0;
  protected static final int MAP_TO_NEW_DEST = 1;
  protected static final int MOVE_ALL_FROM_OLD_DEST = 2;
  protected static final int UNMAP_ALL_FROM_NEW_DEST = 4;
  protected static final int UNMAP_FROM_OLD_DEST = 8;
  protected static final int UNMAP_ALL_FROM_OLD_DEST = 16;

  /**
   * Plain values for action, not bit flags.
   */
  protected static final int UNCHANGED = 0;
  protected static final int CHANGED = 1;
  protected static final int UNMAPPED = 2;

  protected int action = 0;
  protected Combo combo = null;
  protected TableItem tableItem = null;
  protected int tableColumn = -1;

  protected int actionFlag = 0;
  protected ArrayList<String> originalText = null;
  protected ArrayList<String> sourceRow = null;
  protected ArrayList<String> oldDestRow = null;
  protected ArrayList<String> newDestRow = null;
  protected String newLabel = null;

  protected boolean somethingIsDirty;
  protected String userTypeTag = Messages.DataMapEditor_Principal_Type_User;
  protected String groupTypeTag = Messages.DataMapEditor_Principal_Type_Group;
  protected ComboBoxHandler comboBoxHandler = null;

  ComboBoxHandler()
  {
    super();
  }

  protected void init(DirtyStateHandler owner, SharedData sd, Table table, TableItem tableItem, int tableColumn)
  {
    super.init(owner, sd, table);
    // Inside the anonymous listeners "this" is the listener, so this field carries the handler
    // that asyncExec runs to return focus.
    this.comboBoxHandler = this;

    // Create the TableEditor if it has not been created.
    if (sd.editor == null)
    {
      // The editor must have the same size as the cell.
      sd.editor = new TableEditor(table);
      sd.editor.horizontalAlignment = SWT.LEFT;
      sd.editor.grabHorizontal = true;
    }

    // Save the data that we need for comparison to determine
    // if we have actually selected a new entry in the combo.
    this.tableItem = tableItem;
    this.tableColumn = tableColumn;

    // save the original contents of the cell so that we can use them if we cancel or unmap
    backupTableItem();

    // preserve the table's state so that we can restore it if we cancel or unmap
    somethingIsDirty = owner.isDirty();

    // Create the combo.
    combo = new Combo(table, SWT.FLAT | SWT.BORDER | SWT.DROP_DOWN);

    combo.addSelectionListener(new SelectionListener()
    {

      @Override
      public void widgetDefaultSelected(SelectionEvent e)
      {
        logger.debug("Widget Default Selected");
        widgetSelected(e);
      }

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        logger.debug("Widget Selected");
        if (!combo.isDisposed())
        {
          // dispose on selection
          logger.debug("Calling dispose");
          combo.dispose();
          logger.debug("Done calling dispose");
        }
      }
    });

    combo.addDisposeListener(new DisposeListener()
    {
      // Update action and tableItem
      @Override
      public void widgetDisposed(DisposeEvent e)
      {
        // notes:
        //   * tableItem gets updated by
        //       * restoreTableItem()
        //       * unmapTableItem()
        //       * mapTableItem()
        logger.debug("wd - tableItem.getText: " + tableItem.getText());
        logger.debug("wd - combo.getText: " + combo.getText());
        int sel = combo.getSelectionIndex();
        logger.debug("wd - combo.getSelectionIndex: " + sel);
        logger.debug("wd - combo.getItem(combo.getSelectionIndex): " + ((sel<0) ? "None" : combo.getItem(combo.getSelectionIndex())));
        // we are actually disposing:
        switch (combo.getSelectionIndex())
        {
          case -1:
            restoreTableItem();
            break;
          case 0:
            // the blank entry unmaps the row
              unmapTableItem();
            break;
          default:
            mapTableItem();
            break;
        }

        handleAction();

        // shift focus back to the table
        Display.getDefault().asyncExec(comboBoxHandler);
      }
    });

    combo.addFocusListener(new FocusListener()
    {

      @Override
      public void focusGained(FocusEvent event)
      {
        logger.debug("Focus Gained");
      }
      @Override
      public void focusLost(FocusEvent event)
      {
        // Commit the typed text and close the editor when focus leaves the combo. Under GTK the
        // open drop-down list takes the focus, which is no leave.
        logger.debug("Focus Lost");
        if (!combo.isDisposed() && !combo.getListVisible())
        {
          // select the entry matching the typed text
          combo.select(combo.indexOf(combo.getText().trim()));

          tableItem.setText(tableColumn, combo.getText().trim());
          // dispose on change of focus                      
          combo.dispose();
        }
      }
    });

    combo.addKeyListener(new KeyListener()
    {

      @Override
      public void keyPressed(KeyEvent event)
      {
        logger.debug("kp - tableItem.getText: " + tableItem.getText());
        logger.debug("kp - combo.getText: " + combo.getText());
        int sel = combo.getSelectionIndex();
        logger.debug("kp - combo.getSelectionIndex: " + sel);
        logger.debug("kp - combo.getItem(combo.getSelectionIndex): " + ((sel<0) ? "None" : combo.getItem(combo.getSelectionIndex())));
        char ch = event.character;
        switch (ch)
        {
          case '\n':  // Enter pressed
            logger.debug("keyPressed: LF");
            break;
          case '\r':  // Return pressed
            logger.debug("keyPressed: CR");
            break;
          case '\t':  // Tab pressed
            logger.debug("keyPressed: TAB");
            break;
          case '\u001b':  // ESC pressed
            logger.debug("keyPressed: ESC");
            break;
          default:
            logger.debug("keyPressed: " + Integer.toHexString(ch));
            break;
        }
        if (ch == '\u001b')
        {
          // Cancel editing on escape
          combo.clearSelection();
          if (!combo.isDisposed())
          {
            combo.dispose();
          }
        }
      }

      @Override
      public void keyReleased(KeyEvent event)
      {
        logger.debug("kr - tableItem.getText: " + tableItem.getText());
        logger.debug("kr - combo.getText: " + combo.getText());
        int sel = combo.getSelectionIndex();
        logger.debug("kr - combo.getSelectionIndex: " + sel);
        logger.debug("kr - combo.getItem(combo.getSelectionIndex): " + ((sel<0) ? "None" : combo.getItem(combo.getSelectionIndex())));

        char ch = event.character;
        switch (ch)
        {
          case '\n': // LF
            logger.debug("keyReleased: LF");
            break;
          case '\r': // CR
            logger.debug("keyReleased: CR");
            break;
          case '\u001b':  // ESC
            logger.debug("keyReleased: ESC");
            break;
          case '\0': // NUL
            logger.debug("keyReleased: NUL");
            break;
          default:
            logger.debug("keyReleased: " + Integer.toHexString(ch));
            break;
        }

        // only set the table item text if the return key was pressed, else
        // we could damage the combo box selection.
        if (ch == '\r' || ch == '\n')
        {
          // select the entry matching the typed text
          combo.select(combo.indexOf(combo.getText().trim()));

          tableItem.setText(tableColumn, combo.getText().trim());
          if (!combo.isDisposed())
          {
            combo.dispose();
          }
        }
      }
    });

// Get the text from the table Item to the Combox
    String original = tableItem.getText(tableColumn);
    // the placeholder marks an unmapped cell, show it as blank
    if (original.equals("###"))
    {
      original = "";
    }

// Get the boxes into the table (set default visible count to something useful)
    long debugStartTime = System.currentTimeMillis();
    // The list is rebuilt only when there is no cached list or the column differs; otherwise the
    // cached array from SharedData is returned.
    String[] list = getComboList(sd.sortedDestHalfMapData, tableColToDestCol(tableColumn));
    logger.debug("Data retrieval time (msecs): "+(System.currentTimeMillis()-debugStartTime));

    debugStartTime = System.currentTimeMillis();
    combo.setItems(list);
    logger.debug("Set item time (msecs): "+(System.currentTimeMillis()-debugStartTime));
    // Select first, then set the text, so the original value is shown even when it is not in the
    // list.
    combo.select(combo.indexOf(original));
    combo.setText(original);
    combo.setForeground(tableItem.getForeground());
    combo.setBackground(tableItem.getBackground());
    combo.setVisibleItemCount(10);

// Make the editor at least as wide as the combo
    sd.editor.minimumWidth = combo.getBounds().width;

// Setting the editor and the focus at the end lets us avoid some ordering problems
    sd.editor.setEditor(combo, tableItem, tableColumn);
    combo.setFocus();
    // Under GTK the list opens only once the mouse press that made the combo is done.
    Display.getDefault().asyncExec(new Runnable()
    {
      @Override
      public void run()
      {
        if (!combo.isDisposed())
          combo.setListVisible(true);
      }
    });

    logger.debug("Init done");
  }


  private void handleAction()
  {
    switch (action)
    {
      case CHANGED:
          updateMaps();
          owner.setIsDirty(true);
        break;
      case UNCHANGED:
        // tableColToDestCol lines up with the backup layout: the dest label column reads index 0,
        // and column 3 reads index 1, column 5 index 2.
        tableItem.setText(tableColumn, originalText.get(tableColToDestCol(tableColumn)));
        // Put back the dirty state saved in init, so that a cancelled edit does not mark the
        // editor dirty.
        owner.setIsDirty(somethingIsDirty);
        break;
      case UNMAPPED:
          actionFlag = UNMAP_FROM_OLD_DEST;
          updateMaps();
          owner.setIsDirty(true);
        break;
      default:
    }
  }

  protected void updateMaps()
  {
    // Row ids are at index 1. A missing row gives an empty id, which matches no key in
    // mappedDestIds.
    String sourceId = (sourceRow == null) ? "" : sourceRow.get(1);
    String oldDestId = (oldDestRow == null) ? "" : oldDestRow.get(1);
    String newDestId = (newDestRow == null) ? "" : newDestRow.get(1);

    // Handle removing all mappings from the new destination
    if ((actionFlag & UNMAP_ALL_FROM_NEW_DEST) != 0)
    {
      // We are taking mappings from the new destination, but we're not remapping them
      for (ArrayList<String> newSrcRow : getRowsFromMap(sd.mappedDestIds, newDestId))
      {
        String newSrcId = newSrcRow.get(1);
        // In rows kept in mappedDestIds the label compared here is the last element.
        String newSrcLabel = newSrcRow.get(newSrcRow.size() - 1);
        if (newLabel.equals(newSrcLabel))
        {
          // unmap label from other source
          newSrcRow.set(newSrcRow.size() - 1, "");
          removeLabelFromMap(sd.sourceLabels, newSrcLabel, newSrcId);
        }
        // unmap other rows from same dest
        unmapTableDestRow(newSrcId, newSrcLabel.equals(newLabel));
      }
      // Unmap the destination label
      if (!newLabel.equals(newDestRow.get(0)))
      {
        removeLabelFromMap(sd.destLabels, newDestRow.get(0), newDestId);
        newDestRow.set(0, "");
      }
      // Drop the key entirely so isMapped reports the destination as free.
      sd.mappedDestIds.remove(newDestId);
    }
    // Handle removing mappings from the old destination
    if ((actionFlag & UNMAP_FROM_OLD_DEST) != 0)
    {
      // Unmap the source row from the old destination
      for (ArrayList<String> oldSrcRow : getRowsFromMap(sd.mappedDestIds, oldDestId))
      {
        String oldSrcId = oldSrcRow.get(1);
        if (oldSrcId.equals(sourceId))
        {
          String oldSrcLabel = oldSrcRow.get(oldSrcRow.size() - 1);
          // unmap source label from old source row if it matches the newLabel
          if (newLabel != null && newLabel.equals(oldSrcLabel))
          {
            oldSrcRow.set(oldSrcRow.size() - 1, "");
            removeLabelFromMap(sd.sourceLabels, oldSrcLabel, oldSrcId);
          }
          if ((newLabel == null) || newLabel.equals(oldDestRow.get(0)))
          {
            // unmap old destination label if we reuse it or don't map to a new dest
            removeLabelFromMap(sd.destLabels, oldDestRow.get(0), oldDestId);
            oldDestRow.set(0, "");
          }
          // unmap source row
          unmapTableDestRow(oldSrcId, oldSrcLabel.equals(newLabel));
          removeRowFromMap(sd.mappedDestIds, oldDestId, oldSrcId);
          // Stop after the first matching source row. removeRowFromMap changes the list this loop
          // walks, so going on would throw ConcurrentModificationException.
          break;
        }
      }
    }
    else if ((actionFlag & UNMAP_ALL_FROM_OLD_DEST) != 0)
    {
      for (ArrayList<String> oldSrcRow : getRowsFromMap(sd.mappedDestIds, oldDestId))
      {
        String oldSrcId = oldSrcRow.get(1);
        String oldSrcLabel = oldSrcRow.get(oldSrcRow.size() - 1);
        if (newLabel.equals(oldSrcLabel))
        {
          // unmap label from other source
          oldSrcRow.set(oldSrcRow.size() - 1, "");
          removeLabelFromMap(sd.sourceLabels, oldSrcLabel, oldSrcId);
        }
        // unmap other rows from same dest
        unmapTableDestRow(oldSrcId, oldSrcLabel.equals(newLabel));
      }
      // Unmap the destination label
      sd.mappedDestIds.remove(oldDestId);
      if (newLabel.equals(oldDestRow.get(0)))
      {
        removeLabelFromMap(sd.destLabels, oldDestRow.get(0), oldDestId);
        oldDestRow.set(0, "");
      }
    }
    // Handle mapping the sources to the new destination
    if (((actionFlag & MAP_TO_NEW_DEST) != 0) && (newLabel != null))
    {
      // We are always mapping the source row to the new destination
      if (!newLabel.equals(newDestRow.get(0)))
      {
        addLabelToMap(sd.destLabels, newLabel, newDestId);
        newDestRow.set(0, newLabel);
      }
      if (!newLabel.equals(sourceRow.get(0)))
      {
        addLabelToMap(sd.sourceLabels, newLabel, sourceId);
        sourceRow.set(0, newLabel);
      }
      // Map source row
      mapTableDestRow(sourceId, newLabel, newDestRow);
        // The Map includes an ArrayList for each destination.
        // The ArrayList contains an ArrayList for each source
        // mapped to the destination.
      addRowToMap(sd.mappedDestIds, newDestId, sourceRow);
    }
    else if ((actionFlag & MOVE_ALL_FROM_OLD_DEST) != 0)
    {
      for (ArrayList<String> oldSrcRow : getRowsFromMap(sd.mappedDestIds, oldDestId))
      {
        String oldSrcId = oldSrcRow.get(1);
        String oldSrcLabel = oldSrcRow.get(oldSrcRow.size() - 1);
        if (!newLabel.equals(oldSrcLabel))
        {
          addLabelToMap(sd.sourceLabels, newLabel, oldSrcId);
          oldSrcRow.set(0, newLabel);
        }
        mapTableDestRow(oldSrcId, newLabel, newDestRow);
          // The Map includes an ArrayList for each destination.
          // The ArrayList contains an ArrayList for each source
          // mapped to the destination.
        addRowToMap(sd.mappedDestIds, newDestId, oldSrcRow);
      }
      // Map the destination label to ourself if it is not already
      if (!newLabel.equals(newDestRow.get(0)))
      {
        addLabelToMap(sd.destLabels, newLabel, newDestId);
        newDestRow.set(0, newLabel);
      }
    }
  }

  
  private void unmapTableDestRow(String sourceId, boolean clearSrcLabel)
  {
    // Get the table item to be updated
    int rowNum = sd.tableSrcIdIndex.get(sourceId);
    TableItem item = table.getItem(rowNum);

    // Erase the item text
    int columns = table.getColumnCount() - 2;
    for (int i = 3; i < columns; i += 2)
    {
      // If this attribute uses a secure hash, null the row data
      if (sd.secureHash.contains(i))
      {
        item.setData((String.valueOf(i)), null);
      }
      item.setText(i, "###");
    }
    item.setText( sd.destLabelColumn, "");
    if (clearSrcLabel)
    {
      item.setText(sd.sourceLabelColumn, "");
    }
    item.setImage(1, sd.unmappedIconImg);
    // Column 1 text is "1" for unmapped, "2" for mapped and "3" for automapped, alongside the
    // matching icon.
    item.setText(1, "1");
  }

  private void mapTableDestRow(String sourceId, String newLabel, ArrayList<String> newDestRow)
  {
    // Get the table item to be updated
    int rowNum = sd.tableSrcIdIndex.get(sourceId);
    TableItem item = table.getItem(rowNum);

    // Set the item text
    int columns = table.getColumnCount() - 2;
    int i = 3;
    int j = 1;
    while (i < columns)
    {
      // Table column i reads dest row index j: 3 reads 1, 5 reads 2, 7 reads 3.
      String value = newDestRow.get(j);
      // If this attribute uses a secure hash, store the data and substitute the text
      if (sd.secureHash.contains(i))
      {
        item.setData((String.valueOf(i)), value);
        value = Messages.DataMapEditor_HiddenText;
      }
      else if (i == sd.destTypeColumn)
      {
        // Type codes "0" and "1" are shown as the user and group tags; any other value is shown as
        // is.
        if ("0".equals(value))
        {
          value = userTypeTag;
        }
        else if ("1".equals(value))
        {
          value = groupTypeTag;
        }
      }
      item.setText(i, value);
      i += 2;
      ++j;
    }
    item.setText( sd.destLabelColumn, newLabel);
    item.setText( sd.sourceLabelColumn, newLabel);
    item.setImage(1, sd.mappedIconImg);
    item.setText(1, "2");
  }

  private void backupTableItem()
  {
    int columns = tableItem.getParent().getColumnCount() - 2;
    originalText = new ArrayList<String>(columns + 2);
    originalText.add(tableItem.getText(sd.destLabelColumn));
    // Backup layout is the dest label at index 0, then one value per odd column from 3 up to but
    // not including getColumnCount() - 2, then the source label last. With 9 columns that is
    // [destLabel, col3, col5, srcLabel].
    for (int i = 3; i < columns; i += 2)
    {
      String value = tableItem.getText(i);
      if (sd.secureHash.contains(i))
      {
        // For secure-hash columns the cell shows placeholder text, so the real value is taken from
        // the item data keyed by the column number.
        value = (String) tableItem.getData((String.valueOf(i)));
      }
      originalText.add(value);
    }
    originalText.add(tableItem.getText(sd.sourceLabelColumn));
  }

  private void restoreTableItem()
  {
    int columns = tableItem.getParent().getColumnCount() - 2;
    int saveArrayIdx = 0;
    tableItem.setText( sd.destLabelColumn, originalText.get(saveArrayIdx++));
    for (int i = 3; i < columns; ++i, ++i)
    {
      String value = originalText.get(saveArrayIdx++);
      if (sd.secureHash.contains(i))
      {
        tableItem.setData((String.valueOf(i)), value);
        value = Messages.DataMapEditor_HiddenText;
      }
      tableItem.setText(i, value);
    }
    tableItem.setText(sd.sourceLabelColumn, originalText.get(saveArrayIdx));

    // reset flag column based on current status
    if (originalText.get(1).equals("###"))
    {
      tableItem.setImage(1, sd.unmappedIconImg);
      tableItem.setText(1, "1");
    }
    else if (originalText.get(saveArrayIdx).equals(originalText.get(0)))
    {
      tableItem.setImage(1, sd.mappedIconImg);
      tableItem.setText(1, "2");
    }
    else
    {
      tableItem.setImage(1, sd.automappedIconImg);
      tableItem.setText(1, "3");
    }
    this.action = UNCHANGED;
  }

  protected void unmapTableItem()
  {
    String oldDestId = originalText.get(1);
    // Unmapping a row that is already unmapped just restores it.
    if (oldDestId.equals("###"))
    {
      // noop
      restoreTableItem();
      return;
    }
    // tables can be re-sorted under us so get the source to
    // check the labels correctly.
    sourceRow = getSourceRowById(tableItem.getText(2));
    oldDestRow = getDestinationRowById(oldDestId);
    String oldDestLabel = tableItem.getText(sd.destLabelColumn);
    // Checked only when assertions are enabled.
    assert(oldDestRow.get(0).equalsIgnoreCase(oldDestLabel));

    // unmap fields
    int columns = table.getColumnCount() - 2;
    for (int i = 3; i < columns; ++i, ++i)
    {
      // If this attribute uses a secure hash, null the row data
      if (sd.secureHash.contains(i))
      {
        tableItem.setData((String.valueOf(i)), null);
      }
      tableItem.setText(i, "###");
    }
    tableItem.setText( sd.destLabelColumn, "");
    tableItem.setImage(1, sd.unmappedIconImg);
    tableItem.setText(1, "1");

    // signal what to do next action
    this.action = UNMAPPED;
  }

  protected void mapTableItem()
  {
    // Get the selected item in the combo as an ArrayList row from the destination table
    // The combo array list only contains the bottom half of the data
    // so we need to make adjustments to get the selection right.
    int comboRow = (combo.getSelectionIndex() + sd.sortedDestHalfMapData.size()) - combo.getItemCount();
    newDestRow = sd.sortedDestHalfMapData.get(comboRow);

    // tableItem can get re-sorted while the combo is up.
    String oldDestLabel = null;
    String oldDestId = originalText.get(1);
    // Get the old destination row, if there is one
    if (!oldDestId.equals("###"))
    {
      oldDestRow = getDestinationRowById(oldDestId);
      // if the old dest row is equal to the new destination row we have selected the same label
      // and the selection has not really changed
      if (oldDestRow.equals(newDestRow))
      {
        this.action = UNCHANGED;
        return;
      }
      oldDestLabel = originalText.get(0);
      assert(oldDestRow.get(0).equalsIgnoreCase(oldDestLabel));
    }
    else
    {
      oldDestRow = null;
    }

    // tables can be re-sorted under us so get the source to
    // check the labels correctly.
    sourceRow = getSourceRowById(tableItem.getText(2));

    // Check the new and old destinations for possible conflicts when many-to-one is not supported
    actionFlag = checkMapping();
    // We must cancel the whole map because the new destination is already mapped
    if (actionFlag == CANCEL_MAP)
    {
      this.action = UNCHANGED;
      return;
    }

    // Get the source label
    String oldSourceLabel = tableItem.getText(sd.sourceLabelColumn);
    assert(sourceRow.get(0).equalsIgnoreCase(oldSourceLabel));
    // Get the target label for this mapping
    newLabel = getMapLabel(oldSourceLabel, newDestRow.get(0), oldDestLabel);
    // We must cancel the whole map because we can't generate a label
    if ((newLabel == null) || newLabel.isEmpty())
    {
      this.action = UNCHANGED;
      return;
    }
    else 
    {
      // Set the new destination fields into the table row
      int columns = table.getColumnCount() - 2;
      for (int i = 3, j = 1; i < columns; ++j, ++i, ++i)
      {
        String value = newDestRow.get(j);
        // If this attribute uses a secure hash, store the data and substitute the text
        if (sd.secureHash.contains(i))
        {
          tableItem.setData((String.valueOf(i)), value);
          value = Messages.DataMapEditor_HiddenText;
        }
        else if (i == sd.destTypeColumn)
        {
          if ("0".equals(value))
          {
            value = userTypeTag;
          }
          else if ("1".equals(value))
          {
            value = groupTypeTag;
          }
        }
        tableItem.setText(i, value);
      }
      tableItem.setText( sd.sourceLabelColumn, newLabel);
      tableItem.setText( sd.destLabelColumn, newLabel);
      tableItem.setImage(1, sd.mappedIconImg);
      tableItem.setText(1, "2");
      // Deselect the row now that it is decorated properly
      tableItem.getParent().deselectAll();
      this.action = CHANGED;
    }
  }

  /**
   * Returns CANCEL_MAP when the new destination already has a source and many-to-one is not
   * supported. Otherwise it returns MAP_TO_NEW_DEST, plus UNMAP_FROM_OLD_DEST when the old
   * destination is mapped.
   */
  protected int checkMapping()
  {
    String newDestId = (newDestRow == null) ? null : newDestRow.get(1);
    String oldDestId = (oldDestRow == null) ? null : oldDestRow.get(1);
    boolean oldDestIsMapped = (oldDestId == null) ? false : isMapped(oldDestId); 
    boolean newDestIsMapped = (newDestId == null) ? false : isMapped(newDestId); 

    // Fail to map if we can't have more than one source mapped to a destination
    if (newDestIsMapped && !sd.nToOneSupported)
    {
      MessageDialog.openError(Plugin.getShell(), Messages.DataMapEditor_Warning_Title, Messages.DataMapEditor_Warning_DestinationMapped);
      return CANCEL_MAP;
    }
    
    int actionFlag = MAP_TO_NEW_DEST;
    // Build the action flag
    if (oldDestIsMapped)
    {
      actionFlag |= UNMAP_FROM_OLD_DEST;
    }
    return actionFlag;
  }

  private boolean isMapped(String key)
  {
      return sd.mappedDestIds.containsKey(key);
  }

  private boolean isMultiMapped(String key)
  {
    // True only when more than one source row is mapped to the key.
    return (sd.mappedDestIds.containsKey(key) && (sd.mappedDestIds.get(key).size() > 1));
  }

  /**
   * Label precedence: a mapped new destination first, then a multi-mapped old destination, then
   * the source label. A candidate is reused only if it is non-blank, used by at most one
   * destination and used by some source; otherwise a fresh label is generated.
   */
  protected String getMapLabel(String sourceLabel, String newDestLabel, String oldDestLabel)
  {
    String newDestId = (newDestRow == null) ? null : newDestRow.get(1);
    String oldDestId = (oldDestRow == null) ? null : oldDestRow.get(1);
    boolean oldDestIsMultiMapped = (oldDestId == null) ? false : isMultiMapped(oldDestId); 
    boolean newDestIsMapped = (newDestId == null) ? false : isMapped(newDestId); 
    if (newDestIsMapped && ((actionFlag & UNMAP_ALL_FROM_NEW_DEST) == 0))
    {
      if (newDestLabel == null || newDestLabel.trim().isEmpty())
      {
        // generate new map label
        return generateLabel();
      }
      if (sd.destLabels.containsKey(newDestLabel) && (sd.destLabels.get(newDestLabel).size() > 1))
      {
        // generate new map label if it is used for another destination
        return generateLabel();
      }
      if (sd.sourceLabels.containsKey(newDestLabel) && (sd.sourceLabels.get(newDestLabel).size() > 0))
      {
        // reuse new destination label if also used by a source
        return newDestLabel;
      }
      // else generate new map label
      return generateLabel();
    }
    if (oldDestIsMultiMapped)
    {
      if ((actionFlag & MOVE_ALL_FROM_OLD_DEST) != 0)
      {
        if (oldDestLabel == null || oldDestLabel.trim().isEmpty())
        {
          // generate new map label
          return generateLabel();
        }
        if (sd.destLabels.containsKey(oldDestLabel) && (sd.destLabels.get(oldDestLabel).size() > 1))
        {
          // generate new map label if it is used for another destination
          return generateLabel();
        }
        if (sd.sourceLabels.containsKey(oldDestLabel) && (sd.sourceLabels.get(oldDestLabel).size() > 0))
        {
          // reuse old destination label if also used by a source
          return oldDestLabel;
        }
        // else generate new map label
        return generateLabel();
      }
      // else just unmapping one ID
      return generateLabel();
    }
    if (sourceLabel == null || sourceLabel.trim().isEmpty())
    {
      // generate new map label
      return generateLabel();
    }
    if (sd.destLabels.containsKey(sourceLabel) && (sd.destLabels.get(sourceLabel).size() > 1))
    {
      // generate new map label if it is used for another destination
      return generateLabel();
    }
    if (sd.sourceLabels.containsKey(sourceLabel) && (sd.sourceLabels.get(sourceLabel).size() > 0))
    {
      // reuse old source label if also used by a source
      return sourceLabel;
    }
    // else generate new map label
    return generateLabel();
  }

  private int tableColToDestCol(int tableColumn)
  {
    int destCol = 0;
    if (tableColumn != sd.destLabelColumn)
    {
      destCol = (tableColumn - 1) / 2;
    }
    return destCol;
  }

  private ArrayList<ArrayList<String>> getRowsFromMap(HashMap<String, ArrayList<ArrayList<String>>> mappedIds, String key)
  {
    // Returns the live list, so callers that change it change the map; a missing key gives a new
    // empty list.
    if (mappedIds.containsKey(key))
    {
      return mappedIds.get(key);
    }
    return new ArrayList<ArrayList<String>>();
  }
  
  private void removeRowFromMap(HashMap<String, ArrayList<ArrayList<String>>> mappedIds, String key, String id)
  {
    if (mappedIds.containsKey(key))
    {
      ArrayList<ArrayList<String>> rows = mappedIds.get(key);
      for (Iterator<ArrayList<String>> itRows = rows.iterator(); itRows.hasNext(); )
      {
        ArrayList<String> row = itRows.next();
        if (id.equals(row.get(1)))
        {
          rows.remove(row);
          break;
        }
      }
      if (rows.isEmpty())
      {
        mappedIds.remove(key);
      }
    }
  }

  private String generateLabel()
  {
    // The base name comes from the dest name field, then the source name field, then "label".
    String label = newDestRow.get(sd.destNameField).trim();
    if (label == null || label.isEmpty())
    {
      label = sourceRow.get(sd.sourceNameField).trim();
    }
    if (label == null || label.isEmpty())
    {
      label = "label";
    }
    String baseLabel = label;
    int labelSuffix = 1;
    while ((sd.sourceLabels.containsKey(label)) || (sd.destLabels.containsKey(label)))
    {
      // add integer to end of base label
      label = baseLabel + Integer.toString(labelSuffix++);
    }
    return label;
  }

  private String[] getComboList(ArrayList<ArrayList<String>> dataArray, int sortCol)
  {
    if ((sd.comboListData == null) || (sd.comboListColumn != sortCol))
    {
      sortArray(dataArray, sortCol);
      int len = dataArray.size();
      ArrayList<String> column = new ArrayList<String>(len);
      for (int i = 0; i < len; ++i)
      {
        String cell = dataArray.get(i).get(sortCol);
        // only put non empty labels into the combo
        if (cell != null && !cell.trim().isEmpty())
        {
          column.add(cell);
        }
      }
      // ensure blank at the top
      column.add(0, "");
      sd.comboListColumn = sortCol;
      sd.comboListData = column.toArray(new String[column.size()]);
    }
    return sd.comboListData;
  }

  private void addRowToMap(HashMap<String,ArrayList<ArrayList<String>>> map, String key, ArrayList<String> row)
  {
    if (map.containsKey(key))
    {
      map.get(key).add(row);
    }
    else
    {
      ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
      rows.add(row);
      map.put(key, rows);
    }
  }

  /**
   * Run through asyncExec after the combo is disposed.
   */
  @Override
  public void run()
  {
    // return focus to the table
    if (table != null)
    {
      table.setFocus();
    }
  }
}
