package com.fentanix.deployment.rcp.mvc;

import java.util.Vector;

/**
 * Holds work, component and user queue names in insertion order; repeated names are kept.
 */
public class QueueNames
{
	// Attributes
	private Vector<String> userQueueNames = new Vector<String>();
	private Vector<String> componentQueueNames = new Vector<String>();
	private Vector<String> workQueueNames = new Vector<String>();
	// Methods
	
	public Vector<String> getUserQueueNames() { return userQueueNames; }
	public Vector<String> getComponentQueueNames() { return componentQueueNames; }
	public Vector<String> getWorkQueueNames() { return workQueueNames; }
	
	QueueNames()
	{
		
	}
	/**
	 * The vectors are stored as given, not copied; the parameter order is work, component, user.
	 */
	QueueNames(Vector<String> workQueueNames,
			Vector<String> componenetQueueNames,
			Vector<String> userQueueNames)
	{
		this.workQueueNames = workQueueNames;
		this.componentQueueNames = componenetQueueNames;
		this.userQueueNames = userQueueNames;
	}
	public void addWorkQueueName(String name)
	{
		// Add this name to the vector
		workQueueNames.add(name);
	}
	public void addComponentQueueName(String name)
	{
		// Add this name to the vector
		componentQueueNames.add(name);
	}
	public void addUserQueueName(String name)
	{
		// Add this name to the vector
		userQueueNames.add(name);
	}
	/**
	 * A null array is ignored, and array order is kept.
	 */
	public void addUserQueueNames(String[] names)
	{
		// Add this array of strings to the vector
		if (names != null) {
			for (int i=0;i<names.length;i++)
			{
				userQueueNames.add(names[i]);
			}
		}
	}
}
