package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.SubscribableClassDefinition;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.deployment.rcp.Messages;

import java.util.Iterator;

public class BackgrndSrchTemplatesNode extends GCDNode {

	public BackgrndSrchTemplatesNode(DataDesignNode p)
	{
		super(p, ViewFilter.EXPLORER);
		this.name = Messages.BackgrndSrchTemplatesNode_0;
	}

	public void loadChildren()
	{
		// Matches instantiable classes whose superclass is the first definition, or any class
		// whose superclass is the second. AND binds tighter than OR, so AllowsInstances applies
		// only to the first branch.
		SearchSQL sql = new SearchSQL("SELECT * FROM [ClassDefinition] WHERE ([AllowsInstances] = TRUE AND [SuperclassDefinition] = Object('{262F4576-9E44-48D5-A0CA-23DB1D04CB11}') OR  \t[SuperclassDefinition] = Object('{6BCCB589-41F4-CF6B-9742-45E200300000}') )");
		SearchScope scope = new SearchScope(os);
		IndependentObjectSet indObjSet =
			scope.fetchObjects(sql, null, null, false);
		// A null result set leaves the folder empty. Otherwise each result becomes a
		// BackgrndSrchTemplateNode after a cast to SubscribableClassDefinition.
		if (indObjSet != null) {
			Iterator it = indObjSet.iterator();
			while (it.hasNext()) {
				children.add(new BackgrndSrchTemplateNode(this, (SubscribableClassDefinition)it.next()));
			}
		}
	}

}
