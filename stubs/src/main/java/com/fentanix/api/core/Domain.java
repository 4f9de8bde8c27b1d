/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.collection.CmDatabaseConnectionSet;
import com.fentanix.api.collection.CmTextSearchServerSet;
import com.fentanix.api.collection.DITARenditionEngineConnectionSet;
import com.fentanix.api.collection.DirectoryConfigurationList;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.collection.IsolatedRegionSet;
import com.fentanix.api.collection.MarkingSetSet;
import com.fentanix.api.collection.ObjectStoreSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.collection.SiteSet;

public interface Domain extends IndependentlyPersistableObject, InstantiatingScope {
    DITARenditionEngineConnectionSet get_DITARenditionEngineConnections();
    CmDatabaseConnectionSet get_DatabaseConnections();
    DirectoryConfigurationList get_DirectoryConfigurations();
    FixedContentDeviceSet get_FixedContentDevices();
    IsolatedRegionSet get_IsolatedRegions();
    String get_KeyServiceConnection();
    String get_KeyServiceType();
    MarkingSetSet get_MarkingSets();
    String get_Name();
    ObjectStoreSet get_ObjectStores();
    PEConnectionPointSet get_PEConnectionPoints();
    SiteSet get_Sites();
    CmTextSearchServerSet get_TextSearchServers();
}
