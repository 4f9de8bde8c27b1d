/*
 * Routes the DirtyStateHandler callback setIsDirty into the editor's own setDirty.
 */
package com.fentanix.deployment.rcp.editor;

public abstract class DataMapEditor extends DeployEditorBase implements DataMapCellHandler.DirtyStateHandler
{
    // Interface methods
    public void setIsDirty(boolean isDirty)
    {
        this.setDirty(isDirty);
    }
}
