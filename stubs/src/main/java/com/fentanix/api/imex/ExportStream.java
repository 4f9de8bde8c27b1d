/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** The XML stream a data set is written to: one root element (of the given name) holding one element per object. */
public class ExportStream {
    private final OutputStream out;
    private final String rootElement;
    private boolean started;
    private boolean closed;

    public ExportStream(OutputStream out, String rootElement) {
        this.out = out;
        this.rootElement = rootElement;
    }

    void write(String xml) throws IOException {
        if (!started) {
            started = true;
            write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootElement + ">\n");
        }
        out.write(xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Ends the root element and closes the underlying stream. */
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            write("</" + rootElement + ">\n");
            out.close();
        }
    }
}
