package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** DynamicReferentialContainmentRelationship objects (user preference links) in the convert job. */
public class DynamicReferentialContainmentRelationshipModuleTest {
    /** The principal between "User Preferences for " and " on" is mapped by SID; the rest of the name stays. */
    @Test
    public void convertMapsPrincipalInContainmentName() throws Exception {
        Op op = new Op(CONVERT_DATA, null).row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9");
        op.ipo = object("DynamicReferentialContainmentRelationship", props("ContainmentName", "User Preferences for S-1-5-21-1 on Site1"));
        op.run(new DynamicReferentialContainmentRelationshipModule());
        assertEquals("User Preferences for S-1-5-21-9 on Site1", op.ipo.getProperties().getStringValue("ContainmentName"));
    }
}
