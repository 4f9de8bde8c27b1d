/*
 * Lists the tree views a node can appear in, each with a display name and a bit value.
 * EXPLORER_OR_RESULT is 3, the union of RESULT 1 and EXPLORER 2.
 */
package com.fentanix.deployment.rcp.mvc;

public enum ViewFilter {
    NONE("None", 0),
    RESULT("Result View", 1),
    EXPLORER("Explorer View", 2),
    EXPLORER_OR_RESULT("Explorer or Result View", 3),
    BROWSE ("Browse View", 4);     
    
    private String name;
    private int value;

    private ViewFilter(String name, int value) {
        this.name = name;
        this.value = value;
    }
    
    public String getName() {
        return name;
    }
    
    public int getValue() {
        return value;
    }
    
    /**
     * EXPLORER_OR_RESULT.has(RESULT) gives 3 & 1 = 1, so true. NONE matches nothing, and BROWSE
     * (4) overlaps only itself.
     */
    public boolean has(ViewFilter vf) {
        if ((vf.getValue() & this.value) > 0) {
            return true;
        } else {
            return false;
        }
    }
}
