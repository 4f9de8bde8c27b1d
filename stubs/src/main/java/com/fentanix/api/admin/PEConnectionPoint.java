/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.admin;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

public interface PEConnectionPoint extends IndependentlyPersistableObject {
    String get_DescriptiveText();
    Id get_Id();
    IsolatedRegion get_IsolatedRegion();
    String get_Name();
    void set_DescriptiveText(String value);
    void set_IsolatedRegion(IsolatedRegion value);
    void set_Name(String value);
}
