package com.fentanix.deployment.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.InstantiatingScope;
import com.fentanix.api.core.ObjectStore;

import filenet.vw.api.VWSession;

/** General validation interface for all technologies. **/
public interface IDeploymentOpValidation extends IDeploymentOp {

	/** Retrieve the instantiating scope. This is cashed by the validation object. **/
	public InstantiatingScope getInstantiatingScope(IndependentlyPersistableObject ipo);

	/** Retrieves (possibly caches) the object store object for direct access. This is cached. **/
	public ObjectStore retrieveObjectStore(String displayName);

	/** Verifies a user or group is valid for the OS. **/
	public boolean verifyPrincipalExists(String dn, String shortName, String sid);

    /**
     * Verifies a parent object exists in a given Object Store (similar to user
     * check with OS validation)
     * 
     * @param os -
     *            the Object Store instance
     * @param type -
     *            the type (Document, etc. within OS) of the parent (notification document, for example)
     * @param symName -
     *            the symbolic name (Foldername, for example) of the parent
     * @throws ValidationException
     */
    public void verifyRelatedObjectExists(ObjectStore os, String type, String symName, String guid, String pType, String pSymName,
    	String subPType, String ownerGuid) throws ValidationException;

    /** Returns true if the object exists in the import data set. **/
    public boolean verifyObjectExistsInDataSet(String guid);

    /** Obtains a VW session. **/
    public VWSession getVWSession(String cp) throws AbortOperationException;

    /** The source is the VW Connection Point connection (FNOR), not the map key. **/
    public String getConnectionPointNameFromVWVersionString(String name);
}
