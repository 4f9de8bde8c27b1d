package com.fentanix.deployment.modules;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentLogger;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpExportIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.JSONContentAdaptor;
import com.fentanix.deployment.engine.JSONPathExpression;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;

public class TeamspaceModule extends ModuleBase_ObjectStore {

    /**
     * This is set at the start of each public operation from op.getLogger(). getJSONData and
     * putJSONData log through it, so it must be set before they run.
     */
    private IDeploymentLogger logger = null;

    /**
     * This path segment matches every element of an array, as in entryTemplates[*].id.
     */
    private static final String JSON_PATH_ARRAY = "*";

    /**
     * Instance data for operations on this class.
     */
    class InstanceData {
        /** Current object name */
        protected String currentObjectName = "";

        /** Current object ID */
        protected String currentObjectID = "";

        /** List of validated principals */
        protected ArrayList<String> validPrincipals = new ArrayList<String>(5);

        /** List of invalid principals found */
        protected ArrayList<String> invalidPrincipals = new ArrayList<String>(5);

        /** List of errors found during import validation */
        protected Vector<String> validationErrors = new Vector<String>();

    }

    /**
     * Document class names.
     */
    private static final class ClassName {
        static final String TEAMSPACE = "ClbTeamspace"; //$NON-NLS-1$

        static final String TEAMSPACE_TEMPLATE = "ClbTeamspaceTemplate"; //$NON-NLS-1$
    }

    /**
     * Teamspace property names.
     */
    private static final class TeamspacePropertyName {
        static final String COMMUNITY_IDS = "ClbCommunityIds"; //$NON-NLS-1$
        static final String DOCUMENT_REVIEWERS = "ClbDocumentReviewers"; //$NON-NLS-1$
        static final String REVIEWS = "ClbReviews"; //$NON-NLS-1$
        /**
         * ClbReviews and ClbTeamspaceRecoveryBins are removed from the property cache during
         * conversion, so they are not imported.
         */
        static final String TEAMSPACE_RECOVERY_BINS = "ClbTeamspaceRecoveryBins"; //$NON-NLS-1$
        /**
         * This is a binary property holding the UTF-8 text of a JSON object. It is read by
         * getJSONData and written back by putJSONData.
         */
        static final String JSON_DATA = "ClbJSONData"; //$NON-NLS-1$
    }

    /**
     * Property names in the JSONData value of the Teamspace and Teamspace Template objects.
     */
    private static final class JSONPropName {
        static final String TEAMSPACE_ID = "id"; //$NON-NLS-1$

        static final String ENTRY_TEMPLATES = "entryTemplates"; //$NON-NLS-1$
        static final String ENTRY_TEMPLATE_ID = "id"; //$NON-NLS-1$

        static final String SEARCH_TEMPLATES = "searchTemplates"; //$NON-NLS-1$
        static final String SEARCH_TEMPLATE_ID = "id"; //$NON-NLS-1$

        static final String FOLDERS = "folders"; //$NON-NLS-1$
        static final String FOLDER_ROW_PROPERTIES = "rowProperties"; //$NON-NLS-1$
        /**
         * Together these give the path folders[*].rowProperties._value.properties.docid.
         */
        static final String FOLDER_ROW_PROPS_VALUE = "_value"; //$NON-NLS-1$
        static final String FOLDER_ROW_PVAL_PROPS = "properties"; //$NON-NLS-1$
        static final String FOLDER_ROW_PROPS_DOCID = "docid"; //$NON-NLS-1$

        static final String CONTENT_CLASSES = "contentClasses"; //$NON-NLS-1$
        static final String CONTENT_CLASS_ID = "id"; //$NON-NLS-1$

        static final String MEMBERS = "members"; //$NON-NLS-1$
        static final String MEMBER_ID = "id"; //$NON-NLS-1$
        static final String MEMBER_NAME = "name"; //$NON-NLS-1$
        static final String MEMBER_DISPLAY_NAME = "displayName"; //$NON-NLS-1$
        static final String MEMBER_TYPE = "type"; //$NON-NLS-1$
        static final String MEMBER_SHORT_NAME = "shortName"; //$NON-NLS-1$
    }

    /**
     * Values of the type property of a member entry in the JSONData value. Note, these values are
     * strings, not integers like in the property cache of a principal object.
     */
    private static final class JSONDataMemberType {
        /**
         * These string forms correspond to PrincipalType "0" and "1" in the principal map.
         */
        static final String USER = "user"; //$NON-NLS-1$
        static final String GROUP = "group"; //$NON-NLS-1$
    }

    /** Path to Teamspace ID property in JSONData */
    private static final JSONPathExpression JSON_TEAMSPACE_ID = new JSONPathExpression(new String[] {
            JSONPropName.TEAMSPACE_ID });
    /** Path to Entry Template IDs in JSONData */
    private static final JSONPathExpression JSON_ENTRY_TEMPLATE_ID = new JSONPathExpression(new String[] {
            JSONPropName.ENTRY_TEMPLATES, JSON_PATH_ARRAY, JSONPropName.ENTRY_TEMPLATE_ID });
    /** Path to Search Template IDs in JSONData */
    private static final JSONPathExpression JSON_SEARCH_TEMPLATE_ID = new JSONPathExpression(new String[] {
            JSONPropName.SEARCH_TEMPLATES, JSON_PATH_ARRAY, JSONPropName.SEARCH_TEMPLATE_ID });
    /** Path to Folder Row ID in JSONData */
    private static final JSONPathExpression JSON_FOLDER_ROW_DOC_ID = new JSONPathExpression(new String[] {
            JSONPropName.FOLDERS, JSON_PATH_ARRAY, JSONPropName.FOLDER_ROW_PROPERTIES,
            JSONPropName.FOLDER_ROW_PROPS_VALUE, JSONPropName.FOLDER_ROW_PVAL_PROPS,
            JSONPropName.FOLDER_ROW_PROPS_DOCID });
    /** Path to Content Class IDs in JSONData */
    private static final JSONPathExpression JSON_CONTENT_CLASS_ID = new JSONPathExpression(new String[] {
            JSONPropName.CONTENT_CLASSES, JSON_PATH_ARRAY, JSONPropName.CONTENT_CLASS_ID });
    /** Paths to User/Group data in JSONData */
    private static final JSONPathExpression JSON_MEMBER = new JSONPathExpression(new String[] { JSONPropName.MEMBERS,
            JSON_PATH_ARRAY });

    /**
     * The IDs in this property value must be converted in the same way as object IDs are converted
     * for properties of type OBJECT and LIST/OBJECT.
     */
    private static final JSONContentAdaptor processObjectIdInJSON = new JSONContentAdaptor(new JSONPathExpression[] {
            JSON_TEAMSPACE_ID, JSON_ENTRY_TEMPLATE_ID, JSON_SEARCH_TEMPLATE_ID, JSON_FOLDER_ROW_DOC_ID }) {

        @Override
        public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                throws AbortOperationException, MappingException {
            String retVal = null;
            if (matchingNodeInContent instanceof String) {
                // An object ID here is a comma-separated triple of class name, object store and
                // object ID, for example "A,B,C". Only a value with exactly three parts is
                // rebuilt. Any other string, or a node that isn't a string, yields null as its
                // converted result.
                String[] objId = ((String) matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                if (objId.length == 3) {
                    // Only the middle part is mapped, through the ObjectStore/ID replacement, and
                    // the class name and object ID are kept. With "A, B ,C" and B mapped to D, the
                    // result is "A,D,C", because each part is trimmed.
                    String osId = op.getDataMapProcessor().getReplacementValue("ObjectStore", "ID", objId[1].trim()); //$NON-NLS-1$ //$NON-NLS-2$
                    retVal = new StringBuilder(objId[0].trim()).append(",").append(osId).append(",") //$NON-NLS-1$ //$NON-NLS-2$
                            .append(objId[2].trim()).toString();
                }
            }
            return retVal;
        }

        @Override
        public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                throws AbortOperationException {
            // Only object store mapping uses these IDs.
            if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) {
                if (matchingNodeInContent instanceof String) {
                    String[] objectId = ((String) matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                    // A value that isn't a three-part ID, or whose store part is empty, registers
                    // nothing.
                    if (objectId.length == 3 && objectId[1] != null && !objectId[1].isEmpty()) {
                        IRegistry reg = op.getRegistry();
                        if (reg != null) {
                            String objectStoreId = objectId[1].trim();
                            // A GUID registers the object store by ID. Anything else is taken as
                            // the symbolic name and registered in that slot instead.
                            if (com.fentanix.api.util.Id.isId(objectStoreId)) {
                                // The Object Store ID is a GUID.
                                // Use it to registerObjectStore.
                                reg.registerObjectStore("", objectStoreId, "", ""); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                            } else {
                                // It isn't a GUID. It must be the Object Store symbolic name.
                                reg.registerObjectStore("", "", "", objectStoreId); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
                            }
                        }
                    }
                    // Bad OID cannot be processed, nothing can be done
                } else {
                    op.getLogger().debug(
                            "Invalid JSON property value in processObjectIdInJSON.createHalfMap, not an object ID.");
                }
            }
            // This method is not called for any other mapping option.
        }
    };

    /**
     * Helper Method for getting and converting a value from the DataMapProcessor without exiting on
     * mapping failures.
     *
     * @param dmp
     *        The DataMapProcessor used for querying and translation
     * @param type
     *        The type of object being converted ("Principal", "Classname", etc.)
     * @param sourceItem
     *        The variable for the source info ("Name", "SID", etc.)
     * @param sourceValue
     *        The value of the source info (name, sid, etc.) of the member
     * @param destinationItem
     *        The desired destination item ("Name", "DisplayName", etc.)
     * @return The destination string value
     * @throws MappingException
     * @throws AbortOperationException
     */
    private final static String getReplacementValueNoFail(IDataMapProcessor dmp, String type, String sourceItem,
            String sourceValue, String destinationItem) throws MappingException, AbortOperationException {
        // A null or empty source value fails without a lookup. A MappingException from the
        // lookup is passed on to the caller, so the caller can try another source item.
        if ((sourceValue == null) || (sourceValue.isEmpty())) {
            // without a source, we can't know the destination.
            throw new MappingException("No " + sourceItem + " was given for the data map lookup."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return dmp.getReplacementValueIndirect(type, sourceItem, sourceValue, destinationItem);
    }

    /**
     * The member entries (users and groups) in the JSONData property are principals that must be
     * converted, registered and validated.
     */
    private static final JSONContentAdaptor processMembersInJSON = new JSONContentAdaptor(
            new JSONPathExpression[] { JSON_MEMBER }) {

        @Override
        public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                throws AbortOperationException, MappingException {

            if (matchingNodeInContent instanceof JSONObject) {
                JSONObject member = ((JSONObject) matchingNodeInContent);

                // Missing keys read as "" and all values are trimmed. An empty value fails its
                // lookup without querying the map, so the next source item is tried.
                String memberName = member.optString(JSONPropName.MEMBER_NAME, "").trim(); //$NON-NLS-1$
                String memberId = member.optString(JSONPropName.MEMBER_ID, "").trim(); //$NON-NLS-1$
                String memberDisplayName = member.optString(JSONPropName.MEMBER_DISPLAY_NAME, "").trim(); //$NON-NLS-1$
                String memberShortName = member.optString(JSONPropName.MEMBER_SHORT_NAME, "").trim(); //$NON-NLS-1$

                IDataMapProcessor dmp = op.getDataMapProcessor();
                try {
                    String findItem = null;
                    String findValue = null;
                    String destName = null;
                    // The lookups below run with the no-fail retry flag set. The display name
                    // attempt clears it before its own lookup, and the finally block resets it
                    // whatever is thrown.
                    dmp.setNoFailWillRetry(true);

                    // Immutable principals, and principals whose conversion is to be skipped, are
                    // returned unchanged.
                    if (!dmp.isPrincipalImmutable(memberName) && !dmp.skipConversion("Principal", memberName)) { //$NON-NLS-1$
                        // Find the destination name by the first matching source item, in the
                        // order name, short name, SID, display name. The other destination
                        // values are then looked up by the same source item.

                        // 1st attempt: try using the "name" property as a join to the src and dest
                        // from dt_Principal
                        try {
                            findItem = "Name"; //$NON-NLS-1$
                            findValue = memberName;
                            destName = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, "Name"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        catch (MappingException e) {
                            try {
                                // 2nd attempt: try using the "shortname" property as a join to the
                                // src and dest from dt_Principal
                                findItem = "ShortName"; //$NON-NLS-1$
                                findValue = memberShortName;
                                destName = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, "Name"); //$NON-NLS-1$ //$NON-NLS-2$
                            }
                            catch (MappingException e1) {
                                try {
                                    // 3rd attempt: try using the "id" property as a join to the
                                    // src and dest from dt_Principal
                                    findItem = "SID"; //$NON-NLS-1$
                                    findValue = memberId;
                                    destName = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, "Name"); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                catch (MappingException e2) {
                                    // 4th attempt: try using the "displayname" property as a join
                                    // to the src and dest from dt_Principal.
                                    // If all fails, rethrow the 'e' MappingException from the
                                    // "name" attempt.
                                    //
                                    // because the displayName has no guarantee of being unique
                                    // a matching item (above) is better than a displayName (below)
                                    try {
                                        // The display name attempt calls
                                        // getReplacementValueIndirect directly with the retry flag
                                        // off, so its failure isn't turned into an empty string.
                                        // It is caught below and the first error is thrown
                                        // instead.
                                        dmp.setNoFailWillRetry(false);

                                        findItem = "DisplayName"; //$NON-NLS-1$
                                        findValue = memberDisplayName;
                                        destName = dmp.getReplacementValueIndirect("Principal",
                                                findItem, findValue, "Name"); //$NON-NLS-1$ //$NON-NLS-2$

                                    }
                                    catch (MappingException e3) {
                                        // re-throw the first error.
                                        throw e;
                                    }
                                }
                            }
                        }

                        // as long as the dest name is non-empty and everything matched, rewrite
                        // the old data with the parts that exist in the map file
                        if (destName != null && !destName.isEmpty()) {

                            String destShortName;
                            String destDisplayName;
                            String destId;
                            String destType;

                            // Only keys already present in the member entry are rewritten, and
                            // absent keys are not added. Every destination value is looked up by
                            // the same source item and value that found the destination name.
                            if (member.containsKey(JSONPropName.MEMBER_NAME)) {
                                member.put(JSONPropName.MEMBER_NAME, destName);
                            }
                            if (member.containsKey(JSONPropName.MEMBER_SHORT_NAME)) {
                                destShortName = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, //$NON-NLS-1$ 
                                        "ShortName"); //$NON-NLS-1$
                                member.put(JSONPropName.MEMBER_SHORT_NAME, destShortName);
                            }
                            if (member.containsKey(JSONPropName.MEMBER_DISPLAY_NAME)) {
                                destDisplayName = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, //$NON-NLS-1$ 
                                        "DisplayName"); //$NON-NLS-1$
                                member.put(JSONPropName.MEMBER_DISPLAY_NAME, destDisplayName);
                            }
                            if (member.containsKey(JSONPropName.MEMBER_ID)) {
                                destId = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, "SID"); //$NON-NLS-1$ //$NON-NLS-2$
                                member.put(JSONPropName.MEMBER_ID, destId);
                            }
                            if (member.containsKey(JSONPropName.MEMBER_TYPE)) {
                                destType = getReplacementValueNoFail(dmp, "Principal", findItem, findValue, //$NON-NLS-1$ 
                                        "PrincipalType"); //$NON-NLS-1$
                                if (destType != null) {
                                    // The map gives PrincipalType as "0" for a user and "1" for a
                                    // group. These become "user" and "group" in the JSON, and any
                                    // other value is stored unchanged.
                                    destType = destType.equals("0") ? JSONDataMemberType.USER : destType.equals("1") ? JSONDataMemberType.GROUP //$NON-NLS-1$ //$NON-NLS-2$
                                            : destType;
                                    member.put(JSONPropName.MEMBER_TYPE, destType);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error while rewriting a member aborts the whole operation.
                    throw new AbortOperationException(e);
                } finally {
                    // Always reset the retry flag, whatever was thrown.
                    dmp.setNoFailWillRetry(false);
                }
            }

            // The member object is changed in place and the same instance is returned as the
            // converted result.
            return matchingNodeInContent;

        }

        @Override
        public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                throws AbortOperationException {
            // Only principal mapping registers members. Immutable principals are not registered.
            if (op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) {
                if (matchingNodeInContent instanceof JSONObject) {
                    JSONObject member = ((JSONObject) matchingNodeInContent);
                    String memberName = member.optString(JSONPropName.MEMBER_NAME, "").trim(); //$NON-NLS-1$
                    IRegistry reg = op.getRegistry();
                    if (!reg.isPrincipalImmutable(memberName)) {
                        String memberType = member.optString(JSONPropName.MEMBER_TYPE, JSONDataMemberType.USER).trim();
                        String memberId = member.optString(JSONPropName.MEMBER_ID, "").trim(); //$NON-NLS-1$
                        String memberDisplayName = member.optString(JSONPropName.MEMBER_DISPLAY_NAME, "").trim(); //$NON-NLS-1$
                        String memberShortName = member.optString(JSONPropName.MEMBER_SHORT_NAME, "").trim(); //$NON-NLS-1$
                        if (memberType != null) {
                            // This is the inverse of the type mapping in convertContent: "user"
                            // registers as "0" and "group" as "1". A missing type defaults to
                            // "user" and so registers as "0".
                            memberType = memberType.equals(JSONDataMemberType.USER) ? "0" //$NON-NLS-1$
                                    : memberType.equals(JSONDataMemberType.GROUP) ? "1" //$NON-NLS-1$
                                            : memberType;
                        }
                        reg.registerSourcePrincipal(memberId, memberName, memberShortName, memberDisplayName,
                                memberType);
                    }
                }
            }
            // This method is not called for any other mapping option.
        }

        @Override
        public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent) {
            // Member entries that aren't JSON objects are ignored.
            if (matchingNodeInContent instanceof JSONObject) {
                JSONObject member = ((JSONObject) matchingNodeInContent);
                String memberShortName = member.optString(JSONPropName.MEMBER_SHORT_NAME, "").trim(); //$NON-NLS-1$
                String memberId = member.optString(JSONPropName.MEMBER_ID, "").trim(); //$NON-NLS-1$

                IDeploymentDataIPO data = op.getDeploymentDataIPO();
                IndependentlyPersistableObject io = data.getIndependentlyPersistableObject();
                try {
                    // Members are validated by short name and ID. An AbortOperationException is
                    // only printed, so the remaining members are still validated.
                    op.validatePrincipal(io, memberShortName, memberId);
                } catch (AbortOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The Entry Template, Search Template and folder row document IDs in the JSONData property are
     * dependencies that must exist in the target object store and be exported with the object.
     */
    private static final JSONContentAdaptor objectDependencyInJSON = new JSONContentAdaptor(
            new JSONPathExpression[] { JSON_ENTRY_TEMPLATE_ID, JSON_SEARCH_TEMPLATE_ID, JSON_FOLDER_ROW_DOC_ID }) {

        /**
         * If any of the object dependencies in the JSONData property aren't in the target object
         * store, then this will report that condition as an import validation error.
         */
        @Override
        public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent) {
            // This relies on validateImport having set an InstanceData on the op before the JSON
            // data is processed.
            InstanceData instanceData = (InstanceData) op.getInstanceData();
            if (matchingNodeInContent instanceof String) {
                String[] objectId = ((String) matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                if (objectId.length == 3) {
                    String objectName = ""; //$NON-NLS-1$
                    try {
                        // The object store is taken from the middle part of the ID. The class name
                        // and object ID are the first and third parts.
                        ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
                        op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID,
                                instanceData.currentObjectName, "Teamspace", objectId[2], objectName, objectId[0], //$NON-NLS-1$
                                null);
                    } catch (ValidationException e) {
                        // Report the problem as a reference to a missing object
                        op.getLogger().debug(NLS.bind(Messages.TeamspaceModule_1, new Object[] { "ClbJSONData", //$NON-NLS-1$
                                objectId[0], objectId[2] }));
                        // The error is both logged and collected rather than thrown, so every
                        // missing reference is reported in the one ValidationException raised at
                        // the end of validateImport.
                        instanceData.validationErrors.add(NLS.bind(Messages.TeamspaceModule_1, new Object[] {
                                "ClbJSONData", objectId[0], objectId[2] })); //$NON-NLS-1$
                    }
                } else {
                    op.getLogger().debug("Invalid OID in Teamspace validateImport: {0}", //$NON-NLS-1$
                            matchingNodeInContent.toString());
                    // A string that isn't a three-part ID is still recorded as an error, with
                    // "<unknown>" in place of the class name.
                    instanceData.validationErrors.add(NLS.bind(Messages.TeamspaceModule_1, new Object[] {
                            "ClbJSONData", "<unknown>", matchingNodeInContent.toString() })); //$NON-NLS-1$ //$NON-NLS-2$
                }
            } else {
                // Not an Object ID
                op.getLogger().debug("Invalid OID in Teamspace validateImport: {0}", //$NON-NLS-1$
                        matchingNodeInContent.toString());
                instanceData.validationErrors.add(NLS.bind(Messages.TeamspaceModule_1, new Object[] {
                        "ClbJSONData", "<unknown>", matchingNodeInContent.toString() })); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /**
         * The objects pointed to by the object IDs in the JSONData property are added to the
         * hidden dependency list.
         */
        @Override
        public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent) {
            if (matchingNodeInContent instanceof String) {
                String[] objectId = ((String) matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                if (objectId.length == 3) {
                    ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
                    // The referenced object is looked up in the store named by the middle part,
                    // and the third part is passed to the Id constructor.
                    IndependentlyPersistableObject object = getObject(objectStore, objectId[0], new Id(objectId[2]));
                    op.getHiddenDependencyList().add(object);
                } else {
                    op.getLogger().debug("Invalid OID in Teamspace findMissingDependencies: {0}", //$NON-NLS-1$
                            matchingNodeInContent.toString());
                }
            } else {
                // Not an Object ID
                op.getLogger().debug("Invalid OID in Teamspace findMissingDependencies: {0}", //$NON-NLS-1$
                        matchingNodeInContent.toString());
            }
        }

        protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId) {
            // The referenced objects are obtained as Document instances.
            IndependentlyPersistableObject object = Factory.Document.getInstance(objectStore, objectClassName, objectId);
            return object;
        }
    };

    /**
     * The content class names in the <i>contentClasses</i> entries of the JSONData property are
     * dependencies on class definitions that must exist in the target object store and be exported
     * with the object.
     */
    private static final JSONContentAdaptor processClassNameInJSON = new JSONContentAdaptor(
            new JSONPathExpression[] { JSON_CONTENT_CLASS_ID }) {

        /**
         * If any of the class definitions in the JSONData property aren't in the target object
         * store, then this will report that condition as an import validation error.
         */
        @Override
        public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent) {
            InstanceData instanceData = (InstanceData) op.getInstanceData();
            if (matchingNodeInContent instanceof String) {
                String className = (String) matchingNodeInContent;
                IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
                // A class name carries no object store, so the class definition is looked up in
                // the store of the object being validated.
                String objStoreId = ipo.getObjectReference().getObjectStoreIdentity();
                try {
                    ObjectStore objectStore = op.retrieveObjectStore(objStoreId);
                    op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID,
                            instanceData.currentObjectName, "Teamspace", className, className, //$NON-NLS-1$
                            "ClassDefinition", null); //$NON-NLS-1$
                } catch (ValidationException e) {
                    // A missing class definition is reported with the class name, and validation
                    // goes on with the next match.
                    instanceData.validationErrors.add(NLS.bind(Messages.TeamspaceModule_2,
                            "ClassDefinition", className)); //$NON-NLS-1$
                }
            } else {
                // Not a class name
                op.getLogger().debug("Invalid class name in Teamspace validateImport: {0}", //$NON-NLS-1$
                        matchingNodeInContent.toString());
                instanceData.validationErrors.add(NLS.bind(Messages.TeamspaceModule_2,
                        "ClassDefinition", matchingNodeInContent.toString())); //$NON-NLS-1$
            }
        }

        /**
         * The class definitions named in the JSONData property are added to the hidden dependency
         * list.
         */
        @Override
        public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent) {
            if (matchingNodeInContent instanceof String) {
                String className = (String) matchingNodeInContent;
                IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
                String objStoreId = ipo.getObjectReference().getObjectStoreIdentity();
                ObjectStore objectStore = op.retrieveObjectStore(objStoreId);
                // The class definition comes from the object's own store, the same rule as in
                // validateImport.
                IndependentlyPersistableObject object = getClassDef(objectStore, className);
                op.getHiddenDependencyList().add(object);
            } else {
                // Not a class name
                op.getLogger().debug("Invalid folder OID in Teamspace findMissingDependencies: {0}", //$NON-NLS-1$
                        matchingNodeInContent.toString());
            }
        }

        protected IndependentlyPersistableObject getClassDef(ObjectStore objectStore, String objectId) {
            // fetchInstance retrieves the class definition from the server, while getObject in
            // objectDependencyInJSON only builds a Document reference with getInstance.
            IndependentlyPersistableObject object = Factory.ClassDefinition.fetchInstance(objectStore, objectId, null);
            return object;
        }
    };

    @Override
    public void initialize(IXPathHelper xpathHelper) throws AbortOperationException {
        super.initialize(xpathHelper);
    }

    public String getDescriptiveName() {
        return "Teamspace"; //$NON-NLS-1$
    }

    /**
     * Both Teamspaces and Teamspace Templates are handled, and export and analysis use the same
     * list.
     */
    public Vector<String> getObjectNamesForRetrievalAndConversion() {
        Vector<String> names = new Vector<String>();
        names.add(ClassName.TEAMSPACE);
        names.add(ClassName.TEAMSPACE_TEMPLATE);
        return names;
    }

    public Vector<String> getObjectNamesForExportAndAnalysis() {
        return getObjectNamesForRetrievalAndConversion();
    }

    public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException {
        IDataMapProcessor dmp = op.getDataMapProcessor();
        IDeploymentDataIPO data = op.getDeploymentDataIPO();
        IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
        String className = ipo.getClassName();
        logger = op.getLogger();

        // If this data is for a Teamspace or a Teamspace Template object, the object is always a
        // Folder object.
        if (ipo instanceof Folder) {
            // Folders of any other class pass through unchanged.
            if (ClassName.TEAMSPACE.equals(className) || ClassName.TEAMSPACE_TEMPLATE.equals(className)) {
                Properties props = ipo.getProperties();
                if (props != null) {
                    // Convert ClbCommunityIds. Type is List/Principal.
                    dmp.convertValues(props, TeamspacePropertyName.COMMUNITY_IDS, "Principal", "SID"); //$NON-NLS-1$ //$NON-NLS-2$
                    // Convert ClbDocumentReviewers. Type is List/Principal.
                    dmp.convertValues(props, TeamspacePropertyName.DOCUMENT_REVIEWERS, "Principal", "SID"); //$NON-NLS-1$ //$NON-NLS-2$

                    // Remove the non-imported ClbReviews property from the property cache
                    props.removeFromCache(TeamspacePropertyName.REVIEWS);
                    // Remove the non-imported ClbTeamspaceRecoveryBins property from the property
                    // cache
                    props.removeFromCache(TeamspacePropertyName.TEAMSPACE_RECOVERY_BINS);

                    try {
                        // Process the JSON field
                        // First get the JSON object and output it to the Engine's log file.
                        JSONObject jsonObj = getJSONData(props);
                        if (jsonObj == null) {
                            return;
                        }
                        // The value is logged before and after conversion, so the two can be
                        // compared in the log.
                        logger.debug("Teamspace JSONData property value:\n{0}", jsonObj.toString(true)); //$NON-NLS-1$

                        // Do the conversion of the JSON data.
                        processJSONData(op, jsonObj, processObjectIdInJSON, processMembersInJSON);
                        logger.debug("Teamspace converted JSONData property value:\n{0}", jsonObj.toString(true)); //$NON-NLS-1$

                        // The value is stored back only if parsing succeeded. On a JSONException
                        // the property keeps its original bytes, while the principal list
                        // conversions and removals above still stand.
                        putJSONData(props, jsonObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Evaluate each JSONPathExpression and perform the operation indicated by the type of operation
     * object, op. The op object provides the context for the JSONPathExpression as well as other
     * context objects.
     *
     * @param op
     *        The operation for which the JSON paths are being processed.
     * @param content
     *        The JSON content being processed.
     * @param adaptors
     *        The definition objects for this processing.
     * @throws AbortOperationException
     * @throws MappingException
     */
    private void processJSONData(IDeploymentOp op, JSONObject content, JSONContentAdaptor... adaptors)
            throws AbortOperationException, MappingException {
        // For each JSONContentAdaptor in the list, test if the current operation should execute
        // its logic
        for (JSONContentAdaptor jsonAdaptor : adaptors) {
            // Next loop through each of the JSONPathExpression objects for this adaptor and
            // perform the appropriate action object.
            JSONPathExpression[] expArray = jsonAdaptor.getOperableJSONPathExpressions();
            int numExpressions = expArray.length;
            for (int iExp = 0; iExp < numExpressions; ++iExp) {
                // Get the next expression
                JSONPathExpression exp = expArray[iExp];
                List<Object> matchesInContent = null;
                // Test the expression path against the JSON content; return "matchesInContent"
                matchesInContent = exp.evaluate(content);
                // Create a new list of the results, so that for convert operations, results arrays
                // are accurate.
                List<Object> convertResults = new ArrayList<Object>(matchesInContent.size());
                // For each of the matches found in content, apply the processing within the
                // context of the current op.
                for (Object matchingNodeInContent : matchesInContent) {
                    // The op type selects the adaptor callback. The checks run in this order, so
                    // an op implementing several of these interfaces only gets the first matching
                    // one.
                    if (op instanceof IDeploymentOpConvertIPO) {
                        Object update = jsonAdaptor.convertContent((IDeploymentOpConvertIPO) op, matchingNodeInContent);
                        // One result is added per match, null included. This keeps convertResults
                        // in the same order and size as matchesInContent when the expression is
                        // updated with it.
                        convertResults.add(update);
                    } else if (op instanceof IDeploymentOpCreateHalfMapIPO) {
                        jsonAdaptor.createHalfMap((IDeploymentOpCreateHalfMapIPO) op, matchingNodeInContent);
                    } else if (op instanceof IDeploymentOpValidationIPO) {
                        jsonAdaptor.validateImport((IDeploymentOpValidationIPO) op, matchingNodeInContent);
                    } else if (op instanceof IDeploymentOpExportIPO) {
                        jsonAdaptor.findMissingDependencies((IDeploymentOpExportIPO) op, matchingNodeInContent);
                    }
                }

                // After all nodes have been processed using this expression, if we are doing a
                // conversion, then the new values need to be put into place
                if (op instanceof IDeploymentOpConvertIPO) {
                    // Update the actual data targeted by the expression
                    exp.updateValue(content, convertResults);
                }
            }
        }
    }

    /**
     * Registers the principals in the ClbCommunityIds and ClbDocumentReviewers properties and the
     * principals or object stores referenced in the JSONData property, depending on the map type.
     */
    public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException, AbortOperationException {
        IDeploymentDataIPO data = op.getDeploymentDataIPO();
        IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
        String className = ipo.getClassName();
        logger = op.getLogger();

        Properties props = ipo.getProperties();

        if (props != null) {
            IRegistry reg = op.getRegistry();
            if (reg != null) {
                // If the data corresponds to a Teamspace or a Teamspace Template object,
                // the object is always a Folder object and the op is CreateHalfMap.
                if ((ipo instanceof Folder && ClassName.TEAMSPACE.equals(className))
                        || ClassName.TEAMSPACE_TEMPLATE.equals(className)) {
                    // For a principal map, the SIDs in the two list properties are registered
                    // before the JSON members.
                    if (op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) {
                        registerPrincipals(reg, props, TeamspacePropertyName.COMMUNITY_IDS);
                        registerPrincipals(reg, props, TeamspacePropertyName.DOCUMENT_REVIEWERS);
                    }
                    try {
                        // First get the JSON object and output it to the Engine's log file.
                        JSONObject jsonObj = getJSONData(props);

                        // The JSON data is processed only for object store and principal maps.
                        // Each map type runs just the adaptor for its own kind of reference.
                        if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) {
                            processJSONData(op, jsonObj, processObjectIdInJSON);
                        } else if (op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) {
                            processJSONData(op, jsonObj, processMembersInJSON);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Get the JSONData property value as a parsed JSONObject.
     *
     * @param props
     *        The property cache for the updated JSONData property
     * @return
     *         The JSON representation of the JSONData property value, or null if it is absent
     * @throws JSONException
     *         If the value cannot be parsed or is not a JSON object
     */
    private JSONObject getJSONData(Properties props) throws JSONException {
        // The result is null when ClbJSONData is absent or its value is null.
        JSONObject ret = null;
        if (props.isPropertyPresent(TeamspacePropertyName.JSON_DATA)) {
            byte[] propVal = props.getBinaryValue(TeamspacePropertyName.JSON_DATA);
            if (propVal != null) {
                String propStr = null;
                try {
                    propStr = new String(propVal, "UTF-8"); //$NON-NLS-1$
                } catch (UnsupportedEncodingException e) {
                    propStr = new String(propVal);
                }
                try {
                    JSONArtifact json = JSON.parse(propStr, true);
                    logger.debug("JSONData property =\n" + json.write(4)); //$NON-NLS-1$
                    if (json instanceof JSONObject) {
                        ret = (JSONObject) json;
                    } else {
                        // A top-level array or any other value that isn't an object is rejected as
                        // a JSONException.
                        throw new JSONException("JSONData invalid -- not a JSONObject."); //$NON-NLS-1$
                    }
                } catch (JSONException e) {
                    throw e;
                }
            }
        }

        return ret;
    }

    /**
     * Update the value of the JSONData property with the modified JSON object.
     *
     * @param props
     *        The property cache for holding the JSONData property to be modified.
     * @param jsonObj
     *        The modified JSON data object.
     * @throws AbortOperationException
     */
    private void putJSONData(Properties props, JSONObject jsonObj) throws AbortOperationException {
        try {
            // The stored bytes are regenerated from the object, so their layout can differ from
            // the value that was read.
            String propStr = jsonObj.toString(true);
            byte[] propVal = propStr.getBytes("UTF-8"); //$NON-NLS-1$
            props.putValue(TeamspacePropertyName.JSON_DATA, propVal);
        } catch (UnsupportedEncodingException e) {
            logger.debug(e.getLocalizedMessage());
            // A failure to encode aborts the operation instead of storing a partial value.
            throw new AbortOperationException(e);
        }

    }

    /**
     * For the given property in the given property cache, add the value(s) found there as possible
     * principal ids to be converted.
     *
     * @param reg
     *        The registry object where possible principal matches are recorded.
     * @param props
     *        The property cache where the principal(s) to be mapped is(are) found.
     * @param property
     *        The name of the property that contains the principal(s)
     * @throws AbortOperationException
     */
    private void registerPrincipals(IRegistry reg, Properties props, String property) throws AbortOperationException {
        if (props.isPropertyPresent(property)) {
            StringList list = props.getStringListValue(property);
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); ++i) {
                    String userSid = (String) list.get(i);
                    // The list holds SIDs only, so name, short name and display name are
                    // registered empty. Each entry is registered with type "0", the code the JSON
                    // member mapping uses for a user.
                    reg.registerSourcePrincipal(userSid, "", "", "", "0"); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$ //$NON-NLS-4$
                }
            }
        }
    }

    /**
     * If any of the principals in the ClbCommunityIds or ClbDocumentReviewers properties, or any
     * of the objects, class definitions or members in the JSONData property, aren't in the target
     * object store, then this will report that condition as an import validation error.
     */
    public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException, AbortOperationException {
        IDeploymentDataIPO data = op.getDeploymentDataIPO();
        IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
        String className = ipo.getClassName();
        logger = op.getLogger();
        Properties props = ipo.getProperties();
        if (props != null) {
            // A new InstanceData is made per validated object, so the principal caches and the
            // error list never carry over between objects.
            InstanceData instanceData = new InstanceData();
            // This must be set before any adaptor runs, because objectDependencyInJSON and
            // processClassNameInJSON cast getInstanceData to InstanceData.
            op.setInstanceData(instanceData);

            // If the data corresponds to a Teamspace or a Teamspace Template object,
            // the object is always a Folder object and the op is ValidateImport.

            if ((ipo instanceof Folder && ClassName.TEAMSPACE.equals(className))
                    || ClassName.TEAMSPACE_TEMPLATE.equals(className)) {
                // The principal lists are checked before the JSON data, and their errors go into
                // the same error list.
                verifyPrincipals(op, props, TeamspacePropertyName.COMMUNITY_IDS);
                verifyPrincipals(op, props, TeamspacePropertyName.DOCUMENT_REVIEWERS);
                try {
                    // Process the JSON field
                    JSONObject jsonObj = getJSONData(props);
                    // Members are checked through validatePrincipal, so their problems are not
                    // added to validationErrors here.
                    processJSONData(op, jsonObj, objectDependencyInJSON, processClassNameInJSON, processMembersInJSON);
                } catch (JSONException e) {
                    // A parse or mapping failure is printed and validation goes on to the error
                    // check below, so the errors found so far are still reported.
                    e.printStackTrace();
                } catch (MappingException e) {
                    e.printStackTrace();
                }
            }

            // Throw a validation exception if any validation errors were found.
            if (instanceData.validationErrors.size() > 0) {
                // The errors are joined into one message, each followed by a newline.
                StringBuffer buf = new StringBuffer();
                Enumeration<String> elements = instanceData.validationErrors.elements();
                while (elements.hasMoreElements()) {
                    buf.append(elements.nextElement()).append("\n"); //$NON-NLS-1$
                }
                String id = ipo.getObjectReference().getObjectIdentity();
                // This fallback name is used when the object has no Name property.
                String name = Messages.SocialCollaborationModule_0;
                if (props.isPropertyPresent("Name")) { //$NON-NLS-1$
                    name = props.getStringValue("Name"); //$NON-NLS-1$
                }
                throw new ValidationException(ValidationException.ExceptionType.OTHER, id, name, ipo.getClassName(),
                        null, null, null, null, buf.toString(), null);
            }
        }
    }

    /**
     * Each principal SID in the given property that is not found in the target object store is
     * recorded as a validation error.
     *
     * @param op
     *        The validate import operation
     * @param props
     *        The property cache for the instance
     * @param property
     *        The property whose value is to be tested
     * @throws AbortOperationException
     * @throws ValidationException
     */
    private void verifyPrincipals(IDeploymentOpValidationIPO op, Properties props, String property)
            throws AbortOperationException, ValidationException {
        InstanceData instanceData = (InstanceData) op.getInstanceData();
        if (props.isPropertyPresent(property)) {
            StringList list = props.getStringListValue(property);
            if (list != null && !list.isEmpty()) {
                for (int i = 0; i < list.size(); ++i) {
                    String userSid = (String) list.get(i);
                    // validPrincipals and invalidPrincipals remember results per object, so a
                    // repeated valid SID is checked only once. An SID already known to be invalid
                    // skips the lookup but still adds an error for each further occurrence.
                    if (!instanceData.validPrincipals.contains(userSid)) {
                        if (!instanceData.invalidPrincipals.contains(userSid)
                                && op.verifyPrincipalExists("", "", userSid)) { //$NON-NLS-1$ //$NON-NLS-2$
                            instanceData.validPrincipals.add(userSid);
                        } else {
                            String msg = NLS.bind(Messages.TeamspaceModule_0, property, userSid);
                            instanceData.validationErrors.add(msg);
                            instanceData.invalidPrincipals.add(userSid);
                            // Each invalid occurrence is also logged as a warning with the same
                            // message.
                            op.getLogger().warn(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds hidden dependencies for Teamspace and Teamspace Template objects.
     */
    @Override
    public void findHiddenDependencies(IDeploymentOpExportIPO op) throws AbortOperationException {
        IDeploymentDataIPO data = op.getDeploymentDataIPO();
        IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
        String className = ipo.getClassName();
        logger = op.getLogger();

        // If the data corresponds to a Teamspace or a Teamspace Template object,
        // the object is always a Folder object.

        Properties props = ipo.getProperties();
        if (props != null) {
            if ((ipo instanceof Folder && ClassName.TEAMSPACE.equals(className))
                    || ClassName.TEAMSPACE_TEMPLATE.equals(className)) {
                try {
                    JSONObject jsonObj = getJSONData(props);

                    // Collect the dependencies referenced in the JSON data.
                    processJSONData(op, jsonObj, objectDependencyInJSON, processClassNameInJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (MappingException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
