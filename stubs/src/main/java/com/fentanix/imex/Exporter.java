/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.core.Domain;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.imex.manifest.ExportManifestReader;

import java.util.HashMap;

/** Exports the objects named by a manifest into a deploy data set. */
public interface Exporter {
    /**
     * @param layout unused (null)
     * @param config "com.fentanix.imex.contentDirectory": folder the content files go to
     */
    static Exporter createExporterInstance(Domain domain, ExportManifestReader manifest, ExportOptions options,
            ExportWriter writer, Object layout, ExportController controller, HashMap<String, String> config) {
        return new ExporterImpl(domain, manifest, options, writer, controller, config);
    }

    void runExport();

    OperationStatus getStatus();
}
