/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.base;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import filenet.vw.api.VWException;

/**
 * A PEImportExportOptions file: root attributes includeRegionProperties, includeSystemAdministration,
 * includeUserInfo; children includeQueue, includeRoster, includeLog, includeApplicationSpace with a
 * name attribute. Item types: 0 queues, 1 rosters, 2 event logs, 3 application spaces.
 */
public class VWImportExportOptions {
	private static final String[] TAGS = { "includeQueue", "includeRoster", "includeLog", "includeApplicationSpace" };
	private static final String[] NODES = { "QueueDefinition", "RosterDefinition", "LogDefinition", "ApplicationSpaceDefinition" };
	private final Element root;

	private VWImportExportOptions(Element root) {
		this.root = root;
	}

	public static VWImportExportOptions Read(String fileName) throws VWException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return new VWImportExportOptions(f.newDocumentBuilder().parse(new File(fileName)).getDocumentElement());
		} catch (Exception e) {
			throw new VWException("Cannot read options file " + fileName + ": " + e.getMessage(), e);
		}
	}

	public boolean getIncludeRegionProperties() {
		return "true".equals(root.getAttribute("includeRegionProperties"));
	}

	public boolean getIncludeSystemAdministration() {
		return "true".equals(root.getAttribute("includeSystemAdministration"));
	}

	public boolean getIncludeUserInfo() {
		return "true".equals(root.getAttribute("includeUserInfo"));
	}

	public String[] getIncludeNames(int type) {
		List<String> names = new ArrayList<String>();
		for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && TAGS[type].equals(c.getLocalName()))
				names.add(((Element) c).getAttribute("name"));
		return names.toArray(new String[0]);
	}

	/** Name of the list element of this item type in a SystemConfiguration. */
	public String getArrayOfNodeNameInSystemConfiguration(int type) {
		return "ArrayOf" + NODES[type];
	}

	/** Name of an item element of this type in a SystemConfiguration. */
	public String getNodeNameInSystemConfiguration(int type) {
		return NODES[type];
	}
}
