/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.property.Properties;

public interface EngineObject {
    String getClassName();

    Properties getProperties();
}
