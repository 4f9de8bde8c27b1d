package com.fentanix.deployment.engine;

/**
 * An implementation of a ContentAdaptor used to operate on top of formal JSON-based content.
 * 
 */
public abstract class JSONContentAdaptor extends ContentAdaptor {
  /**
   * Paths this adaptor applies to. Passing no expressions gives an empty array.
   */
  private JSONPathExpression[] operableExpressions = null;

  /**
   * Creates a new instance of JSONContentAdaptor. Uses JSONPathExpressions to set the JSONPaths to which
   * this adaptor may operate on.
   * 
   * @param operableExpressions
   *          - the expressions to use to invoked the adaptor methods
   */
  public JSONContentAdaptor(JSONPathExpression... operableExpressions) {
    // The array is kept without copying, so the caller's array and this adaptor share their
    // entries.
    this.operableExpressions = operableExpressions;
  }

  /**
   * Retrieves an array of all relative paths from the root of the content that correspond to where this
   * adaptor is operable.
   * 
   * @return the JSON path expressions
   */
  public final JSONPathExpression[] getOperableJSONPathExpressions() {
    // Final, and returns the stored array itself, so a change made by a caller alters what this
    // adaptor is operable on.
    return operableExpressions;
  }

  /**
   * This adaptor method allows an implementation to convert the content found in a deployment data set.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param contentToOperateOn -
   *               the JSON node of the matching path in the data set.
   * @return The content (or partial content) post-convert, if any.
   * @throws MappingException -
   *                              thrown if a critical error occurs in the map data.
   * @throws AbortOperationException -
   *                              the operation exception thrown for a critical error.
   */
  public Object convertContent(IDeploymentOpConvertIPO op, Object contentToOperateOn)
      throws AbortOperationException, MappingException {
    // None of these methods is abstract, so a subclass overrides only the steps it needs. By
    // default nothing is converted and null is returned.
    return null; // may be overridden
  }

  /**
   * This adaptor method allows an implementation to create a half map from found content.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param contentToOperateOn -
   *               the XML/JSON node of the (potential) matching path in the data set.
   * @throws AbortOperationException -
   *                              the operation exception thrown for a critical error.
   */
  public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object contentToOperateOn)
      throws AbortOperationException {
    // The default adds nothing to the half map.
    return; // may be overridden
  }

  /**
   * This adaptor method allows an implementation to validate the found content prior to import on the
   * target system.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param contentToOperateOn -
   *               the XML/JSON node of the (potential) matching path in the data set.
   */
  public void validateImport(IDeploymentOpValidationIPO op, Object contentToOperateOn) {
    // The default does no validation. This method declares no checked exceptions, so an override
    // cannot throw ValidationException or AbortOperationException.
    return; // may be overridden
  }

  /**
   * This adaptor method allows an implementation to create export dependencies on objects as indicated in
   * the content. This is a pre-export step, not a validation step. Missing dependencies should not be
   * errors, but rather warnings, since the ctexport operation will allow the metadata to be retrieved from
   * a missing file.
   * 
   * @param op -
   *               the deploy operation invoking the method.
   * @param matchingNodeInContent -
   *               the JSON node of the (potential) matching path in the data set.
   */
  public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent) {
    // The default records nothing. Like validateImport, an override cannot declare checked
    // exceptions.
    return; // may be overridden
  }

}
