/*
 * Creates a new source/destination pair as a folder under the deployment tree's "Pairs" folder.
 * performFinish checks the name, path length and whether the folder exists, then creates the
 * folder. It fills the bundled PairConfig.xml template with the description and the chosen
 * environment names through XPath, writes it, and extracts four data-map XML files. It then
 * inserts the pair into the tree's pair list and selects it in the viewer. A success flag gates
 * each step in order. Any failure after the folder is made deletes the five files and the folder
 * again.
 */
package com.fentanix.deployment.rcp.wizards;

import com.fentanix.deployment.common.DeploymentTree;
import com.fentanix.deployment.common.SourceDestPair;
import com.fentanix.deployment.common.SourceDestPairList;
import com.fentanix.deployment.common.Util;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;
import com.fentanix.deployment.rcp.Plugin.DlgType;

import java.io.File;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class NewSourceDestinationPairWizard extends Wizard implements INewWizard, IWizard
{
	IWorkbench workbench;
    IStructuredSelection selection;
    NewSourceDestinationPairWizardPage1 mainPage;
    
    /**
     * Supplies the base path, the bundled resources and the pair list here. The page also receives
     * it to fill its environment combos.
     */
    DeploymentTree deploymentTree;
    
    public NewSourceDestinationPairWizard(DeploymentTree deploymentTree)
    {
        super();
        this.deploymentTree = deploymentTree;
    }

	public void init(IWorkbench workbench, IStructuredSelection selection) 
	{
		this.workbench = workbench;
        this.selection = selection;
        this.setWindowTitle(Messages.NewSourceDestinationPairWizard_0);
	}

	public void addPages() 
	{
        mainPage = new NewSourceDestinationPairWizardPage1(Messages.NewSourceDestinationPairWizard_1);
        mainPage.setDescription(Messages.NewSourceDestinationPairWizard_1);
        // The page fills its combos from the tree inside createControl, so the tree has to be set
        // here, before JFace builds the page controls.
        mainPage.setDeploymentTree(this.deploymentTree);
        this.addPage(mainPage);
	}

	public boolean performFinish() 
	{
        // Only the name is trimmed. The description is stored exactly as typed.
        String name = mainPage.getName().trim();
        String description = mainPage.getDescription2();
        // Finish is enabled only when the page's isPageComplete sees text in both combos, so an
        // environment is selected whenever this runs.
        String sourceEnv = mainPage.getSourceEnvironment();
        String destEnv = mainPage.getDestinationEnvironment();
        
        boolean success = false;
 
        // Returns before anything touches the file system.
        if (name.length() == 0) {
            String msg = Messages.NewSourceDestinationPairWizard_2;
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
            return success;
        }
 
        // check valid filename
        String invalidChar = Util.checkValidFileName(name);
        if (!invalidChar.isEmpty())
        {
            String msg = NLS.bind(Messages.NewSourceDestinationPairWizard_9, invalidChar, name);
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
            return false;
        }

        String deploymentTreePath = deploymentTree.getDeploymentTreePath();
        // With a tree path "/dt" and the name "P1", this gives "/dt/Pairs/P1".
        String pairFolderPath = deploymentTreePath + File.separator + "Pairs" + File.separator + name;
        
        // The limit is applied to the folder path, and a rejection happens before anything is
        // created.
        if (pairFolderPath.length() > 259)
        {
            String msg = NLS.bind(Messages.NewSourceDestinationPairWizard_8, pairFolderPath);
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
            return false;
        }
        
        File pair = new File(pairFolderPath);
        // An existing folder produces an error, and the cleanup block below is not reached, so an
        // existing pair's files are never deleted.
        if (pair.exists())
        {
            String msg = NLS.bind(Messages.NewSourceDestinationPairWizard_5, pairFolderPath);
            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
        }
        else
        {
            // mkdir creates only the last level, so the "Pairs" folder must already exist. If
            // mkdir fails, nothing was created and no cleanup runs.
            success = pair.mkdir();
            if (!success)
            {
                String msg = NLS.bind(Messages.NewSourceDestinationPairWizard_7, pairFolderPath);
                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
            }
            else
            {
                // extract pair specific config
                StringBuilder content = new StringBuilder();
                try
                {
                    // Reads the template resource text into content.
                    Util.resourceToString2(deploymentTree, "/res/PairConfig.xml", content);

                    Document doc = XPathUtil.createXMLDocumentFromString(content.toString());

                    // XPath returns null when a path matches nothing. The following setTextContent
                    // would then throw, and the catch below reports that exception like any other.
                    XPathExpression exp = XPathUtil.compileExpStatic("/PairConfig/Description");
                    Node nodeDescription = (Node)exp.evaluate(doc, XPathConstants.NODE);
                    nodeDescription.setTextContent(description);
                    
                    exp = XPathUtil.compileExpStatic("/PairConfig/Source/@name");
                    Node nodeSourceName = (Node)exp.evaluate(doc, XPathConstants.NODE);
                    // For an attribute node, setTextContent replaces the attribute's value, here
                    // the name of the source environment.
                    nodeSourceName.setTextContent(sourceEnv);
                    
                    exp = XPathUtil.compileExpStatic("/PairConfig/Destination/@name");
                    Node nodeDestinationName = (Node)exp.evaluate(doc, XPathConstants.NODE);
                    nodeDestinationName.setTextContent(destEnv);
                    
                    String pairConfigFile = pairFolderPath + File.separator + "PairConfig.xml";
                    XPathUtil.writeXMLDocumentToFile(doc, pairConfigFile, true);
                    
                    success = true;
                } catch (Exception e)
                {
                    String msg = NLS.bind(Messages.NewSourceDestinationPairWizard_14, e.getMessage());
                    Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                    success = false;
                }

                // extract the XML files
                if (success)
                {
                    String destinationFile = pairFolderPath + File.separator + "DataMap_ConnectionPoint.xml";
                    try
                    {
                        Util.extractResourceFile2(deploymentTree, "DataMap_ConnectionPoint.xml", destinationFile);
                    } catch (AbortOperationException e)
                    {
                        String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, destinationFile);
                        Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                        success = false;
                    }
                    
                    destinationFile = pairFolderPath + File.separator + "DataMap_ObjectStore.xml";
                    try
                    {
                        Util.extractResourceFile2(deploymentTree, "DataMap_ObjectStore.xml", destinationFile);
                    } catch (AbortOperationException e)
                    {
                        String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, destinationFile);
                        Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                        success = false;
                    }
                    
                    if (success)
                    {
                        destinationFile = pairFolderPath + File.separator + "DataMap_Principal.xml";
                        try
                        {
                            Util.extractResourceFile2(deploymentTree, "DataMap_Principal.xml", destinationFile);
                        } catch (AbortOperationException e)
                        {
                            String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, destinationFile);
                            Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                            success = false;
                        }
                        
                        if (success)
                        {
                            destinationFile = pairFolderPath + File.separator + "DataMap_Service.xml";
                            try
                            {
                                Util.extractResourceFile2(deploymentTree, "DataMap_Service.xml", destinationFile);
                            } catch (AbortOperationException e)
                            {
                                String msg = NLS.bind(Messages.SharedLabel_Unable_to_create, destinationFile);
                                Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                                success = false;
                            }
                            
                            if (success) {
                                // add the new pair to the pair list and select it in the tree
                                try
                                {
                                    SourceDestPairList sdpList = deploymentTree.getPairList();
                                    // The pair is registered under the trimmed name, which is also
                                    // the folder name.
                                    SourceDestPair sourceDestPair = sdpList.insertPair(name);
                                    TreeViewer tv = Plugin.getDefault().getTreeView().getTreeViewer();
                                    // The list node is refreshed first so that the viewer has an
                                    // item for the new pair when it is selected below.
                                    tv.refresh(sdpList);

                                    StructuredSelection structuredSelection = new StructuredSelection(sourceDestPair);
                                    tv.expandToLevel(sdpList,  1);
                                    tv.setSelection(structuredSelection);

                                    success = true;

                                } catch (AbortOperationException e)
                                {
                                    String msg = Messages.SharedLabel_Err_reload_deployment_tree;
                                    Plugin.openDialog(DlgType.ERROR, Messages.SharedLabel_Error, msg);
                                    success = false;
                                }
                            }
                        }
                    }
                }
                
                // Runs only when the folder was created by this call. File.delete returns false
                // for a file that was never written, so deleting all five unconditionally is
                // harmless.
                if (!success)
                {
                    // we failed any part, so delete any files we created
                    String fileName = pairFolderPath + File.separator + "DataMap_Service.xml";
                    File file = new File(fileName);
                    file.delete();
                    
                    fileName = pairFolderPath + File.separator + "DataMap_Principal.xml";
                    file = new File(fileName);
                    file.delete();
                    
                    fileName = pairFolderPath + File.separator + "DataMap_ObjectStore.xml";
                    file = new File(fileName);
                    file.delete();
                    
                    fileName = pairFolderPath + File.separator + "DataMap_ConnectionPoint.xml";
                    file = new File(fileName);
                    file.delete();
                    
                    fileName = pairFolderPath + File.separator + "PairConfig.xml";
                    file = new File(fileName);
                    file.delete();
                    
                    // Deleting a directory succeeds only when it is empty, so this must come after
                    // the file deletions.
                    pair.delete();
                }
            }
        }

		return success;
	}
}
