/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

public interface IsolatedRegion extends IndependentlyPersistableObject {
    CmDatabaseConnection get_DatabaseConnection();
    String get_DatabaseSchemaName();
    String get_DisplayName();
    Boolean get_ForceCaseInsensitiveSearch();
    Id get_Id();
    Integer get_IsolatedRegionNumber();
    ObjectStore get_ObjectStore();
    PEConnectionPointSet get_PEConnectionPoints();
    void set_DatabaseConnection(CmDatabaseConnection value);
    void set_DatabaseSchemaName(String value);
    void set_DisplayName(String value);
    void set_ForceCaseInsensitiveSearch(Boolean value);
    void set_IsolatedRegionNumber(Integer value);
    void set_ObjectStore(ObjectStore value);
}
