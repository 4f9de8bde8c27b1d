package com.fentanix.deployment.engine;

/**
 * A checked exception that the module and operation interfaces declare in order to end an
 * operation. It is separate from MappingException and ValidationException.
 */
public class AbortOperationException extends DeploymentException {
    /**
     * Changing this value breaks deserialization of instances serialized with it.
     */
    private static final long serialVersionUID = -1126989674160965408L;

    /**
     * Default constructor.
     */
    public AbortOperationException() {
    }

    /**
     * Constructor supplying an error message and the Throwable that may have
     * generated the error.
     * @param msg - String containing message.
     * @param throwable - Throwable that caused the exception.
     */
    public AbortOperationException(String msg, Throwable throwable) {
        super(msg, throwable);
    }

    /**
     * Constructor supplying the Throwable that may have generated the error.
     * @param throwable - Throwable generating the exception.
     */
    public AbortOperationException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor with error message.
     * @param msg - String containing message.
     */
    public AbortOperationException(String msg) {
        super(msg);
    }
}
