/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.imex.ImportReader;

import java.util.HashMap;

/** The importer: reads each object and creates or updates it in the destination. */
class ImporterImpl implements Importer {
    private final ImportReader reader;
    private final ImportOptions options;
    private final ImportController controller;
    private final StoragePolicy storagePolicy;
    private final HashMap<String, String> config;
    private final ImportAuditFile audit;
    private OperationStatus status = OperationStatus.NOT_STARTED;
    private long created, updated, skipped, failed;

    ImporterImpl(ImportReader reader, ImportOptions options, ImportController controller,
            StoragePolicy storagePolicy, HashMap<String, String> config, ImportAuditFile audit) {
        this.reader = reader;
        this.options = options;
        this.controller = controller;
        this.storagePolicy = storagePolicy;
        this.config = config;
        this.audit = audit;
    }

    @Override
    public void runImport() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public long getObjectsCreated() {
        return created;
    }

    @Override
    public long getObjectsUpdated() {
        return updated;
    }

    @Override
    public long getObjectsSkipped() {
        return skipped;
    }

    @Override
    public long getObjectsFailed() {
        return failed;
    }
}
