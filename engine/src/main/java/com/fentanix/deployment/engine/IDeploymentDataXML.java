package com.fentanix.deployment.engine;

import org.w3c.dom.Document;

/**
 * Base deployment data interface for use with legacy technology
 * file based systems.
 *
 */
public interface IDeploymentDataXML {

	/** Returns the source XML Document. **/
	public Document getXMLDocument();

    /**
     * Sets the target XML Document. The legacy system requires implicit
     * declaration of the target document.
     * 
     * @param xml -
     *                the XML Document.
     */
	public void setTargetXMLDocument(Document xml);
}
