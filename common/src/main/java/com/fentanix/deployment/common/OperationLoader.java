/*
 * Reads a deployment operation XML file, turns each child element of its root into a DeploymentOp
 * through DeploymentOpFactory, then hands the operations out one at a time as an Enumeration.
 * Loading happens in the constructor, so a missing file or a failed XPath fails construction with
 * AbortOperationException. The root's version and deploymentTreeLocation attributes are kept as
 * strings.
 */
package com.fentanix.deployment.common;

import com.fentanix.deployment.common.operations.base.DeploymentOp;
import com.fentanix.deployment.common.operations.base.DeploymentOpFactory;
import com.fentanix.deployment.engine.AbortOperationException;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OperationLoader implements Enumeration<DeploymentOp>
{
	private String deploymentOperationFilename;
	private String version = "";
	private String deploymentTreeLocation = "";
	/**
	 * Index of the last operation returned; -1 means none yet, so the next nextElement call
	 * returns index 0.
	 */
	private int currentOperationIndex = -1;
	private Vector<DeploymentOp> deploymentOperations = new Vector<DeploymentOp>();

	public String getVersion() { return version; }
	public String getDeploymentTreeLocation() { return deploymentTreeLocation; }
	public String getDeploymentOperationFilename() { return deploymentOperationFilename; }

	public int getNumberOfOperations() { return deploymentOperations.size(); }

	OperationLoader(String deploymentOperationFilename)
			throws AbortOperationException
	{
		this.deploymentOperationFilename = deploymentOperationFilename;

		load();
	}

	private void load()
			throws AbortOperationException
	{
		// first, clean things up
		deploymentOperations.removeAllElements();
		// Resets the cursor together with the list so the enumeration starts again from the first
		// operation.
		currentOperationIndex = -1;

		Util.checkFileExists(deploymentOperationFilename, "", Messages.OperationPersister_6);
		// Passes the package name and the schema resource path along with the file name; the root
		// element and its attributes are then read from the loaded document.
		Document cmdDoc = XPathUtil.loadXMLDocFromFile(deploymentOperationFilename,
				"com.fentanix.deployment.common", "res/DeploymentOperation.xsd");

		try
		{
			Node nodeVersion = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/@version");
			Node nodeDeploymentTreeLocation = XPathUtil.getNodeUsingXPath(cmdDoc, "/DeploymentOperation/@deploymentTreeLocation");

			version = valueOf(nodeVersion, "");
			deploymentTreeLocation = valueOf(nodeDeploymentTreeLocation, "");

			NodeList nodeListOperations = XPathUtil.getNodesUsingXPath(cmdDoc, "/DeploymentOperation/child::*");
			int numOperations = nodeListOperations.getLength();
			// Operations keep document order, one per child element, so the enumeration replays
			// them in the order written in the file.
			for (int index=0; index<numOperations; index++)
			{
				Node nodeOp = nodeListOperations.item(index);

				DeploymentOp baseOp = DeploymentOpFactory.getDeploymentOperation(nodeOp);
				deploymentOperations.add(baseOp);
			}
		}
		catch (XPathExpressionException e)
		{
			// XPath failures are wrapped so callers only have to handle AbortOperationException.
			throw new AbortOperationException(e.getMessage(), e);
		}
	}

	//
	// methods required by enumeration interface
	//
	@Override
	public boolean hasMoreElements()
	{
		// With three operations, this is true while the index is -1, 0 or 1, and false once the
		// third operation has been returned.
		if ((currentOperationIndex + 1) < deploymentOperations.size())
			return true;
		else
			return false;
	}

	@Override
	public DeploymentOp nextElement()
	{
		// The index is advanced before the bounds check, so every call past the end still moves it
		// forward and throws NoSuchElementException; e.g. with three operations the fourth call
		// gets index 3 and throws.
		currentOperationIndex++;

		if (currentOperationIndex >= deploymentOperations.size())
			throw new NoSuchElementException("There are no more operations.");

		DeploymentOp baseOp = deploymentOperations.elementAt(currentOperationIndex);
		return baseOp;
	}

	/**
	 * Returns defaultValue when node is null, otherwise its text content, so version and
	 * deploymentTreeLocation become "" rather than null.
	 */
	private String valueOf(Node node, String defaultValue)
	{
		String val = valueOf(node);
		return (val != null) ? val : defaultValue;
	}

	private String valueOf(Node node)
	{
		if (node != null)
			return node.getTextContent();
		else
			return null;
	}

}
