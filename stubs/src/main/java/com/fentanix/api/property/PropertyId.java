/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

import com.fentanix.api.util.Id;

public interface PropertyId extends Property {
    Id getIdValue();
}
