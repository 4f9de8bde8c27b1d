/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;

/** One object read from or written to a data set. */
public class ReaderWriterObject {
    private final IndependentlyPersistableObject object;

    public ReaderWriterObject(IndependentlyPersistableObject object) {
        this.object = object;
    }

    public IndependentlyPersistableObject getObject() {
        return object;
    }
}
