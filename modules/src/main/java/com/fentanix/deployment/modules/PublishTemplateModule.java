/*
 * Handles PublishTemplate objects, which refer to an object store through their
 * EntryTemplateObjectStoreName property. In the object-store half-map pass, createHalfMap
 * registers that store name, and convertData later rewrites the property through the data map. The
 * module has no content adaptors and does not process content elements, so only the property is
 * handled.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.util.Vector;

public class PublishTemplateModule extends ModuleBase_ObjectStore {

	@Override
	public void initialize(IXPathHelper xpathHelper)
			throws AbortOperationException {
		super.initialize(xpathHelper);
	}

	/**
	 * When props is null the method does nothing; otherwise it logs the object and converts the
	 * store name property.
	 */
	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException,
			AbortOperationException {
		IDataMapProcessor dmp = op.getDataMapProcessor();
		IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			String name;
			// The log name is Name if present, else DocumentTitle, else a fixed fallback message.
			if (props.isPropertyPresent("Name"))
				name = props.getStringValue("Name");
			else if (props.isPropertyPresent("DocumentTitle")) {
				name = props.getStringValue("DocumentTitle");
			} else
				name = Messages.PublishTemplateModule_0;
			String id = ipo.getObjectReference().getObjectIdentity();
			op.getLogger().info(Messages.PublishTemplateModule_2,
					new String[] { name, id });
			// This conversion is requested whether or not the property is present.
			dmp.convertValue(props,
					"EntryTemplateObjectStoreName",
					"ObjectStore", "Name");
		}
	}

	@Override
	public String getDescriptiveName() {
		return ("PublishTemplate");
	}

	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion() {
		Vector<String> names = new Vector<String>();
		names.add("PublishTemplate");
		return (names);
	}

	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis() {
		return getObjectNamesForRetrievalAndConversion();
	}

	/**
	 * In other map types nothing happens. The name is selected only for the log line.
	 */
	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op)
			throws MappingException, AbortOperationException {
		// process only if doing ObjectStore map...
		if (op.getMapType() == DeploymentConstants.MapType.OBJECT_STORE) {
			IndependentlyPersistableObject ipo = op.getDeploymentDataIPO()
					.getIndependentlyPersistableObject();
			Properties props = ipo.getProperties();
			if (props != null) {
				String name;
				if (props.isPropertyPresent("Name"))
					name = props.getStringValue("Name");
				else if (props.isPropertyPresent("DocumentTitle")) {
					name = props.getStringValue("DocumentTitle");
				} else
					name = Messages.PublishTemplateModule_0;
				String id = ipo.getObjectReference().getObjectIdentity();
				op.getLogger().info(Messages.PublishTemplateModule_2,
						new String[] { name, id });
				// The store is registered only when the property exists and its value is
				// non-empty; a null registry skips registration.
				if (props
						.isPropertyPresent("EntryTemplateObjectStoreName")) {
					String osName = props
							.getStringValue("EntryTemplateObjectStoreName");
					if ((osName != null) && (!osName.isEmpty())) {
						IRegistry reg = op.getRegistry();
						if (reg != null)
							reg.registerObjectStore("", "", osName, "");
					}
				}
			}
		}
	}

	@Override
	public void validateImport(IDeploymentOpValidationIPO op)
			throws ValidationException, AbortOperationException {
		// does nothing
	}
}
