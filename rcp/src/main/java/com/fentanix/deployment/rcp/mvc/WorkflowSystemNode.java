package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.IsolatedRegion;
import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents Workflow System node in the AEM NODEView.
 *
 */
public class WorkflowSystemNode extends GCDNode {

	/**
	 * Stays null until loadChildren finds a connection point tied to this object store. Callers of
	 * getWorkflowSystemList must handle null.
	 */
	private Vector<WorkflowSystem> workflowSystemList = null;
	private Id osId  = null;

	/**
	 * Returns list of Workflow Systems.
	 * @return Vector for Workflow System list.
	 */
	protected Vector<WorkflowSystem> getWorkflowSystemList() {
		return workflowSystemList;
	}

	/**
	 * Constructor.
	 * @param administrativeNode Parent Administrative node.
	 * @param osId Object Store Id.
	 */
	public WorkflowSystemNode(AdministrativeNode administrativeNode, Id osId) {
		super(administrativeNode, ViewFilter.EXPLORER, "WorkflowSystem");
		this.name = Messages.WorkflowSystemNode_1;
		this.osId = osId;
	}

	/**
	 * Returns the Engine Object stored in the parent node.
	 *
	 * @return Parent's current object.
	 */
	@Override
	public EngineObject getCurrentObject() {
		return parent.getCurrentObject();
	}

	/**
	 * Returns the Image of the Workflow System Node.
	 *
	 * @param object is Object of this AbsNode
	 */
	@Override
	public ImageDescriptor getImageDescriptor(Object object) {
		ImageDescriptor iDU = Plugin.getImageDescriptor("res/icons/workflow_system16.png");
		return iDU;
	}

	@Override
	public void loadChildren() {
		// osId must not be null here, or this line throws. Ids are matched by their string form.
		String myOsID = osId.toString();
		PEConnectionPointSet cpSet = dom.get_PEConnectionPoints();
		for (Iterator<PEConnectionPoint> itCP = cpSet.iterator(); itCP.hasNext(); ) {
			PEConnectionPoint cp = itCP.next();
			IsolatedRegion ir = cp.get_IsolatedRegion();
			if (ir != null) {
				// This local os hides the os field that the get_* methods below read from.
				ObjectStore os = ir.get_ObjectStore();
				if (os != null) {
					Id refOSId = os.get_Id();
					if (refOSId != null) {
						if (myOsID.compareTo(refOSId.toString()) == 0) {
							// Each call appends to the existing list and never clears it.
							if (workflowSystemList == null) {
								workflowSystemList = new Vector<WorkflowSystem>(); 
							}
							workflowSystemList.add(new WorkflowSystem(cp, ir));
						}
					}
				}
			}
		}

		// Always added, even when no connection point matched.
		children.add(new ConnectionPointsNode(this));
	}

	/** Retrieve the Created by field.
	 * 
	 * @return creator : Created by field
	 */
	@Override
	public String get_Creator()
	{
		// The metadata getters below report the object store's values, because this node has no
		// engine object of its own.
		return os.get_Creator();
	}

	/**
	 * Retrieve the Created on date on object store.
	 * 
	 * @return value from "Date created on" field
	 */
	@Override
	public Date get_DateCreated()
	{
		return os.get_DateCreated();
	}

	/**
	 * Retrieve the Last Modified on date on object store.
	 * 
	 * @return value from "Date last modified on" field
	 */
	@Override
	public Date get_DateLastModified()
	{
		return os.get_DateLastModified();
	}

	/**
	 * Retrieve the Id of the object store.
	 * 
	 * @return object store Id
	 */
	@Override
	public Id get_Id() {
		return os.get_Id();
	}

	@Override
	public String get_SymbolicName() {
		return os.get_SymbolicName();
	}

	@Override
	public String get_LastModifier() {
		return os.get_LastModifier();
	}

	@Override
	public int getCategory() {
		// Returns -1 to place this node in its own category, apart from nodes that do not override
		// this method.
		return -1;
	}
}
