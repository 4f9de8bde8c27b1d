package com.fentanix.deployment.engine;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base content transfer interface.
 *
 */
public interface IContentTransferData {
    /**
     * Allows processing of content element: inc content adaptor operations.
     * 
     * @throws MappingException -
     *             the mapping exception.
     * @throws AbortOperationException -
     *             aborts operation if an error is thrown.
     */
    public void processContent() throws MappingException, AbortOperationException;

    /** Return input stream for content **/
    public InputStream getContentInputStream() throws AbortOperationException;

    /** Return output stream to write content (import) **/
    public OutputStream getContentOutputStream() throws AbortOperationException;
}
