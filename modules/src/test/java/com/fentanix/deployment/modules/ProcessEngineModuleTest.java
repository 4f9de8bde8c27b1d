/*
 * Checks ProcessEngineModule in half-map and convert runs over process configuration XML.
 * halfMap() runs a half-map operation of one map type on a parsed document and returns the Op with
 * its recorded registry calls. The conversion tests map the registered values through
 * Harness.mapServices or explicit rows, then run a convert Op on a separate parse of the same XML.
 * Finally they look for the mapped values in the serialized result.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.MapType.*;
import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import com.fentanix.deployment.engine.DeploymentConstants.MapType;
import org.junit.Test;

/** Process-configuration XML (the element MapperSAXHandler hands over) in the half maps from a PE export and its conversion. */
public class ProcessEngineModuleTest {
    /**
     * The value is escaped because nested XML is carried inside the Val attribute.
     */
    private static String attribute(String name, String val) {
        return "<ModelAttribute Name='" + name + "'><Value Val='" + escape(val) + "'/></ModelAttribute>";
    }

    /**
     * Holds the web server URL, one UDDI registry and two WSRR registries. Connector queue Q1 has
     * read and write security members and a component descriptor whose jar_file_url names OS1 and
     * D1. Roster R1 has one create security member.
     */
    private static final String CONFIGURATION = "<SystemConfiguration><ModelAttributes>" + attribute("F_WebServer", "http://ws")
        + attribute("F_UDDIRegistries", "<r><UDDIRegistry name='u1' inquiryURL='http://iq' publishURL='http://pb'/></r>")
        + attribute("F_WSRRRegistries", "<r><WSRRRegistry servername='s1' port='1'/><WSRRRegistry servername='s2' port='2'/></r>")
        + "</ModelAttributes><ArrayOfQueueDefinition><QueueDefinition Name='Q1' IsConnectorQueue='true'><ReadSecurity><Value>alice</Value>"
        + "</ReadSecurity><WriteSecurity><Value>admins</Value></WriteSecurity><ModelAttributes>" + attribute("F_ComponentDescriptor",
            "<cd><name>CE_Operations</name><cm_version>2</cm_version><jar_file_url>ops.jar|3|3|OS1|" + D1 + "|" + D1 + "</jar_file_url>"
                + "<jaas_username>u</jaas_username><jaas_password>p</jaas_password></cd>")
        + "</ModelAttributes></QueueDefinition></ArrayOfQueueDefinition><ArrayOfRosterDefinition><RosterDefinition Name='R1'>"
        + "<CreateSecurity><Value>bob</Value></CreateSecurity></RosterDefinition></ArrayOfRosterDefinition></SystemConfiguration>";

    private static Op halfMap(MapType type, String doc) throws Exception {
        Op op = new Op(CREATE_HALFMAP, type);
        op.xml = xml(doc);
        return op.run(new ProcessEngineModule());
    }

    /** Web servers, UDDI and WSRR (by position) registries and component descriptors: registered, then converted by the same keys. */
    @Test
    public void serviceHalfMapAndConversionAgree() throws Exception {
        Op services = halfMap(SERVICE, CONFIGURATION);
        assertEquals(5, services.registered.size()); // web server, UDDI registry, 2 WSRR registries, component descriptor
        assertEquals("registerService[PESystemConfiguration_F_WSRRRegistries, {Name=WSRRRegistry.1, port=2, servername=s2}]",
            services.registered.get(3));
        // Principal rows map each security member by short name, and the ObjectStore row maps the
        // store named in jar_file_url.
        Op op = new Op(CONVERT_DATA, null).row("Principal", "ShortName", "alice", "carol").row("Principal", "ShortName", "admins", "staff")
            .row("Principal", "ShortName", "bob", "dave").row("ObjectStore", "Name", "OS1", "OS2");
        // Each registered service value gets a triple mapping it to value-new, while Name maps to
        // itself.
        mapServices(services, op);
        // The convert run gets its own parse of CONFIGURATION and converts it in place; op.xml is
        // serialized afterwards.
        op.xml = xml(CONFIGURATION);
        String xml = text(op.run(new ProcessEngineModule()).xml);
        // Nested XML stays escaped inside the Val attributes. Its mapped attributes therefore
        // appear with &quot;, and its element text between &gt; and &lt;.
        for (String v : new String[] {"http://ws-new", "inquiryURL=&quot;http://iq-new&quot; name=&quot;u1&quot; publishURL=&quot;http://pb-new",
            "port=&quot;1-new&quot; servername=&quot;s1-new", "port=&quot;2-new&quot; servername=&quot;s2-new", "|3|3|OS2|",
            "jaas_username&gt;u-new&lt;", "jaas_password&gt;p-new&lt;", "<Value>carol</Value>", "<Value>staff</Value>", "<Value>dave</Value>"}) {
            assertTrue(v + " in " + xml, xml.contains(v));
        }
    }

    /** Participants of the security lists; the object store of connector-queue code modules. */
    @Test
    public void principalAndObjectStoreHalfMaps() throws Exception {
        // Each principal is registered in document order, with its short name as the third
        // argument and null elsewhere.
        assertEquals("[registerSourcePrincipal[null, null, alice, null, null], registerSourcePrincipal[null, null, admins, null, null], "
            + "registerSourcePrincipal[null, null, bob, null, null]]", halfMap(PRINCIPAL, CONFIGURATION).registered.toString());
        // The object store comes from the jar_file_url field, with empty strings as the other
        // three arguments.
        assertEquals("[registerObjectStore[, , OS1, ]]", halfMap(OBJECT_STORE, CONFIGURATION).registered.toString());
    }

    /** The source connection point: registered with its object store and region, then replaced by the mapped ones. */
    @Test
    public void connectionPointHalfMapAndConversion() throws Exception {
        String doc = "<eProcessConfiguration sourceCP='CP1' sourceOS='OS1' sourceIR='1'/>";
        assertEquals("[registerConnectionPoint[CP1, OS1, 1, null]]", halfMap(CONNECTION_POINT, doc).registered.toString());
        // A single ConnectionPoint row holds all three triples. Lookups by Name CP1 with
        // destination items Name, ObjectStore and IsolatedRegion give CP2, OS2 and 2.
        Op op = new Op(CONVERT_DATA, null).row("ConnectionPoint", "Name", "CP1", "CP2", "ObjectStore", "OS1", "OS2", "IsolatedRegion", "1", "2");
        op.xml = xml(doc);
        assertEquals("<eProcessConfiguration sourceCP=\"CP2\" sourceIR=\"2\" sourceOS=\"OS2\"/>", text(op.run(new ProcessEngineModule()).xml));
    }

    /** Pulled user records: the e-mail registered by user name, then mapped; the user name mapped as a principal. */
    @Test
    public void userInfoHalfMapAndConversionAgree() throws Exception {
        String doc = "<ArrayOfUserInfo><UserInfo UserName='alice' EmailAddress='alice@old'/></ArrayOfUserInfo>";
        Op users = halfMap(SERVICE, doc);
        // The e-mail address is registered under service type PEUserInfo, with the user name as
        // Name.
        assertEquals("[registerService[PEUserInfo, {EmailAddress=alice@old, Name=alice}]]", users.registered.toString());
        Op op = new Op(CONVERT_DATA, null).row("Principal", "ShortName", "alice", "carol");
        // mapServices adds the row Service:PEUserInfo mapping Name alice to alice and EmailAddress
        // alice@old to alice@old-new. The Principal row maps the UserName alice to carol.
        mapServices(users, op);
        op.xml = xml(doc);
        assertEquals("<ArrayOfUserInfo><UserInfo EmailAddress=\"alice@old-new\" UserName=\"carol\"/></ArrayOfUserInfo>",
            text(op.run(new ProcessEngineModule()).xml));
    }
}
