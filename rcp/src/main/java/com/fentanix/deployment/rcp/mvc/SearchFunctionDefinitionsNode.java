/*
 * Explorer node under the event actions and processes node. When loaded, it fetches every
 * CmSearchFunctionDefinition in the object store with a query that sets no time limit option and
 * adds one SrchFunctDefinitionNode child per result.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.core.CmSearchFunctionDefinitionImpl;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

/*
 * Search Function Definitions node.
 */
public class SearchFunctionDefinitionsNode extends GCDNode 
{
	public SearchFunctionDefinitionsNode(EventActionsProcessesNode parent) 
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.SrchFunctDefinitionsNode_0; 
	}

	public void loadChildren() 
	{

		SearchSQL sql = new SearchSQL("SELECT * FROM [CmSearchFunctionDefinition]");
		SearchScope scope = new SearchScope(os);
		// Nothing here catches exceptions, so a failed query propagates to whoever triggered the
		// load.
		IndependentObjectSet indObjSet = scope.fetchObjects(sql, null, null, false);
		if(indObjSet != null)
		{
			Iterator it = indObjSet.iterator();
			while(it.hasNext())
			{
				// Each result is cast to CmSearchFunctionDefinitionImpl. A result of another type
				// throws and leaves a partial child list.
				SrchFunctDefinitionNode sfdn = new SrchFunctDefinitionNode(this, (CmSearchFunctionDefinitionImpl)it.next());
				children.add(sfdn);
			}
		}
	}
}
