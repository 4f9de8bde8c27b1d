package com.fentanix.deployment.modules;

import com.fentanix.api.collection.MarkingList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.property.Properties;
import com.fentanix.api.security.Marking;
import com.fentanix.api.security.MarkingSet;
import com.fentanix.deployment.engine.AbortOperationException;
import com.fentanix.deployment.engine.IDeploymentDataIPO;
import com.fentanix.deployment.engine.IDeploymentOp;
import com.fentanix.deployment.engine.IDeploymentOpConvertIPO;
import com.fentanix.deployment.engine.IDeploymentOpCreateHalfMapIPO;
import com.fentanix.deployment.engine.IDeploymentOpValidationIPO;
import com.fentanix.deployment.engine.IXPathHelper;
import com.fentanix.deployment.engine.MappingException;
import com.fentanix.deployment.engine.ValidationException;

import java.util.Iterator;
import java.util.Vector;

/**
 * Module support for MarkingSet objects
 */
public class MarkingSetModule extends ModuleBase_ObjectStore
{
	/**
	 * Initialize the module.
	 * 
	 * @param xpathHelper
	 *            -- IXPathHelper instance.
	 */
	public void initialize(IXPathHelper xpathHelper) throws AbortOperationException
	{
		super.initialize(xpathHelper);
	}

	/**
	 * Apply conversion. This uses the supplied registry to map content values present in some
	 * elements.
	 * 
	 * @param op
	 *            -- operation object passed in.
	 * @throws MappingException
	 */
	public void convertData(IDeploymentOpConvertIPO op) throws MappingException,
			AbortOperationException
	{
		IDeploymentDataIPO data = op.getDeploymentDataIPO();
		IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();

		Properties props = ipo.getProperties();

		// Without properties, nothing is logged and no permissions are converted.
		if (props != null)
		{
			String name = null;

			// DisplayName is preferred over Name. The fallback text is used only for the log line.
			if (props.isPropertyPresent("DisplayName")) //$NON-NLS-1$
			{
				name = props.getStringValue("DisplayName"); //$NON-NLS-1$
			}
			else if (props.isPropertyPresent("Name")) //$NON-NLS-1$
			{
				name = props.getStringValue("Name"); //$NON-NLS-1$
			}
			else
				name = Messages.MarkingSetModule_0;

			op.getLogger().info(Messages.MarkingSetModule_1, new String[]
			{ name });

			processPermissions(op, ipo, data);
		}
	}

	/**
	 * Return this objects internal name.
	 * 
	 * @return the name.
	 */
	public String getDescriptiveName()
	{
		return "MarkingSet"; //$NON-NLS-1$
	}

	/**
	 * Return the legal object types that this plugin can process.
	 * 
	 * @return the names as strings.
	 */
	public Vector<String> getObjectNamesForRetrievalAndConversion()
	{
		Vector<String> names = new Vector<String>();

		names.add("MarkingSet"); //$NON-NLS-1$

		return names;
	}

	public Vector<String> getObjectNamesForExportAndAnalysis()
	{
		return getObjectNamesForRetrievalAndConversion();
	}

	/**
	 * Extension point to permit half maps to be handled by the module.
	 * 
	 * @param op
	 *            -- half map op.
	 */
	public void createHalfMap(IDeploymentOpCreateHalfMapIPO op) throws MappingException,
			AbortOperationException
	{
		IDeploymentDataIPO data = op.getDeploymentDataIPO();
		// This runs for every map type, whether or not properties are present.
		IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();

		// Place permission refs in registry for later.
		processPermissions(op, ipo, data);
	}

	/**
	 * Validate this import operation.
	 * 
	 * @param op
	 *            -- operation object passed in.
	 * @throws ValidationException
	 */
	public void validateImport(IDeploymentOpValidationIPO op) throws ValidationException,
			AbortOperationException
	{
		IDeploymentDataIPO data = op.getDeploymentDataIPO();
		IndependentlyPersistableObject ipo = data.getIndependentlyPersistableObject();

		try
		{
			processPermissions(op, ipo, data);
		}
		catch (MappingException e)
		{
			// validateImport may not throw MappingException, so it is rethrown wrapped as an
			// abort.
			throw new AbortOperationException(e);
		}
	}

	/*
	 * Internal method for shared code for the processing of permissions.
	 */
	private void processPermissions(IDeploymentOp op,
			IndependentlyPersistableObject ipo, IDeploymentDataIPO data)
			throws MappingException, AbortOperationException
	{
		// Objects that are not a MarkingSet are passed over without error.
		if (ipo instanceof MarkingSet)
		{
			MarkingSet markingSet = (MarkingSet) ipo;

			MarkingList markings = markingSet.get_Markings();

			Iterator<Marking> itMarkings = markings.iterator();

			while (itMarkings.hasNext())
			{
				Marking marking = itMarkings.next();

				// Markings are handed over in list order, and an exception stops the remaining
				// ones.
				data.processPermissions(op, marking);
			}
		}
	}
}
