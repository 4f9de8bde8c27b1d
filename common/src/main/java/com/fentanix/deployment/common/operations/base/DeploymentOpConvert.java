package com.fentanix.deployment.common.operations.base;

import com.fentanix.deployment.common.ConvertOptions;
import com.fentanix.deployment.common.DataMapProcessor;
import com.fentanix.deployment.common.Executor;
import com.fentanix.deployment.common.IEnums;
import com.fentanix.deployment.common.PairConfig;
import com.fentanix.deployment.common.XPathUtil;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOpConvert;

import java.io.File;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;

/**
 * This represents a convert operation.
 * 	
 */
public abstract class DeploymentOpConvert extends DeploymentOp 
	implements IDeploymentOpConvert {
	
	/* fields */
	protected String pairName = null; 
	protected PairConfig pairConfig = null;
	/**
	 * Null until a performOperation overload completes successfully.
	 */
	protected IDataMapProcessor dmp = null;
	protected boolean useStorageAreaMap = false;
	protected boolean useStoragePolicyMap = false;
	protected String destinationDirectory;

	/** @see com.fentanix.deployment.engine.IDeploymentOpConvert#getUsesStorageAreaMap() */
	public boolean getUsesStorageAreaMap() {
		return this.useStorageAreaMap;
	}

	/** @see com.fentanix.deployment.engine.IDeploymentOpConvert#getUsesStoragePolicyMap() */
	public boolean getUsesStoragePolicyMap() {
		return this.useStoragePolicyMap;
	}

	/** Returns the pair name */
	public String getPairName() { 
		return this.pairName; 
	}

	/** Returns the destination directory */
	public String getDestinationDirectory() { 
		return this.destinationDirectory; 
	}
	
	/** @see com.fentanix.deployment.engine.IDeploymentOpConvert#getDataMapProcessor() */
	public com.fentanix.deployment.engine.IDataMapProcessor getDataMapProcessor() {
		return this.dmp;
	}	

	/** Returns the PairConfig.xml path of this pair within the deployment tree */
	public String getPairConfigFileName() { 
		// For example, tree "/t" and pair "P1" give "/t/Pairs/P1/PairConfig.xml". A null tree or
		// pair shows up as "null" in the path.
		return 
		new StringBuilder(
				String.valueOf(this.deploymentTreeLocation)).append(File.separator)
				.append("Pairs").append(File.separator)
				.append(this.pairName).append(File.separator)
				.append("PairConfig.xml").toString(); //$NON-NLS-1$;
	}
	
	/** Returns the pair config */
	public PairConfig getPairConfig() {
		return this.pairConfig;
	}

	/** 
	 * protected constructor for instances of this class that are being
	 * created from an operation xml node 
	 */
	protected DeploymentOpConvert(
			IEnums.InternalOpType opType, Node node) throws XPathExpressionException {
		super(opType, node);
	}
	
	/** 
	 * protected constructor for instances of this class that are being
	 * created programmatically 
	 */
	protected DeploymentOpConvert(IEnums.InternalOpType opType) {
		super(opType);
	}
	
	/**
	 * Loads the pair config and its data maps for the conversion.
	 */
	public void performOperation(
			Executor executor, 
			Shell shell, 
			Display display, 
			IProgressMonitor monitor,
            String... passwords)
		throws AbortOperationException {

		// The base stores the execution context first, so status and monitor are in place before
		// maps load.
		super.performOperation(executor, shell, display, monitor, passwords);

		// get the pair name
		String pairName = this.getPairName();
		
		// build the pairConfig filename
		String deploymentTreePath = this.getTreeLocation();
		// Builds the same path as getPairConfigFileName.
		String pairConfigFilename = new StringBuilder(
				String.valueOf(deploymentTreePath)).append(File.separator)
				.append("Pairs").append(File.separator)
				.append(pairName).append(File.separator)
				.append("PairConfig.xml").toString(); //$NON-NLS-1$;

		// load the pairConfig and check the "use" indicators
		PairConfig pairConfig = new PairConfig(pairConfigFilename);
		try {
			pairConfig.load();
		} catch (AbortOperationException e) {
			String message = "Unable to load pairconfig.xml file.";
			// The cause's message is appended directly, with no separator.
			message = new StringBuilder(message).append(e.getMessage()).toString();

			// rethrow with the original exception as cause
			throw new AbortOperationException(message, e);
		}
		// Both data maps must be marked for use; otherwise the operation aborts and names the
		// file.
		if (pairConfig.getUseObjectStore()
				&& pairConfig.getUseService()) {

			// load the data maps
			DataMapProcessor dmpInstance = pairConfig.loadDataMaps(shell, display, monitor, false);

			// Many-to-one isolated region mappings are rejected before the processor is attached,
			// so dmp stays null on failure.
			if (dmpInstance.hasManyToOneIRMappings()) {
    			throw new AbortOperationException(
    					"Error:\n\n" +
    					"Multiple source isolated regions are mapped to the same destination isolated region.\n\n" +
    			"This is not allowed.");
			}

			// set the status to update the statistics
			dmpInstance.setStatus(this.status);

			// valid
			this.pairConfig = pairConfig;
			this.dmp = dmpInstance;

	    } else {
			String msg = NLS.bind(
				"Asset conversion requires that both the object store and service data maps be " +
				"selected for 'use' within: {0}", pairConfigFilename);
			throw new AbortOperationException(msg);
	    }

	}

	/**
	 * Loads the data maps for the conversion from the given convert options.
	 */
	public void performOperation(
			Executor executor, 
			ConvertOptions options)
		throws AbortOperationException {

		// Only the executor is stored, so shell, display, monitor and passwords stay as they were.
		super.performOperation(executor);

		// get the op params data
		// find the src/us combos
		DataMapProcessor dmpInstance = DataMapProcessor.getInstance(
				options.getSourceDeployDataSet(), options.getTargetObjectStore(), 
				options.getTargetPrincipal(), options.getTargetConnectionPoint(), 
				options.getMapFiles());
		// keep schema validation enabled while loading the map files
		XPathUtil.disableSchemaValidation = false;
		// No UI or monitor is available on this path, so nulls are passed.
		dmpInstance.loadMapFiles(null, null, null, false);

		// set the status to update the statistics
		dmpInstance.setStatus(this.status);

		// valid
		this.dmp = dmpInstance;
	}
	
}
