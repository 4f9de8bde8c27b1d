package com.fentanix.deployment.rcp.editor;

import com.fentanix.deployment.common.ITreeNodeAdapter;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.model.DeployEditorInput;

import javax.swing.UIManager;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

/**
 * Base for the deployment editors. It holds the tree nodes and model behind an editor and tracks
 * the dirty bit. Its static helpers find, save or refresh open editors by name across every
 * workbench window and page.
 */
public abstract class DeployEditorBase extends EditorPart implements ITreeNodes
{
	/**
	 * In the case where an editor is used to display items from the main tree
	 *   and related elements at the same time, this member will have the
	 *   "primary" tree node.
	 */
	private ITreeNodeAdapter primaryTreeNode = null;
	
	public void setPrimaryTreeNode(ITreeNodeAdapter primary)
	{
		primaryTreeNode = primary;
	}
	public ITreeNodeAdapter getPrimaryTreeNode()
	{
		return primaryTreeNode;
	}

	/**
	 * This member will have the tree node which actually got this editor
	 *   launched.  This may be different from the "primary" tree node.
	 */
	private ITreeNodeAdapter myTreeNode = null;

	public void setMyTreeNode(ITreeNodeAdapter self)
	{
		myTreeNode = self;
	}
	
	public ITreeNodeAdapter getMyTreeNode()
	{
		return myTreeNode;
	}
	
	public void createPartControl(Composite parent)
	{
	}
	public void setFocus()
	{
	}

	private Image titleImage = null;

	public void dispose()
	{
		if (titleImage != null)
			titleImage.dispose();
		super.dispose();
	}

	protected boolean dirty = false;

	public void doSave(IProgressMonitor monitor)
	{
	}

	public void doSaveAs()
	{
	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		ImageDescriptor descriptor = input.getImageDescriptor();
		if (descriptor != null) {
			titleImage = descriptor.createImage();
			setTitleImage(titleImage);
		}

		// The input must be a DeployEditorInput. Any other input type fails this cast after the
		// site, input, name and image are already set.
		model = ((DeployEditorInput) input).getModel();
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty()
	{
		// This sets the flag without firing PROP_DIRTY, so the workbench is not told of the
		// change. Use setDirty(boolean) when the title and save state must update.
		dirty = true;
	}

	/**
	 * This method can be used to set the dirty bit on or off.  There are
	 *   times when it is desired to clear the dirty bit after a "save".
	 * @param newDirtyState
	 */
	public void setDirty(boolean newDirtyState)
	{
		dirty = newDirtyState;
		// Firing PROP_DIRTY makes the workbench re-query isDirty() for the save actions and the
		// title marker.
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}
	
	public boolean isSaveAsAllowed()
	{
		return false;
	}
	/**
	 * model from which data items are pulled rather than rebuilding
	 *   from Navigator items.
	 */
	ITreeNodeAdapter model = null;

	/**
	 * This function adds one of a set of listeners to an edit control based
	 *   on the type of the control.  This helper function is here to remove
	 *   duplicate code elsewhere for doing this.
	 *   
	 * @param widget	- The SWT control to which to listen
	 * @param initialValue	- the original value so it can be compared to detect change
	 */
	protected void addDirtyBitListener(final Widget widget, final String initialValue)
	{
		// Matching is on the exact canonical class name. Subclasses of Text, Combo or Button, and
		// any other widget, get no listener.
		String cls = widget.getClass().getCanonicalName().toString();
		if (cls.equals(Text.class.getCanonicalName()))
		{
			final Text ctrl = (Text) widget;
			widget.addListener(SWT.KeyUp, new Listener()
			{
				private String originalValue = initialValue;
				private Text textControl = ctrl;
				
				public void handleEvent(Event event)
				{
					if (event.type == SWT.KeyUp)
					{
						// get the new value
						String newValue = textControl.getText();
						if (!newValue.equals(originalValue))
						{
							dirty = true;
							firePropertyChange(PROP_DIRTY);
							// The baseline moves to the last value seen, so each further change
							// fires again. Nothing here clears the flag, so typing a change and
							// then reverting it still leaves the editor dirty.
							originalValue = newValue;	// update comparison value
						}
					}
				}
				
			});
		}
		else if (cls.equals(Combo.class.getCanonicalName()))
		{
			final Combo ctrl = (Combo) widget;
			widget.addListener(SWT.Selection, new Listener()
			{
				private String originalValue = initialValue;
				private Combo comboControl = ctrl;

				public void handleEvent(Event event)
				{
					if (event.type == SWT.Selection)
					{
						// get the new value
						int index = comboControl.getSelectionIndex();
						String newValue = comboControl.getItem(index);
						if (!newValue.equals(originalValue))
						{
							dirty = true;
							firePropertyChange(PROP_DIRTY);
							originalValue = newValue;	// update comparison value
						}
					}
				}
				
			});
		}
		else if (cls.equals(Button.class.getCanonicalName()))
		{
			// Any button selection marks the editor dirty with no value compared. Toggling a check
			// box twice still leaves it dirty.
			widget.addListener(SWT.Selection, new Listener()
			{
				public void handleEvent(Event event)
				{
					if (event.type == SWT.Selection)
					{
						dirty = true;
						firePropertyChange(PROP_DIRTY);
					}
				}
			});
		}
		// TODO:  Other controls
	}
	
	/**
	 * This function checks for open editors for a given name.  If bSave is
	 *   set, matching editors are saved and the result tells whether the save
	 *   left them clean.  Otherwise clean matching editors are refreshed and
	 *   closed if the refresh fails.
	 *  
	 * @param editorName	- name of editors to check
	 * @param bSave	- if true then save any matching editors instead of
	 *                  refreshing them
	 * @return	- false if a matching editor is still dirty after saving.
	 */
	public static boolean checkForOpenEditor(String editorName, boolean bSave)
	{
		boolean bSuccess = true;
		IWorkbench workbench = Plugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++)
		{
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++)
			{
				IEditorReference[] refs = pages[j].getEditorReferences();
				for (int k = 0; k < refs.length; k++)
				{
					String s = refs[k].getName();
					if (s.equals(editorName))
					{
						// getEditor(true) restores an editor that has not been instantiated yet,
						// so every editor whose name matches is materialized before it is saved or
						// refreshed.
						IEditorPart editorPart = refs[k].getEditor(true); // restore
						if (editorPart != null)
						{
							if (bSave)
							{
								// The save asks for confirmation. If the user cancels, the editor
								// stays dirty and bSuccess turns false.
								pages[j].saveEditor(editorPart, true);
								// now check if worked
								bSuccess = !editorPart.isDirty();
							}
							else if (!editorPart.isDirty())
							{
								// Only clean editors reach this point, so a refresh never discards
								// unsaved edits. A failed refresh closes the editor without
								// saving.
								if( editorPart instanceof DeployEditorBase){
									DeployEditorBase dataEditor = (DeployEditorBase) editorPart;
									// force an update of the contents
									if (!dataEditor.refresh(true))
									{
										// This means there was a problem during the refresh
										pages[j].closeEditor(editorPart, false);
									}
								} else if( editorPart instanceof ObjectStoreHalfMapEditor){
									ObjectStoreHalfMapEditor dataEditor = (ObjectStoreHalfMapEditor) editorPart;
									// force an update of the contents
									if (!dataEditor.refresh(true))
									{
										// This means there was a problem during the refresh
										pages[j].closeEditor(editorPart, false);
									}
								} else if( editorPart instanceof ObjectStoreDataMapEditor){
									ObjectStoreDataMapEditor dataEditor = (ObjectStoreDataMapEditor) editorPart;
									// force an update of the contents
									if (!dataEditor.refresh(true))
									{
										// This means there was a problem during the refresh
										pages[j].closeEditor(editorPart, false);
									}
								} else if( editorPart instanceof ServiceHalfMapEditor){
									ServiceHalfMapEditor dataEditor = (ServiceHalfMapEditor) editorPart;
									// force an update of the contents
									if (!dataEditor.refresh(true))
									{
										// This means there was a problem during the refresh
										pages[j].closeEditor(editorPart, false);
									}
								} else if( editorPart instanceof ServiceDataMapEditor){
									ServiceDataMapEditor dataEditor = (ServiceDataMapEditor) editorPart;
									// force an update of the contents
									if (!dataEditor.refresh(true))
									{
										// This means there was a problem during the refresh
										pages[j].closeEditor(editorPart, false);
									}
								}
							}
						}
					}
					// Once a save leaves an editor dirty, no further editors are visited. These
					// breaks unwind the editor, page and window loops in turn.
					if( bSuccess==false)
						break;
				}
				if( bSuccess==false)
					break;
			}
			if( bSuccess==false)
				return bSuccess;
		}		
		return bSuccess;
	}
	
	public static void updateOpenEnvironmentEditor( String editorName,String typeName)
	{
		// Only the first open editor with this name is considered, and only an EnvironmentEditor
		// is updated. Otherwise nothing happens.
		IEditorPart editorPart = getEditor( editorName );
		if( editorPart instanceof EnvironmentEditor ){
			EnvironmentEditor envEditor = (EnvironmentEditor)editorPart;
			envEditor.updateLabel( typeName);	
		}
	}
	
	public static void updateOpenPairEditor( String editorName,String typeName)
	{
		// Same lookup as above. Only the first matching editor, and only if it is a PairEditor,
		// gets the new label.
		IEditorPart editorPart = getEditor( editorName );
		if( editorPart instanceof PairEditor ){
			PairEditor pairEditor = (PairEditor)editorPart;
			pairEditor.updateLabel( typeName);	
		}
	}
	
	/**
	 * Returns the first editor whose name matches, restoring it if needed. Returns null when no
	 * editor has that name.
	 */
	public static IEditorPart getEditor( String editorName){
		IWorkbench workbench = Plugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		IEditorPart editorPart = null;
		for (int i = 0; i < windows.length; i++)
		{
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++)
			{
				IEditorReference[] refs = pages[j].getEditorReferences();
				for (int k = 0; k < refs.length; k++)
				{
					String s = refs[k].getName();
					if (s.equals(editorName))
					{
						editorPart = refs[k].getEditor(true); // restore
						return editorPart;
					}
				}
			}
		}

		return editorPart;
		
	}
	
	
	/**
	 * This is an abstract function intended to be overridden by derived classes
	 *   to cause implementation specific refresh processing to occur. This is
	 *   called from checkForOpenEditor() in certain cases.
	 * @param	doModelUpdate	- true if the call is to cause a full model update
	 *                            false if the model has already been updated.
	 * @return	- true on success
	 */
	public abstract boolean refresh(boolean doModelUpdate);
	
	/**
	 * Let user choose whether to proceed with modification method that might cause
	 *   other open editors to become out of sync relative to any modifications they
	 *   have made.  Dirty matching editors are saved when the user agrees.
	 * @param editorList	- names of the editors to check
	 * @return	- false if the user declined to proceed
	 */
	public static boolean okToProceedWithDirtyEditors(String... editorList )
	{
		// An empty list needs no search. Otherwise every open editor is checked, so each dirty
		// editor with a listed name is prompted and saved, even when names are shared.
		int editorsToFind = editorList.length;
		
		if( editorsToFind==0)
			return true;
		
		IWorkbench workbench = Plugin.getDefault().getWorkbench();
		IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
		for (int i = 0; i < windows.length; i++)
		{
			IWorkbenchPage[] pages = windows[i].getPages();
			for (int j = 0; j < pages.length; j++)
			{
				IEditorReference[] refs = pages[j].getEditorReferences();
				for (int k = 0; k < refs.length; k++)
				{
					// Every open editor is restored here, not just the listed ones, because the
					// dirty test needs the editor part.
					IEditorPart editorPart = refs[k].getEditor(true); // restore
					if (editorPart != null && editorPart.isDirty())
					{
						String s = refs[k].getName();
						for( int editorNameIndex = 0; editorNameIndex<editorList.length; editorNameIndex++ ){
							String editorName = editorList[editorNameIndex];
							if ( s.equals(editorName))
							{
								// prompt user to either continue or cancel
								MessageBox msgBox = new MessageBox(Plugin.getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
								msgBox.setMessage(NLS.bind(Messages.DeployEditorBase_0, s));
								msgBox.setText(Messages.DeployEditorBase_1);
								// Put text on buttons
					               // Yes button
								UIManager.put("OptionPane.yesButtonText", Messages.DeployEditorBase_3); //$NON-NLS-1$
								// No button 
								UIManager.put("OptionPane.noButtonText", Messages.DeployEditorBase_5); //$NON-NLS-1$
								// Any answer other than Yes, including closing the box, aborts
								// with false. Editors saved before this point stay saved.
								if( msgBox.open() != SWT.YES )
								{
									return false;
								}
								else
								{
									// No second confirmation is asked, since the user has just
									// agreed in the message box.
									pages[j].saveEditor(editorPart, false);	// save without confirmation
								}
							}
						}
					}					
				}
			}
		}
		return true;
	}
	
	/**
	 * Helper function to add paint and resize listeners onto the Composite
	 *   hierarchy of a multi-composite dialog in order to update the scroll bar
	 *   Page Increment sizes to account for the actual size of the composites.
	 */
	protected void addScrollBarPageSizer(final ScrolledComposite sc, Composite...parent)
	{
		// Each composite gets both listeners. The paint listener covers the first layout, and the
		// resize listener keeps the increments current afterwards.
		for( int i=0; i<parent.length; i++ ){
			addPaintListener(sc, parent[i] );
			addListener(sc, parent[i] );
		}
	}
	private void addListener(final ScrolledComposite sc, final Composite parent)
	{
		parent.addListener(SWT.Resize, new Listener()
		{
			public void handleEvent(Event event)
			{
				setScrollBarPageSize(sc.getHorizontalBar());
				setScrollBarPageSize(sc.getVerticalBar());
			}
		});
	}
	
	private void addPaintListener(final ScrolledComposite sc, final Composite parent)
	{
		parent.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				boolean horizontalSet = setScrollBarPageSize(sc.getHorizontalBar());
				boolean verticalSet = setScrollBarPageSize(sc.getVerticalBar());
				if (horizontalSet && verticalSet)
				{
					// The listener removes itself once both bars have a size. After that, page
					// sizes are recomputed only on resize.
					parent.removePaintListener(this);
				}
			}
		});
	}
	
	/**
	 * Sets the page increment from the thumb to bar size ratio.
	 * @return	- false if the bar has no size yet
	 */
	private boolean setScrollBarPageSize(ScrollBar bar)
	{
		int style = bar.getStyle();
		boolean isHorizontal = style == SWT.HORIZONTAL;
		Rectangle thumbRect = bar.getThumbBounds();
		int thumbSize = isHorizontal ? thumbRect.width : thumbRect.height;
		int barSize = isHorizontal ? bar.getSize().x : bar.getSize().y;
		// A zero-size bar has not been laid out yet. Returning false keeps the paint listener
		// attached so it retries on the next paint.
		if (barSize == 0)
		{
			return false;
		}
		else
		{
			int barMax = bar.getMaximum();
			int barMin = bar.getMinimum();
			// Example: maximum 100, minimum 0, thumb 20 px and bar 200 px give (100-0)*20/200 =
			// 10. Integer division truncates.
			int pageInc = (barMax - barMin) * thumbSize / barSize;
			bar.setPageIncrement(pageInc);
			return true;
		}
	}
}
