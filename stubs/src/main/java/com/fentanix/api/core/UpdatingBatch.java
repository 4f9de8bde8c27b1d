/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.standin.Batch;
import java.util.List;

public interface UpdatingBatch {
    static UpdatingBatch createUpdatingBatchInstance(Domain domain, RefreshMode mode) {
        return new Batch(mode);
    }

    void add(IndependentlyPersistableObject object, PropertyFilter filter);

    void updateBatch();

    List getBatchItemHandles(IndependentObject filter);
}
