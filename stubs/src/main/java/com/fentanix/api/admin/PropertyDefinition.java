/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.util.Id;

public interface PropertyDefinition extends EngineObject {
    Id get_Id();
    String get_Name();
    String get_SymbolicName();
}
