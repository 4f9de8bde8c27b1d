/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.meta;

import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

public interface ClassDescription extends IndependentObject {
    String get_DisplayName();
    Id get_Id();
    PropertyDescriptionList get_PropertyDescriptions();
    String get_SymbolicName();
}
