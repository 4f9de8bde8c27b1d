/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import java.io.InputStream;

public interface WorkflowDefinition extends Document {
    InputStream accessContentStream(int elementIndex);
    boolean get_IsCurrentVersion();
    String get_VWVersion();
    void set_VWVersion(String value);
}
