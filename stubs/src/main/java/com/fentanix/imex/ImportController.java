/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;

/** Callbacks the importer makes for each object. */
public interface ImportController {
    /** Before an object is saved; false skips it. */
    boolean preProcess(IndependentObject io);

    /** Before the content elements of an object are attached. */
    void prepareContentElements(IndependentObject io);

    /** After an object was saved; false stops the import. */
    boolean postProcess(IndependentObject io);

    /** After each object; true stops the import (cancelled). */
    boolean shouldStop(long itemsProcessed, long updates, long creates, long failures, long skipped);

    /** An object failed; false stops the import. */
    boolean failure(IndependentObject io, EngineRuntimeException ere);
}
