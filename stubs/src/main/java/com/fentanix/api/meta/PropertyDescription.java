/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.meta;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;

public interface PropertyDescription extends EngineObject {
    Cardinality get_Cardinality();
    TypeID get_DataType();
    boolean get_IsReadOnly();
    boolean get_IsSystemGenerated();
    PropertyPersistence get_PersistenceType();
    PropertySettability get_Settability();
    String get_SymbolicName();
}
