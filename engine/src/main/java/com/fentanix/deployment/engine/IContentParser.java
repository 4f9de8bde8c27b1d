package com.fentanix.deployment.engine;

import java.io.InputStream;

/**
 * Module interface allowing the supply of a Content parser. 
 *
 */
public interface IContentParser {

    /**
     * Optional way to parse content contained that contains 'formal' objects (i.e. xml, json, etc.) in a
     * way that can make use of content adaptors.
     * 
     * @param contentInputStream -
     *            the input stream for the content
     * @return the parsed 'content' object, if valid
     * @throws AbortOperationException -
     *             aborts operation if an error is thrown
     **/
    public abstract Object parseContentFromInputStream(InputStream contentInputStream) throws AbortOperationException;

}
