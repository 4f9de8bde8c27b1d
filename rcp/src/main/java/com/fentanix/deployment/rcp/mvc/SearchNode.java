/*
 * Explorer node that lists the saved searches of an object store. Loading first finds the folder
 * named by Messages.SavedSearches_folder directly under the root folder. It then runs two queries
 * against that folder: one maps each contained object's id to every name it is filed under, and
 * the other fetches the current version of each document filed there. Each document becomes one
 * SavedSearchDocumentNode per containment name, or a single unnamed node. The time left after the
 * folder lookup becomes the limit for both later queries, and debug logs report seconds elapsed
 * since loading began.
 */
package com.fentanix.deployment.rcp.mvc;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.util.Id;
import com.fentanix.deployment.rcp.Messages;
import com.fentanix.deployment.rcp.Plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.jface.resource.ImageDescriptor;

public class SearchNode extends GCDNode
{

	/**
	 * Captured at construction and used as the parent id in the folder lookup query.
	 */
	private Id	rootFolderId = null;

	/**
	 * Set at the start of each loadChildren call and used only to log elapsed seconds.
	 */
	private long debugStartTime;

	/**
	 * Maps a relationship's Head id to all containment names that point from the folder to it.
	 * loadContainmentNames fills it and loadDocuments reads it, so the first must run before the
	 * second.
	 */
	protected HashMap<Id, ArrayList<String>> containmentNames;

	/**
	 * Whole seconds left of queryTimeLimit after the folder lookup, inserted into the later
	 * queries' TIMELIMIT options.
	 */
	protected int timeRemaining;

	public SearchNode(ObjectStoreNode parent) 
	{
		super(parent, ViewFilter.EXPLORER);
		name = Messages.SearchNode_0;
		Folder obj = parent.getObjectStore().get_RootFolder();
		rootFolderId = obj.get_Id();
	}

	/**
	 * Replaces the inherited search so that results are paged by queryPageSize and the fetch is
	 * bracketed by elapsed-time logs. The folder lookup and loadDocuments both go through it.
	 */
	@Override
	protected IndependentObjectSet searchCEObjectSet(ObjectStore objStore, String sqlStatement)
	{
		SearchScope ss = new SearchScope(objStore);
		SearchSQL sql = new SearchSQL(sqlStatement);
		logger.debug("Before fetchObjects: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
		IndependentObjectSet ios = ss.fetchObjects(sql, queryPageSize, null, Boolean.TRUE);
		logger.debug("After fetchObjects: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
		return ios;
	}

	public EngineObject getCurrentObject() {return parent.getCurrentObject(); }

	public ImageDescriptor getImageDescriptor(Object object) 
	{		
		ImageDescriptor imgDesc = Plugin.getImageDescriptor("res/icons/search_16.png");		
		return imgDesc;		
	}

	public void loadChildren() 
	{
		debugStartTime = System.currentTimeMillis();
		// The extra 999 ms keeps the whole limit when the lookup is nearly instant. With
		// queryTimeLimit 60 and a 1 ms lookup, the remaining time is 60998/1000 = 60. After a 2.5
		// s lookup it is 58499/1000 = 58.
		long endTime = System.currentTimeMillis() + (1000 * queryTimeLimit) + 999;
		timeRemaining = queryTimeLimit;
		Id savedSearchesFolderId = getSavedSearchesFolderId();
		timeRemaining = (int) ((endTime - System.currentTimeMillis()) / 1000);
		// When the folder lookup has used up the whole limit, this throws E_TRANSACTION_TIMEOUT
		// before any folder contents are queried. This method does not catch it.
		if (timeRemaining <= 0)
		{
			throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, Messages.AddAssetsDlg_Timeout_Message);
		}
		// A null id means no saved-searches folder exists under the root, so the node keeps no
		// children.
		if(savedSearchesFolderId != null)
		{
			loadContainmentNames(savedSearchesFolderId.toString()); 
			loadDocuments(savedSearchesFolderId.toString());
		}
	}	

	/**
	 * Loads all of the containment names for each document in the saved searches folder
	 * @param strFolderId the id of the saved searches folder
	 */
	private void loadContainmentNames(String strFolderId)
	{
		logger.debug("Entering loadContainmentNames: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
		StringBuilder sqlSelect = new StringBuilder();
		// Each row is one relationship whose Tail is the folder. Head is aliased as headId so it
		// can be read by that name below.
		sqlSelect.append("SELECT rcr.[ContainmentName], rcr.[Head] headId FROM [ReferentialContainmentRelationship] rcr ");
		sqlSelect.append("WHERE rcr.[Tail] = Object('").append(strFolderId).append("') ");
		sqlSelect.append("OPTIONS(TIMELIMIT ").append(Integer.toString(timeRemaining)).append(")");

		SearchScope ss = new SearchScope(os);
		SearchSQL sql = new SearchSQL(sqlSelect.toString());
		logger.debug("Before fetchRows: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
		RepositoryRowSet rrs = ss.fetchRows(sql, queryPageSize, null, Boolean.TRUE);
		logger.debug("After fetchRows: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
		containmentNames = new HashMap<Id, ArrayList<String>>();
		if (rrs != null) 
		{
			Iterator<RepositoryRow> it = rrs.iterator();
			int count = 0;
			while (it.hasNext()) 
			{
				logger.debug("Looping on Containment Names: #" +  (++count) + " " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
				RepositoryRow row = it.next();
				Properties props = row.getProperties();
				// A head filed under several names collects all of them in row order. For example,
				// two rows sharing one headId with names "A" and "B" yield the list [A, B].
				Id key = props.getIdValue("headId");		
				if (!containmentNames.containsKey(key)) 
					containmentNames.put(key, new ArrayList<String>());		
				containmentNames.get(key).add(props.getStringValue("ContainmentName"));
			}					
		}
		logger.debug("Exiting loadContainmentNames: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
	}

	/**
	 * Loads all of the documents in the savedSearches folder
	 * @param strFolderId the id of the saved search folder
	 */
	private void loadDocuments(String strFolderId)
	{
    	logger.debug("Entering loadDocuments: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
        StringBuilder sqlSelect = new StringBuilder();
        sqlSelect.append("SELECT doc.[This], doc.[Id], doc.[Name], doc.[DateCreated], ");
        sqlSelect.append("doc.[DateLastModified], doc.[MajorVersionNumber], doc.[MinorVersionNumber], ");
        sqlSelect.append("doc.[VersionStatus], doc.[ContentSize], doc.[IsFrozenVersion], ");
        sqlSelect.append("doc.[IsVersioningEnabled], doc.[ReservationType], doc.[IsReserved], ");
        sqlSelect.append("doc.[ObjectType], doc.[CompoundDocumentState], doc.[Creator], ");
        sqlSelect.append("doc.[MimeType], doc.[LastModifier], doc.[ClassDescription], doc.[VersionSeries]");
        sqlSelect.append("FROM [Document] doc ");
        // Relationships are matched through VersionSeries, and IsCurrentVersion keeps only the
        // current version of each filed document.
        sqlSelect.append("INNER JOIN [ReferentialContainmentRelationship] rcr ON doc.[VersionSeries] = ");
        sqlSelect.append("rcr.[VersionSeries] WHERE (rcr.[Tail] = Object('");
        sqlSelect.append(strFolderId).append("')) ");
        sqlSelect.append("AND (doc.[IsCurrentVersion] = TRUE) ");
        // Sorting by Id places repeated rows for the same document next to each other, which the
        // comparison with the previous id below relies on.
        sqlSelect.append("ORDER BY doc.[Id] OPTIONS(TIMELIMIT ").append(Integer.toString(timeRemaining)).append(")");

       IndependentObjectSet ios = this.searchCEObjectSet(os, sqlSelect.toString());
       if(ios != null)
       {
    	   Iterator<IndependentObject> it = ios.iterator();
    	   Id previous = new Id("{00000000-0000-0000-0000-000000000000}");
    	   int count = 0;
    	   while(it.hasNext())
    	   {
	    	   logger.debug("Looping on Documents: #" +  (++count) + " " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
	    	   IndependentObject ceObject = it.next();
	    	   // Results that are not documents are only logged and produce no node.
	    	   if(ceObject instanceof Document)
	    	   {	    		   	   
	    		   Document obj = (Document)ceObject;
	    		   Id objId = obj.get_Id();
	    		   // The join returns one row per relationship. Only the first row of each
	    		   // document is used, and the containment-name map then supplies one node per
	    		   // name.
	    		   if (!previous.equals(objId))
	    		   {
	    			   previous = objId;
		    		   // The map is keyed by relationship Head and looked up by document id. A
		    		   // document missing from it gets one node with a null containment name.
		    		   if (containmentNames.containsKey(objId))
		    		   {
		    			   Iterator<String> it2 = containmentNames.get(objId).iterator();
		    			   while (it2.hasNext()) 
		    			   {
		    				   String containmentName = it2.next();
		    				   children.add(new SavedSearchDocumentNode(this, obj, containmentName));
		    			   }
		    		   }
		    		   else
		    		   {
		    			   SavedSearchDocumentNode dn = new SavedSearchDocumentNode(this, obj, null);
		    			   children.add(dn);
		    		   }
	    		   }
	    	   }
	    	   else logger.debug("CE object is not a document. Class is: " +  ceObject.getClassName() + ".");
    	   }
       }
       logger.debug("Exiting loadDocuments: " + ((System.currentTimeMillis()-debugStartTime)/1000.0));
	}
	
	/**	
	 * Finds the saved search folder.
	 * @return id of the saved search folder or null.
	 */
	private Id getSavedSearchesFolderId()
	{
		String folderName = Messages.SavedSearches_folder;
		Id savedSearchesFolderId = null;
		StringBuilder sqlSelect = new StringBuilder();
		// The folder is matched by its parent id and an exact FolderName, with the localized name
		// placed inside quotes.
		sqlSelect.append("SELECT [This], [FolderName], [Id] FROM [Folder] WHERE (([Parent] = Object('").append(rootFolderId).append("')) ");
	       sqlSelect.append("AND ([FolderName] ='").append(folderName).append("')) ");
	       // This lookup has its own fixed 60-second limit, separate from queryTimeLimit. The time
	       // it takes still counts against the budget computed in loadChildren.
	       sqlSelect.append("OPTIONS(TIMELIMIT ").append(60).append(")");
	       
	       IndependentObjectSet ios = this.searchCEObjectSet(os, sqlSelect.toString());
		   if(ios != null)
	       {
		   	Iterator<IndependentObject> it = ios.iterator();
		   	// Only the first matching folder is used, and any further matches are ignored.
		   	if(it.hasNext())
		   	{
		           IndependentObject ceObject = it.next();
		           Folder fi = (Folder)ceObject;
		           savedSearchesFolderId = fi.get_Id();
		   	}
	       }
		return savedSearchesFolderId;
	}	    
}
