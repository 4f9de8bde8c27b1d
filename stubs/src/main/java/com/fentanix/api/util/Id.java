/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.util;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import java.util.UUID;
import java.util.regex.Pattern;

/** A GUID, written "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}". */
public final class Id implements Comparable<Id> {
    private static final Pattern FORM = Pattern.compile("\\{?[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}\\}?");
    private final String text;

    public Id(String text) {
        if (!isId(text)) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, "Not an id: " + text);
        }
        String hex = text.replace("{", "").replace("}", "").toUpperCase();
        this.text = "{" + hex + "}";
    }

    public static boolean isId(String text) {
        return text != null && FORM.matcher(text).matches() && text.startsWith("{") == text.endsWith("}");
    }

    /** A new random id. */
    public static Id createId() {
        return new Id(UUID.randomUUID().toString());
    }

    @Override
    public int compareTo(Id other) {
        return text.compareTo(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Id && ((Id) o).text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
