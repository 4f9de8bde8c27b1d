/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.property;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.Property;

public interface PropertyImpl extends Property {
    /** For an object-valued property: the reference it holds (a RepositoryIdentity), else null. */
    ObjectReference getObjectReference();
}
