package com.fentanix.deployment.engine;

/**
 * A checked exception that signals a problem with the map data: a missing map, a missing key or
 * a value that can't be mapped. It is separate from AbortOperationException and ValidationException.
 */
public class MappingException extends DeploymentException {
    private static final long serialVersionUID = 4528836601129345208L;

    /**
     * Constructor with error message.
     * @param msg - String containing message.
     */
    public MappingException(String msg) {
        super(msg);
    }

    /**
     * Constructor supplying an error message and the MappingException that caused it.
     * @param msg - String containing message.
     * @param cause - the MappingException that caused this one.
     */
    public MappingException(String msg, MappingException cause) {
        super(msg, cause);
    }
}
