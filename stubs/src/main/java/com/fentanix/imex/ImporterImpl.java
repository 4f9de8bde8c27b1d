/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ImportAuditFile;
import com.fentanix.api.imex.ImportReader;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.standin.DomainFile;
import com.fentanix.apiimpl.standin.Obj;
import com.fentanix.imex.ImportOptions.ImportOption;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The importer: reads each object and creates or updates it (same class and id) in the destination domain of the
 * reader's connection, in the object store its reference names (the domain for objects without one), as the
 * options say; content files named by the content elements are read back into them; audit records go to the
 * audit file.
 */
class ImporterImpl implements Importer {
    private static final List<String> SYSTEM = Arrays.asList("Creator", "DateCreated", "LastModifier", "DateLastModified");
    private final ImportReader reader;
    private final ImportOptions options;
    private final ImportController controller;
    private final StoragePolicy storagePolicy;
    private final File contentDir;
    private final ImportAuditFile audit;
    private OperationStatus status = OperationStatus.NOT_STARTED;
    private long created, updated, skipped, failed;

    ImporterImpl(ImportReader reader, ImportOptions options, ImportController controller,
            StoragePolicy storagePolicy, HashMap<String, String> config, ImportAuditFile audit) {
        this.reader = reader;
        this.options = options;
        this.controller = controller;
        this.storagePolicy = storagePolicy;
        String dir = config == null ? null : config.get("com.fentanix.imex.contentDirectory");
        this.contentDir = dir == null ? null : new File(dir);
        this.audit = audit;
    }

    @Override
    public void runImport() {
        status = OperationStatus.FAILED;
        Domain domain = Factory.Domain.fetchInstance(reader.getStream().getConnection(), null, null);
        long processed = 0;
        for (ReaderWriterObject[] batch = reader.readObjects(10); batch.length > 0; batch = reader.readObjects(10)) {
            for (ReaderWriterObject rwo : batch) {
                IndependentlyPersistableObject io = rwo.getObject();
                try {
                    if (!importObject(domain, io)) {
                        return;
                    }
                } catch (EngineRuntimeException e) {
                    failed++;
                    if (!controller.failure(io, e)) {
                        return;
                    }
                }
                if (controller.shouldStop(++processed, updated, created, failed, skipped)) {
                    status = OperationStatus.CANCELLED;
                    return;
                }
            }
        }
        status = OperationStatus.COMPLETED;
    }

    /** Imports one object; false when the controller halts the import. */
    private boolean importObject(Domain domain, IndependentlyPersistableObject io) {
        if (!controller.preProcess(io)) {
            skipped++;
            return true;
        }
        controller.prepareContentElements(io);
        readContent(io);
        ObjectReference ref = io.getObjectReference();
        Object scope = ref.getObjectStoreIdentity() == null ? domain : Factory.ObjectStore.fetchInstance(domain, ref.getObjectStoreIdentity(), null);
        IndependentlyPersistableObject target = (IndependentlyPersistableObject) Obj.find(scope, io.getClassName(), ref.getObjectIdentity());
        EngineObject original = null;
        if (target == null) {
            if (options.getCreate() == ImportOptions.ImportCreate.NEVER) {
                skipped++;
                return true;
            }
            Id id = options.isSet(ImportOption.IMPORT_OBJECT_ID) ? new Id(ref.getObjectIdentity()) : Id.createId();
            target = (IndependentlyPersistableObject) Obj.create(scope, io.getClassName(), id);
        } else {
            if (options.getUpdate() == ImportUpdate.NEVER || options.getUpdate() == ImportUpdate.IF_NEWER && !newer(io, target)) {
                skipped++;
                return true;
            }
            try {
                original = DomainFile.readObject(DomainFile.writeObject(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), target));
            } catch (ParserConfigurationException e) {
                throw new IllegalStateException(e);
            }
        }
        copyProperties(io.getProperties(), target.getProperties());
        boolean auditOnly = options.isSet(ImportOption.AUDIT_ONLY);
        if (!auditOnly) {
            target.save(RefreshMode.REFRESH);
        }
        if (original == null) {
            created++;
        } else {
            updated++;
        }
        if (audit != null && (auditOnly || options.isSet(ImportOption.AUDIT_WITH_IMPORT))) {
            audit.writeRecord(original, target);
        }
        return auditOnly || controller.postProcess(target);
    }

    /** Whether the imported object was modified after the destination's one (or either date is unknown). */
    private static boolean newer(IndependentlyPersistableObject io, IndependentlyPersistableObject target) {
        Date from = date(io.getProperties());
        Date to = date(target.getProperties());
        return from == null || to == null || from.after(to);
    }

    private static Date date(Properties p) {
        return p.isPropertyPresent("DateLastModified") ? p.getDateTimeValue("DateLastModified") : null;
    }

    /** Content elements that name a file of the content folder get its bytes. */
    private void readContent(IndependentlyPersistableObject io) {
        Properties props = io.getProperties();
        if (!props.isPropertyPresent("ContentElements")) {
            return;
        }
        for (Object ce : (Collection<?>) props.getObjectValue("ContentElements")) {
            Properties p = ((EngineObject) ce).getProperties();
            Object name = p.isPropertyPresent("Content") ? p.getObjectValue("Content") : null;
            if (name instanceof String) {
                try {
                    p.putValue("Content", Files.readAllBytes(new File(contentDir, (String) name).toPath()));
                } catch (IOException e) {
                    throw new EngineRuntimeException(e, ExceptionCode.E_OBJECT_NOT_FOUND, "Cannot read the content file " + name + ": " + e.getMessage());
                }
            }
        }
    }

    /** Puts the imported values into the destination object, leaving out what the options exclude. */
    private void copyProperties(Properties from, Properties to) {
        for (Iterator<?> it = from.iterator(); it.hasNext();) {
            Property p = (Property) it.next();
            String name = p.getPropertyName();
            if (name.equals("Id") || name.equals("Permissions") && !options.isSet(ImportOption.IMPORT_PERMISSION_LIST)
                || name.equals("Owner") && !options.isSet(ImportOption.IMPORT_OWNER)
                || SYSTEM.contains(name) && !options.isSet(ImportOption.IMPORT_SYSTEM_PROPERTIES)
                || name.equals("CmRetentionDate") && !options.isSet(ImportOption.IMPORT_INSTANCE_RETENTION)) {
                continue;
            }
            Object value = p.getObjectValue();
            if (name.equals("PropertyDefinitions") && !options.isSet(ImportOption.REMOVE_DELETED_PROPERTY_DEFINITIONS)
                && to.isPropertyPresent(name) && value instanceof Collection) {
                value = keepDeleted((Collection<?>) value, (Collection<?>) to.getObjectValue(name));
            }
            to.putValue(name, value);
        }
        if (storagePolicy != null && !options.isSet(ImportOption.IMPORT_STORAGE_POLICY) && to.isPropertyPresent("StoragePolicy")) {
            to.putValue("StoragePolicy", storagePolicy);
        }
    }

    /** The imported property definitions plus the destination's ones the import does not have (by symbolic name). */
    private static Object keepDeleted(Collection<?> imported, Collection<?> existing) {
        List<Object> out = new ArrayList<Object>(imported);
        Set<String> names = new HashSet<String>();
        for (Object pd : imported) {
            names.add(String.valueOf(((EngineObject) pd).getProperties().getObjectValue("SymbolicName")).toUpperCase());
        }
        for (Object pd : existing) {
            if (names.add(String.valueOf(((EngineObject) pd).getProperties().getObjectValue("SymbolicName")).toUpperCase())) {
                out.add(pd);
            }
        }
        return Obj.list(PropertyDefinitionList.class, out);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public long getObjectsCreated() {
        return created;
    }

    @Override
    public long getObjectsUpdated() {
        return updated;
    }

    @Override
    public long getObjectsSkipped() {
        return skipped;
    }

    @Override
    public long getObjectsFailed() {
        return failed;
    }
}
