package com.fentanix.deployment.engine;

/**
 * Interfaces that extend this one, such as IDeploymentOp, can use these enums and SharedXMLTags
 * without qualifying them.
 */
public interface DeploymentConstants {
    /*
     * Enums
     */

    /**
     * The operation type constants.
     */
    public enum OperationType {
        /** Convert half map to full. */
        CREATE_HALFMAP,
        /** Swap out values for target counterparts. */
        CONVERT_DATA,
        /** Target system validation. */
        VALIDATE_FOR_IMPORT,
        /** Export from source (create deployment data object). */
        EXPORT,
        /** Package the deploy package into a zip file. */
        CREATE_DEPLOY_PACKAGE,
        /** Unzip package for use during operation. */
        EXPAND_DEPLOY_PACKAGE,
        /** Move Component Manager data for re-assigned objects. */
        REASSIGN_OBJECT_STORE;
    }

    /**
     * The map type constants,
     */
    public enum MapType {
        /** The object store list. */
        OBJECT_STORE {
            // toString gives the XML tag form, equal to SharedXMLTags.OBJECTSTORE, and the other
            // constants do the same. MapType.valueOf("ObjectStore") therefore fails, because
            // valueOf expects the name() form, OBJECT_STORE.
            public String toString() {
                return "ObjectStore";
            }
        },
        /** The user-group list. */
        PRINCIPAL {
            public String toString() {
                return "Principal";
            }
        },
        /** The service list. */
        SERVICE {
            public String toString() {
                return "Service";
            }
        },
        /** The connection point list. */
        CONNECTION_POINT {
            public String toString() {
                return "ConnectionPoint";
            }
        }
    }

    /**
     * The validation type constants.
     */
    public enum VALIDATION_TYPE {
        CE, PE;
    }

    /**
     * XPath constants for: settings file and map files exception file .
     */
    public final class SharedXMLTags {
        /**
         * These are case-sensitive element and attribute names. The MapType toString values must
         * stay equal to the matching tags here.
         */
        public static final String CONNECTIONPOINT = "ConnectionPoint";
        public static final String ISOLATEDREGION = "IsolatedRegion";
        public static final String PRINCIPAL = "Principal";
        public static final String SID = "SID";
        public static final String DISPLAYNAME = "DisplayName";
        public static final String OBJECTSTORE = "ObjectStore";
        public static final String STORAGEAREA = "StorageArea";
        public static final String STORAGEPOLICY = "StoragePolicy";
        public static final String SERVICE = "Service";
        public static final String SHORTNAME = "ShortName";
        public static final String PRINCIPALTYPE = "PrincipalType";
        public static final String ID = "ID";
        public static final String NAME = "Name";
        public static final String SYMBOLICNAME = "SymbolicName";
    }

}
