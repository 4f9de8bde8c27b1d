/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.exception;

public final class ExceptionCode {
    public static final ExceptionCode API_PROPERTY_NOT_IN_CACHE = new ExceptionCode("API_PROPERTY_NOT_IN_CACHE", "The property is not in the cache.");
    public static final ExceptionCode E_CLASS_NOT_SEARCHABLE = new ExceptionCode("E_CLASS_NOT_SEARCHABLE", "The class is not searchable.");
    public static final ExceptionCode E_OBJECT_NOT_FOUND = new ExceptionCode("E_OBJECT_NOT_FOUND", "The requested item was not found.");
    public static final ExceptionCode E_TRANSACTION_TIMEOUT = new ExceptionCode("E_TRANSACTION_TIMEOUT", "The transaction timed out.");
    public static final ExceptionCode E_NOT_AUTHENTICATED = new ExceptionCode("E_NOT_AUTHENTICATED", "The user could not be authenticated.");
    public static final ExceptionCode E_SERVER_UNREACHABLE = new ExceptionCode("E_SERVER_UNREACHABLE", "The server can't be reached.");
    public static final ExceptionCode E_BAD_VALUE = new ExceptionCode("E_BAD_VALUE", "A value is not valid.");

    private final String errorId;
    private final String text;

    private ExceptionCode(String errorId, String text) {
        this.errorId = errorId;
        this.text = text;
    }

    public String getErrorId() {
        return errorId;
    }

    @Override
    public String toString() {
        return errorId + ": " + text;
    }
}
