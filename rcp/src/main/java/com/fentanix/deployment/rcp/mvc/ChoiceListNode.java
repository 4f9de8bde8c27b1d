/*
 * Result node wrapping a single choice list. getCurrentObject narrows the stored object to
 * ChoiceList, and the constructor stores that object before deriving the display name from it.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

public class ChoiceListNode extends GCDNode {

	public ChoiceListNode(GCDNode parent, ChoiceList cl){
		super(parent, ViewFilter.RESULT, "ChoiceList");
		this.current = cl;
		name = getNameProperty();
	}
	
	public ChoiceList getCurrentObject(){
		return (ChoiceList)this.current;
	}

	public ImageDescriptor getImageDescriptor( Object object )
	{
			return Plugin.getImageDescriptor( "res/icons/ChoiceList.ico" ); //$NON-NLS-1$

	}
	
}
