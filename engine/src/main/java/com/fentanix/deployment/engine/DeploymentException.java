package com.fentanix.deployment.engine;

/**
 * Base exception class.
 *
 */
public abstract class DeploymentException extends Exception {
    /**
     * Changing this value breaks deserialization of instances serialized with it.
     */
    private static final long serialVersionUID = -410379459303455117L;

    /**
     * Default constructor.
     */
    protected DeploymentException() {
    }

    /**
     * Constructor with error message.
     * @param msg - String containing message.
     */
    protected DeploymentException(String msg) {
        // The constructors are protected and the class is abstract, so only subclasses such as
        // AbortOperationException or ValidationException are ever thrown.
        super(msg);
    }

    /**
     * Constructor supplying the Throwable that may have generated the error
     * exception.
     * @param throwable - Throwable that generated the exception.
     */
    protected DeploymentException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Constructor supplying an error message and Throwable that may have generated the
     * error exception.
     * @param msg - String containing message.
     * @param throwable - Throwable that caused the exception.
     */
    protected DeploymentException(String msg, Throwable throwable) {
        super(msg, throwable);
    }
}
