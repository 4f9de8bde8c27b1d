/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.security;

public interface User extends SecurityPrincipal {
    String get_DisplayName();
    String get_Id();
    String get_Name();
    String get_ShortName();
}
