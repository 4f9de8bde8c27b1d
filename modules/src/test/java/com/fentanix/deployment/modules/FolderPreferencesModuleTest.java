package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** CmXTFolderPreferences objects in the convert job. */
public class FolderPreferencesModuleTest {
    /** Only the template object store setting of the content is mapped, by name. */
    @Test
    public void convertMapsTemplateStoreSetting() throws Exception {
        String prefs = "<object key='folderPreference'><settings><setting key='templateObjectStoreName'>Object Store 1</setting>"
            + "<setting key='folderName'>Object Store 1</setting></settings></object>";
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "Name", "Object Store 1", "Target 1");
        op.ipo = object("CmXTFolderPreferences", props(), prefs);
        assertEquals(prefs.replace('\'', '"').replaceFirst("Object Store 1", "Target 1"), op.run(new FolderPreferencesModule()).written());
    }
}
