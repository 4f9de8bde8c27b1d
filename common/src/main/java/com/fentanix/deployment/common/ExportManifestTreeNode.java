/*
 * Leaf tree node for a single export manifest file, holding only the file name and a link to the
 * list node above it. getExportManifestFile joins the name to the parent's folder path. remove()
 * deletes the file from disk and then detaches the node from the parent's list. getDeploymentTree
 * climbs from Environment through EnvironmentList to DeploymentTree by casting, so the node must
 * sit under that chain.
 */
package com.fentanix.deployment.common;

import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;

public class ExportManifestTreeNode implements ITreeNodeAdapter, IRemoveable
{
	private static BaseLogger logger = BaseLogger.getBaseLogger(ExportManifestTreeNode.class, SubSystem.FDM);

	private ExportManifestListTreeNode parent = null;
	private String manifest = null;

	public void setManifest(String manifest)
	{
		this.manifest = manifest;
	}

	public String getExportManifestFile()
	{
		// For example, folder "/d/ExportManifests" and manifest "m.xml" give
		// "/d/ExportManifests/m.xml" when the separator is "/".
		return parent.getExportManifestsFolder() + File.separator + manifest;
	}

	public void delete()
	{
	}

	public String getManifest()
	{
		return manifest;
	}

	/**
	 * A single shared empty array is used because manifest nodes never have children.
	 */
	protected static final Object[] noChildren = new Object[] {};

	public ExportManifestTreeNode(ExportManifestListTreeNode parent,  String manifestName) throws AbortOperationException
	{
		this.parent = parent;
		manifest = manifestName;
	}
	
	public Label getLabel()
	{
		return new Label(LabelType.LABEL_STRING, manifest);
	}
	
	public String getIconId()
	{
		return "exportmanifest_icon"; //$NON-NLS-1$
	}
	
	public Object getParent()
	{
		return parent;
	}
	
	public Object[] getChildren()
	{
		return noChildren;
	}
	
	public String getText()
	{
		return manifest;
	}
	
	public Environment getEnvironment() 
	{
		Environment env = parent.getEnvironment();
		return env;
	}
	
	public DeploymentTree getDeploymentTree() 
	{
		// Each cast fails with ClassCastException if the parent is not the expected type.
		EnvironmentList eml = (EnvironmentList)getEnvironment().getParent();
		DeploymentTree deploymentTree = (DeploymentTree)eml.getParent();
		return deploymentTree;
	}
	
	public void remove()
	{
		String target = getText();

		DeploymentTree deploymentTree = getDeploymentTree();
		String deploymentTreePath = deploymentTree.getDeploymentTreePath();

		// The path is rebuilt as <tree path>/Environments/<environment
		// name>/Assets/ExportManifests/<manifest name> rather than taken from
		// getExportManifestFile.
		String filePath = deploymentTreePath + File.separator + "Environments" + File.separator + getEnvironment().getText() + File.separator + "Assets" + File.separator +  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					  "ExportManifests" + File.separator + target; //$NON-NLS-1$
    	        
    	if (Util.fileDelete(filePath))
    	{
	     logger.info("Deleted export manifest " + filePath); //$NON-NLS-1$
    	}
	else
		logger.error("Unable to delete export manifest " + filePath); //$NON-NLS-1$

    	// The node is detached even when the file delete failed, so the tree stops showing it
    	// whatever the disk outcome.
    	parent.removeManifest(this);
	}

	public String getDataType()
	{
		return "export manifest"; //$NON-NLS-1$
	}

	public boolean isRemoveable()
	{
		return true;
	}

}
