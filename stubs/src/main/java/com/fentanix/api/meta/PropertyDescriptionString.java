/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.meta;

public interface PropertyDescriptionString extends PropertyDescription {
    String get_PropertyDefaultString();
}
