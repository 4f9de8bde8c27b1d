package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * List of source - destination environment pairs
 *
 */
public class SourceDestPairList implements ITreeNodeAdapter {

	private DeploymentTree deploymentTree = null;

	private ArrayList<SourceDestPair> pairs = new ArrayList<SourceDestPair>();
	
	/**
	 * Constructor
	 * @param deploymentTree
	 * @throws AbortOperationException
	 */
	public SourceDestPairList(DeploymentTree deploymentTree) throws AbortOperationException {
		
		this.deploymentTree = deploymentTree;
	}
	// Override ITreeNodeAdapter interface
	@Override
	public ITreeNodeAdapter.Label getLabel(){
		return new ITreeNodeAdapter.Label(ITreeNodeAdapter.LabelType.LABEL_STRING, Messages.SourceDestPairList_0);
	}
	@Override
	public String getIconId(){
		return "pairlist_icon";
	}
	@Override
	public Object getParent(){
		return deploymentTree;
	}
	@Override
	public Object[] getChildren(){
		return pairs.toArray();
	}

	/**
	 * loadSourceDestPairs
	 * @throws AbortOperationException 
	 */
	public void loadSourceDestPairs(IProgressMonitor monitor) throws AbortOperationException {
		String rootFolder = deploymentTree.getDeploymentTreePath();
		String pairFolder = rootFolder + File.separator + "Pairs"; //$NON-NLS-1$
		File pairFolderDir = new File(pairFolder);
		// The Pairs folder must exist: File.list returns null otherwise, and the sort below would
		// throw.
		String[] pairFolders = pairFolderDir.list();
		// Case-insensitive order, the same order insertPair keeps.
		Arrays.sort(pairFolders, String.CASE_INSENSITIVE_ORDER);
		int numPairs = pairFolders.length;
		for(int j=0; j<numPairs; j++) {
			String folder = pairFolder + File.separator + pairFolders[j];
			File f = new File(folder);
			// Only subdirectories become pairs; plain files in Pairs are skipped.
			if(f!=null && f.isDirectory()) {
				if(monitor != null){
					monitor.subTask(NLS.bind(Messages.SourceDestPairList_3, pairFolders[j]));
				}
				pairs.add(new SourceDestPair(this, pairFolders[j]));
			}
		}
	}
	/**
	 * getPairIterator - get iterator object for pair enumeration
	 * @return iterator over the pairs
	 */
	public Iterator<SourceDestPair> getPairIterator(){
		return pairs.iterator();
	}
	/**
	 * insertPair - Place pair object into sorted slot on tree and return its handle
	 * @param sourceDestPair
	 * @return the inserted pair
	 */
	public SourceDestPair insertPair(SourceDestPair sourceDestPair) {
		
		String pairName = sourceDestPair.getText();
		
		Iterator<SourceDestPair> it=pairs.iterator();	
		for(SourceDestPair pair; it.hasNext();) {
			pair = it.next();
			String prName = pair.getText();
			// Inserts before the first name that sorts higher ignoring case, so equal names go
			// after existing ones. Example: "beta" into [Alpha, Gamma] lands at index 1.
			if(pairName.compareToIgnoreCase(prName)<0) {
				int index = pairs.indexOf(pair);
				pairs.add(index, sourceDestPair);
				return sourceDestPair;
			}
		}
		
		// Place at end if we make it through the loop (will also be first item if list is empty)
		pairs.add(sourceDestPair);
			
		return sourceDestPair;
	}
	/**
	 * insertPair - overloaded version
	 * @param pairName
	 * @return the inserted pair
	 * @throws AbortOperationException 
	 */
	public SourceDestPair insertPair(String pairName) throws AbortOperationException {
		SourceDestPair sourceDestPair= new SourceDestPair(this, pairName);
		return insertPair(sourceDestPair);
	}
	/*
	 * removePair
	 */
	public boolean removePair(SourceDestPair pair){
		return pairs.remove(pair);
	}
	public boolean removePair(String pairName){
		boolean success=false;
		Iterator<SourceDestPair> it = pairs.iterator();
		for(SourceDestPair pair; it.hasNext();) {
			pair = it.next();
			String name = pair.getText();
			// Matching here and in getPair is case-sensitive, unlike the sort order.
			if(name.equals(pairName)) {
				// Breaking right after the remove keeps the iterator from being used on the
				// modified list.
				pairs.remove(pair);
				success = true;
				break;
			}
		}
		return success;
	}
	public SourceDestPair getPair(String pair){
		SourceDestPair sourceDestPair;
		Iterator<SourceDestPair> itPair = pairs.iterator();
		while(itPair.hasNext()){
			sourceDestPair = itPair.next();
			if(sourceDestPair.getText().toString().equals(pair)){
				return sourceDestPair;
			}
		}
		return null;
	}
}
