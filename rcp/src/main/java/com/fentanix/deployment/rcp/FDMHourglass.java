package com.fentanix.deployment.rcp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;

//--------------------------------------------------------------------------
/**
 * This class presents an hourglass cursor when displayed and returns to the
 * original cursor when cleared.  This class should typically be created within
 * a try{}, and then released inside a finally{}.<br>
 * For example:
 * <pre>
 * FDMHourglass hourglass = null;
 * try{
 *      hourglass = new FDMHourglass(shell);
 * 		...
 * }
 * finally {
 * 		if (hourglass != null) hourglass.clear();
 * }
 * </pre>
 */
public class FDMHourglass {
	Shell shell = null;
	Cursor cursor = null;
	Cursor oldCursor = null;

	public FDMHourglass(Shell shell) {
		this.shell = shell;
		set();
	}
	public void set() {
		// oldCursor is overwritten on every call, so clear restores whatever cursor was showing at
		// the most recent set.
		oldCursor = shell.getCursor();
		if (cursor == null) {cursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);}
		shell.setCursor(cursor);
	}
	public void clear() {
		shell.setCursor(oldCursor);
		oldCursor = null;
		if (cursor != null) {
			// The wait cursor is an OS resource and is disposed here. After this, a second clear
			// sets the default cursor.
			cursor.dispose();
			cursor = null;
		}
	}
	@Override
	protected void finalize() { clear(); }
}
