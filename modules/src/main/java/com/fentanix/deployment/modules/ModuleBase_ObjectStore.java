package com.fentanix.deployment.modules;

import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentParser;
import com.fentanix.deployment.engine.IContentReferenceData;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDeploymentModuleIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;

import java.util.Vector;

import org.w3c.dom.Node;

/**
 * This is an abstract class which represents a base implementation of the
 * IDeploymentModuleIPO interface. It provides some default behavior.
 * 
 */
public abstract class ModuleBase_ObjectStore implements IDeploymentModuleIPO,
		DeploymentConstants {

	/**
	 * Set only by initialize(). Subclasses that override initialize must call super first, or
	 * compiling XPath expressions in getContentAdaptors fails on a null helper.
	 */
	protected IXPathHelper xpathHelper;
	/**
	 * Null means "no content adaptors". Subclasses fill this lazily on the first
	 * getContentAdaptors call and return the same Vector on later calls.
	 */
	protected Vector<ContentAdaptor> contentMappers = null;

	/**
	 * This is the default constructor for this class.
	 */
	protected ModuleBase_ObjectStore() {
	}

	/**
	 * This method should be implemented by any subclass if XPath expressions
	 * are used. This method must compile those XPath expressions by calling the
	 * compileExpression() method in the IXPathHelper interface. That method
	 * returns an XPathExpression object which can subsequently be used to find
	 * elements in the XML document for this module. If some expressions are
	 * shared, they can be compiled in this initialization method and retained
	 * for future use; otherwise they can be compiled as needed within other
	 * class methods and not retained as class member variables.
	 */
	public void initialize(IXPathHelper xpathHelper)
			throws AbortOperationException {
		// Kept for later use; nothing is compiled here.
		this.xpathHelper = xpathHelper;
	}

	/**
	 * This method should be implemented by any subclass in which the module is
	 * capable of (or expected to) manipulate content from other modules.
	 * 
	 * @return The class which knows how to read the content stream for this
	 *         module. This class must implement the IContentParser interface.
	 */
	public IContentParser getContentParser() {
		// Null is the default meaning this module offers no parser for its content stream.
		return null;
	}

	/**
	 * This method should be implemented by any subclass in which the module is
	 * capable of handling content itself as well as content expressed through
	 * other modules.
	 * 
	 * This method must return a Vector of ContentAdaptor objects, each of which
	 * implements the methods which the Content Adaptor uses to perform actions
	 * for this module. It looks like this:
	 * 
	 * <pre>
	 *   protected Vector<ContentAdaptor> contentMappers = null;
	 *   public Vector<ContentAdaptor> getContentAdaptors() throws AbortOperationException
	 *   {
	 *      if(contentMappers != null) return contentMappers;
	 *      contentMappers = new Vector<ContentAdaptor>();
	 *      contentMappers.add(new XMLContentAdaptor(
	 *         new XPathExpression[]{
	 *            xpathHelper.compileExpression("/object/setting[@key='keywords']/text()"),
	 *            xpathHelper.compileExpression("/object/setting[@key='entryTemplateObjectStoreName']/text()") }
	 *         )
	 *      {
	 *         &#064;Override
	 *         public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
	 *         {
	 *            // do later...
	 *         }
	 *         &#064;Override
	 *         public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
	 *         {
	 *            // do later...
	 *         }
	 *         &#064;Override
	 *         public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
	 *         {
	 *         }
	 *      }
	 *      return contentMappers;
	 *   }
	 * </pre>
	 * 
	 * @return a Vector of ContentAdaptor objects which defines the xml nodes to
	 *         be parsed by this module
	 */
	public Vector<ContentAdaptor> getContentAdaptors()
			throws AbortOperationException {
		// Returns null unless a subclass has populated contentMappers.
		return contentMappers;
	}

	/**
	 * This method should be implemented by any subclass which is capable of
	 * transferring the data for any content item, not just for its own module.
	 * 
	 * @param contentXfr
	 *            A class which implements the IContentTransferData interface
	 *            which manipulates content transfers on a per-module basis.
	 * @throws MappingException
	 *             A mapping exception occurred when processing content.
	 * @throws AbortOperationException
	 *             An abort operation exception occurred when processing
	 *             content.
	 */
	public void processContentTransfer(IContentTransferData contentXfr)
			throws MappingException, AbortOperationException {
	}

	/**
	 * This method should be implemented by any subclass which is capable of
	 * rendering references to external content, those which never need to be
	 * transferred.
	 * 
	 * @param contentRef
	 *            A class which implements the IContentReferenceData interface
	 *            which manipulates content references which are never to be
	 *            transferred, but only (potentially) modified on a per-module
	 *            basis.
	 */
	public void processContentReference(IContentReferenceData contentRef) {
	}

	/**
	 * Subclasses should implement this method in order to find (during the
	 * export operation) any hidden dependencies in the source repository that
	 * are related to the object named in the passed-in IPO.
	 * 
	 * @param op
	 *            A reference to the object which calls this method. It is
	 *            IDeploymentOpExportIPO which acts as the hub through which the
	 *            module can access other helper functions to do its work, such
	 *            as handling XML nodes and logging.
	 * @throws AbortOperationException
	 *             An abort operation exception occurred when processing.
	 */
	public void findHiddenDependencies(IDeploymentOpExportIPO op)
			throws AbortOperationException {
	}

	/**
	 * Only null is replaced; an empty string is returned as is.
	 */
	protected static String getString(String value, String defaultValue) {
		return ((value != null) ? value : defaultValue);
	}

	/**
	 * The default applies only when the node itself is null. A non-null node whose DOM node value
	 * is null, such as an Element, yields null, not the default.
	 */
	protected static String getString(Node node, String defaultValue) {
		return ((node != null) ? node.getNodeValue() : defaultValue);
	}
}
