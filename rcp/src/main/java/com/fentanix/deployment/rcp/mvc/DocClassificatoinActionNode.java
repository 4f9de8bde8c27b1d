package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.XMLPropertyMappingScriptSet;
import com.fentanix.api.events.DocumentClassificationAction;
import com.fentanix.apiimpl.core.XMLPropertyMappingScriptImpl;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Shows one document classification action. Its children are the XML property mapping scripts read
 * from os, and each script becomes an XMLPropertyMappingScriptNode. The node starts with the
 * EXPLORER_OR_RESULT filter but drops to RESULT when there are no scripts.
 */
public class DocClassificatoinActionNode extends OtherNode {

	@Override
	public DocumentClassificationAction getCurrentObject() {
		return (DocumentClassificationAction) current;
	}
	
	/**
	 * Creates a node for the given item
	 * 
	 * @param parent
	 *      The parent node
	 * @param obj
	 *      The Eng_Object target
	 */
	public DocClassificatoinActionNode(
			GCDNode parent, DocumentClassificationAction obj) {
		super(parent, ViewFilter.EXPLORER_OR_RESULT);
		this.current = obj;
		this.name = getNameProperty();
	}
	
	@Override
	public ViewFilter getViewFilter() {
		// Each call fetches the script set again from os.
		XMLPropertyMappingScriptSet scripts = os.get_XMLPropertyMappingScripts();
		// Once an empty set is seen, viewFilter is overwritten with RESULT and nothing here
		// switches it back, even if scripts show up later.
		if (scripts.isEmpty()) {
			viewFilter = ViewFilter.RESULT;
		}			
		return super.getViewFilter();
	}

	@Override
	public void loadChildren() {
		
		XMLPropertyMappingScriptSet scripts = os.get_XMLPropertyMappingScripts();
		
		Iterator it = scripts.iterator();
		while ( it.hasNext()) {
			// Each element is cast to the implementation class, and null is passed as the third
			// constructor argument of the child node.
			XMLPropertyMappingScriptImpl xpmsi = (XMLPropertyMappingScriptImpl) it.next();
			XMLPropertyMappingScriptNode xpmsn = new XMLPropertyMappingScriptNode(this, xpmsi, null);
			children.add(xpmsn);
		}
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		return Plugin.getImageDescriptor("res/icons/DocumentClassificationAction.ico");
	}
}
