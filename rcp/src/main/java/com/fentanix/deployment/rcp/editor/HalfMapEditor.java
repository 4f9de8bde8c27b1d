package com.fentanix.deployment.rcp.editor;

import org.eclipse.swt.widgets.Composite;

/**
 * Base class for editors that delegate focus to a top level composite.
 */
public abstract class HalfMapEditor extends DeployEditorBase
{
	/**
	 * Instead of basing the hierarchy on Composite, use a member and delegate
	 *   setFocus() so we can control what is pointed to.
	 */
	protected Composite top = null;
	
	/**
	 * Force focus on this editor's top composite when it is still available.
	 */
	public void setFocus()
	{
		// A missing or disposed composite is skipped, leaving focus unchanged rather than touching
		// a torn-down control.
		if (top != null && !top.isDisposed())
			top.setFocus();
	}
}
