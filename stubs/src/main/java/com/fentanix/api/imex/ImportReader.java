/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.apiimpl.standin.DomainFile;

import java.util.List;

import org.w3c.dom.Element;

/** Reads objects from a data set stream, as objects bound to no domain. */
public class ImportReader {
    private final ImportStream stream;
    private int next;

    public ImportReader(ImportStream stream) {
        this.stream = stream;
    }

    public ImportStream getStream() {
        return stream;
    }

    /** The next up to max objects; an empty array at the end. */
    public ReaderWriterObject[] readObjects(int max) {
        List<Element> all = stream.objects();
        int n = Math.max(0, Math.min(max, all.size() - next));
        ReaderWriterObject[] out = new ReaderWriterObject[n];
        for (int i = 0; i < n; i++) {
            out[i] = new ReaderWriterObject((IndependentlyPersistableObject) DomainFile.readObject(all.get(next++)));
        }
        return out;
    }
}
