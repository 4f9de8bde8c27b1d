/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.apiimpl.standin.DomainFile;
import com.fentanix.imex.ImportAuditRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The file of audited objects of an import: {@code <ImportAuditRecords>} holding one {@code <Record>} per object,
 * with the object as it was ({@code <Original>}, absent for a new object) and as it ended ({@code <Finished>}).
 */
public class ImportAuditFile {
    private OutputStream out;
    private List<Element> records;
    private int next;

    public ImportAuditFile() {
    }

    /** Prepares writing records to out. */
    protected void init(OutputStream out) throws XMLStreamException {
        this.out = out;
        write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ImportAuditRecords>\n");
    }

    /** Reads the records from in. */
    protected void init(InputStream in) throws XMLStreamException {
        try {
            records = ImportStream.elements(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            throw new XMLStreamException("Cannot read the audit file: " + e.getMessage(), e);
        }
    }

    /** Appends one record (original: a copy of the object before the import, or null for a new object). */
    public void writeRecord(EngineObject original, EngineObject finished) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element r = d.createElement("Record");
            String[] tags = {"Original", "Finished"};
            EngineObject[] objects = {original, finished};
            for (int i = 0; i < 2; i++) {
                if (objects[i] != null) {
                    r.appendChild(d.createElement(tags[i])).appendChild(DomainFile.writeObject(d, objects[i]));
                }
            }
            write(ExportWriter.text(r));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write the audit record of " + finished + ": " + e.getMessage(), e);
        }
    }

    /** The next up to max records; an empty array at the end. */
    protected ImportAuditRecord[] readObjects(int max) {
        int n = records == null ? 0 : Math.max(0, Math.min(max, records.size() - next));
        ImportAuditRecord[] out = new ImportAuditRecord[n];
        for (int i = 0; i < n; i++) {
            final IndependentlyPersistableObject[] objects = new IndependentlyPersistableObject[2];
            for (Element part : ImportStream.elements(records.get(next++))) {
                objects[part.getTagName().equals("Original") ? 0 : 1] =
                    (IndependentlyPersistableObject) DomainFile.readObject(ImportStream.elements(part).get(0));
            }
            out[i] = new ImportAuditRecord() {
                public IndependentlyPersistableObject getOriginal() {
                    return objects[0];
                }

                public IndependentlyPersistableObject getFinished() {
                    return objects[1];
                }
            };
        }
        return out;
    }

    /** Ends the records when writing; the caller closes its stream. */
    protected void close() throws XMLStreamException {
        if (out != null) {
            write("</ImportAuditRecords>\n");
            out = null;
        }
    }

    private void write(String text) throws XMLStreamException {
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new XMLStreamException(e.getMessage(), e);
        }
    }
}
