/*
 * Shows one content folder in the tree and, when expanded, fills it with its subfolders, the
 * documents filed in it and its custom objects. loadChildren runs four queries in a set order
 * under one overall time budget, storing the seconds left in a field that each query writes into
 * its TIMELIMIT option and stopping with a timeout once the budget runs out. The containment-name
 * query builds a map shared with the document and custom-object loaders, which add one child per
 * containment name so an object filed under several names appears several times. Any failure is
 * reported in an error dialog.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.admin.XMLPropertyMappingScript;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.WorkflowDefinition;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.deployment.rcp.FDMHourglass;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;

/**
 * UI Node for a Folder--the root folder or a child folder
 *
 */
public class FolderNode extends GCDNode
{
	private static final BaseLogger logger = BaseLogger.getBaseLogger(FolderNode.class, SubSystem.FDM);
	/**
	 * Maps each contained object's Id to every containment name it has in this folder; rebuilt by
	 * loadContainmentNames and read by loadDocuments and loadCustomObjects.
	 */
	protected HashMap<Id, ArrayList<String>> containmentNames;
	/**
	 * Seconds left of the query time budget, set by loadChildren before each query and written
	 * into that query's TIMELIMIT option.
	 */
	protected int timeRemaining;
	/**
	 * Start of the current loadChildren call in milliseconds; the debug logs print elapsed seconds
	 * from it, for example 1500 ms as 1.5.
	 */
	private long debugStartTime;
	
	/**
	 * Constructor
	 * 
	 * @param parent		The parent node.
	 * @param folder		The folder shown by this node.
	 */
	public FolderNode(GCDNode parent, Folder folder)
	{
		super(parent, ViewFilter.EXPLORER_OR_RESULT, Messages.FolderNode_3);
		try
		{
			String name = folder.get_FolderName();
			// An empty folder name is shown as the root folder label.
			this.name = name.length() != 0 ? name : Messages.RootFolderNode_0;
		}
		catch (Exception e) 
		{
			// Reached when get_FolderName throws or returns null, since length() on null throws;
			// the label then falls back to the Id string.
			String id = folder.get_Id().toString();
			
			// Fall back to the Id; the root folder is recognised by its fixed Id.
			this.name = "{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}".compareTo(id) == 0 ?
					Messages.RootFolderNode_0 : id;
		}
		current = folder;
	}

    public Folder getCurrentObject()
    {
        return (Folder)current;
    }

	/**
	 * Adds a FolderNode for each direct subfolder of the given folder, with the query sorted by
	 * FolderName so children arrive in name order and limited to timeRemaining seconds.
	 */
	private void loadFolders(String strFolderId)  
	{
		logger.debug("Entering loadFolders: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
    	// Build the SQL statement.
    	String sqlSelect = 
    		new StringBuilder("SELECT [This], [FolderName], [Id], [DateCreated], [DateLastModified], [ObjectType], [Creator], [LastModifier], [ClassDescription]")
    				.append(" FROM [Folder] WHERE ([Parent] = Object('")
    				.append(strFolderId)
    				.append("')) ")
    				.append("ORDER BY FolderName")
    				.append(" OPTIONS(TIMELIMIT ")
    				.append(Integer.toString(timeRemaining))
    				.append(")")
    			.toString();
    	
    	IndependentObjectSet ios = searchCEObjectSet(os, sqlSelect);
    	
    	if (ios != null)
    	{
    		Iterator<IndependentObject> it = ios.iterator();
    		int count = 0;
    		while (it.hasNext())
    		{
    			logger.debug("Looping on Folders: #" + (++count) + " " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
    			IndependentObject ceObject = it.next();
    			Folder fi = (Folder)ceObject;
    			// Subfolders come before any document or custom object in the children list
    			// because loadChildren calls this loader first.
    			FolderNode fn = new FolderNode(this, fi);
    			children.add(fn);
    		}
    	}
    	logger.debug("Exiting loadFolders: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
	}

	/**
	 * Reads the containment name and head Id of every containment relationship whose tail is this
	 * folder and groups the names by head Id, replacing any map from an earlier load.
	 */
	private void loadContainmentNames(String strFolderId)  
	{
		logger.debug("Entering loadContainmentNames: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
		String sqlSelect = 
    	    	new StringBuilder("SELECT rcr.[ContainmentName], rcr.[Head] headId")
    	        .append(" FROM [ReferentialContainmentRelationship] rcr")
    	        .append(" WHERE rcr.[Tail] = Object('")
                .append(strFolderId)
	            .append("') ")
	            .append("OPTIONS(TIMELIMIT ")
	            .append(Integer.toString(timeRemaining))
	            .append(")")
	        .toString();

		SearchScope ss = new SearchScope(os);
		SearchSQL sql = new SearchSQL(sqlSelect);
		logger.debug("Before fetchRows: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
		RepositoryRowSet rrs = ss.fetchRows(
				sql,
				queryPageSize,
				null,
				Boolean.TRUE);
		logger.debug("After fetchRows: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
		
		// The map is created even when no rows come back, so the later loaders can call
		// containsKey on it.
		containmentNames = new HashMap<Id, ArrayList<String>>();
		if (rrs != null)
    	{
			Iterator<RepositoryRow> it = rrs.iterator();
			int count = 0;
    		while (it.hasNext()) 
    		{
    			logger.debug("Looping on Containment Names: #" + (++count) + " " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
    			RepositoryRow row = it.next();
    			Properties props = row.getProperties();
    			Id key = props.getIdValue("headId");
    			// One object filed several times gives one key with several names; for example two
    			// rows for head X named a.txt and b.txt give X mapped to [a.txt, b.txt].
    			if (!containmentNames.containsKey(key))
    			{
    				containmentNames.put(key, new ArrayList<String>());
    			}
    			containmentNames.get(key).add(props.getStringValue("ContainmentName"));
    	    }
    	}
		logger.debug("Exiting loadContainmentNames: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
	}

	/**
	 * Adds a CustomObjectNode for each custom object that is the head of a containment
	 * relationship whose tail is this folder.
	 */
	private void loadCustomObjects(String strFolderId)  
	{
		logger.debug("Entering loadCustomObjects: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
    	// Build the SQL statement.
    	String sqlSelect = 
        	new StringBuilder("SELECT co.[This], co.[Id], co.[DateCreated], co.[DateLastModified], co.[Name], co.[ObjectType], co.[Creator], co.[LastModifier], co.[ClassDescription]")
            	.append(" FROM [CustomObject] co INNER JOIN [ReferentialContainmentRelationship] rcr")
            	.append(" ON co.[This] = rcr.[Head]")
            	.append(" WHERE rcr.[Tail] = Object('")
	            .append(strFolderId)
	            .append("') ")
	            .append("ORDER BY co.[Id] ")
	            .append("OPTIONS(TIMELIMIT ")
	            .append(Integer.toString(timeRemaining))
	            .append(")")
	        .toString();

    	IndependentObjectSet ios = searchCEObjectSet(os, sqlSelect);
    	
    	if (ios != null)
    	{
    		Iterator<IndependentObject> it = ios.iterator();
    		// The join returns one row per relationship, so an object filed twice comes back
    		// twice; ordering by Id makes such rows adjacent and the previous check keeps only the
    		// first.
    		Id previous = new Id("{00000000-0000-0000-0000-000000000000}");
    		int count = 0;
    		while (it.hasNext()) 
    		{
    			logger.debug("Looping on CustomObjects: #" + (++count) + " " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
    			IndependentObject ceObject = it.next();
    			CustomObject obj = (CustomObject)ceObject;
    			Id objId = obj.get_Id();
    			// add an item for each unique custom object
    			if (!previous.equals(objId))
    			{
    				// An object with containment names gets one node per name, which also covers
    				// the duplicate rows skipped above; one with none gets a single node with a
    				// null name.
    				if (containmentNames.containsKey(objId))
    				{
    					for (String containmentName : containmentNames.get(objId))
    					{
    						children.add(new CustomObjectNode(this, obj, containmentName));
    					}
    				}
    				else
					{
						children.add(new CustomObjectNode(this, obj, null));
					}
    				previous = objId;
    			}
    	    }
    	}
    	logger.debug("Exiting loadCustomObjects: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
	}
	
	/**
	 * Adds nodes for the current version of each document whose version series is filed in this
	 * folder, choosing the node type by the object's class.
	 */
	private void loadDocuments(String strFolderId)  
	{
    	logger.debug("Entering loadDocuments: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
    	// Build the SQL statement.
    	String sqlSelect = 
			new StringBuilder("SELECT doc.[This], doc.[Id], doc.[Name], doc.[DateCreated], doc.[DateLastModified], doc.[MajorVersionNumber], doc.[MinorVersionNumber], doc.[VersionStatus], doc.[ContentSize], doc.[IsFrozenVersion], doc.[IsVersioningEnabled], doc.[ReservationType], doc.[IsReserved], doc.[ObjectType], doc.[CompoundDocumentState], doc.[Creator], doc.[MimeType], doc.[LastModifier], doc.[ClassDescription], doc.[VersionSeries]")
				.append("FROM [Document] doc INNER JOIN [ReferentialContainmentRelationship] rcr ")
				.append("ON doc.[VersionSeries] = rcr.[VersionSeries] ")
				.append("WHERE (rcr.[Tail] = Object('")
				.append(strFolderId)
				.append("')) ")
			    .append("AND (doc.[IsCurrentVersion] = TRUE) ")
			    .append("ORDER BY doc.[Id] OPTIONS(TIMELIMIT ")
			    .append(Integer.toString(timeRemaining))
			    .append(")")
			.toString();
    	
		IndependentObjectSet ios = searchCEObjectSet(os, sqlSelect);
    	
	    if (ios != null)
	    {
	       	Iterator<IndependentObject> it = ios.iterator();
	       	// One previous Id is shared by all three branches, so a repeated Id is skipped
	       	// whatever its class, relying on the Id ordering of the query.
	       	Id previous = new Id("{00000000-0000-0000-0000-000000000000}");
	    	int count = 0;
	       	while (it.hasNext()) 
	       	{
	    		logger.debug("Looping on Documents: #" + (++count) + " " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));
	    		IndependentObject ceObject = it.next();
	    		// The branches are tested in this order, so an object matching an earlier type
	    		// never reaches the plain Document branch.
	    		if (ceObject instanceof XMLPropertyMappingScript)
	    		{
	    			XMLPropertyMappingScript  obj = (XMLPropertyMappingScript)ceObject;
    				Id objId = obj.get_Id();
	    			// add an item for each unique document
	    			if (!previous.equals(objId))
	    			{
	    				// As with custom objects, each containment name yields its own node and an
	    				// Id with no entry yields one node with a null name.
	    				if (containmentNames.containsKey(objId))
	    				{
	    					for (String containmentName : containmentNames.get(objId))
	    					{
	    						children.add(new XMLPropertyMappingScriptNode(this, obj, containmentName));
	    					}
	    				}
	    				else
						{
							children.add(new XMLPropertyMappingScriptNode(this, obj, null));
						}
	    				previous = objId;
	    			}
	   	        }
	    		else if (ceObject instanceof WorkflowDefinition)
	    		{
	    			WorkflowDefinition obj = (WorkflowDefinition)ceObject;
    				Id objId = obj.get_Id();
	    			// add an item for each unique document
	    			if (!previous.equals(objId))
	    			{
	    				if (containmentNames.containsKey(objId))
	    				{
	    					for (String containmentName : containmentNames.get(objId))
	    					{
	    						children.add(new WorkflowDefinitionNode(this, obj, containmentName));
	    					}
	    				}
	    				else
						{
							children.add(new WorkflowDefinitionNode(this, obj, null));
						}
	    				previous = objId;
	    			}
	   	        }
	    		else if (ceObject instanceof Document)
	    		{
	    			Document obj = (Document)ceObject;
    				Id objId = obj.get_Id();
	    			// add an item for each unique document
	    			if (!previous.equals(objId))
	    			{
	    				if (containmentNames.containsKey(objId))
	    				{
	    					for (String containmentName : containmentNames.get(objId))
	    					{
	    						children.add(new DocumentNode(this, obj, containmentName));
	    					}
	    				}
	    				else
						{
							DocumentNode dn = new DocumentNode(this, obj, null);
		    				children.add(dn);
						}
	    				previous = objId;
	    			}
	    		}
	    		else
	    		{
	    			// Objects of any other class are only logged and get no node.
	    			logger.debug("CE object is not a document. Class is: " + ceObject.getClassName() + ".");
	    		}
	       	}
	    }
	    logger.debug("Exiting loadDocuments: " + ((System.currentTimeMillis() - debugStartTime) / 1000.0));			
	}

    /**
     * Loads all children in four steps: subfolders, containment names, documents, then custom
     * objects; containment names must come before the last two because both read the map it
     * builds.
     */
    public void loadChildren( )
    {
    	FDMHourglass hourglass = null;

    	try
    	{
    		hourglass = new FDMHourglass(Plugin.getShell());
    		
	    	// The folder Id is read from the node's Id property and inserted as a string into
	    	// every query.
	    	Id id = getIdProperty("Id");
    		String strFolderId = id.toString();
	    	
    		// determine when timeout will occur
	    	debugStartTime = System.currentTimeMillis();
	    	// Deadline for the whole load; the extra 999 ms makes the later integer division round
	    	// up. With a 60 second limit, 12.5 s after start the remaining time is (60999 - 12500)
	    	// / 1000 = 48 seconds, and at 60 s it is 0, which ends the load.
	    	long endTime = System.currentTimeMillis() + (1000 * queryTimeLimit) + 999;
	    	
    		// subfolders
	    	this.timeRemaining = queryTimeLimit;
	    	// The first query gets the full limit, since no time has passed yet.
	    	loadFolders(strFolderId);
	    	this.timeRemaining = (int) ((endTime - System.currentTimeMillis()) / 1000);
	    	// Once the budget is used up the next query is not run; throwing sends control to the
	    	// catch below, and children added so far stay in the list.
	    	if (this.timeRemaining <= 0)
	    	{
	    		throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, Messages.AddAssetsDlg_Timeout_Message);
	    	}
	    	
	    	// get containment names for custom objects and documents
	    	loadContainmentNames(strFolderId);
	    	// Recomputed after each step so the next query gets only the seconds still left.
	    	this.timeRemaining = (int) ((endTime - System.currentTimeMillis()) / 1000);
	    	if (this.timeRemaining <= 0)
	    	{
	    		throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, Messages.AddAssetsDlg_Timeout_Message);
	    	}
	    	
	    	// documents
	    	loadDocuments(strFolderId);
	    	this.timeRemaining = (int) ((endTime - System.currentTimeMillis()) / 1000);
	    	if (this.timeRemaining <= 0)
	    	{
	    		throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, Messages.AddAssetsDlg_Timeout_Message);
	    	}
	    	
	    	// custom objects
	    	loadCustomObjects(strFolderId);
    	} 
		catch (Exception e) {
			// The hourglass is cleared before the error dialog opens and set to null so the
			// finally block does not clear it a second time.
			if (hourglass != null)
			{
				hourglass.clear();
				hourglass = null;
			}
			// The message shows the exception's localized text, including the timeout message
			// thrown above.
			Plugin.openDialog(
					Plugin.DlgType.ERROR,
					Messages.SharedLabel_Deployment_Manager,
					NLS.bind(Messages.RootFolderNode_1, e.getLocalizedMessage()));
		} finally {
			// On success the hourglass is cleared here.
			if (hourglass != null)
			{
				hourglass.clear();
			}
		}
    }

	@Override
	public int getCategory() {
		return -1;
	}

    /**
     * Every folder, root or not, gets the same closed-folder icon.
     */
    public ImageDescriptor getImageDescriptor(Object object)
    {
    	ImageDescriptor ret = null;

		ret = Plugin.getImageDescriptor("res/icons/ClosedFolder.ico");
		
        return ret;
    }
    
    /**
     * @return the names of the folder properties to show
     */
    public String[] getPropertyFilters( )
    {
        // Each name here is one of the columns selected by loadFolders.
        return new String [] { "FolderName",
                               "Id",
                               "DateCreated",
                               "DateLastModified",
                               "ObjectType", 
                               "Creator",
                               "LastModifier",
                               "ClassDescription" };
    }
}
