/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.WorkflowDefinition;

public interface ClassWorkflowSubscription extends IndependentlyPersistableObject {
    String get_DisplayName();
    String get_VWVersion();
    WorkflowDefinition get_WorkflowDefinition();
    void set_VWVersion(String value);
}
