/*
 * Handles four collaboration object classes, each of which refers to one user through either
 * ClbFollowingUser or ClbOriginator. getUserPropertyName decides which one, and all three
 * operations use that choice. In the principal half-map pass, the user's SID is registered as a
 * source principal. Conversion maps that property as a Principal SID and then drops two properties
 * from the object's cache. Import validation throws if the user is not found in the target.
 */
package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.DeploymentConstants;
import com.fentanix.deployment.engine.IDataMapProcessor;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IRegistry;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.util.Vector;

public class SocialCollaborationModule extends ModuleBase_ObjectStore {

	/**
	 * Property names that this module reads from collaboration objects.
	 */
	private static final class SocialCollaborationPropertyNames {
		static final String ORIGINATOR = "ClbOriginator";
		static final String FOLLOWING_USER = "ClbFollowingUser";
		static final String SUMMARY_DATA = "ClbSummaryData";
		static final String VERSION_SERIES_ID = "ClbVersionSeriesId";
	}
	
	@Override
	public void initialize(IXPathHelper xpathHelper)
			throws AbortOperationException {
		super.initialize(xpathHelper);
	}

	@Override
	public String getDescriptiveName() {
		return ("SocialCollaboration");
	}

	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion() {
		Vector<String> names = new Vector<String>();
		names.add("ClbDocumentComment");
		names.add("ClbFollower");
		names.add("ClbRecommendation");
		names.add("ClbTag");
		return (names);
	}

	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis() {
		return getObjectNamesForRetrievalAndConversion();
	}

	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException,
			AbortOperationException {
		IDataMapProcessor dmp = op.getDataMapProcessor();

		IDeploymentDataIPO data = op.getDeploymentDataIPO();
		IndependentlyPersistableObject ipo = data
				.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			String propName = getUserPropertyName(props);
			dmp.convertValue(props, propName,
					"Principal", "SID");
			// After the SID is converted, these two properties are removed from the object's
			// cached property set.
			props.removeFromCache("ClbSummaryData");
			props.removeFromCache("ClbVersionSeriesId");
		}
	}

	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op)
			throws MappingException, AbortOperationException {
		// process only if doing Principals map...
		if (op.getMapType() == DeploymentConstants.MapType.PRINCIPAL) {
			IDeploymentDataIPO data = op.getDeploymentDataIPO();
			IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
			Properties props = ipo.getProperties();

			if (props != null) {
				String propName = getUserPropertyName(props);
				String userSid = props.getStringValue(propName);
				
				if ((userSid != null) && (!userSid.isEmpty())) {
					IRegistry reg = op.getRegistry();
					if (reg != null)
						reg.registerSourcePrincipal(userSid, "", "", "", "0");
				}
			}
		}
	}

	@Override
	public void validateImport(IDeploymentOpValidationIPO op)
			throws ValidationException, AbortOperationException {
		// verify any Principals, if present, and fail module if
		// invalid
		IDeploymentDataIPO data = op.getDeploymentDataIPO();
		IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();
		Properties props = ipo.getProperties();
		if (props != null) {
			String propName = getUserPropertyName(props);
			String userSid = props.getStringValue(propName);
			
			// An empty or missing SID is not checked, so validation passes for such objects.
			if ((userSid != null) && (!userSid.isEmpty())) {
				if (!op.verifyPrincipalExists("", "", userSid)) {
					String id = ipo.getObjectReference().getObjectIdentity();
					String name = Messages.SocialCollaborationModule_0;
					// The exception names the object's identity and class, the unresolved SID and
					// the property that held it, so the report points to the exact field.
					ValidationException ve = new ValidationException(
							ValidationException.ExceptionType.RELATED_OBJECT_NOT_IN_TARGET,
							id, name, ipo.getClassName(), userSid, Messages.SocialCollaborationModule_0,
							Messages.SocialCollaborationModule_1, propName);
					throw ve;
				}
			}
		}
	}

	/**
	 * If ClbFollowingUser is present it is used. Any other object, including one that has neither
	 * property, falls back to ClbOriginator.
	 */
	private String getUserPropertyName(Properties props) {
		if (props.isPropertyPresent(SocialCollaborationPropertyNames.FOLLOWING_USER))
		{
			return SocialCollaborationPropertyNames.FOLLOWING_USER;
		} else {
			return SocialCollaborationPropertyNames.ORIGINATOR;
		} 
	}
}
