/*
 * Explorer-view grouping node that builds the sweep branch of an object store. It has no object of
 * its own, so getCurrentObject defers to its parent. loadChildren looks up sweep class definitions
 * by symbolic name and adds one SweepNode for each class found, each labelled from the message
 * bundle.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class SweepManagement extends GCDNode
{
	public SweepManagement(ObjectStoreNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		
		name = Messages.SweepManagement_0;
	} // SweepManagement()

    @Override     
    public EngineObject getCurrentObject()
    {
        return this.parent.getCurrentObject();
    }

    private ClassDefinition getSubClass(ClassDefinitionSet set,
        String className)
    {
        // Linear search that returns the first definition in the set whose symbolic name equals
        // className, or null when none matches or the set is empty.
        ClassDefinition ret = null;
        Iterator<?> i = set.iterator();
        while (ret == null && i.hasNext())
        {
            ClassDefinition cdf = (ClassDefinition) i.next();
            if (className.equals(cdf.get_SymbolicName()))
            {
                ret = cdf;
                break;
            } // if
        } // while

        return ret;

    } // getSubClass(className)

    @Override
    public void loadChildren()
	{
        ClassDefinition cdf;
	    SweepNode node;
	    // Sweep policies and sweep actions are found among the root classes; any class the store
	    // lacks is skipped without error.
	    ClassDefinitionSet rootClasses = this.os.get_RootClassDefinitions();
        ClassDefinition sweepPolicyClass = getSubClass(rootClasses,
            "CmSweepPolicy"); // SweepPolicy
        if (sweepPolicyClass != null)
        {
            node = new SweepNode(this, sweepPolicyClass,
                Messages.SweepManagement_2);
            this.children.add(node);
        } // if

        ClassDefinition sweepActionClass = getSubClass(rootClasses,
            "CmSweepAction"); // SweepAction
        if (sweepActionClass != null)
        {
            node = new SweepNode(this, sweepActionClass,
                Messages.SweepManagement_7);
            this.children.add(node);
        } // if
        
        ClassDefinition sweepClass = getSubClass(rootClasses, "CmSweep"); // Sweep
        // The queue sweep, policy-controlled sweep and job classes are looked up only among the
        // immediate subclasses of CmSweep, so none of them appears when CmSweep itself is absent.
        // Children are added in the fixed order policy, action, queue sweep, policy-controlled
        // sweep, jobs.
        if (sweepClass != null)
        {
            ClassDefinitionSet classSet = sweepClass
                .get_ImmediateSubclassDefinitions();
            cdf = getSubClass(classSet, "CmQueueSweep"); // Queue Sweep
            if (cdf != null)
            {
                node = new SweepNode(this, cdf, Messages.SweepManagement_4);
                this.children.add(node);
            } // if

            cdf = getSubClass(classSet, "CmPolicyControlledSweep"); // Policy Controlled
                                                                    // Sweep
            if (cdf != null)
            {
                node = new SweepNode(this, cdf, Messages.SweepManagement_8);
                this.children.add(node);
            } // if

            cdf = getSubClass(classSet, "CmSweepJob"); // Jobs

            if (cdf != null)
            {
                node = new SweepNode(this, cdf, Messages.SweepManagement_6);
                this.children.add(node);
            } // if
        } // if

	} // loadChildren()
	
} // SweepManagement
