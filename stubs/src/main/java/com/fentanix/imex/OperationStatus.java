/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

/** Outcome of an export or import run. */
public enum OperationStatus {
    NOT_STARTED(0), COMPLETED(1), FAILED(2), CANCELLED(3);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
