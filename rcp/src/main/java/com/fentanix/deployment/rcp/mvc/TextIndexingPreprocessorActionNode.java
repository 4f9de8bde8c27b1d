package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.deployment.rcp.Plugin;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents Text-Indexing-Preprocessor Action in AEM NODEView.
 *
 */
public class TextIndexingPreprocessorActionNode extends OtherNode {

	/**
	 * Return Text-Indexing-Preprocessor Action stored in an Object.
	 *
	 * @return Text-Indexing-Preprocessor Action Object.
	 */
	@Override
	public CmTextIndexingPreprocessorAction getCurrentObject() {
		// Holds only while current is the action passed to the constructor; any other type in
		// current throws ClassCastException here.
		return (CmTextIndexingPreprocessorAction) current;
	}

	/**
	 * Creates a node for one Text-Indexing-Preprocessor Action, as listed by
	 * the Text-Indexing-Preprocessor Actions folder of an object store.
	 *
	 * @param parent
	 * @param obj Text-Indexing-Preprocessor Action Object
	 */
	public TextIndexingPreprocessorActionNode(GCDNode parent, CmTextIndexingPreprocessorAction obj) {
		super(parent, ViewFilter.RESULT);
		// Must be set before getNameProperty, which reads the name from the stored action.
		current = obj;
		name = getNameProperty();
	}

	@Override
	public ImageDescriptor getImageDescriptor(Object object) {

		ImageDescriptor id;
		// A missing or null IsEnabled shows the offline icon, the same as false.
		Boolean enabled = getBooleanProperty("IsEnabled");

		if (enabled != null && enabled.booleanValue()) {
			id = Plugin.getImageDescriptor("res/icons/EventActionOnLine.ico");
		} else {
			id = Plugin.getImageDescriptor("res/icons/EventActionOffLine.ico");
		}
		return id;
	}
}
