/*
 * Drives FormPolicyModule through the Harness Op in three jobs. In the convert job, store names in
 * the workflow policy content and in the FormPolicyWorkflowObjectStore property are mapped by
 * name. Validation reports only the referenced documents that are absent, and export adds the
 * referenced workflow and form template.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** FormPolicy (workflow policy) objects in the convert, analyze and export jobs. */
public class FormPolicyModuleTest {
    /**
     * Both the workflow and the step's form template name the same store, so one Name row converts
     * every store name in the content.
     */
    private static String policy(String formTemplateId) {
        return "<workflowpolicy><workflow><objectstore><name>Object Store 1</name></objectstore><name>wf</name><id>" + W1 + "</id>"
            + "<maps><map><steps><step><formtemplate><objectstore><name>Object Store 1</name></objectstore><name>ft</name><id>"
            + formTemplateId + "</id></formtemplate></step></steps></map></maps></workflow></workflowpolicy>";
    }

    @Test
    public void convertMapsWorkflowStoreAndContentStoreNames() throws Exception {
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "Name", "Object Store 1", "Target 1");
        op.ipo = object("FormPolicy", props("FormPolicyWorkflowObjectStore", "Object Store 1"), policy(T1));
        assertEquals(policy(T1).replace("Object Store 1", "Target 1"), op.run(new FormPolicyModule()).written());
        assertEquals("Target 1", op.ipo.getProperties().getStringValue("FormPolicyWorkflowObjectStore"));
    }

    @Test
    public void validateListsOnlyMissingReferencedDocuments() throws Exception {
        Op op = new Op(VALIDATE_FOR_IMPORT, null);
        op.ipo = object("FormPolicy", props(), policy(MISSING));
        String m = op.rejection(new FormPolicyModule());
        assertTrue(m, m.contains("FormTemplate ft (ID " + MISSING + ")"));
        // The message is expected to have only a header and the line for the missing form
        // template.
        assertEquals(m, 2, m.split("\n").length); // the workflow exists
    }

    @Test
    public void exportAddsReferencedDocuments() throws Exception {
        Op op = new Op(EXPORT, null);
        op.ipo = object("FormPolicy", props(), policy(T1));
        StringBuilder ids = new StringBuilder();
        op.run(new FormPolicyModule()).hidden.forEach(o -> ids.append(o.getObjectReference().getObjectIdentity()));
        // The workflow is expected before the form template, in the order they appear in the
        // content.
        assertEquals(W1 + T1, ids.toString());
    }
}
