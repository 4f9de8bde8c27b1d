/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.EngineObject;
import java.util.Date;

public interface Property {
    String getPropertyName();

    PropertyState getState();

    Object getObjectValue();

    void setObjectValue(Object value);

    String getStringValue();

    Boolean getBooleanValue();

    Date getDateTimeValue();

    byte[] getBinaryValue();

    EngineObject getEngineObjectValue();

    DependentObjectList getDependentObjectListValue();

    StringList getStringListValue();

    BinaryList getBinaryListValue();

    BooleanList getBooleanListValue();

    DateTimeList getDateTimeListValue();

    Float64List getFloat64ListValue();

    IdList getIdListValue();

    Integer32List getInteger32ListValue();
}
