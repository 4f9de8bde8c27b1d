/*
 * Builds sample mappings between a source and a destination for object stores, principals,
 * services and connection points, and loads them into a DataMapProcessor. Each kind of mapping is
 * filled as a pairs collection, turned into an XML string by getXML, wrapped in a MapFile tagged
 * with its DeploymentConstants.MapType, and parsed at once with loadMappingDoc. The four MapFiles
 * are then handed to the processor, which loads them before a replacement value is looked up.
 */
package com.fentanix.deployment.common.util;

import com.fentanix.deployment.common.ConnectionPoint;
import com.fentanix.deployment.common.DataMapProcessor;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.MapFile;
import com.fentanix.deployment.common.ObjectStoreInfo;
import com.fentanix.deployment.common.Principal;
import com.fentanix.deployment.common.Service;
import com.fentanix.deployment.common.StorageAreaInfo;
import com.fentanix.deployment.common.StoragePolicyInfo;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.MappingException;

import java.util.HashMap;
import java.util.Vector;

public class TestLoadingOfDMP {

	
//*******************************************************************************************************
//	generate a sample map file for each object type and add to DataMapProcessor...
//*******************************************************************************************************
	public static void main(String[] args) throws AbortOperationException {
		
		// OBJECT STORE...
		ObjectStoreInfo osSource = new ObjectStoreInfo("id", "displayName", "symbolicName", "label");
		// Every destination value gets a "new" prefix, so a lookup can tell a mapped value from
		// the source one.
		ObjectStoreInfo osDest = new ObjectStoreInfo("newid", "newdisplayName", "newsymbolicName", "newlabel");
		
		StoragePolicyInfo spSource = new StoragePolicyInfo("id", "displayName", "label");
		StoragePolicyInfo spDest = new StoragePolicyInfo("newid", "newdisplayName", "newlabel");
		StoragePolicyPairs spPairs = new StoragePolicyPairs();
		spPairs.add(spSource, spDest);
		
		StorageAreaInfo saSource = new StorageAreaInfo("id", "displayName", "label");
		StorageAreaInfo saDest = new StorageAreaInfo("newid", "newdisplayName", "newlabel");
		StorageAreaPairs saPairs = new StorageAreaPairs();
		saPairs.add(saSource,saDest);
		
		ObjectStorePairs pairs = new ObjectStorePairs();
		pairs.add(osSource, osDest, spPairs, saPairs);
		String osXML = pairs.getXML();
		
		// Each MapFile gets its mapping type, the flag "yes" and the XML string, and
		// loadMappingDoc is called on it before it is added to the list.
		MapFile osMapFile = new MapFile(DeploymentConstants.MapType.OBJECT_STORE, "yes", osXML);
		osMapFile.loadMappingDoc();

		
		
		// PRINCIPALS...
		Principal pSource = new Principal("sid", "name", "shortName", "displayName", "principaltype", "label");
		Principal pDest = new Principal("newsid", "newname", "newshortName", "newdisplayName", "newprincipaltype", "newlabel");
		Principal p2Source = new Principal("sid", "name", "shortName", "displayName", "principaltype", "label");
		// This second principal pair maps to exactly the same values as its source, so the XML
		// holds both a changed pair and an unchanged one.
		Principal p2Dest = new Principal("sid", "name", "shortName", "displayName", "principaltype", "label");
		PrincipalPairs pPairs = new PrincipalPairs();
		pPairs.add(pSource, pDest);
		pPairs.add(p2Source, p2Dest);
		String pXML = pPairs.getXML();
		MapFile pMapFile = new MapFile(DeploymentConstants.MapType.PRINCIPAL, "yes", pXML);
		pMapFile.loadMappingDoc();
		
		
		// SERVICES...
		HashMap<String,String> sourceProperties = new HashMap<String,String>(); 
		// Both services start with empty property maps, so this pair differs in nothing but the
		// objects themselves.
		Service source = new Service("type", "label", sourceProperties);
		HashMap<String,String> destProperties = new HashMap<String,String>(); 
		Service dest = new Service("type", "label", destProperties);
		
		ServicePairs servicePairs = new ServicePairs();
		servicePairs.add(source,dest);
		String sXML = servicePairs.getXML();
		MapFile sMapFile = new MapFile(DeploymentConstants.MapType.SERVICE, "yes", sXML);
		sMapFile.loadMappingDoc();

		
		
		// CONNECTION POINTS...
		ConnectionPoint cpSource = new ConnectionPoint("name", "osSymbolicName", "isolatedRegion", "label");
		// Both connection point pairs use the same values on each side; adding them twice puts two
		// identical items into the XML.
		ConnectionPoint cpDest = new ConnectionPoint("name", "osSymbolicName", "isolatedRegion", "label");
		ConnectionPoint cp2Source = new ConnectionPoint("name", "osSymbolicName", "isolatedRegion", "label");
		ConnectionPoint cp2Dest = new ConnectionPoint("name", "osSymbolicName", "isolatedRegion", "label");
		ConnectionPointPairs cpPairs = new ConnectionPointPairs();
		cpPairs.add(cpSource, cpDest);
		cpPairs.add(cp2Source, cp2Dest);
		
		String cpXML = cpPairs.getXML();
		MapFile cpMapFile = new MapFile(DeploymentConstants.MapType.CONNECTION_POINT, "yes", cpXML);
		cpMapFile.loadMappingDoc();
		
		
		
		
		// create list of MapFiles and pass them to DataMapProcessor
		Vector<MapFile> mapFiles = new Vector<MapFile>();
		// The list order sets the order in which the processor receives the maps: object stores,
		// principals, services, then connection points.
		mapFiles.add(osMapFile);	// object stores
		mapFiles.add(pMapFile);	// principals
		mapFiles.add(sMapFile);	// services
		mapFiles.add(cpMapFile);	// connection points
		// The processor is obtained through getInstance with a configuration name and the list of
		// maps, not with a constructor.
		DataMapProcessor dmp = DataMapProcessor.getInstance("pairConfigName", mapFiles);
		
		// pull the data in...
		dmp.loadMapFiles(null,null,null,false);
		
		
		
		
		// let's find some source replacement values...
		try {
			// A MappingException from the lookup is only printed, so main still goes on to
			// construct the Executor.
			dmp.getReplacementValue("ObjectStore", "Name", "displayName");
		} catch (MappingException e) {
			e.printStackTrace();
		}

		
		
		new Executor();
		
		
		
		
	}
}
