package com.fentanix.deployment.engine;

/**
 * Both half-map technologies read the registry and map type here.
 */
public interface IDeploymentOpCreateHalfMap extends IDeploymentOp {

    /** The half registry where information for the mapping files can be found
     * at a high level. **/
    public IRegistry getRegistry();

    /** Returns the type of map being created. **/
	public MapType getMapType();
}
