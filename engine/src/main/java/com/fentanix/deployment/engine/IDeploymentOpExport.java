package com.fentanix.deployment.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;

import java.util.ArrayList;

/**
 * Shared by export operations. getHiddenDependencyList returns the list that
 * findHiddenDependencies adds orphans to.
 */
public interface IDeploymentOpExport extends IDeploymentOp {

	/** An array list of orphaned objects. Each object must be loaded with properties. **/
	public ArrayList<IndependentlyPersistableObject> getHiddenDependencyList();

	/** A direct reference to the source Object Store. Used for resolving orphaned dependencies. **/
	public ObjectStore retrieveObjectStore(String displayName);
}
