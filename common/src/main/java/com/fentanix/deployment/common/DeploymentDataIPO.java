/*
 * Holds an IndependentlyPersistableObject together with an optional export data processor, and
 * hands permission processing for that object to the processor.
 */
package com.fentanix.deployment.common;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.deployment.common.operations.base.ExportDataProcessorIPO;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.MappingException;

public class DeploymentDataIPO implements
		IDeploymentDataIPO {
	protected IndependentlyPersistableObject ipo = null;
	protected ExportDataProcessorIPO edp = null;
	
	public DeploymentDataIPO() {
	}

	@Override
	public void setIndependentlyPersistableObject(IndependentlyPersistableObject ipo) {
		this.ipo=ipo;
	}

	@Override
	public IndependentlyPersistableObject getIndependentlyPersistableObject() {
		return this.ipo;
	}
	
	public void setExportDataProcessor( ExportDataProcessorIPO edp ) {
		this.edp = edp;
	}

	/**
	 * Does nothing unless setExportDataProcessor has supplied a processor; otherwise passes the
	 * stored object, which is null until set, under the label "Permissions".
	 */
	public void processPermissions(IDeploymentOp baseOp, EngineObject eo) throws MappingException, AbortOperationException {
		if( this.edp != null ) {
			this.edp.processGrantee(baseOp, "Permissions", ipo, eo); //$NON-NLS-1$
		}
	}

	
}
