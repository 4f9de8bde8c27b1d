/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.EntireNetwork;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The local domain behind a connection. The URL http://HOST:PORT/... names the file HOST-PORT.xml in the folder
 * given by the system property CE_STANDIN_DIR, else the environment variable of that name; no such file means the
 * server can't be reached. The file is read on first use and again whenever it changed on disk; save() and delete()
 * write it back whole, keeping elements and attributes this class does not know (e.g. the process-engine content of
 * ConnectionPoint elements). Format:
 * <pre>
 * &lt;Domain name="Dom1" id="{GUID}"&gt;
 *   &lt;Property .../&gt;...                                 properties of the domain itself
 *   &lt;Realm name="o=sample"&gt;                             users (the logon name is "name") and groups
 *     &lt;User name="alice" password="pw" distinguishedName="cn=alice,o=sample" displayName="Alice" id="S-1-1"/&gt;
 *     &lt;Group name="admins" distinguishedName="cn=admins,o=sample" displayName="Admins" id="S-1-2"/&gt;
 *   &lt;/Realm&gt;
 *   &lt;Object class="IsolatedRegion" id="{GUID}"&gt; &lt;Property .../&gt;... &lt;/Object&gt;     objects of the domain
 *   &lt;ConnectionPoint id="{GUID}" name="CP1" isolatedRegion="1"&gt; process-engine content &lt;/ConnectionPoint&gt;
 *   &lt;ObjectStore id="{GUID}"&gt; &lt;Property .../&gt;... &lt;Object class="Folder" id="{GUID}"&gt;...&lt;/Object&gt;... &lt;/ObjectStore&gt;
 * &lt;/Domain&gt;
 * </pre>
 * A property is {@code <Property name="N" type="T">value</Property>}; T is String, Integer32, Boolean, Float64,
 * DateTime (ISO-8601 instant), Id or Binary (Base64); the list types StringList, Integer32List, BooleanList,
 * Float64List, DateTimeList, IdList and BinaryList hold {@code <Value>} children; Object holds a reference (attributes
 * class, ref = the id, store = the object store id, if any) or one embedded {@code <Object class="..">} (a dependent
 * object or a principal); DependentObjectList holds {@code <Object>} children. A property with neither text nor
 * children has no value. User and Group attributes give the principal's ShortName (name), Name (distinguishedName,
 * else name), DisplayName (else name), Id (else name) and Email.
 */
public final class DomainFile {
    private static final Map<File, DomainFile> FILES = new HashMap<File, DomainFile>();
    private static DomainFile current;
    private final File file;
    private Document doc;
    private long stamp;
    private long size;
    private final Map<String, Element> index = new HashMap<String, Element>();
    private String user;

    private DomainFile(File file) {
        this.file = file;
    }

    /** A connection to the server at uri; nothing is read until it is used. */
    public static Connection connection(final String uri) {
        return new Connection() {
            public String getURI() {
                return uri;
            }

            @Override
            public String toString() {
                return uri;
            }
        };
    }

    /** The domain file behind a connection (a null connection: the one used last). */
    public static synchronized DomainFile of(Connection conn) {
        if (conn == null) {
            if (current == null) {
                throw new EngineRuntimeException(ExceptionCode.E_SERVER_UNREACHABLE, "No connection has been made.");
            }
            return current;
        }
        String dir = System.getProperty("CE_STANDIN_DIR", System.getenv("CE_STANDIN_DIR"));
        URI uri = URI.create(conn.getURI().trim());
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        File f = new File(dir == null ? "." : dir, uri.getHost() + "-" + port + ".xml").getAbsoluteFile();
        if (dir == null || !f.isFile()) {
            throw new EngineRuntimeException(ExceptionCode.E_SERVER_UNREACHABLE, "Cannot reach the server at " + conn.getURI());
        }
        DomainFile d = FILES.get(f);
        if (d == null) {
            d = new DomainFile(f);
            FILES.put(f, d);
        }
        current = d;
        return d;
    }

    /** The document, read again if the file changed on disk. */
    synchronized Document doc() {
        if (doc == null || file.lastModified() != stamp || file.length() != size) {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                stamp = file.lastModified();
                size = file.length();
            } catch (Exception e) {
                throw new EngineRuntimeException(e, ExceptionCode.E_SERVER_UNREACHABLE, "Cannot read " + file + ": " + e.getMessage());
            }
            reindex();
        }
        return doc;
    }

    synchronized void write() {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            strip(doc.getDocumentElement());
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            t.transform(new DOMSource(doc), new StreamResult(tmp));
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            stamp = file.lastModified();
            size = file.length();
        } catch (Exception e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_BAD_VALUE, "Cannot write " + file + ": " + e.getMessage());
        }
        reindex();
    }

    /** Drops the blank text between elements, so that indenting on output does not pile up blank lines. */
    private static void strip(Element e) {
        List<Element> kids = children(e, null);
        for (Node n = e.getFirstChild(); n != null;) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.TEXT_NODE && !kids.isEmpty() && n.getTextContent().trim().isEmpty()) {
                e.removeChild(n);
            }
            n = next;
        }
        for (Element k : kids) {
            strip(k);
        }
    }

    private void reindex() {
        index.clear();
        for (Element e : objectElements(doc.getDocumentElement())) {
            index.put(e.getAttribute("id").toUpperCase(), e);
            if (e.getTagName().equals("ObjectStore")) {
                for (Element o : objectElements(e)) {
                    index.put(o.getAttribute("id").toUpperCase(), o);
                }
            }
        }
    }

    /** Domain root, object store or domain-level object element with this id, or null. */
    synchronized Element element(String id) {
        doc();
        return id == null ? null : index.get(id.toUpperCase());
    }

    /** The object store id of an object element (null for domain-level elements). */
    static String storeOf(Element e) {
        Node p = e.getParentNode();
        return p instanceof Element && ((Element) p).getTagName().equals("ObjectStore") ? ((Element) p).getAttribute("id") : null;
    }

    /** Object elements (Object, ObjectStore, ConnectionPoint) directly inside a container. */
    static List<Element> objectElements(Element container) {
        List<Element> out = new ArrayList<Element>();
        for (Element e : children(container, null)) {
            String t = e.getTagName();
            if (t.equals("Object") || t.equals("ObjectStore") || t.equals("ConnectionPoint")) {
                out.add(e);
            }
        }
        return out;
    }

    /** Every object element of the domain: domain-level ones, then those of each object store. */
    synchronized List<Element> allObjectElements() {
        List<Element> out = new ArrayList<Element>();
        for (Element e : objectElements(doc().getDocumentElement())) {
            out.add(e);
            if (e.getTagName().equals("ObjectStore")) {
                out.addAll(objectElements(e));
            }
        }
        return out;
    }

    static List<Element> children(Element e, String tag) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                out.add((Element) n);
            }
        }
        return out;
    }

    /** Class name of an object element. */
    static String classOf(Element e) {
        String t = e.getTagName();
        return t.equals("Object") ? e.getAttribute("class") : t.equals("ConnectionPoint") ? "PEConnectionPoint" : t;
    }

    public Domain domain() {
        return (Domain) Obj.load(this, doc().getDocumentElement());
    }

    public EntireNetwork entireNetwork() {
        Obj h = new Obj("EntireNetwork", this, null, Obj.COMPUTED);
        h.props.values.put("LocalDomain", domain());
        List<Object> realms = new ArrayList<Object>();
        for (Element r : children(doc().getDocumentElement(), "Realm")) {
            Obj realm = new Obj("Realm", this, null, Obj.COMPUTED);
            realm.props.values.put("Name", r.getAttribute("name"));
            realms.add(realm.proxy());
        }
        h.props.values.put("AllRealms", Obj.list(com.fentanix.api.collection.RealmSet.class, realms));
        return (EntireNetwork) h.proxy();
    }

    /** Checks the password of a user of the domain; the subject then names the user. */
    public Subject authenticate(String userName, String password) {
        for (Element u : principalElements("User")) {
            if (u.getAttribute("name").equals(userName) && u.getAttribute("password").equals(password)) {
                user = userName;
                final String name = userName;
                Principal p = new Principal() {
                    public String getName() {
                        return name;
                    }
                };
                return new Subject(false, Collections.singleton(p), Collections.emptySet(), Collections.emptySet());
            }
        }
        throw new EngineRuntimeException(ExceptionCode.E_NOT_AUTHENTICATED, "Logon failed for " + userName);
    }

    /** The user who logged on last (for Creator and LastModifier), or null. */
    String user() {
        return user;
    }

    private List<Element> principalElements(String tag) {
        return principalElements(null, tag);
    }

    /** The users or groups of the realm of that name (null: of every realm). */
    private List<Element> principalElements(String realm, String tag) {
        List<Element> out = new ArrayList<Element>();
        for (Element r : children(doc().getDocumentElement(), "Realm")) {
            if (realm == null || r.getAttribute("name").equals(realm)) {
                out.addAll(children(r, tag));
            }
        }
        return out;
    }

    /** A user or group (kind "User", "Group" or "SecurityPrincipal") by name, short name, id or display name. */
    public SecurityPrincipal principal(String name, String kind) {
        for (String tag : new String[] {"User", "Group"}) {
            if (kind.equals(tag) || kind.equals("SecurityPrincipal")) {
                for (Element e : principalElements(tag)) {
                    Obj p = principal(e);
                    for (String prop : new String[] {"ShortName", "Name", "Id", "DisplayName"}) {
                        if (name != null && name.equalsIgnoreCase((String) p.props.values.get(prop))) {
                            return (SecurityPrincipal) p.proxy();
                        }
                    }
                }
            }
        }
        if (!kind.equals("SecurityPrincipal")) {
            Obj p = new Obj(kind, this, null, Obj.EMBEDDED);
            p.props.values.put("Id", name);
            return (SecurityPrincipal) p.proxy();
        }
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "No user or group " + name);
    }

    private Obj principal(Element e) {
        Obj p = new Obj(e.getTagName(), this, null, Obj.EMBEDDED);
        String name = e.getAttribute("name");
        p.props.values.put("ShortName", name);
        p.props.values.put("Name", e.hasAttribute("distinguishedName") ? e.getAttribute("distinguishedName") : name);
        p.props.values.put("DisplayName", e.hasAttribute("displayName") ? e.getAttribute("displayName") : name);
        p.props.values.put("Id", e.hasAttribute("id") ? e.getAttribute("id") : name);
        if (e.hasAttribute("email")) {
            p.props.values.put("Email", e.getAttribute("email"));
        }
        return p;
    }

    /** Users or groups of the realm whose short name starts with prefix, sorted by short name, at most max (0: all). */
    List<Object> findPrincipals(String realm, String tag, String prefix, Integer max) {
        Map<String, Object> found = new java.util.TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (Element e : principalElements(realm, tag)) {
            if (prefix == null || e.getAttribute("name").toLowerCase().startsWith(prefix.toLowerCase())) {
                found.put(e.getAttribute("name"), principal(e).proxy());
            }
        }
        List<Object> out = new ArrayList<Object>(found.values());
        return max == null || max <= 0 || out.size() <= max ? out : out.subList(0, max);
    }

    /** The object a reference names, or null. */
    Object resolve(RepositoryIdentity ref) {
        Element e = element(ref.getObjectIdentity());
        return e == null ? null : Obj.load(this, e);
    }

    // ---- reading and writing objects as XML (also used for the deploy data set) ----

    /**
     * Writes an object as an {@code <Object class=".." id="..">} element of d (id only for independent objects); a class that
     * is no api class also gets its nearest api class (apiBase), which the object read back implements.
     */
    public static Element writeObject(Document d, EngineObject o) {
        Obj h = Obj.of(o);
        Element e = d.createElement("Object");
        e.setAttribute("class", h.className);
        if (h.id() != null && h.kind != Obj.EMBEDDED) {
            e.setAttribute("id", h.id());
        }
        if (h.storeId != null) {
            e.setAttribute("store", h.storeId);
        }
        String base = h.nearestApiClass();
        if (base != null && !base.equals(h.className)) {
            e.setAttribute("apiBase", base);
        }
        writeProperties(e, h.props);
        return e;
    }

    /** Reads an element written by writeObject back into an object bound to no domain. */
    public static EngineObject readObject(Element e) {
        return Obj.detached(e);
    }

    static void writeProperties(Element e, Bag props) {
        for (Element p : children(e, "Property")) {
            e.removeChild(p);
        }
        Node first = e.getFirstChild();
        for (Map.Entry<String, Object> en : props.values.entrySet()) {
            String type = Bag.typeOf(en.getValue(), props.types.get(en.getKey()));
            if (en.getKey().equals("Id") && e.hasAttribute("id") || type == null) {
                continue;
            }
            Element p = e.getOwnerDocument().createElement("Property");
            p.setAttribute("name", en.getKey());
            p.setAttribute("type", type);
            writeValue(p, type, en.getValue());
            e.insertBefore(p, first);
        }
    }

    private static void writeValue(Element p, String type, Object v) {
        Document d = p.getOwnerDocument();
        if (v == null) {
            return;
        }
        if (type.endsWith("List")) {
            for (Object item : (java.util.Collection<?>) v) {
                if (type.equals("DependentObjectList")) {
                    p.appendChild(writeObject(d, (EngineObject) item));
                } else {
                    Element val = d.createElement("Value");
                    val.setTextContent(Bag.format(item));
                    p.appendChild(val);
                }
            }
        } else if (v instanceof RepositoryIdentity) {
            RepositoryIdentity r = (RepositoryIdentity) v;
            p.setAttribute("class", r.getClassIdentity());
            p.setAttribute("ref", r.getObjectIdentity());
            if (r.getObjectStoreIdentity() != null) {
                p.setAttribute("store", r.getObjectStoreIdentity());
            }
        } else if (v instanceof EngineObject) {
            p.appendChild(writeObject(d, (EngineObject) v));
        } else {
            p.setTextContent(Bag.format(v));
        }
    }

    /** The properties of an object element (or of the root), by name. */
    static Bag readProperties(Element e, DomainFile file, Bag bag) {
        for (Element p : children(e, "Property")) {
            String type = p.getAttribute("type");
            bag.types.put(p.getAttribute("name"), type);
            bag.values.put(p.getAttribute("name"), readValue(p, type, file));
        }
        return bag;
    }

    private static Object readValue(Element p, String type, DomainFile file) {
        List<Element> kids = children(p, null);
        if (type.endsWith("List")) {
            List<Object> items = new ArrayList<Object>();
            for (Element k : kids) {
                items.add(type.equals("DependentObjectList") ? Obj.embedded(k, file) : Bag.parse(type.substring(0, type.length() - 4), k.getTextContent()));
            }
            return Obj.list(Bag.listType(type), items);
        }
        if (type.equals("Object")) {
            if (!kids.isEmpty()) {
                return Obj.embedded(kids.get(0), file);
            }
            if (!p.hasAttribute("ref")) {
                return null;
            }
            return Obj.reference(p.getAttribute("class"), p.getAttribute("ref"), p.hasAttribute("store") ? p.getAttribute("store") : null);
        }
        return p.getFirstChild() == null ? null : Bag.parse(type, p.getTextContent());
    }

    /** A new id in the file's text form. */
    static String newId() {
        return Id.createId().toString();
    }

}
