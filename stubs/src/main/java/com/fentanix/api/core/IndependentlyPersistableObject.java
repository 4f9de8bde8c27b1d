/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.constants.RefreshMode;

public interface IndependentlyPersistableObject extends IndependentObject {
    void save(RefreshMode mode);

    void delete();

    Integer getAccessAllowed();
}
