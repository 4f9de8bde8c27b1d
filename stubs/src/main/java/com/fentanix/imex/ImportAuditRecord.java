/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;

/** One audited object: as it was in the destination before the import (null when new) and as it ended. */
public interface ImportAuditRecord {
    IndependentlyPersistableObject getOriginal();

    IndependentlyPersistableObject getFinished();
}
