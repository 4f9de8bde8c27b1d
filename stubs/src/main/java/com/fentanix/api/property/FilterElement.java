/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.property;

public class FilterElement {
    private final Integer maxRecursion;
    private final Long maxSize;
    private final Boolean levelDependents;
    private final String value;
    private final Integer pageSize;

    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value, Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.value = value;
        this.pageSize = pageSize;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value + "(" + maxRecursion + "," + maxSize + "," + levelDependents + "," + pageSize + ")";
    }
}
