/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.constants.InstallationStatus;
import com.fentanix.api.core.EngineObject;

public interface AddOnInstallationRecord extends EngineObject {
    AddOn get_AddOn();
    InstallationStatus get_InstallationStatus();
}
