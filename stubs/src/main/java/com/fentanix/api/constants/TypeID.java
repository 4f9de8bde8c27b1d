/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.constants;

public final class TypeID {
    public static final int BINARY_AS_INT = 1;
    public static final int BOOLEAN_AS_INT = 2;
    public static final int DATE_AS_INT = 3;
    public static final int DOUBLE_AS_INT = 4;
    public static final int GUID_AS_INT = 5;
    public static final int LONG_AS_INT = 6;
    public static final int OBJECT_AS_INT = 8;
    public static final int STRING_AS_INT = 7;

    private static final TypeID[] ALL = new TypeID[9];
    private final int value;

    private TypeID(int value) {
        this.value = value;
    }

    /** The data type with the given *_AS_INT value. */
    public static synchronized TypeID getInstanceFromInt(int value) {
        if (ALL[value] == null) {
            ALL[value] = new TypeID(value);
        }
        return ALL[value];
    }

    public int getValue() {
        return value;
    }
}
