/* Stand-in for the content-engine import/export API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.imex;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.imex.ExportWriter;
import com.fentanix.api.imex.ReaderWriterObject;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.Properties;
import com.fentanix.apiimpl.standin.Obj;
import com.fentanix.apiimpl.standin.Query;
import com.fentanix.imex.manifest.ExportManifestReader;
import com.fentanix.imex.manifest.IncludeOptions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The exporter: fetches each manifest item from the domain and writes it, the related objects its include options
 * ask for (sub folders, folder contents and their containment relationships, subclasses, property templates,
 * choice lists) and the objects the controller adds in preWrite. Content bytes go to files in the content folder;
 * the written content elements name their file in a String property "Content".
 */
class ExporterImpl implements Exporter {
    private static final IncludeOptions NONE = option -> false;
    private final Domain domain;
    private final ExportManifestReader manifest;
    private final ExportOptions options;
    private final ExportWriter writer;
    private final ExportController controller;
    private final File contentDir;
    private final Set<String> done = new HashSet<String>();
    private long processed;
    private OperationStatus status = OperationStatus.NOT_STARTED;

    ExporterImpl(Domain domain, ExportManifestReader manifest, ExportOptions options, ExportWriter writer,
            ExportController controller, HashMap<String, String> config) {
        this.domain = domain;
        this.manifest = manifest;
        this.options = options;
        this.writer = writer;
        this.controller = controller;
        String dir = config == null ? null : config.get("com.fentanix.imex.contentDirectory");
        this.contentDir = dir == null ? null : new File(dir);
    }

    @Override
    public void runExport() {
        status = OperationStatus.FAILED;
        for (ExportManifestReader.Item item : manifest.getItems()) {
            IndependentObject io;
            try {
                boolean domainLevel = item.baseClass.equals("MarkingSet") || item.objectStore == null && manifest.getPrimaryObjectStore().isEmpty();
                Object scope = domainLevel ? domain : store(item.objectStore != null ? item.objectStore : manifest.getPrimaryObjectStore());
                io = Obj.fetch(scope, item.className, item.id != null ? item.id : item.name);
            } catch (EngineRuntimeException e) {
                if (controller.failure(null, e)) {
                    continue;
                }
                return;
            }
            if (!export(io, item)) {
                return;
            }
        }
        controller.shouldStop(processed);
        status = OperationStatus.COMPLETED;
    }

    private ObjectStore store(String nameOrId) {
        return Factory.ObjectStore.fetchInstance(domain, nameOrId, null);
    }

    /** Exports one object and what it brings along; false when the export must stop. */
    private boolean export(IndependentObject io, ExportManifestReader.Item opts) {
        if (!done.add(io.getObjectReference().getObjectIdentity().toUpperCase())) {
            return true;
        }
        if (controller.shouldStop(processed)) {
            status = OperationStatus.CANCELLED;
            return false;
        }
        ArrayList<Object> pre = new ArrayList<Object>();
        List<IndependentObject> related;
        try {
            if (!controller.preWrite(io, pre, opts == null ? NONE : opts)) {
                return true;
            }
        } catch (EngineRuntimeException e) {
            return controller.failure(io, e);
        }
        for (Object p : pre) {
            IndependentObject dependency;
            try {
                dependency = refetch(((IndependentObject) p).getObjectReference());
            } catch (EngineRuntimeException e) {
                if (controller.failure((IndependentObject) p, e)) {
                    continue;
                }
                return false;
            }
            if (!export(dependency, null)) {
                return false;
            }
        }
        try {
            prepare(io);
            writer.writeObject(new ReaderWriterObject((IndependentlyPersistableObject) io));
            processed++;
            controller.postWrite(io);
            related = related(io, opts);
        } catch (EngineRuntimeException e) {
            return controller.failure(io, e);
        }
        for (IndependentObject r : related) {
            if (!export(r, opts)) {
                return false;
            }
        }
        return true;
    }

    private IndependentObject refetch(ObjectReference ref) {
        Object scope = ref.getObjectStoreIdentity() == null ? domain : store(ref.getObjectStoreIdentity());
        return Obj.fetch(scope, ref.getClassIdentity(), ref.getObjectIdentity());
    }

    /** Leaves out the properties the controller or the options refuse, and moves content bytes to files. */
    private void prepare(IndependentObject io) {
        Properties props = io.getProperties();
        ClassDescription cd = io.get_ClassDescription();
        for (Object o : cd.get_PropertyDescriptions()) {
            PropertyDescription pd = (PropertyDescription) o;
            if (!controller.preProcessProperty(io, cd, pd)) {
                props.removeFromCache(pd.get_SymbolicName());
            }
        }
        if (!options.isSet(ExportOptions.ExportOption.PERMISSIONS)) {
            props.removeFromCache("Permissions");
        }
        if (!props.isPropertyPresent("ContentElements")) {
            return;
        }
        int n = 0;
        for (Object ce : (Collection<?>) props.getObjectValue("ContentElements")) {
            Object bytes = ((EngineObject) ce).getProperties().isPropertyPresent("Content") ? ((EngineObject) ce).getProperties().getObjectValue("Content") : null;
            if (ce instanceof ContentTransfer && bytes instanceof byte[]) {
                String name = io.getObjectReference().getObjectIdentity().replaceAll("[{}]", "") + "_" + n++;
                try {
                    Files.write(new File(contentDir, name).toPath(), (byte[]) bytes);
                } catch (IOException e) {
                    throw new EngineRuntimeException(e, ExceptionCode.E_BAD_VALUE, "Cannot write the content file " + name + ": " + e.getMessage());
                }
                ((EngineObject) ce).getProperties().putValue("Content", name);
            }
        }
    }

    /** The objects the item's include options bring along with io. */
    private List<IndependentObject> related(IndependentObject io, ExportManifestReader.Item opts) {
        List<IndependentObject> out = new ArrayList<IndependentObject>();
        ObjectReference ref = io.getObjectReference();
        if (opts == null || ref.getObjectStoreIdentity() == null) {
            return out;
        }
        ObjectStore os = store(ref.getObjectStoreIdentity());
        String self = "Object('" + ref.getObjectIdentity() + "')";
        if (io instanceof Folder && opts.isSet("IncludeSubFolders")) {
            add(out, Query.objects(os, "SELECT * FROM Folder WHERE Parent = " + self, null));
        }
        if (io instanceof Folder && opts.isSet("IncludeContentOfFolder")) {
            for (Object rcr : Query.objects(os, "SELECT * FROM ReferentialContainmentRelationship WHERE Tail = " + self, null)) {
                add(out, ((IndependentObject) rcr).getProperties().getObjectValue("Head"));
                if (opts.isSet("IncludeRelationshipsToContainingFolders")) {
                    out.add((IndependentObject) rcr);
                }
            }
        }
        if (io instanceof ClassDefinition) {
            if (opts.isSet("IncludeSubClasses")) {
                add(out, ((ClassDefinition) io).get_ImmediateSubclassDefinitions());
            }
            for (Object pd : ((ClassDefinition) io).get_PropertyDefinitions()) {
                Properties p = ((EngineObject) pd).getProperties();
                if (opts.isSet("IncludeGlobalPropDefs") && p.isPropertyPresent("PropertyTemplate")) {
                    add(out, p.getObjectValue("PropertyTemplate"));
                }
                if (opts.isSet("IncludeCVLs") && p.isPropertyPresent("ChoiceList")) {
                    add(out, p.getObjectValue("ChoiceList"));
                }
            }
        }
        if (opts.isSet("IncludeCVLs") && !(io instanceof ClassDefinition) && io.getProperties().isPropertyPresent("ChoiceList")) {
            add(out, io.getProperties().getObjectValue("ChoiceList"));
        }
        return out;
    }

    /** Adds an object, or each object of a collection, when it is an object of the domain. */
    private static void add(List<IndependentObject> out, Object value) {
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                add(out, o);
            }
        } else if (value instanceof IndependentObject) {
            out.add((IndependentObject) value);
        }
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }
}
