/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.collection.CmEventExportStoreSet;
import com.fentanix.api.collection.IsolatedRegionSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

public interface CmDatabaseConnection extends IndependentlyPersistableObject {
    String get_DisplayName();
    CmEventExportStoreSet get_EventExportStores();
    Id get_Id();
    IsolatedRegionSet get_IsolatedRegions();
    String get_JNDIDataSource();
    String get_JNDIXADataSource();
    ObjectStoreSet get_ObjectStores();
    Site get_Site();
    void set_DisplayName(String value);
    void set_Site(Site value);
}
