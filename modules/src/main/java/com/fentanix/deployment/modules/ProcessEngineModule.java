/*
 * Moves process-engine configuration XML between environments in three passes run by the
 * deployment engine. createHalfMap reads source values into an IRegistry: web-server URLs,
 * registry endpoints, component-descriptor credentials, user e-mail addresses, security
 * principals, connection points and code-module object stores. convertData rewrites those same
 * spots in place with the IDataMapProcessor's replacements, and validateImport checks that the
 * participants in queue, roster and application-space security lists exist in the target. Each
 * pass picks its work by the document's root element, and extraction and conversion key values by
 * the same service types and names so that replacements line up with registered entries. All
 * passes evaluate XPath fields compiled by initialize, so initialize must run first.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentParser;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentCipher;
import com.fentanix.deployment.engine.IDeploymentModuleXML;
import com.fentanix.deployment.engine.IDeploymentOpConvertXML;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMap;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapXML;
import com.fentanix.deployment.engine.IDeploymentOpValidationXML;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import filenet.vw.api.VWAttachment;
import filenet.vw.base.VWXMLWrapper;
import filenet.vw.base.XMLHelper;
import filenet.vw.integrator.ComponentDescriptor;
import filenet.vw.server.VWCapsule;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Serves as the XML deployment module for process-engine data and, through encryptText, as the
 * deployment cipher.
 */
public class ProcessEngineModule implements IDeploymentModuleXML, IDeploymentCipher {

	/**
	 * Compiled XPath expressions, all null until initialize sets them. The conversion, extraction
	 * and validation methods dereference them, so calling any of those first ends in a
	 * NullPointerException.
	 */
	private XPathExpression expEProcessConfiguration = null;
	private XPathExpression expSystemAdministration = null;
	private XPathExpression expSystemConfiguration = null;
	private XPathExpression expArrayOfUserInfo = null;
	private XPathExpression expUserInfoSet = null;
	private XPathExpression expUserInfoEmailAddress = null;
	private XPathExpression expUserInfoUserName = null;
	/**
	 * The expression '//ModelAttribute' matches every ModelAttribute in the whole document, not
	 * just those under the node it is evaluated on. The system-configuration passes therefore also
	 * visit ModelAttributes nested inside queue definitions.
	 */
	private XPathExpression expModelAttributeSet = null;
	private XPathExpression expName = null;
	private XPathExpression expValAttr = null;
	private XPathExpression expPortAttr = null;
	private XPathExpression expServerNameAttr = null;
	private XPathExpression expUDDIRegistryNameAttr = null;
	private XPathExpression expInquiryURL = null;
	private XPathExpression expPublishURL = null;
	private XPathExpression expReadSecuritySet = null;
	private XPathExpression expWriteSecuritySet = null;
	private XPathExpression expCreateSecuritySet = null;
	private XPathExpression expQueueDefinitionSet = null;
	/**
	 * Selects only queues whose IsConnectorQueue attribute is exactly 'true'.
	 * convertCodeModulesForComponentQueues makes the same test by hand, with trimming, because it
	 * receives every queue.
	 */
	private XPathExpression expCompQueueDefinitionSet = null;
	private XPathExpression expRosterDefinitionSet = null;
	private XPathExpression expApplicationSpaceDefinitionSet = null;
	/**
	 * Collects the participant values of every role of an application space; conversion, half-map
	 * extraction and validation treat them like the security lists.
	 */
	private XPathExpression expRoleParticipants = null;
	private XPathExpression expIsConnectorQueueAttr = null;
	/**
	 * Matches the descriptor by its exact name under the queue's own ModelAttributes, whereas
	 * isF_ComponentDescriptor accepts any name that starts with F_ComponentDescriptor.
	 */
	private XPathExpression expFComponentDescriptor = null;

    /**
     * Supplies no content parser; every pass works on the XML document that the operation hands
     * over.
     */
    public IContentParser getContentParser() {
        return null;
    }
    
    /**
     * Overwrites an attribute that already exists on the node and does nothing otherwise. A null
     * node, a missing attribute map or attribute, or a null or blank value all leave the node
     * unchanged, so a blank replacement cannot clear a value and no attribute is ever added. The
     * ModelAttribute conversions write their results back through it, usually to the Val attribute
     * of a Value child.
     */
    private void setAttrValue4Node(Node node, String attrName, String attrValue) {
    	
    	if (node==null || attrValue==null || attrValue.trim().length()==0)
    		return;

    	NamedNodeMap attrNodes = node.getAttributes();
    	if (attrNodes==null)
    		return;
    	
    	Node attrNode = attrNodes.getNamedItem(attrName);
    	if (attrNode==null)
    		return;
    	
    	attrNode.setTextContent(attrValue);
    }
    
	/**
	 * Rewrites the Val of each ModelAttribute whose name starts with F_WebServer. The new URL is
	 * looked up under service type PESystemAdministration_F_WebServer by the attribute's Name, the
	 * same Name and URL pair that extractSysAdmin registers. For example, Name='F_WebServer' takes
	 * the URL mapped for the registered entry F_WebServer; with no mapping, or a blank one, the
	 * attribute is logged as skipped and left unchanged.
	 */
	private void convertSysAdmin(IDeploymentOpConvertXML op, Node node) throws XPathExpressionException, MappingException, AbortOperationException {

		IDataMapProcessor dmp = op.getDataMapProcessor();
		String serviceType = "PESystemAdministration_F_WebServer";
    	
    	NodeList modelAttrList = (NodeList)expModelAttributeSet.evaluate(node, XPathConstants.NODESET);
    	int nNodes = modelAttrList==null? 0 : modelAttrList.getLength();
    	for(int i=0; i<nNodes; i++) {
    		
    		Node parentNode = modelAttrList.item(i);
            String name = expName.evaluate(parentNode);

            if (isWebServer(name)) {
            	
    			String newURL = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", name, "URL");
    			if (newURL==null || newURL.trim().length()==0) { // no replacement URL, skip it
    				op.getLogger().info("Skipped converting Name=" + name, new String[]{});
    				continue;
    			}
    			
    			op.getLogger().info("Converted Name=" + name + ", Url= " + newURL, new String[]{});
    			
    			setAttrValue4Node(VWXMLWrapper.getNodeNamed(parentNode, "Value"), "Val", newURL);

    			op.getLogger().info("Converted Name=" + name + ", Url= " + newURL, new String[]{});
    		}
    	}
    }
	
	/**
	 * Walks every ModelAttribute and dispatches on the Name prefix. F_WebServer values are
	 * replaced directly as URLs under PESystemConfiguration_F_WebServer; the UDDI, WSRR and
	 * component-descriptor attributes hold an embedded XML document in Val and go to helpers that
	 * parse, edit and reserialize it. Names matching no prefix are left unchanged. Because the
	 * attribute list covers the whole document, component descriptors under queue definitions get
	 * their JAAS values converted here.
	 */
	private void convertSysConfig(IDeploymentOpConvertXML op, Node node) throws XPathExpressionException, MappingException, AbortOperationException {
		
		IDataMapProcessor dmp = op.getDataMapProcessor();
    	
    	NodeList modelAttrList = (NodeList)expModelAttributeSet.evaluate(node, XPathConstants.NODESET);
    	int nNodes = modelAttrList==null? 0 : modelAttrList.getLength();
    	for(int i=0; i<nNodes; i++) {
    		
    		Node parentNode = modelAttrList.item(i);
            String name = expName.evaluate(parentNode);

            if (isWebServer(name)) {
            	
    			String newURL = dmp.getReplacementValueIndirect("Service:"+"PESystemConfiguration_F_WebServer", "Name", name, "URL");
    			if (newURL==null || newURL.trim().length()==0) { // no replacement URL, skip it
    				op.getLogger().info("Skipped converting Name=" + name, new String[]{});
    				continue;
    			}
    			
    			setAttrValue4Node(VWXMLWrapper.getNodeNamed(parentNode, "Value"), "Val", newURL);

    			op.getLogger().info("Converted Name=" + name + ", Url= " + newURL, new String[]{});
    			
    		} else if (isF_UDDIRegistries(name)) {
            	
            	convertF_UDDIRegistries(op, parentNode);
            	
    		} else if (isF_WSRRRegistries(name)) {
            	
            	convertF_WSRRRegistries(op, parentNode);
            	
    		} else if (isF_ComponentDescriptor(name)) {
    			
    			convertF_ComponentDescriptor(op, parentNode);
    		}
    	}
	}
	
	/**
	 * Parses the XML text stored in Val and, for each UDDIRegistry element, looks up new
	 * inquiryURL and publishURL values under PESystemConfiguration_F_UDDIRegistries. The key is
	 * the element's name attribute, the same key extractF_UDDIRegistries registers. The edited
	 * document is then serialized and written back into Val. A blank Val or a document without a
	 * root returns without change, and a parse failure aborts the whole operation.
	 */
	private void convertF_UDDIRegistries(IDeploymentOpConvertXML op, Node parentNode) throws XPathExpressionException, MappingException, AbortOperationException {

		IDataMapProcessor dmp = op.getDataMapProcessor();
		String serviceType = "PESystemConfiguration_F_UDDIRegistries";
		
		String name = expName.evaluate(parentNode);
		// Repeats the caller's prefix test, so calling this with any other ModelAttribute changes
		// nothing.
		if (!isF_UDDIRegistries(name))
			return;

		String text = extractValAttr(parentNode);
		if (text==null || text.trim().length()==0)
			return;
		
		VWXMLWrapper xmlWrapperDoc = null;
		Node xmlDoc = null;
		// Unlike the extract helpers, which swallow errors, a Val that cannot be parsed stops the
		// conversion with AbortOperationException before anything is written back.
		try {
			xmlWrapperDoc = new VWXMLWrapper(text);
			xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;
		}
		catch (Exception e) {
			throw new AbortOperationException(e);
		}
		
		Node[] nodes = VWXMLWrapper.getNodesNamed(xmlDoc, "UDDIRegistry");
		int nNodes = nodes==null? 0 : nodes.length;
		for(int i=0; i<nNodes; i++) {

			// name attr
			String nName = expUDDIRegistryNameAttr.evaluate(nodes[i]);
			
			// inquiryURL
			String newInquiryURL = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nName, "inquiryURL");
			// Each URL is replaced on its own, so a mapping can change publishURL while the old
			// inquiryURL stays.
			if (newInquiryURL!=null && newInquiryURL.trim().length()>0) {
				setAttrValue4Node(nodes[i], "inquiryURL", newInquiryURL);
			}
			
			// publishURL
			String newPublishURL = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nName, "publishURL");
			if (newPublishURL!=null && newPublishURL.trim().length()>0) {
				setAttrValue4Node(nodes[i], "publishURL", newPublishURL);				
			}
		}
		
		// The whole parsed tree is serialized, including registries that had no replacement, so
		// Val is rebuilt even when no URL changed.
		text = xmlWrapperDoc.toString();
		setAttrValue4Node(VWXMLWrapper.getNodeNamed(parentNode, "Value"), "Val", text);

		op.getLogger().info("Converted " + name + "=" + text, new String[]{});
	}
	
	/**
	 * WSRRRegistry elements are not looked up by name; each is keyed by its position: the first is
	 * WSRRRegistry.0, the second WSRRRegistry.1, and so on. These match the names
	 * extractF_WSRRRegistries registered. port and servername are each replaced only when a
	 * non-blank value is mapped. Reordering or inserting registries between extraction and
	 * conversion would apply one registry's mapping to another.
	 */
	private void convertF_WSRRRegistries(IDeploymentOpConvertXML op, Node parentNode) throws XPathExpressionException, MappingException, AbortOperationException {
		
		IDataMapProcessor dmp = op.getDataMapProcessor();
		String serviceType = "PESystemConfiguration_F_WSRRRegistries";
		
		String name = expName.evaluate(parentNode);
		if (!isF_WSRRRegistries(name))
			return;

		String text = extractValAttr(parentNode);
		if (text==null || text.trim().length()==0)
			return;

		VWXMLWrapper xmlWrapperDoc = null;
		Node xmlDoc = null;
		try {
			xmlWrapperDoc = new VWXMLWrapper(text);
			xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;
		}
		catch (Exception e) {
			throw new AbortOperationException(e);
		}
		
		Node[] nodes = VWXMLWrapper.getNodesNamed(xmlDoc, "WSRRRegistry");
		int nNodes = nodes==null? 0 : nodes.length;
		for(int i=0; i<nNodes; i++) {

			// For example, with three registries the last one, i=2, is looked up as
			// WSRRRegistry.2.
			String nodeName = "WSRRRegistry." + i;
			
			// port
			String port = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nodeName, "port");
			if (port!=null && port.trim().length()>0) {
				setAttrValue4Node(nodes[i], "port", port);				
			}
			
			// servername
			String servername = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nodeName, "servername");
			if (servername!=null && servername.trim().length()>0) {
				setAttrValue4Node(nodes[i], "servername", servername);				
			}
		}
		
		text = xmlWrapperDoc.toString();
		setAttrValue4Node(VWXMLWrapper.getNodeNamed(parentNode, "Value"), "Val", text);

		op.getLogger().info("Converted " + name + "=" + text, new String[]{});
	}
	
	/**
	 * The value VWXMLWrapper.getNodeValue returns for the descriptor's name element is the lookup
	 * key under PESystemConfiguration_F_ComponentDescriptor. Mapped JAASUserName and JAASPassword
	 * values replace the text of the jaas_username and jaas_password elements only when the
	 * mapping is non-blank and the element exists. The rebuilt descriptor is stored back in Val.
	 */
	private void convertF_ComponentDescriptor(IDeploymentOpConvertXML op, Node parentNode) throws XPathExpressionException, MappingException, AbortOperationException {
		
		IDataMapProcessor dmp = op.getDataMapProcessor();
		String serviceType = "PESystemConfiguration_F_ComponentDescriptor";
		
		String name = expName.evaluate(parentNode);
		if (!isF_ComponentDescriptor(name))
			return;

		String text = extractValAttr(parentNode);
		if (text==null || text.trim().length()==0)
			return;
		
		VWXMLWrapper xmlWrapperDoc = null;
		Node xmlDoc = null;
		try {
			xmlWrapperDoc = new VWXMLWrapper(text);
			xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;
		}
		catch (Exception e) {
			throw new AbortOperationException(e);
		}
		
		String nodeName = VWXMLWrapper.getNodeValue(xmlDoc, "name");
		
		// jaas_username
		String jaasUserName = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nodeName, "JAASUserName");
		if (jaasUserName!=null && jaasUserName.trim().length()>0) {
			Node user = VWXMLWrapper.getNodeNamed(xmlDoc, "jaas_username");
			if (user!=null) user.setTextContent(jaasUserName);
		}
		
		// jaas_password
		String jaasPassword = dmp.getReplacementValueIndirect("Service:"+serviceType, "Name", nodeName, "JAASPassword");
		if (jaasPassword!=null && jaasPassword.trim().length()>0) {
			Node pass = VWXMLWrapper.getNodeNamed(xmlDoc, "jaas_password");
			if (pass!=null) pass.setTextContent(jaasPassword);				
		}
		
		text = xmlWrapperDoc.toString();
		setAttrValue4Node(VWXMLWrapper.getNodeNamed(parentNode, "Value"), "Val", text);
		
		// the descriptor text holds the JAAS password, so it is not logged
		op.getLogger().info("Converted " + name, new String[]{});
	}
	
	/**
	 * Sets an existing attribute's value and ignores a missing one. It reads the attribute map
	 * directly, so it expects a non-null element node.
	 */
	private void setAttribute(Node node, String attribute, String value) {
		NamedNodeMap attribs = node.getAttributes();
		Node targetAttribute = attribs.getNamedItem(attribute);
		if (targetAttribute != null) {
			targetAttribute.setNodeValue(value);
		}
	}

	/**
	 * Handles one UserInfo element. The EmailAddress attribute is converted through the data map
	 * under service PEUserInfo, keyed by the user's original name. UserName is then replaced with
	 * the principal mapped for that short name when one exists. UserInfo elements without a
	 * non-blank UserName are left untouched.
	 */
	private void convertUserInfo(IDeploymentOpConvertXML op, Node userInfoNode) throws XPathExpressionException, MappingException, AbortOperationException {

		IDataMapProcessor dmp = op.getDataMapProcessor();
		String serviceType = "PEUserInfo";

		String userName = expUserInfoUserName.evaluate(userInfoNode);
		if (userName==null || userName.trim().length()==0) 
			return;

		Node userEmailAddressNode = (Node)expUserInfoEmailAddress.evaluate(userInfoNode, XPathConstants.NODE);
		dmp.convertValueIndirect(userEmailAddressNode, "Service:"+serviceType, "Name", userName, "EmailAddress");			
		String newValue = dmp.getReplacementValue("Principal", "ShortName", userName);
		if (newValue != null) {
			setAttribute(userInfoNode, "UserName", newValue);
		}

		op.getLogger().info("Converted " + userName + " to " + newValue, new String[] {});
	}
	
	/**
	 * Converts whichever kind of document this is. Each step looks for an absolute root element,
	 * and an XML document has one root, so at most one of the four steps finds anything.
	 * SystemAdministration, SystemConfiguration and ArrayOfUserInfo return as soon as they have
	 * been handled. One try covers steps 1 and 2, so an XPath error in step 1 also skips step 2
	 * and moves on to step 3.
	 */
	public void convertData(IDeploymentOpConvertXML op) throws MappingException, AbortOperationException {
		
		Document doc = op.getDeploymentDataXML().getXMLDocument();
		
		/* 1. <eProcessConfiguration>: convert the source connection point
		 */
		
		try {
			Node sysProcessConfigNode = (Node) expEProcessConfiguration.evaluate(doc, XPathConstants.NODE);
			if (sysProcessConfigNode != null) {
				convertProcessConfig(op, sysProcessConfigNode);
			}

			/* 2. PESystemAdministration
			 */
	    	Node sysAdminNode = (Node)expSystemAdministration.evaluate(doc, XPathConstants.NODE);
	    	if (sysAdminNode!=null) {
	    		
	    		convertSysAdmin(op, sysAdminNode); 
	    		return;
	    	}
    	}
    	catch (XPathExpressionException xe) {}
    	    	
    	
    	/* 3. PESystemConfiguration
    	 */
    	
    	try {
	    	Node sysConfigNode = (Node)expSystemConfiguration.evaluate(doc, XPathConstants.NODE);
	    	if (sysConfigNode!=null) {
	    		
	    		// Model attributes are converted before the queue loop.
	    		// convertCodeModulesForComponentQueues then reads component descriptors whose JAAS
	    		// values are already replaced and writes its own change on top of them.
	    		convertSysConfig(op, sysConfigNode); 
	    		
	    		// Each definition kind has its own try, so an XPath failure in one list does not
	    		// stop the others. Queues convert read and write security plus connector code
	    		// modules, rosters add create security, and application spaces add role
	    		// participants; createPDHalfMap and processNodeList cover the same lists.
	    		try {
	    			NodeList aNodeList = (NodeList) expQueueDefinitionSet.evaluate( sysConfigNode, XPathConstants.NODESET );
	    			int nNodes = (aNodeList == null) ? 0 : aNodeList.getLength();
	    			for( int i=0; i<nNodes; i++ ) {
	    				Node aNode = aNodeList.item(i);
	    				String nodeName = expName.evaluate( aNode );  // we only log it
	    				op.getLogger().info("checking queue:" + nodeName, new String[]{});
	    				convertParticipants( op, aNode, expReadSecuritySet );
	    				convertParticipants( op, aNode, expWriteSecuritySet );
	    				convertCodeModulesForComponentQueues(aNode, op);
	    			}
	    		}
	    		catch (XPathExpressionException xe) {}
	    		
	    		try {
	    			NodeList aNodeList = (NodeList) expRosterDefinitionSet.evaluate( sysConfigNode, XPathConstants.NODESET );
	    			int nNodes = (aNodeList == null) ? 0 : aNodeList.getLength();
	    			for( int i=0; i<nNodes; i++ ) {
	    				Node aNode = aNodeList.item(i);
	    				String nodeName = expName.evaluate( aNode );  // we only log it
	    				op.getLogger().info("checking roster:" + nodeName, new String[]{});
	    				convertParticipants( op, aNode, expReadSecuritySet );
	    				convertParticipants( op, aNode, expWriteSecuritySet );
	    				convertParticipants( op, aNode, expCreateSecuritySet );
	    			}
	    		}
	    		catch (XPathExpressionException xe) {}
	    		
	    		try {
	    			NodeList aNodeList = (NodeList) expApplicationSpaceDefinitionSet.evaluate( sysConfigNode, XPathConstants.NODESET );
	    			int nNodes = (aNodeList == null) ? 0 : aNodeList.getLength();
	    			for( int i=0; i<nNodes; i++ ) {
	    				Node aNode = aNodeList.item(i);
	    				String nodeName = expName.evaluate( aNode );  // we only log it
	    				op.getLogger().info("checking app space:" + nodeName, new String[]{});
	    				convertParticipants( op, aNode, expRoleParticipants );
	    				convertParticipants( op, aNode, expReadSecuritySet );
	    				convertParticipants( op, aNode, expWriteSecuritySet );
	    			}
	    		}
	    		catch (XPathExpressionException xe) {}
	    			    		
	    		return;
	    	}
    	}
    	catch (XPathExpressionException xe) {
    		xe.printStackTrace();
    	}
    	    	
    	/* 4. ArrayOfUserInfo
    	 */
    	try {
	    	Node arrUserInfoNodes= (Node)expArrayOfUserInfo.evaluate(doc, XPathConstants.NODE);
	    	if (arrUserInfoNodes!=null) {

	    		// Only XPath errors are caught here, so a MappingException or
	    		// AbortOperationException from one UserInfo ends the whole conversion.
	    		NodeList aNodeList = (NodeList) expUserInfoSet.evaluate(arrUserInfoNodes, XPathConstants.NODESET);
	    		int nNodes = (aNodeList==null)? 0 : aNodeList.getLength();
	    		for (int i=0; i<nNodes; i++) {
	    			convertUserInfo(op, aNodeList.item(i));
	    		}
	    		return;
	    	}		
    	}
    	catch (XPathExpressionException xe) {}
	}
	
	/**
	 * Prefix tests on a ModelAttribute Name, and null gives false. Because they use startsWith,
	 * both 'F_WebServer' and a name such as 'F_WebServer2' match.
	 */
	private boolean isWebServer(String text) {
		return text!=null? text.startsWith("F_WebServer") : false;
	}
	
	private boolean isF_UDDIRegistries(String text) {
		return text!=null? text.startsWith("F_UDDIRegistries") : false;
	}
	
	private boolean isF_WSRRRegistries(String text) {
		return text!=null? text.startsWith("F_WSRRRegistries") : false;
	}
	
	private boolean isF_ComponentDescriptor(String text) {
		return text!=null? text.startsWith("F_ComponentDescriptor") : false;
	}
	
	/**
	 * Returns the Val attribute of the ModelAttribute's Value child as a string. A missing Value
	 * child or any exception gives null. A Value without Val gives the empty string, because XPath
	 * string evaluation of an empty node set yields "", so callers test for both null and blank.
	 */
	private String extractValAttr(Node modelAttrNode) {

		try {
			Node valueNode = VWXMLWrapper.getNodeNamed(modelAttrNode, "Value");
			if (valueNode==null) return null;

			return expValAttr.evaluate(valueNode);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Registers each F_WebServer ModelAttribute as a PESystemAdministration_F_WebServer service
	 * with its Name and URL, so the data map can later offer a replacement URL per name. Only a
	 * null URL is dropped, so an empty Val is still registered. Any exception ends the scan
	 * quietly, and services already registered stay registered.
	 */
	private void extractSysAdmin(IDeploymentOpCreateHalfMapXML op, Node node) {

		IRegistry reg = op.getRegistry();
		try {
			String serviceType = "PESystemAdministration_F_WebServer";

			// find out all web server
			NodeList modelAttrList = (NodeList) expModelAttributeSet.evaluate(
					node, XPathConstants.NODESET);
			int nNodes = modelAttrList == null ? 0 : modelAttrList.getLength();
			for (int i = 0; i < nNodes; i++) {

				Node parentNode = modelAttrList.item(i);
				String name = expName.evaluate(parentNode);

				if (isWebServer(name)) {

					String url = extractValAttr(parentNode);
					if (url != null) {
						op.getLogger().info("Name=" + name + ", Url= " + url,
								new String[] {});

						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("Name", name);
						properties.put("URL", url);
						reg.registerService(serviceType, properties);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Counterpart of convertSysConfig for the half map. Web-server URLs are registered directly
	 * under PESystemConfiguration_F_WebServer, and the three embedded-XML attributes go to helpers
	 * that register one service per registry or descriptor. The helpers swallow their own errors,
	 * so the scan continues past them; an exception raised in this loop itself ends the rest of
	 * the scan silently.
	 */
	private void extractSysConfig(IDeploymentOpCreateHalfMapXML op, Node node) {

		IRegistry reg = op.getRegistry();
		try {
	    	NodeList modelAttrList = (NodeList)expModelAttributeSet.evaluate(node, XPathConstants.NODESET);
	    	int nNodes = modelAttrList==null? 0 : modelAttrList.getLength();
	    	for(int i=0; i<nNodes; i++) {
	    		
	    		Node parentNode = modelAttrList.item(i);
	            String name = expName.evaluate(parentNode);
	            
	            if (isWebServer(name)) {
	        		
	    			String url = extractValAttr(parentNode);
	    			if (url!=null) {
	                    op.getLogger().info("Name=" + name + ", Url= " + url, new String[]{});

	    		        HashMap<String, String> properties = new HashMap<String, String>();
	    		        properties.put("Name", name);
	    		        properties.put("URL", url);
	    		        reg.registerService("PESystemConfiguration_F_WebServer", properties);
	    			}
	            } else if (isF_UDDIRegistries(name)) {
	            	
	            	extractF_UDDIRegistries(op, parentNode);
	            	
	            } else if (isF_WSRRRegistries(name)) {
	            	
	            	extractF_WSRRRegistries(op, parentNode);
	            	
	            } else if (isF_ComponentDescriptor(name)) {
	            	
	            	extractF_ComponentDescriptor(op, parentNode);
	            }
	    	}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Registers one PESystemConfiguration_F_UDDIRegistries service per UDDIRegistry element with
	 * its name, inquiryURL and publishURL attributes; missing attributes are registered as empty
	 * strings. The name attribute is the key convertF_UDDIRegistries later uses to fetch
	 * replacements. An exception stops at the registry that failed, and those already registered
	 * are kept.
	 */
	private void extractF_UDDIRegistries(IDeploymentOpCreateHalfMapXML op, Node parentNode) {
		
		IRegistry reg = op.getRegistry();
		String serviceType = "PESystemConfiguration_F_UDDIRegistries";
		
		try {
			String name = expName.evaluate(parentNode);
			if (!isF_UDDIRegistries(name))
				return;

			String text = extractValAttr(parentNode);
			if (text==null || text.trim().length()==0)
				return;

			VWXMLWrapper xmlWrapperDoc = new VWXMLWrapper(text);
			Node xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;

			Node[] nodes = VWXMLWrapper.getNodesNamed(xmlDoc, "UDDIRegistry");
			int nNodes = nodes==null? 0 : nodes.length;
			for(int i=0; i<nNodes; i++) {
				
				// name attr
				String nName = expUDDIRegistryNameAttr.evaluate(nodes[i]);
				
				// inquiryURL
				String inquiryURL = expInquiryURL.evaluate(nodes[i]);

				// publishURL
				String publishURL = expPublishURL.evaluate(nodes[i]);
				
				HashMap<String, String> properties = new HashMap<String, String>();
		        properties.put("Name", nName);
		        properties.put("inquiryURL", inquiryURL);
		        properties.put("publishURL", publishURL);
		        reg.registerService(serviceType, properties);
		        
		        op.getLogger().info("Extracted UDDIRegistry " + "Name=" + nName + ", inquiryURL=" + inquiryURL + ", publishURL=" + publishURL, new String[]{});
			}			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Registers each WSRRRegistry element's port and servername under a positional name,
	 * WSRRRegistry.0 for the first element and so on. convertF_WSRRRegistries rebuilds the same
	 * names by position, so both passes must see the elements in the same order.
	 */
	private void extractF_WSRRRegistries(IDeploymentOpCreateHalfMapXML op, Node parentNode) {
		
		IRegistry reg = op.getRegistry();
		String serviceType = "PESystemConfiguration_F_WSRRRegistries";
		
		try {
			String name = expName.evaluate(parentNode);
			if (!isF_WSRRRegistries(name))
				return;

			String text = extractValAttr(parentNode);
			if (text==null || text.trim().length()==0)
				return;

			VWXMLWrapper xmlWrapperDoc = new VWXMLWrapper(text);
			Node xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;

			Node[] nodes = VWXMLWrapper.getNodesNamed(xmlDoc, "WSRRRegistry");
			int nNodes = nodes==null? 0 : nodes.length;
			
			for(int i=0; i<nNodes; i++) {
				// name attr
				String nName = "WSRRRegistry." + i;
				
				// port
				String port = expPortAttr.evaluate(nodes[i]);

				// serverName
				String servername = expServerNameAttr.evaluate(nodes[i]);
				
				HashMap<String, String> properties = new HashMap<String, String>();
		        properties.put("Name", nName);
		        properties.put("servername", servername);
		        properties.put("port", port);
		        reg.registerService(serviceType, properties);
		        
		        op.getLogger().info("Extracted port=" + port + ", servername=" + servername + " as " + nName, new String[]{});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Registers the descriptor's name, jaas_username and jaas_password values as one
	 * PESystemConfiguration_F_ComponentDescriptor service. The password goes into the registry as
	 * read from the descriptor.
	 */
	private void extractF_ComponentDescriptor(IDeploymentOpCreateHalfMapXML op, Node parentNode) {

		IRegistry reg = op.getRegistry();
		String serviceType = "PESystemConfiguration_F_ComponentDescriptor";
		
		try {
			String name = expName.evaluate(parentNode);
			if (!isF_ComponentDescriptor(name))
				return;

			String text = extractValAttr(parentNode);
			if (text==null || text.trim().length()==0)
				return;
			
			VWXMLWrapper xmlWrapperDoc = new VWXMLWrapper(text);
			Node xmlDoc = xmlWrapperDoc.getRootNode();
			if (xmlDoc==null)
				return;
			
			String nName       = VWXMLWrapper.getNodeValue(xmlDoc, "name");
			String jaasUserName= VWXMLWrapper.getNodeValue(xmlDoc, "jaas_username");
			String jaasPassword= VWXMLWrapper.getNodeValue(xmlDoc, "jaas_password");
			
			HashMap<String, String> properties = new HashMap<String, String>();
	        properties.put("Name", nName);
	        properties.put("JAASUserName", jaasUserName);
	        properties.put("JAASPassword", jaasPassword);
	        reg.registerService(serviceType, properties);
	        
	        op.getLogger().info("Extracted Component Descriptor Name=" + nName + ", jaasUserName=" + jaasUserName + ", jaasPassword=********", new String[]{});
		} catch (Exception e) {
		}
	}

	// for PULLED PEUserInfo
	private void extractUserInfo(IDeploymentOpCreateHalfMapXML op, Node userInfoNode) throws AbortOperationException {
		
		// Registers one PEUserInfo service per user with Name and EmailAddress, skipping users
		// with a blank UserName. Unlike the other extract helpers, any failure here, including one
		// from the registry, aborts the whole half-map build.
		IRegistry reg = op.getRegistry();
		try {
			String serviceType = "PEUserInfo";
			
			String userName = expUserInfoUserName.evaluate(userInfoNode);
			if (userName==null || userName.trim().length()==0) 
				return;

			String userEmailAddress = expUserInfoEmailAddress.evaluate(userInfoNode);

			HashMap<String, String> properties = new HashMap<String, String>();
	        properties.put("Name", userName);
	        properties.put("EmailAddress", userEmailAddress);

	        op.getLogger().info("Extracted Name = " + userName + ", EmailAddress=" + userEmailAddress, new String[]{});
	        reg.registerService(serviceType, properties);
	        
		} catch (Exception e) {
			
			throw new AbortOperationException(e);
		}
	}
	
	
	/**
	 * Routes to the extractor for the requested map type: services, principals, object stores or
	 * connection points. Any other map type registers nothing.
	 */
	public void createHalfMap(IDeploymentOpCreateHalfMapXML op) throws MappingException, AbortOperationException {
		
		
		if (op.getMapType().equals(DeploymentConstants.MapType.SERVICE)) {
			
			createSDHalfMap(op);

		} else if (op.getMapType().equals(DeploymentConstants.MapType.PRINCIPAL)) {

			createPDHalfMap(op);

		} else if (op.getMapType().equals(DeploymentConstants.MapType.OBJECT_STORE)) {
			
			createOSHalfMap(op);
			
		} else if (op.getMapType().equals(DeploymentConstants.MapType.CONNECTION_POINT)) {
			
			createCPHalfMap(op);
		}
	}

	/**
	 * For each definition in the list, takes the text of every entry the given security expression
	 * selects and passes it to registerSourcePrincipal, with null for the other four arguments.
	 * desc is used only for logging. A name that appears in several lists is passed once per
	 * occurrence.
	 */
	private void extractPDFromSecurityList(IDeploymentOpCreateHalfMapXML op, NodeList nodeList, XPathExpression expSecSet, String desc) throws XPathExpressionException, AbortOperationException {

		IRegistry reg = op.getRegistry();
		
		int nParentNodes = (nodeList==null)? 0 : nodeList.getLength();
		for (int j=0; j<nParentNodes; j++) {
			
			Node aNode = nodeList.item(j);
			
			// we only log it
			String name = this.expName.evaluate(aNode);
			op.getLogger().info(desc + ":" + name, new String[]{});
			
			NodeList secList = (NodeList)expSecSet.evaluate(aNode, XPathConstants.NODESET);
			int nNodes = secList==null? 0 : secList.getLength();
			for (int i=0; i<nNodes; i++) {
				Node n = secList.item(i);
				String userName = n.getTextContent();
				reg.registerSourcePrincipal(null, null, userName, null, null);
			}
		}
	}
	
	/**
	 * Runs only when sourceCP is non-empty. It looks up the object store and isolated region
	 * mapped for that connection point and converts sourceCP itself through the data map. sourceOS
	 * and sourceIR are then overwritten with the looked-up values, but only where those attributes
	 * already hold a non-empty value. Both lookups use the original sourceCP kept in the local
	 * variable, so the rewrite by convertAttribute does not affect them.
	 */
	private void convertProcessConfig(IDeploymentOpConvertXML op, Node node) throws MappingException, AbortOperationException {
		
		IDataMapProcessor dmp = op.getDataMapProcessor();

		String sourceCP = getAttributeValue(node, "sourceCP");
		if (!"".equals(sourceCP)) {
			
			// get the replacement object store and isolated region for the source connection point
			String newOSVal = dmp.getReplacementValueIndirect("ConnectionPoint", "Name", sourceCP, "ObjectStore");
			String newIRVal = dmp.getReplacementValueIndirect("ConnectionPoint", "Name", sourceCP, "IsolatedRegion");

			// convert the sourceCP
			dmp.convertAttribute(node, "sourceCP", "ConnectionPoint", "Name");
			
			// convert the sourceOS to the new Object store name
			if (!"".equals(getAttributeValue(node, "sourceOS")))
				setAttributeValue(node, "sourceOS", newOSVal);
			
			// convert the sourceIR to the new IR name
			if (!"".equals(getAttributeValue(node, "sourceIR")))
				setAttributeValue(node, "sourceIR", newIRVal);
		}
	}

	/**
	 * Returns the attribute's value, or "" when the node is null or has no such attribute, so
	 * callers cannot tell a missing attribute from an empty one.
	 */
	private String getAttributeValue(Node node, String attributeName) {
		
		String attributeValue = "";

		if (node != null) {
			NamedNodeMap attribs = node.getAttributes();
			Node attrib = attribs.getNamedItem(attributeName);
			if (attrib != null)
				attributeValue = attrib.getNodeValue();
		}
		
		return attributeValue;
	}
	
	/**
	 * Sets an existing attribute and returns true. For a null node or a missing attribute it
	 * changes nothing and returns false.
	 */
	private boolean setAttributeValue(Node node, String attributeName, String value) {

		boolean success = false;
		
		if (node != null) {
			NamedNodeMap attribs = node.getAttributes();
			Node attrib = attribs.getNamedItem(attributeName);
			if (attrib != null) {
				attrib.setNodeValue(value);
				success = true;
			}
		}
		
		return success;
	}

	/**
	 * Replaces the text of each entry the expression selects with the principal mapped for that
	 * short name. Entries the data map says to skip are left alone and not logged. Entries with no
	 * mapping keep their text and are still logged, with null shown as the new value.
	 */
	private void convertParticipants(IDeploymentOpConvertXML op, Node aNode, XPathExpression expSecSet) throws XPathExpressionException, MappingException, AbortOperationException {
		
		IDataMapProcessor dmp = op.getDataMapProcessor();

		NodeList secList = (NodeList)expSecSet.evaluate(aNode, XPathConstants.NODESET);
		int nNodes = secList==null? 0 : secList.getLength();
		for (int i=0; i<nNodes; i++) {
			Node n = secList.item(i);
			String userName = n.getTextContent();
			
			if (dmp.skipConversion("Principal", userName))
				continue;
			
			String newValue = dmp.getReplacementValue("Principal", "ShortName", userName);
			if (newValue != null) {
				n.setTextContent(newValue);
			}
			
			op.getLogger().info("Converted " + userName + " to " + newValue, new String[] {});
		}
	}
	
	/**
	 * Registers the source connection point named by the eProcessConfiguration root's sourceCP
	 * attribute, together with its sourceOS and sourceIR, passing null for an absent attribute.
	 * Nothing is registered when sourceCP is missing or empty. convertProcessConfig later replaces
	 * these same three attributes.
	 */
	private void createCPHalfMap(IDeploymentOpCreateHalfMapXML op)
	throws AbortOperationException {

		IRegistry reg = op.getRegistry();
		Document doc = op.getDeploymentDataXML().getXMLDocument();
		try {
			Node sysConfigNode = (Node)expEProcessConfiguration.evaluate(doc, XPathConstants.NODE);

			if (sysConfigNode != null) {
				NamedNodeMap nnm = sysConfigNode.getAttributes();
				if (nnm != null) {
					Node nodeSourceCP = nnm.getNamedItem("sourceCP");
					Node nodeSourceIR = nnm.getNamedItem("sourceIR");
					Node nodeSourceOS = nnm.getNamedItem("sourceOS");
					
					if (nodeSourceCP != null) {
						String sourceCP = nodeSourceCP.getNodeValue();
						if ((sourceCP != null) && (sourceCP.length() != 0)) {
							String sourceIR = (nodeSourceIR != null)? nodeSourceIR.getNodeValue() : null;
							String sourceOS = (nodeSourceOS != null)? nodeSourceOS.getNodeValue() : null;
							reg.registerConnectionPoint(sourceCP, sourceOS, sourceIR, null);
						}
					}
				}
			}
		} catch (XPathExpressionException xe) {}
	}
	
	/**
	 * Collects source principals from two places. One is the security lists of queue, roster and
	 * application-space definitions under a SystemConfiguration root; the other is the UserName of
	 * each UserInfo under an ArrayOfUserInfo root. Each definition kind has its own try, so one
	 * failing expression does not hide the others, and blank user names are skipped.
	 */
	private void createPDHalfMap(IDeploymentOpCreateHalfMapXML op)
	throws AbortOperationException {

		IRegistry reg = op.getRegistry();
		Document doc = op.getDeploymentDataXML().getXMLDocument();
		try {
			Node sysConfigNode = (Node)expSystemConfiguration.evaluate(doc, XPathConstants.NODE);
			
			if (sysConfigNode != null) {
				
				try {
					
					NodeList nodes = (NodeList) expQueueDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET);
					if( nodes != null ) {
						extractPDFromSecurityList(op, nodes, expReadSecuritySet, "QueueDefinition:ReadSecurity");
						extractPDFromSecurityList(op, nodes, expWriteSecuritySet, "QueueDefinition:WriteSecurity");
					}
				} catch (XPathExpressionException xe) {}
				
				try {
					NodeList nodes = (NodeList)expRosterDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET);
					if( nodes != null ) {
						extractPDFromSecurityList(op, nodes, expReadSecuritySet, "RosterDefinition:ReadSecurity");
						extractPDFromSecurityList(op, nodes, expWriteSecuritySet, "RosterDefinition:WriteSecurity");
						extractPDFromSecurityList(op, nodes, expCreateSecuritySet, "RosterDefinition:CreateSecurity");
					}
				}
				catch (XPathExpressionException xe) {}
				
				try {
					
					NodeList nodes = (NodeList)expApplicationSpaceDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET);
					if( nodes != null ) {
						extractPDFromSecurityList(op, nodes, expRoleParticipants, "ApplicationSpaceDefinition:RoleParticipants");
						extractPDFromSecurityList(op, nodes, expReadSecuritySet, "ApplicationSpaceDefinition:ReadSecurity");
						extractPDFromSecurityList(op, nodes, expWriteSecuritySet, "ApplicationSpaceDefinition:WriteSecurity");
					}
				}
				catch (XPathExpressionException xe) {}
			}
		} catch (XPathExpressionException xe) {}

		try {
			// for pushed user info
			//
			Node arrayUNode = (Node)expArrayOfUserInfo.evaluate(doc, XPathConstants.NODE);
			if (arrayUNode!=null) {
				NodeList list = (NodeList)expUserInfoSet.evaluate(arrayUNode, XPathConstants.NODESET);
				int nNodes = list==null? 0 : list.getLength();
				
				for (int i=0; i<nNodes; i++) {
					String userName = expUserInfoUserName.evaluate(list.item(i));
					if (userName!=null && userName.trim().length()>0) {
						reg.registerSourcePrincipal(null, null, userName, null, null);
					}
				}
				
				return;
			}

		} catch (Exception e) {}
	}
	
	/**
	 * Builds the service half map for whichever root the document has. That is the web servers of
	 * SystemAdministration; the web servers, registries and component descriptors of
	 * SystemConfiguration; or the user records of ArrayOfUserInfo. The first root found is handled
	 * and the method returns, and an XPath error on one check falls through to the next.
	 */
	private void createSDHalfMap(IDeploymentOpCreateHalfMapXML op) throws AbortOperationException {

		Document doc = op.getDeploymentDataXML().getXMLDocument();

		try {
	    	Node sysAdminNode = (Node)expSystemAdministration.evaluate(doc, XPathConstants.NODE);
	    	if (sysAdminNode!=null) {

	    		extractSysAdmin(op, sysAdminNode); 
	    		return;
	    	}
    	}
    	catch (XPathExpressionException xe) {}
    	    	
    	try {
	    	Node sysConfigNode = (Node)expSystemConfiguration.evaluate(doc, XPathConstants.NODE);
	    	if (sysConfigNode!=null) {

	    		extractSysConfig(op, sysConfigNode); 
	    		return;
	    	}
    	}
    	catch (XPathExpressionException xe) {}
    	    	
    	try {
	    	Node arrUserInfoNode= (Node)expArrayOfUserInfo.evaluate(doc, XPathConstants.NODE);
	    	if (arrUserInfoNode!=null) {

	    		NodeList userInfoNodes = (NodeList)expUserInfoSet.evaluate(arrUserInfoNode, XPathConstants.NODESET);
	    		int nNodes = (userInfoNodes==null)? 0 : userInfoNodes.getLength(); 
	    		for (int i=0; i<nNodes; i++) {
	    			extractUserInfo(op, userInfoNodes.item(i));
	    		}
	    		return;
	    	}
    	}
    	catch (XPathExpressionException xe) {}
	}

	public String getDescriptiveName() {
		return "ProcessEngine";
	}

	/**
	 * Names of the objects this module converts. They correspond to the four root elements that
	 * convertData and the half-map builders test for.
	 */
	public Vector<String> getObjectNamesForRetrievalAndConversion() {
		Vector<String> names = new Vector<String>();
		names.add("<eProcessConfiguration>");
		names.add("SystemAdministration");
		names.add("SystemConfiguration");
		names.add("ArrayOfUserInfo");
		return names;
	}

	/**
	 * Objects offered for export and analysis; QueueDefinition, RosterDefinition and
	 * ApplicationSpaceDefinition are the three kinds whose security lists validateImport checks.
	 */
	public Vector<String> getObjectNamesForExportAndAnalysis() {
		Vector<String> names = new Vector<String>();
		names.add("ModelAttributes");
		names.add("QueueDefinition");
		names.add("RosterDefinition");
		names.add("ApplicationSpaceDefinition");
		return names;
	}
	
	/**
	 * Compiles all the XPath fields once through the engine's helper. Expressions starting with
	 * '/' match only a root element of that name, and '.' or '@' expressions are relative to the
	 * node they are evaluated on. './/' finds definitions at any depth below that node, while '//'
	 * searches the whole document.
	 */
	public void initialize(IXPathHelper xpathHelper) throws AbortOperationException {

		expEProcessConfiguration = xpathHelper.compileExpression("/eProcessConfiguration");
		expSystemAdministration = xpathHelper.compileExpression("/SystemAdministration");
		expSystemConfiguration = xpathHelper.compileExpression("/SystemConfiguration");
		expArrayOfUserInfo = xpathHelper.compileExpression("/ArrayOfUserInfo");
		expUserInfoSet = xpathHelper.compileExpression("./UserInfo");
		expUserInfoUserName = xpathHelper.compileExpression("@UserName");
		expUserInfoEmailAddress = xpathHelper.compileExpression("@EmailAddress");
		expModelAttributeSet = xpathHelper.compileExpression("//ModelAttribute");
		expName = xpathHelper.compileExpression("@Name");
		expValAttr = xpathHelper.compileExpression("@Val");
		expPortAttr = xpathHelper.compileExpression("@port");
		expServerNameAttr = xpathHelper.compileExpression("@servername");
		// UDDI registries are keyed by their lowercase name attribute, unlike the Name attribute
		// used on ModelAttributes and definitions.
		expUDDIRegistryNameAttr = xpathHelper.compileExpression("@name");
		expInquiryURL = xpathHelper.compileExpression("@inquiryURL");
		expPublishURL = xpathHelper.compileExpression("@publishURL");
		
		expReadSecuritySet = xpathHelper.compileExpression("./ReadSecurity/Value");
		expWriteSecuritySet = xpathHelper.compileExpression("./WriteSecurity/Value");
		expCreateSecuritySet = xpathHelper.compileExpression("./CreateSecurity/Value");
		expQueueDefinitionSet = xpathHelper.compileExpression(".//QueueDefinition");
		expRosterDefinitionSet = xpathHelper.compileExpression(".//RosterDefinition");
		expApplicationSpaceDefinitionSet = xpathHelper.compileExpression(".//ApplicationSpaceDefinition");
		expRoleParticipants = xpathHelper.compileExpression("./ArrayOfRoleDefinition/RoleDefinition/RoleParticipants/Value");
		expIsConnectorQueueAttr = xpathHelper.compileExpression("@IsConnectorQueue");
		expCompQueueDefinitionSet = xpathHelper.compileExpression(".//QueueDefinition[@IsConnectorQueue='true']");
		expFComponentDescriptor = xpathHelper.compileExpression("./ModelAttributes/ModelAttribute[@Name='F_ComponentDescriptor']");
	}
	
	/**
	 * Per-call validation state shared through op.setInstanceData. It holds participants already
	 * confirmed, participants already rejected, and the messages that will make up the
	 * ValidationException. The capacity of 5 only sizes the lists initially.
	 */
	class InstanceData {
		protected ArrayList<String> validParticipants        = new ArrayList<String>(5);
		protected ArrayList<String> invalidParticipants      = new ArrayList<String>(5);
		protected Vector<String>    validatingMessages		 = new Vector<String>();
	}
	
	public void validateImport(IDeploymentOpValidationXML op) throws ValidationException, AbortOperationException {
		
		// A fresh InstanceData is created for each call, so participant caches and messages do not
		// carry over between validations.
		InstanceData instanceData = new InstanceData();
		op.setInstanceData(instanceData);
		Document doc = op.getDeploymentDataXML().getXMLDocument();
		
		try {
			Node sysConfigNode = (Node)expSystemConfiguration.evaluate(doc, XPathConstants.NODE);
			// Analysis hands over single definitions (getObjectNamesForExportAndAnalysis), not SystemConfiguration.
			if (sysConfigNode == null) sysConfigNode = doc;

			if (sysConfigNode != null) {
				instanceData.validatingMessages.clear();
				String objIdPrefix = "QueueDefinition";
				processNodeList(op, (NodeList) expQueueDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET), objIdPrefix);

				objIdPrefix = "RosterDefinition";
				processNodeList(op, (NodeList) expRosterDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET), objIdPrefix);

				objIdPrefix = "ApplicationSpaceDefinition";
				processNodeList(op, (NodeList) expApplicationSpaceDefinitionSet.evaluate(sysConfigNode, XPathConstants.NODESET), objIdPrefix);
			}
			// All failures are gathered first and reported together in one ValidationException,
			// one message per line, so every unknown participant is listed at once.
			if (instanceData.validatingMessages.size()>0) {
				StringBuilder buf = new StringBuilder();
				Enumeration<String> elements = instanceData.validatingMessages.elements();
				while (elements.hasMoreElements())
					buf.append(elements.nextElement()).append("\n");
				throw new ValidationException(ValidationException.ExceptionType.OTHER,
						"PE-SystemConfiguration",
						"PE-SystemConfiguration",
						"PE-SystemConfiguration",
						null, null, null, null,
						buf.toString(), null
					);
			}
		}
		catch (XPathExpressionException e) {}
	}
	
	
	/**
	 * Validates each definition's security lists under labels built as kind:name:list, for example
	 * QueueDefinition:Q1:ReadSecurity for the read security of a queue named Q1. Read and write
	 * security are checked for every kind. Application spaces add role participants and rosters
	 * add create security, chosen by the prefix of nodeType.
	 */
	private void processNodeList(IDeploymentOpValidationXML op, NodeList nodeList, String nodeType){

		try {
			
			// After this line nodeType reads, for example, 'ApplicationSpaceDefinition:', which
			// still passes the startsWith tests below.
			nodeType += ":";
			
			int nNodes = (nodeList==null)? 0 : nodeList.getLength();
			for (int i=0; i<nNodes; i++) {
				Node aNode = nodeList.item(i);
				if (aNode!=null) {
					
					// we only log it	
					String name = this.expName.evaluate(aNode);
					op.getLogger().info("Checking " + nodeType + name, new String[]{});
					
					validatePDFromSecurityList(op, aNode, expReadSecuritySet, nodeType + name + ":ReadSecurity");
					validatePDFromSecurityList(op, aNode, expWriteSecuritySet, nodeType + name + ":WriteSecurity");

					if (nodeType.startsWith("ApplicationSpace")) {
						validatePDFromSecurityList(op, aNode, expRoleParticipants, nodeType + name + ":RoleParticipants");
					}
					else if (nodeType.startsWith("RosterDefinition")) {
						validatePDFromSecurityList(op, aNode, expCreateSecuritySet, nodeType + name + ":CreateSecurity");
					}
				}
			}
		} catch (XPathExpressionException e) {}
	}
	
	/**
	 * Checks each participant against the target, calling verifyPrincipalExists at most once per
	 * distinct name. Confirmed names are skipped, and a name already rejected short-circuits to
	 * the failure branch. Every occurrence of a rejected name still adds a message, so a missing
	 * user in the read security of two queues is verified once but reported twice. Any exception
	 * ends this list's check quietly.
	 */
	private void validatePDFromSecurityList(IDeploymentOpValidationXML op, Node aNode, XPathExpression expSecSet, String ACLtype){
		
		InstanceData instanceData = (InstanceData) op.getInstanceData();
		try {
			NodeList secList = (NodeList)expSecSet.evaluate(aNode, XPathConstants.NODESET);
			int nNodes = secList==null? 0 : secList.getLength();
			for (int i=0; i< nNodes; i++) {
				Node n = secList.item(i);
				String participant = n.getTextContent();
				
				op.getLogger().info(ACLtype + ":" + participant, new String[]{});
				if (instanceData.validParticipants.contains(participant))
					continue;
				
				if (!instanceData.invalidParticipants.contains(participant) &&
					op.verifyPrincipalExists(null, participant, null)
					) {
					instanceData.validParticipants.add(participant);
				}
				else {
					// The message text is Messages.ProcessEngineModule_0 filled with the list
					// label and the participant name.
					String msg = NLS.bind(Messages.ProcessEngineModule_0, new Object[] {ACLtype, participant});
					instanceData.validatingMessages.add(msg);
					instanceData.invalidParticipants.add(participant);
					op.getLogger().warn(msg, new String[]{});
				}				
			}
		} catch (Exception e) {}
	}
	
	
	/**
	 * Attachments that are null or of any other library type are ignored.
	 */
	private void registerObjectStore(VWAttachment att, IDeploymentOpCreateHalfMap op) throws AbortOperationException {
		
		// library type 3: the library is a Content Engine object store
		if (att!=null && att.getLibraryType()==3)
			registerObjectStore(att.getLibraryName(), op);
	}
	
	/**
	 * An object store given as an ID goes into the second argument of registerObjectStore;
	 * anything else, taken as a name, goes into the third, with empty strings in the other slots.
	 * A null string or a missing registry registers nothing.
	 */
	private void registerObjectStore(String objectStoreId, IDeploymentOpCreateHalfMap op) throws AbortOperationException {
		if (objectStoreId!=null) {
			IRegistry reg = op.getRegistry();
			if (reg!=null)  {
				if (Id.isId(objectStoreId))
					reg.registerObjectStore("", objectStoreId, "", "");
				else
					reg.registerObjectStore("", "", objectStoreId, "");
			}
		}
	}
	
	/**
	 * Finds the object stores that hold code modules. For each connector queue under
	 * SystemConfiguration it parses the queue's F_ComponentDescriptor. For descriptors whose
	 * getCmVersion is 2 or more, it turns the jar file URL into an attachment and registers that
	 * attachment's library. A descriptor that fails to parse is skipped and the next queue is
	 * tried.
	 */
	private void createOSHalfMap(IDeploymentOpCreateHalfMapXML op) throws AbortOperationException {

		Document doc = op.getDeploymentDataXML().getXMLDocument();

		try {
			Node sysConfigNode = (Node)expSystemConfiguration.evaluate(doc, XPathConstants.NODE);
			if (sysConfigNode!=null) {
				NodeList nodes = (NodeList) expCompQueueDefinitionSet.evaluate( sysConfigNode, XPathConstants.NODESET );
				
				int nParentNodes = (nodes==null)? 0 : nodes.getLength();
				for (int j=0; j<nParentNodes; j++) {	// for each queue
					
					Node compDescNode = (Node)this.expFComponentDescriptor.evaluate(nodes.item(j), XPathConstants.NODE);
					if (compDescNode!=null) {	// for each queue's F_ComponentDescriptor
						String componentDesc = extractValAttr(compDescNode);
						if( ( componentDesc != null ) && ( componentDesc.trim().length() > 0 ) ){
							try {
								// The Val text is trimmed and passed through
								// XMLHelper.convertXMLChars before ComponentDescriptor parses it.
								// convertCodeModulesForComponentQueues prepares it the same way,
								// so both passes read the descriptor identically.
								componentDesc = XMLHelper.convertXMLChars(componentDesc.trim());
								ComponentDescriptor cmDesc = new ComponentDescriptor(componentDesc);
								// Only descriptors reporting a getCmVersion of 2 or more are
								// considered; older ones are skipped.
								if (cmDesc.getCmVersion()>=2) {
									registerObjectStore(new VWAttachment(cmDesc.getJarFileUrl()), op);
								}				
							}
							catch (Exception e){}
						}
					}
				}
				return;
			}
		} catch (XPathExpressionException xe) {}
	}
	
	
	/**
	 * Acts on a connector queue with a component descriptor of version 2 or later. It maps the
	 * jar's library through getDestinationObjectStoreID and, only when the result differs from the
	 * old library, rewrites the jar URL, reserializes the descriptor with toXML and stores it back
	 * in Val. A null or unchanged destination leaves Val as it was. Anything thrown, errors
	 * included, is caught, so one bad queue does not stop convertData.
	 */
	private void convertCodeModulesForComponentQueues(Node queueDefinitionNode, IDeploymentOpConvertXML op) {
		
		try {
			String qName = expName.evaluate(queueDefinitionNode);
			String s = expIsConnectorQueueAttr.evaluate(queueDefinitionNode);
			
			// The attribute is tested here because convertData passes every queue, not only
			// connector queues; the value is compared with 'true' after trimming.
			if (s!=null && s.trim().equals("true")) {
				Node compDescNode = (Node)this.expFComponentDescriptor.evaluate(queueDefinitionNode, XPathConstants.NODE);
				if (compDescNode!=null) {
					String componentDesc = extractValAttr(compDescNode);
					if( ( componentDesc != null ) && ( componentDesc.trim().length() > 0 ) ){
						componentDesc = XMLHelper.convertXMLChars(componentDesc.trim());
						ComponentDescriptor cmDesc = new ComponentDescriptor(componentDesc);
						if (cmDesc.getCmVersion()>=2) {
							// VWAttachment parses the jar URL so that its library name can be
							// swapped and the URL rebuilt from the attachment's string form.
							VWAttachment att = new VWAttachment(cmDesc.getJarFileUrl());
							String oldLib = att.getLibraryName();
							
							// convert the object store
							if (oldLib!=null) {
								
								String newLib = op.getDataMapProcessor().getDestinationObjectStoreID(oldLib);
								
								if (newLib!=null && !newLib.equals(oldLib)){
									att.setLibraryName(newLib);
									cmDesc.setJarFileUrl(att.toString());
									componentDesc = cmDesc.toXML();
									setAttrValue4Node(VWXMLWrapper.getNodeNamed(compDescNode, "Value"), "Val", componentDesc);
									op.getLogger().info("Converted code module for %s from %s to %s\n", new String[]{qName, oldLib, newLib});
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable t) {
			t.printStackTrace();			
		}
	}

	/**
	 * Returns the string form of a VWCapsule built from the plain text; this is the
	 * IDeploymentCipher entry point.
	 */
	public String encryptText(String plainText)	throws AbortOperationException {
		return (new VWCapsule(plainText)).getStr();
	}
}
