package com.fentanix.deployment.modules;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.util.Vector;

/**
 * The Dynamic ReferentialContainmentRelationship mapping module
 * <p>
 * This module is capable of processing the <code>DynamicReferentialContainmentRelationship</code> class.
 * The Principal embedded in the <code>ContainmentName</code> property
 * (<code>User Preferences for ... on ...</code>) is converted during import.
 */
public class DynamicReferentialContainmentRelationshipModule extends ModuleBase_ObjectStore
{
	/**
	 * Only the base initialization runs; this module compiles no XPath expressions of its own.
	 */
	@Override
	public void initialize(IXPathHelper xpathHelper) throws AbortOperationException
	{
		super.initialize(xpathHelper);
	}

	/**
	 * The regular expression passed below has one capture group, the text between 'User
	 * Preferences for ' and ' on'. The lazy .*? stops at the first ' on', so 'User Preferences for
	 * u1 on site1' captures 'u1'.
	 */
	@Override
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException, AbortOperationException
	{
		// Retrieve the data for this object.
    IndependentlyPersistableObject ipo = op.getDeploymentDataIPO().getIndependentlyPersistableObject();
    Properties props = ipo.getProperties();
    // With no properties nothing is logged or converted, but the content elements below are still
    // processed.
    if (props != null)
    {
    	// Pick a name to use in the log message.
    	String name;
    	// Name is preferred for the log entry, then ContainmentName. A fixed message text is used
    	// when neither is present.
    	if (props.isPropertyPresent("Name"))
    	{
    		name = props.getStringValue("Name");
    	}
    	else if (props.isPropertyPresent("ContainmentName"))
    	{
    		name = props.getStringValue("ContainmentName");
    	}
    	else
    	{
    		name = Messages.PublishTemplateModule_0;
    	}
    	
    	// Log this item being processed.
    	op.getLogger().info(Messages.DynamicReferentialContainmentRelationshipModule2_0, new String[] { name });

    	// Translate the Principal Id embedded in the ContainmentName value.
    	op.getDataMapProcessor().convertValueUsingRegEx(props, "ContainmentName", "Principal", "SID", "User Preferences for (.*?) on");
    }

    // Process any content elements of this object.
    op.processContentElements(this);
	}

	//#region Module Information
	@Override
	public String getDescriptiveName()
	{
		return "DynamicRCR";
	}

	/**
	 * This function returns a list of object names that this module is capable of retrieving
	 * and converting.
	 * 
	 * @return
	 * A Vector of the object names processed by this module.
	 */
	@Override
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		// A new Vector is built on every call, so a caller that changes the returned list does not
		// affect later calls.
		Vector<String> names = new Vector<String>();
		names.add("DynamicReferentialContainmentRelationship");
		return names;
	}

	/**
	 * This function returns a list of object names that this module is capable of retrieving
	 * and exporting.
	 * 
	 * @return
	 * A Vector of the object names processed by this module.
	 */
	@Override
	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		// Export and analysis cover exactly the same single class as retrieval and conversion.
		return getObjectNamesForRetrievalAndConversion();
	}
	//#endregion
	
	//#region Build Map File functions
	/**
	 * Called during the creation of the Half-Map. Nothing is registered for this class.
	 * 
	 * @param op
	 * The operation object that contains the actual data being processed, a logger to report
	 * real-time information to the log file, and hooks back into the processing engine.
	 * 
	 * @throws MappingException
	 * This module as well as the processing engine services may throw Mapping Exception. If thrown
	 * the business logic will fail this operation but will continue processing further objects.
	 * 
	 * @throws AbortOperationException
	 * This object as well as the processing engine services may throw abort operation exception.
	 * When thrown the business logic will completely stop and no further business logic will be
	 * called.
	 */
	@Override
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException,
	AbortOperationException
	{
		// We have nothing we need to map. No dependencies to consider.
	}
	//#endregion

	//#region Validation functions
	@Override
	public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException,
	AbortOperationException
	{
		// No validation is required for this object.
	}
	//#endregion
}
