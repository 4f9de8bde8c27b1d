/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.security;

import com.fentanix.api.collection.MarkingList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

public interface MarkingSet extends IndependentlyPersistableObject {
    Id get_Id();
    MarkingList get_Markings();
}
