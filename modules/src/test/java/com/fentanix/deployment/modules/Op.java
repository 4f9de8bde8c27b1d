/*
 * Answers, through dynamic proxies, the calls a deployment module makes on its operation. run()
 * initializes the module, builds self as a proxy of the op interfaces for the operation type and
 * calls the matching entry point; invoke() then serves every call on self. Data objects, registry,
 * logger and data map processor are further proxies answered from this object's fields. Tests set
 * ipo or xml and add rows before run(), then read registered, services, permissions, hidden,
 * written and the converted ipo or xml. Content elements go through content(), which runs the
 * module's XML or JSON adaptors with self.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.standin.Obj;
import com.fentanix.deployment.engine.*;
import com.fentanix.deployment.engine.DeploymentConstants.MapType;
import com.fentanix.deployment.engine.DeploymentConstants.OperationType;
import filenet.vw.api.VWSession;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.xpath.*;
import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArtifact;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands where the program's ops, ContentTransferData and DataMapProcessor would be (common is not visible here):
 * an operation of one kind, joined to a module as the ops join it (registry calls, hidden dependencies and written
 * content are recorded), with a data map whose rows are mapped items (type, then item, source value, destination
 * value, ...); no row = MappingException, rows without the destination item = null.
 */
final class Op implements InvocationHandler {
    /**
     * Chooses the interfaces self implements, the entry point run() calls and the adaptor step
     * content() calls.
     */
    final OperationType type;
    final MapType mapType;
    /**
     * Returned by every getDeploymentDataIPO method except processPermissions. Conversions change
     * it in place, and tests read it back.
     */
    IndependentlyPersistableObject ipo;
    /**
     * Returned by every getDeploymentDataXML method; converted node values are written into this
     * document.
     */
    Document xml;
    /**
     * Holds the last value passed to setNoFailWillRetry on the data map processor.
     */
    boolean retryFlag;
    /**
     * Holds one entry per registry call except isPrincipalImmutable, written as the method name
     * followed by its argument list.
     */
    final List<String> registered = new ArrayList<>();
    /**
     * Holds the raw argument arrays of registerService calls, which Harness.mapServices reads.
     */
    final List<Object[]> services = new ArrayList<>();
    /**
     * getHiddenDependencyList returns this list itself, so entries the module adds land here.
     */
    final ArrayList<IndependentlyPersistableObject> hidden = new ArrayList<>();
    final List<Object> permissions = new ArrayList<>();
    /**
     * The output of every content element is appended here, and getContentOutputStream hands out
     * this same stream.
     */
    final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Each row is a map type followed by triples of item, source value and destination value.
     */
    private final List<String[]> rows = new ArrayList<>();
    /**
     * instanceData holds whatever the module stored with setInstanceData; self is the op proxy
     * passed to entry points and adaptors.
     */
    private Object instanceData, self;
    private String connectionPoint;

    Op(OperationType type, MapType mapType) {
        this.type = type;
        this.mapType = mapType;
    }

    /**
     * For example, row("ObjectStore", "Name", "OS1", "OS2") stores [ObjectStore, Name, OS1, OS2].
     * It returns this so rows can be chained.
     */
    Op row(String mapType, String... itemSourceDestination) {
        rows.add(Stream.concat(Stream.of(mapType), Arrays.stream(itemSourceDestination)).toArray(String[]::new));
        return this;
    }

    String written() {
        return new String(written.toByteArray(), UTF_8);
    }

    /** Initializes the module as ModuleLoader does and calls the entry point for this kind of op. */
    Op run(IDeploymentModule m) throws Exception {
        // The XPath helper compiles its first argument with a new XPath; adaptors' expressions are
        // later evaluated in content().
        m.initialize(proxy((x, xm, xa) -> XPathFactory.newInstance().newXPath().compile((String) xa[0]), IXPathHelper.class));
        // Operation types other than convert, half map and export get the validation interfaces.
        self = proxy(this, type == CONVERT_DATA ? new Class<?>[] {IDeploymentOpConvertIPO.class, IDeploymentOpConvertXML.class}
            : type == CREATE_HALFMAP ? new Class<?>[] {IDeploymentOpCreateHalfMapIPO.class, IDeploymentOpCreateHalfMapXML.class}
            : type == EXPORT ? new Class<?>[] {IDeploymentOpExportIPO.class}
            : new Class<?>[] {IDeploymentOpValidationIPO.class, IDeploymentOpValidationXML.class});
        // Exceptions from the entry point reach the caller unwrapped, which rejection() relies on.
        call(m, type == CONVERT_DATA ? "convertData" : type == CREATE_HALFMAP ? "createHalfMap" : type == EXPORT ? "findHiddenDependencies"
            : "validateImport", self);
        return this;
    }

    /** The message of the ValidationException the entry point must throw. */
    String rejection(IDeploymentModule m) throws Exception {
        // Only ValidationException is caught: any other exception still propagates, and a normal
        // return fails the test.
        try {
            run(m);
        } catch (ValidationException e) {
            return e.getMessage();
        }
        throw new AssertionError("no ValidationException");
    }

    /** Calls the public method of that name and arity (modules and adaptors have one of each). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method with a matching name and argument count wins; argument types are
        // not checked.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    // Allows the call when the method is public but its declaring class is not
                    // accessible from here.
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    // The module's own exception is rethrown in place of the reflective wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
        switch (m.getName()) {
            case "getOperationType":
                return type;
            case "getMapType":
                return mapType;
            case "getLogger":
                // A logger whose every method returns null, so log calls have no effect.
                return proxy((x, lm, la) -> null, IDeploymentLogger.class);
            case "getInstanceData":
                return instanceData;
            case "setInstanceData":
                instanceData = a[0];
                return null;
            case "getDeploymentDataIPO": // the objects handed to processPermissions (whose grantees common converts) are recorded
                // processPermissions returns the boolean from List.add; every other data method
                // returns ipo.
                return proxy((x, dm, da) -> dm.getName().equals("processPermissions") ? permissions.add(da[1]) : ipo, IDeploymentDataIPO.class);
            case "getDeploymentDataXML":
                return proxy((x, dm, da) -> xml, IDeploymentDataXML.class);
            case "getRegistry":
                return proxy((x, rm, ra) -> {
                    if (rm.getName().equals("isPrincipalImmutable")) {
                        return false;
                    }
                    List<Object> args = new ArrayList<>(Arrays.asList(ra));
                    // TreeMap copies fix the printed key order, so expected strings such as
                    // {Name=..., port=2, servername=s2} do not depend on the map type the module
                    // passes.
                    args.replaceAll(v -> v instanceof Map ? new TreeMap<>((Map<?, ?>) v) : v);
                    registered.add(rm.getName() + args);
                    // services keeps the argument array as passed, not the sorted copy.
                    if (rm.getName().equals("registerService")) {
                        services.add(ra);
                    }
                    return null;
                }, IRegistry.class);
            case "getDataMapProcessor":
                return proxy(this::map, IDataMapProcessor.class);
            case "processContentElements": // each ContentTransfer goes to the module
                // Each element's bytes are read fully before the module sees them, and content()
                // then serves them as fresh input streams.
                for (Object ct : ipo.getProperties().getDependentObjectListValue("ContentElements")) {
                    ((IDeploymentModuleIPO) a[0]).processContentTransfer(content((IDeploymentModuleIPO) a[0],
                        ((ContentTransfer) ct).accessContentStream().readAllBytes()));
                }
                return null;
            case "getHiddenDependencyList":
                return hidden;
            case "retrieveObjectStore":
            case "getInstantiatingScope":
                // Both look the store up in the domain fetched from the shared connection. The
                // first argument is the key when it is a String, otherwise OS1.
                return Obj.find(Factory.Domain.fetchInstance(connection(), null, null), "ObjectStore", a[0] instanceof String ? (String) a[0] : OS1);
            case "verifyRelatedObjectExists": // as ECMDomain.verifyObjectExists: fetch by class and id
                // Any runtime failure of the fetch becomes a RELATED_OBJECT_NOT_IN_TARGET
                // rejection.
                try {
                    ((ObjectStore) a[0]).fetchObject((String) a[6], (String) a[4], null);
                    return null;
                } catch (RuntimeException e) {
                    throw new ValidationException(ValidationException.ExceptionType.RELATED_OBJECT_NOT_IN_TARGET);
                }
            case "verifyPrincipalExists": // as ECMDomain: by dn, else short name, else sid
                // The first non-null, non-empty argument is fetched. When all are empty,
                // findFirst().get() throws NoSuchElementException, which is a RuntimeException, so
                // the answer is false.
                try {
                    return Factory.SecurityPrincipal.fetchInstance(connection(), (String) Stream.of(a).filter(v -> v != null && !"".equals(v))
                        .findFirst().get(), null) != null;
                } catch (RuntimeException e) {
                    return false;
                }
            case "verifyObjectExistsInDataSet":
                return false;
            case "getConnectionPointNameFromVWVersionString":
                // The connection point name is the second tab-separated field, so x\tCP1\ty gives
                // CP1. A string without a tab fails with ArrayIndexOutOfBoundsException.
                return ((String) a[0]).split("\t")[1];
            case "getConnectionPoint":
                return connectionPoint;
            case "setConnectionPoint":
                connectionPoint = (String) a[0];
                return null;
            case "getVWSession":
                // Called first so the domain file and CE_STANDIN_DIR exist before the session logs
                // on as the DOMAIN user at connection point a[0].
                connection();
                VWSession s = new VWSession();
                s.setBootstrapCEURI(CE_URI);
                s.logon("alice", "pw", (String) a[0]);
                return s;
            default:
                // Also reached by toString, equals and hashCode on self.
                throw new UnsupportedOperationException(m.getName());
        }
    }

    /**
     * A row matches when its type equals type and any of its triples has this item and source
     * value; it answers with the destination of its destItem triple. For row [ConnectionPoint,
     * Name, CP1, CP2, ObjectStore, OS1, OS2], lookup(ConnectionPoint, Name, CP1, ObjectStore)
     * returns OS2.
     */
    private String lookup(String type, String item, String value, String destItem) throws MappingException {
        boolean found = false;
        for (String[] r : rows) {
            boolean match = false;
            // The type test sits in the loop condition, so a row of another type never matches.
            for (int i = 1; r[0].equals(type) && i < r.length; i += 3) {
                match |= r[i].equals(item) && r[i + 1].equals(value);
            }
            for (int k = 1; match && k < r.length; k += 3) {
                if (r[k].equals(destItem)) {
                    return r[k + 2];
                }
            }
            // A matching row without destItem is remembered, and the later rows are still tried.
            found |= match;
        }
        if (!found) {
            throw new MappingException("No " + type + " with " + item + " " + value);
        }
        return null;
    }

    private String storeId(String v) throws MappingException { // as DataMapProcessor.getDestinationObjectStoreID
        try {
            // An id is looked up by ID, and anything else first by Name, then by SymbolicName.
            // With only the row [ObjectStore, SymbolicName, OS1, OS2], storeId(OS1) fails the Name
            // lookup and returns OS2.
            return lookup("ObjectStore", Id.isId(v) ? "ID" : "Name", v, Id.isId(v) ? "ID" : "Name");
        } catch (MappingException e) {
            // A failed ID lookup is final; ids get no SymbolicName retry.
            if (Id.isId(v)) {
                throw e;
            }
            return lookup("ObjectStore", "SymbolicName", v, "SymbolicName");
        }
    }

    /** The data map processor calls the modules make, with DataMapProcessor's lookup rules. */
    private Object map(Object p, Method m, Object[] a) throws Exception {
        // node and props are taken from the first argument according to its type, so at most one
        // of them is non-null.
        Node node = a != null && a[0] instanceof Node ? (Node) a[0] : null;
        Properties props = a != null && a[0] instanceof Properties ? (Properties) a[0] : null;
        // Every argument becomes its String.valueOf text, so a null argument reads as null, and
        // s[0] is unused when it is a node or props.
        String[] s = Stream.of(a == null ? new Object[0] : a).map(String::valueOf).toArray(String[]::new);
        // The case key is the method name plus the argument count, which tells overloads apart;
        // convertValue with three arguments is convertValue3.
        switch (m.getName() + s.length) {
            case "getReplacementValueIndirect4":
                return lookup(s[0], s[1], s[2], s[3]);
            case "getReplacementValue3":
                return lookup(s[0], s[1], s[2], s[1]);
            case "convertAttribute4": // node, attribute, type, item: then as convertValue of the attribute
                // If the attribute is absent, node becomes null and the convertValue3 branch
                // returns false.
                node = node.getAttributes().getNamedItem(s[1]);
                // The case falls through into convertValue3, with type and item moved to s[1] and
                // s[2].
                s = new String[] {null, s[2], s[3]};
            case "convertValue3": // node, type, item
                // The value is looked up with its own item as the destination, so a matched row
                // without that item sets the node to null.
                if (node != null) {
                    node.setNodeValue(lookup(s[1], s[2], node.getNodeValue(), s[2]));
                }
                return node != null;
            case "convertValue4": // props, property, type, item
                // An absent property is left alone and is still reported as converted.
                if (props.isPropertyPresent(s[1])) {
                    props.putValue(s[1], lookup(s[2], s[3], props.getStringValue(s[1]), s[3]));
                }
                return true;
            case "convertValues4": // props, property, type, item: each element of the list
                // Elements are replaced in the list returned by getStringListValue. An absent
                // property gives an empty list, so nothing changes.
                List<Object> list = props.isPropertyPresent(s[1]) ? props.getStringListValue(s[1]) : new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, lookup(s[2], s[3], (String) list.get(i), s[3]));
                }
                return true;
            case "convertValueUsingRegEx5": // props, property, type, item, pattern: the first group's text is mapped where it first occurs
                String old = props.isPropertyPresent(s[1]) ? props.getStringValue(s[1]) : "";
                Matcher g = Pattern.compile(s[4]).matcher(old);
                if (g.find()) {
                    // replaceFirst with the quoted group text replaces that text's first
                    // occurrence anywhere in the value. Nothing changes when the pattern does not
                    // match.
                    props.putValue(s[1], old.replaceFirst(Pattern.quote(g.group(1)), Matcher.quoteReplacement(lookup(s[2], s[3], g.group(1), s[3]))));
                }
                return true;
            case "convertValueIndirect5": // node, type, item, value, destItem
                // A matched row that lacks destItem makes requireNonNull throw
                // NullPointerException.
                node.setNodeValue(Objects.requireNonNull(lookup(s[1], s[2], s[3], s[4])));
                return true;
            case "convertSeparatedValues5": // props, property, delimiter, type, item
                StringJoiner j = new StringJoiner(s[2]);
                // StringTokenizer skips empty fields, so with delimiter ; the value a;;b is
                // rebuilt from two mapped tokens with one delimiter between them.
                for (StringTokenizer t = new StringTokenizer(props.getStringValue(s[1]), s[2]); t.hasMoreTokens();) {
                    j.add(lookup(s[3], s[4], t.nextToken(), s[4]));
                }
                props.putValue(s[1], j.toString());
                return true;
            case "getDestinationObjectStoreID1":
                return storeId(s[0]);
            case "convertObjectStoreIDAttribute1": // the id attribute, then as convertObjectStoreIDValue
                // Without an id attribute, node becomes null and nothing is changed.
                node = node.getAttributes().getNamedItem("id");
            case "convertObjectStoreIDValue1":
                if (node != null) {
                    node.setNodeValue(storeId(node.getNodeValue()));
                }
                return null;
            case "setNoFailWillRetry1":
                retryFlag = (Boolean) a[0];
                return null;
            // Conversion is never skipped, and no principal is reported immutable.
            case "skipConversion2":
            case "isPrincipalImmutable1":
                return false;
            default:
                throw new UnsupportedOperationException(m.getName());
        }
    }

    /** One content element, handled as ContentTransferData does: XML or JSON through the module's adaptors. */
    private IContentTransferData content(IDeploymentModuleIPO module, byte[] bytes) {
        return proxy((x, cm, ca) -> {
            if (!cm.getName().equals("processContent")) {
                // getContentOutputStream gives the shared written stream. Any other method gets a
                // new input stream over the bytes, so each read starts at the beginning.
                return cm.getName().equals("getContentOutputStream") ? written : new ByteArrayInputStream(bytes);
            }
            // Adaptors are called by this step name; operation types other than convert, half map
            // and export use validateImport.
            String text = new String(bytes, UTF_8).trim(), step = type == CONVERT_DATA ? "convertContent" : type == CREATE_HALFMAP
                ? "createHalfMap" : type == EXPORT ? "findMissingDependencies" : "validateImport";
            IContentParser parser = module.getContentParser();
            // A module parser forces the XML branch even for non-XML bytes. Otherwise, only text
            // that starts with < after trimming is parsed as XML, and all other text as JSON.
            if (parser != null || text.startsWith("<")) {
                // A parser gets the untrimmed bytes and must return a DOM Document; without one,
                // the trimmed text is parsed.
                Document d = parser != null ? (Document) parser.parseContentFromInputStream(new ByteArrayInputStream(bytes)) : Harness.xml(text);
                for (ContentAdaptor c : module.getContentAdaptors()) {
                    // Adaptors of the other kind contribute no expressions.
                    for (XPathExpression e : c instanceof XMLContentAdaptor ? ((XMLContentAdaptor) c).getOperableXPathExpressions()
                        : new XPathExpression[0]) {
                        // Each expression is evaluated on the whole document, and the adaptor step
                        // runs once per matched node with self as the op.
                        NodeList l = (NodeList) e.evaluate(d, XPathConstants.NODESET);
                        for (int i = 0; i < l.getLength(); i++) {
                            call(c, step, self, l.item(i));
                        }
                    }
                }
                // Only a convert run writes the serialized document, after all adaptors have run;
                // other runs append nothing.
                written.write(type == CONVERT_DATA ? text(d).getBytes(UTF_8) : new byte[0]);
            } else {
                JSONArtifact json = JSON.parse(text);
                for (ContentAdaptor c : module.getContentAdaptors()) {
                    for (JSONPathExpression e : c instanceof JSONContentAdaptor ? ((JSONContentAdaptor) c).getOperableJSONPathExpressions()
                        : new JSONPathExpression[0]) {
                        // Adaptor return values are collected in match order and handed to
                        // updateValue.
                        List<Object> results = new ArrayList<>();
                        for (Object match : e.evaluate(json)) {
                            results.add(call(c, step, self, match));
                        }
                        if (type == CONVERT_DATA) { // the document changes after all matches were seen
                            e.updateValue(json, results);
                        }
                    }
                }
                // The converted JSON artifact is written as its toString text.
                written.write(type == CONVERT_DATA ? json.toString().getBytes(UTF_8) : new byte[0]);
            }
            return null;
        }, IContentTransferData.class);
    }
}
