/*
 * Result-view leaf node for a single sweep object, such as a sweep job, policy, action, queue
 * sweep or policy-controlled sweep. setStuff, run by the constructor, copies the metadata of
 * recognised types into fields up front. The getters then go through doMethod, which returns a
 * field's cached value or, when it is null, calls the same-named no-argument method on the wrapped
 * object by reflection and caches the result. getOIID joins the object, class and object store
 * identities into one string, and reflection failures are printed to standard error, leaving the
 * value null.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweepAction;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.lang.reflect.Method;
import java.util.Date;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

public class SweepInstance extends OtherNode
{
    /**
     * Passed as the parameter-type array to getMethod, where null is treated as an empty array, so
     * only no-argument methods are looked up.
     */
    static final Class<?>[] nullClass = null;

    private ClassDescription classDescription = null;

    private String className = null;

    private String creator = null;

    private Date dateCreated = null;

    private Date dateLastModified = null;

    private Id id = null;

    private String lastModifier = null;

    /**
     * The wrapped sweep object whose methods doMethod invokes; setStuff assigns it in the
     * constructor.
     */
    private IndependentObject obj = null;

    private ObjectReference objectReference = null;

    /**
     * Default constructor.
     * @param parent The parent for your inclusion in the
     *               hybrid viewer.
     * @param obj The object that will be represented
     *            by this node.
     */
    public SweepInstance(GCDNode parent, IndependentObject obj)
    {
        super(parent, ViewFilter.RESULT);

        // Fills the cached fields from the object straight away, so later getter calls on a
        // recognised type need no reflection.
        setStuff(obj);

    } // SweepInstance(GCDNode parent, IndependentObject obj)

    /**
     * doException -- Processes any exceptions caught within the context of
     *                a Reflect'd method.
     * @param e  The Exception caught.
     */
    private void doExp(Exception e)
    {
        // Builds the same text that the tree nodes show in error dialogs but prints it to standard
        // error, so a failed lookup does not interrupt the display.
        String msg = String.format("%s : %s",
            Messages.SharedLabel_Deployment_Manager,
            NLS.bind(Messages.RootFolderNode_1,
                e.getLocalizedMessage()));
        System.err.println(msg);
    } // doExp()

    /**
     * doMethod -- Calls a method on the customXXX object.
     * @param methodName The method name the execute on the customXXX object.
     * @param param The previous result from the prior invocation of the method.
     * @return An object representing the result of the method.
     */
    private Object doMethod(String methodName, Object param)
    {
        Object ret = param;

        // A non-null param is returned unchanged, which makes each getter a cache. A null result
        // is not cached, so the reflective call repeats on every later call until it yields a
        // value; if the method is missing or throws, the error goes to doExp and null comes back.
        if (ret == null)
        {
            try
            {
                Method method = this.obj.getClass().getMethod(methodName,
                    nullClass);
                ret = method.invoke(this.obj);
            } // try
            catch (Exception e)
            {
                doExp(e);
            } // catch
        } // if

        return ret;
    } // doMethod()

    @Override
    public String get_Creator()
    {
        // Each getter writes doMethod's result back into its field, so the first non-null value
        // sticks; for example, a creator set by setStuff is returned with no reflective call.
        this.creator = (String) doMethod("get_Creator", this.creator);
        return this.creator;
    } // get_Creator()

    @Override
    public Date get_DateCreated()
    {
        this.dateCreated = (Date) doMethod("get_DateCreated", this.dateCreated);
        return this.dateCreated;
    } // get_DateCreated()

    @Override
    public Date get_DateLastModified()
    {
        this.dateLastModified = (Date) doMethod("get_DateLastModified",
            this.dateLastModified);
        return this.dateLastModified;
    } // get_DateLastModified()

    @Override
    public Id get_Id()
    {
        this.id = (Id) doMethod("get_Id", this.id);
        return this.id;
    } // get_Id()

    @Override
    public String get_LastModifier()
    {
        this.lastModifier = (String) doMethod("get_LastModifier",
            this.lastModifier);
        return this.lastModifier;
    } // get_LastModifier()

    /**
     * Returns -1 for every sweep instance, whatever its type.
     */
    @Override
    public int getCategory()
    {
        return -1;
    } // getCategory()

    /**
     * The reflective path serves wrapped objects that setStuff did not recognise, whose class
     * description therefore starts out null.
     */
    private ClassDescription getClassDescription()
    {
        this.classDescription = (ClassDescription) doMethod(
            "get_ClassDescription", this.classDescription);
        return this.classDescription;
    } // getClassDescription()

    private String getClassName()
    {
        ClassDescription cdf = getClassDescription();
        // Re-reads the display name from the class description on each call, replacing any cached
        // className.
        this.className = cdf.get_DisplayName();
        return this.className;
    } // getClassName()

    /**
     * Retrieve the custom object icon representing this node.
     * @param object The object being processed.
     * @return the Icon left of the name in the tree control tableau.
     */
    @Override     
    public ImageDescriptor getImageDescriptor(Object object)
    {
        return Plugin.getImageDescriptor("res/icons/CustomObject.ico");

    } // getImageDescriptor()

    @Override
    public String getName()
    {
        // The label falls back in two steps: first the display name through reflection, then the
        // Id's string form when the name is still null or empty.
        if (this.name == null || this.name.length() == 0)
        {
            this.name = (String) doMethod("get_DisplayName", this.name);
        } // if

        if (this.name == null || this.name.length() == 0)
        {
            this.name = get_Id().toString();
        } // if

        return this.name;
    } // getName()

    private ObjectReference getObjectReference()
    {
        // Cached like the getters; getOIID reads the object and object store identities from this
        // reference.
        this.objectReference = (ObjectReference) doMethod("getObjectReference",
            this.objectReference);

        return this.objectReference;
    } // getObjectReference()

    /**
     * Get the object identity for this object.
     * @return the object identity as a string.
     */
    @Override
    public String getOIID()
    {
        String oiid = null;

        // Each identity string loses its first and last character before being joined, so a value
        // such as "{abc}" contributes "abc". The result is
        // fnce:?objectId=...&classId=...&objectStore=... with the three stripped values in that
        // order.
        ObjectReference objRef = getObjectReference();
        String objId = objRef.getObjectIdentity();
        String classId = getClassDescription().get_Id().toString();
        String osId = objRef.getObjectStoreIdentity();

        oiid = "fnce:?objectId="+objId.substring(1, objId.length()-1)+
               "&classId="+classId.substring(1, classId.length()-1)+
               "&objectStore="+osId.substring(1, osId.length()-1);
        
        return oiid;
    } // getOIID()

    /**
     * Set up the state of your node.
     * @param obj The sweep object represented by this node.
     */
    private void setStuff(IndependentObject obj)
    {
        CmSweepJob sweepJob;
        CmSweepPolicy sweepPolicy;
        CmSweepAction sweepAction;
        CmQueueSweep queueSweep;
        CmPolicyControlledSweep policyControlledSweep;

        this.obj = obj;
        // Sweep instances are always leaves, and their containment name is the label of the parent
        // node.
        this.hasChildren = false;
        this.containmentName = this.parent.getName();

        // The checks run in this order and only the first matching type is copied. An object of
        // any other type leaves every cached field null, so the getters fetch those values through
        // reflection instead.
        if (obj instanceof CmSweepJob)
        {
            sweepJob = (CmSweepJob) obj;
            this.classDescription = sweepJob.get_ClassDescription();
            this.className = this.classDescription.get_DisplayName();
            this.creator = sweepJob.get_Creator();
            this.dateCreated = sweepJob.get_DateCreated();
            this.dateLastModified = sweepJob.get_DateLastModified();
            this.id = sweepJob.get_Id();
            this.lastModifier = sweepJob.get_LastModifier();
            this.name = sweepJob.get_DisplayName();
            this.objectReference = sweepJob.getObjectReference();
        } // if
        else if (obj instanceof CmSweepPolicy)
        {
            sweepPolicy = (CmSweepPolicy) obj;
            this.classDescription = sweepPolicy.get_ClassDescription();
            this.className = this.classDescription.get_DisplayName();
            this.creator = sweepPolicy.get_Creator();
            this.dateCreated = sweepPolicy.get_DateCreated();
            this.dateLastModified = sweepPolicy.get_DateLastModified();
            this.id = sweepPolicy.get_Id();
            this.lastModifier = sweepPolicy.get_LastModifier();
            this.name = sweepPolicy.get_DisplayName();
            this.objectReference = sweepPolicy.getObjectReference();
        } // else if
        else if (obj instanceof CmSweepAction)
        {
            sweepAction = (CmSweepAction) obj;
            this.classDescription = sweepAction.get_ClassDescription();
            this.className = this.classDescription.get_DisplayName();
            this.creator = sweepAction.get_Creator();
            this.dateCreated = sweepAction.get_DateCreated();
            this.dateLastModified = sweepAction.get_DateLastModified();
            this.id = sweepAction.get_Id();
            this.lastModifier = sweepAction.get_LastModifier();
            this.name = sweepAction.get_DisplayName();
            this.objectReference = sweepAction.getObjectReference();
        } // else if
        else if (obj instanceof CmQueueSweep)
        {
            queueSweep = (CmQueueSweep) obj;
            this.classDescription = queueSweep.get_ClassDescription();
            this.className = this.classDescription.get_DisplayName();
            this.creator = queueSweep.get_Creator();
            this.dateCreated = queueSweep.get_DateCreated();
            this.dateLastModified = queueSweep.get_DateLastModified();
            this.id = queueSweep.get_Id();
            this.lastModifier = queueSweep.get_LastModifier();
            this.name = queueSweep.get_DisplayName();
            this.objectReference = queueSweep.getObjectReference();
        } // else if
        else if (obj instanceof CmPolicyControlledSweep)
        {
            policyControlledSweep = (CmPolicyControlledSweep) obj;
            this.classDescription = policyControlledSweep.get_ClassDescription();
            this.className = this.classDescription.get_DisplayName();
            this.creator = policyControlledSweep.get_Creator();
            this.dateCreated = policyControlledSweep.get_DateCreated();
            this.dateLastModified = policyControlledSweep.get_DateLastModified();
            this.id = policyControlledSweep.get_Id();
            this.lastModifier = policyControlledSweep.get_LastModifier();
            // Policy-controlled sweeps take their label from the Id's string form instead of a
            // display name.
            this.name = this.id.toString();
            this.objectReference = policyControlledSweep.getObjectReference();
        } // else if

    } // setStuff(IndependentObject obj)

} // class SweepInstance
