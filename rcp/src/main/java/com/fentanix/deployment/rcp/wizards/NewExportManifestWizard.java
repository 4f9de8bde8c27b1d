/*
 * Lets the user create an export manifest from a typed name. The wizard has one page that supplies
 * a text field. performFinish makes sure the environment's export manifests folder exists, checks
 * the name and normalises the ".xml" ending, and copies a bundled sample manifest to the target
 * path. It then adds the new manifest to the environment's manifest list and selects it in the
 * plugin's tree viewer. getExportManifest returns the name without its extension, as stored by the
 * last finish attempt.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.Environment;
import com.fentanix.deployment.common.ExportManifestListTreeNode;
import com.fentanix.deployment.common.ExportManifestTreeNode;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;

import java.io.File;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewExportManifestWizard extends Wizard implements INewWizard, IWizard
{
	IWorkbench workbench;
    IStructuredSelection selection;
    NewSingleTextFieldWizardPage1 mainPage;
    Environment environment;
    String exportManifest = "";
    
    /**
     * The environment supplies the manifests folder, the full path for a file name and the
     * manifest list, so it must be non-null by the time performFinish runs.
     */
    public NewExportManifestWizard(Environment environment)
    {
        this.environment = environment;
    }

	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.workbench = workbench;
        this.selection = selection;
        this.setWindowTitle(Messages.NewExportManifestWizard_1);
	}

    public String getExportManifest()
    {
        return exportManifest;
    }
    
	/**
	 * mainPage is assigned here, and performFinish reads it, so this must run before finish (the
	 * JFace wizard dialog calls addPages first).
	 */
	public void addPages() 
	{
        mainPage = new NewSingleTextFieldWizardPage1(Messages.NewExportManifestWizard_2);
        mainPage.setDescription(Messages.NewExportManifestWizard_3);
        this.addPage(mainPage);
	}

	public boolean performFinish() 
	{
		String exportManifestFileName = mainPage.getTextField().trim();
        String exportManifestsFolderName = this.environment.getExportManifestsFolder();

        File folder = new File(exportManifestsFolderName);

        // mkdir creates only the last folder level, so the parent of the manifests folder must
        // already exist. Returning false keeps the wizard open.
        if (!(folder.exists())) {
            if (!folder.mkdir()) {
                String msg = NLS.bind(Messages.NewExportManifestWizard_4, exportManifestsFolderName);
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                return false;
            }
        }

        boolean success = false;
        this.exportManifest = exportManifestFileName;

		// An empty name shows an error and leaves success false, so the wizard stays open and
		// nothing is written.
		if (exportManifestFileName.length() == 0) {
            String msg = Messages.NewExportManifestWizard_5;
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
        }
        else
        {            
            // check valid filename
            String invalidChar = Util.checkValidFileName(exportManifestFileName);
            // A non-empty result names the offending character and is put into the error message.
            // An empty result means the name passed.
            if (!invalidChar.isEmpty())
            {
                String msg = NLS.bind(Messages.NewExportManifestWizard_11, invalidChar, exportManifestFileName);
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                return false;
            }

            // The check is case-sensitive. "Prod.xml" gives exportManifest "Prod" and keeps the
            // file name "Prod.xml". "Prod" stays as exportManifest, and the file name becomes
            // "Prod.xml". "Prod.XML" becomes the file "Prod.XML.xml".
            if (exportManifestFileName.endsWith(".xml"))
                this.exportManifest = exportManifestFileName.substring(0, exportManifestFileName.length() - 4);
            else
                exportManifestFileName += ".xml";

	        String exportManifestFullFileName = this.environment.getExportManifestPath(exportManifestFileName);
            
            // Full paths longer than 259 characters are rejected here, before any file is created.
            if (exportManifestFullFileName.length() > 259)
            {
                String msg = NLS.bind(Messages.NewExportManifestWizard_10, exportManifestFullFileName);
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                return false;
            }
            
            // This local variable hides the field of the same name, so inside this block
            // exportManifest refers to the File and not to the stored name.
            File exportManifest = new File(exportManifestFullFileName);
            // An existing file is never overwritten. The error leaves success false and the wizard
            // stays open.
            if (exportManifest.exists())
            {
                String msg = Messages.NewExportManifestWizard_8;
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
            }
            else
            {
                try
                {
                    // The new manifest starts as a copy of the bundled sample.
                    Util.extractResourceFile(this.environment, "res/samples/sampleExportManifest.xml", exportManifestFullFileName);

                    ExportManifestListTreeNode eml = this.environment.getExportManifestList();
                    // The list entry uses the file name with its ".xml" ending.
                    ExportManifestTreeNode em = eml.insertManifest(exportManifestFileName);
                    TreeViewer tv = Plugin.getDefault().getTreeView().getTreeViewer();
                    // The list node is refreshed first so that the viewer has an item for the new
                    // manifest when it is selected below.
                    tv.refresh(eml);

                    StructuredSelection structuredSelection = new StructuredSelection(em);
                    // The list is expanded one level so that the selected manifest is visible.
                    tv.expandToLevel(eml,  1);
                    tv.setSelection(structuredSelection);

                    success = true;
                }
                catch (AbortOperationException e)
                {
                    String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, exportManifestFullFileName);
                    Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                    success = false;
                }
            }
        }

		return success;
	}
}
