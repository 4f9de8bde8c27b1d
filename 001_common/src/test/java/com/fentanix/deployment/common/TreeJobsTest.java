package com.fentanix.deployment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fentanix.deployment.common.ImportOptionSet.AuditOption;
import com.fentanix.deployment.common.ImportOptionSet.StoragePolicyChoice;
import com.fentanix.deployment.common.ImportOptionSet.UpdateOption;
import com.fentanix.deployment.engine.AbortOperationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs on the deployment tree itself: the batch run of a whole tree folder, and the tree model that the
 * GUI's new, paste, rename and delete actions and the option-set dialog work through (the dialogs need a display).
 */
public class TreeJobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File tree;

	@Before
	public void makeTree() throws Exception
	{
		tree = tmp.newFolder("tree");
		assertTrue(new DeploymentTree(tree.getPath()).createDeploymentTreeStructure());
	}

	/** J5: `-o TREEDIR` runs a copy of the newest Temp/Run.* operation file in a fresh Run folder, with its log there. */
	@Test
	public void batchRerunsNewestOperationFileOfTree() throws Exception
	{
		runFile("Run.2020.01.01.00.00.00", "Old");
		File newest = runFile("Run.2020.01.02.00.00.00", "New");
		new Executor().execute(tree.getPath(), null, null, null, "", "", "pw");
		assertTrue(new File(tree, "Environments/New/EnvironmentConfig.xml").isFile());
		assertFalse(new File(tree, "Environments/Old").exists());
		String[] runs = new File(tree, "Temp").list();
		Arrays.sort(runs);
		assertEquals(3, runs.length);
		File fresh = new File(tree, "Temp/" + runs[2]);
		assertEquals(read(newest), read(new File(fresh, "DeploymentOperation.xml")));
		assertTrue(new File(fresh, "deployment.log").isFile());
		assertFalse(new File(newest.getParentFile(), "deployment.log").exists());
	}

	/** J5: the batch pre-check refuses a tree that lacks a required folder, so no operation runs. */
	@Test
	public void batchRefusesTreeMissingAFolder() throws Exception
	{
		assertTrue(new File(tree, "Modules").delete());
		Executor executor = new Executor();
		executor.execute(runFile("Run.2020.01.01.00.00.00", "Dev").getPath(), null, null, null, "", "", "pw");
		assertNull(executor.getStatusOfLastOperation());
		assertFalse(new File(tree, "Environments/Dev").exists());
	}

	// ---- helpers -------------------------------------------------------------------------

	/** An operation file that creates the named environment, in the tree's Temp folder under the given Run folder. */
	private File runFile(String run, String environment) throws IOException
	{
		File op = new File(tree, "Temp/" + run + "/DeploymentOperation.xml");
		write(op, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeploymentOperation version=\"5.2.1\" deploymentTreeLocation=\""
				+ tree + "\"><CreateEnvironment testConnection=\"false\" storePassword=\"false\"><Name>" + environment
				+ "</Name><Connection><Type>http</Type><ApplicationServer>WebSphere</ApplicationServer><Server>s</Server>"
				+ "<Path>wsi</Path><UserName>admin</UserName></Connection></CreateEnvironment></DeploymentOperation>");
		return op;
	}

	private static void write(File file, String content) throws IOException
	{
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws IOException
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
