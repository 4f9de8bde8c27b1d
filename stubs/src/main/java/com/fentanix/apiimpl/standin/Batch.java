/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.BatchItemHandle;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.RetrievingBatch;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.property.PropertyFilter;
import java.util.ArrayList;
import java.util.List;

/** A retrieving or updating batch: each item is refreshed (or saved) in turn, failures kept per item. */
public class Batch implements RetrievingBatch, UpdatingBatch {
    private final RefreshMode mode;
    private final List<BatchItemHandle> items = new ArrayList<BatchItemHandle>();

    public Batch(RefreshMode mode) {
        this.mode = mode;
    }

    private static final class Item implements BatchItemHandle {
        final IndependentObject object;
        Exception exception;

        Item(IndependentObject object) {
            this.object = object;
        }

        public Exception getException() {
            return exception;
        }

        public IndependentObject getObject() {
            return object;
        }

        public boolean hasException() {
            return exception != null;
        }
    }

    public void add(IndependentObject object, PropertyFilter filter) {
        items.add(new Item(object));
    }

    public void add(IndependentlyPersistableObject object, PropertyFilter filter) {
        items.add(new Item(object));
    }

    public void retrieveBatch() {
        for (BatchItemHandle h : items) {
            try {
                h.getObject().refresh();
            } catch (RuntimeException e) {
                ((Item) h).exception = e;
            }
        }
    }

    /**
     * Items are saved one at a time and a failure only marks its own item, leaving earlier saves
     * written; the library's updating batch commits all items in one transaction, rolling all back
     * and throwing if any fails.
     */
    public void updateBatch() {
        for (BatchItemHandle h : items) {
            try {
                ((IndependentlyPersistableObject) h.getObject()).save(mode);
            } catch (RuntimeException e) {
                ((Item) h).exception = e;
            }
        }
    }

    public boolean hasExceptions() {
        for (BatchItemHandle h : items) {
            if (h.hasException()) {
                return true;
            }
        }
        return false;
    }

    public List getBatchItemHandles(IndependentObject filter) {
        List<BatchItemHandle> out = new ArrayList<BatchItemHandle>();
        for (BatchItemHandle h : items) {
            if (filter == null || h.getObject() == filter) {
                out.add(h);
            }
        }
        return out;
    }
}
