/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.apiimpl.standin.Obj;

/** Class metadata lookups shared by the readers and writers. */
public class ReaderWriterBase {
    /** The description of the object's class (dependent objects too); the stand-in's own description of it. */
    public ClassDescription getClassDescription(InstantiatingScope scope, EngineObject eo) {
        return Obj.classDescription(eo);
    }
}
