package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.ChoiceList;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.CmAbstractQueueEntry;
import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.admin.CmHold;
import com.fentanix.api.admin.CmRoleMembershipAction;
import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.admin.IsolatedRegion;
import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.admin.PropertyTemplate;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.admin.XMLPropertyMappingScript;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.Link;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.events.CmChangePreprocessorAction;
import com.fentanix.api.events.DocumentClassificationAction;
import com.fentanix.api.events.DocumentLifecycleAction;
import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.CmDynamicRole;
import com.fentanix.api.security.CmStaticRole;
import com.fentanix.api.security.SecurityPolicy;
import com.fentanix.api.sweep.CmPolicyControlledSweep;
import com.fentanix.api.sweep.CmQueueSweep;
import com.fentanix.api.sweep.CmSweepAction;
import com.fentanix.api.sweep.CmSweepJob;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.CmAbstractSequential;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.common.WorkflowSystem;
import com.fentanix.deployment.rcp.dialog.AddAssetsDlg;

import java.util.Date;
import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Shell;

/**
 * A <code>GCDNode</code> is a Node that represents an actual object in GCD.
 */
public abstract class GCDNode extends Node
{
	/**
	 * The default of 60 applies when the property is missing or is not a valid integer.
	 */
	protected static final int queryTimeLimit = Integer.getInteger("com.fentanix.deployment.QueryTimeLimit", 60); //$NON-NLS-1$
	/**
	 * Unlike the line above, a non-numeric value here throws NumberFormatException during class
	 * initialization instead of falling back to 100.
	 */
	protected static final int queryPageSize = Integer.parseInt(System.getProperty("com.fentanix.deployment.QueryPageSize", "100")); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Maps exact CE class names to export manifest categories. Lookups do not follow subclasses,
	 * so any name not listed here maps to no category.
	 */
	private static HashMap<String, String> mapClasses = new HashMap<String, String>();
	static
	{
		mapClasses.put("MarkingSet", "MarkingSets"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("DocumentLifecyclePolicy", "LifeCyclePolicies"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("DocumentLifecycleAction", "LifeCycleActions"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("PropertyTemplate", "PropertyTemplates"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("ChoiceList", "ChoiceLists"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("ClassDefinition", "ClassDefinitions"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("Folder", "Folders"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("Document", "Documents"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("EventAction", "EventActions"); //$NON-NLS-1$ //$NON-NLS-2$
		mapClasses.put("Other", "Others"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public GCDNode getParent()
	{
		return (GCDNode) parent;
	}

	/**
	 * Builds the tree node for a fetched CE object.
	 */
	public static final class GCDNodeFactory
	{
		private GCDNodeFactory()
		{
		}

		/**
		 * Create a Node from an IndependentObject. If a Node could not be created from the object null
		 * will be returned.
		 * 
		 * @param parent
		 *            The parent Node of the returned Node in the tree.
		 * @param obj
		 *            The object to create a Node for.
		 * @return A Node representing the object or null if a Node could not be created.
		 */
		public static GCDNode create(GCDNode parent, IndependentObject obj)
		{
			// This stays null when no branch matches, so callers must handle a null result. A null
			// obj also matches no branch and then reaches the debug call, which dereferences it.
			GCDNode node = null;

			// Order matters because the first matching instanceof wins. WorkflowDefinition and
			// XMLPropertyMappingScript are Documents, so they must be tested before Document, and
			// every other subtype must precede its supertype.
			if (obj instanceof XMLPropertyMappingScript)
				node = new XMLPropertyMappingScriptNode(parent, (XMLPropertyMappingScript) obj, null);
			else if (obj instanceof WorkflowDefinition)
				node = new WorkflowDefinitionNode(parent, (WorkflowDefinition) obj, null);
			else if (obj instanceof Document)
				node = new DocumentNode(parent, (Document) obj, null);
			else if (obj instanceof Folder)
				node = new FolderNode(parent, (Folder) obj);
			else if (obj instanceof CustomObject)
				node = new CustomObjectNode(parent, (CustomObject) obj, null);
			else if (obj instanceof ChoiceList)
				node = new ChoiceListNode(parent, (ChoiceList) obj);
			else if (obj instanceof PropertyTemplate)
				node = new PropertyTemplateNode(parent, (PropertyTemplate) obj);
			else if (obj instanceof ClassDefinition)
				node = new OtherClassNode(parent, (ClassDefinition) obj);
			else if (obj instanceof EventAction)
				node = new EventActionNode(parent, (EventAction) obj);
			else if (obj instanceof SecurityPolicy)
				node = new SecurityPolicyNode(parent, (SecurityPolicy) obj);
			else if (obj instanceof CmChangePreprocessorAction)
				node = new ChangePreprocessorActionNode(parent, (CmChangePreprocessorAction) obj);
			else if (obj instanceof DocumentLifecycleAction)
				node = new DocLifecycleActionNode(parent, (DocumentLifecycleAction) obj);
			else if (obj instanceof DocumentLifecyclePolicy)
				node = new DocLifecyclePolicyNode(parent, (DocumentLifecyclePolicy) obj);
			else if (obj instanceof DocumentClassificationAction)
				node = new DocClassificatoinActionNode(parent, (DocumentClassificationAction) obj);
			else if (obj instanceof StoragePolicy)
				node = new StoragePolicyNode(parent, (StoragePolicy) obj);
			else if (obj instanceof CmHold)
				node = new HoldNode(parent, (CmHold) obj);
			else if (obj instanceof CmStaticRole)
				node = new StaticRoleNode(parent, (CmStaticRole) obj);
			else if (obj instanceof CmDynamicRole)
				node = new DynamicRoleNode(parent, (CmDynamicRole) obj);
			else if (obj instanceof CmRoleMembershipAction)
				node = new RoleMembershipActionNode(parent, (CmRoleMembershipAction) obj);
			else if (obj instanceof Link)
				node = new LinkNode(parent, (Link) obj);
			else if (obj instanceof CmAbstractPersistable)
				node = new AbsPersistableInst(parent, (CmAbstractPersistable) obj);
			else if (obj instanceof CmAbstractQueueEntry)
				node = new AbsQueInst(parent, (CmAbstractQueueEntry) obj);
			else if (obj instanceof CmAbstractSequential)
				node = new AbsSeqInst(parent, (CmAbstractSequential) obj);
			else if (obj instanceof CmSweepJob)
				node = new SweepInstance(parent, (CmSweepJob) obj);
			else if (obj instanceof CmQueueSweep)
				node = new SweepInstance(parent, (CmQueueSweep) obj);
			// also CmSweepAction
			else if (obj instanceof CmSweepAction)
				node = new SweepInstance(parent, (CmSweepAction) obj);
			else if (obj instanceof CmSweepPolicy)
				node = new SweepInstance(parent, (CmSweepPolicy) obj);
			else if (obj instanceof CmPolicyControlledSweep)
				node = new SweepInstance(parent, (CmPolicyControlledSweep) obj);
			else if (obj instanceof CmContentConversionAction)
				node = new ContentConversionActionNode(parent, (CmContentConversionAction) obj);
			else if (obj instanceof CmTextIndexingPreprocessorAction)
				node = new TextIndexingPreprocessorActionNode(parent, (CmTextIndexingPreprocessorAction) obj);
			else
				logger.debug("Unsupported object type returned.  Type is: " + obj.getClassName()); //$NON-NLS-1$

			return node;
		}
	}

	protected WorkflowSystem workflowSystem = null;

	protected ObjectStore os = null;
	protected Domain dom = null;
	/**
	 * Stays empty unless the three-argument constructor supplies a value.
	 */
	private String baseClass = ""; //$NON-NLS-1$
	/**
	 * This is a one-way switch: setHasNoIncludeOptions clears it and nothing sets it back.
	 */
	private boolean hasIncludeOptions = true;
	protected long debugStartTime;

	/**
	 * The IndependentObject that was used to create this node.
	 */
	protected IndependentlyPersistableObject current;

	public void setHasNoIncludeOptions()
	{
		hasIncludeOptions = false;
	}

	/**
	 * Returns false when the node wraps no object (current is null), so the typed getters below
	 * return null instead of throwing.
	 */
	public boolean isPropertyPresent(String propName)
	{
		boolean isPropPresent = false;
		
		if (current != null)
			isPropPresent = current.getProperties().isPropertyPresent(propName);
		
		return isPropPresent;
	}

	/**
	 * Fetches the "Name" property of the current object. If the current object does not support the "Name" property
	 * then the "Id" property is returned.
	 * 
	 * @return The "Name" or "Id" values of the current object.
	 */
	public String getNameProperty()
	{
		return getNameProperty((String) null);
	}

	/**
	 * If "Name" is not a valid property, this uses the "Id" value if name is null, otherwise uses the name passed in.
	 * 
	 * @param name
	 *            The property to use when "Name" is not present.
	 * @return The name value of the current object.
	 */
	public String getNameProperty(String name)
	{
		return getNameProperty(current, name);
	}

	/**
	 * Fetches the "Name" property of the given object. If the object does not support the "Name" property then the "Id"
	 * property is returned.
	 * 
	 * @return The "Name" or "Id" values of the given object.
	 */
	public String getNameProperty(IndependentlyPersistableObject ipo)
	{
		return getNameProperty(ipo, null);
	}

	/**
	 * If "Name" is not a valid property, this uses the "Id" value if name is null, otherwise uses the name passed in.
	 * 
	 * @param ipo
	 *            The object to read the name from.
	 * @param name
	 *            The property to use when "Name" is not present.
	 * @return The name value of the given object.
	 */
	public String getNameProperty(IndependentlyPersistableObject ipo, String name)
	{
		String nameValue = null;

		// Precedence is "Name", then the caller's property, then "Id". A null name skips straight
		// from "Name" to "Id". ipo must be non-null.
		if (ipo.getProperties().isPropertyPresent("Name")) //$NON-NLS-1$
		{
			nameValue = ipo.getProperties().getStringValue("Name"); //$NON-NLS-1$

		}
		else if (name != null && ipo.getProperties().isPropertyPresent(name))
		{
			nameValue = ipo.getProperties().getStringValue(name);
		}
		else
		{
			nameValue = ipo.getProperties().getIdValue("Id").toString(); //$NON-NLS-1$
		}

		return nameValue;
	}

	/**
	 * Returns null both when the property is absent and when the node has no current object.
	 */
	public String getStringProperty(String propName)
	{
		return (isPropertyPresent(propName)) ? current.getProperties().getStringValue(propName) : null;
	}

	public Date getDateTimeProperty(String propName)
	{
		return (isPropertyPresent(propName)) ? current.getProperties().getDateTimeValue(propName) : null;
	}
	
	public Integer getInteger32Property(String propName)
	{
		return (isPropertyPresent(propName)) ? current.getProperties().getInteger32Value(propName) : null;		 
	}

	public Id getIdProperty(String propName)
	{
		return (isPropertyPresent(propName)) ? current.getProperties().getIdValue(propName) : null;
	}
	
	public Boolean getBooleanProperty(String propName)
	{
		return (isPropertyPresent(propName)) ? current.getProperties().getBooleanValue(propName) : null;
	}
	
	@Override
	public String get_Creator()
	{
		return getStringProperty("Creator"); //$NON-NLS-1$
	}

	@Override
	public Date get_DateCreated()
	{
		return getDateTimeProperty("DateCreated"); //$NON-NLS-1$
	}

	@Override
	public Date get_DateLastModified()
	{
		return getDateTimeProperty("DateLastModified"); //$NON-NLS-1$
	}

	/**
	 * Returns null for nodes that wrap no CE object.
	 */
	@Override
	public Id get_Id()
	{
		return (current != null) ? current.getProperties().getIdValue("Id") : null; //$NON-NLS-1$
	}
	
	@Override
	public ClassDescription get_ClassDescription()
	{
		return (current != null) ? current.get_ClassDescription() : null;
	}
	
	@Override
	public String get_SymbolicName()
	{
		return getStringProperty("SymbolicName"); //$NON-NLS-1$
	}

	@Override
	public String get_LastModifier()
	{
		return getStringProperty("LastModifier"); //$NON-NLS-1$
	}

	public boolean getHasIncludeOptions()
	{
		return hasIncludeOptions;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public ObjectStore getObjectStore()
	{
		return os;
	}

	public void setObjectStore(ObjectStore os)
	{
		this.os = os;
	}

	public WorkflowSystem getWorkflowSystem()
	{
		return workflowSystem;
	}

	public void setWorkflowSystem(WorkflowSystem workflowSystem)
	{
		this.workflowSystem = workflowSystem;
	}
	
	/**
	 * Returns an empty string when there is no workflow system or it has no connection point.
	 */
	public String getConnectionPointName()
	{
		String name = "";
		if (workflowSystem != null)
		{
			PEConnectionPoint cp = workflowSystem.getPEConnectionPoint();
			if (cp != null)
				name = cp.get_Name();
		}
		return name;
	}

	public Integer getIsolatedRegionNumber()
	{
		Integer irnum = null;
		if (workflowSystem != null)
		{
			IsolatedRegion ir = workflowSystem.getIsolatedRegion();
			if (ir != null)
				irnum = ir.get_IsolatedRegionNumber();
		}
		return irnum;
	}
	
	/**
	 * For example, this gives "CP1[3]" for connection point CP1 in region 3, "CP1[]" with no
	 * region, and "[]" with no workflow system.
	 */
	public String getWorkflowSystemCPAndIRHeader()
	{
		String cpName = getConnectionPointName();
		Integer irNum = getIsolatedRegionNumber();
		String irNumText = (irNum != null) ? irNum.toString() : "";

		return cpName + "[" + irNumText + "]"; 
	}
	
	/**
	 * Creates a top-level node that belongs to the given domain.
	 * 
	 * @param domain
	 *            The domain this node belongs to.
	 * @param vf
	 *            The view filter that this node should be shown for.
	 */
	public GCDNode(Domain domain, ViewFilter vf)
	{
		// dom is set after delegation because this() must come first and a null parent leaves dom
		// unset.
		this((GCDNode) null, vf);
		this.dom = domain;
	}

	public GCDNode(GCDNode parent, ViewFilter vf)
	{
		this(parent, vf, "");
	}

	/**
	 * Context is inherited from the parent, except that ObjectStoreNode keeps its own store and
	 * ConnectionPointNode its own workflow system. The domain is always taken from the parent when
	 * a parent exists.
	 */
	public GCDNode(GCDNode parent, ViewFilter vf, String baseClass)
	{
		super(parent, vf);
		// Inherit the context of the parent node.
		if (!(this instanceof ObjectStoreNode) && (parent != null))
			os = parent.getObjectStore();
		
		if (!(this instanceof ConnectionPointNode) && (parent != null))
			this.workflowSystem = parent.getWorkflowSystem();
		
		if (parent != null)
			this.dom = parent.dom;

		this.baseClass = baseClass;

		// Registers with the dialog found through the DomainNode ancestor. A node with no such
		// ancestor at construction time gets no observer.
		AddAssetsDlg dlg = getAddAssetsDlg();
		if (dlg != null)
			addObserver(dlg);
	}

	/**
	 * Returning false tells addMoreChildren to skip the table refresh.
	 */
	public boolean addMoreChildrenImpl()
	{
		// Subclasses that support adding more children should override this method.
		return false;
	}

	/**
	 * Add more children to this node.  Throw up a wait cursor since this can potentially take a 
	 * long time.
	 */
	public final void addMoreChildren()
	{
		AddAssetsDlg dlg = getAddAssetsDlg();
		Shell shell = dlg.getShell();
		// This local `current` holds the previous cursor and shadows the field of the same name.
		Cursor current = shell.getCursor();
		Cursor wait = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		
		shell.setCursor(wait);
		
		// The finally block restores the old cursor and disposes the SWT cursor even if loading
		// throws. Without it the wait cursor would stay and its OS resource would leak.
		try
		{
			if (addMoreChildrenImpl())
				dlg.getTableViewer().refresh();
		}
		finally
		{
			shell.setCursor(current);
			wait.dispose();
		}
	}
	
	/**
	 * Convenience method that returns if the class name passed in should be placed in the export manifest file.
	 * 
	 * @param subClass
	 *            The subclass.
	 * @return The class name for the base class or an empty string if the object represented by this node should not be
	 *         placed in the manifest class list.
	 */
	public static String getExportManifestCategory(String subClass)
	{
		// For example, "Folder" gives "Folders", while an unlisted name such as "Email" gives "",
		// meaning it stays out of the manifest class list.
		String baseClass = mapClasses.get(subClass);
		return (baseClass != null) ? baseClass : ""; //$NON-NLS-1$
	}

	/**
	 * Builds a backslash-separated path from the root. For example, a root named "Domain" with
	 * child "OS1" and grandchild "Docs" gives "Domain\OS1\Docs" for the grandchild.
	 */
	public static String getParents(Node node)
	{
		String ret = "";
		if (node.parent != null)
			ret = getParents(node.parent) + "\\";
		ret += node.getName();
		return ret;
	}

	/*
	 * @see com.fentanix.deployment.rcp.mvc.Node#getAddAssetsDlg()
	 */
	@Override
	public AddAssetsDlg getAddAssetsDlg()
	{
		AddAssetsDlg dlg = null;
		Node node;

		// This empty-bodied loop walks up from this node itself to the nearest DomainNode, and
		// ends at null when there is none.
		for (node = this; node != null && !(node instanceof DomainNode); node = node.getParent())
			;
		if (node != null)
		{
			DomainNode domainNode = (DomainNode) node;
			dlg = domainNode.getAddAssetsDlg();
		}

		return dlg;
	}

	/**
	 * Results are fetched in pages of queryPageSize with continuation enabled. The logged times
	 * are seconds since debugStartTime and only mean something if the caller set that field first.
	 */
	protected IndependentObjectSet searchCEObjectSet(ObjectStore objStore, String sqlStatement)
	{
		// Construct and execute the query
		SearchScope ss = new SearchScope(objStore);
		SearchSQL sql = new SearchSQL(sqlStatement);
		logger.debug("Before fetchObjects: "+((System.currentTimeMillis() - debugStartTime) / 1000.0));
		IndependentObjectSet ios = ss.fetchObjects(sql, queryPageSize, null, true);
		logger.debug("After fetchObjects: "+((System.currentTimeMillis() - debugStartTime) / 1000.0));
		
		return ios;
	}
	
}
