/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.imex.manifest.IncludeOptions;

import java.util.ArrayList;

/** Callbacks the exporter makes while it writes objects. */
public interface ExportController {
    /** Before an object is written; false skips it. Objects the callee adds to preObjects are written first. */
    boolean preWrite(IndependentObject io, ArrayList preObjects, IncludeOptions incOpts);

    /** After an object was written. */
    void postWrite(IndependentObject io);

    /** Before each object; true stops the export (cancelled). */
    boolean shouldStop(long itemsProcessed);

    /** An object failed; false stops the export. */
    boolean failure(IndependentObject io, EngineRuntimeException ere);

    /** Before a property is written; false leaves it out. */
    boolean preProcessProperty(EngineObject eo, ClassDescription cd, PropertyDescription pd);
}
