/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.security;

import com.fentanix.api.core.IndependentObject;

public interface SecurityPrincipal extends IndependentObject {
}
