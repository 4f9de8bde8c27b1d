/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.core.Domain;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.imex.manifest.ExportManifestReader;

import java.util.HashMap;

/** The exporter: fetches each manifest item from the domain and writes it. */
class ExporterImpl implements Exporter {
    private final Domain domain;
    private final ExportManifestReader manifest;
    private final ExportOptions options;
    private final ExportWriter writer;
    private final ExportController controller;
    private final HashMap<String, String> config;
    private OperationStatus status = OperationStatus.NOT_STARTED;

    ExporterImpl(Domain domain, ExportManifestReader manifest, ExportOptions options, ExportWriter writer,
            ExportController controller, HashMap<String, String> config) {
        this.domain = domain;
        this.manifest = manifest;
        this.options = options;
        this.writer = writer;
        this.controller = controller;
        this.config = config;
    }

    @Override
    public void runExport() {
        throw new UnsupportedOperationException("not yet");
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }
}
