package com.fentanix.deployment.common;

import com.fentanix.api.admin.CmDatabaseConnection;
import com.fentanix.api.admin.IsolatedRegion;
import com.fentanix.api.admin.PEConnectionPoint;
import com.fentanix.api.collection.IsolatedRegionSet;
import com.fentanix.api.collection.PEConnectionPointSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Pairs a connection point with the isolated region it was found with; both references are kept as
 * given.
 */
public class WorkflowSystem {
	private IsolatedRegion ir;
	private PEConnectionPoint cp;

	public WorkflowSystem(PEConnectionPoint cp, IsolatedRegion ir) {
		this.cp = cp;
		this.ir = ir;
	}

	public IsolatedRegion getIsolatedRegion() {
		return ir;
	}

	public PEConnectionPoint getPEConnectionPoint() {
		return cp;
	}

	/**
	 * Worked example: connection "Main DB" and no schema give "Main_DB-undefined". Whitespace is
	 * replaced after joining, so it applies to both parts.
	 */
	public static String getIsolatedRegionName(IsolatedRegion ir) {
		CmDatabaseConnection		dbConnection = ir.get_DatabaseConnection();
		String dbConnName = dbConnection.get_DisplayName();
		String schemaName = ir.get_DatabaseSchemaName();
		// Name is of the following format: <Database Connection Name>-<Database Schema>
		String name = dbConnName + "-";
		name += (schemaName==null || schemaName.isEmpty()) ? "undefined":schemaName;
		
		name = name.replaceAll("\\s","_");  // replace whitespace with underscore
		return name;
	}

	/**
	 * Checks whether any PEConnectionPoint of dom has an isolated region that is
	 * associated with the given object store.
	 */
	public static boolean areThereAnyConnectionPointsForThisOS(ObjectStore myOS, Domain dom) {
		// Connection points without a region, and regions without an object store, are skipped.
		// Ids are compared by their string form, and the loop stops at the first match.
		boolean retVal = false;
		Id id = myOS.get_Id();
		String myOsID = id.toString();
		myOS.getObjectReference();
		PEConnectionPointSet cpSet = dom.get_PEConnectionPoints();
		Iterator<PEConnectionPoint> itCP = cpSet.iterator();
		while (itCP.hasNext()) {
			PEConnectionPoint cp = itCP.next();
			IsolatedRegion ir = cp.get_IsolatedRegion();
			if (ir == null) {
				continue;
			}
			ObjectStore os = ir.get_ObjectStore();
			if (os == null) {
				continue;
			}
			Id refOSId = os.get_Id();
			if (refOSId != null && myOsID.compareTo(refOSId.toString()) == 0) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Scans all PEConnectionPoints in dom and returns those whose isolated
	 * regions are legacy, i.e. without object store associations and have a
	 * database connection defined, grouped by isolated region name. Returns null
	 * if there are none.
	 */
	public static LinkedHashMap<String, Vector<WorkflowSystem>> getLegacyWorkflowSystems(Domain dom) {
		// The map stays null until the first legacy region is found, so callers get null rather
		// than an empty map.
		LinkedHashMap<String, Vector<WorkflowSystem>> map = null;
		// Enumerate all the PEConnectionPoints of Domain
		PEConnectionPointSet connectionPointSet = dom.get_PEConnectionPoints();
		Iterator<PEConnectionPoint> cpIt = connectionPointSet.iterator();
		while (cpIt.hasNext()) {
			PEConnectionPoint cp = cpIt.next();
			IsolatedRegion ir1 = cp.get_IsolatedRegion();
			if (ir1 == null) {
				continue;
			}
			Id irId1 = ir1.get_Id();
			String irId1ID = irId1.toString();
			// Look up the matching isolated region among those of the domain
			IsolatedRegionSet irSet = dom.get_IsolatedRegions();
			// The database connection is read from the domain's region and the object store from
			// the connection point's region. Both must match for an entry to be added.
			Iterator<IsolatedRegion> irIt = irSet.iterator();
			while (irIt.hasNext()) {
				IsolatedRegion ir2 = irIt.next();
				Id irId2 = ir2.get_Id();
				String irId2ID = irId2.toString();
				if (irId1ID.compareTo(irId2ID) == 0) {
					CmDatabaseConnection dbConn = ir2.get_DatabaseConnection();
					ObjectStore os = ir1.get_ObjectStore();
					if (dbConn != null && os == null) {
						// A legacy Workflow System, map it based on what it is connected to
						String name = getIsolatedRegionName(ir2);
						if (map == null) {
							// Insertion order is kept, so names appear in the order their first
							// connection point was seen.
							map = new LinkedHashMap<String, Vector<WorkflowSystem>>();
						}
						Vector<WorkflowSystem> wfsMap = null;
						if (map.containsKey(name)) {
							wfsMap = map.get(name);
						} else {
							wfsMap = new Vector<WorkflowSystem>();
							map.put(name, wfsMap);
						}
						// Connection points whose regions give the same name share one vector.
						wfsMap.add(new WorkflowSystem(cp, ir2));
					}
				}
			}
		}
		return map;
	}

}
