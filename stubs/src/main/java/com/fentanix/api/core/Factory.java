/* Stand-in for the content-engine client API (outside code that can't be had); see README, "Stand-ins". */
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.CmTextSearchPartitionPropertyList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.standin.DomainFile;
import com.fentanix.apiimpl.standin.Obj;

/** Makes and fetches objects; the domain behind a connection is a local file (see DomainFile). */
public final class Factory {
    private Factory() {
    }

    public static final class Connection {
        public static com.fentanix.api.core.Connection getConnection(String uri) {
            return DomainFile.connection(uri);
        }
    }

    public static final class EntireNetwork {
        /**
         * The filter is ignored here; the network comes from the domain file behind the
         * connection.
         */
        public static com.fentanix.api.core.EntireNetwork fetchInstance(com.fentanix.api.core.Connection conn, PropertyFilter filter) {
            return DomainFile.of(conn).entireNetwork();
        }
    }

    public static final class Domain {
        /**
         * This stub ignores the domain name and the filter, and every call returns the one domain
         * read from the connection's file.
         */
        public static com.fentanix.api.core.Domain fetchInstance(com.fentanix.api.core.Connection conn, String name, PropertyFilter filter) {
            return DomainFile.of(conn).domain();
        }

        public static com.fentanix.api.core.Domain getInstance(com.fentanix.api.core.Connection conn, String name) {
            return DomainFile.of(conn).domain();
        }
    }

    public static final class ObjectStore {
        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, String nameOrId, PropertyFilter filter) {
            return (com.fentanix.api.core.ObjectStore) Obj.fetch(domain, "ObjectStore", nameOrId);
        }

        /**
         * An Id is looked up by its string form, through the same fetch that a name or id string
         * uses.
         */
        public static com.fentanix.api.core.ObjectStore fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.core.ObjectStore) Obj.fetch(domain, "ObjectStore", id.toString());
        }

        /**
         * The admin and user arrays are ignored in this stub, and the new store is created with no
         * id.
         */
        public static com.fentanix.api.core.ObjectStore createInstance(com.fentanix.api.core.Domain domain, String[] admins, String[] users) {
            return (com.fentanix.api.core.ObjectStore) Obj.create(domain, "ObjectStore", null);
        }
    }

    public static final class ClassDefinition {
        /**
         * The identifier goes through String.valueOf, so a null identifier becomes the text "null"
         * before the lookup.
         */
        public static IndependentlyPersistableObject fetchInstance(com.fentanix.api.core.ObjectStore os, Object classIdent, PropertyFilter filter) {
            return (IndependentlyPersistableObject) Obj.fetch(os, "ClassDefinition", String.valueOf(classIdent));
        }

        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.ObjectStore os, Id id) {
            return (IndependentlyPersistableObject) Obj.fetch(os, "ClassDefinition", id.toString());
        }
    }

    public static final class Document {
        /**
         * The caller's class name, not a fixed type, is the key passed to the fetch.
         */
        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.ObjectStore os, String className, Id id) {
            return (IndependentlyPersistableObject) Obj.fetch(os, className, id.toString());
        }
    }

    public static final class Folder {
        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.ObjectStore os, String className, Id id) {
            return (IndependentlyPersistableObject) Obj.fetch(os, className, id.toString());
        }
    }

    public static final class SecurityPolicy {
        public static IndependentlyPersistableObject getInstance(com.fentanix.api.core.ObjectStore os, String className, Id id) {
            return (IndependentlyPersistableObject) Obj.fetch(os, className, id.toString());
        }
    }

    public static final class CmDatabaseConnection {
        public static com.fentanix.api.admin.CmDatabaseConnection fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.CmDatabaseConnection) Obj.fetch(domain, "CmDatabaseConnection", id.toString());
        }

        public static com.fentanix.api.admin.CmDatabaseConnection createInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.CmDatabaseConnection) Obj.create(domain, "CmDatabaseConnection", id);
        }
    }

    public static final class CmEventExportStore {
        public static com.fentanix.api.admin.CmEventExportStore fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.CmEventExportStore) Obj.fetch(domain, "CmEventExportStore", id.toString());
        }

        public static com.fentanix.api.admin.CmEventExportStore createInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.CmEventExportStore) Obj.create(domain, "CmEventExportStore", id);
        }
    }

    public static final class IsolatedRegion {
        public static com.fentanix.api.admin.IsolatedRegion fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.IsolatedRegion) Obj.fetch(domain, "IsolatedRegion", id.toString());
        }

        public static com.fentanix.api.admin.IsolatedRegion createInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.IsolatedRegion) Obj.create(domain, "IsolatedRegion", id);
        }
    }

    public static final class PEConnectionPoint {
        public static com.fentanix.api.admin.PEConnectionPoint fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.PEConnectionPoint) Obj.fetch(domain, "PEConnectionPoint", id.toString());
        }

        public static com.fentanix.api.admin.PEConnectionPoint createInstance(com.fentanix.api.core.Domain domain, Id id) {
            return (com.fentanix.api.admin.PEConnectionPoint) Obj.create(domain, "PEConnectionPoint", id);
        }
    }

    public static final class FixedContentDevice {
        public static com.fentanix.api.admin.FixedContentDevice fetchInstance(com.fentanix.api.core.Domain domain, Id id, PropertyFilter filter) {
            return (com.fentanix.api.admin.FixedContentDevice) Obj.fetch(domain, "FixedContentDevice", id.toString());
        }
    }

    public static final class Site {
        public static com.fentanix.api.admin.Site fetchInstance(com.fentanix.api.core.Domain domain, String nameOrId, PropertyFilter filter) {
            return (com.fentanix.api.admin.Site) Obj.fetch(domain, "Site", nameOrId);
        }
    }

    public static final class SecurityPrincipal {
        public static com.fentanix.api.security.SecurityPrincipal fetchInstance(com.fentanix.api.core.Connection conn, String name, PropertyFilter filter) {
            return DomainFile.of(conn).principal(name, "SecurityPrincipal");
        }
    }

    public static final class User {
        public static com.fentanix.api.security.User getInstance(com.fentanix.api.core.Connection conn, String name) {
            // No connection: a local principal that only carries the id (nothing is looked up).
            return (com.fentanix.api.security.User) (conn == null ? Obj.principal("User", name) : DomainFile.of(conn).principal(name, "User"));
        }
    }

    public static final class Group {
        public static com.fentanix.api.security.Group getInstance(com.fentanix.api.core.Connection conn, String name) {
            // No connection: a local principal that only carries the id (nothing is looked up).
            return (com.fentanix.api.security.Group) (conn == null ? Obj.principal("Group", name) : DomainFile.of(conn).principal(name, "Group"));
        }
    }

    public static final class AccessPermission {
        public static com.fentanix.api.security.AccessPermission createInstance() {
            return (com.fentanix.api.security.AccessPermission) Obj.dependent("AccessPermission");
        }

        public static AccessPermissionList createList() {
            return Obj.list(AccessPermissionList.class, null);
        }
    }

    public static final class CmTextSearchPartitionProperty {
        public static CmTextSearchPartitionPropertyList createList() {
            return Obj.list(CmTextSearchPartitionPropertyList.class, null);
        }
    }

    public static final class CmTextSearchPartitionDateProperty {
        public static com.fentanix.api.admin.CmTextSearchPartitionProperty createInstance() {
            return (com.fentanix.api.admin.CmTextSearchPartitionProperty) Obj.dependent("CmTextSearchPartitionDateProperty");
        }
    }

    public static final class CmTextSearchPartitionStringProperty {
        public static com.fentanix.api.admin.CmTextSearchPartitionProperty createInstance() {
            return (com.fentanix.api.admin.CmTextSearchPartitionProperty) Obj.dependent("CmTextSearchPartitionStringProperty");
        }
    }

    public static final class IdList {
        public static com.fentanix.api.collection.IdList createList() {
            return Obj.list(com.fentanix.api.collection.IdList.class, null);
        }
    }
}
