package com.fentanix.deployment.rcp.editor;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

/**
 * Cell modifier for a table whose rows are ArrayList<String>, with values in the same order as
 * fieldNames.
 */
public class EnvironmentDataCellModifier implements ICellModifier
{
	private TableViewer viewer;	
	private DeployEditorBase editor;
	private ArrayList<String> fieldNames;
	
	public EnvironmentDataCellModifier(TableViewer viewer, DeployEditorBase editor, ArrayList<String> fieldNames)
	{
		this.viewer = viewer;	// needed to call refresh() when necessary
		this.editor = editor;	// used to set "dirty" bit when user makes changes
		this.fieldNames = fieldNames;
	}
	
	/**
	 * fieldNames must not be empty, since get(0) is read on every call.
	 */
	public boolean canModify(Object element, String property)
	{
		// only first column can be modified
		return (fieldNames.get(0).equals(property));
	}
	
	public Object getValue(Object element, String property)
	{
		ArrayList<String> values = (ArrayList<String>) element;
		String value = values.get(columnFromName(property));
		return value;
	}
	
	public void modify(Object element, String property, Object value)
	{
		// Edits arrive wrapped in a TableItem whose data is the row list. Any other element is
		// ignored.
		if (element instanceof TableItem)
		{
			TableItem item = (TableItem) element;
			ArrayList<String> values = (ArrayList<String>) item.getData();
			int col = columnFromName(property);
			// only an actual change updates the model and sets the dirty bit
			String stringValue = (String) value;
			// The new value must be a String. An equal value changes nothing and leaves the dirty
			// bit alone.
			if (!stringValue.equals(values.get(col)))
			{
				values.set(col, (String) value);
				viewer.refresh(values);
				editor.setDirty(true);
			}
		}
	}
	
	private int columnFromName(String columnName)
	{
		for (int col = 0; col < fieldNames.size(); col++)
		{
			if (fieldNames.get(col).equals(columnName))
			{
				return col;
			}
		}
		// Returns -1 when no field has this name.
		return -1;
	}	
}
