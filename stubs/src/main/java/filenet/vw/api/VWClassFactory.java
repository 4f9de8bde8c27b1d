/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import org.w3c.dom.Document;

/** Selection flags for export and the import of a parsed configuration document. */
public class VWClassFactory {
	public static void setIsSelectedForExport(VWTableDefinition item, boolean selected, int key) {
		item.selected = selected;
	}

	public static void VWApplicationSpaceDefinition_setIsSelectedForExport(VWApplicationSpaceDefinition item, boolean selected, int key) {
		item.selected = selected;
	}

	/** Whether the region properties (the configuration's ModelAttributes) are exported. */
	public static void VWSystemConfiguration_setIsSelectedForExport(VWSystemConfiguration conf, boolean selected, int key) {
		conf.selected = selected;
	}

	public static void VWXMLConfiguration_importConfiguration(VWSession session, Document doc, int options, StringBuffer log, int key)
			throws VWException {
		VWXMLConfiguration.importDocument(session, doc, options, log);
	}
}
