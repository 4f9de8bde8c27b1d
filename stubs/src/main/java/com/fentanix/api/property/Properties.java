/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.util.Id;
import java.util.Date;
import java.util.Iterator;

/** The property cache of an object: get/find throw or answer null when a property is absent. */
public interface Properties {
    Property find(String name);

    Property get(String name);

    boolean isPropertyPresent(String name);

    Iterator iterator();

    String getStringValue(String name);

    Integer getInteger32Value(String name);

    Boolean getBooleanValue(String name);

    Date getDateTimeValue(String name);

    Id getIdValue(String name);

    byte[] getBinaryValue(String name);

    Object getObjectValue(String name);

    StringList getStringListValue(String name);

    DependentObjectList getDependentObjectListValue(String name);

    void putValue(String name, Object value);

    void putObjectValue(String name, Object value);

    void removeFromCache(String name);

    void removeFromCache(String[] names);
}
