/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.exception;

public class EngineRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ExceptionCode code;

    public EngineRuntimeException(ExceptionCode code, String message) {
        super(code + (message == null ? "" : " " + message));
        this.code = code;
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, String message) {
        this(code, message);
        initCause(cause);
    }

    public ExceptionCode getExceptionCode() {
        return code;
    }
}
