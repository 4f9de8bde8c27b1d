/*
 * Checks that MarkingSetModule, in a convert run, passes each Marking of a MarkingSet to
 * processPermissions, which Op records in its permissions list.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import com.fentanix.api.security.MarkingSet;
import java.util.ArrayList;
import org.junit.Test;

/** MarkingSet objects in the convert job. */
public class MarkingSetModuleTest {
    /** Each marking goes, in order, to the permission conversion that maps its grantees. */
    @Test
    public void convertHandsEveryMarkingToPermissionConversion() throws Exception {
        String marking = "<Object class='Marking'><Property name='MarkingValue' type='String'>%s</Property></Object>";
        Op op = new Op(CONVERT_DATA, null);
        // Markings is given the type DependentObjectList, so the two formatted Marking elements
        // enter the property as raw XML.
        op.ipo = object("MarkingSet", props("DisplayName", "Levels", "Markings:DependentObjectList", String.format(marking, "Secret")
            + String.format(marking, "Public")));
        op.run(new MarkingSetModule());
        assertEquals(2, op.permissions.size());
        assertEquals(new ArrayList<Object>(((MarkingSet) op.ipo).get_Markings()), op.permissions);
    }
}
