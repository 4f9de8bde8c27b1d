/*
 * Shows a modal SWT message box and stores the button the user pressed. SWT widgets must be
 * created on the UI thread, so another thread can run this there and read getSelection once isDone
 * returns true.
 */
package com.fentanix.deployment.common;

import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class RunnableMessageDialog implements Runnable
{
    private Shell shell = null;
    private String message = null;
    private String title = null;
    /**
     * Stays -1 until the box closes.
     */
    private int selection = -1;
    private int style = -1;

    private boolean isDone = false;

    public int getSelection()
    {
        return selection;
    }

    public boolean isDone()
    {
        return isDone;
    }

    public RunnableMessageDialog(Shell shell, String message, String title, int style)
    {
        this.shell = shell;
        this.message = message;
        this.title = title;
        this.style = style;
    }

    @Override
    public void run()
    {
        isDone = false;
        MessageBox msgBox = new MessageBox(shell, style);
        msgBox.setMessage(message);
        msgBox.setText(title);
        // open blocks until the box closes and returns the style constant of the pressed button.
        selection = msgBox.open();
        isDone = true;
    }

}
