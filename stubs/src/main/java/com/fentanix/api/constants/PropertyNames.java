/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.constants;

public final class PropertyNames {
    public static final String CLASS_DESCRIPTIONS = "ClassDescriptions";
    public static final String CREATOR = "Creator";
    public static final String DATE_CREATED = "DateCreated";
    public static final String DATE_LAST_MODIFIED = "DateLastModified";
    public static final String DISPLAY_NAME = "DisplayName";
    public static final String ID = "Id";
    public static final String IMMEDIATE_SUBCLASS_DEFINITIONS = "ImmediateSubclassDefinitions";
    public static final String LAST_MODIFIER = "LastModifier";
    public static final String NAME = "Name";
    public static final String SHORT_NAME = "ShortName";
    public static final String SYMBOLIC_NAME = "SymbolicName";

    private PropertyNames() {
    }
}
