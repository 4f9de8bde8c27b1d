/*
 * Tests the stored-search module on StoredSearch or IcnSearch objects whose content is search XML
 * or a JSON folder list. The half-map test expects every object store found in properties and
 * content to be registered. The convert test expects list entries and XML ids, names and symbolic
 * names to be replaced. Validation expects a single rejection that lists missing stores and
 * folders together, and export expects the referenced folders to be added as hidden objects.
 */
package com.fentanix.deployment.modules;

import static com.fentanix.deployment.engine.DeploymentConstants.MapType.OBJECT_STORE;
import static com.fentanix.deployment.engine.DeploymentConstants.OperationType.*;
import static com.fentanix.deployment.modules.Harness.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** StoredSearch / IcnSearch objects in the half-map, convert, analyze and export jobs. */
public class StoredSearchModuleTest {
    /** Search XML: the searched object store (id and name) and a folder's object store (symbolic name in id). */
    private static final String SEARCH_XML = "<storedsearch><searchspec><objectstores><objectstore id='" + OS1
        + "' name='Object Store 1'/></objectstores><searchcriteria><folders><folder><objectstore id='OS3'/></folder></folders>"
        + "</searchcriteria></searchspec></storedsearch>";

    /**
     * Each argument becomes one repositories entry with a folder value, so folders("a", "b") gives
     * {"repositories":[{"folder":"a"},{"folder":"b"}]}.
     */
    private static String folders(String... folders) {
        return "{\"repositories\":[{\"folder\":\"" + String.join("\"},{\"folder\":\"", folders) + "\"}]}";
    }

    @Test
    public void halfMapRegistersSearchedAndContentObjectStores() throws Exception {
        Op op = new Op(CREATE_HALFMAP, OBJECT_STORE);
        op.ipo = object("StoredSearch", props("SearchingObjectStores", "OS2;" + OS1_TARGET), SEARCH_XML);
        // Expected order is the two SearchingObjectStores entries split on ';' (OS2 in the fourth
        // slot, OS1_TARGET in the second), then the searched XML store with its id and name, then
        // the folder's store OS3 in the fourth slot.
        assertEquals(Arrays.asList("registerObjectStore[, , , OS2]", "registerObjectStore[, " + OS1_TARGET + ", , ]",
            "registerObjectStore[, " + OS1 + ", Object Store 1, ]", "registerObjectStore[, , , OS3]"), op.run(new StoredSearchModule()).registered);
    }

    /** SearchingObjectStores by Name fails, by SymbolicName succeeds; the content by name, id and symbolic name. */
    @Test
    public void convertMapsSearchedStoresAndContent() throws Exception {
        // The first row maps one store by ID, Name and SymbolicName, and the second maps only
        // OS3's symbolic name, so both list entries and every store reference in SEARCH_XML have a
        // target.
        Op op = new Op(CONVERT_DATA, null).row("ObjectStore", "ID", OS1, OS1_TARGET, "Name", "Object Store 1", "Target 1", "SymbolicName", "OS1",
            "TOS1").row("ObjectStore", "SymbolicName", "OS3", "TOS3");
        op.ipo = object("StoredSearch", props("SearchingObjectStores", "OS1;OS3"), SEARCH_XML);
        op.run(new StoredSearchModule());
        assertEquals("TOS1;TOS3", op.ipo.getProperties().getStringValue("SearchingObjectStores"));
        assertFalse(op.retryFlag);
        // The rewritten XML is expected with double quotes in place of single ones, and with each
        // id, name and symbolic name swapped for its target.
        assertEquals(SEARCH_XML.replace('\'', '"').replace(OS1, OS1_TARGET).replace("Object Store 1", "Target 1").replace("OS3", "TOS3"),
            op.written());
    }

    @Test
    public void validateReportsMissingStoresAndFoldersTogether() throws Exception {
        Op op = new Op(VALIDATE_FOR_IMPORT, null);
        // NOSTORE and MISSING have nothing to resolve to, while the second run below, with only
        // OS1 and F1, must pass, so both gaps come from the first object alone.
        op.ipo = object("StoredSearch", props("SearchingObjectStores", "OS1;NOSTORE"), folders("Folder,OS1," + F1, "Folder,OS1," + MISSING));
        String m = op.rejection(new StoredSearchModule());
        assertTrue(m, m.contains("NOSTORE") && m.contains(MISSING));
        assertEquals(m, 3, m.split("\n").length); // header + the two
        // With only known references the run has to finish without a rejection.
        op.ipo = object("StoredSearch", props("SearchingObjectStores", "OS1"), folders("Folder,OS1," + F1));
        op.run(new StoredSearchModule());
    }

    @Test
    public void exportAddsFoldersOfJsonContent() throws Exception {
        Op op = new Op(EXPORT, null);
        op.ipo = object("IcnSearch", props(), folders("Folder,OS1," + F1));
        // The folder id is the third comma part of the reference, and it is expected exactly once
        // among the hidden objects.
        assertEquals(F1, op.run(new StoredSearchModule()).hidden.get(0).getObjectReference().getObjectIdentity());
        assertEquals(1, op.hidden.size());
    }

    /** Spaces around the commas of a folder reference, as conversion allows, are not part of the store name or the folder id. */
    @Test
    public void exportTrimsPartsOfFolderReference() throws Exception {
        Op op = new Op(EXPORT, null);
        op.ipo = object("IcnSearch", props(), folders("Folder , OS1 , " + F1));
        assertEquals(F1, op.run(new StoredSearchModule()).hidden.get(0).getObjectReference().getObjectIdentity());
    }
}
