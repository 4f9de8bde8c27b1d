/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.property.PropertyFilter;

public interface InstantiatingScope {
    IndependentObject fetchObject(String className, String idOrPath, PropertyFilter filter);

    IndependentObject getObject(String className, String idOrPath);
}
