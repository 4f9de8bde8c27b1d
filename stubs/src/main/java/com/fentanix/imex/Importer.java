/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.imex.ImportReader;

import java.util.HashMap;

/** Imports the objects of a deploy data set into the destination domain of the reader's connection. */
public interface Importer {
    /**
     * @param layout unused (null)
     * @param config "com.fentanix.imex.contentDirectory": folder the content files come from
     * @param audit where audit records go, or null
     */
    static Importer createImporterInstance(ImportReader reader, ImportOptions options, Object layout,
            ImportController controller, StoragePolicy storagePolicy, HashMap<String, String> config,
            ImportAuditFile audit) {
        return new ImporterImpl(reader, options, controller, storagePolicy, config, audit);
    }

    void runImport();

    OperationStatus getStatus();

    long getObjectsCreated();

    long getObjectsUpdated();

    long getObjectsSkipped();

    long getObjectsFailed();
}
