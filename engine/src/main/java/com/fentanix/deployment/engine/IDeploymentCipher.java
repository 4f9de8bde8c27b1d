package com.fentanix.deployment.engine;

/**
 * The interface definition to a Cryptographic class.
 *
 */
public interface IDeploymentCipher {

    /**
     * Encrypts the given text.
     * 
     * @param text -
     *                a text to be encrypted.
     * @return the encrypted text.
     * @throws AbortOperationException -
     *                 aborts the operation if an error is thrown.
     **/
    public String encryptText(String text) throws AbortOperationException;
}
