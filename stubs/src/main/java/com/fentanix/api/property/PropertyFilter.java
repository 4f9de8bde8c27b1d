/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;
import java.util.ArrayList;
import java.util.List;

/** Names the properties a fetch should bring; the local domain always brings every stored property. */
public class PropertyFilter {
    private final List<FilterElement> includes = new ArrayList<FilterElement>();

    public void addIncludeProperty(FilterElement element) {
        includes.add(element);
    }

    public void addIncludeProperty(int maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
        includes.add(new FilterElement(maxRecursion, maxSize, levelDependents, value, pageSize));
    }

    public void addIncludeType(int maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type, Integer pageSize) {
        includes.add(new FilterElement(maxRecursion, maxSize, levelDependents, type.name(), pageSize));
    }

    @Override
    public String toString() {
        return includes.toString();
    }
}
