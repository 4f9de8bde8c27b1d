/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.security;

import com.fentanix.api.core.EngineObject;

public interface AccessPermission extends EngineObject {
    Integer get_AccessMask();
    Integer get_AccessType();
    String get_GranteeName();
    Integer get_InheritableDepth();
    void set_AccessMask(Integer value);
    void set_AccessType(Integer value);
    void set_GranteeName(String value);
    void set_InheritableDepth(Integer value);
}
