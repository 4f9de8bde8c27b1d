/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.core;

/** The identity of an object that is not inside an object store (e.g. an object store itself). */
public class GlobalIdentity {
    private final String classIdentity;
    private final String objectIdentity;

    public GlobalIdentity(String classIdentity, String objectIdentity) {
        this.classIdentity = classIdentity;
        this.objectIdentity = objectIdentity;
    }

    public String getClassIdentity() {
        return classIdentity;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }
}
