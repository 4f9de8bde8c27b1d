/*
 * Builds the tree node that groups an environment's export manifests, with one child node per
 * ".xml" file in the environment's export manifests folder. The constructor scans that folder
 * once, and later changes go through the insert and remove methods. insertManifest keeps the list
 * ordered by case-insensitive name, while removeManifest only drops nodes from memory. Each
 * ExportManifestTreeNode child calls back into this node for the folder path and for its own
 * removal.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

public class ExportManifestListTreeNode implements ITreeNodeAdapter
{
	private Environment environment = null;
	private ArrayList<ExportManifestTreeNode> manifests = new ArrayList<ExportManifestTreeNode>();
	private String exportManifestsFolder = null;
	
	public Environment getEnvironment()
	{
		return environment;
	}

	/**
	 * Get the list of the export manifests from the Environment's export manifests folder.
	 * @param environment the parent Environment
	 * @throws AbortOperationException
	 */
	public ExportManifestListTreeNode(Environment environment) throws AbortOperationException
	{
		this.environment = environment;
		// The environment must be assigned first, because getExportManifestsFolder delegates to
		// it.
		exportManifestsFolder = getExportManifestsFolder();
		// When the folder does not exist, the list is simply left empty and no error is raised.
		if (Util.fileExists(exportManifestsFolder))
		{
			Vector<String> files = getFilesInFolder(exportManifestsFolder);
			
			Iterator<String> itFiles = files.iterator();
			while (itFiles.hasNext())
			{
				String fileName = itFiles.next();
					
				// Nodes are appended in whatever order File.list returns, which is not guaranteed
				// to be sorted; resortExportManifestList puts them into name order.
				ExportManifestTreeNode b = new ExportManifestTreeNode(this, fileName);
				manifests.add(b);
			}
		}		
	}

	/**
	 * Remove all the export manifests from the tree and re-insert them in sorted (ascending) order.
	 */
	public void resortExportManifestList()
	{
		// The nodes are copied to an array before clearing, so insertManifest can rebuild the list
		// from empty one node at a time, which amounts to an insertion sort.
		Object[] list = manifests.toArray();
		manifests.clear();
		
		int numItems = list.length;
		for (int i = 0; i < numItems; ++i)
		{
			insertManifest((ExportManifestTreeNode) (list[i]));
		}		
	}
	
	public String getExportManifestsFolder()
	{
		return environment.getExportManifestsFolder();
	}
	
	public Label getLabel()
	{
		return new Label(LabelType.LABEL_STRING, "Export Manifests");  //$NON-NLS-1$
	}
	
	public String getIconId()
	{
		return "exportmanifestlist_icon"; //$NON-NLS-1$
	}

	public Object getParent()
	{
		return environment;
	}
	
	public Object[] getChildren()
	{
		// toArray gives the caller a new array, so changing that array does not change the
		// children.
		return manifests.toArray();
	}
	
	public ArrayList<ExportManifestTreeNode> getExportManifests()
	{
		// Unlike getChildren, this hands out the live list, so changes made by callers alter this
		// node's children.
		return manifests;
	}

	public ExportManifestTreeNode insertManifest(ExportManifestTreeNode exportManifest)
	{
		String manifestName = exportManifest.getText();
		
		Iterator<ExportManifestTreeNode> it = manifests.iterator();
		while (it.hasNext())
		{
			ExportManifestTreeNode otherExportManifest = it.next();
			String name = otherExportManifest.getText();
			// The new node goes before the first existing name that sorts after it, ignoring case.
			// For example, "beta.xml" in [alpha.xml, Gamma.xml] compares >= 0 with "alpha.xml" and
			// < 0 with "Gamma.xml", so it lands at index 1. An equal name goes after the existing
			// one.
			if (manifestName.compareToIgnoreCase(name) < 0)
			{
				int index = manifests.indexOf(otherExportManifest);
				// The method returns straight after modifying the list, so the iterator is never
				// advanced over the changed list.
				manifests.add(index, exportManifest);
				return exportManifest;
			}
		}
		// Reached when the list is empty or the name sorts after every existing name.
		manifests.add(exportManifest);
		return exportManifest;
	}
	
	public ExportManifestTreeNode insertManifest(String manifestName) throws AbortOperationException
	{
		ExportManifestTreeNode exportManifest = new ExportManifestTreeNode(this, manifestName);
		return insertManifest(exportManifest);
	}

	public boolean removeManifest(ExportManifestTreeNode manifest)
	{
		return manifests.remove(manifest); 
	}

	public boolean removeManifest(String manifestName)
	{
		boolean success = false;
		Iterator<ExportManifestTreeNode> it = manifests.iterator();
		while (it.hasNext())
		{
			ExportManifestTreeNode manifest = it.next();
			String name = manifest.getText();
			// The match is exact and case-sensitive, unlike the case-insensitive ordering used by
			// insertManifest. Only the first match is removed, and the break stops iteration
			// before the modified list is touched again.
			if (name.equals(manifestName))
			{
				manifests.remove(manifest);
				success = true;
				break;
			}
		}
		return success;
	}

	/**
	 * Append an export manifest node for the given manifest file name.
	 * @param manifest
	 * @throws AbortOperationException
	 */
	protected void addManifest(String manifest) throws AbortOperationException
	{
		// The node is appended at the end without keeping the sorted order.
		manifests.add(new ExportManifestTreeNode(this, manifest));
	}
	
	public ExportManifestTreeNode getExportManifest(String env)
	{
		Iterator<ExportManifestTreeNode> itEnv = manifests.iterator();
		while (itEnv.hasNext())
		{
			ExportManifestTreeNode manifest = itEnv.next();
			// The comparison is case-sensitive, and null is returned when no name matches.
			if (manifest.getText().toString().equals(env))
				return manifest;
		}
		return null;
	}

	private Vector<String> getFilesInFolder(String folder)
	{
		FilenameFilter filter = new FilenameFilter() 
		{
		   public boolean accept(File dir, String name) 
		   {
		      // The suffix test is case-sensitive, so a file ending in ".XML" is not listed.
		      return name.endsWith(".xml");  //$NON-NLS-1$
		   }
		};

		File f = new File(folder);
		// File.list returns bare file names, not paths, and these become the manifest names.
		String [] files = f.list(filter);
		Vector<String> fileList = new Vector<String>(Arrays.asList(files) );
		return fileList;
	}

}
