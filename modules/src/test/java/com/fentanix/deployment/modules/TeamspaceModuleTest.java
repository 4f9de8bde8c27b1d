/*
 * Tests conversion of a ClbTeamspace folder. Each test creates the object in a domain's object
 * store, writes it into a data set and reads it back, so the module sees it as a folder subclass.
 * It then runs the module and decodes ClbJSONData as UTF-8 JSON to check ids and members.
 * Principal string lists are mapped by SID, and the object-store part of ids by ID. Members are
 * mapped by name, or by SID when the name has no row.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.standin.DomainFile;
import com.fentanix.apiimpl.standin.Obj;
import java.util.Base64;
import java.util.Iterator;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/** ClbTeamspace folders in the convert job. */
public class TeamspaceModuleTest {
    /** Principal lists by SID, the store of object ids in the JSON data by ID, members by name; reviews and recovery bins dropped. */
    @Test
    public void convertMapsPrincipalsStoresAndMembers() throws Exception {
        // Both ids are type, store id and object id joined by commas, and only the middle part is
        // expected to change, from OS1 to OS1_TARGET.
        String json = "{\"id\":\"ClbTeamspace," + OS1 + "," + F1 + "\",\"entryTemplates\":[{\"id\":\"EntryTemplate," + OS1 + "," + D1 + "\"}],"
            + "\"members\":[{\"name\":\"cn=alice\",\"id\":\"S-1-5-21-1\",\"displayName\":\"Alice\",\"type\":\"user\"}]}";
        // The Principal row pairs source and target per key: SID S-1-5-21-1 to S-1-5-21-9, Name
        // cn=alice to cn=admins, DisplayName Alice to Admins, and PrincipalType 0 to 1. The
        // expected member carries every target and has type group where the source had user.
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "ID", OS1, OS1_TARGET).row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9",
            "Name", "cn=alice", "cn=admins", "DisplayName", "Alice", "Admins", "PrincipalType", "0", "1");
        // The :StringList and :Binary suffixes give list and binary values, which are read back
        // later with getStringListValue and getBinaryValue, and the JSON goes in base64-encoded.
        IndependentlyPersistableObject teamspace = object("ClbTeamspace", props("ClbCommunityIds:StringList", "<Value>S-1-5-21-1</Value>",
            "ClbDocumentReviewers:StringList", "<Value>S-1-5-21-1</Value>", "ClbReviews", "r", "ClbTeamspaceRecoveryBins", "b",
            "ClbJSONData:Binary", Base64.getEncoder().encodeToString(json.getBytes(UTF_8))));
        // written into a data set from a store whose class definitions make ClbTeamspace a folder subclass, and read back
        IndependentlyPersistableObject stored = (IndependentlyPersistableObject) Obj.create(Obj.find(Factory.Domain.fetchInstance(connection(), null,
            null), "ObjectStore", OS1), "ClbTeamspace", new Id(F1));
        // Copies each property, by name and value, onto the object created in the store.
        for (Iterator<?> i = teamspace.getProperties().iterator(); i.hasNext();) {
            Property v = (Property) i.next();
            stored.getProperties().putObjectValue(v.getPropertyName(), v.getObjectValue());
        }
        op.ipo = (IndependentlyPersistableObject) DomainFile.readObject(DomainFile.writeObject(xml("<DataSet/>"), stored));
        Properties p = op.run(new TeamspaceModule()).ipo.getProperties();
        // Both lists held only S-1-5-21-1, so each is expected to print as [S-1-5-21-9].
        assertEquals("[S-1-5-21-9][S-1-5-21-9]", p.getStringListValue("ClbCommunityIds") + "" + p.getStringListValue("ClbDocumentReviewers"));
        assertFalse(p.isPropertyPresent("ClbReviews") || p.isPropertyPresent("ClbTeamspaceRecoveryBins"));
        JSONObject data = new JSONObject(new String(p.getBinaryValue("ClbJSONData"), UTF_8));
        assertEquals("ClbTeamspace," + OS1_TARGET + "," + F1, data.getString("id"));
        assertEquals("EntryTemplate," + OS1_TARGET + "," + D1, data.getJSONArray("entryTemplates").getJSONObject(0).getString("id"));
        assertEquals(new JSONObject("{\"name\":\"cn=admins\",\"id\":\"S-1-5-21-9\",\"displayName\":\"Admins\",\"type\":\"group\"}"),
            data.getJSONArray("members").getJSONObject(0));
    }

    /** A member whose name is not in the principal map is converted by its SID, the next key it has. */
    @Test
    public void convertMapsMemberBySidWhenNameIsNotMapped() throws Exception {
        // The name cn=bob has no Name row, but its id S-1-5-21-2 has a SID row, so the expected
        // member takes cn=rob (the Name target of the row found by SID) and id S-1-5-21-8.
        String json = "{\"members\":[{\"name\":\"cn=bob\",\"id\":\"S-1-5-21-2\",\"type\":\"user\"}]}";
        Op op = new Op(CONVERT_DATA, null).row("Principal", "SID", "S-1-5-21-2", "S-1-5-21-8", "Name", "cn=robert", "cn=rob",
            "PrincipalType", "0", "0");
        IndependentlyPersistableObject stored = (IndependentlyPersistableObject) Obj.create(Obj.find(Factory.Domain.fetchInstance(connection(), null,
            null), "ObjectStore", OS1), "ClbTeamspace", new Id(F1));
        // Only ClbJSONData is set here, because this test checks nothing but the member.
        stored.getProperties().putObjectValue("ClbJSONData", json.getBytes(UTF_8));
        op.ipo = (IndependentlyPersistableObject) DomainFile.readObject(DomainFile.writeObject(xml("<DataSet/>"), stored));
        JSONObject data = new JSONObject(new String(op.run(new TeamspaceModule()).ipo.getProperties().getBinaryValue("ClbJSONData"), UTF_8));
        assertEquals(new JSONObject("{\"name\":\"cn=rob\",\"id\":\"S-1-5-21-8\",\"type\":\"user\"}"), data.getJSONArray("members").getJSONObject(0));
    }
}
