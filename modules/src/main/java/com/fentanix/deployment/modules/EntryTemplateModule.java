/*
 * Adapts entry template objects as they move between source and destination environments, both in
 * their stored properties and in their XML or JSON content. The top-level operations (convertData,
 * createHalfMap, validateImport, findHiddenDependencies) each put a fresh InstanceData on the
 * operation through prepareForProcessing, with createHalfMap doing so only for principal and
 * object store maps. Each then handles the TargetObjectStoreName and TargetObjectClassId
 * properties itself and calls op.processContentElements(this), so that the adaptors built once in
 * getContentAdaptors work on the content. XML adaptors find nodes with XPath expressions compiled
 * in initialize, so initialize must run before getContentAdaptors is first called; JSON adaptors
 * use static path expressions. Adaptors read the shared InstanceData back from the operation to
 * name the template in messages and to collect validation errors, which validateImport throws
 * together as one ValidationException.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.ContentAdaptor;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IContentTransferData;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentLogger;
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
import com.fentanix.deployment.engine.XMLContentAdaptor;

import java.util.ArrayList;
import java.util.Vector;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Node;

/**
 * The contentMappers vector used by getContentAdaptors is not declared here, so it comes from
 * ModuleBase_ObjectStore; this class fills it on first use and reuses it on every later call.
 */
public class EntryTemplateModule extends ModuleBase_ObjectStore
{
    private static final String defaultObjectName = "";

    /**
     * These stay null until initialize compiles them. Expressions starting with "/entrytemplate"
     * are absolute, so they give the same result from any node of the document. Those starting
     * with "./" are evaluated against a node another expression already matched, such as one
     * permission element or one dependency element.
     */
    private XPathExpression expObjectStoreName;
    private XPathExpression expObjectStoreId;
    private XPathExpression expWorkflowObjectStoreName;
    /**
     * Matches every permission element; the four grantee and display name expressions below are
     * then evaluated relative to each matched permission, one element at a time.
     */
    private XPathExpression expPermission;
    private XPathExpression expGranteeName;
    private XPathExpression expGranteeType;
    private XPathExpression expGranteeId;
    private XPathExpression expDisplayName;
    private XPathExpression expFolder;
    private XPathExpression expClassDescription;
    private XPathExpression expSecurityPolicy;
    private XPathExpression expWorkflowDefinition;
    /**
     * Read the id and name children of whichever folder, classdesc, securitypolicy or workflow
     * element a DependencyInContent subclass matched.
     */
    private XPathExpression expObjectId;
    private XPathExpression expObjectName;
    /**
     * Used in place of expObjectStoreName when the matched dependency element carries its own
     * objectstore child, which is the case only for the workflow adaptor.
     */
    private XPathExpression expEmbeddedObjectStoreName;

    /**
     * Per-operation state. Each top-level operation stores a new instance with op.setInstanceData
     * before processing content, and the adaptors cast op.getInstanceData() back to this type, so
     * an adaptor running without that step would have no template name, id or error list to use.
     * Errors are collected here rather than thrown one at a time.
     */
    class InstanceData
    {
        protected String currentObjectName = "";
        protected String currentObjectID = "";
        protected ArrayList<String> currentValidationErrors = new ArrayList<>();
    }

    /**
     * Property names used when the template's own properties, rather than its content, are read or
     * converted.
     */
    private static final class EntryTemplatePropertyNames
    {
        private static final String DOCUMENT_TITLE = "DocumentTitle"; //$NON-NLS-1$
        private static final String TARGET_OBJECT_STORE_NAME = "TargetObjectStoreName"; //$NON-NLS-1$
        private static final String TARGET_OBJECT_CLASS_ID = "TargetObjectClassId"; //$NON-NLS-1$
    }

    /**
     * Each expression is a list of JSON path steps. The permissions and templatePermissions paths
     * end in a "*" step, and the adaptor bound to them only acts when a match is a JSONObject. The
     * other paths are bound to adaptors that expect a String.
     */
    private static final JSONPathExpression expAddClassName = new JSONPathExpression(new String[]{"addClassName"}); //$NON-NLS-1$
    private static final JSONPathExpression expFolderOID = new JSONPathExpression(new String[]{"folder"}); //$NON-NLS-1$
    private static final JSONPathExpression expTemplateOID= new JSONPathExpression(new String[]{"id"}); //$NON-NLS-1$
    private static final JSONPathExpression expObjectStoreID= new JSONPathExpression(new String[]{"objectStore"}); //$NON-NLS-1$
    private static final JSONPathExpression expPermissions = new JSONPathExpression(new String[]{"permissions","*"}); //$NON-NLS-1$
    private static final JSONPathExpression expSaveToFolderOID = new JSONPathExpression(new String[]{"saveToFolder"}); //$NON-NLS-1$
    private static final JSONPathExpression expSecurityPolicyID = new JSONPathExpression(new String[]{"securityPolicy"}); //$NON-NLS-1$
    private static final JSONPathExpression expTemplatePermissions = new JSONPathExpression(new String[]{"templatePermissions","*"}); //$NON-NLS-1$
    private static final JSONPathExpression expTargetRepositoryID = new JSONPathExpression(new String[]{"targetRepositoryId"}); //$NON-NLS-1$
    private static final JSONPathExpression expWorkflowDefinitionID = new JSONPathExpression(new String[]{"workflow"}); //$NON-NLS-1$

    /**
     * Runs the base initialization first and then compiles every XPath expression this module
     * uses. getContentAdaptors passes several of these fields into adaptor constructors and caches
     * the adaptors, so this method has to be called before the first getContentAdaptors call, or
     * the cached adaptors would keep null expressions.
     */
    public void initialize(IXPathHelper xpathHelper) throws AbortOperationException
    {
        super.initialize(xpathHelper);
        this.expObjectStoreName = xpathHelper.compileExpression("/entrytemplate/objectstore/name/text()"); //$NON-NLS-1$
        this.expObjectStoreId = xpathHelper.compileExpression("/entrytemplate/objectstore/id/text()"); //$NON-NLS-1$
        this.expWorkflowObjectStoreName = xpathHelper.compileExpression("/entrytemplate/workflow/objectstore/name/text()"); //$NON-NLS-1$
        this.expPermission = xpathHelper.compileExpression("/entrytemplate/permissions/permission");//$NON-NLS-1$
        this.expGranteeName = xpathHelper.compileExpression("./granteename/text()");//$NON-NLS-1$
        this.expGranteeType = xpathHelper.compileExpression("./granteetype/text()");//$NON-NLS-1$
        this.expGranteeId = xpathHelper.compileExpression("./granteeid/text()");//$NON-NLS-1$
        this.expDisplayName = xpathHelper.compileExpression("./dispname/text()");//$NON-NLS-1$
        this.expFolder = xpathHelper.compileExpression("/entrytemplate/folder"); //$NON-NLS-1$
        this.expClassDescription = xpathHelper.compileExpression("/entrytemplate/classdesc"); //$NON-NLS-1$
        this.expSecurityPolicy = xpathHelper.compileExpression("/entrytemplate/securitypolicy"); //$NON-NLS-1$
        this.expWorkflowDefinition = xpathHelper.compileExpression("/entrytemplate/workflow"); //$NON-NLS-1$
        this.expObjectId = xpathHelper.compileExpression("./id/text()"); //$NON-NLS-1$
        this.expObjectName = xpathHelper.compileExpression("./name/text()"); //$NON-NLS-1$
        this.expEmbeddedObjectStoreName = xpathHelper.compileExpression("./objectstore/name/text()"); //$NON-NLS-1$
    }

    /**
     * Base for XML elements that refer to another repository object by id. validateImport checks
     * that the object exists in the destination, and findMissingDependencies adds it to the
     * export's hidden dependency list. Conversion and half-map building do nothing. Subclasses
     * only choose the class name, whether the object store name is embedded in the element, and
     * how getObject builds the object.
     */
    @SuppressWarnings("serial")
    abstract class DependencyInContent extends XMLContentAdaptor
    {
        private boolean objectStoreNameIsEmbedded;
        private String objectClassName;

        public DependencyInContent(XPathExpression exp, String objectClassName, boolean objectStoreNameIsEmbedded)
        {
            super(new XPathExpression[] { exp });
            this.objectClassName = objectClassName;
            this.objectStoreNameIsEmbedded = objectStoreNameIsEmbedded;
        }

        public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
        {
        }

        public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
        {
        }

        /**
         * A missing object is recorded in InstanceData instead of being thrown, so every broken
         * reference of one template is reported in a single ValidationException by the outer
         * validateImport. XPath failures abort the whole operation instead.
         */
        public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
        {
            InstanceData instanceData = (InstanceData)op.getInstanceData();
            try
            {
                // getString is given null as its default, and the check below treats null and an
                // empty id the same way: the element is skipped.
                String objectId = getString((Node)expObjectId.evaluate(node, XPathConstants.NODE), null);
                // The ID element is not required, so only validate if there is a value.

                if ((objectId != null) && (objectId.length() > 0))
                {
                    // The object store is resolved from the template's top-level objectstore
                    // element, or from the element's own objectstore child, before any lookup
                    // happens (see getObjectStoreName).
                    String objectStoreName = getObjectStoreName(node);
                    String objectName = getString((Node)expObjectName.evaluate(node, XPathConstants.NODE), "");  //$NON-NLS-1$

                    ObjectStore objectStore = op.retrieveObjectStore(objectStoreName);
                    try
                    {
                        // The template's own id and name come from InstanceData, so they must
                        // already have been filled in by prepareForProcessing. The referenced
                        // object is identified by its id, its name and the class name given to
                        // this adaptor.
                        op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName, "EntryTemplate", //$NON-NLS-1$
                                                     objectId, objectName, objectClassName, null);
                    }
                    catch (ValidationException ex)
                    {
                        // Message arguments are, in order: class name, object name, object id and
                        // object store name. For example, a Folder named "Inbox" with id X in
                        // store OS1 gives the values Folder, Inbox, X and OS1.
                        instanceData.currentValidationErrors.add(NLS.bind(Messages.EntryTemplateModule_11, new Object[] { objectClassName,
                                                                                                                          objectName, objectId,
                                                                                                                          objectStoreName }));
                    }
                }
            }
            catch (XPathExpressionException ex)
            {
                // Wraps XPath evaluation errors so that the caller sees one abort exception type.
                throw new AbortOperationException(ex);
            }
        }

        /**
         * Only elements with a non-empty id contribute a dependency. The object is built through
         * the subclass's getObject and appended to the operation's hidden dependency list.
         */
        public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
        {
            try
            {
                String objectId = getString((Node)expObjectId.evaluate(node, XPathConstants.NODE), null);
                // The ID element is not required, so only look for missing dependencies if there is a value.

                if ((objectId != null) && (objectId.length() > 0))
                {
                    String objectStoreName = getObjectStoreName(node);
                    ObjectStore objectStore = op.retrieveObjectStore(objectStoreName);
                    // The id text is parsed with new Id(...). The class name passed in is the one
                    // this adaptor was constructed with, not one read from the content.
                    IndependentlyPersistableObject object = getObject(objectStore, objectClassName, new Id(objectId));
                    op.getHiddenDependencyList().add(object);
                }
            }
            catch (XPathExpressionException ex)
            {
                throw new AbortOperationException(ex);
            }
        }

        /**
         * Each subclass returns the object built through a different Factory type. The class
         * definition subclass ignores objectClassName.
         */
        protected abstract IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId);

        /**
         * For the workflow adaptor (embedded true) this evaluates ./objectstore/name/text() under
         * the workflow element. For the others it reads /entrytemplate/objectstore/name/text(),
         * the template's top-level object store, whatever node was matched.
         */
        protected String getObjectStoreName(Node node) throws XPathExpressionException
        {
            XPathExpression exp = objectStoreNameIsEmbedded ? expEmbeddedObjectStoreName : expObjectStoreName;
            return ((Node)exp.evaluate(node, XPathConstants.NODE)).getNodeValue();
        }
    }

    /**
     * Builds the adaptor list once and returns the same vector on later calls. Every adaptor is a
     * local class that reads this module's XPath fields, so the cached list reflects the state of
     * those fields at the time of the first call.
     */
    public Vector<ContentAdaptor> getContentAdaptors()
    {
        if (contentMappers != null)
            return contentMappers;

        // Adaptors are appended in a fixed order. Several JSON paths (folder and workflow) are
        // bound to more than one adaptor, each doing a different phase.
        contentMappers = new Vector<ContentAdaptor>();

        // Content Mappers

        @SuppressWarnings("serial")
        class ProcessObjectStoreIdInContent extends XMLContentAdaptor
        {
            /**
             * Handles the /entrytemplate/objectstore/id text node. Conversion swaps it through the
             * object store map, and half-map building registers the source value.
             */
            public ProcessObjectStoreIdInContent(XPathExpression exp)
            {
                super(new XPathExpression[] { exp });
            }

            public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
            {
                // The data map processor replaces the node's value in place with the destination
                // object store ID.
                op.getDataMapProcessor().convertObjectStoreIDValue(node);
            }

            /**
             * Runs only for object store maps; a null or empty value, or a missing registry,
             * registers nothing. A value that passes Id.isId goes in the id slot of
             * registerObjectStore, and anything else is treated as a name and goes in the third
             * slot.
             */
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
            {
                if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
                {
                    String objectStoreId = node.getNodeValue();

                    if ((objectStoreId != null) && (!objectStoreId.isEmpty()))
                    {
                        IRegistry reg = op.getRegistry();
                        if (reg != null)
                        {
                            // if this is an id, add it as ours'. Else it's a name.

                            if (Id.isId(objectStoreId))
                                reg.registerObjectStore("", objectStoreId, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            else
                                reg.registerObjectStore("", "", objectStoreId, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                    }
                }
            }

            public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
            {
            }

            public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
            {
            }
        }
        contentMappers.add(new ProcessObjectStoreIdInContent(expObjectStoreId));

        @SuppressWarnings("serial")
        class ProcessObjectStoreNameInContent extends XMLContentAdaptor
        {
            /**
             * Takes varargs so that one instance can serve both the template's object store name
             * and the workflow's object store name paths.
             */
            public ProcessObjectStoreNameInContent(XPathExpression... exp)
            {
                super(exp);
            }

            public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
            {
                // Looks the node's value up in the ObjectStore map by its Name column and writes
                // the destination value back into the node.
                op.getDataMapProcessor().convertValue(node, "ObjectStore", "Name"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            /**
             * Registers the object store name only for object store maps, and only when the value
             * is non-empty and a registry is present. Names always go in the third argument slot.
             */
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
            {
                if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE)
                {
                    String objectStoreName = node.getNodeValue();
                    if ((objectStoreName != null) && (!objectStoreName.isEmpty()))
                    {
                        IRegistry reg = op.getRegistry();
                        if (reg != null)
                            reg.registerObjectStore("", "", objectStoreName, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                }
            }

            public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
            {
            }

            public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
            {
            }
        }
        // One adaptor, two paths: the template's own object store name and the workflow's object
        // store name.
        contentMappers.add(new ProcessObjectStoreNameInContent(expObjectStoreName, expWorkflowObjectStoreName));

        @SuppressWarnings("serial")
        class MapPermissionsInContent extends XMLContentAdaptor
        {
            /**
             * Handles each permission element of the XML content: conversion rewrites the grantee,
             * and half-map building registers the source principal.
             */
            public MapPermissionsInContent(XPathExpression exp)
            {
                super(new XPathExpression[] { exp });
            }

            public void convertContent(IDeploymentOpConvertIPO op, Node node) throws MappingException, AbortOperationException
            {
                try
                {
                    IDataMapProcessor dmp = op.getDataMapProcessor();

                    Node granteeNameNode = (Node)expGranteeName.evaluate(node, XPathConstants.NODE);
                    Node granteeIdNode = (Node)expGranteeId.evaluate(node, XPathConstants.NODE);
                    // The source SID is copied into a String before any node is changed. Because
                    // of this, the later indirect lookups still key on the source SID after
                    // granteeIdNode has been overwritten with the destination value.
                    String granteeIdStr = getString(granteeIdNode, Messages.EntryTemplateModule_0); //$NON-NLS-1$
                    Node displayNameNode = (Node)expDisplayName.evaluate(node, XPathConstants.NODE);
                    Node granteeTypeNode = (Node)expGranteeType.evaluate(node, XPathConstants.NODE);

                    // The principal is mapped by SID whether or not its name is also in the map, so that SIDs
                    // are always converted.

                    if (!dmp.isPrincipalImmutable(granteeIdStr) && !dmp.skipConversion("Principal", granteeIdStr))
                    {
                        // Get the destination SID value and replace the content value. We have to first get the ID that
                        // we can use to pull the other values.

                        dmp.convertValueIndirect(granteeIdNode, "Principal", "SID", granteeIdStr, "SID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // The name is looked up through the same source SID row as the id, so the
                        // id and name written back come from one map entry and stay consistent.
                        dmp.convertValueIndirect(granteeNameNode, "Principal", "SID", granteeIdStr, "Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                        // Only convert the display name if there is a value to convert.
                        if ((displayNameNode != null) && (!"".equals(displayNameNode.getNodeValue()))) //$NON-NLS-1$
                            dmp.convertValueIndirect(displayNameNode, "Principal", "SID", granteeIdStr, "DisplayName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

                        // Translate the mapped principal type 0/1 to the content values 2000/2001.
                        String destGranteeType = dmp.getReplacementValueIndirect("Principal", "SID", granteeIdStr, "PrincipalType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        // For example, a mapped type of "1" becomes "2001" and "0" becomes "2000".
                        // Any other value, such as "5", is written unchanged.
                        destGranteeType = destGranteeType.equals("0") ? "2000" :
                                            destGranteeType.equals("1") ? "2001" : destGranteeType;  //$NON-NLS-1$#//$NON-NLS-2$

                        // When the permission has no grantee type element, the translated type is
                        // computed but not stored anywhere.
                        if (granteeTypeNode != null)
                            granteeTypeNode.setNodeValue(destGranteeType);
                    }
                }
                catch (XPathExpressionException ex)
                {
                    throw new AbortOperationException(ex);
                }
            }

            /**
             * Builds the source side of the principal map from each permission. Child elements
             * that are missing give null values, which are passed to the registry as they are.
             */
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Node node) throws AbortOperationException
            {
                IRegistry reg = op.getRegistry();

                try
                {
                    if (op.getMapType() == DeploymentConstants.MapType.PRINCIPAL)
                    {
                        Node granteeNameNode = (Node)expGranteeName.evaluate(node, XPathConstants.NODE);
                        String granteeNameStr = getString(granteeNameNode, null);
                        Node granteeTypeNode = (Node)expGranteeType.evaluate(node, XPathConstants.NODE);
                        String granteeTypeStr = getString(granteeTypeNode, null);
                        Node granteeIdNode = (Node)expGranteeId.evaluate(node, XPathConstants.NODE);
                        String granteeIdStr = getString(granteeIdNode, null);
                        Node displayNameNode = (Node)expDisplayName.evaluate(node, XPathConstants.NODE);
                        String displayNameStr = getString(displayNameNode, null);

                        // Translate the content principal type 2000/2001 to 0/1 before registering the principal.
                        if (granteeTypeStr != null)
                        {
                            // For example, "2001" becomes "1" and "2000" becomes "0". Any other
                            // string is registered unchanged.
                            granteeTypeStr = (granteeTypeStr.equals("2000")) ? "0" : //$NON-NLS-1$ //$NON-NLS-2$
                                                (granteeTypeStr.equals("2001")) ? "1" : granteeTypeStr; //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // Registry arguments, in order: SID, name, null, display name and type.
                        // The third slot is not filled from XML content.
                        reg.registerSourcePrincipal(granteeIdStr, granteeNameStr, null, displayNameStr, granteeTypeStr);
                    }
                }
                catch (XPathExpressionException ex)
                {
                    throw new AbortOperationException(ex);
                }
            }

            public void validateImport(IDeploymentOpValidationIPO op, Node node) throws AbortOperationException
            {
            }

            public void findMissingDependencies(IDeploymentOpExportIPO op, Node node) throws AbortOperationException
            {
            }
        }
        // All permission elements are handled through the single expPermission match.
        contentMappers.add(new MapPermissionsInContent(expPermission));

        @SuppressWarnings("serial")
        class FolderDependencyInContent extends DependencyInContent
        {
            /**
             * Folder references use the template's top-level object store name (embedded false).
             */
            public FolderDependencyInContent(XPathExpression exp)
            {
                super(exp, "Folder", false); //$NON-NLS-1$
            }

            protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
            {
                // Builds the folder object from the class name "Folder" and the parsed id.
                return Factory.Folder.getInstance(objectStore, objectClassName, objectId);
            }
        }
        contentMappers.add(new FolderDependencyInContent(expFolder));

        @SuppressWarnings("serial")
        class ClassDefinitionDependencyInContent extends DependencyInContent
        {
            public ClassDefinitionDependencyInContent(XPathExpression exp)
            {
                // The "ClassDescription" label is what appears in validation messages and is
                // passed to verifyRelatedObjectExists. getObject ignores it and builds a
                // ClassDefinition.
                super(exp, "ClassDescription", false); //$NON-NLS-1$
            }

            protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
            {
                // Uses only the store and id, because this Factory call takes no class name.
                return Factory.ClassDefinition.getInstance(objectStore, objectId);
            }
        }
        contentMappers.add(new ClassDefinitionDependencyInContent(expClassDescription));

        @SuppressWarnings("serial")
        class SecurityPolicyDependencyInContent extends DependencyInContent
        {
            public SecurityPolicyDependencyInContent(XPathExpression exp)
            {
                // Security policy references are also resolved in the template's top-level object
                // store.
                super(exp, "SecurityPolicy", false); //$NON-NLS-1$
            }

            protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
            {
                return Factory.SecurityPolicy.getInstance(objectStore, objectClassName, objectId);
            }
        }
        contentMappers.add(new SecurityPolicyDependencyInContent(expSecurityPolicy));

        @SuppressWarnings("serial")
        class WorkflowDefinitionDependencyInContent extends DependencyInContent
        {
            public WorkflowDefinitionDependencyInContent(XPathExpression exp)
            {
                // Embedded true: the object store is read from the workflow element's own
                // objectstore/name child, not from the template's.
                super(exp, "WorkflowDefinition", true); //$NON-NLS-1$
            }

            protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
            {
                // The workflow definition is built through Factory.Document, using the
                // "WorkflowDefinition" class name this adaptor carries.
                return Factory.Document.getInstance(objectStore, objectClassName, objectId);
            }
        }
        contentMappers.add(new WorkflowDefinitionDependencyInContent(expWorkflowDefinition));

        @SuppressWarnings("serial")
        class ProcessObjectIdInJSON extends JSONContentAdaptor
        {
            /**
             * Rewrites JSON object references made of three comma-separated parts: class name,
             * object store, object id. Only the middle part is mapped.
             */
            public ProcessObjectIdInJSON(JSONPathExpression... exp)
            {
                super(exp);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws AbortOperationException, MappingException
            {
                String retVal = null;
                if (matchingNodeInContent instanceof String)
                {
                    // For example, " Folder, OS1 ,X " is trimmed and then split into "Folder", "
                    // OS1 " and "X".
                    String[] objId = ((String)matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                    // A value that does not have exactly three parts, or that is not a String,
                    // returns null.
                    if (objId.length==3)
                    {
                        IDataMapProcessor dmp = op.getDataMapProcessor();
                        // The object store part is trimmed and replaced through the ObjectStore
                        // map's ID column. A lookup failure propagates as MappingException.
                        String osId = dmp.getReplacementValue("ObjectStore", "ID", objId[1].trim()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // The result is rebuilt without spaces around the commas. For example,
                        // with OS1 mapped to OS2 it gives "Folder,OS2,X".
                        retVal = objId[0].trim() + "," + osId + "," + objId[2].trim();  //$NON-NLS-1$//$NON-NLS-2$
                    }
                }
                return retVal;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent) throws AbortOperationException
            {
                // Only object store maps register anything, and only from a three-part String
                // whose middle part is non-empty.
                if ((op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) && (matchingNodeInContent instanceof String))
                {
                    String[] objectId = ((String)matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                    if (objectId.length==3 && objectId[1] != null && !objectId[1].isEmpty())
                    {
                        IRegistry reg = op.getRegistry();
                        if (reg != null)
                        {
                            // if this is an id, add it as ours'. Else it's a name.

                            String objectStoreId = objectId[1].trim();
                            // The trimmed middle part is registered as an id when Id.isId accepts
                            // it, and as a name otherwise.
                            if (Id.isId(objectStoreId))
                                reg.registerObjectStore("", objectStoreId, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            else
                                reg.registerObjectStore("", "", objectStoreId, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                        }
                    }
                }
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        // One adaptor covers the folder, saveToFolder and template id paths, since all three hold
        // the same three-part format.
        contentMappers.add(new ProcessObjectIdInJSON(expFolderOID, expSaveToFolderOID, expTemplateOID));

        @SuppressWarnings("serial")
        class ProcessObjectStoreIdInJSON extends JSONContentAdaptor
        {
            /**
             * Converts a bare object store reference in JSON. The value is tried against the map's
             * ID, Name and DisplayName columns in that order.
             */
            public ProcessObjectStoreIdInJSON(JSONPathExpression... exp)
            {
                super(exp);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws AbortOperationException, MappingException
            {
                String retVal = null;
                if (matchingNodeInContent instanceof String)
                {
                    // Only String values are mapped. Any other type, or a null data map processor,
                    // returns null.
                    String objectStoreId = ((String)matchingNodeInContent).trim();
                    IDataMapProcessor dmp = op.getDataMapProcessor();
                    if (dmp != null) try
                    {
                        // The no-fail-will-retry flag stays set for the ID and Name attempts,
                        // because a later attempt follows each of them.
                        dmp.setNoFailWillRetry(true);
                        retVal = dmp.getReplacementValue("ObjectStore", "ID", objectStoreId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    catch (MappingException e)
                    {
                        try
                        {
                            // The value may also be the object store Name or DisplayName.
                            retVal = dmp.getReplacementValue("ObjectStore", "Name", objectStoreId); //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                        }
                        catch (MappingException e1)
                        {
                            try
                            {
                                dmp.setNoFailWillRetry(false);
                                // The flag is cleared before the DisplayName lookup, because this
                                // is the last attempt and no retry follows it.
                                retVal = dmp.getReplacementValue("ObjectStore", "DisplayName", objectStoreId);  //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$
                            }
                            catch (MappingException e2)
                            {
                                // When all three lookups fail, the exception from the first (ID)
                                // lookup is thrown, not the last one.
                                throw e;
                            }
                        }
                    }
                    finally
                    {
                        // Clears the flag on every path, including success on the first try and a
                        // rethrown exception.
                        dmp.setNoFailWillRetry(false);
                    }
                }
                return retVal;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
                // Registers the trimmed source value for object store maps: as an id when Id.isId
                // accepts it, as a name otherwise. Empty values are skipped.
                if ((op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) && (matchingNodeInContent instanceof String))
                {
                    String objectStoreId = ((String)matchingNodeInContent).trim();
                    if ((objectStoreId != null) && (!objectStoreId.isEmpty()))
                    {
                        IRegistry reg = op.getRegistry();
                        if (reg != null)
                        {
                            // if this is an id, add it as ours'. Else it's a name.

                            if (Id.isId(objectStoreId))
                                reg.registerObjectStore("", objectStoreId, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            else
                                reg.registerObjectStore("", "", objectStoreId, ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                        }
                    }
                }
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        // Bound only to the top-level objectStore path.
        contentMappers.add(new ProcessObjectStoreIdInJSON(expObjectStoreID));

        @SuppressWarnings("serial")
        class ProcessPermissionsInJSON extends JSONContentAdaptor
        {
            /**
             * Converts each JSON permission entry in place. Both the permissions and
             * templatePermissions arrays are handled by this adaptor.
             */
            public ProcessPermissionsInJSON(JSONPathExpression... exp)
            {
                super(exp);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws AbortOperationException, MappingException
            {
                if (matchingNodeInContent instanceof JSONObject)
                {
                    // The JSONObject is changed directly and the same object is returned, so
                    // callers see the converted granteeName and granteeType on the original
                    // structure.
                    JSONObject permission = (JSONObject)matchingNodeInContent;
                    // Only granteeName is used as the lookup key; the lookup tiers below decide
                    // which map column it is matched against.
                    String granteeName = permission.optString("granteeName").trim();  //$NON-NLS-1$

                    IDataMapProcessor dmp = op.getDataMapProcessor();
                    try
                    {
                        // Skip processing this if it is an immutable Principal.

                        if (!dmp.isPrincipalImmutable(granteeName) && !dmp.skipConversion("Principal", granteeName))
                        {
                            // Both values start as null; if every lookup fails the exception is
                            // thrown before they are used.
                            String destGranteeName = null;
                            String destGranteeType = null;

                            try
                            {
                                // Lookups run in four tiers (ShortName, Name, SID, DisplayName).
                                // Each tier reads the replacement name and the principal type from
                                // the same key column, so both always come from one map entry.
                                dmp.setNoFailWillRetry(true);
                                // Get the destination short name and replace the content value.
                                destGranteeName = dmp.getReplacementValueIndirect("Principal", "ShortName", granteeName, "ShortName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                // Shares the try with the name lookup, so a missing type also
                                // moves on to the next tier.
                                destGranteeType = dmp.getReplacementValueIndirect("Principal", "ShortName", granteeName, "PrincipalType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                            }
                            catch (MappingException e)
                            {
                                try
                                {
                                    // Fall back to Name
                                    destGranteeName = dmp.getReplacementValueIndirect("Principal", "Name", granteeName, "Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                    destGranteeType = dmp.getReplacementValueIndirect("Principal", "Name", granteeName, "PrincipalType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                }
                                catch (MappingException e1)
                                {
                                    // Fall back to SID
                                    try
                                    {
                                        // In this tier the SID column is written back as the new
                                        // granteeName.
                                        destGranteeName = dmp.getReplacementValueIndirect("Principal", "SID", granteeName, "SID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                        destGranteeType = dmp.getReplacementValueIndirect("Principal", "SID", granteeName, "PrincipalType"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                    }
                                    catch (MappingException e2)
                                    {
                                        // Last attempt: the grantee name may hold the DisplayName.

                                        try
                                        {
                                            // The retry flag is cleared before the final tier,
                                            // because nothing follows it.
                                            dmp.setNoFailWillRetry(false);
                                            destGranteeName = dmp.getReplacementValueIndirect("Principal", "DisplayName", granteeName, "DisplayName");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
                                            destGranteeType = dmp.getReplacementValueIndirect("Principal", "DisplayName", granteeName, "PrincipalType");  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$//$NON-NLS-4$
                                        }
                                        catch (MappingException e3)
                                        {
                                            // Rethrows the failure from the first (ShortName)
                                            // tier, whichever tier failed last.
                                            throw e;
                                        }
                                    }
                                }
                            }
                            // A null or empty replacement leaves the entry unchanged, including
                            // its granteeType.
                            if (destGranteeName != null && !destGranteeName.isEmpty())
                            {
                                permission.put("granteeName", destGranteeName); //$NON-NLS-1$

                                // Translate the mapped principal type 0/1 to the content values 2000/2001.
                                if (destGranteeType != null)
                                {
                                    // For example, a mapped type "0" is written as "2000" and "1"
                                    // as "2001". Other values are written as they are.
                                    destGranteeType = (destGranteeType.equals("0")) ? "2000" :  //$NON-NLS-1$ //$NON-NLS-2$
                                                        (destGranteeType.equals("1")) ? "2001" : destGranteeType;  //$NON-NLS-1$ //$NON-NLS-2$
                                    // granteeType is written only when the replacement name was
                                    // also written.
                                    permission.put("granteeType", destGranteeType); //$NON-NLS-1$
                                }
                            }
                        }
                    }
                    catch (JSONException e)
                    {
                        // JSON write failures abort the operation.
                        throw new AbortOperationException(e);
                    }
                    finally
                    {
                        // Resets the retry flag whether the conversion succeeded, was skipped or
                        // failed.
                        dmp.setNoFailWillRetry(false);
                    }               }
                // Non-JSONObject matches are returned unchanged.
                return matchingNodeInContent;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
                // Only principal maps, and only JSONObject permission entries, are registered.
                if ((op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) && (matchingNodeInContent instanceof JSONObject))
                {
                    JSONObject permission = (JSONObject)matchingNodeInContent;
                    String granteeNameStr = permission.optString("granteeName").trim();  //$NON-NLS-1$
                    IRegistry reg = op.getRegistry();

                    // Immutable principals are left out of the source principal map.
                    if (!reg.isPrincipalImmutable(granteeNameStr))
                    {
                        String granteeTypeStr = permission.optString("granteeType").trim();  //$NON-NLS-1$
                        if (granteeTypeStr != null)
                        {
                            // For example, "2000" is registered as "0" and "2001" as "1". Any
                            // other value, including an empty string, passes through unchanged.
                            granteeTypeStr = (granteeTypeStr.equals("2000")) ? "0" :  //$NON-NLS-1$ //$NON-NLS-2$
                                                granteeTypeStr.equals("2001") ? "1" : granteeTypeStr; //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        // The JSON entry carries only a name, so the SID slot is null and the name
                        // is used for the name, third and display name slots.
                        reg.registerSourcePrincipal(null, granteeNameStr, granteeNameStr, granteeNameStr, granteeTypeStr);
                    }
                }
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        // Both permissions and templatePermissions arrays share this adaptor.
        contentMappers.add(new ProcessPermissionsInJSON(expPermissions, expTemplatePermissions));

        @SuppressWarnings("serial")
        class ProcessTargetRepositoryIdInJSON extends JSONContentAdaptor
        {
            /**
             * The target repository id is matched but returned unchanged, and all other phases do
             * nothing.
             */
            public ProcessTargetRepositoryIdInJSON(JSONPathExpression... exp)
            {
                super(exp);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws AbortOperationException, MappingException
            {
                return matchingNodeInContent;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        contentMappers.add(new ProcessTargetRepositoryIdInJSON(expTargetRepositoryID));

        @SuppressWarnings("serial")
        class WorkflowDefinitionIdInJSON extends JSONContentAdaptor
        {
            /**
             * The workflow id passes through conversion unchanged. Its existence check is done by
             * the DependencyInJSON bound to the same path further down.
             */
            public WorkflowDefinitionIdInJSON(JSONPathExpression... exp)
            {
                super(exp);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws AbortOperationException, MappingException
            {
                return matchingNodeInContent;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        contentMappers.add(new WorkflowDefinitionIdInJSON(expWorkflowDefinitionID));

        @SuppressWarnings("serial")
        class FolderDependencyInJSON extends JSONContentAdaptor
        {
            /**
             * Shares the folder path with ProcessObjectIdInJSON. This adaptor does only import
             * validation and dependency collection, and returns null from conversion.
             */
            public FolderDependencyInJSON(JSONPathExpression exp)
            {
                super(new JSONPathExpression[] { exp });
            }

            /**
             * Same construction as FolderDependencyInContent.getObject, here with the class name
             * taken from the content.
             */
            protected IndependentlyPersistableObject getObject(ObjectStore objectStore, String objectClassName, Id objectId)
            {
                return Factory.Folder.getInstance(objectStore, objectClassName, objectId);
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws MappingException, AbortOperationException
            {
                return null;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
            }

            /**
             * Expects the three-part "class,objectStore,id" form. Anything else is only logged at
             * debug level and is not counted as a validation error.
             */
            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
                if (matchingNodeInContent instanceof String)
                {
                    String[] objectId = ((String)matchingNodeInContent).trim().split(","); //$NON-NLS-1$

                    // A value with exactly three parts is checked. For example, "Folder,OS1,X"
                    // looks up id X of class Folder in object store OS1.
                    if (objectId.length==3)
                    {
                        // The JSON reference holds no object name, so an empty name is passed and
                        // shown in any message.
                        String objectName = ""; //$NON-NLS-1$
                        InstanceData instanceData = (InstanceData)op.getInstanceData();

                        try
                        {
                            // The object store part is used untrimmed, unlike in
                            // ProcessObjectIdInJSON.
                            ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
                            // Arguments map the parts as id = objectId[2] and class = objectId[0].
                            op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName, "EntryTemplate", //$NON-NLS-1$
                                                         objectId[2], objectName, objectId[0], null);
                        }
                        catch (ValidationException ex)
                        {
                            // A missing folder becomes a collected message with the fixed label
                            // "Folder", the id part and the object store part.
                            instanceData.currentValidationErrors.add(NLS.bind(Messages.EntryTemplateModule_11, new Object[] { "Folder", objectName, //$NON-NLS-1$
                                                                                                                              objectId[2],
                                                                                                                              objectId[1] }));
                        }
                    }
                    else
                    {
                        // Reached when the String does not split into exactly three parts.
                        op.getLogger().debug("Invalid folder OID in EntryTemplate validateImport: {0}", //$NON-NLS-1$
                                             new String[] { matchingNodeInContent.toString() });
                    }
                }
                else
                {
                    // Reached for non-String matches.
                    op.getLogger().debug("Invalid folder OID in EntryTemplate validateImport: {0}", //$NON-NLS-1$
                                         new String[] { matchingNodeInContent.toString() });
                }
            }

            /**
             * Builds the folder from the three parts and appends it to the hidden dependency list.
             * Malformed values are only logged.
             */
            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
                if (matchingNodeInContent instanceof String)
                {
                    String[] objectId = ((String)matchingNodeInContent).trim().split(","); //$NON-NLS-1$
                    if (objectId.length==3)
                    {
                        ObjectStore objectStore = op.retrieveObjectStore(objectId[1]);
                        // The id part is not trimmed before it is parsed with new Id(...).
                        IndependentlyPersistableObject object = getObject(objectStore, objectId[0], new Id(objectId[2]));
                        op.getHiddenDependencyList().add(object);
                    }
                    else
                    {
                        op.getLogger().debug("Invalid folder OID in EntryTemplate findMissingDependencies: {0}", //$NON-NLS-1$
                                             new String[] { matchingNodeInContent.toString() });
                    }
                }
                else
                {
                    op.getLogger().debug("Invalid folder OID in EntryTemplate findMissingDependencies: {0}", //$NON-NLS-1$
                                         new String[] { matchingNodeInContent.toString() });
                }
            }
        }
        // Registered after ProcessObjectIdInJSON on the same folder path.
        contentMappers.add(new FolderDependencyInJSON(expFolderOID));

        @SuppressWarnings("serial")
        class DependencyInJSON extends JSONContentAdaptor
        {
            private String objectClassName;

            /**
             * Checks a single-id JSON reference of the given class. Only validateImport does
             * anything.
             */
            public DependencyInJSON(JSONPathExpression exp, String objectClassName)
            {
                super(new JSONPathExpression[] { exp });
                this.objectClassName = objectClassName;
            }

            @Override
            public Object convertContent(IDeploymentOpConvertIPO op, Object matchingNodeInContent)
                    throws MappingException, AbortOperationException
            {
                return null;
            }

            @Override
            public void createHalfMap(IDeploymentOpCreateHalfMapIPO op, Object matchingNodeInContent)
                    throws AbortOperationException
            {
            }

            @Override
            public void validateImport(IDeploymentOpValidationIPO op, Object matchingNodeInContent)
            {
                if (matchingNodeInContent instanceof String)
                {
                    // Surrounding whitespace is dropped before the emptiness check, so a value of
                    // spaces only is skipped.
                    String objectId = ((String)matchingNodeInContent).trim();
                    // The ID element is not required, so only validate if there is a value.

                    if (!objectId.isEmpty())
                    {
                        String objectName = ""; //$NON-NLS-1$
                        InstanceData instanceData = (InstanceData)op.getInstanceData();
                        // JSON ids carry no object store, so the store is taken from the entry
                        // template's own object reference.
                        IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
                        String objectStoreName = ipo.getObjectReference().getObjectStoreIdentity();
                        try
                        {
                            ObjectStore objectStore = op.retrieveObjectStore(objectStoreName);
                            // The object name is empty here too, since the JSON holds only the id.
                            op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName, "EntryTemplate", //$NON-NLS-1$
                                                         objectId, objectName, objectClassName, null);
                        }
                        catch (ValidationException ex)
                        {
                            // The collected message names the class this adaptor was constructed
                            // with and the template's own object store.
                            instanceData.currentValidationErrors.add(NLS.bind(Messages.EntryTemplateModule_11, new Object[] { objectClassName,
                                                                                                                              objectName, objectId,
                                                                                                                              objectStoreName }));
                        }
                    }
                }
                else
                {
                    // Non-String matches are logged with the class name and not treated as
                    // validation errors.
                    op.getLogger().debug("Invalid {0} ID in EntryTemplate validateImport: {1}", //$NON-NLS-1$
                                         new String[] { objectClassName, matchingNodeInContent.toString() });
                }
            }

            @Override
            public void findMissingDependencies(IDeploymentOpExportIPO op, Object matchingNodeInContent)
            {
            }
        }
        // The addClassName, securityPolicy and workflow paths each get an existence check under
        // their own class name.
        contentMappers.add(new DependencyInJSON(expAddClassName, "ClassDefinition")); //$NON-NLS-1$
        contentMappers.add(new DependencyInJSON(expSecurityPolicyID, "SecurityPolicy")); //$NON-NLS-1$
        contentMappers.add(new DependencyInJSON(expWorkflowDefinitionID, "WorkflowDefinition")); //$NON-NLS-1$

        return contentMappers;
    }

    /**
     * Leaves all content handling to the transfer object.
     */
    public void processContentTransfer(IContentTransferData contentXfr) throws MappingException, AbortOperationException
    {
        contentXfr.processContent();
    }

    /**
     * The same "EntryTemplate" label is used as the object type in the validation calls above.
     */
    public String getDescriptiveName()
    {
        return "EntryTemplate"; //$NON-NLS-1$
    }

    /**
     * A new vector with the single name "EntryTemplate" is built on each call.
     */
    public Vector<String> getObjectNamesForRetrievalAndConversion()
    {
        Vector<String> names = new Vector<String>();
        names.add("EntryTemplate"); //$NON-NLS-1$
        return names;
    }

    /**
     * Export and analysis use the same single object name as retrieval and conversion.
     */
    public Vector<String> getObjectNamesForExportAndAnalysis()
    {
        return getObjectNamesForRetrievalAndConversion();
    }

    /**
     * Converts the TargetObjectStoreName property and then the content. Content conversion runs
     * even when the object has no properties.
     */
    public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException
    {
        IDataMapProcessor dmp = op.getDataMapProcessor();
        IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();

        // Must come before prepareForProcessing and before the content adaptors, which read this
        // object back from the operation.
        op.setInstanceData(new InstanceData());

        Properties props = prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());

        if (props != null)
        {
            String name;

            // The name is used only for logging here, with the same Name, then DocumentTitle, then
            // default order as prepareForProcessing.
            if (props.isPropertyPresent("Name")) //$NON-NLS-1$
            {
                name = props.getStringValue("Name"); //$NON-NLS-1$
            }
            else if (props.isPropertyPresent(EntryTemplatePropertyNames.DOCUMENT_TITLE))
            {
                name = props.getStringValue(EntryTemplatePropertyNames.DOCUMENT_TITLE);
            }
            else
            {
                name = Messages.EntryTemplateModule_1;
            }
            String id = ipo.getObjectReference().getObjectIdentity();
            IDeploymentLogger logger = op.getLogger();
            logger.info(Messages.EntryTemplateModule_3, new String[] { name, id });

            // The property is tried against the object store map's Name, SymbolicName and ID
            // columns in turn. The retry flag stays set until the last try.
            try
            {
                dmp.setNoFailWillRetry(true);
                dmp.convertValue(props, EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME, "ObjectStore", "Name"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            catch (MappingException me1)
            {
                // Each failed tier is logged at debug level with the template name and id before
                // the next tier is tried.
                logger.debug("Failed to convert TargetObjectStoreName property by Name for Entry Template: "+name+" with Id: "+id, new String[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                try
                {
                    dmp.convertValue(props, EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME, "ObjectStore", "SymbolicName"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                catch (MappingException e)
                {
                    logger.debug("Failed to convert TargetObjectStoreName property by SymbolicName for Entry Template: "+name+" with Id: "+id, new String[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    try
                    {
                        dmp.setNoFailWillRetry(false);
                        // The flag is cleared before this last tier, because nothing follows it.
                        dmp.convertValue(props, EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME, "ObjectStore", "ID"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    }
                    catch (MappingException e1)
                    {
                        logger.debug("Failed to convert TargetObjectStoreName property by ID for Entry Template: "+name+" with Id: "+id, new String[0]); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // When all three tiers fail, the first (Name) failure is rethrown, so the
                        // conversion stops before any content is processed.
                        throw me1;
                    }
                }
            }
            finally
            {
                // Clears the flag on success and on failure.
                dmp.setNoFailWillRetry(false);
            }


        }

        // Converts the XML or JSON content through the adaptors from getContentAdaptors.
        op.processContentElements(this);
    }

    /**
     * Only principal and object store maps process anything. For other map types no InstanceData
     * is set and content is not visited.
     */
    public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException, AbortOperationException
    {
        Properties props = null;
        // props stays null for other map types, which also skips the target object store block
        // below.
        if ((op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) || (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE))
        {
            op.setInstanceData(new InstanceData());
            props = prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());
            op.processContentElements(this);
        }
        // If there is object store map collect the target object store property as well
        if ((op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) && (props != null))
        {
            // Like the content adaptors, this treats a value that Id.isId accepts as an id and
            // anything else as a name. A name is passed in both the third and fourth slots.
            String objectStoreName = props.getStringValue(EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME);
            if ((objectStoreName != null) && (!objectStoreName.isEmpty()))
            {
                IRegistry reg = op.getRegistry();
                if (reg != null)
                {
                    // if this is an id, add it as ours'. Else it's a name.

                    if (Id.isId(objectStoreName))
                        reg.registerObjectStore("", objectStoreName, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    else
                        reg.registerObjectStore("", "", objectStoreName, objectStoreName); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                }
            }
        }
    }

    /**
     * Checks the target object store and target class, then the content references. All problems
     * are gathered in InstanceData and reported in one exception at the end.
     */
    public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException, AbortOperationException
    {
        InstanceData instanceData = new InstanceData();
        op.setInstanceData(instanceData);

        try
        {
            // Fills in the template id and name that every collected message and
            // verifyRelatedObjectExists call refers to.
            prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());
            IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();

            // Validate the target object store and target class.

            Properties props = ipo.getProperties();
            // The property value is used as an object store identifier. A missing or empty value
            // skips the check entirely, and content is still validated afterwards.
            if (props.isPropertyPresent(EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME))
            {
                String objectStoreId = props.getStringValue(EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME);
                if ((objectStoreId != null) && (!objectStoreId.isEmpty()))
                {
                    // A null store is reported as a collected error, and the target class check is
                    // skipped because there is no store to look in.
                    ObjectStore objectStore = op.retrieveObjectStore(objectStoreId);
                    if (objectStore != null)
                    {
                        if (props.isPropertyPresent(EntryTemplatePropertyNames.TARGET_OBJECT_CLASS_ID))
                        {
                            // The class id is checked only when it is present and its string form
                            // is non-empty.
                            Id classId = props.getIdValue(EntryTemplatePropertyNames.TARGET_OBJECT_CLASS_ID);
                            if ((classId != null) && (!classId.toString().isEmpty()))
                            {
                                try
                                {
                                    op.verifyRelatedObjectExists(objectStore, instanceData.currentObjectID, instanceData.currentObjectName,
                                                                 "EntryTemplate", classId.toString(), null, "ClassDefinition", null); //$NON-NLS-1$ //$NON-NLS-2$
                                }
                                catch (ValidationException ex)
                                {
                                    // Reported with the label "ClassDefinition", an empty name,
                                    // the class id and the object store value.
                                    instanceData.currentValidationErrors.add(NLS.bind(Messages.EntryTemplateModule_11, new Object[] { "ClassDefinition", //$NON-NLS-1$
                                                                                                                                      "", //$NON-NLS-1$
                                                                                                                                      classId,
                                                                                                                                      objectStoreId }));
                                }
                            }
                        }
                    }
                    else
                    {
                        // For an object store that cannot be found, the same value fills both the
                        // id and object store positions of the message.
                        instanceData.currentValidationErrors.add(NLS.bind(Messages.EntryTemplateModule_11, new Object[] { "ObjectStore", "", //$NON-NLS-1$ //$NON-NLS-2$
                                                                                                                          objectStoreId,
                                                                                                                          objectStoreId }));
                    }
                }
            }

            // Validate the content nodes.

            op.processContentElements(this);
        }
        catch (MappingException ex)
        {
            // MappingException from the content adaptors is turned into an abort rather than a
            // validation error.
            throw new AbortOperationException(ex);
        }

        // For example, two collected errors give the header from EntryTemplateModule_10 followed
        // by "\n" plus the first error and "\n" plus the second error.
        if (instanceData.currentValidationErrors.size() > 0)
        {
            StringBuffer validationErrors = new StringBuffer();

            validationErrors.append(NLS.bind(Messages.EntryTemplateModule_10, new Object[] { instanceData.currentObjectName,
                                                                                             instanceData.currentObjectID }));
            for (String validationError : instanceData.currentValidationErrors)
                validationErrors.append("\n").append(validationError); //$NON-NLS-1$

            // Thrown with type OTHER under the template's own id and name, with the joined text as
            // the message.
            throw new ValidationException(ValidationException.ExceptionType.OTHER, instanceData.currentObjectID, instanceData.currentObjectName,
                                   "EntryTemplate", null, null, null, null, //$NON-NLS-1$
                                   validationErrors.toString(), null);
        }

        // Don't need the validation error list any more.
        instanceData.currentValidationErrors = null;
    }

    /**
     * Adds the target class definition and all content references to the export's hidden
     * dependency list.
     */
    public void findHiddenDependencies(IDeploymentOpExportIPO op) throws AbortOperationException
    {
        op.setInstanceData(new InstanceData());

        try
        {
            prepareForProcessing(op.getDeploymentDataIPO(), (InstanceData)op.getInstanceData(), op.getLogger());
            IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();

            // Add the target ClassDefinition to the hidden dependency list.

            Properties props = ipo.getProperties();
            // Both target properties must be present before the class definition is added.
            if (props.isPropertyPresent(EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME) && props.isPropertyPresent(EntryTemplatePropertyNames.TARGET_OBJECT_CLASS_ID))
            {
                String objectStoreId = props.getStringValue(EntryTemplatePropertyNames.TARGET_OBJECT_STORE_NAME);
                if ((objectStoreId != null) && (!objectStoreId.isEmpty()))
                {
                    ObjectStore objectStore = op.retrieveObjectStore(objectStoreId);
                    if (objectStore != null)
                    {
                        Id classId = props.getIdValue(EntryTemplatePropertyNames.TARGET_OBJECT_CLASS_ID);
                        // A null class id adds nothing. An empty one is not filtered out here,
                        // unlike in validateImport.
                        if (classId != null)
                        {
                            // The class definition is built from the target store and the class
                            // id, with no class name.
                            IndependentlyPersistableObject object = Factory.ClassDefinition.getInstance(objectStore, classId);
                            op.getHiddenDependencyList().add(object);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure while collecting the target class is logged at debug level and
            // swallowed, so content dependencies are still collected below.
            op.getLogger().debug("Exception in EntryTemplateModule.FindHiddenDependencies: {0}", new String[]{ex.getLocalizedMessage()}); //$NON-NLS-1$
        }

        try
        {
            // Content adaptors run after the property check whether or not it succeeded. Mapping
            // failures here abort the export.
            op.processContentElements(this);
        }
        catch (MappingException ex)
        {
            throw new AbortOperationException(ex);
        }
    }

    /**
     * Fills InstanceData with the template's id and display name, logs them, and returns the
     * properties. The returned value may be null when the object has none.
     */
    private Properties prepareForProcessing(IDeploymentDataIPO op, InstanceData instanceData, IDeploymentLogger logger)
    {
        IndependentlyPersistableObject ipo = op.getIndependentlyPersistableObject();
        instanceData.currentObjectID = ipo.getObjectReference().getObjectIdentity();
        // The default name from EntryTemplateModule_1 stays when neither a Name nor a
        // DocumentTitle property is present.
        instanceData.currentObjectName = Messages.EntryTemplateModule_1;

        Properties props = ipo.getProperties();
        if (props != null)
        {
            // Name wins over DocumentTitle when both are present.
            if (props.isPropertyPresent("Name")) //$NON-NLS-1$
                instanceData.currentObjectName = props.getStringValue("Name"); //$NON-NLS-1$
            else if (props.isPropertyPresent("DocumentTitle"))  //$NON-NLS-1$
                instanceData.currentObjectName = props.getStringValue("DocumentTitle"); //$NON-NLS-1$
        }

        // Logged with the same message key that convertData uses.
        logger.info(Messages.EntryTemplateModule_3, new String[] { instanceData.currentObjectName, instanceData.currentObjectID });

        // Callers check for null before reading properties, except validateImport and
        // findHiddenDependencies, which read the properties again from the object itself.
        return props;
    }


}
