/*
 * Holds one DOM Document; getXMLDocument returns whatever setTargetXMLDocument last stored, or
 * null before any call.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.IDeploymentDataXML;

import org.w3c.dom.Document;

public class DeploymentDataXML implements IDeploymentDataXML {
	private Document doc = null;
	@Override
	public Document getXMLDocument() {
		return this.doc;
	}

	@Override
	public void setTargetXMLDocument(Document doc) {
		this.doc = doc;
	}

}
