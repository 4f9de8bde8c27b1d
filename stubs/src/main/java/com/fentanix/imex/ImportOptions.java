/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import java.util.Arrays;
import java.util.EnumSet;

/** Options of an import run. */
public class ImportOptions {
    public enum ImportOption {
        AUDIT_ONLY, AUDIT_WITH_IMPORT, IMPORT_INSTANCE_RETENTION, IMPORT_OBJECT_ID, IMPORT_OWNER,
        IMPORT_PERMISSION_LIST, IMPORT_STORAGE_POLICY, IMPORT_SYSTEM_PROPERTIES, REMOVE_DELETED_PROPERTY_DEFINITIONS
    }

    /** Whether objects absent from the destination are created. */
    public enum ImportCreate {
        ALWAYS, NEVER
    }

    private final EnumSet<ImportOption> options = EnumSet.noneOf(ImportOption.class);
    private final ImportUpdate update;
    private final ImportCreate create;

    public ImportOptions(ImportOption[] options, ImportUpdate update, ImportCreate create) {
        if (options != null) {
            this.options.addAll(Arrays.asList(options));
        }
        this.update = update;
        this.create = create;
    }

    public boolean isSet(ImportOption option) {
        return options.contains(option);
    }

    public ImportUpdate getUpdate() {
        return update;
    }

    public ImportCreate getCreate() {
        return create;
    }
}
