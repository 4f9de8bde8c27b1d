/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.imex;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.standin.DomainFile;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/** Writes objects into a data set stream, each in the domain file's object form. */
public class ExportWriter {
    private final ExportStream stream;
    /** New object-store ids of objects whose own reference was re-pointed, by object id. */
    private final Map<String, String> stores = new HashMap<String, String>();

    public ExportWriter(ExportStream stream) {
        this.stream = stream;
    }

    public void writeObject(ReaderWriterObject rwo) {
        try {
            Element e = DomainFile.writeObject(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), rwo.getObject());
            String store = stores.get(e.getAttribute("id").toUpperCase());
            if (store != null) {
                e.setAttribute("store", store);
            }
            stream.write(text(e));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + rwo.getObject() + ": " + e.getMessage(), e);
        }
    }

    /** An element as XML text (no declaration), ending in a line break. */
    static String text(Element e) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter text = new StringWriter();
        t.transform(new DOMSource(e), new StreamResult(text));
        return text.toString().trim() + "\n";
    }

    /** Points a reference (held by an object, or the object's own) at another object store before the object is written. */
    public void setObjectStoreIdOnReference(ObjectReference ref, Id objectStoreId) {
        ((RepositoryIdentity) ref).setObjectStoreId(objectStoreId);
        stores.put(ref.getObjectIdentity().toUpperCase(), objectStoreId.toString());
    }
}
