/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.apiimpl.standin;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.collection.UserSet;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyPersistence;
import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.SpecialPrincipal;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One object of any class: a proxy implementing the api interface named like its class (and those of its
 * superclasses, and apiimpl.core.NameImpl where there is one), answering get_X()/set_X() from its property bag.
 * A property that is not in the bag but whose type is a set (e.g. ObjectStore.get_PropertyTemplates(),
 * ClassDefinition.get_ImmediateSubclassDefinitions()) is worked out: the objects of the set's element class that
 * are inside this object (the domain or an object store) or that refer to it.
 */
public final class Obj implements InvocationHandler {
    /** Kinds: an object of the domain file, a dependent object or principal, a made-up description, a copy bound to no domain. */
    static final int STORED = 0, EMBEDDED = 1, COMPUTED = 2, DETACHED = 3;
    private static final String[] PACKAGES = {"core", "admin", "security", "events", "sweep", "meta", "query", "util"};
    private static final Map<String, Class<?>> TYPES = new HashMap<String, Class<?>>();
    private static final Set<String> SYSTEM = new LinkedHashSet<String>(Arrays.asList("Id", "Creator", "DateCreated", "LastModifier", "DateLastModified"));

    final String className;
    final DomainFile file;
    final String storeId;
    final int kind;
    final Bag props = new Bag(this);
    /** Of an object read from a data set (no domain to ask): its nearest api class, as written with it. */
    String apiBase;
    boolean persisted;
    private boolean deleting;
    private Object proxy;

    Obj(String className, DomainFile file, String storeId, int kind) {
        this.className = className;
        this.file = file;
        this.storeId = storeId;
        this.kind = kind;
    }

    // ---- making objects ----

    /** The handler behind an object proxy. */
    public static Obj of(Object proxy) {
        return (Obj) Proxy.getInvocationHandler(proxy);
    }

    Object proxy() {
        if (proxy == null) {
            Set<Class<?>> ifaces = new LinkedHashSet<Class<?>>();
            for (String name : chain()) {
                add(ifaces, type("com.fentanix.api.", name));
                add(ifaces, type("com.fentanix.apiimpl.core.", name + "Impl"));
            }
            ifaces.add(kind == STORED || kind == DETACHED ? IndependentlyPersistableObject.class : EngineObject.class);
            proxy = Proxy.newProxyInstance(Obj.class.getClassLoader(), ifaces.toArray(new Class<?>[0]), this);
        }
        return proxy;
    }

    private static void add(Set<Class<?>> set, Class<?> c) {
        if (c != null) {
            set.add(c);
        }
    }

    /** The object interface of that name in the api (prefix "com.fentanix.api.") or apiimpl.core packages, or null. */
    private static synchronized Class<?> type(String prefix, String name) {
        String key = prefix + name;
        if (!TYPES.containsKey(key)) {
            Class<?> found = null;
            for (String pkg : prefix.endsWith("api.") ? PACKAGES : new String[] {""}) {
                try {
                    Class<?> c = Class.forName(prefix + (pkg.isEmpty() ? "" : pkg + ".") + name, false, Obj.class.getClassLoader());
                    if (c.isInterface() && EngineObject.class.isAssignableFrom(c)) {
                        found = c;
                        break;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this package
                }
            }
            TYPES.put(key, found);
        }
        return TYPES.get(key);
    }

    /** The class and its superclasses, nearest first: from the api interfaces, else from the store's class definitions. */
    static List<String> classChain(DomainFile file, String storeId, String name) {
        List<String> out = new ArrayList<String>();
        while (name != null && !out.contains(name)) {
            out.add(name);
            Class<?> c = type("com.fentanix.api.", name);
            if (c != null) {
                List<Class<?>> todo = new ArrayList<Class<?>>(Arrays.asList(c.getInterfaces()));
                for (int i = 0; i < todo.size(); i++) {
                    Class<?> s = todo.get(i);
                    if (type("com.fentanix.api.", s.getSimpleName()) == s && s != EngineObject.class && s != IndependentObject.class
                        && s != IndependentlyPersistableObject.class) {
                        if (!out.contains(s.getSimpleName())) {
                            out.add(s.getSimpleName());
                        }
                    }
                    todo.addAll(Arrays.asList(s.getInterfaces()));
                }
                break;
            }
            String sup = superclassName(file, storeId, name);
            name = sup != null ? sup : typedBase(name);
        }
        return out;
    }

    /** Typed subclasses such as PropertyDefinitionString are named after their base: the longest api interface prefix. */
    private static String typedBase(String name) {
        for (int i = name.length() - 1; i > 0; i--) {
            if (Character.isUpperCase(name.charAt(i)) && type("com.fentanix.api.", name.substring(0, i)) != null) {
                return name.substring(0, i);
            }
        }
        return null;
    }

    /** The superclass named by the class definition of that symbolic name in the object store, or null. */
    private static String superclassName(DomainFile file, String storeId, String name) {
        Element store = file == null ? null : file.element(storeId);
        if (store == null) {
            return null;
        }
        for (Element e : DomainFile.objectElements(store)) {
            if (DomainFile.classOf(e).endsWith("ClassDefinition") && name.equalsIgnoreCase(text(e, "SymbolicName"))) {
                for (Element p : DomainFile.children(e, "Property")) {
                    if (p.getAttribute("name").equals("SuperclassDefinition")) {
                        Element sup = file.element(p.getAttribute("ref"));
                        return sup == null ? null : text(sup, "SymbolicName");
                    }
                }
            }
        }
        return null;
    }

    private static String text(Element e, String prop) {
        for (Element p : DomainFile.children(e, "Property")) {
            if (p.getAttribute("name").equals(prop)) {
                return p.getTextContent();
            }
        }
        return null;
    }

    /** The class chain of this object; one read from a data set goes on with that of its recorded api class. */
    List<String> chain() {
        List<String> chain = classChain(file, storeId, className);
        if (apiBase != null && !chain.contains(apiBase)) {
            chain.addAll(classChain(null, null, apiBase));
        }
        return chain;
    }

    /** The nearest api class of this object's class (the class itself, or a superclass), or null. */
    String nearestApiClass() {
        for (String c : chain()) {
            if (apiClass(c)) {
                return c;
            }
        }
        return null;
    }

    static boolean apiClass(String name) {
        return type("com.fentanix.api.", name) != null;
    }

    static boolean isA(DomainFile file, String storeId, String cls, String target) {
        for (String c : classChain(file, storeId, cls)) {
            if (c.equalsIgnoreCase(target)) {
                return true;
            }
        }
        return false;
    }

    /** An object of the domain file, read from its element (the root element gives the domain). */
    static Object load(DomainFile file, Element e) {
        Obj h = new Obj(e.getTagName().equals("Domain") ? "Domain" : DomainFile.classOf(e), file, DomainFile.storeOf(e), STORED);
        h.persisted = true;
        h.readFrom(e);
        return h.proxy();
    }

    private void readFrom(Element e) {
        props.values.clear();
        props.types.clear();
        if (Id.isId(e.getAttribute("id"))) {
            props.values.put("Id", new Id(e.getAttribute("id")));
        }
        if (e.getTagName().equals("Domain") || e.getTagName().equals("ConnectionPoint")) {
            props.values.put("Name", e.getAttribute("name"));
        }
        if (e.getTagName().equals("ConnectionPoint") && e.hasAttribute("isolatedRegion")) {
            props.values.put("IsolatedRegion", null);
            for (Element r : DomainFile.objectElements(e.getOwnerDocument().getDocumentElement())) {
                if (isA(file, null, DomainFile.classOf(r), "IsolatedRegion") && e.getAttribute("isolatedRegion").trim().equals(text(r, "IsolatedRegionNumber"))) {
                    props.values.put("IsolatedRegion", reference("IsolatedRegion", r.getAttribute("id"), null));
                }
            }
        }
        DomainFile.readProperties(e, file, props);
    }

    /** A dependent object or principal held inside a property element. */
    static Object embedded(Element e, DomainFile file) {
        Obj h = new Obj(DomainFile.classOf(e), file, null, EMBEDDED);
        DomainFile.readProperties(e, file, h.props);
        return h.proxy();
    }

    /** An object read from an {@code <Object>} element (see DomainFile.writeObject), bound to no domain. */
    static EngineObject detached(Element e) {
        if (!e.hasAttribute("id")) {
            return (EngineObject) embedded(e, null);
        }
        Obj h = new Obj(DomainFile.classOf(e), null, e.hasAttribute("store") ? e.getAttribute("store") : null, DETACHED);
        h.apiBase = e.hasAttribute("apiBase") ? e.getAttribute("apiBase") : null;
        h.props.values.put("Id", new Id(e.getAttribute("id")));
        DomainFile.readProperties(e, null, h.props);
        return (EngineObject) h.proxy();
    }

    static RepositoryIdentity reference(String cls, String id, String store) {
        return new RepositoryIdentity(cls, store == null ? null : new GlobalIdentity("ObjectStore", store), new Id(id));
    }

    /** The object of class cls (or a subclass) with that id or name inside scope (the domain or an object store), or null. */
    public static IndependentObject find(Object scope, String cls, String idOrName) {
        Obj s = of(scope);
        cls = symbolicName(s.file, cls);
        Element container = s.className.equals("Domain") ? s.file.doc().getDocumentElement() : s.file.element(s.id());
        if (container == null || idOrName == null) {
            return null;
        }
        boolean byId = Id.isId(idOrName);
        for (Element e : DomainFile.objectElements(container)) {
            String c = DomainFile.classOf(e);
            if (!isA(s.file, DomainFile.storeOf(e), c, cls)) {
                continue;
            }
            if (byId) {
                if (new Id(idOrName).toString().equalsIgnoreCase(e.getAttribute("id"))) {
                    return (IndependentObject) load(s.file, e);
                }
                continue;
            }
            Object o = load(s.file, e);
            for (String p : new String[] {"PathName", "SymbolicName", "Name", "FolderName", "DisplayName"}) {
                if (idOrName.equalsIgnoreCase(String.valueOf(of(o).props.values.get(p)))) {
                    return (IndependentObject) o;
                }
            }
        }
        return null;
    }

    /** A class named by the id of its class definition, by its symbolic name. */
    private static String symbolicName(DomainFile file, String cls) {
        Element def = Id.isId(cls) ? file.element(cls) : null;
        return def != null && DomainFile.classOf(def).endsWith("ClassDefinition") ? text(def, "SymbolicName") : cls;
    }

    /** The object, without checking here that it exists: refresh() (e.g. by a batch) reads it or fails. */
    private static IndependentObject lazy(Object scope, String cls, String id) {
        IndependentObject o = find(scope, cls, id);
        if (o != null) {
            return o;
        }
        Obj s = of(scope);
        Obj h = new Obj(symbolicName(s.file, cls), s.file, s.className.equals("Domain") ? null : s.id(), STORED);
        h.props.values.put("Id", new Id(id));
        h.persisted = true;
        return (IndependentObject) h.proxy();
    }

    /** Like find, but a missing object is an E_OBJECT_NOT_FOUND error. */
    public static IndependentObject fetch(Object scope, String cls, String idOrName) {
        IndependentObject o = find(scope, cls, idOrName);
        if (o == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, cls + " " + idOrName);
        }
        return o;
    }

    /** A new object of class cls in scope (the domain or an object store); save() writes it. */
    public static IndependentObject create(Object scope, String cls, Id id) {
        Obj s = of(scope);
        Obj h = new Obj(cls, s.file, s.className.equals("Domain") ? null : s.id(), STORED);
        if (id != null) {
            h.props.values.put("Id", id);
        }
        return (IndependentObject) h.proxy();
    }

    /** A new dependent object (AccessPermission, ContentTransfer, ...). */
    public static EngineObject dependent(String cls) {
        return (EngineObject) new Obj(cls, null, null, EMBEDDED).proxy();
    }

    /** A principal (User or Group) bound to no domain, carrying only its id. */
    public static EngineObject principal(String cls, String id) {
        Obj h = new Obj(cls, null, null, EMBEDDED);
        h.props.values.put("Id", id);
        return (EngineObject) h.proxy();
    }

    /** A list or set proxy of that collection interface over items (shared, not copied; null: a new list). */
    @SuppressWarnings("unchecked")
    public static <T> T list(Class<T> type, List<?> items) {
        return (T) Lists.of(type, items == null ? new ArrayList<Object>() : items, 0);
    }

    /** The class's name property, which Name reads where the object has no Name: FolderName, DocumentTitle, else DisplayName. */
    String nameProperty() {
        List<String> chain = chain();
        return chain.contains("Folder") ? "FolderName" : chain.contains("Document") ? "DocumentTitle" : "DisplayName";
    }

    String id() {
        Object v = props.values.get("Id");
        return v == null ? null : v.toString();
    }

    // ---- behaviour ----

    public Object invoke(Object self, Method m, Object[] a) throws Throwable {
        String n = m.getName();
        int argc = a == null ? 0 : a.length;
        switch (n) {
            case "equals":
                return a[0] != null && Proxy.isProxyClass(a[0].getClass()) && Proxy.getInvocationHandler(a[0]) instanceof Obj
                    && (of(a[0]) == this || id() != null && id().equals(of(a[0]).id()) && file == of(a[0]).file && kind == STORED);
            case "hashCode":
                return id() != null ? id().hashCode() : System.identityHashCode(this);
            case "toString":
                return className + (id() == null ? "" : " " + id());
            case "getClassName":
                return className;
            case "getProperties":
                return props;
            case "getObjectReference":
                return id() == null ? null : reference(className, id(), className.equals("ObjectStore") ? id() : storeId);
            case "get_ClassDescription":
                return classDescription();
            case "getSuperClasses":
                List<String> chain = chain();
                List<String> supers = new ArrayList<String>(chain.subList(1, chain.size()));
                Collections.reverse(supers);
                return supers.toArray(new String[0]);
            // save ignores its arguments, so the object is never read back whatever refresh mode
            // is passed. The element is also overwritten even if it was written by someone else
            // after this object was read, whereas the library refreshes on request and refuses a
            // save made against a stale update sequence number.
            case "save":
                save();
                return null;
            case "delete":
                deleting = true; // pending until save(), as on the server
                return null;
            // refresh reads every property of the element, ignoring any filter passed, and does
            // nothing for an object not yet saved; the library's refresh fetches only what its
            // filter asks for.
            case "refresh":
                if (persisted) {
                    readFrom(element());
                }
                return null;
            // Only properties missing from the bag are taken from the element, whatever names or
            // filter are passed, so a value already held is never brought up to date; the library
            // fetches just the named properties and puts the fresh values in its cache.
            case "fetchProperties":
            case "fetchProperty":
                if (persisted) {
                    Bag fresh = DomainFile.readProperties(element(), file, new Bag(this));
                    for (String k : fresh.values.keySet()) {
                        if (!props.values.containsKey(k)) {
                            props.values.put(k, fresh.values.get(k));
                            props.types.put(k, fresh.types.get(k));
                        }
                    }
                }
                return n.equals("fetchProperty") ? props.get((String) a[0]) : null;
            case "getAccessAllowed":
                return accessAllowed();
            case "fetchObject":
                return fetch(self, (String) a[0], (String) a[1]);
            case "getObject":
                return Id.isId((String) a[1]) ? lazy(self, (String) a[0], (String) a[1]) : fetch(self, (String) a[0], (String) a[1]);
            case "findUsers":
                // Only the first and fifth arguments are used here: results are always sorted by
                // short name, and the fifth argument caps their count. The library's directory
                // search honours the search type, attribute and sort order, and takes that
                // argument as a page size.
                return list(UserSet.class, file.findPrincipals((String) props.values.get("Name"), "User", (String) a[0], (Integer) a[4]));
            case "findGroups":
                return list(GroupSet.class, file.findPrincipals((String) props.values.get("Name"), "Group", (String) a[0], (Integer) a[4]));
            case "accessContentStream":
                Object holder = argc == 0 ? self : ((List<?>) get("ContentElements", List.class)).get((Integer) a[0]);
                Object bytes = of(holder).props.values.get("Content");
                return new ByteArrayInputStream(bytes instanceof byte[] ? (byte[]) bytes : new byte[0]);
            default:
                break;
        }
        if (n.startsWith("get_") && argc == 0) {
            return get(n.substring(4), m.getReturnType());
        }
        if (n.startsWith("set_") && argc == 1) {
            props.putValue(n.substring(4), a[0]);
            return null;
        }
        // Any method not handled above throws here, as does any get_ or set_ call with other
        // arguments, though the library implements each method of these interfaces.
        throw new UnsupportedOperationException(className + "." + n);
    }

    private Element element() {
        Element e = className.equals("Domain") ? file.doc().getDocumentElement() : file.element(id());
        if (e == null) {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, className + " " + id());
        }
        return e;
    }

    private Object get(String name, Class<?> type) {
        if (props.values.containsKey(name)) {
            return props.convert(props.values.get(name), type);
        }
        if (name.equals("ObjectStoreId")) {
            return props.values.get("Id");
        }
        if (name.equals("Name") && props.isPropertyPresent(name)) {
            // get_Name() answers the class's name property (see nameProperty), as the Name property does
            return props.getStringValue(name);
        }
        if (EngineCollection.class.isAssignableFrom(type) || type == List.class) {
            if (IndependentObjectSet.class.isAssignableFrom(type) && file != null && kind == STORED) {
                return Lists.of(type, related(name, type.getSimpleName().replaceAll("(Set|List)$", "")), 0);
            }
            Object empty = Lists.of(type == List.class ? com.fentanix.api.collection.DependentObjectList.class : type, new ArrayList<Object>(), 0);
            props.values.put(name, empty);
            return empty;
        }
        // A property that is neither held nor worked out gives Bag.defaultOf of the getter's
        // return type, while the library's getters throw for a property not in the object's cache.
        return Bag.defaultOf(type);
    }

    /** Objects of class cls inside this object (domain or object store) or referring to it. */
    private List<Object> related(String name, String cls) {
        Element container = className.equals("Domain") ? file.doc().getDocumentElement() : className.equals("ObjectStore") ? file.element(id()) : null;
        boolean roots = name.equals("RootClassDefinitions");
        List<Object> out = new ArrayList<Object>();
        for (Element e : file.allObjectElements()) {
            if (!isA(file, DomainFile.storeOf(e), DomainFile.classOf(e), cls)) {
                continue;
            }
            boolean inside = e.getParentNode() == container;
            Obj h = of(load(file, e));
            if (roots ? inside && h.props.values.get("SuperclassDefinition") == null : inside || id() != null && h.refersTo(id())) {
                out.add(h.proxy());
            }
        }
        return out;
    }

    private boolean refersTo(String id) {
        for (Object v : props.values.values()) {
            if (v instanceof RepositoryIdentity && id.equalsIgnoreCase(((RepositoryIdentity) v).getObjectIdentity())) {
                return true;
            }
        }
        return false;
    }

    private void save() {
        if (kind != STORED) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, className + " is not an object of a domain and can't be saved.");
        }
        if (deleting) {
            delete();
            deleting = false;
            return;
        }
        synchronized (file) {
            Document d = file.doc();
            Element e = className.equals("Domain") ? d.getDocumentElement() : file.element(id());
            if (e == null) {
                Element container = storeId == null ? d.getDocumentElement() : file.element(storeId);
                if (container == null) {
                    throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, "ObjectStore " + storeId);
                }
                e = d.createElement(className.equals("ObjectStore") ? "ObjectStore" : isA(file, storeId, className, "PEConnectionPoint") ? "ConnectionPoint" : "Object");
                if (e.getTagName().equals("Object")) {
                    e.setAttribute("class", className);
                }
                if (id() == null) {
                    props.values.put("Id", new Id(DomainFile.newId()));
                }
                e.setAttribute("id", id());
                container.appendChild(e);
                // Creator, DateCreated and their last-modified pair are filled in here from the
                // local clock and the user of the last authenticate call, or null if there was
                // none; on the server they are set by the server itself.
                props.values.putIfAbsent("DateCreated", new Date());
                props.values.putIfAbsent("Creator", file.user());
            }
            props.values.put("DateLastModified", new Date());
            props.values.put("LastModifier", file.user());
            Bag stored = props;
            if (e.getTagName().equals("Domain") || e.getTagName().equals("ConnectionPoint")) {
                stored = new Bag(this);
                stored.values.putAll(props.values);
                stored.types.putAll(props.types);
                e.setAttribute("name", String.valueOf(stored.values.remove("Name")));
                Object region = stored.values.remove("IsolatedRegion");
                Object r = region instanceof RepositoryIdentity ? file.resolve((RepositoryIdentity) region) : region;
                if (r != null && e.getTagName().equals("ConnectionPoint")) {
                    e.setAttribute("isolatedRegion", String.valueOf(of(r).props.values.get("IsolatedRegionNumber")));
                    Object os = of(r).props.resolve(of(r).props.values.get("ObjectStore"));
                    if (os instanceof EngineObject) {
                        e.setAttribute("objectStore", String.valueOf(of(os).props.values.get("SymbolicName")));
                    }
                }
            }
            DomainFile.writeProperties(e, stored);
            file.write();
            persisted = true;
        }
    }

    private void delete() {
        synchronized (file) {
            Element e = element();
            e.getParentNode().removeChild(e);
            file.write();
            persisted = false;
        }
    }

    /** Access rights of the logged-on user: the allowed masks of the permissions granted to the user or to everyone, less the denied ones. */
    private Integer accessAllowed() {
        Object perms = props.values.get("Permissions");
        if (!(perms instanceof Collection)) {
            Object v = props.values.get("AccessAllowed");
            return v instanceof Integer ? (Integer) v : 0;
        }
        String user = file == null ? null : file.user();
        int allow = 0;
        int deny = 0;
        for (Object p : (Collection<?>) perms) {
            Map<String, Object> ace = of(p).props.values;
            String grantee = String.valueOf(ace.get("GranteeName"));
            // Grants to groups count only through the authenticated-users principal, so a
            // permission granted to another group of the user is left out, while the server weighs
            // every group the user belongs to.
            if (grantee.equalsIgnoreCase(user) || SpecialPrincipal.isAuthenticatedUsers(grantee)) {
                int mask = ace.get("AccessMask") instanceof Integer ? (Integer) ace.get("AccessMask") : 0;
                if (Integer.valueOf(2).equals(ace.get("AccessType"))) {
                    deny |= mask;
                } else {
                    allow |= mask;
                }
            }
        }
        return allow & ~deny;
    }

    /** The description of the class of any object (for a dependent object: from its own properties). */
    public static ClassDescription classDescription(EngineObject eo) {
        return (ClassDescription) of(eo).classDescription();
    }

    /** The description of this object's class, with one property description per property of this object. */
    private Object classDescription() {
        // One property description is made per property this object holds, so a property of the
        // class that is unset here has none; the library's class description lists every property
        // the class defines.
        Obj cd = new Obj("ClassDescription", file, storeId, COMPUTED);
        IndependentObject def = file == null || file.element(storeId) == null ? null
            : find(load(file, file.element(storeId)), "ClassDefinition", className);
        Map<String, Object> dv = def == null ? Collections.<String, Object>emptyMap() : of(def).props.values;
        cd.props.values.put("SymbolicName", className);
        cd.props.values.put("DisplayName", dv.containsKey("DisplayName") ? dv.get("DisplayName") : className);
        cd.props.values.put("Id", dv.containsKey("Id") ? dv.get("Id") : new Id(UUID.nameUUIDFromBytes(className.getBytes(StandardCharsets.UTF_8)).toString()));
        List<Object> pds = new ArrayList<Object>();
        for (String name : props.values.keySet()) {
            String type = Bag.typeOf(props.values.get(name), props.types.get(name));
            String single = type == null ? "ObjectSet" : type.replaceAll("List$", "");
            Obj pd = new Obj(single.equals("String") ? "PropertyDescriptionString" : single.equals("Binary") ? "PropertyDescriptionBinary"
                : single.startsWith("Object") || single.equals("DependentObject") ? "PropertyDescriptionObject" : "PropertyDescription", file, storeId, COMPUTED);
            Map<String, Object> v = pd.props.values;
            boolean system = SYSTEM.contains(name);
            v.put("SymbolicName", name);
            v.put("DataType", TypeID.getInstanceFromInt(Bag.typeId(single)));
            v.put("Cardinality", type == null ? Cardinality.ENUM : type.endsWith("List") ? Cardinality.LIST : Cardinality.SINGLE);
            v.put("Settability", system ? PropertySettability.READ_ONLY : PropertySettability.READ_WRITE);
            v.put("IsReadOnly", system);
            v.put("IsSystemGenerated", system);
            v.put("PersistenceType", PropertyPersistence.OWN_COLUMN);
            v.put("AllowsForeignObject", false);
            pds.add(pd.proxy());
        }
        cd.props.values.put("PropertyDescriptions", list(PropertyDescriptionList.class, pds));
        return cd.proxy();
    }

    static Object invokeOn(Object target, Method m, Object[] a) throws Throwable {
        try {
            return m.invoke(target, a);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
