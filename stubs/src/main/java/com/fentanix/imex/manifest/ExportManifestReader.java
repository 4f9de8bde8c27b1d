/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex.manifest;

import com.fentanix.api.core.Domain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads an export manifest: {@code <SavedManifest primaryObjectStore="..">} holding category elements
 * (ClassDefinitions, Folders, Others, ...), each holding items {@code <BaseClass objectStore=".."><Name/><Id/>
 * <IncludeOptions><IncludeX>1</IncludeX>..</IncludeOptions></BaseClass>} and the category's default IncludeOptions.
 * In "Others" the Id is an OIID (fnce:?objectId=..&classId=..&objectStore=..). Workflows are not read here.
 */
public class ExportManifestReader {
    /** One object named by the manifest. */
    public static final class Item implements IncludeOptions {
        public final String baseClass;
        /** The class to look the object up by: the base class, or for an OIID the id of its class definition. */
        public final String className;
        public final String objectStore;
        public final String name;
        public final String id;
        private final Map<String, Boolean> options;

        Item(String baseClass, String className, String objectStore, String name, String id, Map<String, Boolean> options) {
            this.baseClass = baseClass;
            this.className = className;
            this.objectStore = objectStore;
            this.name = name;
            this.id = id;
            this.options = options;
        }

        public boolean isSet(IncludeOption option) {
            return isSet(option.tag);
        }

        /** Whether the manifest option of that element name (e.g. IncludeSubFolders) is set. */
        public boolean isSet(String tag) {
            return Boolean.TRUE.equals(options.get(tag));
        }
    }

    private final String primaryObjectStore;
    private final List<Item> items = new ArrayList<Item>();

    public ExportManifestReader(InputStream in, Domain domain, Object unused) throws XMLStreamException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new XMLStreamException("Cannot read the export manifest: " + e.getMessage(), e);
        }
        primaryObjectStore = root.getAttribute("primaryObjectStore");
        for (Element category : elements(root)) {
            if (category.getTagName().equals("Workflows")) {
                continue;
            }
            Map<String, Boolean> defaults = new HashMap<String, Boolean>();
            for (Element e : elements(category)) {
                if (e.getTagName().equals("IncludeOptions")) {
                    defaults = options(e, defaults);
                }
            }
            for (Element e : elements(category)) {
                if (e.getTagName().equals("IncludeOptions")) {
                    continue;
                }
                String os = e.getAttribute("objectStore");
                String cls = e.getTagName();
                String name = null;
                String id = null;
                Map<String, Boolean> opts = defaults;
                for (Element c : elements(e)) {
                    if (c.getTagName().equals("Name")) {
                        name = c.getTextContent().trim();
                    } else if (c.getTagName().equals("Id")) {
                        id = c.getTextContent().trim();
                    } else if (c.getTagName().equals("IncludeOptions")) {
                        opts = options(c, defaults);
                    }
                }
                if (id != null && id.startsWith("fnce:?objectId=")) {
                    if (os.isEmpty()) {
                        os = "{" + id.substring(id.lastIndexOf('=') + 1) + "}";
                    }
                    cls = "{" + id.replaceAll(".*[?&]classId=([^&]*).*", "$1") + "}";
                    id = "{" + id.substring(id.indexOf('=') + 1, id.indexOf('&')) + "}";
                }
                items.add(new Item(e.getTagName(), cls, os.isEmpty() ? null : os, name, id == null || id.isEmpty() ? null : id, opts));
            }
        }
    }

    /** The include options of an IncludeOptions element over the given ones ("1" means set). */
    private static Map<String, Boolean> options(Element e, Map<String, Boolean> base) {
        Map<String, Boolean> out = new HashMap<String, Boolean>(base);
        for (Element o : elements(e)) {
            out.put(o.getTagName(), "1".equals(o.getTextContent().trim()));
        }
        return out;
    }

    private static List<Element> elements(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** The object store of items that name none (may be empty). */
    public String getPrimaryObjectStore() {
        return primaryObjectStore;
    }

    public List<Item> getItems() {
        return items;
    }
}
