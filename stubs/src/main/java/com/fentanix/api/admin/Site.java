/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.collection.SubsystemConfigurationList;
import com.fentanix.api.collection.VirtualServerSet;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface Site extends IndependentlyPersistableObject {
    String get_DisplayName();
    String get_Name();
    SubsystemConfigurationList get_SubsystemConfigurations();
    VirtualServerSet get_VirtualServers();
}
