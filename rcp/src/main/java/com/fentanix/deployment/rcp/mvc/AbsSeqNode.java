/*
 * Class-definition tree node rooted at CmAbstractSequential. The root is fetched from the object
 * store, and each expansion adds an AbsSeqNode for every immediate subclass whose symbolic name
 * does not start with "Clb". A subclass with subclasses of its own gets EXPLORER in object-store
 * mode or EXPLORER_OR_RESULT otherwise. A leaf subclass is rebuilt with RESULT. loadChildren lists
 * subclasses only.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.ClassDefinitionSet;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.CmAbstractSequential;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

public class AbsSeqNode extends GCDNode {
  @Override
  public ClassDefinitionImpl getCurrentObject()
  {
    return (ClassDefinitionImpl )this.current;
  }

  /**
   * Chooses the folder icon over the class icon and the filter for non-leaf children, and is
   * copied to each child node.
   */
  private boolean fromOS = false;

  public AbsSeqNode(GCDNode parent) {
    super(parent, ViewFilter.EXPLORER, "ClassDefinition");

    newNode(parent, null);
  }

  public AbsSeqNode(GCDNode parent, boolean fromOS) {
    super(parent, ViewFilter.EXPLORER, "ClassDefinition");

    this.fromOS = fromOS;

    newNode(parent, null);
  }

  public AbsSeqNode(GCDNode parent, ClassDefinitionImpl obj,
      ViewFilter filter, boolean fromOS) {
    super(parent, filter, "ClassDefinition");

    this.fromOS = fromOS;

    newNode(parent, obj);
  }

  public AbsSeqNode(GCDNode parent, CmAbstractSequential obj) {
    super(parent, ViewFilter.EXPLORER, "ClassDefinition");

    newNode(parent, null);
  }

  private void gatherChildren() {
    ClassDefinitionSet cds;
    AbsSeqNode node;

    cds = getCurrentObject().get_ImmediateSubclassDefinitions();

    this.hasChildren = !cds.isEmpty();

    if (this.hasChildren) {
      for (Iterator<?> it1 = cds.iterator(); it1.hasNext();) {
        ClassDefinitionImpl clsDef = (ClassDefinitionImpl) it1.next();
        String symName = clsDef.get_SymbolicName();
        // classes with the "Clb" prefix are not shown
        if (!symName.startsWith("Clb")) {
          // This node is created first so its subclass query can decide whether it is a leaf; each
          // child costs one more round trip.
          node = new AbsSeqNode(this, clsDef,
              fromOS ? ViewFilter.EXPLORER:ViewFilter.EXPLORER_OR_RESULT, 
                  fromOS);

          // leaf classes are shown as results only
          if(!node.hasChildren()) {
            // For a leaf subclass, the node is replaced by one with ViewFilter.RESULT regardless
            // of fromOS; only non-leaf subclasses keep the mode-dependent filter.
            node = new AbsSeqNode(this, clsDef,
                ViewFilter.RESULT, 
                fromOS);
          }
          this.children.add(node);
        }
      }
    }
  }

  private void gatherInstances() {
    FDMHourglass hourglass = null;

    try {
      hourglass = new FDMHourglass(Plugin.getShell());

      // The table name is the SymbolicName string property. For a class S, the query reads "Select
      // * from S exclude_recoverable_objects where 1=1".
      SearchSQL sql =
        new SearchSQL("Select * from " + 
            getStringProperty("SymbolicName") +
            " exclude_recoverable_objects where 1=1");
      SearchScope ss = new SearchScope(this.os);

      EngineCollection eoc = ss.fetchObjects(sql, null, null, Boolean
          .valueOf(true));

      if (eoc == null || eoc.isEmpty()) {
        return;
      }

      for (Iterator<?> it = eoc.iterator(); it.hasNext();) {

        CmAbstractSequential sequential = (CmAbstractSequential) it.next();

      }
    }
    // classes that are not searchable are skipped silently
    catch (EngineRuntimeException rt_exp) {

      if (null != hourglass) { hourglass.clear(); }
      // A non-searchable class produces no dialog; every other engine error is shown with its
      // localized message.
      if (rt_exp.getExceptionCode() !=
        ExceptionCode.E_CLASS_NOT_SEARCHABLE) {
        Plugin.openDialog(Plugin.DlgType.ERROR,
            Messages.SharedLabel_Deployment_Manager,
            NLS.bind(Messages.RootFolderNode_1, rt_exp.getLocalizedMessage()));
      }

    } catch (Exception e) {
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
    // The subclass check goes to the server each time, so subclasses added since the last
    // expansion are picked up.
    if (hasChildren()) {
      gatherChildren();
    }

  }

  private void newNode(GCDNode parent, ClassDefinitionImpl obj) {
    // With no definition given, the CmAbstractSequential class definition is fetched from this.os
    // as the root.
    this.current =
        (obj != null ? obj :
          ((ClassDefinitionImpl) Factory.ClassDefinition.fetchInstance(
              this.os, Constants.Class_CmAbstractSequential, null))
            );

    // The root shows a fixed localized label; a subclass node reads its name property from
    // current, which is assigned just before.
    this.name =
        (obj != null ?
            getNameProperty() :
              Messages.AbsSeqNode_0);

    hasChildren();
  }

  /**
   * Each call asks the server for the immediate subclasses and caches whether any exist in the
   * hasChildren field.
   */
  private boolean hasChildren() {
    this.hasChildren =
        !getCurrentObject().get_ImmediateSubclassDefinitions().isEmpty();

    return this.hasChildren;
  }
}
