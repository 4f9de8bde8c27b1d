/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

public interface CmEventExportStore extends IndependentlyPersistableObject {
    CmDatabaseConnection get_DatabaseConnection();
    String get_DatabaseSchemaName();
    String get_DescriptiveText();
    String get_DisplayName();
    Integer get_ExporterType();
    Id get_Id();
    CmDatabaseConnection get_SourceDatabaseConnection();
    String get_SourceDatabaseSchemaName();
    ObjectStore get_SourceObjectStore();
    void set_DatabaseConnection(CmDatabaseConnection value);
    void set_DatabaseSchemaName(String value);
    void set_DescriptiveText(String value);
    void set_DisplayName(String value);
    void set_ExporterType(Integer value);
    void set_SourceDatabaseConnection(CmDatabaseConnection value);
    void set_SourceDatabaseSchemaName(String value);
    void set_SourceObjectStore(ObjectStore value);
}
