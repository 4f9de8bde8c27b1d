/*
 * Builds test inputs for the module tests and a shared connection. object() turns property pairs
 * and contents into deploy-data-set XML and reads it back with DomainFile into an object.
 * connection() writes the DOMAIN XML once into a temporary directory, points CE_STANDIN_DIR at it
 * and opens CE_URI; the connection is static, so every test in the JVM shares one domain. xml()
 * and text() parse and serialize DOM nodes. mapServices() turns the registerService calls recorded
 * on one Op into data map rows on another, and proxy() builds the dynamic proxies that Op hands to
 * modules.
 */
package com.fentanix.deployment.modules;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.apiimpl.standin.DomainFile;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Test data: stand-in objects read back from deploy-data-set XML (as the stand-in imex reads a data set), a stand-in
 * domain file as source and destination, XML helpers. See Op for the operation side.
 */
final class Harness {
    /**
     * Ids in braced GUID form; OS1, F1, C1, W1, T1 and D1 are ids of objects in DOMAIN, while
     * OS1_TARGET does not appear in it.
     */
    static final String OS1 = "{A1000000-0000-0000-0000-000000000001}", OS1_TARGET = "{B1000000-0000-0000-0000-000000000001}";
    static final String F1 = "{F1000000-0000-0000-0000-000000000001}", C1 = "{C1000000-0000-0000-0000-000000000001}";
    static final String W1 = "{E1000000-0000-0000-0000-000000000001}", T1 = "{E2000000-0000-0000-0000-000000000001}";
    /**
     * MISSING is an id that no object in DOMAIN carries.
     */
    static final String D1 = "{D1000000-0000-0000-0000-000000000001}", MISSING = "{99999999-0000-0000-0000-000000000009}";
    private static final String C2 = "{C2000000-0000-0000-0000-000000000002}";
    /**
     * The file that connection() writes, modtest-9080.xml, carries the same host and port as this
     * URI.
     */
    static final String CE_URI = "http://modtest:9080/wsi";
    /**
     * Holds one realm with the single user that getVWSession logs on as, and isolated region 1
     * bound to OS1. It also holds connection point CP1 in region 1 with one queue, roster and log,
     * and store OS1 with the test objects, a Folder class definition and a ClbTeamspace class
     * whose superclass is that Folder class.
     */
    private static final String DOMAIN = "<Domain name='D'><Realm name='o=test'><User name='alice' password='pw'/></Realm>"
        + "<Object class='IsolatedRegion' id='{DD000000-0000-0000-0000-000000000002}'><Property name='IsolatedRegionNumber' type='Integer32'>1"
        + "</Property><Property name='ObjectStore' type='Object' class='ObjectStore' ref='" + OS1 + "'/></Object>"
        + "<ConnectionPoint name='CP1' isolatedRegion='1'><SystemConfiguration><ArrayOfQueueDefinition><QueueDefinition Name='Inbox'/>"
        + "</ArrayOfQueueDefinition><ArrayOfRosterDefinition><RosterDefinition Name='R'/></ArrayOfRosterDefinition>"
        + "<ArrayOfLogDefinition><LogDefinition Name='L'/></ArrayOfLogDefinition></SystemConfiguration></ConnectionPoint>"
        + "<ObjectStore id='" + OS1 + "'><Property name='SymbolicName' type='String'>OS1</Property>"
        + "<Property name='DisplayName' type='String'>Object Store 1</Property><Object class='Folder' id='" + F1 + "'/>"
        + "<Object class='ClassDefinition' id='" + C1 + "'/><Object class='WorkflowDefinition' id='" + W1 + "'/>"
        + "<Object class='FormTemplate' id='" + T1 + "'/><Object class='Document' id='" + D1 + "'/>"
        + "<Object class='ClassDefinition' id='" + C2 + "'><Property name='SymbolicName' type='String'>Folder</Property></Object>"
        + "<Object class='ClassDefinition' id='{C3000000-0000-0000-0000-000000000003}'><Property name='SymbolicName' type='String'>ClbTeamspace"
        + "</Property><Property name='SuperclassDefinition' type='Object' class='ClassDefinition' ref='" + C2 + "'/></Object></ObjectStore></Domain>";
    private static com.fentanix.api.core.Connection connection;

    private Harness() {
    }

    /**
     * A deploy-data-set object with String properties (name, value, ...; a name "N:Type" takes the value as that property's
     * XML) and one content element per text or byte array.
     */
    static IndependentlyPersistableObject object(String cls, String[] props, Object... contents) {
        // Every built object gets the same fixed id, so tests cannot use ids to tell two built
        // objects apart.
        StringBuilder b = new StringBuilder("<Object class='" + cls + "' id='{0B000000-0000-0000-0000-000000000001}'>");
        for (int i = 0; i < props.length; i += 2) {
            // Appending :String supplies the default type. Name splits to [Name, String], while
            // Markings:DependentObjectList splits to [Markings, DependentObjectList, String], and
            // the extra part is ignored.
            String[] nameType = (props[i] + ":String").split(":");
            // Only String values are escaped; a value of any other type is pasted in as raw XML,
            // which is how nested Object elements get in. An odd-length props array fails here on
            // props[i + 1].
            b.append("<Property name='" + nameType[0] + "' type='" + nameType[1] + "'>" + (nameType[1].equals("String") ? escape(props[i + 1])
                : props[i + 1]) + "</Property>");
        }
        b.append("<Property name='ContentElements' type='DependentObjectList'>");
        for (Object c : contents) {
            // Contents must be byte arrays or Strings, and Strings are encoded as UTF-8; anything
            // else fails the String cast.
            b.append("<Object class='ContentTransfer'><Property name='Content' type='Binary'>"
                + Base64.getEncoder().encodeToString(c instanceof byte[] ? (byte[]) c : ((String) c).getBytes(UTF_8)) + "</Property></Object>");
        }
        // The ContentElements list is always present, and it is empty when no contents are given.
        return (IndependentlyPersistableObject) DomainFile.readObject(xml(b + "</Property></Object>").getDocumentElement());
    }

    static String[] props(String... nameValue) {
        return nameValue;
    }

    static String escape(String s) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    static Document xml(String text) {
        try {
            // Parse failures surface as the unchecked IllegalArgumentException, so callers need
            // not declare checked exceptions.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String text(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    /** The stand-in domain (its file is written once into a temporary CE_STANDIN_DIR). */
    static synchronized com.fentanix.api.core.Connection connection() throws IOException {
        // The check and the creation both run under the class lock, so concurrent first calls
        // still create a single directory and connection.
        if (connection == null) {
            File dir = Files.createTempDirectory("modtest").toFile();
            Files.write(new File(dir, "modtest-9080.xml").toPath(), DOMAIN.getBytes(UTF_8));
            // The directory property is set before getConnection is called, and after the domain
            // file has been written.
            System.setProperty("CE_STANDIN_DIR", dir.getPath());
            connection = Factory.Connection.getConnection(CE_URI);
        }
        return connection;
    }

    /** Map rows for the services a half map registered, as MapData pairs them: each value v becomes v + "-new", Name kept. */
    @SuppressWarnings("unchecked")
    static void mapServices(Op halfMap, Op convert) {
        // Each entry is the raw registerService argument array: service type at index 0,
        // name-to-value map at index 1.
        for (Object[] s : halfMap.services) {
            List<String> row = new ArrayList<>();
            for (Map.Entry<String, String> e : ((Map<String, String>) s[1]).entrySet()) {
                // Triples follow Op's row layout of item, source and destination. For example,
                // port=2 yields port, 2, 2-new, while Name=WSRRRegistry.1 maps to itself so the
                // row can still be found by name.
                row.addAll(Arrays.asList(e.getKey(), e.getValue(), e.getKey().equals("Name") ? e.getValue() : e.getValue() + "-new"));
            }
            convert.row("Service:" + s[0], row.toArray(new String[0]));
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(InvocationHandler h, Class<?>... types) {
        // The handler receives every call on the proxy, including toString, equals and hashCode.
        return (T) Proxy.newProxyInstance(Harness.class.getClassLoader(), types, h);
    }
}
