/*
 * Tree node for a class definition in the explorer. With no class given, it fetches the
 * CmAbstractPersistable class definition from the node's object store and uses it as the root;
 * otherwise it wraps the given subclass definition. loadChildren expands the node lazily.
 * gatherChildren adds one AbsPersistNode for each immediate subclass whose symbolic name lacks the
 * "Clb" prefix. When fromOS is set, gatherInstances also searches on the class and adds an
 * AbsPersistableInst for each object found. The hasChildren field is recomputed from the server on
 * construction and before each expansion.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

public class AbsPersistNode extends GCDNode {
    @Override
    public ClassDefinitionImpl getCurrentObject() {
        return (ClassDefinitionImpl) this.current;
    }

    /**
     * Selects object-store mode, which means the folder icon, the EXPLORER filter for subclass
     * nodes, and instance listing on expansion. Without it, nodes use the class icon and
     * EXPLORER_OR_RESULT. It is passed unchanged to every subclass node, so a whole subtree shares
     * one mode.
     */
    private boolean fromOS = false;

    /**
     * Builds the root node for CmAbstractPersistable, with fromOS left false.
     */
    public AbsPersistNode(GCDNode parent) {
        super(parent, ViewFilter.EXPLORER, "ClassDefinition");
        newNode(parent, null);
    }

    public AbsPersistNode(GCDNode parent, boolean fromOS) {
        super(parent, ViewFilter.EXPLORER, "ClassDefinition");

        this.fromOS = fromOS;

        newNode(parent, null);
    }

    public AbsPersistNode(GCDNode parent, ClassDefinitionImpl obj,
            ViewFilter filter, boolean fromOS) {
        super(parent, filter, "ClassDefinition");

        this.fromOS = fromOS;

        newNode(parent, obj);
    }

    public AbsPersistNode(GCDNode parent, CmAbstractPersistable obj) {
        super(parent, ViewFilter.EXPLORER, "ClassDefinition");

        newNode(parent, null);
    }

    private void gatherChildren() {
        ClassDefinitionSet cds;
        AbsPersistNode node;

        // The subclass set is read again here instead of trusting the cached flag, and the flag is
        // refreshed from it.
        cds = getCurrentObject().get_ImmediateSubclassDefinitions();

        this.hasChildren = !cds.isEmpty();

        if (this.hasChildren) {
            for (Iterator<?> it1 = cds.iterator(); it1.hasNext();) {
                ClassDefinitionImpl clsDef = (ClassDefinitionImpl) it1.next();
                String symName = clsDef.get_SymbolicName();
                // classes with the "Clb" prefix are not shown
                if (!symName.startsWith("Clb")) {

                    // The child gets this node's fromOS. For example, fromOS true gives the child
                    // ViewFilter.EXPLORER, and false gives EXPLORER_OR_RESULT.
                    node = new AbsPersistNode(this, clsDef,
                            fromOS ? ViewFilter.EXPLORER:ViewFilter.EXPLORER_OR_RESULT, 
                            fromOS);

                    this.children.add(node);
                }
            }
        }
    }

    private void gatherInstances() {
        FDMHourglass hourglass = null;
    
        try {
            // The busy indicator stays up while the search runs, and the finally block clears it
            // on every exit path.
            hourglass = new FDMHourglass(Plugin.getShell());
    
            // The class's symbolic name is concatenated into the query text. For a class named
            // Foo, the query is "Select * from Foo exclude_recoverable_objects where 1=1". The 1=1
            // condition matches every row.
            SearchSQL sql =
                new SearchSQL("Select * from " + getCurrentObject()
                    .get_SymbolicName() +
                    " exclude_recoverable_objects where 1=1");
            SearchScope ss = new SearchScope(this.os);
    
            EngineCollection eoc = ss.fetchObjects(sql, null, null, Boolean
                .valueOf(true));
    
            // An empty or null result adds no instance children, and the finally block still
            // clears the hourglass.
            if (eoc == null || eoc.isEmpty()) {
                return;
            }
    
            for (Iterator<?> it = eoc.iterator(); it.hasNext();) {
    
                CmAbstractPersistable per = (CmAbstractPersistable) it.next();
    
                // This test is on each object's own class, so objects of a "Clb" subclass that the
                // superclass query returns are dropped too.
                if (!per.get_ClassDescription().get_SymbolicName().startsWith("Clb"))
                    this.children.add(new AbsPersistableInst(this, per));
            }
        }
        // classes that are not searchable are skipped silently
        catch (EngineRuntimeException rt_exp) {
    
            if (null != hourglass) { hourglass.clear(); }
            // A class that cannot be searched ends the listing without a dialog. Any other engine
            // error is reported with its localized message.
            if (rt_exp.getExceptionCode() !=
                ExceptionCode.E_CLASS_NOT_SEARCHABLE) {
                Plugin.openDialog(Plugin.DlgType.ERROR,
                    Messages.SharedLabel_Deployment_Manager,
                    NLS.bind(Messages.RootFolderNode_1, rt_exp.getLocalizedMessage()));
            }
    
        } catch (Exception e) {
            // Any other failure, for example a ClassCastException from an unexpected row type, is
            // reported in the same error dialog.
            if (null != hourglass) { hourglass.clear(); }
            Plugin.openDialog(Plugin.DlgType.ERROR,
                Messages.SharedLabel_Deployment_Manager,
                NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
        } finally {
            if (null != hourglass) { hourglass.clear(); }
        }
    }

    @Override
    public int getCategory() {
        return -1;
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
        return fromOS ?
            Plugin.getImageDescriptor("res/icons/ClosedFolder.ico") :
                Plugin.getImageDescriptor("res/icons/DocumentClass.ico");
    }

    @Override
    public void loadChildren() {
        // hasChildren() queries the server again, so subclass nodes are gathered only if
        // subclasses exist. Instance listing is independent of that check, so a leaf class in
        // object-store mode still shows its objects.
        if (hasChildren()) {
            gatherChildren();
        }

        if(fromOS) {
            gatherInstances();           
        }
    }

    private void newNode(GCDNode parent, ClassDefinitionImpl obj) {
        // When no definition is given, the CmAbstractPersistable class definition is fetched from
        // the object store held in this.os.
        this.current =
            (obj != null ? obj :
                ((ClassDefinitionImpl) Factory.ClassDefinition.fetchInstance(
                    this.os, Constants.Class_CmAbstractPersistable, null))
            );

        // The root takes a fixed localized label. A subclass node reads its name from the wrapped
        // definition, which is why current must be assigned first.
        this.name =
            (obj != null ?
                    getNameProperty() :
                    Messages.AbsPersistNode_0);

        // Primes the hasChildren field; the return value is not needed here.
        hasChildren();
    }

    /**
     * Asks the server for the immediate subclasses on every call and caches the answer in the
     * hasChildren field.
     */
    private boolean hasChildren() {
        this.hasChildren =
            !getCurrentObject().get_ImmediateSubclassDefinitions().isEmpty();

        return this.hasChildren;
    }
}
