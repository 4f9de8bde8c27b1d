package com.fentanix.deployment.common;

import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Represents the data related to the environment list
 * 
 */
public class EnvironmentList implements ITreeNodeAdapter
{
	private DeploymentTree deploymentTree = null;

	private ArrayList<Environment> environments = new ArrayList<Environment>();

	/**
	 * The list starts empty; loadEnvironments fills it.
	 */
	public EnvironmentList(
			final DeploymentTree parent) 
	throws AbortOperationException 
	{
		this.deploymentTree = parent;
	}

	public ITreeNodeAdapter.Label getLabel()
	{
		return new ITreeNodeAdapter.Label(ITreeNodeAdapter.LabelType.LABEL_STRING, Messages.EnvironmentList_1);
	}

	public String getIconId()
	{
		return "environmentlist_icon"; //$NON-NLS-1$
	}

	public Object getParent()
	{
		return deploymentTree;
	}

	public Object[] getChildren()
	{
		return environments.toArray();
	}

	public ArrayList<Environment> getEnvironments()
	{
		return this.environments;
	}

	/**
	 * Appends to the current list without clearing it, so calling it twice duplicates entries.
	 */
	public void loadEnvironments(
			final IProgressMonitor monitor)
	throws AbortOperationException 
	{
		String rootFolder = deploymentTree.getDeploymentTreePath();
		String envFolder = rootFolder + File.separator + "Environments";  //$NON-NLS-1$
		File envFolderDir = new File(envFolder);
		String[] environmentFolders;
		// The Environments folder must exist. File.list returns null otherwise, and the sort would
		// then throw.
		environmentFolders = envFolderDir.list();
		// Case-insensitive sort gives the same order that insertEnvironment maintains.
		Arrays.sort(environmentFolders, String.CASE_INSENSITIVE_ORDER);

		int numEnvironments = environmentFolders.length;
		for (int j = 0; j < numEnvironments; j++)
		{
			String folder = envFolder + File.separator + environmentFolders[j];
			File f = new File(folder);
			// Plain files in the Environments folder are skipped.
			if (f != null && f.isDirectory())
			{
				// We have found a valid environment, load it
				if (monitor != null)
				{
					monitor.subTask(NLS.bind(
							Messages.EnvironmentList_0, 
							environmentFolders[j]));
				}
				environments.add(new Environment(this, environmentFolders[j]));
			}
		}
	}

	/**
	 * Inserts the environment having the specified name in the environments array, keeping it in
	 * case-insensitive alphabetical order.
	 * 
	 * @param environmentName environment name
	 * @return environment
	 * @throws AbortOperationException on error
	 */
	public Environment insertEnvironment(
			final String environmentName) 
	throws AbortOperationException 
	{
		// The Environment is built, and any missing default half-map files are extracted, before
		// its position is chosen. It goes before the first name that is greater ignoring case, so
		// a name equal to an existing one lands after it. For example, inserting "beta" into
		// ["alpha", "Gamma"] puts it at index 1.
		Environment environment = new Environment(this, environmentName);
		Iterator<Environment> it = environments.iterator();
		while (it.hasNext())
		{
			Environment env = it.next();
			String envName = env.getText();
			if (environmentName.compareToIgnoreCase(envName) < 0)
			{
				int index = environments.indexOf(env);
				environments.add(index, environment);
				return environment;
			}
		}

		environments.add(environment);
		return environment;
	}

	/**
	 * Removes environment
	 * 
	 * @param environment
	 *            environment
	 * @return result
	 */
	// TODO: any way to ensure that this was called closing an environment and not some other reason?
	public boolean removeEnvironment(
			final Environment environment)
	{
		// Environment does not override equals, so this removes only this exact instance.
		return environments.remove(environment);
	}

	/**
	 * Removes environment
	 * 
	 * @param environmentName
	 *            environment name
	 * @return result
	 */
	// TODO: should this be synchronized! (Manipulating structures?)
	// TODO: any way to ensure that this was called closing an env and not some other reason?
	public boolean removeEnvironment(
			final String environmentName)
	{
		boolean success = false;

		Iterator<Environment> it = environments.iterator();
		while (it.hasNext())
		{
			Environment env = it.next();
			String name = env.getText();
			// Exact, case-sensitive match; only the first match is removed. The loop breaks right
			// after the removal, so the iterator is never advanced over the changed list.
			if (name.equals(environmentName))
			{
				environments.remove(env);
				success = true;
				break;
			}
		}
		return success;
	}

	protected void addEnvironment(
			final String environmentName) 
	throws AbortOperationException 
	{
		// Appends without sorting, unlike insertEnvironment.
		environments.add(new Environment(this, environmentName));
	}

	/**
	 * Returns the tree node related to the specified environment name
	 * 
	 * @param env environment name
	 * @return environment
	 */
	public Environment getEnvironment(String env)
	{
		Iterator<Environment> itEnv = environments.iterator();
		while (itEnv.hasNext())
		{
			Environment environment = itEnv.next();
			// Exact, case-sensitive match; returns null when no environment has this name.
			if (environment.getText().toString().equals(env))
			{
				// Exact Match!!!!
				return environment;
			}
		}
		return null;
	}

}
