/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.core;

import com.fentanix.api.events.EventAction;

public interface EventActionImpl extends EventAction {
}
