/*
 * Checks the convert job on a follower and on a document comment. User properties are replaced
 * through a Principal map row keyed by SID, and derived properties are removed.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.CONVERT_DATA;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import com.fentanix.api.property.Properties;
import org.junit.Test;

/** Comments, followers, recommendations and tags in the convert job. */
public class SocialCollaborationModuleTest {
    /** A follower's user is ClbFollowingUser, another object's ClbOriginator (mapped by SID); summary and version series are dropped. */
    @Test
    public void convertMapsUserAndDropsDerivedProperties() throws Exception {
        // Only S-1-5-21-1 has a row, mapped to S-1-5-21-9, so the follower's ClbOriginator
        // S-1-5-21-2 is expected back unchanged.
        Op op = new Op(CONVERT_DATA, null).row("Principal", "SID", "S-1-5-21-1", "S-1-5-21-9");
        op.ipo = object("ClbFollower", props("ClbFollowingUser", "S-1-5-21-1", "ClbOriginator", "S-1-5-21-2", "ClbSummaryData", "s",
            "ClbVersionSeriesId", D1));
        Properties p = op.run(new SocialCollaborationModule()).ipo.getProperties();
        assertEquals("S-1-5-21-9 S-1-5-21-2", p.getStringValue("ClbFollowingUser") + " " + p.getStringValue("ClbOriginator"));
        assertFalse(p.isPropertyPresent("ClbSummaryData") || p.isPropertyPresent("ClbVersionSeriesId"));
        // The same op is reused with a comment object, where ClbOriginator is the user, so the
        // mapped S-1-5-21-9 is expected there.
        op.ipo = object("ClbDocumentComment", props("ClbOriginator", "S-1-5-21-1"));
        assertEquals("S-1-5-21-9", op.run(new SocialCollaborationModule()).ipo.getProperties().getStringValue("ClbOriginator"));
    }
}
