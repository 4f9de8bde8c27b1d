/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface EventAction extends IndependentlyPersistableObject {
}
