/* Stand-in for the process-engine API (outside code that can't be had); see README, "Stand-ins". */
package filenet.vw.api;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class VWXMLHandler {
	public static Document parseWorkflowDefinitionDocumentViaDOM(InputSource in) throws VWException, SAXException, IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			throw new VWException(e.getMessage(), e);
		}
	}
}
