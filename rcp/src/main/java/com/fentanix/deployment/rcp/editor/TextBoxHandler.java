package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * In-place editor for one cell of the data map table. It writes the typed label into the table and
 * the source/destination model rows, or rolls it back.
 */
public class TextBoxHandler extends DataMapCellHandler {

    private Text text;

    /**
     * Member variables hold codeword-related bits of data
     */
    private TableItem tableItem = null;
    private int tableColumn = -1;

    /**
     * Member variables to undo modifications to data in the table
     */
    private ArrayList<String> originalText = null;
    private String originalLabel = "";

    /**
     * Indicates to the owner that something in the datamapeditor model has
     * changed as opposed to edits that were rolled back to their original
     * state.
     */
    private boolean somethingIsDirty;

    /**
     * Instances are set up through init rather than through the constructor.
     */
    protected TextBoxHandler() {

    }

    /**
     * Places a Text widget over the given cell, seeds it with the cell's label and wires focus,
     * key and modify listeners. The widget is disposed when the edit ends.
     */
    public void init(DirtyStateHandler owner, SharedData sd, Table table, TableItem item, int column) {

        super.init(owner, sd, table);

        text = new Text(table, SWT.NONE);
        tableItem = item;
        tableColumn = column;
        sd.editor.setEditor(text, tableItem, tableColumn);
        // Keeps the cell editor at least as wide as the Text widget's initial bounds.
        sd.editor.minimumWidth = text.getBounds().width;
        /**
         * Initialize the "somethingIsDirty"
         */
        somethingIsDirty = owner.isDirty();

        // The snapshot and original label must be taken before setText below, because the modify
        // listener copies every change into the table item.
        backupTableItem();
        originalLabel = tableItem.getText(tableColumn);

        // This fires the modify listener once. The text equals originalLabel, so the owner's dirty
        // flag keeps its current value.
        text.setText(originalLabel);
        text.setForeground(tableItem.getForeground());
        // Selecting everything lets the first keystroke replace the whole label.
        text.selectAll();
        text.setFocus();

        text.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(final FocusEvent e) {
                // Losing focus runs updateTableItem, the same commit path as Enter.
                if (updateTableItem()) {
                    owner.setIsDirty(true);
                }
                else {
                    owner.setIsDirty(somethingIsDirty);
                }
                // Prior to a cell edit, something in the model might have been changed
                // We need to retain this memory.
                somethingIsDirty |= owner.isDirty();
                text.dispose();
            }
        });

        text.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                char ch = e.character;
                // Enter commits through updateTableItem. An unchanged or rejected label is rolled
                // back inside that call.
                if (ch == SWT.CR) {
                    if (updateTableItem()) {
                        owner.setIsDirty(true);
                    }
                    else {
                        owner.setIsDirty(somethingIsDirty);
                    }
                    // Prior to a cell edit, something in the model might have been changed
                    // We need to retain this memory.
                    somethingIsDirty |= owner.isDirty();
                    text.dispose();
                }
                // After an ESCAPE if nothing is dirty in the model, mark it so.
                else if (ch == SWT.ESC) {
                    // Escape restores the edited cell and the destination label cell. The owner's
                    // flag is reset to the state recorded before this edit plus any earlier
                    // commits.
                    restoreTableItem();
                    owner.setIsDirty(somethingIsDirty);
                    text.dispose();
                }
            }
        });

        text.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                String newText = text.getText();
                // An earlier dirty flag is never cleared here, so typing the original label back
                // keeps the owner dirty.
                owner.setIsDirty(owner.isDirty() || !originalLabel.equals(newText));
                // The table cell follows each keystroke live; restoreTableItem undoes this.
                tableItem.setText(tableColumn, text.getText());
            }
        }); 
    }

    /**
     * Undo snapshot. Index 0 is the destination label cell; further entries come from columns 3,
     * 5, ... below column count minus 2. For example, 9 columns give entries from columns 3 and 5.
     * updateTableItem asserts that index 1 matches the old destination row's second field.
     */
    private void backupTableItem() {
        int columns = tableItem.getParent().getColumnCount() - 2;  // skip status and codeword columns
        originalText = new ArrayList<String>(columns + 2);
        originalText.add(tableItem.getText(sd.destLabelColumn));
        for (int i = 3; i < columns; i += 2) {
            originalText.add(tableItem.getText(i));
        }
    }
    
    /**
     * Only the edited cell and the destination label cell are written back; other snapshot entries
     * are not used here.
     */
    private void restoreTableItem() {
        tableItem.setText(tableColumn, originalLabel);
        tableItem.setText(sd.destLabelColumn, originalText.get(0));
        
    }

    /**
     * Returns true when the new label was applied to the table and the model. Returns false when
     * it was unchanged or rejected, after restoring the cell.
     */
    private boolean updateTableItem() {

        String newLabel = text.getText();

        // An unchanged label is rolled back without a dialog; a rejected one has already shown an
        // error dialog.
        if (newLabel.equals(originalLabel) || invalidNewLabel(newLabel, originalLabel)) {
            restoreTableItem();
            return false;
        }
        else {
            // Column 2 holds the source id and column 3 the destination id.
            String sourceId = tableItem.getText(2);
            ArrayList<String> sourceRow = getSourceRowById(sourceId);
            assert originalLabel.equals(sourceRow.get(0));

            String oldDestId = tableItem.getText(3);
            // "###" in the destination id column marks an output-only map, which has no
            // destination row to update.
            if (!oldDestId.equals("###")) {  // if this is an output-only map, no destinations
                ArrayList<String> oldDestRow = getDestinationRowById(oldDestId);
                String oldDestLabel = oldDestRow.get(0);
                assert oldDestLabel.equals(originalText.get(0));
                assert oldDestRow.get(1).equals(originalText.get(1));

                // The destination codeword takes the same label as the source codeword.
                tableItem.setText(sd.destLabelColumn, newLabel);
                oldDestRow.set(0, newLabel);

                // The destination id moves from the old label's entry in sd.destLabels to the new
                // one. An empty old label has no entry to remove.
                if (!oldDestLabel.equals(newLabel)) {
                    if (!oldDestLabel.equals("")) {
                        removeLabelFromMap(sd.destLabels, oldDestLabel, oldDestId);
                    }
                    addLabelToMap(sd.destLabels, newLabel, oldDestId);
                }
            }

            // Index 0 of the source model row holds the label.
            tableItem.setText(tableColumn, newLabel);
            sourceRow.set(0, newLabel);
            // The same move for sd.sourceLabels, keyed by the source id.
            if (!originalLabel.equals("")) {
                removeLabelFromMap(sd.sourceLabels, originalLabel, sourceId);
            }
            addLabelToMap(sd.sourceLabels, newLabel, sourceId);
            return true;
        }
    }

    /**
     * Returns true, after an error dialog, when newLabel may not be used. Any label already in
     * destLabels is refused. A label in sourceLabels passes only with n-to-1 support, a nonempty
     * oldLabel, and no destination using it.
     */
    private boolean invalidNewLabel(String newLabel, String oldLabel) {
            // newLabel is in use as a source codeword
            if(sd.sourceLabels.containsKey(newLabel)) {
                // supporting n-to-1 mapping
                if(sd.nToOneSupported) {
                    // applying a pre-existing label, not creating a new one
                    if(!oldLabel.equals("")) {
                        // newLabel is in use as a source codeword and as a destination codeword
                        // using this source codeword would create an N to N relationship
                        // not supported in the data map
                        if(sd.destLabels.containsKey(newLabel)) {
                            MessageDialog.openError(
                                Plugin.getShell(),
                                Messages.DataMapEditor_Warning_Title,
                                Messages.DataMapEditor_Warning_LabelUsed);
                            return true;
                        }
                        // newLabel is in use as a source label and is available as a
                        // destination codeword
                        return false;
                    }
                    // no existing label being edited and a label already in use - nogo
                    MessageDialog.openError(
                        Plugin.getShell(),
                        Messages.DataMapEditor_Warning_Title,
                        Messages.DataMapEditor_Warning_LabelUsed);
                    return true;
                }
                // newLabel used by source codeword and not supporting n-to-1 - nogo
                MessageDialog.openError(
                    Plugin.getShell(),
                    Messages.DataMapEditor_Warning_Title,
                    Messages.DataMapEditor_Warning_LabelUsed);
                return true;
            }
            else {
                // newLabel is in use as a destination codeword
                if(sd.destLabels.containsKey(newLabel)) {
                    // it's in use by more than one destination codeword - nogo
                    if(sd.destLabels.get(newLabel).size() > 1) {  
                        MessageDialog.openError(
                            Plugin.getShell(),
                            Messages.DataMapEditor_Warning_Title,
                            Messages.DataMapEditor_Warning_LabelUsed);
                        return true;
                    }
                    // it's in use by a single destination codeword - also rejected
                    MessageDialog.openError(
                        Plugin.getShell(),
                        Messages.DataMapEditor_Warning_Title,
                        Messages.DataMapEditor_Warning_LabelUsed);
                    return true;
                }
            }
            // nothing already exists at this degree of freedom to cause a
            // problem as a result of the relabeling
            
            // relabeling this source codeword
            if(!oldLabel.equals("")) {
                // check to see if it is being relabeled to a previous labeled
                // source codeword while it's participating in N:1 codeword relationship
                if (sd.sourceLabels.containsKey(oldLabel)) {
                    // Reached only for a label not yet used anywhere. With n-to-1 support, a
                    // source label shared by several source ids cannot be changed on just one of
                    // them.
                    if(sd.sourceLabels.get(oldLabel).size() > 1) {
                        if(sd.nToOneSupported) {
                            // nogo
                            MessageDialog.openError(
                                Plugin.getShell(),
                                Messages.DataMapEditor_Warning_Title,
                                Messages.DataMapEditor_Warning_Relabel_Nto1);
                            return true;
                        }
                    }
                }
            }
            return false;
    }
    
}
