/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

public interface ClassDefinition extends IndependentlyPersistableObject {
    String get_DisplayName();
    Id get_Id();
    ClassDefinitionSet get_ImmediateSubclassDefinitions();
    String get_Name();
    PropertyDefinitionList get_PropertyDefinitions();
    String get_SymbolicName();
}
