/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.standin.Batch;
import java.util.List;

public interface RetrievingBatch {
    static RetrievingBatch createRetrievingBatchInstance(Domain domain) {
        return new Batch(null);
    }

    void add(IndependentObject object, PropertyFilter filter);

    void retrieveBatch();

    boolean hasExceptions();

    List getBatchItemHandles(IndependentObject filter);
}
