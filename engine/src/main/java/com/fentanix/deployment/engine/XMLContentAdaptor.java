package com.fentanix.deployment.engine;

import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Node;

/**
 * An implementation of a ContentAdaptor used to operate on and translate XML-based content.
 * 
 */
public abstract class XMLContentAdaptor extends ContentAdaptor {
  /**
   * Unlike the JSON adaptor, every step here is abstract. A subclass must implement all four even
   * when some do nothing, and each step may throw AbortOperationException.
   */
  private XPathExpression[] operableExpressions = null;

  /**
   * Creates a new instance of XMLContentAdaptor with the given array of operable expressions.
   * 
   * @param operableExpressions the expressions
   */
  public XMLContentAdaptor(XPathExpression... operableExpressions) {
    // The array is stored, not copied. Passing no expressions gives an empty array.
    this.operableExpressions = operableExpressions;
  }

  /**
   * Retrieves an array of all relative paths from the root of the content that correspond to where this
   * adaptor is operable.
   * 
   * @return the XPath expressions
   */
  public final XPathExpression[] getOperableXPathExpressions() {
    // Final, and returns the stored array itself, so subclasses cannot replace it and callers
    // share it.
    return operableExpressions;
  }

  /**
   * This adaptor method allows an implementation to convert the content found in a deployment data set.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param n -
   *               the XML node of the matching XPath in the data set.
   * @throws MappingException -
   *                              thrown if a critical error occurs in the map data.
   * @throws AbortOperationException -
   *                              the operation exception thrown for a critical error.
   */
  public abstract void convertContent(IDeploymentOpConvertIPO op, Node n) throws MappingException,
      AbortOperationException;

  /**
   * This adaptor method allows an implementation to create a half map from found content.
   * 
   * @param op -
   *          the deploy operation invoking the method.
   * @param n -
   *          the XML node of the (potential) matching XPath in the data set.
   * @throws AbortOperationException -
   *           the operation exception thrown for a critical error.
   */
  public abstract void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node n)
      throws AbortOperationException;

  /**
   * This adaptor method allows an implementation to validate the found content prior to import on the
   * target system.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param n -
   *               the XML node of the (potential) matching XPath in the data set.
   * @throws AbortOperationException -
   *                              the operation exception thrown for a critical error.
   */
  public abstract void validateImport(IDeploymentOpValidationIPO op, Node n)
      throws AbortOperationException;

  /**
   * This adaptor method allows an implementation to create export dependencies on objects as indicated in
   * the content. This is a pre-export step, not a validation step. Missing dependencies should not be
   * errors, but rather warnings, since the ctexport operation will allow the metadata to be retrieved from
   * a missing file.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param n -
   *               the XML node of the (potential) matching XPath in the data set.
   * @throws AbortOperationException -
   *                              the operation exception thrown for a critical error.
   */
  public abstract void findMissingDependencies(IDeploymentOpExportIPO op, Node n)
      throws AbortOperationException;

}
