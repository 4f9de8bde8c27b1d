package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** PreferencesDocument objects (site and user preferences) in the convert job. */
public class PreferencesDocumentModuleTest {
    /** The principal in the title by SID, the entry template store and the content's store settings by name; "_default" stays. */
    @Test
    public void convertMapsTitlePrincipalAndStoreNames() throws Exception {
        String prefs = "<object key='userPreferences'><setting key='searchInObjectStore'>_default</setting><group><setting key='objectStoreName'>"
            + "Object Store 1</setting></group><setting key='defaultFilePlanObjectStoreName'>Object Store 1</setting></object>";
        Op op = new Op(CONVERT_DATA, null).row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9").row("ObjectStore", "Name", "Object Store 1", "Target 1");
        op.ipo = object("PreferencesDocument", props("DocumentTitle", "User Preferences for S-1-5-21-1 on Site1", "EntryTemplateObjectStoreName",
            "Object Store 1"), prefs);
        assertEquals(prefs.replace('\'', '"').replace("Object Store 1", "Target 1"), op.run(new PreferencesDocumentModule()).written());
        assertEquals("User Preferences for S-1-5-21-9 on Site1", op.ipo.getProperties().getStringValue("DocumentTitle"));
        assertEquals("Target 1", op.ipo.getProperties().getStringValue("EntryTemplateObjectStoreName"));
    }
}
