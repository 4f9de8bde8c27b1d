/*
 * Compiles XPath text into reusable expressions and reads their string value at a given DOM node.
 */
package com.fentanix.deployment.engine;

import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;

/**
 * IXPathHelper interface.
 *
 */
public interface IXPathHelper {

	/**
	 * Compile failures abort the operation.
	 */
	public XPathExpression compileExpression(String str) throws AbortOperationException;

	public String getXPathValue(Node node, XPathExpression xpath) throws XPathExpressionException;
}
