/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;

public interface CmTextSearchPartitionProperty extends EngineObject {
    String get_PartitionPropertyName();
    void set_PartitionPropertyName(String value);
}
