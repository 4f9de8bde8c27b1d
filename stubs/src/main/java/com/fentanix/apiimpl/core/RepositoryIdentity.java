/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.Id;

/** A reference to an object: its class, its id, and the object store it lives in (null for domain objects). */
public class RepositoryIdentity implements ObjectReference {
    private final String classIdentity;
    private GlobalIdentity objectStore;
    private Id objectId;

    public RepositoryIdentity(String classIdentity, GlobalIdentity objectStore, Id objectId) {
        this.classIdentity = classIdentity;
        this.objectStore = objectStore;
        this.objectId = objectId;
    }

    @Override
    public String getClassIdentity() {
        return classIdentity;
    }

    @Override
    public String getObjectIdentity() {
        return objectId == null ? null : objectId.toString();
    }

    @Override
    public String getObjectStoreIdentity() {
        return objectStore == null ? null : objectStore.getObjectIdentity();
    }

    @Override
    public boolean isResolved() {
        return classIdentity != null && objectId != null;
    }

    public void setObjectId(Id id) {
        this.objectId = id;
    }

    public void setObjectStoreId(Id id) {
        this.objectStore = id == null ? null : new GlobalIdentity("ObjectStore", id.toString());
    }

    @Override
    public String toString() {
        return classIdentity + " " + getObjectIdentity() + (objectStore == null ? "" : " in " + getObjectStoreIdentity());
    }
}
