/*
 * Checks that converting a PublishTemplate replaces its EntryTemplateObjectStoreName with the
 * target name from an ObjectStore map row keyed by Name.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** PublishTemplate objects in the convert job. */
public class PublishTemplateModuleTest {
    @Test
    public void convertMapsEntryTemplateStoreByName() throws Exception {
        // One ObjectStore row keyed by Name maps the source Object Store 1 to Target 1, and the
        // assertion expects that target after the run.
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "Name", "Object Store 1", "Target 1");
        op.ipo = object("PublishTemplate", props("DocumentTitle", "Publish", "EntryTemplateObjectStoreName", "Object Store 1"));
        op.run(new PublishTemplateModule());
        assertEquals("Target 1", op.ipo.getProperties().getStringValue("EntryTemplateObjectStoreName"));
    }
}
