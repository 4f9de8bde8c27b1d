/*
 * Lets the user edit four ordered lists of script file paths (pre-import, pre-save, post-save,
 * post-import) held by an ImportOptionSet. The constructor keeps the lists that the option set's
 * getters return. A read-only combo picks which list the SWT list widget shows. The add, remove,
 * move-up and move-down buttons change the widget and the backing ArrayList at the same index, so
 * the two stay in step. getScripts then writes the four fields back into an option set.
 */
package com.fentanix.deployment.rcp.dialog;

import com.fentanix.deployment.common.ImportOptionSet;
import com.fentanix.deployment.rcp.Help;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

public class ImportOptionsScriptsDlg extends Dialog
	{

	/**
	 * Declaration order matters: GetScriptList turns the combo's selection index into
	 * values()[index], so this order must match the order of the four items added to the combo in
	 * createDialogArea.
	 */
	private enum ScriptType{preImport, preSave, postSave,postImport};
		
	/**
	 * Sets the window icon and title before letting the base class finish configuring the shell.
	 */
	@Override
	protected void configureShell(Shell shell)
		{
			ImageDescriptor image = Plugin.getImageDescriptor("res/FN_Deployment_Mgr_multires.ico");
			Plugin.setShellImage(shell, image);
			shell.setText(Messages.ImportOptionsWizardPageScripts_0);
			super.configureShell(shell);
			
		}

		
	private List listScripts;
	private Combo comboScriptType;
	
	/**
	 * Each of these may arrive as null from the option set. GetScriptList replaces a null with an
	 * empty list only when that script type is shown, so a type never selected keeps its null.
	 */
	private ArrayList<String> listPreImport;
	private ArrayList<String> listPreSave;
	private ArrayList<String> listPostSave;
	private ArrayList<String> listPostImport;

	/**
	 * These values are added to the selected index when moving a script; MoveScriptInList ignores
	 * any other value.
	 */
	private static final int MOVEDIRECTION_DOWN = 1;
	private static final int MOVEDIRECTION_UP = -1;

	/**
	 * Adding SWT.RESIZE lets the form layout stretch the script list with the window. The four
	 * lists are read once, here.
	 */
	public ImportOptionsScriptsDlg(Shell parentShell, ImportOptionSet importOptions)
	{
		super(parentShell);
		setShellStyle(getShellStyle()|SWT.RESIZE);
		listPreImport = importOptions.getListScriptsPreImport();
		listPreSave = importOptions.getListScriptsPreSave();
		listPostSave = importOptions.getListScriptsPostSave();
		listPostImport = importOptions.getListScriptsPostImport();
	}

	/*
	 * Copies the script lists of this dialog back into the given import options.
	 */
	public void getScripts(ImportOptionSet importOptions)
	{
		// Writes back whatever the fields hold now, including edits made through the buttons and
		// any list still null because its type was never shown.
		importOptions.setListScriptsPreImport(listPreImport);
		importOptions.setListScriptsPreSave(listPreSave);
		importOptions.setListScriptsPostSave(listPostSave);
		importOptions.setListScriptsPostImport(listPostImport);
	}

	/**
	 * Maps a combo index to its backing list, creating an empty list on first use. An index
	 * outside 0..3, including -1, throws ArrayIndexOutOfBoundsException at values()[iIndex].
	 */
	private ArrayList<String>GetScriptList(int iIndex)
	{
		switch(ScriptType.values()[iIndex])
			{
				case preImport:
					if(listPreImport == null) listPreImport = new ArrayList<String>();
					return listPreImport;
				case preSave:
					if(listPreSave == null) listPreSave = new ArrayList<String>();
					return listPreSave;
				case postSave:
					if(listPostSave == null) listPostSave = new ArrayList<String>();
					return listPostSave;
				case postImport:
					if(listPostImport == null) listPostImport = new ArrayList<String>();
					return listPostImport;
				default:					
					return null;
			}
	}

	/**
	 * Only appends to the widget and never clears it, so callers must empty the widget first to
	 * avoid duplicates.
	 */
	private void PopulateScriptList(ArrayList<String> list)
	{
		if(list != null)
			{
				for(String next: list)
					{
						listScripts.add(next);
					}
			}
		else 
			{			
				return;
			}
	}

	/**
	 * The bounds checks use the widget's item count, which is valid only while the widget and the
	 * backing list have the same size and order.
	 */
	private void MoveScriptInList(int iDirection)
	{
		if(iDirection != MOVEDIRECTION_DOWN && iDirection != MOVEDIRECTION_UP)
			return;
		
		int iIndex = comboScriptType.getSelectionIndex();
		if(iIndex == -1)
			return;

		ArrayList<String> list = GetScriptList(iIndex);
		int iCount = listScripts.getItemCount();
		int iSelected = listScripts.getSelectionIndex();
		if(iSelected == -1)
			return;

		if(list != null && iCount > 1)
		{
			if(iDirection == MOVEDIRECTION_DOWN && iSelected == iCount-1)
			{
				return;
			}
			else if(iDirection == MOVEDIRECTION_UP && iSelected == 0)
			{
				return;
			}
			// After the removal, inserting at iSelected+iDirection lands exactly one step away.
			// For example, moving index 1 down in four items removes it, leaving three, then
			// inserts at 2, after the item that was at index 2.
			String strScript = list.get(iSelected);
			list.remove(iSelected);
			list.add(iSelected+iDirection, strScript);
			listScripts.remove(iSelected);
			listScripts.add(strScript, iSelected+iDirection);
			// Keeps the moved script selected so repeated clicks keep moving the same entry.
			listScripts.select(iSelected+iDirection);

		}
	}

	/*
	 * Creates the GUI for the Import Options Scripts dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new FormLayout());

		// Positions use fixed pixel offsets from the top-left; the buttons are anchored between
		// 143 and 12 pixels from the right edge.
		Label runtypeLabel = new Label(composite, SWT.NONE);
		final FormData fd_runtypeLabel = new FormData();
		fd_runtypeLabel.left = new FormAttachment(0, 20);
		fd_runtypeLabel.right = new FormAttachment(0, 160);
		fd_runtypeLabel.bottom = new FormAttachment(0, 32);
		fd_runtypeLabel.top = new FormAttachment(0, 15);
		runtypeLabel.setLayoutData(fd_runtypeLabel);
		runtypeLabel.setText(Messages.ImportOptionsWizardPageScripts_1);

		comboScriptType = new Combo(composite, SWT.READ_ONLY);
		comboScriptType.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// Clears the widget first because PopulateScriptList only appends.
					listScripts.removeAll();
					int iIndex = comboScriptType.getSelectionIndex();
					PopulateScriptList(GetScriptList(iIndex));
				}
			});
		final FormData fd_combo = new FormData();
		fd_combo.left = new FormAttachment(0, 165);
		fd_combo.bottom = new FormAttachment(0, 25);
		fd_combo.top = new FormAttachment(runtypeLabel, 0, SWT.TOP);
		comboScriptType.setLayoutData(fd_combo);
		comboScriptType.add(Messages.ImportOptionsWizardPageScripts_2);
		comboScriptType.add(Messages.ImportOptionsWizardPageScripts_3);
		comboScriptType.add(Messages.ImportOptionsWizardPageScripts_4);
		comboScriptType.add(Messages.ImportOptionsWizardPageScripts_5);
		comboScriptType.select(0);

		final Button addBrowseButton = new Button(composite, SWT.NONE);
		final FormData fd_addbrowsButton = new FormData();
		fd_addbrowsButton.top = new FormAttachment(0, 50);
		fd_addbrowsButton.bottom = new FormAttachment(0, 80);
		fd_addbrowsButton.left = new FormAttachment(100, -143);
		fd_addbrowsButton.right = new FormAttachment(100, -12);
		addBrowseButton.setLayoutData(fd_addbrowsButton);
		addBrowseButton.setText(Messages.ImportOptionsWizardPageScripts_6);

		final Button removeButton = new Button(composite, SWT.NONE);
		removeButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					// The widget index is reused on the backing list, so this relies on both
					// holding the same items in the same order.
					int scriptIndex = listScripts.getSelectionIndex();
					if(scriptIndex == -1)
						return;
					listScripts.remove(scriptIndex);

					int comboIndex = comboScriptType.getSelectionIndex();
					ArrayList<String> list = GetScriptList(comboIndex);
					if(list != null)
					{
						list.remove(scriptIndex);
					}

				}
			});
		final FormData fd_removeButton = new FormData();
		fd_removeButton.left = new FormAttachment(100, -143);
		fd_removeButton.top = new FormAttachment(0, 110);
		fd_removeButton.bottom = new FormAttachment(0, 140);
		fd_removeButton.right = new FormAttachment(100, -12);
		removeButton.setLayoutData(fd_removeButton);
		removeButton.setText(Messages.ImportOptionsWizardPageScripts_7);

		final Button moveUpButton = new Button(composite, SWT.NONE);
		moveUpButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					MoveScriptInList(MOVEDIRECTION_UP);	
				}
			});

		final FormData fd_moveUpButton = new FormData();
		fd_moveUpButton.left = new FormAttachment(100, -143);
		fd_moveUpButton.top = new FormAttachment(0, 165);
		fd_moveUpButton.bottom = new FormAttachment(0, 195);
		fd_moveUpButton.right = new FormAttachment(100, -12);
		moveUpButton.setLayoutData(fd_moveUpButton);
		moveUpButton.setText(Messages.ImportOptionsWizardPageScripts_8);

		final Button moveDownButton = new Button(composite, SWT.NONE);
		moveDownButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					MoveScriptInList(MOVEDIRECTION_DOWN);
				}
			});

		final FormData fd_moveDownButton = new FormData();
		fd_moveDownButton.left = new FormAttachment(100, -143);
		fd_moveDownButton.right = new FormAttachment(100, -12);
		fd_moveDownButton.bottom = new FormAttachment(0, 255);
		fd_moveDownButton.top = new FormAttachment(0, 225);
		moveDownButton.setLayoutData(fd_moveDownButton);
		moveDownButton.setText(Messages.ImportOptionsWizardPageScripts_9);

		// The combo's right edge is set only here because it is attached to listScripts, which did
		// not exist yet when fd_combo was built; this aligns the combo's right edge with the
		// list's.
		listScripts = new List(composite, SWT.BORDER);
		
		fd_combo.right = new FormAttachment(listScripts, 0,SWT.RIGHT);
		
		final FormData fd_list = new FormData();
		fd_list.bottom = new FormAttachment(100, -9);
		fd_list.right = new FormAttachment(100, -162);
		fd_list.top = new FormAttachment(0, 55);
		fd_list.left = new FormAttachment(runtypeLabel, 0, SWT.LEFT);
		listScripts.setLayoutData(fd_list);


		// Fills the widget for the initial selection, index 0, which is pre-import.
		int iIndex = comboScriptType.getSelectionIndex();
		PopulateScriptList(GetScriptList(iIndex));

		// Only existing regular files pass the isFile check; a cancelled dialog returns null and
		// adds nothing. A new path is appended to the end of both the widget and the current list.
		addBrowseButton.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					FileDialog dialog = new FileDialog(Plugin.getShell(), SWT.NONE);
					String path = dialog.open();
					if(path != null)
					{
						File file = new File(path);
						if(file.isFile())
						{
							listScripts.add(file.toString());
							int iIndex = comboScriptType.getSelectionIndex();
							if(iIndex == -1)
								return;
							ArrayList<String>list = GetScriptList(iIndex);
							if(list != null)
							{
								list.add(file.toString());
							}
						}
					}

				}
			});

		return composite;
	}


	/**
	 * Looks up the help context by its id and opens help with that context's text.
	 */
	public void performHelp() {
		IContext context = HelpSystem.getContext("com.fentanix.deployment.rcp.import_options_wizard_pages");
		Help.launchHelp(context.getText());
	}

}
