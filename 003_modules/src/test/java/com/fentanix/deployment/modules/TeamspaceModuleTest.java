package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.fentanix.api.core.Folder;
import com.fentanix.api.property.Properties;
import java.util.Base64;
import org.apache.wink.json4j.JSONObject;
import org.junit.Test;

/** ClbTeamspace folders in the convert job (J30). */
public class TeamspaceModuleTest {
    /** Principal lists by SID, the store of object ids in the JSON data by ID, members by name; reviews and recovery bins dropped. */
    @Test
    public void convertMapsPrincipalsStoresAndMembers() throws Exception {
        String json = "{\"id\":\"ClbTeamspace," + OS1 + "," + F1 + "\",\"entryTemplates\":[{\"id\":\"EntryTemplate," + OS1 + "," + D1 + "\"}],"
            + "\"members\":[{\"name\":\"cn=alice\",\"id\":\"S-1-5-21-1\",\"displayName\":\"Alice\",\"type\":\"user\"}]}";
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "ID", OS1, OS1_TARGET).row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9",
            "Name", "cn=alice", "cn=admins", "DisplayName", "Alice", "Admins", "PrincipalType", "0", "1");
        Object teamspace = object("ClbTeamspace", props("ClbCommunityIds:StringList", "<Value>S-1-5-21-1</Value>", "ClbDocumentReviewers:StringList",
            "<Value>S-1-5-21-1</Value>", "ClbReviews", "r", "ClbTeamspaceRecoveryBins", "b", "ClbJSONData:Binary",
            Base64.getEncoder().encodeToString(json.getBytes(UTF_8))));
        op.ipo = proxy((x, m, a) -> m.invoke(teamspace, a), Folder.class); // a folder subclass, as its class definition makes it
        Properties p = op.run(new TeamspaceModule()).ipo.getProperties();
        assertEquals("[S-1-5-21-9][S-1-5-21-9]", p.getStringListValue("ClbCommunityIds") + "" + p.getStringListValue("ClbDocumentReviewers"));
        assertFalse(p.isPropertyPresent("ClbReviews") || p.isPropertyPresent("ClbTeamspaceRecoveryBins"));
        JSONObject data = new JSONObject(new String(p.getBinaryValue("ClbJSONData"), UTF_8));
        assertEquals("ClbTeamspace," + OS1_TARGET + "," + F1, data.getString("id"));
        assertEquals("EntryTemplate," + OS1_TARGET + "," + D1, data.getJSONArray("entryTemplates").getJSONObject(0).getString("id"));
        assertEquals(new JSONObject("{\"name\":\"cn=admins\",\"id\":\"S-1-5-21-9\",\"displayName\":\"Admins\",\"type\":\"group\"}"),
            data.getJSONArray("members").getJSONObject(0));
    }
}
