/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import java.util.Arrays;
import java.util.EnumSet;

/** Options of an export run. */
public class ExportOptions {
    public enum ExportOption {
        /** Write the permission lists of the objects. */
        PERMISSIONS
    }

    private final EnumSet<ExportOption> options = EnumSet.noneOf(ExportOption.class);

    public ExportOptions(ExportOption[] options) {
        if (options != null) {
            this.options.addAll(Arrays.asList(options));
        }
    }

    public boolean isSet(ExportOption option) {
        return options.contains(option);
    }
}
