/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

public interface PropertyFloat64List extends Property {
}
