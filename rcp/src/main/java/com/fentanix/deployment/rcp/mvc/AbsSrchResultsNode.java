/*
 * Explorer folder placed under an other-classes node. When expanded, it searches this.os for class
 * definitions that allow instances and whose immediate superclass is one fixed definition, and
 * adds an AbsSrchResultNode for each match. Each call to loadChildren runs the search and appends
 * the matches it returns.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class AbsSrchResultsNode extends GCDNode
{
    public AbsSrchResultsNode(OtherClassesNode lookupsNode)
    {
        // The constructor uses the two-argument superclass form, so unlike the class-definition
        // nodes it passes no class name string.
        super(lookupsNode, ViewFilter.EXPLORER); 
        this.name = Messages.AbsSrchResultsNode_0;
    }
    
    private boolean fromOS = false;

    @Override
    public ImageDescriptor getImageDescriptor(Object object)
    {
        // The icon depends on the fromOS field.
        return fromOS ?
                Plugin.getImageDescriptor("res/icons/ClosedFolder.ico") :
                Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
    }   

    @Override
    public void loadChildren()
    {
        // instantiable direct subclasses of the given superclass
        SearchSQL sql = new SearchSQL("SELECT * FROM [ClassDefinition] WHERE " + 
                "([AllowsInstances] = TRUE AND " + 
                "[SuperclassDefinition] = " +
                "Object('{7714FC8D-06D4-4A41-B235-CDE3B6A34C9F}'))");

        SearchScope scope = new SearchScope(this.os);

        // A null result set leaves the node without children, and no error is reported.
        IndependentObjectSet indObjSet = scope.fetchObjects(sql, null, null, false);
        if (indObjSet != null) {
                      
            for (Iterator it = indObjSet.iterator(); it.hasNext();) {
                // Every row comes from the ClassDefinition table, which is why the cast to
                // ClassDefinitionImpl is expected to hold for each one.
                children.add(new AbsSrchResultNode(this, (ClassDefinitionImpl) it.next()));
            }
        }      
    }
}
