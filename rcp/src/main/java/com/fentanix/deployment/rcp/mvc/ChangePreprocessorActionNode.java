/*
 * Result node wrapping one change preprocessor action from the object store. Unlike
 * ChoiceListNode, it extends OtherNode and passes no class name to its superclass. The constructor
 * stores the action before reading its display name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChangePreprocessorActionNode extends OtherNode {

	public ChangePreprocessorActionNode(GCDNode parent, CmChangePreprocessorAction obj){
		super(parent, ViewFilter.RESULT);
		this.current = obj;
		name = getNameProperty();
	}
	
	public CmChangePreprocessorAction getCurrentObject(){
		return (CmChangePreprocessorAction)this.current;
	}

	public ImageDescriptor getImageDescriptor( Object object )
	{
			return Plugin.getImageDescriptor( "res/icons/ChangePreprocessorAction.ico" ); //$NON-NLS-1$

	}
	
}
