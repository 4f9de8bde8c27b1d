/*
 * Explorer folder that groups the store's root class definitions that sit outside the main
 * categories. On expansion it walks the root classes once. Four abstract roots get their own
 * folder nodes, names in a fixed allow-list get an OtherClassNode, and every other root class is
 * skipped.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.deployment.rcp.Messages;

import java.util.HashSet;
import java.util.Iterator;

public class OtherClassesNode extends GCDNode
{
	/**
	 * Shared by all instances; init adds the names again on every construction, which leaves the
	 * set unchanged because a HashSet ignores duplicate names.
	 */
	private static HashSet<String> includeClassDef = new HashSet<String>(); 
	
	private static void init()
	{
		includeClassDef.add("ClassSubscription");
		includeClassDef.add("CmContentConversionAction");
		includeClassDef.add("Event");
		includeClassDef.add("EventAction");
		includeClassDef.add("CmHold");
		includeClassDef.add("CmHoldRelationship");
		includeClassDef.add("InstanceSubscription");
		includeClassDef.add("Link");
		includeClassDef.add("CmRecoveryBin");
		includeClassDef.add("ReferentialContainmentRelationship");
		includeClassDef.add("CmRole");
		includeClassDef.add("CmRoleMembershipAction");
		includeClassDef.add("CmSweep");
		includeClassDef.add("CmSweepAction");
		includeClassDef.add("CmSweepPolicy");
		includeClassDef.add("CmSweepRelationship");
		includeClassDef.add("CmSweepResult");
		includeClassDef.add("CmTask");
		includeClassDef.add("CmTextIndexingPreprocessorAction");
		includeClassDef.add("CmThumbnail");
	}
	
	@Override
	public void loadChildren()
	{
		{
			ClassDefinitionSet rootClasses = os.get_RootClassDefinitions();
			// A null root class set leaves the folder empty.
			if (rootClasses != null)  
			{
				Iterator<?> i = rootClasses.iterator(); 
				while (i.hasNext())
				{
					ClassDefinition cdf = (ClassDefinition)i.next();
					String name = cdf.get_SymbolicName();
					// Matching is on the exact, case-sensitive symbolic name. For example, a root
					// named CmHold matches none of the four abstract names, so it reaches the
					// allow-list check and gets an OtherClassNode.
					if (name.equals("CmAbstractPersistable"))
				    {
				    	children.add(new AbsPersistNode(this));
				    }
				    else
				    if (name.equals("CmAbstractQueueEntry"))
				    {
				    	children.add(new AbsQueNode(this));
				    }
				    else
				    if (name.equals("CmAbstractSearchResult"))
				    {
				    	children.add(new AbsSrchResultsNode(this));
				    }
				    else
				    if (name.equals("CmAbstractSequential"))
				    {
				    	children.add(new AbsSeqNode(this));
				    }				    
				    else if (includeClassDef.contains(name))
				    {
				    	OtherClassNode node = new OtherClassNode(this, cdf);
				    	children.add(node);
				    }
				}				
			}
		}
	}
	
	public OtherClassesNode(ClassesNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.OtherClassesNode_0;
		init();
	}
}
