/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;

public interface IndependentObject extends EngineObject {
    ObjectReference getObjectReference();

    ClassDescription get_ClassDescription();

    String[] getSuperClasses();

    void fetchProperties(String[] names);

    void fetchProperties(PropertyFilter filter);

    Property fetchProperty(String name, PropertyFilter filter);

    void refresh();

    void refresh(PropertyFilter filter);
}
