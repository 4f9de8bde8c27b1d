/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.sweep;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;
import java.util.Date;

public interface CmSweepJob extends IndependentObject {
    String get_Creator();
    Date get_DateCreated();
    Date get_DateLastModified();
    String get_DisplayName();
    Id get_Id();
    String get_LastModifier();
}
