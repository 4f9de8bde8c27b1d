/*
 * Tests the workflow definition module on one fixed XML document with a VWVersion property, across
 * the half-map, convert and validate jobs. op builds the object for any operation type, and
 * converting adds map rows for an object store, principals, a partner-link service and a
 * connection point. The half-map test expects registrations per map type, the convert test checks
 * the rewritten XML and version, and validation expects one rejection listing what the destination
 * lacks.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.MapType.*;
import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import com.fentanix.deployment.engine.DeploymentConstants.MapType;
import com.fentanix.deployment.engine.DeploymentConstants.OperationType;
import org.junit.Test;

/** WorkflowDefinition documents, parsed with the process-engine classes, in the half-map, convert and analyze jobs. */
public class WorkflowDefinitionModuleTest {
    /**
     * OS1 appears four times: in the web-service attachment folder, in the Doc and Gone values,
     * and in wsdlRef. The participants are the quoted "bob" and F_Approvers, which refers to the
     * Approvers field holding alice.
     */
    private static final String WORKFLOW = "<WorkflowDefinition name='Main' rosterName='R' eventLogName='NoLog' incomingWSAttachmentFolder='ws|2|3|OS1|"
        + F1 + "|'><Field name='Approvers' type='64' isArray='true'><Value>alice</Value></Field><Field name='Doc' type='32'><Value>doc|3|3|OS1|"
        + D1 + "|" + D1 + "</Value></Field><Field name='Gone' type='32'><Value>gone|3|3|OS1|" + MISSING + "|" + MISSING + "</Value></Field>"
        + "<Map name='Workflow'><Step name='Review'><Participant>\"bob\"</Participant><Participant>F_Approvers</Participant></Step>"
        + "<Step name='Q' queueName='Gone'/></Map><PartnerLink name='pl' partnerLinkRef='plRef' partnerEndPoint='http://old/svc' "
        + "wsdlRef='cemp:OS1:wsdl'/></WorkflowDefinition>";

    private static Op op(OperationType type, MapType mapType) {
        Op op = new Op(type, mapType);
        // The tab-separated VWVersion carries CP1 in its second field and the region 1 in its
        // fourth, and the convert test expects both to be replaced.
        op.ipo = object("WorkflowDefinition", props("VWVersion", "~~3\tCP1\t1\t1"), WORKFLOW);
        return op;
    }

    private static Op converting() {
        // Rows map OS1 to OS2 by Name, alice to carol and bob to dave by ShortName, the partner
        // link plRef's URL from old to new, and CP1 to CP2 with isolated region 1 to 2.
        return op(CONVERT_DATA, null).row("ObjectStore", "Name", "OS1", "OS2").row("Principal", "ShortName", "alice", "carol")
            .row("Principal", "ShortName", "bob", "dave").row("Service:PEPartnerLink", "Name", "plRef", "plRef", "URL", "http://old/svc", "http://new/svc")
            .row("ConnectionPoint", "Name", "CP1", "CP2", "IsolatedRegion", "1", "2");
    }

    /** Participants (step participants only when quoted), attachment object stores, the connection point, partner links. */
    @Test
    public void halfMapTakesTheItemsOfEachMapType() throws Exception {
        // Only alice, from the field value, and the quoted bob are expected, while F_Approvers is
        // not registered.
        assertEquals("[registerSourcePrincipal[alice, alice, alice, null, null], registerSourcePrincipal[bob, bob, bob, null, null]]",
            op(CREATE_HALFMAP, PRINCIPAL).run(new WorkflowDefinitionModule()).registered.toString());
        // One registration is expected per OS1 reference, four in all, with repeats kept.
        assertEquals("[registerObjectStore[, , , OS1], registerObjectStore[, , , OS1], registerObjectStore[, , , OS1], registerObjectStore[, , , OS1]]",
            op(CREATE_HALFMAP, OBJECT_STORE).run(new WorkflowDefinitionModule()).registered.toString());
        assertEquals("[registerConnectionPoint[CP1, null, null, null]]",
            op(CREATE_HALFMAP, CONNECTION_POINT).run(new WorkflowDefinitionModule()).registered.toString());
        assertEquals("[registerService[PEPartnerLink, {Name=plRef, URL=http://old/svc}]]",
            op(CREATE_HALFMAP, SERVICE).run(new WorkflowDefinitionModule()).registered.toString());
    }

    @Test
    public void convertMapsAttachmentsParticipantsPartnerLinksAndVersion() throws Exception {
        Op op = converting();
        String xml = op.run(new WorkflowDefinitionModule()).written();
        for (String v : new String[] {"incomingWSAttachmentFolder=\"ws|2|3|OS2|" + F1 + "|\"", "<Value>doc|3|3|OS2|" + D1 + "|" + D1 + "</Value>",
            "<Value>carol</Value>", "<Participant>\"dave\"</Participant><Participant>F_Approvers</Participant>",
            "partnerEndPoint=\"soapaddress://http://new/svc##cemp:OS2:wsdl\"", "wsdlRef=\"cemp:OS2:wsdl\""}) {
            assertTrue(v + " in " + xml, xml.contains(v));
        }
        // CP1 becomes CP2, and the last field goes from 1 to 2 through the ConnectionPoint row's
        // IsolatedRegion pair.
        assertEquals("~~3\tCP2\t1\t2", op.ipo.getProperties().getStringValue("VWVersion"));
    }

    /** A version string whose isolated region is empty, or that has no region field at all, keeps its fields. */
    @Test
    public void convertMapsVersionWithoutIsolatedRegion() throws Exception {
        // An empty fourth field is expected to be filled with 2, the region of the CP1 row, while
        // a string with only three fields stays at three.
        for (String[] v : new String[][] {{"~~3\tCP1\t1\t", "~~3\tCP2\t1\t2"}, {"~~3\tCP1\t1", "~~3\tCP2\t1"}}) {
            Op op = converting();
            op.ipo.getProperties().putValue("VWVersion", v[0]);
            op.run(new WorkflowDefinitionModule());
            assertEquals(v[1], op.ipo.getProperties().getStringValue("VWVersion"));
        }
    }

    /** Against the region named by VWVersion: event log, work queue, participants and attachments. */
    @Test
    public void validateReportsWhatTheDestinationLacks() throws Exception {
        String m = op(VALIDATE_FOR_IMPORT, null).rejection(new WorkflowDefinitionModule());
        assertTrue(m, m.contains("CP1") && m.contains("NoLog") && m.contains("queue Gone") && m.contains("bob") && m.contains(MISSING));
        assertEquals(m, 5, m.split("\n").length); // header + 4: roster R, queue Inbox, alice, the folder and D1 exist
    }
}
