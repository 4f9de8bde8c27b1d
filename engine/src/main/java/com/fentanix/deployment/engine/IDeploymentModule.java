package com.fentanix.deployment.engine;

import java.util.Vector;

/**
 * Module interface.
 *
 */
public interface IDeploymentModule {

	/** Returns a descriptive name for debugging. **/
	public String getDescriptiveName();

	/**
	 * The object names sorted in the order they should be retrieved and
	 * operated on. Not all modules will return these object names; the 'Socket'
	 * modules do not, while the 'Pipe' modules do. See the module for
	 * documentation on the names.
	 **/
	public Vector<String> getObjectNamesForRetrievalAndConversion();

	/** Same as above, but used in the analysis operations (validate/export). **/
	public Vector<String> getObjectNamesForExportAndAnalysis();

    /**
     * The worker class sends the module a reference to itself so that module
     * properties can be retrieved. This calls is received well before any
     * operation procedure such as conversion is called.
     * 
     * @param xpath -
     *                a utility class to support xml xpath conversion from
     *                string to object.
     * @throws AbortOperationException -
     *                 the operation exception thrown for a critical error
     **/
    public void initialize(IXPathHelper xpath) throws AbortOperationException;

    /**
     * If desired by the module, this method will be invoked, installing an
     * instance of the module's content parser.
     * 
     * @return the content parser
     */
    public IContentParser getContentParser();

}
