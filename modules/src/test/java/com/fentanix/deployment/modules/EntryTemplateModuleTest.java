/*
 * Drives EntryTemplateModule through the Harness Op for each job: half-map creation for principals
 * and object stores, data conversion, import validation and export. A template's content is either
 * the XML from templateXml, with the class id chosen per test, or the JSON in TEMPLATE_JSON. The
 * tests then check the recorded registrations, the written content, the rejection message or the
 * identities of the added hidden objects. Each row call lists a map name followed by groups of key
 * column, source value and target value.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.MapType.*;
import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/** EntryTemplate objects (XML or JSON content) in the half-map, convert, analyze and export jobs. */
public class EntryTemplateModuleTest {
    /**
     * The XML has one store, folder, class and workflow (the workflow names its own store), plus
     * one grantee of type 2001. Passing MISSING as the class id lets validation report an absent
     * class.
     */
    private static String templateXml(String classId) {
        return "<entrytemplate><objectstore><id>" + OS1 + "</id><name>Object Store 1</name></objectstore><folder><id>" + F1
            + "</id><name>Invoices</name></folder><classdesc><id>" + classId + "</id><name>Invoice</name></classdesc><workflow><id>" + W1
            + "</id><name>wf</name><objectstore><name>Object Store 1</name></objectstore></workflow><permissions><permission>"
            + "<granteename>alice</granteename><granteetype>2001</granteetype><granteeid>S-1-5-21-1</granteeid><dispname>Alice</dispname>"
            + "</permission></permissions></entrytemplate>";
    }

    /**
     * Unlike the XML, the JSON names the store only by name and packs the store id and folder id
     * into the "folder" string. It has two grantee arrays that carry only a name and a type.
     */
    private static final String TEMPLATE_JSON = "{\"objectStore\":\"Object Store 1\",\"folder\":\"Folder," + OS1 + "," + F1 + "\","
        + "\"permissions\":[{\"granteeName\":\"alice\",\"granteeType\":\"2001\"}],"
        + "\"templatePermissions\":[{\"granteeName\":\"Alice Smith\",\"granteeType\":\"2000\"}]}";

    /** XML grantees carry SID, name and display name, JSON ones a name only; content types 2000/2001 become 0/1. */
    @Test
    public void principalHalfMapRegistersGranteesOfXmlAndJson() throws Exception {
        Op op = new Op(CREATE_HALFMAP, PRINCIPAL);
        op.ipo = object("EntryTemplate", props(), templateXml(C1), TEMPLATE_JSON);
        // The expected order is the XML grantee first, with SID and display name (2001 becomes 1).
        // Then comes the JSON permissions grantee, whose name fills three fields (2001 becomes 1).
        // Last is the templatePermissions grantee (2000 becomes 0).
        assertEquals(Arrays.asList("registerSourcePrincipal[S-1-5-21-1, alice, null, Alice, 1]", "registerSourcePrincipal[null, alice, alice, alice, 1]",
            "registerSourcePrincipal[null, Alice Smith, Alice Smith, Alice Smith, 0]"), op.run(new EntryTemplateModule()).registered);
    }

    @Test
    public void objectStoreHalfMapRegistersContentAndTargetStores() throws Exception {
        Op op = new Op(CREATE_HALFMAP, OBJECT_STORE);
        op.ipo = object("EntryTemplate", props("TargetObjectStoreName", "OS1"), templateXml(C1));
        // There are four registrations: the content's store id, the content's top-level store
        // name, the store name inside the workflow, and the TargetObjectStoreName property, which
        // fills both final fields.
        assertEquals(Arrays.asList("registerObjectStore[, " + OS1 + ", , ]", "registerObjectStore[, , Object Store 1, ]",
            "registerObjectStore[, , Object Store 1, ]", "registerObjectStore[, , OS1, OS1]"), op.run(new EntryTemplateModule()).registered);
    }

    /** The target store by Name fails, by SymbolicName succeeds; XML grantee SID, name, display name and type via the SID. */
    @Test
    public void convertMapsTargetStoreAndXmlContent() throws Exception {
        // The ObjectStore row maps ID, Name and SymbolicName. The Principal row maps SID, Name,
        // DisplayName and PrincipalType, with 1 mapped to 0.
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "ID", OS1, OS1_TARGET, "Name", "Object Store 1", "Target 1", "SymbolicName", "OS1", "TOS1")
            .row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9", "Name", "cn=alice", "cn=carol", "DisplayName", "Alice", "Carol", "PrincipalType", "1", "0");
        op.ipo = object("EntryTemplate", props("TargetObjectStoreName", "OS1"), templateXml(C1));
        op.run(new EntryTemplateModule());
        assertEquals("TOS1", op.ipo.getProperties().getStringValue("TargetObjectStoreName"));
        assertFalse(op.retryFlag);
        // Worked case: the grantee is found by its SID S-1-5-21-1, so its name alice becomes the
        // target name cn=carol and Alice becomes Carol. Its type 2001 (1) maps to 0 and is written
        // as 2000. Both store names change to Target 1.
        assertEquals(templateXml(C1).replace(OS1, OS1_TARGET).replace("Object Store 1", "Target 1").replace(">alice<", ">cn=carol<")
            .replace("2001", "2000").replace("S-1-5-21-1", "S-1-5-21-9").replace(">Alice<", ">Carol<"), op.written());
    }

    /** JSON: the store tried as ID, then Name; grantees as ShortName, Name, SID, then DisplayName; types 0/1 become 2000/2001. */
    @Test
    public void convertMapsJsonStoreFolderAndGrantees() throws Exception {
        // There is no SymbolicName or SID here: grantees are found by ShortName or DisplayName,
        // and PrincipalType 1 stays 1.
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "ID", OS1, OS1_TARGET, "Name", "Object Store 1", "Target 1")
            .row("Principal", "ShortName", "alice", "carol", "DisplayName", "Alice Smith", "Carol Smith", "PrincipalType", "1", "1");
        op.ipo = object("EntryTemplate", props(), TEMPLATE_JSON);
        JSONObject json = new JSONObject(op.run(new EntryTemplateModule()).written());
        assertEquals("Target 1", json.getString("objectStore"));
        // Only the store id inside the folder string is replaced; the folder id F1 stays.
        assertEquals("Folder," + OS1_TARGET + "," + F1, json.getString("folder"));
        assertEquals("carol", json.getJSONArray("permissions").getJSONObject(0).getString("granteeName"));
        // Type 2001 reads as 1, which maps to 1 and is written back as 2001.
        assertEquals("2001", json.getJSONArray("permissions").getJSONObject(0).getString("granteeType"));
        // "Alice Smith" is no ShortName in the row, so it is matched through DisplayName.
        assertEquals("Carol Smith", json.getJSONArray("templatePermissions").getJSONObject(0).getString("granteeName"));
        assertFalse(op.retryFlag);
    }

    @Test
    public void validateListsMissingTargetStoreAndReferencedClass() throws Exception {
        Op op = new Op(VALIDATE_FOR_IMPORT, null);
        op.ipo = object("EntryTemplate", props("TargetObjectStoreName", "NOSTORE"), templateXml(MISSING));
        String m = op.rejection(new EntryTemplateModule());
        assertTrue(m, m.contains("NOSTORE") && m.contains(MISSING));
        // With the MISSING class and the unknown store NOSTORE, the message is expected to hold
        // exactly a header line and the two lines naming them.
        assertEquals(m, 3, m.split("\n").length); // header + the two; the folder and the workflow (in its own store) exist
    }

    @Test
    public void exportAddsTargetClassAndReferencedObjects() throws Exception {
        Op op = new Op(EXPORT, null);
        op.ipo = object("EntryTemplate", props("TargetObjectStoreName", "OS1", "TargetObjectClassId", C1), templateXml(C1));
        StringBuilder ids = new StringBuilder();
        op.run(new EntryTemplateModule()).hidden.forEach(o -> ids.append(o.getObjectReference().getObjectIdentity()));
        // The expected order is the TargetObjectClassId class, the folder, the content's class and
        // the workflow. C1 appears twice, so no duplicates are removed.
        assertEquals(C1 + F1 + C1 + W1, ids.toString());
    }
}
