/*
 * Explorer node under a domain node that adds one child per legacy workflow system name. The
 * name-to-list map comes from the domain node at construction, and each child later reads its own
 * list back from it by name.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.Vector;

public class LegacyWorkflowSystemsNode extends GCDNode
{
	private LinkedHashMap<String, Vector<WorkflowSystem>> legacyWorkflowMap = null;

	public Vector<WorkflowSystem> getLegacyWorkflowSytemList(String name)
	{
		// A null map makes every lookup return null.
		if (legacyWorkflowMap != null)
		{
			return(legacyWorkflowMap.get(name));
		}
		return null;
	}
	
	@Override
	public void loadChildren()
	{
		if (legacyWorkflowMap != null)
		{
		    // The map is a LinkedHashMap, so children appear in the map's insertion order; with no
		    // map, no children are added.
		    Set<String> nameSet = legacyWorkflowMap.keySet();
		    Iterator<String> nameIt = nameSet.iterator();
		    while (nameIt.hasNext())
		    {
		    	    String name = nameIt.next();
		        LegacyWorkflowSystemNode node = new LegacyWorkflowSystemNode(this,name);
		        children.add(node);
		    }
		}
	}
	
	public LegacyWorkflowSystemsNode(DomainNode parent)
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.LegacyWorkflowSystemsNode_0; 
		this.dom = parent.getDomain();
		this.legacyWorkflowMap = parent.getLegacyWorkflows();
	}
	
}
