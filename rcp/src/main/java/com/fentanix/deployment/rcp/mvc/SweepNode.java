package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.eclipse.osgi.util.NLS;

/**
 * Tree node for one sweep class definition. Its children are nodes for its immediate subclasses,
 * followed by the instances of this class itself.
 */
public class SweepNode extends GCDNode
{
    ClassDefinition cdf = null;

    /**
     * Comparator to order the class def by name for the ClDef rollup.
     */
    private Comparator<ClassDefinition> sortOrder = new Comparator<ClassDefinition>()
    {

        /**
         * Compare two class defs by display name, falling back to the Id
         * when there is no display name.
         * @param cdf2 The second Class Definition.
         * @param cdf1 The first Class Definition.
         * @return the comparison of cdf2's name with cdf1's name; a null
         *         class definition sorts last.
         */
        @Override
        public int compare(ClassDefinition cdf2, ClassDefinition cdf1)
        {
            // The first argument is bound to cdf2, so names are compared first-versus-second.
            // compare("Alpha", "Beta") gives "Alpha".compareTo("Beta") < 0, so sorting lists names
            // in ascending order. A null definition goes last either way.
            int ret = 0;

            if (cdf1 != null)
            {
                if (cdf2 != null)
                {
                    String name1 = cdf1.get_DisplayName();
                    // A missing display name falls back to the Id string, so two unnamed classes
                    // still order consistently.
                    if (name1 == null)
                    {
                        name1 = cdf1.get_Id().toString();
                    }
                    String name2 = cdf2.get_DisplayName();
                    if (name2 == null)
                    {
                        name2 = cdf2.get_Id().toString();
                    }
                    ret = name2.compareTo(name1);
                } // if
                else
                {
                    ret = 1; // cdf1 comes before 'null'
                }
            } // if
            else
            {
                // cdf1 is 'null'

                if (cdf2 != null)
                {
                    ret = -1;
                } // if
            } // else

            return ret;
        } // compare(ClassDefinition cdf2, ClassDefinition cdf1)

    };

    /**
     * Default constructor.
     * @param parent The parent for your inclusion in the
     *               hybrid viewer.
     * @param cdf The Class Definition that will be represented
     *            by this node.
     * @param name The label for this node, or null to use the
     *             display name of the Class Definition.
     */
    public SweepNode(GCDNode parent, ClassDefinition cdf, String name)
    {
        super(parent, ViewFilter.EXPLORER, "ClassDefinition");

        this.cdf = cdf;

        this.name = null;

        if (name != null)
        {
            this.name = name;
        } // if
        else
        {
            this.name = cdf.get_DisplayName();
            if (this.name == null)
            {
                this.name = cdf.get_Id().toString();
            } // if
        } // else

        this.containmentName = parent.getName();

        // The label is pluralized: a trailing "y" becomes "ies" and anything else gains "s". So
        // "Sweep Policy" becomes "Sweep Policies" and "Sweep Job" becomes "Sweep Jobs". Labels
        // passed in by the caller are pluralized too.
        if (this.name.endsWith("y"))
        {
            this.name = this.name.substring(0, this.name.length()-1) + "ies";
        } // if
        else
        {
            this.name += "s";
        } // else

        // Sets hasChildren from the subclass set before the node is shown. loadChildren queries it
        // again.
        hasChildren();

    } // SweepNode(GCDNode parent, ClassDefinition cdf, String name)

    /**
     * gatherChildren -- Retrieve the Class Definitions that are immediate
     * subclasses for the current Class Definition. 
     */
    private void gatherChildren()
    {
        ArrayList<ClassDefinition> array;
        SweepNode node;

        ClassDefinitionSet cds = this.cdf.get_ImmediateSubclassDefinitions();
        // The subclass set is fetched again here, so hasChildren reflects the current state rather
        // than the value seen at construction.
        this.hasChildren = !cds.isEmpty();
        if (this.hasChildren)
        {
            array = new ArrayList<ClassDefinition>(0);
            
            Iterator<?> it1 = cds.iterator();
            while (it1.hasNext())
            {
                ClassDefinition clsDef = (com.fentanix.api.admin.ClassDefinition) it1
                    .next();
                array.add(clsDef);
            } // while

            Collections.sort(array, this.sortOrder);

            for (int i = 0; i < array.size(); i++)
            {
                node = new SweepNode(this, array.get(i), null);
                // This compares the pluralized label, so it drops a subclass whose display name is
                // "Thumbnail Generation Job", together with the instances that node would have
                // listed.
                if (!node.getName().contentEquals("Thumbnail Generation Jobs")) // exclude node
                    this.children.add(node);
            } // for
        } // if
        
     } // gatherChildren()
    
     /**
     * Find all instances of the Class assigned to this node.
     */
    private void gatherInstances()
    {
        FDMHourglass hourglass = null;
        
        try
        {
            hourglass = new FDMHourglass(Plugin.getShell());
            
            String symName = this.cdf.get_SymbolicName();
            // EXCLUDESUBCLASSES keeps instances of subclasses out of this node. They appear under
            // the matching child node instead, so nothing is listed twice.
            SearchSQL sql = new SearchSQL("Select * from " + symName + 
                                          " WITH EXCLUDESUBCLASSES");
            SearchScope ss = new SearchScope(this.os);
            // There is no page size and no property filter. TRUE makes the result continuable, so
            // iteration can go past the first page.
            EngineCollection eoc = ss.fetchObjects(sql, null, null, Boolean.TRUE);

            if (eoc != null && !eoc.isEmpty())
            {
                SweepInstance inst;
                
                Iterator<?> it = eoc.iterator();
                while (it.hasNext())
                {
                    IndependentObject obj = (IndependentObject) it.next();
                    inst = new SweepInstance(this, obj);
                    this.children.add(inst);
                } // while
            } // if
            
        } // try
        catch (Exception e)
        {
            // Children added before the failure stay in the list.
            if (hourglass != null)
            {
                hourglass.clear();
            } // if

            Plugin.openDialog(Plugin.DlgType.ERROR, Messages.SharedLabel_Deployment_Manager,
                NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
        } // catch
        finally
        {
            if (hourglass != null)
            {
                hourglass.clear();
            } // if
        } // finally
        
        
    } // gatherInstances()

    /**
     * Populate the nodes for this Parent Node.
     */
    @Override
    public void loadChildren()
    {
        // Only get the immediate subclasses if they exists.
        if (hasChildren())
        {
            // Subclass nodes are added before instances, so they are listed first.
            gatherChildren();
        } // if

        // Gather all the instances of this Class Definition.
        gatherInstances();

    } // loadChildren()

    /**
     * Queries the subclass definitions on every call and refreshes the hasChildren field as a side
     * effect.
     */
    private boolean hasChildren()
    {
        this.hasChildren = !this.cdf.get_ImmediateSubclassDefinitions()
            .isEmpty();
        return this.hasChildren;
    } // hasChildren()

} // class SweepNode
